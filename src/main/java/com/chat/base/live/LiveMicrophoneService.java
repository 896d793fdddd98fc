/*
 * Keeps a live session able to capture audio while the app is in the background by running a
 * foreground service of microphone type. The running session id lives in one static field that the
 * static helpers and the service instance share. start asks the system to start the service, and
 * onStartCommand posts an ongoing notification and only then records the session. stop or
 * onDestroy clear the field, so ready answers true only after startForeground succeeded.
 */
package com.chat.base.live;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service (type microphone) that lets a live session keep publishing audio while the
 * app is in the background. ready(session) is true only while the service runs in the foreground
 * for that session.
 */
public class LiveMicrophoneService extends Service {
    private static final String CHANNEL = "live_microphone";
    private static final String EXTRA_SESSION = "sessionId";
    private static final int NOTIFICATION_ID = 4318;
    /**
     * Volatile because callers of ready, start and stop read it while the service callbacks write
     * it. Null means no session is recorded.
     */
    private static volatile String running;

    static boolean ready(String session) {
        return session != null && session.equals(running);
    }

    static void start(Context context, String session) {
        // Null or an already running session does nothing, so repeated starts do not resend
        // intents.
        if (session == null || ready(session)) return;
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, LiveMicrophoneService.class).putExtra(EXTRA_SESSION, session));
        } catch (RuntimeException ignored) {
            // Not allowed to start now (for example from the background): audio stays foreground-only.
        }
    }

    /** Stops the service for this session; null stops it whatever session it runs for. */
    static void stop(Context context, String session) {
        // A stop for another session is ignored: with "a" running, stop("b") returns, while
        // stop(null) or a stop while nothing is recorded always clears the field and stops the
        // service.
        if (session != null && running != null && !session.equals(running)) return;
        running = null;
        context.stopService(new Intent(context, LiveMicrophoneService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String session = intent == null ? null : intent.getStringExtra(EXTRA_SESSION);
        try {
            // A missing intent or extra goes through the same catch path as a failed
            // startForeground, which stops the service.
            if (session == null) throw new IllegalStateException();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CHANNEL, "直播麦克风", NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentTitle("直播中")
                    .setContentText("麦克风正在使用")
                    .setOngoing(true)
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            // Set only after startForeground returned, so a throw above leaves ready false for
            // this session.
            running = session;
        } catch (RuntimeException error) {
            // Clears the field only if this command's session was the one recorded, leaving
            // another session's record alone.
            if (session != null && session.equals(running)) running = null;
            stopSelf();
        }
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
