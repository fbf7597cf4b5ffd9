/*
 * Shows a podcast's episodes in a RecyclerView and controls playback and downloads through two
 * bound services, AudioService and AudioCacheService. onCreate either builds the playlist at once
 * from resource arrays or asks the playlist manager service to load or expand it. Those results
 * come back as local broadcasts that PlaylistManagerReceiver turns into applyPlaylist and
 * setupAdapter calls. onStart binds both services and registers four receivers, and onStop saves,
 * unbinds and unregisters them, so service fields must be null-checked. CacheStateTask reconciles
 * cache records with files and the player off the UI thread, while context-menu entries carry the
 * action as group id and the row position as item id.
 */
package com.ixlerel.dev33120.app971323;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the player buttons and its own episode-click and
 * context-menu listener for the list; setupAdapter passes this instance into PlaylistAdapter, and
 * onClick, onEpisodeClick and onCreateItemContextMenu are the entry points for those events.
 */
public class Podcast_1602964438_11f8317966
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one setting covers every instance; when false, onCreateItemContextMenu leaves out
     * the download and download-and-play entries for remote items, while the cancel and stream
     * entries can still appear.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils.getCategoryId, and the value
     * is later handed to AppUtils.getAppName when share text has to fall back to the app name.
     */
    int accentColor = -1;

    /**
     * Wraps the play intent in a service PendingIntent that is handed to the cache service along
     * with the autoplay flag for download-and-play. Flags are 0, so the platform would return an
     * existing PendingIntent with a matching intent and request code instead of one carrying these
     * extras; callers pass RequestCodes.next() to keep each one distinct.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int requestedIndex,
                                                String title,
                                                int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, requestedIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY command for AudioService: track index, player type 2, the playlist id when a
     * playlist is given, the playlist manager's action prefix, an optional title, and a nested
     * PendingIntent that starts a load of the playlist JSON file, so whoever fires this intent
     * also carries a way to reload that playlist.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int requestedIndex,
                                          String title) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", requestedIndex);
        // Player type 2 is the same value this activity writes to audioService.playerType
        // everywhere; changing it in one place alone would leave the service and this intent
        // disagreeing.
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        // Without a playlist the intent carries only the index, which is then meaningful only
        // against whatever playlist the service already holds.
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1602964438_11f8317966_PlaylistManager.getActionPrefix());
        // A null or empty title is left out instead of being sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
        }

        // The load PendingIntent gets its own RequestCodes.next() value, separate from the outer
        // request code, so repeated builds do not share one load PendingIntent.
        Intent loadIntent =
                Podcast_1602964438_11f8317966_PlaylistManager.createLoadIntent(
                        context, "Podcast_1602964438_11f8317966_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * One checker is shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, so changing the
        // navigation parents means editing R.array.activity_000_classes rather than code.
        return getResources().getStringArray(com.ixlerel.dev33120.app971323.R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the listening-to share text for one item: the title, then a parenthesised list of
     * artist, album and formatted date, then the uri, all passed into R.string.listening_to.
     * Example: title "Ep 4" with artist "Ann", no album or date, and uri "ep4.mp3" gives "Ep 4
     * (Ann) ep4.mp3" inside that string. A null item, or one with neither title nor uri, formats
     * an empty argument.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String itemDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = itemDate != null && itemDate.length() > 0;
                // Parentheses are added only when at least one of artist, album or date is
                // non-empty; inside them the first present field has no leading comma and each
                // later one is joined with ", ".
                if (hasArtist || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasDate) {
                            // The raw date string goes through DateParser and is shown as an
                            // abbreviated date in the device locale by DateUtils; the same
                            // formatting is repeated in each of the three branches.
                            Date date = DateParser.parse(itemDate);
                            title = title + ", "
                                    + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        // With no artist, the album leads and a date, if any, follows after a
                        // comma.
                        title = title + album;
                        if (hasDate) {
                            Date date = DateParser.parse(itemDate);
                            title = title + ", "
                                    + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        // A date alone is appended with no comma, giving "Ep 4 (" followed by the
                        // formatted date and ")".
                        Date date = DateParser.parse(itemDate);
                        title = title + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                // Puts one space between the title part and the uri.
                if (title.length() > 0) {
                    title = title + " ";
                }
                text = title + item.uri;
            }
            else {
                // Without a title the uri alone is used, and only when non-empty; otherwise text
                // stays "" and listening_to is formatted with an empty argument.
                String itemText = item.uri;
                if (itemText != null && itemText.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format, so even an empty description
        // yields that string's fixed wording.
        return getString(com.ixlerel.dev33120.app971323.R.string.listening_to, text);
    }

    /**
     * Returns true only when the service maps the given name to a path whose file exists on disk.
     * Callers pass the cache record's fileName, not the track uri. A null or empty name, or a null
     * service, returns false without touching the file system.
     */
    private boolean isCachedFile(AudioCacheService audioCacheService, String uri) {
        boolean result = false;
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            File cachedFile = new File(audioCacheService.getFilePath(uri));
            result = cachedFile.exists();
        }
        return result;
    }

    /**
     * Sets a ringtone, notification or alarm sound once write-settings access is settled. The type
     * and row are stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. The request code is the ringtone
     * type itself, 1, 2 or 3, matching REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and
     * REQUEST_ALARM_SOUND; the context-menu handlers pass GROUP_RING_SET, GROUP_NOTIFICATION_SET
     * and GROUP_ALARM_SET, which share those values.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the platform asks for an explanation first; the dialog's OK
            // button makes the real request with the stored type as request code, while Cancel,
            // any other button and dismissal clear both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(com.ixlerel.dev33120.app971323.R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1602964438_11f8317966.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest
                                        );
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation is needed, so the system prompt appears directly and its answer
                // arrives in onRequestPermissionsResult with the type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // Already granted: the stored code is mapped to the RingtoneManager constant and the
            // work starts at once. Example: code 2 becomes TYPE_NOTIFICATION for the given row.
            // Any other code does nothing.
            switch (ringtoneType) {
                case REQUEST_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // -1 in both fields means no ringtone request is waiting; they are reset here because
            // nothing asynchronous remains on this path.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The track-info dialog's content view, inflated in onCreateDialog; onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position while showingTrackInfo is set.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved and restored through the instance state and
     * applied by a posted scrollTo in onPrepareDialog; showTrackInfo and the track-info callback
     * reset it to 0 for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog's sections; each is saved to and restored from the instance
     * state, and a null or empty value makes onPrepareDialog hide that section with its heading
     * and underline.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is showing; cleared by its OK button or by cancelling it.
     * In onCreate a restored true value also makes the playlist load request use a max age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched behind the progress dialog. Set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), cleared when the fetch ends, fails or is cancelled,
     * and parcelled into the saved state so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null on every completion path.
     */
    TrackInfoTask metadataTask;
    /**
     * Holds the text passed to onBadHtml by the stream-info callback and is compared by
     * isDifferentFromLastBad; volatile because it may be written from a task callback and read on
     * the UI thread. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Called by the stream-metadata callback. The task and pending fields are cleared at once, and
     * the dialog work is posted to the handler so removeDialog, showDialog and the field writes
     * run on the UI thread. Order inside the runnable matters: the progress dialog goes first,
     * then the fields are filled so onPrepareDialog for DIALOG_TRACK_INFO sees them, then the
     * dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. The metadata is compared by reference with
     * StreamMetadata.empty(), so only a real result adds the song title and the listener block.
     * Example: item title "Station" with song "Song A" gives "Station", a blank line, then "Song
     * A". Artist, album and year are set to "" so onPrepareDialog hides those sections for
     * streams.
     */
    private void populateTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? com.ixlerel.dev33120.app971323.R.string.metadata_status_online
                            : com.ixlerel.dev33120.app971323.R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(com.ixlerel.dev33120.app971323.R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(com.ixlerel.dev33120.app971323.R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(com.ixlerel.dev33120.app971323.R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(com.ixlerel.dev33120.app971323.R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            // Without metadata only the item title is shown, and the listener section stays hidden
            // because its text is empty.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows an OK/Cancel prompt; both buttons share one click listener, which tells them apart by
     * the which argument, and the cancel listener covers the back key and touches outside, so each
     * caller must reset its pending state in both.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Changing system sounds needs the write-settings grant, which only the system settings screen
     * can give, and callers come here only when canWriteSettings is false. The type and row are
     * stored before the prompt; OK opens that screen for this package with REQUEST_WRITE_SETTINGS,
     * and onActivityResult resumes through setRingtoneWithPermission if access was granted. Cancel
     * or dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;
        String message = getString(
                com.ixlerel.dev33120.app971323.R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.ixlerel.dev33120.app971323"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with what the
     * player is doing, returning whether any record changed so onPostExecute refreshes the list
     * only then. It is started after either service connects and after a cache file loads, and the
     * latest one is cancelled in onStop. doInBackground reads the activity's playlist and service
     * fields from the worker thread.
     */
    final class CacheStateTask extends AsyncTask {
        public CacheStateTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean handled = false;
            AudioCacheService audioCacheService =
                    Podcast_1602964438_11f8317966.this.audioCacheService;
            // Nothing is checked without both a playlist and a connected cache service; the result
            // is then false and the list is not refreshed.
            if (playlist != null && audioCacheService != null) {
                // Storage and download availability are read once per pass, not per row.
                boolean storageAvailable = StorageUtils.isAvailable();
                boolean networkAvailable = StorageUtils.isDownloadAllowed();
                int trackCount;
                int index;
                AudioItem item;
                String uri;
                // With the player connected the loop also syncs playback statuses; the else branch
                // below performs only the two disk checks.
                if (audioService != null) {
                    AudioItem serviceItem;
                    // The player's current item is taken only when the service holds this same
                    // playlist; otherwise an empty item is compared, and because isCurrent is
                    // false the player-state branches below leave every row alone.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent) {
                        serviceItem = audioService.getCurrentItem();
                    }
                    else {
                        serviceItem = AudioItem.empty();
                    }

                    trackCount = playlist.size();
                    // Each iteration checks isCancelled so onStop can end a long pass early.
                    for (index = 0; index < trackCount && !isCancelled(); ++index) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            boolean sameUri;
                            uri = item.uri;
                            sameUri = item.isSameAs(serviceItem);

                            // A record flagged as downloaded whose file is gone, or whose storage
                            // is unavailable, loses its downloaded flag. Example: a file removed
                            // from storage outside the app turns its row back into a remote-only
                            // item.
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isFileCached = false;
                                    if (storageAvailable) {
                                        isFileCached = isCachedFile(audioCacheService, cacheItem.fileName);
                                    }
                                    if (!isFileCached) {
                                        audioCacheService.setFlag(uri, false);
                                        handled = true;
                                    }
                                } else {
                                    // The reverse case: the status says DOWNLOADED but the flag is
                                    // unset. If the file exists the flag is set, otherwise the
                                    // status is reset to NONE.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean isFileCached = false;
                                        if (storageAvailable) {
                                            isFileCached = isCachedFile(audioCacheService, cacheItem.fileName);
                                        }
                                        if (isFileCached) {
                                            audioCacheService.setFlag(uri, true);
                                        }
                                        else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        handled = true;
                                    }
                                }

                                // The status comes from the record read before the setFlag and
                                // setStatus calls above, so these checks see the value from before
                                // this pass. A QUEUED record starts downloading when downloads are
                                // allowed, but only for remote items that are not live streams.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    // PLAYING or STREAMING left on a row the player is not on is
                                    // reset to STOPPED, as after the player moved to another track
                                    // or playlist.
                                    if (!isCurrent || !sameUri) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        handled = true;
                                    }
                                }
                            }

                            // The row the player is on gets STREAMING, PLAYING or PAUSED copied
                            // from the service; a stopped player leaves that row's status as it
                            // is.
                            if (isCurrent && sameUri) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        handled = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        handled = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    handled = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the disk checks run, and playback statuses are not
                    // touched.
                    trackCount = playlist.size();
                    for (index = 0; index < trackCount && !isCancelled(); ++index) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isFileCached = false;
                                    if (storageAvailable) {
                                        isFileCached = isCachedFile(audioCacheService, cacheItem.fileName);
                                    }
                                    if (!isFileCached) {
                                        audioCacheService.setFlag(uri, false);
                                        handled = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean isFileCached = false;
                                        if (storageAvailable) {
                                            isFileCached = isCachedFile(audioCacheService, cacheItem.fileName);
                                        }
                                        if (isFileCached) {
                                            audioCacheService.setFlag(uri, true);
                                        }
                                        else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        handled = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Boxed for the raw AsyncTask signature; onPostExecute casts it back.
            return Boolean.valueOf(handled);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean booleanResult = (Boolean) result;
            if (!isCancelled() && booleanResult.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml; a null uri gives false.
     * onPrepareDialog uses it to choose between fetching stream metadata and showing the dialog
     * with empty metadata.
     */
    boolean isDifferentFromLastBad(String uri) {
        boolean result = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Reference to the bound cache service, set in cacheConnection.onServiceConnected and cleared
     * in onStop; menu and task paths check it for null and several fall back to sending intents.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * cacheConnected is true from connection until onStop or disconnection; cacheBindRequested is
     * true from the bindService call onward, so onStart does not bind twice while a connection is
     * pending.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;

    /**
     * Receives the cache service's local broadcasts on the UI thread, registered in onStart and
     * removed in onStop. STATUS_CHANGE redraws rows, DELETED shows a toast only when the uri
     * belongs to this playlist, LOADED for either cache file restarts CacheStateTask, and ERROR
     * shows the message. CANCELLED is registered but matches no branch here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // recyclerView is set in onCreate before any receiver is registered in onStart, so
                // it is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    // indexOfUri returns -1 for a uri outside this playlist, so deletions of other
                    // playlists' files stay silent.
                    if (index != -1) {
                        Toast.makeText(
                                Podcast_1602964438_11f8317966.this,
                                com.ixlerel.dev33120.app971323.R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Only the two files this activity made active or preloaded trigger a re-check;
                // loads of other cache files are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1602964438_11f8317966_cache.dat"))) {
                    startCacheStateTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(
                            Podcast_1602964438_11f8317966.this,
                            message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a local ServiceBinder holding a reference to the service object, so
            // its methods are called directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheConnected = true;

            // The shared cache file becomes active and this playlist's cache file is preloaded;
            // LOADED broadcasts for these two names are what AudioCacheServiceReceiver reacts to.
            // onStart repeats these two calls when the service is already connected.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602964438_11f8317966_cache.dat");
            // If the player already holds this playlist it is marked active again.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter needs the cache to show download state; a null adapter means the
            // playlist has not arrived yet, and setupAdapter passes the cache when it creates or
            // updates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // With a service now available, records are checked against the disk and the player.
            startCacheStateTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheConnected lets the next onStart bind again; the adapter drops its
            // cache so rows stop reading from the lost service.
            cacheConnected = false;
            playlistSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Stores the text in statusText, which is saved and restored, and shows it in the track title
     * view. The view is looked up lazily and kept; onStop and playTrack null it so the next call
     * finds it again. A layout without R.id.track_title only updates statusText.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.ixlerel.dev33120.app971323.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Bound player service, set in playerConnection.onServiceConnected and cleared in onDestroy;
     * callers check it for null before use.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the player's local broadcasts, but only while the service holds this playlist, so
     * another playlist's playback never moves this screen's seek bar or title. STATE_CHANGED
     * redraws rows, POSITION_CHANGED sets the seek bar range and position and the elapsed-time
     * text, and ERROR shows the message as the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean handled = isCurrentPlaylistPlaying();
            if (!handled) {
                return;
            }

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState =
                        intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(com.ixlerel.dev33120.app971323.R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // audioService is non-null here because isCurrentPlaylistPlaying returned
                    // true. The maximum is set before the progress so the new position is not
                    // clamped to an older, shorter range.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Runs once the player service is bound. An empty service receives this playlist; if it
     * already holds the same playlist, the activity adopts the service's instance so both share
     * one current index and state. Then CacheStateTask runs and the one-time auto-play request is
     * served. If the playlist is still loading, nothing plays here, and setupAdapter repeats the
     * auto-play logic when the playlist arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            playerBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is replaced; a different non-empty one is left
                // in place.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                startCacheStateTask();

                // Playback may start only when the player is stopped, or paused on another
                // playlist; a player already playing or preparing is not interrupted. Example:
                // opened from the launcher with no saved state while the player is stopped,
                // autoPlayPending is true and track 0 starts.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index from the start intent wins over the plain
                // pending flag; both are cleared afterwards so later rebinds do not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item matches the new service
            // state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only playerBound is cleared; onStop unbinds only while it is true.
            playerBound = false;
        }
    };

    /**
     * The most recently started task; startCacheStateTask replaces it without cancelling the
     * earlier one, and onStop cancels only this one.
     */
    private CacheStateTask cacheStateTask;

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Only delegates; onCreate reads the saved bundle itself.
        super.onRestoreInstanceState(inState);
    }

    /**
     * Whether the track list must be expanded by the playlist manager service, as decided by
     * Playlist.isExpandable. Saved in the instance state; it controls saving in onStop and the ad
     * hook in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch not opened from a notification; consumed by whichever of
     * playerConnection.onServiceConnected and setupAdapter first has both a playlist and the
     * service.
     */
    private boolean autoPlayPending;

    private int rotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, non-null only after onCreateOptionsMenu kept it;
     * showRefreshProgress and hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the menu existed; onCreateOptionsMenu
     * replays it. Saved under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * REQUEST_WRITE_SETTINGS is an activity-result code; the other three are permission request
     * codes equal to the ringtone group ids, so a group id passes straight through
     * setRingtoneWithPermission.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;

    /**
     * Replaced when the manager delivers a loaded or expanded playlist and when the service
     * already holds the same playlist; many paths handle it being null while loading is in
     * progress.
     */
    private Playlist playlist;
    private CacheSnapshot playlistSource;
    /**
     * Last text shown in the title view, kept for the instance state.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * One toast reused for shuffle and repeat messages, so quick repeated taps replace its text
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Type and row of a ringtone request waiting on a permission answer; -1 in both means none.
     * They are set together and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private int progressMarker = -536870913;
    private int durationMarker = -536870913;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * playerBound tracks a live connection; playerBindRequested is set when bindService is called
     * so onStart does not bind again before the connection arrives. onStop clears both after
     * unbinding.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;

    /**
     * The ring, notification and alarm context-menu handlers act only when their flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Group ids of context-menu entries; onContextItemSelected switches on the group, while the
     * item id carries the row position.
     */
    private static final int GROUP_RING_SET = 1;
    private static final int GROUP_NOTIFICATION_SET = 2;
    private static final int GROUP_ALARM_SET = 3;
    private static final int GROUP_SHARE_ITEM = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_STOP_CACHING = 13;
    private static final int GROUP_STREAM_ITEM = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_REWIND_TRACK = 18;
    private static final int GROUP_DELETE_TRACK = 19;

    /**
     * shareEnabled gates the share context entry and its handler; shareItemVisible keeps the
     * toolbar share action, which onCreateOptionsMenu removes otherwise.
     */
    private boolean shareEnabled = true;
    private boolean shareItemVisible = true;

    /**
     * Visibility the elapsed-time view receives on the next blink.
     */
    private boolean timeVisible = false;

    private int toolbarColor;

    /**
     * Created with the activity on the UI thread, so task callbacks post their dialog work through
     * it to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run shows or hides the elapsed-time view and flips timeVisible, so repeated runs make
     * it blink; nothing happens before the view has been looked up.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Pushes the player position to the seek bar and time text, then reschedules itself one second
     * later only while the player is playing, so it stops on its own after a pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Obtained in onCreate; all four receivers are registered through it, so these broadcasts stay
     * inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Returns "podcast_event", the lower-cased activity type with an "_event" suffix.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. LOADED and EXPANDED adopt the manager's
     * current playlist, reapply modes, carry over the player's track and rebuild the adapter;
     * LOADED also saves it, and EXPANDED ends the refresh spinner. NOT_LOADED starts an expansion
     * from resources. ERROR ends the spinner only for ERROR_EXPANDING, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // autoPlay is computed before playlist is replaced: true when the service has no
                // playlist, or when its playlist matches the one being replaced, so the service
                // follows only reloads of the playlist it already holds. A null service gives
                // false.
                boolean autoPlay = false;
                if (audioService != null) {
                    autoPlay = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        autoPlay = servicePlaylist.isSamePlaylist(playlist);
                    }
                }
                // Repeat is reset to OFF on every load, while shuffle is read by getShuffleMode
                // before playlist is reassigned, so the previous playlist's shuffle choice carries
                // over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1602964438_11f8317966_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before setupAdapter so the player's current index is set
                    // on the playlist when the rows are drawn.
                    applyPlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist can be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                    autoPlay = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        autoPlay = servicePlaylist.isSamePlaylist(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1602964438_11f8317966_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Ends the refresh spinner started by expandPlaylist.
                hideRefreshProgress();
            } else if (!"com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String string = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (string != null) {
                    // The status extra is an enum name; a name outside PlaylistStatus makes
                    // valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(string);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a reloaded playlist
    private void applyPlaylist(Playlist newPlaylist) {
        // Needs both the service and the new playlist; otherwise the service is not touched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's current playlist object, only the
                // state copy below applies. A service on a different playlist is left alone
                // entirely, since the method returns before setPlaylist.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item is still the
                    // service's current item; otherwise the new playlist is searched for that
                    // item, then for its uri. Example: the index is -1 but the player is on
                    // "ep7.mp3", now sixth in the reloaded list, so the search returns 5 and that
                    // becomes the current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found or is out of range leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's state into the playlist so the list rows and the context
                // menu, which read playlist.state, match the player.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // The service then holds the new playlist object with player type 2; this also happens
            // when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Track to start from the "AutoPlayTrack" intent extra, -1 for none; cleared once served.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public void onCreate(final Bundle inState) {
        super.onCreate(inState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.ixlerel.dev33120.app971323.R.string.Podcast_1602964438_11f8317966_activity_title);
        recyclerView = (RecyclerView) findViewById(com.ixlerel.dev33120.app971323.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not resolved yet, so a value set before onCreate is kept.
        if (accentColor == -1) {
            accentColor = AppUtils.getCategoryId(this);
        }

        boolean gettingTrackInfo = false;
        // Restore UI
        if (inState != null) {
            // gettingTrackInfo becomes true when the info dialog was showing or a fetch was
            // pending; it affects only the load's max age below.
            gettingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = inState.getString("LastBad7Html");
            pendingItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            // A restored status text is shown right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        boolean playAutomatically;
        boolean invokedFromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Read even on recreation, but autoPlayTrack acts only once, when the playlist and the
            // player first meet.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            invokedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is requested only on a fresh start not opened from a notification, so rotation
        // or opening from a notification does not restart playback.
        if (inState == null && ! invokedFromNotification) {
            playAutomatically = true;
        }
        else {
            playAutomatically = false;
        }
        this.autoPlayPending = playAutomatically;

        // Defer playlist loading if playlist manager is already loading
        if (!Podcast_1602964438_11f8317966_PlaylistManager.isLoading(this)) {
            // Expandable playlists come from the manager service: a LOAD request for the JSON file
            // is sent and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
            // broadcast. The max age is one day, 86,400,000 ms, or 0 while the track-info dialog
            // is shown or being fetched.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_types,
                    com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

                Intent intent = new Intent(
                        "com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.action.LOAD",
                        null, this, Podcast_1602964438_11f8317966_PlaylistManager.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                        "Podcast_1602964438_11f8317966_playlist.json");
                intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);

                startService(intent);
            }
            else {
                // Otherwise the playlist is built synchronously from the resource arrays. Its
                // folder is later used to locate assets for track info and is passed to the
                // ringtone service, and the activity class name is set to the Episode screen.
                Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1602964438_11f8317966/podcast_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_files,
                        com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_titles,
                        com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_descriptions,
                        com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName =
                        "com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966_Episode";
                playlist = resourceBuilder.build();

                // The adapter is created at once, since no broadcast will deliver this playlist.
                setupAdapter();
            }
        }
        else {
            // The manager is already working on this playlist, so no second request is sent and
            // its broadcast delivers the result. On a fresh start the flags are computed here; on
            // recreation the saved values stand.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_types,
                        com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1602964438_11f8317966_PlaylistManager.isExpanding(this)) {
                // The spinner is requested now; if the menu is not built yet, it stays pending.
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(com.ixlerel.dev33120.app971323.R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is re-read on each start so changes made in the preferences
        // screen take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound with a START action and player type 2; BIND_AUTO_CREATE
        // creates it when needed.
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;

            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started before binding, so it keeps running after onStop unbinds
        // and downloads can go on while the screen is hidden. When already connected, only the
        // active and preloaded files are set again.
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent(
                    "com.ixlerel.dev33120.app971323.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            startService(intent);

            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        }
        else if (cacheConnected && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602964438_11f8317966_cache.dat");
        }

        // Each receiver is created and registered only when null, and onStop nulls them after
        // unregistering, so starts and stops stay paired without double registration.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are written through the manager, and not while a save is
        // already running.
        if (playlistExpandable) {
            if (!Podcast_1602964438_11f8317966_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The disk check is cancelled before the cache service is unbound, since the task reads
        // that service.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        // The adapter drops its cache reference before the service goes away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The cache service is asked to save its state while the reference is still set; the
        // unbind follows.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister any/all receivers from onStart()
        if (audioCacheReceiver != null) {
            // Receivers are removed so no broadcast updates views while the activity is stopped.
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and a playback snapshot go to preferences on every pause.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Any running metadata fetch is cancelled and its item dropped before the activity goes
        // away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // audioService is cleared here rather than in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Scrolls to the "listIndex" position written by saveListState, or 0 if none was saved; called
     * from setupAdapter once the adapter is in place.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; a layout without R.id.time_current ignores the text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.ixlerel.dev33120.app971323.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout has to provide the ids this activity looks up: recycler, track_title,
        // seekbar, time_current and contentAdLayout.
        setContentView(com.ixlerel.dev33120.app971323.R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bgColor) {
        // -1 means no color, and the previous value is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1, plus the playlist's playback state name and current track index. commit writes
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        int trackIndex = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", trackIndex);
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ixlerel.dev33120.app971323.R.string.Podcast_1602964438_11f8317966_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(com.ixlerel.dev33120.app971323.R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * True when the service holds the same playlist, whether or not it is playing; the receivers
     * and the prev and next buttons use it to choose between the service and the local playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaylistPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaylistPlaying;
    }

    /**
     * From API 23 changing system sounds needs the write-settings grant; earlier versions allow it
     * without one.
     */
    private boolean canWriteSettings() {
        boolean allowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Each call starts a new task; AsyncTask's default executor runs tasks one after another, so
     * overlapping calls queue instead of running in parallel.
     */
    private void startCacheStateTask() {
        cacheStateTask = new CacheStateTask();
        if (cacheStateTask != null) {
            cacheStateTask.execute(new Void[0]);
        }
    }

    /**
     * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without
     * telephony, blocks setting a call ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, an item that is not a live
     * stream and, for call ringtones only, telephony, showing a toast for the first failure. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Podcast_1602964438_11f8317966.this,
                                getString(
                                        com.ixlerel.dev33120.app971323.R.string
                                                .unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean phoneService = hasPhoneService();
                        if (!phoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    Podcast_1602964438_11f8317966.this,
                                    com.ixlerel.dev33120.app971323.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent setRingtoneIntent =
                                    new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                            Podcast_1602964438_11f8317966.this,
                            com.ixlerel.dev33120.app971323.R.string
                                    .error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Podcast_1602964438_11f8317966.this,
                        com.ixlerel.dev33120.app971323.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Podcast_1602964438_11f8317966.this,
                    getString(
                            com.ixlerel.dev33120.app971323.R.string
                                    .unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for toasts; only the three RingtoneManager types are mapped, and
     * anything else throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = com.ixlerel.dev33120.app971323.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId =
                        com.ixlerel.dev33120.app971323.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId =
                        com.ixlerel.dev33120.app971323.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A template
     * carrying folder, modes and episode activity is stored through setCurrentPlaylist before the
     * EXPAND intent is started, so it is in place when the service handles it; the resource ids,
     * file name and save-after-expanding flag travel in the intent. PLAYLIST_EXPANDED, or ERROR
     * with ERROR_EXPANDING, ends the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1602964438_11f8317966_PlaylistManager.class);

        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1602964438_11f8317966/podcast_playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName =
                "com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966_Episode";
        Podcast_1602964438_11f8317966_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_files);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_titles);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_descriptions);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.ixlerel.dev33120.app971323.R.array.Podcast_1602964438_11f8317966_track_types);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1602964438_11f8317966_playlist.json");
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or hands the new playlist and cache to the existing one,
     * restores the scroll position, then serves a pending auto-play as playerConnection does, for
     * when the playlist arrives after the player is bound. Example: AutoPlayTrack 2 with the
     * player paused on another playlist plays track 2, while a player paused on this playlist
     * stays paused.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // A new adapter takes the cache service as it is, possibly null; cacheConnection supplies
        // it later.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            audioCacheService, com.ixlerel.dev33120.app971323.R.layout.podcast_list_row_podcast_1602964438_11f8317966));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
                if (audioCacheService != null) {
                    ((PlaylistAdapter) adapter).setCache(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!isServicePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!isServicePlaylist) {
                            playTrack(0);
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * "REPEAT_MODE" in a shared preferences file so it outlives this screen. A null or empty
     * message, as from the options menu, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.ixlerel.dev33120.app971323.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                String repeatModeStr = repeatMode.name();
                ed.putString("REPEAT_MODE", repeatModeStr);
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Unlike repeat, shuffle is applied to the service and the playlist but not written to
     * preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Prefers the playlist's shuffle mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The manager's static current playlist is set before the SAVE intent starts, because the
     * intent names only the file.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager.action.SAVE",
                        null, this, Podcast_1602964438_11f8317966_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1602964438_11f8317966_playlist.json");
        Podcast_1602964438_11f8317966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // The index travels as TRACK_INDEX and the playlist is placed in the manager's static
        // slot; CLEAR_TOP reuses an Episode screen already in the back stack. The launch waits for
        // AdManager.runAfterAd.
        Intent intent = new Intent(this, Podcast_1602964438_11f8317966_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1602964438_11f8317966_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterAd(this, new IntentRunnable(this, intent));
    }

    /**
     * Builds a row's context menu; every entry uses the row position as item id and its action as
     * group id. An invalid position produces an empty menu, and without a cache service only the
     * share entry is added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(com.ixlerel.dev33120.app971323.R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean currentlyPlaying;
                // Remote items not yet downloaded get download, cancel and stream entries driven
                // by their cache status. Local or downloaded items get play, pause and stop
                // entries driven by playlist.state.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.hasCachedFile(item.uri)) {
                    // Download entries need downloadMenuEnabled and a status that is not already
                    // queued, downloading, downloaded or playing; download-and-play is also hidden
                    // while the item streams.
                    if (downloadMenuEnabled) {
                        boolean canDownload = false;
                        String networkUri = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status =
                                    audioCacheService.getStatus(networkUri);
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri)
                                    != CacheItem.CacheStatus.STREAMING) {
                                // downloadAndPlay
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                        com.ixlerel.dev33120.app971323.R.string.audio_context_menu_download_and_play);
                            }
                            // download
                            menu.add(GROUP_DOWNLOAD, position, 0,
                                    com.ixlerel.dev33120.app971323.R.string.audio_context_menu_download);
                        }
                    }

                    // item is non-null here because the branch condition requires it.
                    String networkUri = item.uri;
                    boolean cacherActive = audioCacheService != null
                            && audioCacheService.getStatus(networkUri) == CacheItem.CacheStatus.DOWNLOADING;
                    // Cancel is offered only while a download is in progress.
                    if (cacherActive) {
                        // stopDownload
                        menu.add(GROUP_STOP_CACHING, position, 0,
                                com.ixlerel.dev33120.app971323.R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean playable = false;
                    String streamState = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status =
                                audioCacheService.getStatus(streamState);
                        playable = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (playable) {
                        // startStreaming
                        menu.add(GROUP_STREAM_ITEM, position, 0,
                                com.ixlerel.dev33120.app971323.R.string.audio_context_menu_stream);
                    }

                    // currentlyPlaying only means the row is the current index of the playlist the
                    // service holds; the service flags below decide pause and stop.
                    if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        currentlyPlaying = false;
                    } else {
                        currentlyPlaying = playlist.isCurrentIndex(position);
                    }

                    if (currentlyPlaying && audioService.isPlaying()) {
                        // pausePlaying
                        menu.add(GROUP_PAUSE_TRACK, position, 0, com.ixlerel.dev33120.app971323.R.string.audio_context_menu_pause);
                    }
                    // Stop appears for a playing or paused current row, with rewind when the
                    // player is past position 0; for any other row, rewind appears when the cache
                    // service holds saved progress above 0.
                    if (currentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        // stopPlaying
                        menu.add(GROUP_STOP_TRACK, position, 0, com.ixlerel.dev33120.app971323.R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            // startOver
                            menu.add(GROUP_REWIND_TRACK, position, 0, com.ixlerel.dev33120.app971323.R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            // startOver
                            menu.add(GROUP_REWIND_TRACK, position, 0,
                                    com.ixlerel.dev33120.app971323.R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        currentlyPlaying = false;
                    } else {
                        currentlyPlaying = playlist.isCurrentIndex(position);
                    }

                    // In this branch play, pause and stop follow playlist.state, which
                    // applyPlaylist copied from the service, rather than asking the service
                    // directly.
                    AudioService.PlaybackState playbackState = playlist.state;

                    // Play is offered unless this row is current and Playing; for the current row,
                    // pause appears while Playing or Preparing and stop unless Stopped.
                    if (!currentlyPlaying || playbackState != AudioService.PlaybackState.Playing) {
                        // startPlaying
                        menu.add(GROUP_PLAY_TRACK, position, 0,
                                com.ixlerel.dev33120.app971323.R.string.audio_context_menu_play);
                    }

                    if (currentlyPlaying) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            // pausePlaying
                            menu.add(GROUP_PAUSE_TRACK, position, 0,
                                    com.ixlerel.dev33120.app971323.R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            // stopPlaying
                            menu.add(GROUP_STOP_TRACK, position, 0,
                                    com.ixlerel.dev33120.app971323.R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            // startOver
                            menu.add(GROUP_REWIND_TRACK, position, 0,
                                    com.ixlerel.dev33120.app971323.R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            // startOver
                            menu.add(GROUP_REWIND_TRACK, position, 0,
                                    com.ixlerel.dev33120.app971323.R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when a downloaded file exists for the item.
                    if (item != null) {
                        if (audioCacheService.hasCachedFile(item.uri)) {
                            // deleteDownload
                            menu.add(GROUP_DELETE_TRACK, position, 0,
                                    com.ixlerel.dev33120.app971323.R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            // Share is added for every valid row while shareEnabled is set.
            if (shareEnabled) {
                menu.add(GROUP_SHARE_ITEM, position, 0,
                        com.ixlerel.dev33120.app971323.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Makes index the playlist's current track, gives the playlist to the service and sends a PLAY
     * command. The item comes from the adapter; without an item or a service nothing is sent,
     * though the playlist index has already moved. Saved progress of 0 or more is sent as SEEK_TO,
     * so a stored 93000 resumes at 93000. An unbound player is bound again with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition >= 0) {
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                    }
                }

                startService(intent);

                trackTitleView = null;

                if (!playerBound) {
                    playerBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Dispatches the player buttons by view id. Play starts the playlist's current index, or 0
     * without a playlist; pause and stop go straight to the service. Prev and next go to the
     * service only when it holds this playlist; otherwise the local playlist moves and the rows
     * redraw without any playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.ixlerel.dev33120.app971323.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.ixlerel.dev33120.app971323.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == com.ixlerel.dev33120.app971323.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == com.ixlerel.dev33120.app971323.R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Podcast_1602964438_11f8317966.this,
                                com.ixlerel.dev33120.app971323.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == com.ixlerel.dev33120.app971323.R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Podcast_1602964438_11f8317966.this,
                                com.ixlerel.dev33120.app971323.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id  == com.ixlerel.dev33120.app971323.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(com.ixlerel.dev33120.app971323.R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(com.ixlerel.dev33120.app971323.R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            }
            else if (id == com.ixlerel.dev33120.app971323.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(com.ixlerel.dev33120.app971323.R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(com.ixlerel.dev33120.app971323.R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(com.ixlerel.dev33120.app971323.R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service holds this playlist and it
        // has a current index; the supportInvalidateOptionsMenu calls elsewhere make this check
        // run again.
        MenuItem item = menu.findItem(com.ixlerel.dev33120.app971323.R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && trackIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.ixlerel.dev33120.app971323.R.menu.podcast_list_options_menu, menu);

        // With shareItemVisible the share item is pinned to the toolbar with its icon; otherwise
        // it is removed.
        if (shareItemVisible) {
            MenuItem shareItem = menu.findItem(com.ixlerel.dev33120.app971323.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.ixlerel.dev33120.app971323.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.ixlerel.dev33120.app971323.R.id.share);
        }

        // refreshMenuItem is kept only when a refresh action is needed; progress requested before
        // the menu existed is shown now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.ixlerel.dev33120.app971323.R.id.refresh);
            if (progressPending) {
              showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.ixlerel.dev33120.app971323.R.id.refresh);
        }
        // Finishes through the base class's three-argument overload with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch that cannot handle its item sets handled to false, so the base class gets
        // it.
        boolean handled = true;
        int id = item.getItemId();
        // Same condition as the visibility check in onPrepareOptionsMenu; if the state has changed
        // since, a toast replaces the navigation.
        if (id == com.ixlerel.dev33120.app971323.R.id.goto_current_track) {
            Intent intent = null;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && trackIndex != -1) {
                    intent = new Intent(this, Podcast_1602964438_11f8317966_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast_1602964438_11f8317966_PlaylistManager.setCurrentPlaylist(playlist);
                }
            }
            if (intent != null) {
                startActivity(intent);
            } else {
                Toast.makeText(
                        this,
                        com.ixlerel.dev33120.app971323.R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
        } else if (id == com.ixlerel.dev33120.app971323.R.id.refresh) {
            // The list position is saved before expanding so setupAdapter scrolls the rebuilt list
            // back to it.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == com.ixlerel.dev33120.app971323.R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.share) {
            // When the service is active, the share text is its now-playing text, unless that
            // equals the no-track string, followed by the current item's uri; otherwise the
            // playlist's current item is described. Example: now playing "Ep 5" with uri "ep5.mp3"
            // gives the listening_to text for "Ep 5" followed by " ep5.mp3".
            String spokenTrack = "";
            if (audioService != null && audioService.isActive()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0
                    && !track.equals(getString(com.ixlerel.dev33120.app971323.R.string.no_track))) {
                    spokenTrack = getString(
                            com.ixlerel.dev33120.app971323.R.string.listening_to, track);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (spokenTrack.length() > 0) {
                        spokenTrack = spokenTrack + " ";
                    }
                    spokenTrack = spokenTrack + audioItem.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    spokenTrack = describeItem(audioItem);
                }
            }
            // With nothing to describe, the app name fills the listening_to text.
            if (spokenTrack.length() == 0) {
                String appName = AppUtils.getAppName(this, accentColor);
                spokenTrack = getString(com.ixlerel.dev33120.app971323.R.string
                        .listening_to, appName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, spokenTrack);
            startActivity(shareIntent);
        } else if (id == com.ixlerel.dev33120.app971323.R.id.shuffle_mode_off) {
            // Shuffle entries are handled only with a playlist, as the repeat entries are.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
            } else {
                handled = false;
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
            } else {
                handled = false;
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.stop) {
            // Same stop command as the player's stop button.
            if (audioService != null) {
                startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad hook runs on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so an absent key restores as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the ones read in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the ringtone request codes; an empty grantResults array, as when the
        // request is interrupted, counts as a denial. Other codes go to the base class.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending fields are cleared for every code, whatever the answer.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // resultCode is ignored and access is re-checked directly; if granted while a request
            // is waiting, setRingtoneWithPermission continues and may still ask for storage
            // permission.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Fills the managed dialogs each time they are shown. For track info, each section appears
     * with heading and underline only when its text is non-empty. For the progress dialog, the
     * metadata fetch starts here: stream info for live streams, asset info for bundled files, URL
     * info otherwise; each callback clears the pending state and removes the progress dialog
     * through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            String errorTitle = getString(com.ixlerel.dev33120.app971323.R.string.track_has_no_title);
                            titleView.setText(errorTitle);
                        }
                    }

                    View heading = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.artist_heading);
                    View underline = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.artist_line);
                    TextView contents = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (contents != null) {
                            contents.setText(trackInfoArtist);
                            contents.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (underline != null)
                            underline.setVisibility(View.GONE);
                        if (contents != null)
                            contents.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.album_heading);
                    underline = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.album_line);
                    contents = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (contents != null) {
                            contents.setText(trackInfoAlbum);
                            contents.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (underline != null)
                            underline.setVisibility(View.GONE);
                        if (contents != null)
                            contents.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.year_heading);
                    underline = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.year_line);
                    contents = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (contents != null) {
                            contents.setText(trackInfoYear);
                            contents.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (underline != null)
                            underline.setVisibility(View.GONE);
                        if (contents != null)
                            contents.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.shoutcast_line);
                    contents = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (contents != null) {
                            contents.setText(trackInfoShoutcast);
                            contents.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (underline != null)
                            underline.setVisibility(View.GONE);
                        if (contents != null)
                            contents.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.description_heading);
                    underline = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.description_line);
                    TextView text = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new description text has been laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (underline != null)
                            underline.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed through a handler post that runs after this call returns.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                      // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                      // dialog with empty metadata.
                      if (isDifferentFromLastBad(item.uri)) {
                          this.pendingItem = item;
                          InfoCallback callback = new InfoCallback() {
                              @Override
                              public void onMetadata(StreamMetadata metadata) {
                                  showTrackInfo(item, metadata);
                              }
                              @Override
                              public void onError(String html, int code) {
                                  // An ERROR_HTML failure records the returned text through
                                  // onBadHtml before the progress dialog goes away.
                                  if (code == StreamInfoTask.ERROR_HTML)
                                      onBadHtml(html);
                                  metadataTask = null;
                                  pendingItem = null;
                                  if (handler != null) {
                                      handler.post(new Runnable() {
                                          @Override
                                          public void run() {
                                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                                          }
                                      });
                                  }
                              }
                              public void onBadHtml(String html) {
                                  lastBadHtml = html;
                              }
                          };
                          StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                          metadataTask = streamInfoTask;
                          streamInfoTask.execute(new String[]{item.uri});
                      }
                      else {
                          showTrackInfo(item, StreamMetadata.empty());
                      }
                    } else {
                        this.pendingItem = item;
                        InfoCallback callback =
                                new InfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // A null info result falls back to the item title and
                                            // blank artist, album and year, so those sections
                                            // hide.
                                            trackInfoTitle = info != null ? info.title : item.title;
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onError(String html, int code) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            metadataTask = assetInfoTask;
                            try {
                              String trackUri = item.uri;
                              String folderName = playlist != null ? playlist.folder : null;
                              // Assets live under the playlist folder. Example: folder
                              // "Podcast_1602964438_11f8317966/podcast_playlist_3" and uri
                              // "ep1.mp3" open
                              // "Podcast_1602964438_11f8317966/podcast_playlist_3/ep1.mp3"; a null
                              // or empty folder opens the uri alone.
                              String assetUri = folderName != null && !"".equals(folderName)
                                  ? folderName + "/" + trackUri : trackUri;
                              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                            metadataTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog stops the running fetch; with no task running,
                // the cancel changes no state.
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(com.ixlerel.dev33120.app971323.R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDlg;
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(
                        com.ixlerel.dev33120.app971323.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // OK and cancel both clear showingTrackInfo so a later state save does
                            // not bring the dialog back.
                            showingTrackInfo = false;
                        }
                      })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialogInterface) {
                          showingTrackInfo = false;
                      }
                    })
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise sets progressPending so
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItem refreshItem = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Collapses the action view if present and clears any pending request either way.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItem refreshItem = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Decodes an entry built by onCreateItemContextMenu: the group id picks the action and the
     * item id is the row index. An item id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId) {
                case GROUP_SHARE_ITEM:
                    // Shares the row's description; a null playlist or item shows an error toast
                    // instead.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    String appName = AppUtils.getAppName(this, accentColor);
                                    message = getString(com.ixlerel.dev33120.app971323.R.string
                                            .listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(
                                        this,
                                        com.ixlerel.dev33120.app971323.R.string
                                                .error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    com.ixlerel.dev33120.app971323.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_RING_SET:
                    // Ringtone groups first secure write-settings access, then storage permission,
                    // passing the group id on as the ringtone type.
                    if (ringtoneEnabled) {
                      if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_RING_SET, itemId);
                      }
                      else {
                        requestWriteSettingsPermission(GROUP_RING_SET, itemId);
                      }
                    }
                    break;
                case GROUP_NOTIFICATION_SET:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_NOTIFICATION_SET, itemId);
                        } else {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION_SET, itemId);
                        }
                    }
                    break;
                case GROUP_ALARM_SET:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_ALARM_SET, itemId);
                        } else {
                            requestWriteSettingsPermission(GROUP_ALARM_SET, itemId);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                          // Setting pendingItem before showDialog is what starts the fetch,
                          // because onPrepareDialog reads it.
                          pendingItem = audioItem;
                          showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Only remote items that are not live streams can be downloaded;
                            // others are ignored. A play PendingIntent with a fresh request code
                            // goes with the download as its autoplay target; without a bound cache
                            // service the same request is sent as a DOWNLOAD intent with the
                            // AUTOPLAY extras.
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent =
                                        buildPlayPendingIntent(
                                                this,
                                                playlist,
                                                itemId,
                                                audioItem.title,
                                                requestCode
                                        );
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(
                                            this,
                                            com.ixlerel.dev33120.app971323.R.string
                                                    .error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Plain download; on the intent path AUTOPLAY is sent as false.
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    intent = new Intent(
                                            "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_STOP_CACHING:
                    // Cancelling needs the bound service; there is no intent path for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case GROUP_STREAM_ITEM:
                // Streaming and playing both go through playTrack, which resumes from any saved
                // progress.
                case GROUP_PLAY_TRACK:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds.
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_REWIND_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean moveListPosition = false;
                        // Rewinding the current track seeks the player to 0 and zeroes the saved
                        // progress; for any other row only the saved progress is zeroed, which
                        // needs the cache service. Rows redraw when either happened.
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            moveListPosition = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            moveListPosition = true;
                        }
                        if (moveListPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound service, or through a DELETE intent
                                // when unbound; the DELETED broadcast then shows the toast for
                                // rows of this playlist.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
}
