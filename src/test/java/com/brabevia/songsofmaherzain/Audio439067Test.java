/*
 * Runs end-to-end tests of the track list activity on the AppStart host. Each test begins from
 * fresh process statics, launches the activity and waits for its three rows. It then taps a row
 * and waits for the info dialog, a toast or a stored error page. The tests treat the first two
 * track_files entries as file tracks and the third as a stream URL. The icecast helper serves that
 * stream's port with the icecast2 and curl programs of the machine. Every process it starts is
 * stopped in tearDown, so no server outlives its test.
 */
package com.brabevia.songsofmaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Audio439067Test {
    /**
     * Not final: the saved-playlist test swaps in a new host, so the second launch sees none of
     * the first launch's services.
     */
    private AppStart host = new AppStart();
    private Audio439067 audio;
    private String[] files;
    private final List<Process> processes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Broadcasts.newProcess();
        launch();
        // Read after launch because the activity supplies the resources; index 2 is the stream
        // whose port icecast uses.
        files = audio.getResources().getStringArray(R.array.track_files);
    }

    @After
    public void tearDown() throws Exception {
        // waitFor after destroy makes sure the server has exited and freed its port before the
        // next test starts one.
        for (Process process : processes) {
            process.destroy();
            process.waitFor();
        }
    }

    private void launch() throws Exception {
        audio = Robolectric.buildActivity(Audio439067.class).setup().get();
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three rows are the bundled tracks; launch fails the test if they are not there
                // within the runUntil bound.
                return audio.getListView().getCount() == 3;
            }
        }));
    }

    private String field(int id) {
        // Reads from the latest dialog, so it is only meaningful right after tapForInfo has shown
        // the info dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Taps the track and runs until the track info dialog shows. */
    private void tapForInfo(int position) throws Exception {
        shadowOf(audio.getListView()).performItemClick(position);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Looking for the title view tells the info dialog apart from any other dialog the
                // activity shows first.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.track_info_title) != null;
            }
        }));
    }

    @Test
    public void firstLaunchListsTheAppTracksAndTheNextLoadsThemSaved() throws Exception {
        String[] titles = audio.getResources().getStringArray(R.array.track_titles);
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], audio.getListView().getItemAtPosition(i));

        // Simulates a restart by clearing the statics and using a new host, so the second launch
        // can only find what the first one saved.
        Broadcasts.newProcess();
        host = new AppStart();
        // Registered before launch so the PLAYLIST_LOADED broadcast sent during it is recorded.
        Broadcasts broadcasts = new Broadcasts(Audio439067_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        launch();
        assertNotNull(broadcasts.find(Audio439067_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        assertEquals(titles[2], audio.getListView().getItemAtPosition(2));
    }

    @Test
    public void fileTrackInfoShowsItsTags() throws Exception {
        // The shadow retriever answers per data source, so the key must be built from the same
        // path the app reads.
        DataSource source = DataSource.toDataSource(files[0], new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        tapForInfo(0);

        // The title and description come from the app's resources, while the artist, album and
        // year come from the tags registered above.
        assertEquals("Title: Track One", field(R.id.track_info_title));
        assertEquals("Artist: An Artist", field(R.id.track_info_artist));
        assertEquals("Album: An Album", field(R.id.track_info_album));
        assertEquals("Year: 2001", field(R.id.track_info_year));
        assertEquals("The first placeholder track", field(R.id.track_info_description));
    }

    @Test
    public void unreadableTagsShowAToast() throws Exception {
        // Registering an exception for the second file makes reading its tags fail, which must end
        // in a toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1], new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));

        shadowOf(audio.getListView()).performItemClick(1);

        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any toast ends the wait; the next assertion checks that it is the track info
                // one.
                return ShadowToast.getLatestToast() != null;
            }
        }));
        assertEquals(audio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamTrackInfoShowsTheStreamTitle() throws Exception {
        icecast(true);

        tapForInfo(2);

        // The info dialog must show the title read from the live mount beside the title from the
        // resources.
        assertEquals("Shoutcast: Artist - Title", field(R.id.track_info_shoutcast));
        assertEquals("Title: Live Stream", field(R.id.track_info_title));
    }

    @Test
    public void streamThatAnswersHtmlKeepsItAndEndsTheLoadingDialog() throws Exception {
        // With no source feeding the mount, the stream request gets an HTML page, which the app
        // must keep in lastBadHtml.
        icecast(false);

        shadowOf(audio.getListView()).performItemClick(2);

        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold: the page is stored and the activity no longer has
                // dialog 3, so a stored page with that dialog still open fails.
                return audio.lastBadHtml != null && shadowOf(audio).getDialogById(3) == null;
            }
        }));
        assertTrue(audio.lastBadHtml.contains("<html"));
    }

    /** Debian's icecast2 on the stream track's port; when live, curl feeds its mount a stream titled "Artist - Title". */
    private void icecast(boolean live) throws Exception {
        // The server listens on the stream track's own port, so the URL the app already has
        // reaches it.
        int port = Uri.parse(files[2]).getPort();
        File dir = Files.createTempDirectory("icecast").toFile();
        // Open to all users because, under root, the config below makes icecast2 switch to the
        // icecast2 user, which still has to write logs here.
        dir.setWritable(true, false);
        dir.setExecutable(true, false);
        File config = new File(dir, "icecast.xml");
        Files.write(config.toPath(), ("<icecast><authentication><source-password>pw</source-password>"
                + "<admin-user>admin</admin-user><admin-password>pw</admin-password></authentication>"
                + "<listen-socket><port>" + port + "</port><bind-address>127.0.0.1</bind-address></listen-socket>"
                + "<paths><logdir>" + dir + "</logdir><webroot>/usr/share/icecast2/web</webroot>"
                + "<adminroot>/usr/share/icecast2/admin</adminroot></paths>"
                + "<logging><errorlog>-</errorlog><loglevel>1</loglevel></logging><security><chroot>0</chroot>"
                + ("root".equals(System.getProperty("user.name"))
                        ? "<changeowner><user>icecast2</user><group>icecast</group></changeowner>" : "")
                + "</security></icecast>").getBytes(StandardCharsets.UTF_8));
        start("icecast2", "-c", config.getPath());
        final String server = "http://127.0.0.1:" + port;
        // Polls until any HTTP answer arrives; curl writes 000 as the code while nothing accepts
        // the connection.
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !curl("-o", "/dev/null", "-w", "%{http_code}", server + "/").equals("000");
            }
        }));
        if (live) {
            File stream = new File(dir, "stream.mp3");
            // Sending 4,000,000 random bytes at curl's 100k, that is 102,400 bytes a second, keeps
            // the mount live for about 39 s.
            byte[] bytes = new byte[4000000];
            new Random().nextBytes(bytes);
            Files.write(stream.toPath(), bytes);
            start("curl", "-s", "-T", stream.getPath(), "--limit-rate", "100k", "-H", "Content-Type: audio/mpeg",
                    "-u", "source:pw", server + "/live.mp3");
            assertTrue(host.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Retried because the metadata update only succeeds once the curl source has
                    // connected and the mount exists.
                    return curl("-u", "admin:pw", server + "/admin/metadata?mount=/live.mp3&mode=updinfo&song=Artist%20-%20Title")
                            .contains("successful");
                }
            }));
            // icecast sends a new listener the last 64 KB first, with the title they had
            Thread.sleep(1500);
        }
    }

    private void start(String... command) throws Exception {
        // Output is discarded, so a chatty process cannot block on a full pipe.
        processes.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
    }

    private static String curl(String... arguments) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("curl");
        command.add("-s");
        for (String argument : arguments)
            command.add(argument);
        // All output is read before waitFor, so a long answer cannot fill the pipe and stall curl.
        Process process = new ProcessBuilder(command).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
