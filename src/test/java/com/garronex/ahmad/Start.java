package com.garronex.ahmad;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as Android would: delivers the intents of a script, builds each
 * service that the app starts and delivers its intents, and prints every local broadcast of the
 * app. The tests use it as their host too.
 *
 * <p>Run with {@code mvn test -Dtest=Start -Dscript=FILE [-Ddir=FOLDER]}. Each script line is
 * {@code Service action [NAME=VALUE ...]}; a value is a string, true or false, digits ending in
 * L for a long, or {@code @array/NAME} or {@code @android:array/NAME} for that resource's id.
 * The folder (target/start by default) holds the app's files, and downloads land in its
 * AudioCache folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String PLAYLIST = Audioplayer_1590268707_0914d05e11_PlaylistManager.getActionPrefix();
    /**
     * Only these actions are recorded; a new broadcast must be added here or received() never sees
     * it.
     */
    private static final String[] BROADCASTS = {
            "com.example.audio.AudioCache.broadcast.DOWNLOADING",
            "com.example.audio.AudioCache.broadcast.DOWNLOADED",
            "com.example.audio.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.example.audio.AudioCache.broadcast.DELETED",
            "com.example.audio.AudioCache.broadcast.SAVED",
            "com.example.audio.AudioCache.broadcast.LOADED",
            "com.example.audio.AudioCache.broadcast.CANCELLED",
            "com.example.audio.AudioCache.broadcast.ERROR",
            "com.example.audio.AudioCache.broadcast.STATUS_CHANGE",
            PLAYLIST + "broadcast.PLAYLIST_LOADED",
            PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED",
            PLAYLIST + "broadcast.PLAYLIST_EXPANDED",
            PLAYLIST + "broadcast.PLAYLIST_SAVED",
            PLAYLIST + "broadcast.ERROR",
    };

    /** The app's local broadcasts, in the order they were sent. */
    static final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, since Android keeps at most one instance of a service.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The id of the last start per instance, used to tell whether a stopSelf(id) referred to the
     * latest start.
     */
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Start ids keep rising across services and tests; only equality with the last id matters.
     */
    private static int startId;
    private static boolean echo;

    private static final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (echo)
                System.out.println(describe(intent));
        }
    };

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Records the app's local broadcasts and runs AsyncTasks where they are executed, so that
     * idle() sees their results.
     */
    static void begin() {
        // AsyncTask background work runs on the calling thread, so its results are posted before
        // idle() checks the loopers.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS)
            filter.addAction(action);
        // The filter must list every category an intent carries for it to match, so broadcasts
        // carrying CATEGORY_DEFAULT are still recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, filter);
    }

    /**
     * Destroys the services that are still running, as Android does when the app ends.
     */
    static void end() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
        lastStartIds.clear();
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(recorder);
        broadcasts.clear();
    }

    /**
     * The running instance of the service, built and created when there is none; one that stopped
     * itself after its last start is destroyed first.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller != null) {
            Service service = controller.get();
            // As on Android, stopSelf(id) ends the service only if no start came after that id; an
            // older id leaves it running.
            if (shadowOf(service).isStoppedBySelf() &&
                    shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
                controller.destroy();
                controller = null;
            }
        }
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
            // A new instance has had no start yet.
            lastStartIds.put(controller.get(), 0);
        }
        return (T) controller.get();
    }

    /** Delivers a start intent to its service, as startService() does on Android. */
    static void deliver(Intent intent) {
        try {
            // The component's class must be a Service subclass, or asSubclass throws.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(cls);
            // Recorded before onStartCommand, so a stopSelf made during this start compares
            // against this id.
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Runs every looper, and builds and starts each service the app starts, until nothing is
     * pending.
     */
    static void idle() {
        boolean progressed;
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Background loopers run first, so what they post to the main looper runs in the
                // same round; loopers of ended threads are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            }
            // Read before idling the main looper, which would always be idle afterwards.
            progressed = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Services the app started in this round are delivered now; rounds repeat until one
            // finds neither main-looper work nor a started service.
            while ((next = shadowOf(app()).getNextStartedService()) != null) {
                deliver(next);
                progressed = true;
            }
        } while (progressed);
    }

    /** The broadcasts recorded with this action, the first of them first. */
    static List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Keys are sorted so the printed extras have a stable order.
            for (String key : new TreeSet<>(extras.keySet()))
                text.append("\n    ").append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }

    private static Object value(String text) {
        if (text.equals("true") || text.equals("false"))
            return Boolean.valueOf(text);
        // Digits with L give a Long, e.g. "12L" gives 12; plain digits stay a String.
        if (text.matches("-?\\d+L"))
            return Long.valueOf(text.substring(0, text.length() - 1));
        if (text.startsWith("@android:array/"))
            return app().getResources().getIdentifier(text.substring(15), "array", "android");
        if (text.startsWith("@array/"))
            return app().getResources().getIdentifier(text.substring(7), "array", app().getPackageName());
        return text;
    }

    /** The intent of one script line: {@code Service action [NAME=VALUE ...]}. */
    static Intent parse(String line) {
        String[] words = line.trim().split("\\s+");
        // The first word is a class name in this package and the second the action.
        Intent intent = new Intent(words[1]).setClassName(app(), Start.class.getPackage().getName() + "." + words[0]);
        for (int i = 2; i < words.length; i++) {
            // Only the first '=' splits, so a value may contain '='; a word without '=' makes
            // substring throw, and values cannot contain spaces.
            String name = words[i].substring(0, words[i].indexOf('='));
            Object value = value(words[i].substring(name.length() + 1));
            if (value instanceof Boolean)
                intent.putExtra(name, (Boolean) value);
            else if (value instanceof Long)
                intent.putExtra(name, (Long) value);
            else if (value instanceof Integer)
                intent.putExtra(name, (Integer) value);
            else intent.putExtra(name, (String) value);
        }
        return intent;
    }

    private static void copyFiles(File from, File to) throws Exception {
        File[] files = from.listFiles(File::isFile);
        // listFiles gives null when the folder cannot be listed; only plain files are copied, not
        // subfolders.
        for (File file : files != null ? files : new File[0])
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void run() throws Exception {
        File dir = new File(System.getProperty("dir", "target/start")).getAbsoluteFile();
        dir.mkdirs();
        // Pointing external storage at the folder makes downloads land in its AudioCache folder.
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        // Files from the folder are copied in before the script and back out after it, so one run
        // can use the files another left.
        copyFiles(dir, app().getFilesDir());
        echo = true;
        begin();
        for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
            // A comment line must start with '#' in its first column.
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line.trim());
            deliver(parse(line));
            // Each line is run until nothing is pending before the next is delivered.
            idle();
        }
        end();
        copyFiles(app().getFilesDir(), dir);
    }
}
