/*
 * Keeps the current audio cache map inside an Android service, turns start commands into
 * downloads, deletions, saves and loads run by other services, and reports their outcomes as local
 * broadcasts. onCreate registers four receivers for the downloader, saver, loader and updater
 * results, and onDestroy removes them. Each download is tagged with currentFileName. Results for
 * the current file or for URIs the map knows update the map here, and other files' results go to
 * AudioCacheUpdater. activeDownloads and pendingUrls decide when the foreground notification ends,
 * and at that point the map is saved if lastChangeMillis is newer than lastSavedMillis.
 * savingFileName and loadingFileName hold the save and load in flight, so a repeat request for the
 * same name is dropped until its result arrives.
 */
package com.brabevia.songsofmaherzain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns one AudioCacheMap at a time, named by currentFileName. Maps are also kept in the static
 * caches table, so a map stored there by putMap outlives this instance and is picked up again by
 * selectFile or mergeAndDelete.
 */
public class AudioCacheService extends Service implements CacheStore{

    /**
     * Used both to register the four receivers and to send every broadcast this class emits, so
     * the traffic stays inside this process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the downloads treated as this service's own. It rises only when startDownload
     * actually starts one. It falls on each counted DOWNLOADED, CANCELLED or ERROR result and on
     * updater results for a pending URI. It is clamped at zero, and reaching zero runs
     * saveCurrentIfChanged and stopForeground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose download is in flight. Null stands for empty: addPending creates the set on
     * demand, and every removal sets it back to null once it is empty, so readers check for null
     * first.
     */
    private Set<String> pendingUrls;

    /**
     * Name of the cache file whose save is in flight, or empty when none. startSave returns early
     * for the same name, and the saver receiver ignores results whose EXTRA_FILENAME differs from
     * it.
     */
    private String savingFileName;

    /**
     * lastChangeMillis is stamped on item status changes and completed loads, and lastSavedMillis
     * on each SAVED result; hasPendingChange compares the two. For example, a change at 5000 after
     * a save at 4000 counts as pending, and a SAVED arriving at 6000 clears it.
     */
    private long lastChangeMillis;
    private long lastSavedMillis;

    /**
     * Name of the load in flight, or empty. startLoad drops a second request for the same name,
     * and most loader results for other names are ignored.
     */
    private String loadingFileName;
    /**
     * A load waiting for the save in flight. The saver receiver starts it after SAVED, CANCELLED
     * or ERROR for the saving name, then clears it.
     */
    private String pendingLoadName = "";

    /**
     * Current map. selectFile and mergeAndDelete replace it, and onDestroy sets it to null, which
     * is why the public accessors check it for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Empty means no file is selected. In that case saveCurrentIfChanged saves nothing and new
     * downloads carry an empty tag.
     */
    String currentFileName = "";

    /**
     * Installed as the statusListener of the current map. lastChangeMillis is recorded first, so
     * any reported status change counts as unsaved. The change is then broadcast as STATUS_CHANGED
     * and passed to statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onItemStatusChanged(String what, CacheItem.CacheState status) {
            lastChangeMillis = System.currentTimeMillis();
            broadcastStatusChanged(what, status);
            if(statusListener != null)
                statusListener.onItemStatusChanged(what, status);
        }
    };

    /**
     * Turns the map's delete result into DELETED_URL on success, or into an error broadcast built
     * from the unable_to_delete_file string with msg inserted.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String what, String msg, boolean success) {
            if(success)
                broadcastDeleted(what, msg);
            else
                broadcastErrorMessage(what, getString(R.string.unable_to_delete_file, msg));
        }
    };

    private StatusListener statusListener;

    /**
     * Reacts to FileDownloader broadcasts. A broadcast is acted on when its AUDIO_CACHE_FILENAME
     * tag equals currentFileName, or when the current map knows its URI. A DOWNLOADED result with
     * a different tag is also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String audioCacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Compared against currentFileName at the time of receipt. Take a download started
            // while file "a" was current that finishes after selectFile("b"). It arrives tagged
            // "a", so isMine is false, and it is applied here only if the map of "b" knows the
            // URI.
            boolean isMine = (audioCacheName != null && audioCacheName.equals(currentFileName));

            // Each action is tested in its own if rather than an else-if chain; an intent carries
            // a single action, so at most one block runs.
            if ("com.brabevia.songsofmaherzain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Adding the URI to pendingUrls here makes its terminal result count as this
                // service's own, even when startDownload did not start it. Adding a URI that is
                // already present changes nothing, since the collection is a set.
                if (fromUri != null && fromUri.length() > 0 && (isMine || cacheMap.isKnown(fromUri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);

                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.brabevia.songsofmaherzain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(isMine || cacheMap.isKnown(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent that came with the download is fired only when
                        // autoplay was requested. A cancelled PendingIntent is ignored, and the
                        // remaining steps still run.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // countIt must be read before the URI is removed from pendingUrls below,
                        // because isPending consults that same set.
                        boolean countIt = (isMine || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only counted results lower the counter. When it reaches zero, the map is
                        // saved if it changed and the foreground state ends; stopForeground(true)
                        // also removes the notification.
                        if (countIt) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED whose tag differs from currentFileName, including
                    // ones already applied above for a known URI. notifyUpdater does nothing when
                    // the tag, URI or path is empty.
                    if(!isMine) {
                        // the download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        notifyUpdater(audioCacheName, fromUri, toPath, intent);
                    }
                }

            }
            if ("com.brabevia.songsofmaherzain.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isMine || cacheMap.isKnown(fromUri))) {
                    // Both byte counts default to 0 when absent.
                    long downloaded = intent.getLongExtra("com.brabevia.songsofmaherzain.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.brabevia.songsofmaherzain.extra.TOTAL_BYTES", 0);

                    // The notification text shows only the last path segment of the target, or
                    // stays empty when the broadcast has no path.
                    String name = null;
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if(toPath != null)
                        name = fileNameOf(toPath);
                    if(name == null) name = "";

                    // The shared builder is reused, so this text stays on it until startDownload
                    // resets it to empty. The long byte counts are narrowed to int for
                    // setProgress, as the maximum and the current value.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)downloaded, false)
                            .build();

                    // Posting under the id that startForeground used updates the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Same bookkeeping as DOWNLOADED, except that no downloaded broadcast is sent and
            // autoplay is not fired.
            if ("com.brabevia.songsofmaherzain.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isMine || cacheMap.isKnown(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean countIt = (isMine || isPending(fromUri));
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    if (countIt) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.brabevia.songsofmaherzain.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0 && (isMine || cacheMap.isKnown(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // A non-empty message from the downloader is passed on in EXTRA_FILE via
                    // broadcastErrorMessage; otherwise a generic error with an empty EXTRA_FILE is
                    // sent.
                    String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if(errorMsg != null && errorMsg.length() > 0)
                        broadcastErrorMessage(errorMsg);
                    else
                        broadcastError();

                    boolean countIt = (isMine || isPending(fromUri));
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    if (countIt) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the end of a save started by startSave. Each of the three outcomes is accepted only
     * for savingFileName and clears it, so the same name can be saved again. It then starts any
     * waiting pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.brabevia.songsofmaherzain.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSavedMillis forward. A cancelled or failed
                    // save leaves the change pending, so the next saveCurrentIfChanged tries
                    // again.
                    lastSavedMillis = System.currentTimeMillis();

                    broadcastSaved(fileName);
                    savingFileName = "";
                    // The waiting load starts only after the save has reported its end and
                    // savingFileName is cleared.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.brabevia.songsofmaherzain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.brabevia.songsofmaherzain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results. CANCELLED, FILE_NOT_FOUND and ERROR for a plain load count
     * only when the name equals loadingFileName. For merge-and-delete loads, FILE_NOT_FOUND marks
     * the name, and errors produce no broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.length() > 0) {
                    // A merge-and-delete load brings in a different cache file, which
                    // mergeAndDelete folds under the current name. A plain load is accepted only
                    // for currentFileName; the result of a load for a file that is not current is
                    // not applied, it only ends that load so that a later load of the name runs.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // On success the merged map counts as changed, so the next
                        // saveCurrentIfChanged writes it under the current name. broadcastLoaded
                        // still carries the merged file's name.
                        if(mergeAndDelete(fileName)) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    }else if (fileName.equals(currentFileName)) {
                        // With merge set, selectFile folds the map that was current into the one
                        // stored under this name. loadingFileName is cleared only afterwards. So
                        // if nothing is stored under the name while it is still loading, the
                        // startLoad inside selectFile returns early instead of starting another
                        // load.
                        selectFile(fileName, true);
                        if (fileName.equals(pendingLoadName))
                            pendingLoadName = "";
                        // Stamping a change after the load makes the loaded content count as
                        // unsaved.
                        lastChangeMillis = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }
            if ("com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Announced under SAVE_CANCELED, the same action used for cancelled saves,
                    // with the file name as the only distinction.
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Recording the name lets isMarkedNotFound report it on later checks. This
                    // happens whatever loadingFileName holds.
                    markNotFound(AudioCacheService.this, fileName);
                }else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. Each result for a pending URI releases it and lowers activeDownloads, in the
     * same way as the downloader receiver. SAVED also fires the autoplay intent and broadcasts
     * DOWNLOADED_URL whether or not the URI is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabevia.songsofmaherzain.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // The pending check keeps one download from being counted twice. When the
                    // downloader receiver already applied a known URI, it removed the URI from
                    // pendingUrls before forwarding, so here only the broadcast is repeated.
                    if(AudioCacheService.this.isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }else{
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            // Cancelled and failed updater results only release the counter for a pending URI;
            // nothing is broadcast.
            if ("com.brabevia.songsofmaherzain.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if(fromUri != null && fromUri.length() > 0) {

                    if(AudioCacheService.this.isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.brabevia.songsofmaherzain.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if(fromUri != null && fromUri.length() > 0) {

                    if(AudioCacheService.this.isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand. ACTION_START and ACTION_SET cause no work there.
     */
    public static final String ACTION_LOAD = "com.brabevia.songsofmaherzain.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE = "com.brabevia.songsofmaherzain.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET = "com.brabevia.songsofmaherzain.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.brabevia.songsofmaherzain.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.brabevia.songsofmaherzain.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.brabevia.songsofmaherzain.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the loader, saver, updater and downloader services and with the
     * receivers of this service's broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.brabevia.songsofmaherzain.extra.FILENAME";
    public static final String EXTRA_OVERWRITE = "com.brabevia.songsofmaherzain.extra.OVERWRITE";
    public static final String EXTRA_PATH = "com.brabevia.songsofmaherzain.extra.PATH";
    public static final String EXTRA_TO_PATH = "com.brabevia.songsofmaherzain.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.brabevia.songsofmaherzain.extra.FILE";
    public static final String EXTRA_KEY = "com.brabevia.songsofmaherzain.extra.KEY";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brabevia.songsofmaherzain.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.brabevia.songsofmaherzain.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.brabevia.songsofmaherzain.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_FROM_URI = "com.brabevia.songsofmaherzain.extra.FROM_URI";
    public static final String EXTRA_AUTOPLAY = "com.brabevia.songsofmaherzain.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.brabevia.songsofmaherzain.extra.AUTOPLAY_INTENT";

    /**
     * Actions of the broadcasts this service sends through broadcastManager.
     */
    public static final String DOWNLOADING_URL = "com.brabevia.songsofmaherzain.AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED_URL = "com.brabevia.songsofmaherzain.AudioCache.broadcast.DOWNLOADED";
    public static final String DELETED_URL = "com.brabevia.songsofmaherzain.AudioCache.broadcast.DELETED";
    public static final String ALREADY_IN_CACHE_URL = "com.brabevia.songsofmaherzain.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String STATUS_CHANGED = "com.brabevia.songsofmaherzain.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.brabevia.songsofmaherzain.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.brabevia.songsofmaherzain.extra.ERROR_MESSAGE";

    /**
     * SAVE_ERROR carries every error this service reports, from saves, loads, downloads and
     * deletions alike, and SAVE_CANCELED also covers cancelled loads.
     */
    public static final String SAVE_SUCCESS = "com.brabevia.songsofmaherzain.AudioCache.broadcast.SAVED";
    public static final String SAVE_CANCELED = "com.brabevia.songsofmaherzain.AudioCache.broadcast.CANCELLED";
    public static final String SAVE_ERROR = "com.brabevia.songsofmaherzain.AudioCache.broadcast.ERROR";

    public static final String LOAD_SUCCESS = "com.brabevia.songsofmaherzain.AudioCache.broadcast.LOADED";

    /**
     * A map exists from construction on, before onCreate runs. onCreate keeps it unless it is null
     * or AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, notifications need a channel, and its id "audio_cache" must
        // match the one getNotificationBuilder uses. The channel has low importance, is hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // The status callback is attached once the map is settled, so lastChangeMillis and
        // STATUS_CHANGED follow whichever map is kept.
        cacheMap.statusListener = statusCallback;

        // register download listener with broadcastManager
        if (downloaderReceiver == null) {
            // Each receiver is registered once per instance and unregistered in onDestroy.
            // Registering the saver and loader receivers also resets the matching in-flight name,
            // so no stale save or load blocks the first request.
            IntentFilter filter = new IntentFilter("com.brabevia.songsofmaherzain.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brabevia.songsofmaherzain.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brabevia.songsofmaherzain.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brabevia.songsofmaherzain.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brabevia.songsofmaherzain.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabevia.songsofmaherzain.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brabevia.songsofmaherzain.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brabevia.songsofmaherzain.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabevia.songsofmaherzain.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brabevia.songsofmaherzain.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brabevia.songsofmaherzain.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches the start commands. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless start intents are still waiting to be delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do, starting the service is enough
        }else if (ACTION_SAVE.equals(action)) {
            // request for saving
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to currentFileName. If there is neither, startSave receives an empty or
            // null name and does nothing.
            if(fileName == null || fileName.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED, a save goes out only when hasPendingChange reports an unsaved
            // change. Without it the save always goes out, still subject to startSave's check for
            // a save of the same name in flight.
            if(!onlyIfChanged || hasPendingChange())
                save(fileName);
        }else if (ACTION_LOAD.equals(action)) {
            // request for loading
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if(fileName == null || fileName.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // startLoad ignores an empty name, so a load with no name and no current file does
            // nothing. A merge-and-delete load hands its flag on to the loader.
            if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                startService(new Intent(this, AudioCacheLoader.class).putExtras(intent));
            else
                startLoad(fileName);
        }else if (ACTION_SET.equals(action)) {
            // setting an item is not handled here
        }else if (ACTION_DOWNLOAD.equals(action)) {
            // request to download a file
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Overwrite, autoplay and the autoplay PendingIntent are passed through; the boolean
            // result of startDownload is dropped here.
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        }else if (ACTION_DELETE.equals(action)) {
            // request to delete a file
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // The result is dropped; deletion outcomes reach listeners only through broadcasts.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves under currentFileName only when the map changed since the last successful save. Called
     * when downloads drop to zero and from onDestroy.
     */
    private void saveCurrentIfChanged() {
        if (hasPendingChange()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name with no change check.
     */
    final void save(String fileName) {
        startSave(fileName, cacheMap);
    }
    /**
     * The intent carries only the name; the map is stored in the static caches first, so it is
     * reachable through getMap under that name. savingFileName is set before the start, so a
     * repeat request for the same name returns early until the saver reports back.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (fileName.equals(savingFileName))
                return;
            Intent startIntent = new Intent(this, AudioCacheSaver.class);
            putMap(fileName, cacheMap);
            startIntent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, startIntent);
        }
    }

    /**
     * Loads are deduplicated by name through loadingFileName. Once a load starts, a matching
     * pendingLoadName is cleared, so the saver receiver does not start it a second time.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFileName))
                return;
            Intent startIntent = new Intent(this, AudioCacheLoader.class);
            startIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(startIntent);
            if(fileName.equals(pendingLoadName))
                pendingLoadName = "";
        }
    }

    /**
     * Static table from cache file name to map, shared by every instance in the process and
     * created on the first putMap. ConcurrentHashMap rejects null values, which is why putMap
     * removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Empty or null names are ignored, and a null map removes the entry for the name.
     */
    public static void putMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cacheMap != null)
                    caches.put(fileName, cacheMap);
                else
                    caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any putMap, or for a name with no entry.
     */
    public static AudioCacheMap getMap(String fileName) {
        if(fileName != null && fileName.length() > 0 && caches != null)
            return caches.get(fileName);
        return null;
    }

    /**
     * Makes fileName current. Example: with map M current and map S stored under "b",
     * selectFile("b", true) folds M into S and S becomes current. If nothing is stored under "b",
     * a new empty map is registered under the name and a load is started to fill it.
     */
    final void selectFile(String fileName, boolean merge) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusCallback;
            putMap(fileName, cacheMap);
            startLoad(fileName);
        }else{
            // Listeners are reattached because a stored map may come from another instance, whose
            // onDestroy cleared them.
            map.mapListener = mapListener;
            map.statusListener = statusCallback;
            if(merge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * True when a status change or a load happened after the last successful save. Both fields
     * start at zero, so a new instance reports no change.
     */
    private boolean hasPendingChange() {
        return (lastChangeMillis > lastSavedMillis);
    }

    /**
     * The set is created lazily because removals set it to null once empty.
     */
    private void addPending(String fromUri){
        if(pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    /**
     * A plain download, with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once on the "audio_cache" channel and reused for the foreground notification and every
     * progress update. Callers set its content text, and progress where needed, before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory("service")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when the map marks it cached and its file
     * exists, or when a download starts. Returns false with no map, with an empty URI or without
     * connectivity. A cached entry whose file is gone falls through to a new download.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoPlayIntent){
        // if already pending, return true before considering cache, overwrite and connectivity
        if(isPending(fromUri))
            return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // not if overwriting
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // use what already exists
                String path = cacheMap.getPath(fromUri);
                // A cached item whose file exists is reported as READY and ALREADY_IN_CACHE
                // without touching the counter.
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            // has connectivity?
            if (ConnectivityHelper.isConnected()) {
                // The counter and the foreground state are raised only for a download that
                // starts. The terminal download broadcasts lower the counter again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each started download adds one to activeDownloads. The early isPending return
                // keeps a second request for the same URI from adding another.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                // start download
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The map's directory is created if missing before the target path is chosen.
                File parent = new File(cacheMap.getDirectory());
                parent.mkdirs();

                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                intent.putExtra("com.brabevia.songsofmaherzain.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The tag lets the downloader receiver tell later whether the result belongs to
                // the file that is then current.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra("com.brabevia.songsofmaherzain.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                // The downloader always receives overwrite false. The caller's overwrite flag only
                // decides whether the cached copy above is reused.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Add mime-types that are not audio
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.brabevia.songsofmaherzain.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // The URI becomes pending only after the downloader service is started, and from
                // then on isPending short-circuits further requests for it.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when connectivity is available and the map marks the URI cached, whether or not
     * a file is actually deleted; otherwise it returns false. An existing file is deleted in the
     * background by FileDeleteTask, and the map is updated in its callback. A missing file is just
     * marked not cached and READY, with no broadcast. An empty path changes nothing.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if(ConnectivityHelper.isConnected()) {
                if(cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if(path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean result) {
                                    // On success the item stays known with READY status but is no
                                    // longer cached, so a later startDownload fetches it again.
                                    if(result) {
                                        cacheMap.setCached(fromUri,false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                                        broadcastDeleted(fromUri, path);
                                    }else{
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            delete.execute(path);
                        } else {
                            // consider it done
                            cacheMap.setCached(fromUri,false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String fromUri) {
        if(cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean isKnown(String fromUri){
        return (cacheMap != null && cacheMap.isKnown(fromUri));
    }
    
    public final boolean isCached(String fromUri){
        return (cacheMap != null && cacheMap.isCached(fromUri));
    }

    public final void setCachedFlag(String fromUri, boolean inCache){
        if(cacheMap != null)
            cacheMap.setCached(fromUri, inCache);
    }

    public final void setProgress(String fromUri, int percentage){
        if(cacheMap != null)
            cacheMap.setProgress(fromUri, percentage);
    }

    @Override
    public final void onStatusChanged(String fromUri, CacheItem.CacheState status){
        // Forwards the status to the current map; ignored when there is none.
        if(cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final String getPath(String fromUri){
        // Empty string, not null, when no map exists.
        return (cacheMap != null ? cacheMap.getPath(fromUri) : "");
    }

    /**
     * Receivers are removed first, so no result arrives while the instance shuts down.
     * savingFileName is reset before saveCurrentIfChanged, so a final save runs even if one for
     * the same name was in flight. The listeners are detached because the map may stay reachable
     * through the static caches after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Each broadcast helper sends one local broadcast with CATEGORY_DEFAULT, matching receivers
     * that filter on that category, with the URI or file name as extras.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_URL);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(LOAD_SUCCESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both cancelled saves and cancelled loads.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(SAVE_CANCELED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(SAVE_SUCCESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloading(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_URL);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastAlreadyInCache(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE_URL);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String fromPath){
        Intent intent = new Intent();
        intent.setAction(DELETED_URL);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, fromPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The status travels as its enum name, and the URI goes under EXTRA_FILE rather than
     * EXTRA_FROM_URI.
     */
    final void broadcastStatusChanged(String fromUri, CacheItem.CacheState status){
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The error broadcasts differ in layout. This one puts an empty EXTRA_FILE, and the
     * one-argument variant puts the message itself under EXTRA_FILE. The two-argument variant puts
     * the URI under EXTRA_FILE and the message under EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction(SAVE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String errorMessage){
        Intent intent = new Intent();
        intent.setAction(SAVE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String what, String errorMessage){
        Intent intent = new Intent();
        intent.setAction(SAVE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, what);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix of the preference keys that flag cache files as not found or merged away.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Stores true under the prefix plus the name in the private AudioCacheService preferences.
     * apply writes to disk in the background, and reads in this process already see the value.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound wrote. Returns false for an empty name or a name never
     * marked; fileName must not be null.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean(NOT_FOUND_PREFIX + fileName, false);
            }
        }
        return false;
    }

    /**
     * Folds a loaded cache file into the current one and retires the old file. Example: the
     * current file is "main" and "old" is stored in caches. The current map is merged into the
     * "old" map, which becomes current and is stored under "main". The file "old" in the app's
     * files directory is deleted in the background, "old" is marked not found and dropped from
     * caches. Returns false for an empty name, the current name, or a name with no stored map.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getMap(fileName);
            if(map != null) {
                File oldFile = fileName != null ? getFileStreamPath(fileName) : null;
                if (map != null) {
                    map.mapListener = mapListener;
                    map.statusListener = statusCallback;
                    if (map != cacheMap && cacheMap != null)
                        map.merge(cacheMap);
                    cacheMap = map;
                    // With an empty currentFileName, putMap ignores the call, so the merged map
                    // becomes current without being stored by name.
                    putMap(currentFileName, cacheMap);
                }

                final String oldFilePath = (oldFile != null ? oldFile.getAbsolutePath() : null);
                if (oldFile != null && oldFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            // the result of deleting the old file is ignored
                        }
                    });
                    task.execute(oldFilePath);
                }
                // Marked whether or not the background delete succeeds, since that result is
                // ignored.
                markNotFound(AudioCacheService.this, fileName);

                if (fileName != null && fileName.length() > 0 && caches != null)
                    caches.remove(fileName);
                return true;
            }
        }
        return false;
    }

    // asks the updater to mark the downloaded file in the given cache file
    private void notifyUpdater(String cacheName, String key, String path, Intent source) {
        // Sends nothing when the cache name, URI or path is empty. All extras of the downloader
        // broadcast are copied first, so autoplay and its PendingIntent travel along. The cache
        // name, key and path are then set over them.
        if (cacheName != null && !cacheName.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.brabevia.songsofmaherzain.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null)
                intent.putExtras(source.getExtras());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheName);
            intent.putExtra(EXTRA_KEY, key);
            intent.putExtra(EXTRA_PATH, path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Examples: "/data/songs/a.mp3" gives "a.mp3", "dir\b.mp3" gives "b.mp3", and "c.mp3" is
     * returned as is. Backslashes are considered only when the name has no forward slash.
     */
    private static String fileNameOf(String filename){
        if(filename == null)
            return "";
        int pos = filename.lastIndexOf('/');
        if(pos < 0)
            pos = filename.lastIndexOf('\\');
        return (pos >= 0 ? filename.substring(pos + 1) : filename);
    }

}
