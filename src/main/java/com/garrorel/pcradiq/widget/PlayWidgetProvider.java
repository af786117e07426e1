/*
 * Home-screen widget that shows the current station, song, cover image and recording state, and
 * sends button presses to RadioService. Status arrives as an ACTION_WIDGET_UPDATE broadcast:
 * onReceive stores its extras in instance fields, sets needChange when the song or image URL
 * differs, and calls onUpdate, which rebuilds the RemoteViews from those fields for every widget
 * id. needChange is shared by both methods and cleared at the end of onUpdate, so the song text
 * and cached cover are used only on the pass right after a change.
 */
package com.garrorel.pcradiq.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garrorel.pcradiq.MyApp;
import com.garrorel.pcradiq.R;
import com.garrorel.pcradiq.RadioActivity;
import com.garrorel.pcradiq.service.RadioService;

public class PlayWidgetProvider extends AppWidgetProvider {
    static String tag = "PlayWidgetProvider";
    /**
     * Logging stays off unless this flag is set; log also skips null messages.
     */
    static boolean inDebug = false;

    public static void log(String msg) {
        if (inDebug) {
            if (msg == null) return;
            Log.i(tag, msg);
        }
    }

    /**
     * Every PendingIntent uses zero flags and the same request code; the service intents still
     * stay distinct because their actions differ, and the action is part of PendingIntent
     * matching.
     */
    private final int INTENT_FLAGS = 0;
    private final int REQUEST_CODE = 0;
    private String streamTitle = "";
    private String songTitle = "";
    private final int imageId = R.drawable.icon;
    private String imageUrl = null;
    /**
     * Set by onEnabled and by onReceive when the song or image URL changes; onUpdate acts on it
     * once, then clears it.
     */
    private boolean needChange = false;
    private boolean inRecording = false;

    public PlayWidgetProvider() {
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log("onEnabled");
        // Lets the first onUpdate after the widget is enabled show song text and cover if they are
        // available.
        needChange = true;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        log("onDisabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        log("onUpdate");

        // Get a reference to the RemoteViews for the widget layout
        RemoteViews controlButtons = new RemoteViews(context.getPackageName(), R.layout.play_widget);

        // Setup action intents
        Intent playIntent = new Intent(context, RadioService.class);
        playIntent.setAction("com.garrorel.radio.ACTION_PLAY_STREAM");

        Intent nextIntent = new Intent(context, RadioService.class);
        nextIntent.setAction("com.garrorel.radio.ACTION_PLAY_NEXT_STREAM");

        Intent prevIntent = new Intent(context, RadioService.class);
        prevIntent.setAction("com.garrorel.radio.ACTION_PLAY_PREV_STREAM");

        Intent recIntent = new Intent(context, RadioService.class);
        recIntent.setAction("com.garrorel.radio.ACTION_RECODR_STREAM");

        PendingIntent playPendingIntent = PendingIntent.getService(context, REQUEST_CODE, playIntent, INTENT_FLAGS);
        PendingIntent nextPendingIntent = PendingIntent.getService(context, REQUEST_CODE, nextIntent, INTENT_FLAGS);
        PendingIntent prevPendingIntent = PendingIntent.getService(context, REQUEST_CODE, prevIntent, INTENT_FLAGS);
        PendingIntent recPendingIntent = PendingIntent.getService(context, REQUEST_CODE, recIntent, INTENT_FLAGS);

        Intent appIntent = new Intent(context, RadioActivity.class);
        PendingIntent showAppIntent = PendingIntent.getActivity(context, REQUEST_CODE, appIntent, INTENT_FLAGS);

        // Play and pause both send the same ACTION_PLAY_STREAM intent; which of the two is visible
        // depends on the stopped check below.
        controlButtons.setOnClickPendingIntent(R.id.btnPlay, playPendingIntent);
        controlButtons.setOnClickPendingIntent(R.id.btnPause, playPendingIntent);
        controlButtons.setOnClickPendingIntent(R.id.btnNext, nextPendingIntent);
        controlButtons.setOnClickPendingIntent(R.id.btnPrev, prevPendingIntent);
        controlButtons.setOnClickPendingIntent(R.id.btnRec, recPendingIntent);

        controlButtons.setTextViewText(R.id.tvStationName, streamTitle);


        // The song title replaces the station name only on a pass flagged by needChange, and only
        // if it contains non-whitespace text.
        if (needChange && !TextUtils.isEmpty(songTitle.trim())) {
            controlButtons.setTextViewText(R.id.tvStationName, songTitle);
        }

        if (inRecording) {
            controlButtons.setImageViewResource(R.id.btnRec, R.drawable.ic_widget_rec_active);
        } else {
            controlButtons.setImageViewResource(R.id.btnRec, R.drawable.ic_widget_rec);
        }

        // onReceive substitutes the app name for an empty radioTitle, so a title equal to the app
        // name, ignoring case, is treated as nothing playing: the play button is shown and the
        // default icon is used.
        if (streamTitle.equalsIgnoreCase(context.getString(R.string.app_name))) {
            controlButtons.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            controlButtons.setViewVisibility(R.id.btnPause, View.GONE);
            controlButtons.setImageViewResource(R.id.ivImage, imageId);

        } else {
            controlButtons.setViewVisibility(R.id.btnPlay, View.GONE);
            controlButtons.setViewVisibility(R.id.btnPause, View.VISIBLE);

            // The cover is decoded from the image loader's disk-cache file for imageUrl; when
            // decodeFile returns null, the default icon is used.
            if (imageUrl != null && needChange) {
                Bitmap image;
                image = BitmapFactory.decodeFile(MyApp.getImageLoader().getDiskCache().get(imageUrl).getPath());
                if (image != null) {
                    controlButtons.setImageViewBitmap(R.id.ivImage, image);
                } else {
                    controlButtons.setImageViewResource(R.id.ivImage, imageId);
                }

            } else {
                controlButtons.setImageViewResource(R.id.ivImage, imageId);
            }
        }

        controlButtons.setOnClickPendingIntent(R.id.rlWidget, showAppIntent);

        // Update widget
        appWidgetManager.updateAppWidget(appWidgetIds, controlButtons);

        // An empty streamTitle means this instance has not yet received a status, so the service
        // is asked to send one; after a broadcast the title is never empty because onReceive falls
        // back to the app name.
        if (streamTitle.equalsIgnoreCase("")) {
            Intent startIntent = new Intent(context, RadioService.class);
            startIntent.setAction("com.garrorel.radio.ACTION_SEND_STATUS");
            context.startService(startIntent);
        }

        // Cleared last, so the song text and cover are shown only in the update that follows a
        // change.
        needChange = false;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The radioTitle and imageUrl extras are dereferenced directly, so the broadcast must
        // carry both as non-null strings.
        if ("com.garrorel.radio.ACTION_WIDGET_UPDATE".equals(action)) {
            streamTitle = intent.getStringExtra("radioTitle");
            if (streamTitle.equalsIgnoreCase("")) {
                streamTitle = context.getString(R.string.app_name);
            }

            String newSongTitle = intent.getStringExtra("songInfo");
            // equalsIgnoreCase means a change in letter case alone does not trigger a refresh.
            if (!songTitle.equalsIgnoreCase(newSongTitle)) {
                needChange = true;
                songTitle = newSongTitle;

            }

            String newImageUrl = intent.getStringExtra("imageUrl");
            if (!newImageUrl.equalsIgnoreCase(imageUrl)) {
                needChange = true;
                imageUrl = newImageUrl;

            }

            // refresh all your widgets
            AppWidgetManager gm = AppWidgetManager.getInstance(context);
            int[] ids = gm.getAppWidgetIds(new ComponentName(context, PlayWidgetProvider.class));


            boolean recStatus = intent.getBooleanExtra("inRecording", false);
            // Widgets are redrawn only when something visible changed: a new song or image URL, or
            // a flip of the recording flag. Example: with the same song and URL and inRecording
            // going from false to true, the redraw only swaps in the active rec icon.
            if (needChange || (recStatus != this.inRecording)) {
                this.inRecording = recStatus;
                onUpdate(context, gm, ids);
            }
        }
        // super.onReceive still dispatches the standard widget broadcasts to onUpdate, onEnabled
        // and onDisabled.
        super.onReceive(context, intent);
    }
}
