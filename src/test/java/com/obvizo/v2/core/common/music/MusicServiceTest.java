/*
 * Tests the music service under Robolectric through a media controller, the way a client would
 * drive it. Each test creates a fresh service and queues items whose extras carry section and
 * playlist ids. It then drives playback through transport controls or the notification's action
 * intents, and checks player state, session state and the posted notification. Helpers idle the
 * main looper before reading, because session callbacks and notification updates are posted there.
 * The sections music, radio, tv and quiet come from the shipped settings and select the live
 * buttons, buffer dropping and whether a notification appears.
 */
package com.obvizo.v2.core.common.music;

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
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.lightcalc.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = mApp.getSystemService(NotificationManager.class);
    private ServiceController<MusicService> mService;
    private MediaControllerCompat mController;

    /** What the host does for a client: starts the service and connects a controller to it. */
    static MediaControllerCompat start(ServiceController<MusicService> service) {
        // Gives every data source a 180000 ms duration and no preparation delay, so the shadow
        // player can prepare any URL offline; ShadowMediaPlayer rejects data sources it has no
        // info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // create() runs onCreate, which sets the session token this controller is built from, so
        // the controller reaches the service's own session.
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), service.create().get().getSessionToken());
    }

    /**
     * Builds an item with all four extras keys, the title "Title " plus the id, the subtitle
     * Artist, and an https URI that only the shadow player opens; a null item id or thumbnail is
     * stored as null.
     */
    static void queue(MediaControllerCompat controller, String mediaId, String sectionId, String itemId, String thumbnail) {
        Bundle extras = new Bundle();
        extras.putString("__SECTION_ID__", sectionId);
        extras.putString("__PLAYLIST_ID__", "playlist");
        extras.putString("__UNFORMATTED_ID__", itemId);
        extras.putString("__LARGE_THUMBNAIL__", thumbnail);
        controller.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId)
                .setTitle("Title " + mediaId).setSubtitle("Artist")
                .setMediaUri(Uri.parse("https://example.com/" + mediaId + ".mp3")).setExtras(extras).build());
    }

    @Before
    public void setUp() {
        // Two music items: a with item id 41, and b with none, which
        // tapOpensSplashscreenWithDeepLink relies on for an empty link.
        mService = Robolectric.buildService(MusicService.class);
        mController = start(mService);
        queue(mController, "a", "music", "41", null);
        queue(mController, "b", "music", null, null);
    }

    private void play(String mediaId) {
        mController.getTransportControls().playFromMediaId(mediaId, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        shadowOf(Looper.getMainLooper()).idle();
        // 103 is the id the notification is posted under, as playPostsNotificationInForeground
        // checks; this returns null when nothing is posted.
        return shadowOf(mNotifications).getNotification(103);
    }

    private Object[] actions() {
        // Action titles from left to right, as the notification lists them.
        return Arrays.stream(notification().actions).map(action -> action.title.toString()).toArray();
    }

    private void press(int action) throws Exception {
        // Sends the action's PendingIntent as a tap would; the index counts from the left, so what
        // index 0 means depends on the buttons shown.
        notification().actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shows(int drawable) {
        // Compares pixels with the decoded drawable rather than identity, so any bitmap decoded
        // from the same resource matches.
        return notification().getLargeIcon().getBitmap()
                .sameAs(BitmapFactory.decodeResource(mApp.getResources(), drawable));
    }

    private ShadowMediaPlayer.State player() {
        // Reads the private field by name; renaming mMediaPlayer breaks this helper.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(mService.get(), "mMediaPlayer")).getState();
    }

    @Test
    public void startMakesSessionAndClearsOldNotifications() {
        // A notification posted before a second service is created must be gone afterwards.
        mNotifications.notify(7, new Notification());
        Robolectric.buildService(MusicService.class).create();
        // Settings needs the manifest's application class, which Robolectric must have built.
        assertTrue(mApp instanceof GBApplication);
        assertNotNull(mService.get().getSessionToken());
        assertEquals(0, shadowOf(mNotifications).size());
    }

    @Test
    public void playPostsNotificationInForeground() {
        play("a");
        assertEquals(ShadowMediaPlayer.State.STARTED, player());
        Notification notification = notification();
        assertEquals("Title a", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Item a is first of two, so Next is the only skip offered, as setState decides.
        assertArrayEquals(new Object[] {"Pause", "Next"}, actions());
        assertEquals(NotificationManager.IMPORTANCE_LOW, mNotifications.getNotificationChannel("media_channel").getImportance());
        // With no thumbnail the large icon is the app icon; with an uncached thumbnail a
        // placeholder track icon shows until the art arrives.
        assertTrue(shows(R.drawable.icon));
        assertEquals(103, shadowOf(mService.get()).getLastForegroundNotificationId());
        assertFalse(shadowOf(mService.get()).isForegroundStopped());
    }

    @Test
    public void notificationFollowsSession() {
        play("a");
        mController.getTransportControls().pause();
        // Pausing swaps Pause for Play and clears the ongoing flag; playing again restores both.
        assertArrayEquals(new Object[] {"Play", "Next"}, actions());
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        play("a");
        assertArrayEquals(new Object[] {"Pause", "Next"}, actions());
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification().flags & Notification.FLAG_ONGOING_EVENT);
        // While music plays, the notification shows a running chronometer and its time.
        assertTrue(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(notification().extras.getBoolean(Notification.EXTRA_SHOW_WHEN));
        mController.getTransportControls().skipToNext();
        assertEquals("Title b", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Stop keeps the notification posted but takes the service out of the foreground.
        mController.getTransportControls().stop();
        assertNotNull(notification());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
    }

    @Test
    public void buttonsControlPlayback() throws Exception {
        play("a");
        // On a, action 0 toggles between pause and play, and action 1 is Next.
        press(0);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, mController.getPlaybackState().getState());
        press(0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
        press(1);
        assertEquals("b", mController.getMetadata().getDescription().getMediaId());
        // On b, the last item, the buttons become Previous and Pause, so action 0 now means
        // Previous and plays a again.
        assertArrayEquals(new Object[] {"Previous", "Pause"}, actions());
        press(0);
        assertEquals("a", mController.getMetadata().getDescription().getMediaId());
    }

    @Test
    public void liveStopStopsOrDropsBuffer() throws Exception {
        // radio and tv are live sections; only radio's settings drop the buffer when stopped.
        queue(mController, "r", "radio", "1", null);
        queue(mController, "t", "tv", "2", null);
        play("a");
        play("t");
        Notification live = notification();
        // For a live item, action 1 is a stop button instead of Next, and no chronometer runs.
        assertEquals(R.drawable.ic_stop_white_24dp, live.actions[1].getIcon().getResId());
        assertFalse(live.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // tv keeps its buffer: the player is only stopped.
        press(1);
        assertEquals(ShadowMediaPlayer.State.STOPPED, player());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());
        play("r");
        // For radio the player ends idle with a stopped session state, which in MusicService only
        // the ACTION_RESET custom action produces.
        press(1);
        assertEquals(ShadowMediaPlayer.State.IDLE, player());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());
    }

    @Test
    public void disabledSectionGetsNoNotification() {
        // quiet disables the notification player: playback still starts, but nothing is posted and
        // the service never enters the foreground.
        queue(mController, "q", "quiet", "3", null);
        play("q");
        assertEquals(ShadowMediaPlayer.State.STARTED, player());
        assertNull(notification());
        assertNull(shadowOf(mService.get()).getLastForegroundNotification());
    }

    @Test
    public void tapOpensSplashscreenWithDeepLink() {
        play("a");
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        // The link is the custom scheme followed by #!section= with the media id and &item= with
        // the item id, so a gives section=a&item=41.
        assertEquals(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=a&item=41", open.getDataString());
        play("b");
        // b has no item id, so the intent data is an empty string rather than a link.
        assertEquals("", shadowOf(notification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void albumArtIsFetchedThenShown() throws Exception {
        // A pipe holds the fetch back until the test writes the art into it.
        File art = File.createTempFile("art", ".png");
        // The temp file is deleted only to free its name for the FIFO, which needs the Unix mkfifo
        // command.
        art.delete();
        new ProcessBuilder("mkfifo", art.getPath()).start().waitFor();
        // Opening the FIFO for reading blocks AlbumArtCache's fetch thread until the test opens it
        // for writing.
        queue(mController, "c", "music", "5", art.toURI().toString());
        play("c");
        // Before the art arrives, the placeholder track icon shows.
        assertTrue(shows(R.drawable.ic_audiotrack_white_24dp));
        try (OutputStream out = new FileOutputStream(art)) {
            Files.copy(Paths.get("src/main/res/drawable/icon.png"), out);
        }
        // Polls for up to 500 × 10 ms = 5 s, because decoding finishes on the cache's thread and
        // then posts to the main looper, which notification() idles on each round.
        for (int i = 0; i < 500 && !shows(R.drawable.icon); i++) {
            Thread.sleep(10);
        }
        assertTrue(shows(R.drawable.icon));
        art.delete();
    }

    @Test
    public void destroyRemovesNotificationAndStopsListening() {
        play("a");
        // Playing leaves at least one receiver registered on the app; destroy must unregister all
        // of them and cancel notification 103.
        assertFalse(shadowOf(mApp).getRegisteredReceivers().isEmpty());
        mService.destroy();
        assertNull(notification());
        // The service leaves the foreground with its notification removed.
        assertTrue(shadowOf(mService.get()).getNotificationShouldRemoved());
        assertTrue(shadowOf(mApp).getRegisteredReceivers().isEmpty());
    }
}
