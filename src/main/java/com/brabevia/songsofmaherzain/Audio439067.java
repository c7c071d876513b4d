/*
 * Lists the playlist's track titles and, when one is tapped, reads that track's info off the UI
 * thread and shows it in dialog 2. onCreate registers a local receiver for the playlist manager's
 * LOADED, EXPANDED and NOT_LOADED broadcasts, then starts the load. NOT_LOADED starts an expand of
 * the app's track arrays, and LOADED or EXPANDED fills the list. A tap shows dialog 3, and a
 * worker thread reads either stream metadata or the file's tags. Helper classes then fill the
 * trackInfo fields and the shared panel on the UI thread, through the static methods here that
 * take the activity as an argument.
 */
package com.brabevia.songsofmaherzain;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The audio screen: lists the tracks of the playlist, and shows a track's info when it is tapped.
 * Dialog 3 is the loading dialog, dialog 2 the track info.
 */
public class Audio439067 extends ListActivity {
    /** The app-private file that holds the playlist. */
    static final String PLAYLIST_FILE = "playlist";

    /**
     * populateTrackInfo formats these strings into the panel. Each starts empty rather than null,
     * so the panel can be filled before any track was read.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * The dismiss listener of dialog 2 clears this flag in onCreateDialog.
     */
    boolean showingTrackInfo;
    /** The last page that a stream url answered with instead of a stream. */
    String lastBadHtml;

    /**
     * prepareTrackInfoPanel inflates this panel once, and it is reused from then on. Dialog 2
     * shows this same view, so populateTrackInfo changes what an open dialog displays.
     */
    private View trackInfoPanel;
    /**
     * showTracks replaces this list, and builds the adapter's titles in the same order. A list
     * position is therefore also an index into tracks.
     */
    private List<AudioItem> tracks = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action carries the prefix from getActionPrefix, so only its ending is compared.
            // LOADED and EXPANDED both fall to the else branch.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // no saved playlist: expand a new one with the app's tracks, and save it
                Audio439067_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistBuilder(PLAYLIST_FILE, getString(R.string.app_name)).build());
                // The expand service adds the tracks from the four resource arrays to the new,
                // empty playlist. Its EXPANDED broadcast comes back to this receiver and lists
                // them.
                startService(Audio439067_PlaylistManager.createExpandIntent(Audio439067.this,
                        R.array.track_files, R.array.track_titles, R.array.track_descriptions,
                        R.array.track_types, PLAYLIST_FILE));
            } else {
                showTracks(Audio439067_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before any content is set, so it runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        String prefix = Audio439067_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load service starts on the next line, so the
        // load's broadcast can't come before there is a receiver for it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio439067_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTracks(Playlist playlist) {
        tracks = playlist.tracks;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : tracks)
            titles.add(item.title);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The position indexes tracks directly, because showTracks built the adapter's titles in
        // list order.
        final AudioItem item = tracks.get(position);
        setProgressBarIndeterminateVisibility(true);
        showDialog(3);
        // Reading stream metadata or file tags can block on I/O, so the work runs on the shared
        // AsyncTask pool and not on the UI thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The constant is compared first, so a null type is treated as a file and does not
                // throw.
                if ("shoutcast".equals(item.type)) {
                    // The task runs synchronously on this worker thread. Dialog 3 is therefore
                    // removed only after the callback has been handed its result.
                    new ShoutcastMetadataTask(item.file, new TrackInfoCallback(Audio439067.this, item)).run();
                    // ends the loading dialog after an error too
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                } else {
                    // readTrackInfo returns null when the tags can't be read, and the null selects
                    // TrackInfoErrorTask below.
                    final TrackInfo trackInfo = readTrackInfo(item.file);
                    runOnUiThread(trackInfo == null ? new TrackInfoErrorTask(Audio439067.this) : new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoLoadedListener(Audio439067.this, item).onTrackInfoLoaded(trackInfo);
                        }
                    });
                }
            }
        });
    }

    /** The file's tags, or null when they can't be read. */
    private static TrackInfo readTrackInfo(String file) {
        // The retriever is released in the finally block, on success and on failure alike.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes headers accepts http urls as well as local paths. The empty
            // map adds no request headers.
            retriever.setDataSource(file, new HashMap<String, String>());
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // setDataSource signals an unreadable or unknown source with a RuntimeException such
            // as IllegalArgumentException. That case becomes null here.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing was held
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        // prepareTrackInfoPanel runs before the builder, because setView needs the panel to exist.
        if (id == 2) {
            prepareTrackInfoPanel(this);
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoPanel)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        // Any id other than 2 or 3 goes to the platform's default handling.
        return super.onCreateDialog(id);
    }

    /**
     * Hides only the title bar's progress indicator. Dialog 3 is removed separately.
     */
    static void dismissLoadingState(Audio439067 audio) {
        audio.setProgressBarIndeterminateVisibility(false);
    }

    /** Makes the track info panel that dialog 2 shows, once. */
    static void prepareTrackInfoPanel(Audio439067 audio) {
        if (audio.trackInfoPanel == null)
            audio.trackInfoPanel = audio.getLayoutInflater().inflate(R.layout.track_info, null);
    }

    /**
     * prepareTrackInfoPanel runs first, so setField never finds a null panel. Every field except
     * the description is formatted into its own label string.
     */
    static void populateTrackInfo(Audio439067 audio) {
        prepareTrackInfoPanel(audio);
        setField(audio, R.id.track_info_title, audio.getString(R.string.track_info_title, audio.trackInfoTitle));
        setField(audio, R.id.track_info_artist, audio.getString(R.string.track_info_artist, audio.trackInfoArtist));
        setField(audio, R.id.track_info_album, audio.getString(R.string.track_info_album, audio.trackInfoAlbum));
        setField(audio, R.id.track_info_year, audio.getString(R.string.track_info_year, audio.trackInfoYear));
        setField(audio, R.id.track_info_shoutcast, audio.getString(R.string.track_info_shoutcast, audio.trackInfoShoutcast));
        setField(audio, R.id.track_info_description, audio.trackInfoDescription);
    }

    /**
     * This assumes the id names a TextView inside the track_info layout.
     */
    private static void setField(Audio439067 audio, int id, String text) {
        ((TextView) audio.trackInfoPanel.findViewById(id)).setText(text);
    }

    /** Shows a stream track's info with its StreamTitle in the Shoutcast field; with no metadata, title and description only. */
    static void applyTrackMetadata(final Audio439067 audio, final AudioItem item, final TrackMetadata track) {
        // The code runs on the UI thread, because it touches views. The stream title is stored
        // after ApplyTrackInfoTask has run, and populateTrackInfo then repaints the panel with it.
        // With a null track the panel keeps what ApplyTrackInfoTask set.
        audio.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ApplyTrackInfoTask(audio, item).run();
                if (track != null) {
                    audio.trackInfoShoutcast = track.streamTitle;
                    populateTrackInfo(audio);
                }
            }
        });
    }
}
