/*
 * Keeps a home screen music widget in step with playback, on a metadata or state broadcast or the
 * system's own update. Each time it builds a fresh RemoteViews, binds the previous, play/pause,
 * next and art taps, and sets the play/pause icon from PlaybackController. A full refresh also
 * fills in title and artist and loads album art through Glide. onReceive sets updateMode before
 * calling onUpdate, which reads it to choose between a partial push of the icon and a full push.
 * On a full refresh with a current song, the widget is pushed only from ArtTarget, once the art,
 * or the default art after a failure, has loaded.
 */
package com.prinoren.fireeffectphotoeditor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.prinoren.fireeffectphotoeditor.R;
import com.prinoren.fireeffectphotoeditor.model.Song;
import com.prinoren.fireeffectphotoeditor.playback.PlaybackController;
import com.prinoren.fireeffectphotoeditor.util.AlbumArtUri;
import com.prinoren.fireeffectphotoeditor.main.MainActivity;
import com.prinoren.fireeffectphotoeditor.main.MusicService;

/**
 * Provider for the standard widget. Every full push goes to all instances through the component
 * name; only the play state push reads the ids passed to onUpdate.
 */
public class StandardWidget extends AppWidgetProvider {

    private String logTag = "StandardWidget";

    /**
     * Set by onReceive right before it calls onUpdate. 2 refreshes only play state, and 1 and
     * the initial 0 (the system's own update) refresh both.
     */
    private int updateMode;

    /**
     * Any state other than STATE_PLAYING, such as paused or stopped, shows the play arrow. While
     * playing the button shows pause, so the icon names the action a tap will take. This only sets
     * the image; the caller does the push.
     */
    private void updatePlayState(Context context, RemoteViews remoteViews) {
        Log.d(logTag, "update widget state");
        PlaybackController playbackController = PlaybackController.getInstance();
        if (playbackController.getPlayState(context) == PlaybackState.STATE_PLAYING) {
            remoteViews.setImageViewResource(R.id.imgPlayPause, R.drawable.ic_pause_black_48dpoo);

        } else {
            remoteViews.setImageViewResource(R.id.imgPlayPause, R.drawable.ic_play_arrow_black_48dpoo);
        }
    }

    /**
     * With no current song, the views go out at once with only play state and controls set.
     * Otherwise nothing is pushed here: title and artist wait in remoteViews until ArtTarget gets
     * a bitmap and pushes everything together to every instance.
     */
    private void updateMetadata(final Context context, final RemoteViews remoteViews, final AppWidgetManager appWidgetManager, final ComponentName componentName) {
        Log.d(logTag, "update widget metadata");
        Song song = PlaybackController.getInstance().getCurrentSong(context);
        if (song == null) {
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        } else {
            remoteViews.setTextViewText(R.id.textTitle, song.getTitle());
            remoteViews.setTextViewText(R.id.textArtist, song.getArtist());

            // Art is scaled and center-cropped to 128 by 128 pixels, which keeps the bitmap sent
            // through RemoteViews small.
            Glide.with(context)
                    .load(AlbumArtUri.fromAlbumId(song.getAlbumId()))
                    .asBitmap()
                    .override(128, 128)
                    .centerCrop()
                    .into(new ArtTarget(remoteViews, appWidgetManager, componentName, context));
        }
    }
    /**
     * componentName here is the MusicService component, which each intent sets explicitly. Each
     * service button has its own request code (12, 13, 11) and action, so the three PendingIntents
     * stay distinct. Flag 0 means an existing matching one is reused.
     */
    private void bindControls(Context context, RemoteViews remoteViews, ComponentName componentName) {
        remoteViews.setOnClickPendingIntent(R.id.imgPrevious,
                PendingIntent.getService(context, 12, new Intent(context, MusicService.class).setAction("com.prinoren.fireeffectphotoeditor.ACTION_PREVIOUS").setComponent(componentName), 0));

        remoteViews.setOnClickPendingIntent(R.id.imgPlayPause,
                PendingIntent.getService(context, 13, new Intent(context, MusicService.class).setAction("com.prinoren.fireeffectphotoeditor.ACTION_PLAY_PAUSE").setComponent(componentName), 0));

        remoteViews.setOnClickPendingIntent(R.id.imgNext,
                PendingIntent.getService(context, 11, new Intent(context, MusicService.class).setAction("com.prinoren.fireeffectphotoeditor.ACTION_NEXT").setComponent(componentName), 0));

        // Tapping the art opens MainActivity instead of sending a playback command.
        remoteViews.setOnClickPendingIntent(R.id.imgArt,
                PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        String action = intent.getAction();
        if (action != null) {
            // Ids are looked up for this provider class, so a custom broadcast, which carries no
            // ids, still reaches every placed instance.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName()));
            // Matching ignores case. For example, an intent with action ...update.state sets mode
            // 2 and runs onUpdate, so only the icon changes. Unmatched actions, including the
            // system update, leave updateMode unchanged and reach onUpdate only through
            // super.onReceive.
            if (action.equalsIgnoreCase("com.prinoren.fireeffectphotoeditor.update.metadata")) {
                updateMode = 1;
                onUpdate(context, appWidgetManager, appWidgetIds);
            } else if (action.equalsIgnoreCase("com.prinoren.fireeffectphotoeditor.update.state")) {
                updateMode = 2;
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else {
            Log.d(logTag, "onReceive: no action");
        }

        // This runs after the custom branch so that system widget broadcasts are still dispatched
        // to onUpdate and the other callbacks. The two custom actions trigger no second update
        // here.
        super.onReceive(context, intent);
        Log.d(logTag, "onReceive");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Log.d(logTag, "onUpdate");

        ComponentName componentName = new ComponentName(context, StandardWidget.class);
        ComponentName musicComponent = new ComponentName(context, MusicService.class);

        // A new RemoteViews each time, and full pushes replace the whole widget, so controls must be
        // bound again on every update.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_standard007);

        bindControls(context, remoteViews, musicComponent);

        // Modes 1 and 0 do the same work, and any value other than 1 or 2 also takes the full
        // path.
        if (updateMode == 1) {
            updatePlayState(context, remoteViews);
            updateMetadata(context, remoteViews, appWidgetManager, componentName);
        } else if (updateMode == 2) {
            updatePlayState(context, remoteViews);
            // A partial update merges the new icon and click intents into the instances' current
            // views, keeping title, artist and art. Only the ids passed in are touched.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
        } else {
            updatePlayState(context, remoteViews);
            updateMetadata(context, remoteViews, appWidgetManager, componentName);
        }
    }

    /**
     * Holds the views and manager until Glide delivers, because the push for a song waits for this
     * callback. As an inner class it also keeps a reference to the provider.
     */
    class ArtTarget extends SimpleTarget<Bitmap> {
        final RemoteViews views;
        final AppWidgetManager manager;
        final ComponentName widgetName;
        final Context context;

        ArtTarget(RemoteViews views, AppWidgetManager manager, ComponentName widgetName, Context context) {
            this.views = views;
            this.manager = manager;
            this.widgetName = widgetName;
            this.context = context;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            views.setImageViewBitmap(R.id.imgArt, resource);
            // Replaces every instance with views that hold text, play state, controls and art, all
            // in one push.
            manager.updateAppWidget(widgetName, views);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);

            // If cover art failed to load, go with default one.
            Glide.with(context)
                    .load(R.drawable.default_artoo)
                    .asBitmap()
                    .override(128, 128)
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The same push as the success path, with the default art in place of
                            // the cover.
                            views.setImageViewBitmap(R.id.imgArt, resource);
                            manager.updateAppWidget(widgetName, views);
                        }
                    });
        }
    }
}
