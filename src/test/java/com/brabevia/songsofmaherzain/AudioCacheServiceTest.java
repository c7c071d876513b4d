/*
 * Tests AudioCacheService through its intents and its direct methods. AppStart starts whatever
 * services it asks for, and Broadcasts records the local broadcasts it sends. Each test starts
 * from fresh statics and starts the service with ACTION_START. It then drives the service and
 * waits for SAVE_SUCCESS, LOAD_SUCCESS, SAVE_ERROR, DELETED_URL or STATUS_CHANGED. Cache files are
 * written beforehand with AudioCacheMap.save, so loads and merges read a known map.
 */
package com.brabevia.songsofmaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These tests never fetch it; it only serves as a key in the cache map.
     */
    private static final String URL = "http://127.0.0.1/a.mp3";

    private final AppStart host = new AppStart();
    private Application app;
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Broadcasts.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Registered before the service starts, so broadcasts sent while it starts are also
        // recorded.
        broadcasts = new Broadcasts(AudioCacheService.SAVE_SUCCESS, AudioCacheService.SAVE_ERROR,
                AudioCacheService.LOAD_SUCCESS, AudioCacheService.DELETED_URL, AudioCacheService.STATUS_CHANGED);
        app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START));
        // startService only queues the intent under Robolectric; this call creates and starts the
        // service so that service() finds it.
        host.startRequestedServices();
        service = host.service(AudioCacheService.class);
    }

    private Intent intent(String action, String fileName) {
        return new Intent(app, AudioCacheService.class).setAction(action)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
    }

    /** A cache file as the saver writes it, with URL cached at path. */
    private void cacheFile(String fileName, String url, String path) throws Exception {
        // Only the cached flag and the path are set, the two values the tests read back.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(url, true);
        map.setPath(url, path);
        map.save(app, fileName);
    }

    private void select(String fileName) throws Exception {
        service.selectFile(fileName, false);
        // Waits for the load of that very file, so the next steps see its contents in the service.
        assertEquals(fileName, broadcasts.await(host, AudioCacheService.LOAD_SUCCESS)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void saveWritesTheMapToThePrivateFile() throws Exception {
        service.setCachedFlag(URL, true);
        // The save is requested by intent, with the target file name as an extra.
        app.startService(intent(AudioCacheService.ACTION_SAVE, "c3"));

        assertEquals("c3", broadcasts.await(host, AudioCacheService.SAVE_SUCCESS)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Reading the private file back proves what reached the disk, not just what is in memory.
        assertTrue(AudioCacheMap.load(app, "c3").isCached(URL));
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedMap() throws Exception {
        // With EXTRA_ONLY_IF_CHANGED and nothing changed since start, no AudioCacheSaver may be
        // started, so service() returns null for it.
        app.startService(intent(AudioCacheService.ACTION_SAVE, "c3").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.startRequestedServices();

        assertNull(host.service(AudioCacheSaver.class));
    }

    @Test
    public void selectFileLoadsItMergedWithWhatWasCollected() throws Exception {
        cacheFile("c4", URL, "/tmp/a.mp3");
        service.selectFile("c4", false);
        // Set right after selectFile, while the load runs, so the checks show that the loaded map
        // was merged with what the service already held.
        service.setCachedFlag("http://127.0.0.1/meanwhile.mp3", true);

        assertNotNull(broadcasts.await(host, AudioCacheService.LOAD_SUCCESS));
        assertTrue(service.isCached(URL));
        assertEquals("/tmp/a.mp3", service.getPath(URL));
        assertTrue(service.isCached("http://127.0.0.1/meanwhile.mp3"));
    }

    @Test
    public void loadOfAMissingFileIsAnError() throws Exception {
        service.selectFile("none", false);

        // A file that was never written makes the load fail, and the failure is reported as
        // SAVE_ERROR.
        assertNotNull(broadcasts.await(host, AudioCacheService.SAVE_ERROR));
        assertFalse(service.isKnown(URL));
    }

    @Test
    public void aLoadOfAFileThatIsNotCurrentLeavesLaterLoadsOfIt() throws Exception {
        cacheFile("other", URL, "/tmp/a.mp3");
        // AudioCacheLoader's own LOADED action is recorded separately because the service's
        // actions do not include it.
        Broadcasts loader = new Broadcasts("com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.LOADED");
        // The first load of other runs while it is not the current file; the test checks that
        // later loads of it still succeed.
        app.startService(intent(AudioCacheService.ACTION_LOAD, "other"));
        assertNotNull(loader.await(host, "com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.LOADED"));

        service.selectFile("other", false);
        // A null file name is sent after other has become current; the expected LOAD_SUCCESS must
        // name other.
        app.startService(intent(AudioCacheService.ACTION_LOAD, null));

        assertEquals("other", broadcasts.await(host, AudioCacheService.LOAD_SUCCESS)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrent() throws Exception {
        cacheFile("current", URL, "/tmp/a.mp3");
        cacheFile("other", "http://127.0.0.1/b.mp3", "/tmp/b.mp3");
        select("current");
        // Cleared so the wait below finds the broadcast of the merge, not the one from select.
        broadcasts.received.clear();

        // EXTRA_MERGE_AND_DELETE folds other's entries into the current map, so both URLs end up
        // cached, and then removes other's file.
        app.startService(intent(AudioCacheService.ACTION_LOAD, "other").putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));

        assertEquals("other", broadcasts.await(host, AudioCacheService.LOAD_SUCCESS)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached(URL));
        assertTrue(service.isCached("http://127.0.0.1/b.mp3"));
        // The file can still exist when LOAD_SUCCESS arrives, so the test polls for its removal.
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getFileStreamPath("other").exists();
            }
        }));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "other"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // A real temporary file, so the test can see DELETE remove it from disk.
        File file = File.createTempFile("cached", ".mp3");
        cacheFile("c2", URL, file.getPath());
        select("c2");

        // The entry is named by its URL in EXTRA_FROM_URI; the service finds the file path in its
        // map.
        app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URL));

        assertEquals(URL, broadcasts.await(host, AudioCacheService.DELETED_URL).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isCached(URL));
        // A URL with no cached entry makes deleteCachedFile return false.
        assertFalse("a url that is not cached", service.deleteCachedFile("http://127.0.0.1/none.mp3"));
    }

    @Test
    public void boundClientsGetTheService() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        assertSame(service, bound);

        // A status change alone makes the URL known but not cached, and it is broadcast with the
        // status name and the URL.
        bound.onStatusChanged(URL, CacheItem.CacheState.QUEUED);
        Intent changed = broadcasts.await(host, AudioCacheService.STATUS_CHANGED);
        assertEquals("QUEUED", changed.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(URL, changed.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(bound.isKnown(URL));
        assertFalse(bound.isCached(URL));

        // setCachedFlag and setProgress change only their own fields; the status stays QUEUED.
        bound.setCachedFlag(URL, true);
        bound.setProgress(URL, 40);
        assertTrue(bound.isCached(URL));
        assertEquals(40, bound.getItem(URL).progress);
        assertEquals(CacheItem.CacheState.QUEUED, bound.getItem(URL).status);
    }
}
