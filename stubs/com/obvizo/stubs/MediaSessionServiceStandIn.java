/*
 * Stand-in, for tests and the example under Robolectric only, for the part of Android's media
 * session service that links a MediaSession to its MediaControllers, whose binders Robolectric
 * fakes: it hands the session's metadata and flags to its controllers, and their transport
 * controls and commands to the session's callback. Named under shadows= in robolectric.properties.
 */
package com.obvizo.stubs;

import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaSessionServiceStandIn {

    /** Each session by the token that its controllers are made from. */
    private static final Map<MediaSession.Token, Session> SESSIONS = new IdentityHashMap<>();

    private MediaSessionServiceStandIn() {
    }

    private static Session sessionOf(MediaController controller) {
        return SESSIONS.get(controller.getSessionToken());
    }

    /** The calls come from the app itself, as its controllers live in its own process. */
    private static String caller() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    /** Keeps what a session publishes and hands it to the callbacks of its controllers. */
    @Implements(MediaSession.class)
    public static class Session {

        @RealObject
        private MediaSession mRealSession;
        private MediaMetadata mMetadata;
        private long mFlags;
        private final Map<MediaController.Callback, Handler> mCallbacks = new LinkedHashMap<>();

        @Resetter
        public static void reset() {
            SESSIONS.clear();
        }

        /**
         * Unlike Android, whose getSessionToken only returns the token, this stub also records the
         * session under it; a controller whose token was never fetched this way finds no session
         * and fails with a NullPointerException.
         */
        @Implementation
        protected MediaSession.Token getSessionToken() {
            MediaSession.Token token = ReflectionHelpers.getField(mRealSession, "mSessionToken");
            SESSIONS.put(token, this);
            return token;
        }

        /**
         * Android also hands the flags to the system; this stub only stores them, for its
         * controllers' getFlags.
         */
        @Implementation
        protected void setFlags(int flags) {
            mFlags = flags;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            mCallbacks.forEach((callback, handler) -> handler.post(() -> callback.onMetadataChanged(metadata)));
        }


        /** The binder through which the system hands controllers' calls to the session. */
        private ISessionCallback callbackBinder() {
            return ReflectionHelpers.getField(mRealSession, "mCbStub");
        }
    }

    @Implements(MediaController.class)
    public static class Controller {

        @RealObject
        private MediaController mRealController;

        @Implementation
        protected MediaMetadata getMetadata() {
            return sessionOf(mRealController).mMetadata;
        }

        @Implementation
        protected long getFlags() {
            return sessionOf(mRealController).mFlags;
        }

        /**
         * Android rejects a null callback with an IllegalArgumentException; this stub has no such
         * check.
         */
        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            sessionOf(mRealController).mCallbacks.put(callback, handler != null ? handler : new Handler());
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            sessionOf(mRealController).mCallbacks.remove(callback);
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) throws RemoteException {
            sessionOf(mRealController).callbackBinder()
                    .onCommand(caller(), Process.myPid(), Process.myUid(), command, args, cb);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {

        @RealObject
        private MediaController.TransportControls mRealControls;

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) throws RemoteException {
            session().onPlayFromMediaId(caller(), Process.myPid(), Process.myUid(), mediaId, extras);
        }

        @Implementation
        protected void pause() throws RemoteException {
            session().onPause(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void stop() throws RemoteException {
            session().onStop(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void skipToNext() throws RemoteException {
            session().onNext(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void skipToPrevious() throws RemoteException {
            session().onPrevious(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) throws RemoteException {
            session().onCustomAction(caller(), Process.myPid(), Process.myUid(), action, args);
        }

        private ISessionCallback session() {
            MediaController controller = ReflectionHelpers.getField(mRealControls, "this$0");
            return sessionOf(controller).callbackBinder();
        }
    }
}
