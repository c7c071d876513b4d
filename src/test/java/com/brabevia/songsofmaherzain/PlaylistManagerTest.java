/*
 * Robolectric tests that drive the playlist manager service by starting it with action intents and
 * then waiting for the matching broadcast. Each test checks the broadcast extras, the status read
 * back through the application and the static current playlist. Tests chain save, load, expand and
 * cancel, so a later step depends on the file or current playlist an earlier step left behind.
 * setUp builds a fresh listener for the five broadcast actions that the tests wait on.
 */
package com.brabevia.songsofmaherzain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast and action names are the service's action prefix plus a suffix, while extra keys
     * use a separate fixed literal prefix.
     */
    private static final String PREFIX = Audio439067_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.brabevia.songsofmaherzain.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private final AppStart host = new AppStart();
    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        Broadcasts.newProcess();
        app = RuntimeEnvironment.getApplication();
        broadcasts = new Broadcasts(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    /**
     * Starts the service and returns whatever intent await yields for the named broadcast, so
     * callers can read its extras.
     */
    private Intent run(Intent intent, String broadcast) throws Exception {
        app.startService(intent);
        return broadcasts.await(host, broadcast);
    }

    private Intent saveIntent(String filename) {
        return new Intent(PREFIX + "action.SAVE", null, app, Audio439067_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Builds a playlist with two source ids, one start time and one track, so a reloaded or
     * expanded copy can be compared field by field. expand takes parallel arrays of file, title,
     * description and type, here giving the single track f.mp3, F, d, file.
     */
    private Playlist expanded() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id7", "Seven");
        builder.sourceIds = new String[] {"s1", "s2"};
        builder.startTimes = new long[] {10L};
        return builder.expand(new String[] {"f.mp3"}, new String[] {"F"}, new String[] {"d"}, new String[] {"file"}).build();
    }

    /**
     * Status is checked twice: once as the name carried in the broadcast's STATUS extra and once
     * as the value getStatus reads back from the application.
     */
    private void assertStatus(PlaylistManagerState expected, Intent broadcast) {
        assertEquals(expected.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, Audio439067_PlaylistManager.getStatus(app));
    }

    @Test
    public void savedPlaylistLoadsBackEqualAndCurrent() throws Exception {
        Playlist saved = expanded();
        Audio439067_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("p", run(saveIntent("p"), SAVED).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistManagerState.SAVED, Audio439067_PlaylistManager.getStatus(app));
        // Clearing the current playlist before loading proves that the later playlist comes from
        // the saved file and not from memory.
        Audio439067_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(Audio439067_PlaylistManager.createLoadIntent(app, "p"), LOADED);

        assertEquals("p", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id7", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // After a successful load the status is FRESH, no longer SAVED.
        assertEquals(PlaylistManagerState.FRESH, Audio439067_PlaylistManager.getStatus(app));
        Playlist current = Audio439067_PlaylistManager.getCurrentPlaylist();
        // The load also hands the same object to AudioService.playlist, so this is checked by
        // identity.
        assertSame(current, AudioService.playlist);
        assertEquals("Seven", current.name);
        assertArrayEquals(saved.sourceIds, current.sourceIds);
        assertArrayEquals(saved.startTimes, current.startTimes);
        assertEquals(1, current.tracks.size());
        AudioItem track = current.tracks.get(0);
        assertEquals("f.mp3 F d file", track.file + " " + track.title + " " + track.description + " " + track.type);
    }

    @Test
    public void expandMakesOneTrackPerArrayEntryAndSaves() throws Exception {
        Audio439067_PlaylistManager.setCurrentPlaylist(expanded());

        Intent broadcast = run(Audio439067_PlaylistManager.createExpandIntent(app, R.array.track_files,
                R.array.track_titles, R.array.track_descriptions, R.array.track_types, "e"), EXPANDED);

        assertEquals("id7", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audio439067_PlaylistManager.getCurrentPlaylist();
        assertEquals("Seven", current.name);
        assertArrayEquals(new String[] {"s1", "s2"}, current.sourceIds);
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        // Expand makes one track per resource array entry, so the track count equals the number of
        // titles.
        assertEquals(titles.length, current.tracks.size());
        assertEquals(titles[2], current.tracks.get(2).title);
        assertEquals("shoutcast", current.tracks.get(2).type);
        // Expand also saves to the filename passed as its last argument, here e, so a second SAVED
        // broadcast is awaited and the file is checked on disk.
        assertNotNull(broadcasts.await(host, SAVED));
        assertTrue(app.getFileStreamPath("e").exists());
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        assertStatus(PlaylistManagerState.NOT_FOUND,
                run(Audio439067_PlaylistManager.createLoadIntent(app, "missing"), NOT_LOADED));
        // Clearing the received broadcasts keeps an earlier NOT_LOADED from satisfying the next
        // wait.
        broadcasts.received.clear();

        Audio439067_PlaylistManager.setCurrentPlaylist(expanded());
        run(saveIntent("old"), SAVED);
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age passed to the load,
        // so the load reports STALE.
        Thread.sleep(20);
        assertStatus(PlaylistManagerState.STALE, run(Audio439067_PlaylistManager.createLoadIntent(app, "old")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), NOT_LOADED));

        // An empty filename ends in an ERROR broadcast with ERROR_LOADING, not NOT_FOUND.
        assertStatus(PlaylistManagerState.ERROR_LOADING,
                run(Audio439067_PlaylistManager.createLoadIntent(app, ""), ERROR));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() throws Exception {
        // No playlist is set here before expanding, and the test expects expand and save each to
        // fail with its own error status.
        assertStatus(PlaylistManagerState.ERROR_EXPANDING, run(Audio439067_PlaylistManager.createExpandIntent(app,
                R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types, "x"), ERROR));
        broadcasts.received.clear();
        assertStatus(PlaylistManagerState.ERROR_SAVING, run(saveIntent("x"), ERROR));
    }

    @Test
    public void cancelStopsALoadAndKeepsTheCurrentPlaylist() throws Exception {
        Playlist current = expanded();
        Audio439067_PlaylistManager.setCurrentPlaylist(current);
        run(saveIntent("c"), SAVED);

        // Cancel is sent before the load without waiting on any broadcast. The test expects the
        // load to end in ERROR with CANCELLED_LOADING while the current playlist stays the same
        // object.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio439067_PlaylistManager.class));
        assertStatus(PlaylistManagerState.CANCELLED_LOADING,
                run(Audio439067_PlaylistManager.createLoadIntent(app, "c"), ERROR));
        assertSame(current, Audio439067_PlaylistManager.getCurrentPlaylist());
    }
}
