/*
 * Robolectric tests that drive AudioCacheService end to end. Each test starts the service with
 * action intents or calls its bound API, calls Start.idle(), then checks local broadcasts read
 * through Start.received, files on disk, notifications and the service's map. Downloads go to a
 * loopback HttpServer started for each test, whose responses depend on the path, so success,
 * refused media types and HTTP errors can each be produced. Deliveries of the autoplay pending
 * intent are counted by a plain receiver.
 */
package com.garronex.ahmad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.garronex.ahmad.Start.app;
import static com.garronex.ahmad.Start.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's actions and broadcasts, as in CACHE + "action.DOWNLOAD" or CACHE +
     * "broadcast.ERROR".
     */
    private static final String CACHE = "com.example.audio.AudioCache.";
    private static final String EXTRA = "com.example.audio.extra.";

    private HttpServer server;
    private String base;
    private final List<Intent> autoplayed = new ArrayList<>();
    private final BroadcastReceiver autoplayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            autoplayed.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            // Paths starting with "/missing" get a 404 and ".html" paths get text/html, so tests
            // can provoke HTTP and media-type errors; every other path is audio/mpeg with the body
            // "audio of <path>".
            int code = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Start.begin();
        // Not exported, so only this app's broadcasts, such as the autoplay PendingIntent, reach
        // it.
        app().registerReceiver(autoplayReceiver, new IntentFilter("autoplay"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        Start.end();
        server.stop(0);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // The services add CATEGORY_DEFAULT to their broadcasts, and an intent filter matches only
        // if it lists every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static AudioCacheService service() {
        return Start.service(AudioCacheService.class);
    }

    private static void start(String action, Intent extras) {
        // An explicit intent to AudioCacheService, with an action such as CACHE +
        // "action.DOWNLOAD".
        Intent intent = new Intent(CACHE + "action." + action, null, app(), AudioCacheService.class);
        if (extras != null)
            intent.putExtras(extras);
        Start.deliver(intent);
        // Callers assert right after start returns, relying on this Start.idle() call.
        Start.idle();
    }

    private static void download(String uri) {
        start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void downloadFetchesIntoCacheFolderAndSendsAutoplay() throws Exception {
        String uri = base + "one.mp3";
        // Registered after the service's own receiver, so it sees the notification it posted.
        List<Notification> progress = new ArrayList<>();
        service();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(app().getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification));
            }
        }, filter("com.example.audio.FileDownloader.broadcast.PROGRESS"));
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("autoplay").setPackage(app().getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        assertEquals(uri, received(CACHE + "broadcast.DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = received(CACHE + "broadcast.DOWNLOADED").get(0);
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        // The path is the cache folder plus the URI's last segment, as AudioCacheMap.createPath
        // builds it.
        assertEquals(new File(service().getCachePath(), "one.mp3").getPath(), path);
        // This is the body the loopback server sent for /one.mp3.
        assertEquals("audio of /one.mp3", new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
        assertTrue(service().isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service().getItem(uri).status);
        assertEquals(1, autoplayed.size());
        // The first progress notification shows the file name.
        assertEquals("one.mp3", shadowOf(progress.get(0)).getContentText());
        // The service leaves the foreground once the download is done.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void downloadSkipsFileInCacheAndReportsRefusedOrFailedFetches() {
        String uri = base + "two.mp3";
        download(uri);
        // A second request for a downloaded URI gets ALREADY_IN_CACHE instead of a new fetch, so
        // DOWNLOADED stays at one.
        download(uri);
        assertEquals(uri, received(CACHE + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertEquals(1, received(CACHE + "broadcast.DOWNLOADED").size());

        // page.html is served as text/html and missing.mp3 as a 404. The errors arrive in request
        // order: the first names the type and the second the status code.
        download(base + "page.html");
        download(base + "missing.mp3");
        List<Intent> errors = received(CACHE + "broadcast.ERROR");
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service().getItem(base + "missing.mp3").status);
        assertEquals(1, received(CACHE + "broadcast.DOWNLOADED").size());
    }

    @Test
    public void downloadQueuesNothingForEmptyUriOrWithoutConnectivity() {
        // An empty URI queues nothing.
        assertFalse(service().queueDownload(""));
        // With no active network, ConnectivityUtil.isAvailable() is false, so a valid URI is
        // refused as well. Nothing is broadcast and no foreground notification is posted.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service().queueDownload(base + "three.mp3"));
        Start.idle();
        assertTrue(received(CACHE + "broadcast.DOWNLOADING").isEmpty());
        assertFalse(service().isInCache(base + "three.mp3"));
        assertNull(shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesFileOrReportsError() throws Exception {
        String uri = base + "four.mp3";
        download(uri);
        String path = service().getItemPath(uri);
        start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(path, received(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service().isCached(uri));

        download(uri);
        // Replacing the file with a non-empty directory makes File.delete fail, which produces the
        // ERROR broadcast with FILE and the unable_to_delete_file message.
        new File(path).delete();
        new File(path, "inside").mkdirs();
        // deleteItem returns true; the failure shows up only as a broadcast after idling.
        assertTrue(service().deleteItem(uri));
        Start.idle();
        Intent error = received(CACHE + "broadcast.ERROR").get(0);
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(app().getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    private static String read(String filename) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(app().getFileStreamPath(filename).toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void saveWritesMapOnRequestAndAfterLastDownload() throws Exception {
        // ONLY_IF_CHANGED on an untouched map saves nothing and sends no SAVED.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "save.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(received(CACHE + "broadcast.SAVED").isEmpty());

        // Makes save.cache the current file, which the finished download below then saves.
        service().switchCurrent("save.cache", false);
        String uri = base + "five.mp3";
        download(uri);
        assertEquals("save.cache", received(CACHE + "broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // One line of URI, path and "true" separated by tabs, the format that AudioCacheMap.write
        // produces.
        assertEquals(uri + "\t" + service().getItemPath(uri) + "\ttrue\n", read("save.cache"));

        // Without ONLY_IF_CHANGED, the same map is written under another name, so the two files
        // match.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "copy.cache"));
        assertEquals("copy.cache", received(CACHE + "broadcast.SAVED").get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(read("save.cache"), read("copy.cache"));
    }

    private static void write(String filename, String content) throws Exception {
        try (OutputStream out = app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundCallerOpensCacheFile() throws Exception {
        write("open.cache", "http://host/a.mp3\t/music/a.mp3\ttrue\n");
        // onBind hands back a ServiceBinder holding this very service instance.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service().onBind(
                new Intent(app(), AudioCacheService.class))).getService();
        assertTrue(bound == service());

        // Switching to an existing file broadcasts LOADED with the filename.
        bound.switchCurrent("open.cache", false);
        Start.idle();
        assertEquals("open.cache", received(CACHE + "broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(bound.isCached("http://host/a.mp3"));
        // The file name comes from the stored path /music/a.mp3, not from the URI.
        assertEquals("a.mp3", bound.getItemFileName("http://host/a.mp3"));

        // Loading the same file again broadcasts LOADED a second time.
        start("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "open.cache"));
        assertEquals(2, received(CACHE + "broadcast.LOADED").size());

        write("other.cache", "http://host/c.mp3\t/music/c.mp3\ttrue\n");
        start("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "other.cache"));
        assertEquals("other.cache", received(CACHE + "broadcast.LOADED").get(2).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(bound.isCached("http://host/c.mp3"));

        // A missing file yields exactly one ERROR, and the current map no longer holds a.mp3.
        bound.switchCurrent("absent.cache", false);
        Start.idle();
        assertEquals(1, received(CACHE + "broadcast.ERROR").size());
        assertFalse(bound.isInCache("http://host/a.mp3"));
    }

    @Test
    public void loaderMergesOlderCacheFileAndDeletesIt() throws Exception {
        write("older.cache", "http://host/old.mp3\t/music/old.mp3\ttrue\n");
        // Puts a QUEUED item in the current map, so the merge can be seen to keep it.
        service().setItemStatus("http://host/new.mp3", CacheItem.Status.QUEUED);
        // The loader is started directly, with MERGE_AND_DELETE set.
        Start.deliver(new Intent(app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "older.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Start.idle();
        assertEquals("older.cache", received(CACHE + "broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Both the merged item and the existing one are present, the source file is gone, and a
        // "notfound_" preference is set for it.
        assertTrue(service().isCached("http://host/old.mp3"));
        assertTrue(service().isInCache("http://host/new.mp3"));
        assertFalse(app().getFileStreamPath("older.cache").exists());
        assertTrue(app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_older.cache", false));
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        service().switchCurrent("first.cache", false);
        String uri = base + "six.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0,
                new Intent("autoplay").setPackage(app().getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        // Started under first.cache; the switch below happens before the download runs.
        assertTrue(service().startDownload(uri, false, true, autoplay));
        service().switchCurrent("second.cache", false);
        Start.idle();
        // The finished download is written into first.cache, although second.cache is now current;
        // the File is concatenated through toString(), which is its path.
        assertEquals(uri + "\t" + new File(service().getCachePath(), "six.mp3") + "\ttrue\n", read("first.cache"));
        assertEquals(uri, received(CACHE + "broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, autoplayed.size());
        // The current map, from second.cache, does not hold the URI.
        assertFalse(service().isInCache(uri));
    }

    @Test
    public void boundApiSetsItemsAndReportsStatusChanges() {
        List<String> changes = new ArrayList<>();
        AudioCacheApi api = service();
        api.setStatusListener((fromUri, status) -> changes.add(fromUri + " " + status));
        // READY to DOWNLOADING is a change and is reported, but the later setItemStatus to
        // DOWNLOADING is not, so one change is recorded.
        service().setItemProgress("http://host/b.mp3", 40, CacheItem.Status.DOWNLOADING);
        service().setItemProgress("http://host/b.mp3", 60);
        service().setItemPersistent("http://host/b.mp3", true);
        service().setItemStatus("http://host/b.mp3", CacheItem.Status.DOWNLOADING);
        Start.idle();
        CacheItem item = service().getItem("http://host/b.mp3");
        // The later setItemProgress without a status replaces 40 with 60.
        assertEquals(60, item.progress);
        // isCached is expected to be true after setItemPersistent.
        assertTrue(service().isCached("http://host/b.mp3"));
        assertEquals(List.of("http://host/b.mp3 DOWNLOADING"), changes);
        // The status change is also broadcast, with the status name and with the URI under FILE.
        Intent change = received(CACHE + "broadcast.STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/b.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void itemPastCapacityDropsEldestAndDeletesItsFile() {
        String uri = base + "seven.mp3";
        download(uri);
        String path = service().getItemPath(uri);
        // With capacity N, seven.mp3 plus N new URIs make N + 1 items at the last insert.
        // seven.mp3, the eldest, is evicted and its downloaded file deleted in the background.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++)
            service().setItemStatus("http://host/" + i + ".mp3", CacheItem.Status.QUEUED);
        Start.idle();
        // The deletion result comes back as DELETED after idling.
        assertEquals(uri, received(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service().isInCache(uri));
        // host/0.mp3, the next eldest, stays.
        assertTrue(service().isInCache("http://host/0.mp3"));
    }
}
