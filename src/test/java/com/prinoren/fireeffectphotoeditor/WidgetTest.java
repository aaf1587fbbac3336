/*
 * Drives the home-screen widget end to end under Robolectric. Each test seeds songs into the
 * shadow media store, lets the widget render, clicks its views and checks the text, the cover and
 * the play/pause icon. The Push shadow captures widget updates into the static view, and clicks
 * start MusicService by hand, so the controller, service and widget run together.
 */
package com.prinoren.fireeffectphotoeditor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.*;
import android.content.*;
import android.media.*;
import android.provider.*;
import android.view.*;
import android.widget.*;
import com.prinoren.fireeffectphotoeditor.main.*;
import com.prinoren.fireeffectphotoeditor.playback.*;
import com.prinoren.fireeffectphotoeditor.util.*;
import com.prinoren.fireeffectphotoeditor.widget.*;
import java.util.concurrent.locks.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Push.class)
public class WidgetTest {
    /**
     * Each triple is a title, an artist and an album id.
     */
    static String[] ALPHA = {"Alpha", "Ann", "1"}, BETA = {"Beta", "Bob", "2"}, CHI = {"Chi", "Cy", "3"};
    Application app = RuntimeEnvironment.getApplication();
    MediaPlayer player;
    /**
     * This field is static because the Push shadow writes to it, and it also supplies the context
     * for inflating updates.
     */
    static View widget;

    @Implements(AppWidgetManager.class)
    public static class Push extends ShadowAppWidgetManager {
        @Implementation
        public void updateAppWidget(ComponentName provider, RemoteViews views) { widget = views.apply(widget.getContext(), null); }
        @Implementation
        public void partiallyUpdateAppWidget(int[] ids, RemoteViews views) { views.reapply(widget.getContext(), widget); }
    }

    void start(String[]... songs) {
        // The controller caches its queue, so the singleton is reset to make it read this test's
        // rows.
        ReflectionHelpers.setStaticField(PlaybackController.class, "instance", null);
        for (String[] song : songs) {
            ContentValues values = new ContentValues();
            values.put("title", song[0]);
            values.put("artist", song[1]);
            values.put("album_id", song[2]);
            values.put("is_music", 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Only album 1 has a cover image; other albums fall back to the widget's default cover.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(AlbumArtUri.fromAlbumId(1), () -> getClass().getResourceAsStream("/cover1.png"));
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Captures each created player; it stays null if nothing is ever played.
        ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
        widget = View.inflate(app, R.layout.widget_standard007, null);
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(StandardWidget.class, R.layout.widget_standard007);
    }

    String text(int id) { return ((TextView) widget.findViewById(id)).getText().toString(); }

    int shows(String[] song) {
        // Polls until the title appears: each try runs pending main-looper work and waits 10 ms,
        // for up to 999 tries, before the assertion.
        for (int i = 0; i < 999 && !text(R.id.textTitle).equals(song[0]); i++) {
            shadowOf(getMainLooper()).idle();
            LockSupport.parkNanos(10000000);
        }
        assertEquals(song[0] + " " + song[1], text(R.id.textTitle) + " " + text(R.id.textArtist));
        // Returns the cover's width so tests can tell an image was set; both the album 1 cover and
        // the default cover here are 128 wide.
        return ((ImageView) widget.findViewById(R.id.imgArt)).getDrawable().getIntrinsicWidth();
    }

    int icon() { return shadowOf(((ImageView) widget.findViewById(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId(); }

    void click(int id) {
        widget.findViewById(id).performClick();
        // The click only records the started service intent, so the test builds MusicService from
        // it and runs one command.
        Robolectric.buildService(MusicService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void updateShowsSongCoverAndPlayIcon() {
        start(ALPHA);
        assertEquals(128, shows(ALPHA));
        assertEquals(R.drawable.ic_play_arrow_black_48dpoo, icon());
    }

    @Test
    public void playPausePlaysAndPauses() {
        start(ALPHA);
        shows(ALPHA);
        click(R.id.imgPlayPause);
        shows(ALPHA);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_black_48dpoo, icon());
        click(R.id.imgPlayPause);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_48dpoo, icon());
    }

    @Test
    public void previousAndNextWrapAndShowDefaultCover() {
        // The songs are inserted in reverse, yet the queue is sorted by title, so Alpha comes
        // first. Previous from index 0 wraps to Chi and keeps playing.
        start(CHI, BETA, ALPHA);
        shows(ALPHA);
        click(R.id.imgPlayPause);
        click(R.id.imgPrevious);
        assertEquals(128, shows(CHI));
        assertEquals(R.drawable.ic_pause_black_48dpoo, icon());
        click(R.id.imgNext);
        shows(ALPHA);
    }

    @Test
    public void emptyLibraryStaysStopped() {
        // With no songs, play/pause finds no current song and skip sees size 0, so no player is
        // ever created.
        start();
        click(R.id.imgPlayPause);
        click(R.id.imgNext);
        assertNull(player);
        assertEquals(R.drawable.ic_play_arrow_black_48dpoo, icon());
    }

    @Test
    public void coverOpensAppWithSongs() {
        start(BETA, ALPHA);
        widget.findViewById(R.id.imgArt).performClick();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Simulates the grant; 0 equals PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, null, new int[]{0});
        ListAdapter songs = activity.getListAdapter();
        assertEquals("Alpha - Ann|Beta - Bob", songs.getItem(0) + "|" + songs.getItem(1));
    }
}
