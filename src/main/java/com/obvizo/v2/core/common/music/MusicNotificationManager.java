/*
 * Builds and maintains the foreground media notification for a MusicService media session, and
 * turns taps on its buttons back into transport-control commands. The constructor resolves the
 * session token into a MediaControllerCompat and prepares one broadcast PendingIntent per button.
 * startNotification then reads the current metadata and playback state, registers the controller
 * callback and this receiver, and hands the built notification to the service for foreground use.
 * After that, the callback rebuilds and reposts the notification on every state or metadata
 * change, and onReceive maps the button broadcasts to controller calls. stopNotification undoes
 * the registrations, and mNotificationDisplayed gates callback re-registration and the
 * playback-time fields.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.lightcalc.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * <p/>
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession. Maintaining a visible notification (usually) guarantees that
 * the music service won't be killed during playback.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * Fixed id, so every notify, startForeground and cancel call replaces or removes the same
     * single notification.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * Broadcast actions carried by the button PendingIntents and matched in onReceive; the
     * receiver's IntentFilter is built from the same constants.
     */
    private static final String NOTIFICATION_NEXT = "com.obvizo.lightcalc.next";
    private static final String NOTIFICATION_PREVIOUS = "com.obvizo.lightcalc.prev";
    private static final String NOTIFICATION_PAUSE = "com.obvizo.lightcalc.pause";
    private static final String NOTIFICATION_PLAY = "com.obvizo.lightcalc.play";
    private static final String NOTIFICATION_STOP = "com.obvizo.lightcalc.stop";
    private static final String CHANNEL_ID = "media_channel";
    private static final String CHANNEL_NAME = "gb_media_channel";


    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Last state and metadata seen, either pulled in startNotification or pushed by the callback;
     * createNotification builds nothing while either is null.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    /**
     * Refreshed by every createNotification from the metadata extras; onReceive reads mSectionId
     * to pick the stop behaviour for the current section.
     */
    private String mSectionId;
    private String mPlaylistId;

    private NotificationManagerCompat mNotificationManager;


    private final int mNotificationColor;


    private MusicService mMusicService;

    /**
     * Set true only once a notification has actually been started in the foreground. It decides
     * whether a new controller gets the callback and whether playback timing is applied.
     */
    private boolean mNotificationDisplayed;
    private boolean mIsLiveStream;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    /**
     * Reposts the notification through NOTIFICATION_ID on each change, so the buttons and timer
     * follow the session without the service rebuilding anything itself.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // Stopped or none leaves foreground with false, unlike the true passed by
            // stopNotification, and posts no new notification.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        /**
         * This method is called when the media session is about to be destroyed.
         */
        @Override
        public void onSessionDestroyed() {
            // A destroyed session may be replaced by a new token on the service, so the controller
            // is rebuilt if the token changed.
            super.onSessionDestroyed();

            try {
                updateSessionToken();
            } catch (RemoteException e) {
                // Do nothing
            }
        }
    };

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // This must run before anything uses mController or mTransportControls; a null token
        // leaves both unset.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // All five broadcasts share request code 100 but differ in action, so the system keeps
        // them as separate PendingIntents. FLAG_CANCEL_CURRENT replaces any matching one left from
        // an earlier instance.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(NOTIFICATION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(NOTIFICATION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(NOTIFICATION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(NOTIFICATION_PREVIOUS).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(NOTIFICATION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel all notifications left from a previous run.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId, String playlistId) {

        // When the section has the notification player disabled, nothing is registered and the
        // service is not put in the foreground.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            return;
        }
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();

        // The callback and receiver are registered on the first start, or when the caller's
        // playlist id differs from the one just read from the current metadata by
        // createNotification. A repeat call for the same playlist only reposts the foreground
        // notification.
        if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {

            if (notification != null) {

                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(NOTIFICATION_NEXT);
                // A live stream's play/pause slot sends the stop intent instead of pause (see
                // addPlayPauseAction). Live and other items may follow each other in one playlist,
                // so both actions are registered.
                filter.addAction(NOTIFICATION_STOP);
                filter.addAction(NOTIFICATION_PAUSE);
                filter.addAction(NOTIFICATION_PLAY);
                filter.addAction(NOTIFICATION_PREVIOUS);
                mMusicService.registerReceiver(this, filter);

            }
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Channels exist only from API 26. Creating a channel with an id that already exists is
     * harmless, which is why this can run on every build of the notification.
     */
    private String createNotificationChannel(String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
            return channelId;
        } else {
            return "";
        }
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // Guarded so that a second call does not unregister the callback or receiver again.
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the catch absorbs that.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Sets the flag directly, without registering or unregistering anything.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case NOTIFICATION_PAUSE:
                mTransportControls.pause();
                break;
            case NOTIFICATION_PREVIOUS:
                mTransportControls.skipToPrevious();
                break;
            case NOTIFICATION_NEXT:
                mTransportControls.skipToNext();
                break;
            case NOTIFICATION_STOP:
                // For sections with this setting, stop becomes a custom "ACTION_RESET" session
                // action instead of a plain stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
            case NOTIFICATION_PLAY:
                // Play restarts by media id taken from the current metadata description, not by
                // resume.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            default:
                break;
        }
    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Rebuilds only when the token went from null to set, or from set to a different value or
        // null, so an unchanged token keeps the existing controller.
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback goes onto the new controller only when a notification is showing;
                // otherwise startNotification registers it later.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The section value is the description's media id and the item comes from the
     * "__UNFORMATTED_ID__" extra. A link is produced only when both are non-empty.
     */
    private String createInternalLink(MediaDescriptionCompat description) {

        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        if (!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(itemId)) {
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemId);
        }
        return "";
    }

    private Notification createNotification() {

        if(mMetadata == null || mPlaybackState == null){
            return null;
        }
        // String.valueOf turns a missing section id into the text "null", so the live-type lookup
        // still gets a non-null key.
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel(CHANNEL_ID, CHANNEL_NAME);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, CHANNEL_ID);


        int numActions = 0;


        MediaDescriptionCompat description = mMetadata.getDescription();

        // Image order is: the cached large image for the thumbnail key, then the audiotrack
        // drawable if the cache has none, and the app icon when the metadata has no thumbnail at
        // all.
        Bitmap bitmap = null;
        String thumbnail = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (thumbnail != null && !thumbnail.isEmpty()) {

            bitmap = AlbumArtCache.getInstance().getBigImage(thumbnail);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            bitmap = BitmapFactory.decodeResource(mMusicService.getResources(),
                    R.drawable.icon);
        }


        // numActions counts only the optional previous button, so it equals the index of the
        // play/pause action that follows. With previous present, previous is 0 and play/pause is
        // 1; without it, play/pause is 0.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            numActions++;
        }


        addPlayPauseAction(builder);
        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();

        // The compact view therefore always shows exactly the play/pause button.
        style.setShowActionsInCompactView(numActions);
        style.setMediaSession(mSessionToken);
        style.setShowCancelButton(true);
        // The cancel button uses createActionIntent's media-button stop broadcast, not this
        // receiver's stop action.
        style.setCancelButtonIntent(createActionIntent());


        builder.setStyle(style);

        builder.setColor(mNotificationColor);

        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setContentIntent(createContentIntent(description));

        builder.setContentTitle(description.getTitle());

        builder.setContentText(description.getSubtitle());

        builder.setLargeIcon(bitmap);

        // setNotificationPlaybackState may later turn the chronometer off again when playback is
        // not running.
        if (!mIsLiveStream) {

            builder.setUsesChronometer(true);

        }
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    private PendingIntent createActionIntent() {

        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // The cancel button sends a media-button broadcast with an ACTION_DOWN key event of the
        // stop key.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    /**
     * While playing, a live stream shows a stop icon wired to mStopIntent instead of pause. In
     * every other state the button is play, whatever the stream type.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // On the first call from startNotification the flag is still false, so this branch runs
        // and the timing fields are skipped before startForegroundForMusicService is called.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // Backdating "when" by the position makes the chronometer show elapsed playback. For
        // example, a position of 30000 ms sets when to now minus 30 s, so the timer starts at
        // 0:30.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

}
