package com.brabevia.songsofmaherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brabevia.songsofmaherzain.Playlist.PlaylistBuilder;
import com.brabevia.songsofmaherzain.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio439067_PlaylistManager extends IntentService {
    /**
     * Prefix for all actions that this service handles.
     */
    private static final String ACTION_PREFIX =
            "com.brabevia.songsofmaherzain.Audio439067.PlaylistManager.";

    /**
     * Action to load a playlist from the specified file.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand the current playlist using the string-array resources
     * passed as extras.
     * <br/>
     * <strong>The expanded playlist replaces the current playlist.</strong>
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save the current playlist to the app's private file storage.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Action to signal to the service that it should stop all actions it's doing
     * and finish as quickly as it can.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Extra holding the name of the playlist file.
     */
    private static final String EXTRA_FILENAME = "com.brabevia.songsofmaherzain.PlaylistManager.extra.FILENAME";
    
    /**
     * Extra used with {@link #ACTION_LOAD}
     * to specify the max allowed age in milliseconds (if the file is older then
     * don't load the file but instead set the {@link PlaylistManagerState#STALE}
     * status so the caller can get a new file).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brabevia.songsofmaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra used with {@link #ACTION_EXPAND}.
     * Points to the resource ID of the string array containing the file names.
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_DESCRIPTIONS_RES_ID 
     * @see #EXTRA_TRACK_TYPES_RES_ID 
     */
    private static final String EXTRA_FILES_RES_ID = "com.brabevia.songsofmaherzain.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Extra used with {@link #ACTION_EXPAND}.
     * Points to the resource ID of the string array containing the titles.
     * @see #EXTRA_FILES_RES_ID 
     * @see #EXTRA_DESCRIPTIONS_RES_ID 
     * @see #EXTRA_TRACK_TYPES_RES_ID 
     */
    private static final String EXTRA_TITLES_RES_ID = "com.brabevia.songsofmaherzain.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Extra used with {@link #ACTION_EXPAND}.
     * Points to the resource ID of the string array containing the descriptions.
     * @see #EXTRA_FILES_RES_ID 
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_TRACK_TYPES_RES_ID 
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brabevia.songsofmaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Extra used with {@link #ACTION_EXPAND}.
     * Points to the resource ID of the string array containing the track types.
     * @see #EXTRA_FILES_RES_ID 
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_DESCRIPTIONS_RES_ID
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brabevia.songsofmaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Extra holding the playlist ID; sent with the
     * {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_EXPANDED}
     * and {@link #BROADCAST_ERROR} broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.brabevia.songsofmaherzain.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra used with {@link #ACTION_EXPAND}.
     * Indicates if the expanded playlist should be saved after finishing the expand operation.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brabevia.songsofmaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Extra used to return status of the manager when this service's operations are not successful.
     */
    private static final String EXTRA_STATUS = "com.brabevia.songsofmaherzain.PlaylistManager.extra.STATUS";
    
    /**
     * Broadcast indicating that the playlist manager has saved a requested playlist.
     * Sent via a {@link LocalBroadcastManager}.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast indicating that the playlist manager has loaded a requested playlist.
     * Sent via a {@link LocalBroadcastManager}.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast indicating that the playlist manager has NOT loaded a requested playlist.
     * Sent via a {@link LocalBroadcastManager}.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast indicating that the playlist manager has expanded a playlist.
     * Sent via a {@link LocalBroadcastManager}.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast indicating that the playlist manager completed an action with an error.
     * Sent via a {@link LocalBroadcastManager}.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Written on the worker thread and read from onStartCommand() and onDestroy() on the main
     * thread, hence volatile; each load or save replaces the loader, each expand the builder.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager broadcaster;

    /**
     * Current state of the manager; also persisted to the shared preferences.
     */
    private volatile PlaylistManagerState status;
    /**
     * Set when a cancel action has been received.
     */
    private volatile boolean cancelled;

    /**
     * Shared by every instance and by callers through the static accessors; replaced only after a
     * successful load or expand, so a failure leaves the previous playlist current.
     */
    private static Playlist playlist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audio439067_PlaylistManager.playlist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * IntentService needs a name for its worker thread. UNKNOWN is held in memory only; nothing is
     * stored until the first setStatus().
     */
    public Audio439067_PlaylistManager() {
        super("Audio439067_PlaylistManager");
        status = PlaylistManagerState.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the context, so it is created here; every broadcast below depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a file write in progress is not
        // marked cancelled. Otherwise a reading or writing loader, and a pending or running
        // builder, are cancelled.
        if ( status != PlaylistManagerState.SAVING
                && playlistLoader != null
                && ( playlistLoader.state == PlaylistLoader.State.READING
                    || playlistLoader.state == PlaylistLoader.State.WRITING )  ) {
            playlistLoader.state = PlaylistLoader.State.CANCELLED;
        }
        if ( playlistBuilder != null
                && ( playlistBuilder.state == PlaylistBuilder.State.PENDING
                    || playlistBuilder.state == PlaylistBuilder.State.RUNNING) ) {
            playlistBuilder.cancel();
        }
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as an intent arrives, while onHandleIntent() takes
        // queued intents one at a time on the worker thread; handling cancel here lets it reach
        // work already running. The cancel intent is still queued and does nothing there.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the running loader and builder, then stop the service
                cancelled = true;
                if (null != playlistLoader) {
                    playlistLoader.state = PlaylistLoader.State.CANCELLED;
                }
                if (null != playlistBuilder) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Has the file expired?
                // The default 1-day expiration can be overridden.
                final long maxageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips the loader entirely and reports ERROR_LOADING.
                if ( filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxageMillisecs);
                    // Any cancel flag outranks a loaded playlist, which is then discarded and not
                    // made current. The builder may still be one from an earlier expand.
                    if ( cancelled
                            || ( playlistLoader != null && playlistLoader.isCancelled() )
                            || ( playlistBuilder != null && playlistBuilder.isCancelled() ) ) {
                        // cancelled while the intent was being processed
                        setStatus(PlaylistManagerState.CANCELLED_LOADING);
                        broadcastError( filename, null );
                    } else if ( playlist != null ) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio439067_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist()
                            // see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Audio439067_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio439067_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // STATUS carries the reason loadPlaylist() recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio439067_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio439067_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio439067_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else { // no filename or empty string
                    setStatus(PlaylistManagerState.ERROR_LOADING);
                    broadcastError( filename, null );
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerState.EXPANDING);
                final Playlist previousPlaylist = getCurrentPlaylist();
                if ( previousPlaylist != null ) { // must have something to expand
                    String previousId = previousPlaylist.id;
                    // A missing extra yields 0, which is never a valid resource ID;
                    // getStringArray() then throws Resources.NotFoundException, which nothing here
                    // catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag, which defaults to false, and a filename other than
                    // the empty string; a null filename passes this test and savePlaylist() then
                    // reports ERROR_SAVING.
                    final boolean saveTargetFile =
                            ( !"".equals(targetFilename) ) &&
                            ( intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );

                    Playlist playlist = null;
                    // A cancel received before this intent started skips the build, leaving
                    // playlist null for the checks below.
                    if ( cancelled ) {
                        setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
                    } else if ( previousPlaylist != null ) {
                        Resources res = getResources();
                        if ( res != null ) {
                            playlistBuilder = new PlaylistBuilder( previousId, previousPlaylist.name );
                            if ( playlistBuilder != null ) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // copy the track data of the current playlist into the builder
                                playlistBuilder.sourceIds = previousPlaylist.sourceIds;
                                playlistBuilder.endTimes = previousPlaylist.endTimes;
                                playlistBuilder.startTimes = previousPlaylist.startTimes;
                                playlistBuilder.attributions = previousPlaylist.attributions;
                                // build here, synchronously... we can wait for it,
                                // at this point we're in a background thread
                                playlist = playlistBuilder
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel before or during the build reports
                    // CANCELLED_EXPANDING once, even if build() returned a playlist.
                    if ( cancelled || ( playlistBuilder != null && playlistBuilder.isCancelled() ) ) {
                        // cancelled while the intent was being processed
                        setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
                        broadcastError( null, previousId );
                    }
                    else if ( playlist != null ) {
                        setStatus(PlaylistManagerState.EXPANDED);
                        // let the service know, then broadcast the expanded playlist
                        AudioService.onPlaylistExpanded(previousPlaylist);
                        if ( playlist != null ) {
                            // AudioService has already been told about the previous playlist;
                            // setCurrentPlaylist() precedes the broadcast so receivers see the
                            // expanded one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio439067_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Audio439067_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving starts only after the EXPANDED broadcast; it moves the status on
                        // to SAVING, then SAVED or ERROR_SAVING, with its own broadcast.
                        if ( saveTargetFile ) {
                            savePlaylist(playlist, targetFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistManagerState.ERROR_EXPANDING);
                        broadcastError( null, previousId );
                    }
                } else {
                    // No current playlist: the error carries neither a filename nor a playlist ID.
                    setStatus(PlaylistManagerState.ERROR_EXPANDING);
                    broadcastError( null, null );
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent runs; a null playlist or
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistManagerState.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null when the read is cancelled, fails, or finds the file stale, missing or
     * unreadable; after a cancel or failed read the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxageMillisecs) {
        Playlist playlist = null;
       
        playlistLoader = new PlaylistLoader();
        if ( playlistLoader != null ) {
            // FileNotFoundException must be caught before its superclass IOException, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            try {
                // Taken before read() so time spent reading does not count towards the file's age.
                long startMillisecs = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                
                if ( playlistLoader.isCancelled() || playlistLoader.state == PlaylistLoader.State.FAILED ) {
                    playlist = null;
                } else {
                    // Example: a start of 1,000,000 and a timestamp of 400,000 give an age of
                    // 600,000 ms. A timestamp later than the start gives a negative age, also
                    // treated as stale.
                    long fileAgeMillisecs = startMillisecs - playlistLoader.timestampMillis;
                    // the file is too old (a max age of 0 or less disables the check)
                    if ( maxageMillisecs > 0 && ( fileAgeMillisecs < 0 || fileAgeMillisecs > maxageMillisecs ) ) {
                        setStatus(PlaylistManagerState.STALE);
                        playlist = null;
                    } else {
                        // Only a fresh file becomes a playlist; AudioService hears of it before
                        // the caller makes it current and broadcasts LOADED.
                        playlist = new Playlist(playlistLoader, this, (byte) 0);
                        setStatus(PlaylistManagerState.FRESH);
                        // let the service know the playlist is there
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // file not found
                setStatus(PlaylistManagerState.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the app's private storage, replacing any file of that name, then
     * broadcasts SAVED; any failure broadcasts ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerState.SAVING);
            // Replaces the loader, so a later cancel or onDestroy() acts on this writer.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // Set before the file is opened so a cancel or onDestroy() during the write
                    // can see it.
                    playlistLoader.state = PlaylistLoader.State.WRITING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(
                            new BufferedOutputStream(
                                openFileOutput(
                                    filename, MODE_PRIVATE
                                )
                            )
                        );
                        playlistLoader.write(dos);
                        playlistLoader.state = PlaylistLoader.State.FINISHED;
                    } catch (IOException ioe) {
                        playlistLoader.state = PlaylistLoader.State.FAILED;
                        throw ioe;
                    } finally {
                        // Flush and close run whether or not write() succeeded; an exception here
                        // also ends in ERROR_SAVING and replaces one thrown by write().
                        if (dos != null) {
                            try {
                                dos.flush();
                            } catch (IOException ioe) {
                                throw ioe;
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    // Reached only after the stream was written and closed without error.
                    setStatus(PlaylistManagerState.SAVED);
                    // broadcast a message that the playlist has been saved...
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio439067_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio439067_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistManagerState.ERROR_SAVING);
                    broadcastError( filename, null );
                }
            }  // else no playlist loader; can't save
        } else { // no filename or empty string or null playlist
            setStatus(PlaylistManagerState.ERROR_SAVING);
            broadcastError( filename, null );
        }
    }
    
    private void setStatus(PlaylistManagerState newStatus) {
        status = newStatus;
        // The preferences name is ACTION_PREFIX without its trailing dot, so "...PlaylistManager."
        // becomes "...PlaylistManager"; getStatus() must derive the same name.
        String prefsName =
            Audio439067_PlaylistManager.ACTION_PREFIX.substring(0,
                Audio439067_PlaylistManager.ACTION_PREFIX.length() - 1);
        // persisted so that other components can read the state
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                        newStatus.name());
                // Every caller runs on the worker thread, so the blocking commit() does not stall
                // the UI.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until a state has been stored. The stored value outlives the service, so it
     * shows the last state reached, not whether work is running.
     */
    static PlaylistManagerState getStatus(ContextWrapper context) {
        PlaylistManagerState result = PlaylistManagerState.UNKNOWN;
        // read the state persisted by setStatus()
        String prefsName =
            Audio439067_PlaylistManager.ACTION_PREFIX.substring(0,
                Audio439067_PlaylistManager.ACTION_PREFIX.length() - 1);
        SharedPreferences prefs =
                context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusParam =
                        prefs.getString("STATUS",
                                PlaylistManagerState.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException if the stored name is not a
                // PlaylistManagerState constant.
                result = PlaylistManagerState.valueOf(statusParam);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return ( getStatus(context) == PlaylistManagerState.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerState status = getStatus(context);
        return ( status == PlaylistManagerState.LOADING
                || status == PlaylistManagerState.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerState status = getStatus(context);
        return ( status == PlaylistManagerState.SAVING
                || status == PlaylistManagerState.EXPANDING );
    }
    
    static Intent createLoadIntent(Context context, String targetFilename) {
        // Addressed explicitly to this service. A max age of 0 means a load started this way
        // accepts a file of any age.
        Intent intent =
            new Intent(Audio439067_PlaylistManager.ACTION_LOAD, null, context, Audio439067_PlaylistManager.class);
        intent.putExtra(Audio439067_PlaylistManager.EXTRA_FILENAME, targetFilename);
        long maxageMillisecs = 0l; // 0 disables the age check
        intent.putExtra(Audio439067_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxageMillisecs);
        return intent;
    }

    /** Expands the current playlist with the given string arrays; saved after expanding when a filename is given. */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId, String targetFilename) {
        Intent intent =
            new Intent(Audio439067_PlaylistManager.ACTION_EXPAND, null, context, Audio439067_PlaylistManager.class);
        intent.putExtra(Audio439067_PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(Audio439067_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(Audio439067_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(Audio439067_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(Audio439067_PlaylistManager.EXTRA_FILENAME, targetFilename);
        intent.putExtra(Audio439067_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, targetFilename != null);
        return intent;
    }
    
    /**
     * Every error carries the current status; filename and playlist ID are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError( String targetFileName, String sourcePlaylistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio439067_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio439067_PlaylistManager.EXTRA_STATUS, status.name());
        if (targetFileName != null) {
            broadcastIntent.putExtra(Audio439067_PlaylistManager.EXTRA_FILENAME, targetFileName);
        }
        if (sourcePlaylistId != null) {
            broadcastIntent.putExtra(Audio439067_PlaylistManager.EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
