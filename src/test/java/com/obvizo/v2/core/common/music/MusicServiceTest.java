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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.lightcalc.R;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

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
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = mApp.getSystemService(NotificationManager.class);
    private ServiceController<MusicService> mService;
    private MediaControllerCompat mController;

    /** What the host does for a client: starts the service and connects a controller to it. */
    static MediaControllerCompat start(ServiceController<MusicService> service) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), service.create().get().getSessionToken());
    }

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
        return shadowOf(mNotifications).getNotification(103);
    }

    private String[] actions() {
        Notification.Action[] actions = notification().actions;
        String[] titles = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            titles[i] = actions[i].title.toString();
        }
        return titles;
    }

    private void press(int action) throws Exception {
        notification().actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shows(int drawable) {
        Bitmap icon = BitmapFactory.decodeResource(mApp.getResources(), drawable);
        return notification().getLargeIcon().getBitmap().sameAs(icon);
    }

    private ShadowMediaPlayer.State player() {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(mService.get(), "mMediaPlayer")).getState();
    }

    @Test
    public void startMakesSessionAndClearsOldNotifications() {
        mNotifications.notify(7, new Notification());
        Robolectric.buildService(MusicService.class).create();
        assertTrue(mApp instanceof GBApplication);
        assertNotNull(mService.get().getSessionToken());
        assertEquals(0, shadowOf(mNotifications).size());
    }

    @Test
    public void playPostsNotificationInForeground() {
        play("a");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, player());
        Notification notification = notification();
        assertEquals("Title a", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new String[] {"Pause", "Next"}, actions());
        assertTrue(shows(R.drawable.icon));
        assertEquals(103, shadowOf(mService.get()).getLastForegroundNotificationId());
        assertFalse(shadowOf(mService.get()).isForegroundStopped());
    }
}
