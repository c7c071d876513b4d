/*
 * Tests downloads through AudioCacheService against a local HTTP server on a free port. The server
 * sends SONG for /song.mp3 when the request accepts audio, a small HTML page for every other
 * request, and status 404 for /missing. Each test starts the service from fresh statics and asks
 * for a download by intent or by a direct call. It waits for the broadcasts that report the
 * result, then checks the file on disk, the item's state, the saved map and the foreground
 * notification.
 */
package com.brabevia.songsofmaherzain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * All zero except the 5 that setUp puts at index 5, so an all-zero file does not pass as the
     * song.
     */
    private static final byte[] SONG = new byte[100000];

    private final AppStart host = new AppStart();
    private HttpServer server;
    private String base;
    private Application app;
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        SONG[5] = 5;
        // Port 0 binds any free port; base reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                boolean song = path.equals("/song.mp3") && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
                byte[] body = song ? SONG : "<html>no</html>".getBytes();
                exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html");
                // With the length given up front, the body is sent with Content-Length rather than
                // chunked.
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Reset after the server starts but before the recorder registers, because newProcess
        // discards the broadcast manager the recorder uses.
        Broadcasts.newProcess();
        app = RuntimeEnvironment.getApplication();
        broadcasts = new Broadcasts(AudioCacheService.DOWNLOADED_URL, AudioCacheService.DOWNLOADING_URL,
                AudioCacheService.SAVE_SUCCESS, AudioCacheService.SAVE_ERROR, AudioCacheService.ALREADY_IN_CACHE_URL,
                AudioCacheService.LOAD_SUCCESS);
        app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START));
        host.startRequestedServices();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void download(String url) {
        app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
    }

    @Test
    public void downloadFetchesTheUrlIntoTheCacheAndSavesTheMap() throws Exception {
        final List<Notification> shown = new ArrayList<>();
        // Each progress broadcast takes a snapshot of the download notification, so the last
        // snapshot shows the final progress.
        IntentFilter progressFilter = new IntentFilter("com.brabevia.songsofmaherzain.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        // Selecting dl first makes it the file that the finished download is saved into.
        service.selectFile("dl", false);
        String url = base + "/song.mp3";
        // The autoplay request is a broadcast PendingIntent, and its action is what the check
        // below looks for among sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));

        String path = broadcasts.await(host, AudioCacheService.DOWNLOADED_URL).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The DOWNLOADING and DOWNLOADED broadcasts must name the same target path.
        assertEquals(path, broadcasts.find(AudioCacheService.DOWNLOADING_URL).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).status);
        Notification progress = shown.get(shown.size() - 1);
        // Both the progress and the maximum equal SONG's 100,000 bytes, so the last notification
        // shows a complete download.
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The service must have left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The map is saved to dl after the download, and the saved path is the downloaded file's
        // path.
        assertEquals("dl", broadcasts.await(host, AudioCacheService.SAVE_SUCCESS).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(path, AudioCacheMap.load(app, "dl").getPath(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download starts while first is current, and second is selected before it finishes.
        service.selectFile("first", false);
        String url = base + "/song.mp3";
        download(url);
        // Starts the downloader now, while first is still the selected file.
        host.startRequestedServices();
        service.selectFile("second", false);

        String path = broadcasts.await(host, AudioCacheService.DOWNLOADED_URL).getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        // The result reaches first through AudioCacheUpdater, which must have been started.
        assertNotNull(host.service(AudioCacheUpdater.class));
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.isCached(url));
        assertEquals(path, first.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItem(url).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void htmlAndHttpErrorsMarkTheItemError() throws Exception {
        // /page answers 200 with HTML and /missing answers 404; both must end with SAVE_ERROR, an
        // ERROR state and no file at the item's path.
        for (String url : new String[] {base + "/page", base + "/missing"}) {
            // Cleared each round so the wait finds this URL's SAVE_ERROR and not the previous one.
            broadcasts.received.clear();
            download(url);
            assertNotNull(url, broadcasts.await(host, AudioCacheService.SAVE_ERROR));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getPath(url)).exists());
        }
    }

    @Test
    public void aCachedFileIsNotDownloadedAgain() throws Exception {
        File file = File.createTempFile("cached", ".mp3");
        // The map says the song is cached in an existing temporary file, so the service must
        // answer from the cache.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(base + "/song.mp3", true);
        map.setPath(base + "/song.mp3", file.getPath());
        map.save(app, "cached");
        service.selectFile("cached", false);
        // Waits for the load so the service knows the URL is cached before the download request
        // arrives.
        broadcasts.await(host, AudioCacheService.LOAD_SUCCESS);

        download(base + "/song.mp3");

        assertEquals(file.getPath(), broadcasts.await(host, AudioCacheService.ALREADY_IN_CACHE_URL)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // No FileDownloader is started, and ALREADY_IN_CACHE_URL carries the existing path.
        assertNull(host.service(FileDownloader.class));
        assertNull("no download notice stays", shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void noConnectivityStartsNothing() throws Exception {
        // A null active network stands for no connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // download must return false at once, without queueing a downloader or posting a
        // notification.
        assertFalse(service.download(base + "/song.mp3"));
        host.startRequestedServices();
        assertNull(host.service(FileDownloader.class));
        assertNull("no download notice stays", shadowOf(service).getLastForegroundNotification());
    }
}
