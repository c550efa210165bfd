/*
 * Runs the music service end to end under Robolectric and prints what the user would see. It
 * creates the service, queues two items through a controller, plays the first, and then prints the
 * foreground notification's title, text and action labels. It borrows MusicServiceTest's start and
 * queue helpers, including that class's media-player setup.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The README's start: mvn test -Dtest=MusicServiceExample. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {

    @Test
    public void playTwoItems() {
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class);
        MediaControllerCompat controller = MusicServiceTest.start(service);
        MusicServiceTest.queue(controller, "a", "music", "41", null);
        MusicServiceTest.queue(controller, "b", "music", "42", null);
        controller.getTransportControls().playFromMediaId("a", null);
        // Idling the main looper runs the posted session callbacks, so playback has started and
        // the notification exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("Action: " + action.title);
        }
    }
}
