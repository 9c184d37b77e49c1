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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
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
        app().registerReceiver(autoplayReceiver, new IntentFilter("autoplay"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        Start.end();
        server.stop(0);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static AudioCacheService service() {
        return Start.service(AudioCacheService.class);
    }

    private static void start(String action, Intent extras) {
        Intent intent = new Intent(CACHE + "action." + action, null, app(), AudioCacheService.class);
        if (extras != null)
            intent.putExtras(extras);
        Start.deliver(intent);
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
        assertEquals(new File(service().getCachePath(), "one.mp3").getPath(), path);
        assertEquals("audio of /one.mp3", new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
        assertTrue(service().isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service().getItem(uri).status);
        assertEquals(1, autoplayed.size());
        assertEquals("one.mp3", shadowOf(progress.get(0)).getContentText());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }
}
