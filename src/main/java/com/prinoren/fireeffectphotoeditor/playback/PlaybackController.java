/*
 * Keeps one process-wide music queue and play state, shared by the activity, the service and the
 * widget. The queue is read from the media store on first use and then cached, and position
 * indexes into it. A MediaPlayer is created only when a song starts. playPause and skip change
 * state and then broadcast an update action to the widget, which must re-read the current song and
 * state.
 */
package com.prinoren.fireeffectphotoeditor.playback;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;

import com.prinoren.fireeffectphotoeditor.model.Song;
import com.prinoren.fireeffectphotoeditor.widget.StandardWidget;

import java.util.ArrayList;
import java.util.List;

import static android.media.session.PlaybackState.*;
import static android.provider.MediaStore.Audio.Media.*;

public class PlaybackController {

    private static PlaybackController instance;

    private List<Song> queue;
    private int position;
    private MediaPlayer player;
    /**
     * Holds PlaybackState constants; only STOPPED, PLAYING and PAUSED are ever set here.
     */
    private int playState = STATE_STOPPED;

    public static PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
        }
        return instance;
    }

    public List<Song> getQueue(Context context) {
        if (queue == null) {
            Cursor cursor = context.getContentResolver().query(EXTERNAL_CONTENT_URI,
                    new String[]{_ID, TITLE, ARTIST, ALBUM_ID}, IS_MUSIC + " != 0", null, TITLE);
            queue = new ArrayList<>();
            while (cursor.moveToNext()) {
                queue.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
            }
            cursor.close();
        }
        return queue;
    }

    public Song getCurrentSong(Context context) {
        List<Song> songs = getQueue(context);
        return songs.isEmpty() ? null : songs.get(position);
    }

    public int getPlayState(Context context) {
        return playState;
    }

    public void playPause(Context context) {
        if (playState == STATE_PLAYING) {
            player.pause();
            playState = STATE_PAUSED;
        } else if (playState == STATE_PAUSED) {
            player.start();
            playState = STATE_PLAYING;
        } else if (getCurrentSong(context) != null) {
            play(context);
        }
        notifyWidget(context, "com.prinoren.fireeffectphotoeditor.update.state");
    }

    public void skip(Context context, int step) {
        int size = getQueue(context).size();
        if (size > 0) {
            // Adding size before the modulo keeps the index non-negative: position 0, step -1 and
            // size 3 give 2.
            position = (position + step + size) % size;
            if (player != null) {
                player.release();
            }
            // A playing song hands over to the next one. Otherwise the new song waits stopped,
            // even if the old one was paused.
            if (playState == STATE_PLAYING) {
                play(context);
            } else {
                playState = STATE_STOPPED;
            }
            notifyWidget(context, "com.prinoren.fireeffectphotoeditor.update.metadata");
        }
    }

    private void play(Context context) {
        player = MediaPlayer.create(context, ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, getCurrentSong(context).getId()));
        player.start();
        playState = STATE_PLAYING;
    }

    private void notifyWidget(Context context, String action) {
        context.sendBroadcast(new Intent(action).setClass(context, StandardWidget.class));
    }
}
