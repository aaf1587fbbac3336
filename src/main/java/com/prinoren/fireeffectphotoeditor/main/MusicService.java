/*
 * Maps each widget button intent to one call on the shared playback controller, then lets the
 * system drop the service.
 */
package com.prinoren.fireeffectphotoeditor.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.prinoren.fireeffectphotoeditor.playback.PlaybackController;

/** Runs the widget's controls. */
public class MusicService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PlaybackController playbackController = PlaybackController.getInstance();
        String action = intent.getAction();
        if ("com.prinoren.fireeffectphotoeditor.ACTION_PLAY_PAUSE".equals(action)) {
            playbackController.playPause(this);
        } else if ("com.prinoren.fireeffectphotoeditor.ACTION_NEXT".equals(action)) {
            // A step of +1 or -1 moves one song, and the controller wraps at either end of the
            // queue.
            playbackController.skip(this, 1);
        } else if ("com.prinoren.fireeffectphotoeditor.ACTION_PREVIOUS".equals(action)) {
            playbackController.skip(this, -1);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound, so binding is refused.
        return null;
    }
}
