/*
 * Keeps a queue of media descriptions that controllers add through a media session and plays one
 * entry at a time with a single MediaPlayer. It publishes each item's metadata and playback state
 * back to the session. Every controller command arrives in SessionCallback and ends up in play or
 * setState, which share mCurrentIndex as the position in the queue. onCreate builds the session,
 * sets its token, and only then creates MusicNotificationManager. play asks that manager to show
 * the notification for the item's section and playlist, and onDestroy stops it before releasing
 * the player and the session.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's music service: plays the items that clients queue on its media session and keeps the
 * media notification of MusicNotificationManager in step with it.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private static final String TAG = "MusicService";
    /**
     * Extras copied from each queue item into the session metadata under the same keys; whatever
     * getString returns is written, null included.
     */
    private static final String[] ITEM_KEYS = {
            "__SECTION_ID__", "__PLAYLIST_ID__", "__UNFORMATTED_ID__", "__LARGE_THUMBNAIL__"};

    /**
     * Items in the order clients added them. Nothing in this class removes entries, so indexes
     * stay valid for the service's lifetime.
     */
    private final List<MediaDescriptionCompat> mQueue = new ArrayList<>();
    /**
     * Index last passed to play, or -1 before any; it is set even when preparing that item then
     * fails.
     */
    private int mCurrentIndex = -1;

    private MediaSessionCompat mSession;
    private MediaPlayer mMediaPlayer;
    private MusicNotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, TAG);
        // Without this flag MediaControllerCompat refuses queue commands such as addQueueItem, so
        // onAddQueueItem would never be reached.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(new SessionCallback());
        // MediaBrowserServiceCompat accepts the token only once and throws if it is set again.
        setSessionToken(mSession.getSessionToken());
        mMediaPlayer = new MediaPlayer();
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // If the notification manager cannot be built, the service fails to start rather than
            // running without it.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mMediaPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root with no extras; onLoadChildren always answers with an
        // empty list, so there is nothing to browse.
        return new BrowserRoot(TAG, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(Collections.emptyList());
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /** Makes the queue's item at index current and plays its URI from the start. */
    private void play(final int index) {
        // Out-of-range indexes are ignored. This is how skipping past either end does nothing:
        // with two items, next from index 1 calls play(2) and returns here without touching the
        // player or the state.
        if (index < 0 || index >= mQueue.size()) {
            return;
        }
        mCurrentIndex = index;
        MediaDescriptionCompat item = mQueue.get(index);
        // Every queued item must carry an extras bundle, because getString is called on it below
        // without a check.
        Bundle extras = item.getExtras();
        // A null media URI ends up stored as the text "null" by String.valueOf.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle())
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, String.valueOf(item.getMediaUri()));
        for (String key : ITEM_KEYS) {
            builder.putString(key, extras.getString(key));
        }
        final MediaMetadataCompat metadata = builder.build();
        // Metadata goes out before the player is prepared, so controllers see the new title even
        // if the source then fails to load.
        mSession.setMetadata(metadata);

        // Art that is not cached yet is fetched; setting the metadata again then shows it.
        String thumbnail = extras.getString("__LARGE_THUMBNAIL__");
        if (!TextUtils.isEmpty(thumbnail) && AlbumArtCache.getInstance().getBigImage(thumbnail) == null) {
            AlbumArtCache.getInstance().fetch(thumbnail, () -> {
                // The callback runs later on the main thread. The check drops it if another item
                // has been played meanwhile, so late art never re-sends an older item's metadata.
                if (mCurrentIndex == index) {
                    mSession.setMetadata(metadata);
                }
            });
        }

        // reset returns the player to idle from any state, which setDataSource requires after a
        // previous item, a pause or a stop.
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(this, item.getMediaUri());
            // prepare is synchronous: for a remote URI it blocks the calling thread until the
            // source is ready.
            mMediaPlayer.prepare();
        } catch (IOException e) {
            Log.w(TAG, "Cannot play " + item.getMediaUri(), e);
            // On failure the index has already moved, but no new playback state or notification
            // follows and the player is not started.
            return;
        }
        mMediaPlayer.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
        // The notification is tied to the item's section and playlist ids, read from the same
        // extras.
        mNotificationManager.startNotification(extras.getString("__SECTION_ID__"),
                extras.getString("__PLAYLIST_ID__"));
        // Started, the service outlives its clients as a foreground service must.
        startService(new Intent(this, MusicService.class));
    }

    private void setState(int state) {
        // The skips offered follow the index. In a two-item queue, index 0 gives only SKIP_TO_NEXT
        // and index 1 only SKIP_TO_PREVIOUS; with index -1 and an empty queue, neither is offered.
        long actions = 0;
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndex < mQueue.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // The position is read from the player at call time, and the speed is always 1 whatever
        // the state.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, mMediaPlayer.getCurrentPosition(), 1f)
                .build());
    }

    /**
     * Maps session commands onto the queue and the player; play and setState do the work.
     */
    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // Duplicates are kept: the same media id added twice makes two entries, and
            // onPlayFromMediaId picks the first.
            mQueue.add(description);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            for (int i = 0; i < mQueue.size(); i++) {
                // The first matching entry wins, and an unknown id does nothing; every queued item
                // needs a media id, since it is dereferenced here.
                if (mQueue.get(i).getMediaId().equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            mMediaPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onSkipToNext() {
            // From index -1, next plays item 0.
            play(mCurrentIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            // Previous from index 0 calls play(-1), which returns at once.
            play(mCurrentIndex - 1);
        }

        @Override
        public void onStop() {
            // A stopped player must be prepared again before it can start; play does this through
            // reset.
            mMediaPlayer.stop();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Reset drops the stream and its buffer, so playing again starts afresh.
            if ("ACTION_RESET".equals(action)) {
                // Unlike onStop, this leaves the player idle with no data source; any other action
                // string is ignored.
                mMediaPlayer.reset();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        }
    }
}
