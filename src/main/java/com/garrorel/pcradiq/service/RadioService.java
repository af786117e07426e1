/*
 * Runs background radio playback and stream recording, driven by action intents that arrive in
 * onStartCommand and are dispatched in handleMessage. Playback goes through one shared
 * MultiPlayer. Its callbacks (playerStarted, playerStopped, playerException, playerMetadata)
 * update static state flags, broadcast EVENT_ intents to the UI and refresh the home-screen
 * widget. The sendStop flag decides whether a stopped player is restarted or reported as stopped.
 * Recording runs on a StreamRecorder thread and reports back through recordingListener. Phone
 * calls and headset unplugging pause or stop playback, and the service stops itself once neither
 * playback nor recording is active.
 */
package com.garrorel.pcradiq.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.garrorel.pcradiq.Activator;
import com.garrorel.pcradiq.Dependence;
import com.garrorel.pcradiq.MyApp;
import com.garrorel.pcradiq.R;
import com.garrorel.pcradiq.RadioActivity;
import com.garrorel.pcradiq.data.RadioChannel;
import com.garrorel.pcradiq.data.RadioList;
import com.garrorel.pcradiq.utils.BlurImageProcessor;
import com.garrorel.pcradiq.utils.CallListener;
import com.garrorel.pcradiq.utils.FileUtils;
import com.garrorel.pcradiq.utils.ICallStateListener;
import com.garrorel.pcradiq.widget.PlayWidgetProvider;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds a partial wake lock, a call-state listener and a headset receiver from onCreate until
 * onDestroy. The player and the playback flags are static, so they are shared by every instance in
 * the process.
 */
public class RadioService extends Service implements ICallStateListener,PlayerCallback {
	/**
	 * Created on the thread that constructs the service. Toasts from recorder-thread and player
	 * callbacks, and the retry after a stream error, are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Only one player exists at a time. It is null while nothing is playing and during the gap
	 * when startPlayer replaces a stream.
	 */
	private static MultiPlayer multiPlayer;
	

	private CallListener    callListener;
	private TelephonyManager telephonyManager;
	private PowerManager.WakeLock wakeLock;
	/**
	 * isPlaying is set by playerStarted and cleared by playerStopped or after the last failed
	 * retry. isRunning lets playerException ignore errors that arrive after onDestroy.
	 */
	private static boolean isRunning=false,isPlaying=false,isRecording=false;
    /**
     * When true, playerStopped broadcasts the stop instead of restarting the stream. Every
     * deliberate stop sets it before calling stopPlayer, and startPlayer clears it when replacing
     * a player.
     */
    private static boolean sendStop = false;
    private static boolean stopRecording=false;
    /**
     * The channel being played or last chosen. Next/prev navigation, notifications and recording
     * all start from it.
     */
    public static RadioChannel currentChannel=null;
    private SharedPreferences settings;
    /**
     * Counts consecutive failed connections. It is reset by playerStarted and by showStreamError.
     */
    private  static int connectionAttempts=0;
    static String tag="RadioService";
    static boolean inDebug = true;
    /**
     * Set by callDetect and cleared by startPlayer; onIdle reads it to decide whether to resume.
     */
    private boolean pausedForDial=false;
    /**
     * Quality passed to RadioChannel.getStream. A play request for the same channel with a
     * different quality restarts the stream instead of toggling it off.
     */
    private int currentQuality = 1;
    
	private final StreamRecorder streamRecorder=new StreamRecorder();
	private String recordingUrl="",recordingFilename="";
	private String currentTitle="";
	/** The retry posted after a stream error, or null; stopPlayer cancels it. */
	private Runnable retry;


	/**
	 * Writes to logcat only while inDebug is on, and drops null messages.
	 */
	public static void log(String msg)
    {
		if(inDebug && msg!=null) Log.i(tag, msg);
    }
	
	 @Override
	    public IBinder onBind(Intent arg0) {
	        // Binding is not supported, so clients drive the service only through start intents.
	        return null;
	    }
	
	  /**
	   * Dispatches on the action string, which must be non-null (onStartCommand checks this). An
	   * unknown action only stops the service if nothing is playing or recording.
	   */
	  public void handleMessage(Intent intent) 
	    {
		log("get message "+intent.getAction());
	        if (intent.getAction().equals("com.garrorel.radio.ACTION_PLAY_STREAM"))
	        {
	        	// The extra wins when present. Otherwise the channel last saved by playerStarted
	        	// is used, and failing that, id 0.
	        	int channelId = intent.getIntExtra("channelId", settings.getInt("channelId", 0));
	        	int quality = intent.getIntExtra("quality", currentQuality);
	        	String title = intent.getStringExtra("radioTitle");
	        	RadioChannel channel = RadioList.getInstance().getChannel(channelId);
	        	if (channel != null)
	        	{
	        		// Acts as a toggle. For example, if channel 5 is playing at quality 1, a
	        		// request for channel 5 at quality 1 stops it, while a request at quality 2
	        		// switches streams. The service stays alive if a recording is running.
	        		if(currentChannel != null && currentChannel.id == channel.id && isPlaying && currentQuality == quality) {
	        			sendStop = true;
	        			stopPlayer();
	        			if(!isRecording()) stopSelf();
	        		}
	        		else {
	        			currentChannel= channel;
	        			currentQuality = quality;
	        			currentTitle=currentChannel.title;
	        			startPlayer();
	        		}
	        	}
	            
	        } else	        
	        if (intent.getAction().equals("com.garrorel.radio.ACTION_PLAY_NEXT_STREAM"))
	        {	        	
	        	// With no current channel, navigation starts from the saved channel id. A null
	        	// neighbour stops playback and leaves currentChannel null.
	        	if(currentChannel == null) currentChannel = RadioList.getInstance().getNextChannel(settings.getInt("channelId", 0));
	        	else currentChannel = RadioList.getInstance().getNextChannel(currentChannel.id);
	        	
	        	if(currentChannel != null) {
	        		currentTitle=currentChannel.title;
	        		startPlayer();
	        	} 
	    		else {
	    			sendStop = true;
	    			stopPlayer();
	    		}
	        } else
	        if (intent.getAction().equals("com.garrorel.radio.ACTION_PLAY_PREV_STREAM"))
	        {
	        	if(currentChannel == null) currentChannel = RadioList.getInstance().getPrevChannel(settings.getInt("channelId", 0));
	        	else currentChannel = RadioList.getInstance().getPrevChannel(currentChannel.id);
	        	
	        	if(currentChannel != null) {
	        		currentTitle=currentChannel.title;
	        		startPlayer();
	        	} 
	    		else {
	    			sendStop = true;
	    			stopPlayer();
	    		}	            	
	        } else
	        if (intent.getAction().equals("com.garrorel.radio.ACTION_STOP_PLAYBACK"))
	        {
	            sendStop = true;
	            stopPlayer();
	            if(!isRecording()) stopSelf();
	            
	        } else
	        if(intent.getAction().equals("com.garrorel.radio.ACTION_RECODR_STREAM"))
	        {
	        	
	        	// Recording works only while Activator.getSavedStatus is true. The same action
	        	// turns a running recording off.
	        	if(Activator.getSavedStatus(this))
	            {
	            	if(isRecording()) streamRecorder.stopRecording();
	            	else
	            	{
	            		if(currentChannel!=null)
	            		{
	            			startRecording(currentChannel);
	            		}
	            		
	            	}
	            }
	            else
	            {
	            	showActivationError();
	            }
	            
	        } else
	        if(intent.getAction().equals("com.garrorel.radio.ACTION_STOP_RECORDING"))
	        {
	            streamRecorder.stopRecording();   
	            
	        } else
	        if (intent.getAction().equals("com.garrorel.radio.ACTION_SEND_STATUS")) {
	            sendStatus();
	            // A status query alone must not keep an idle service running.
	            if(!isPlaying()) stopSelf();
	        }
	        else
	        {
	        	if(!isPlaying()) stopSelf();
	        }

	    }
	
	/**
	 * Builds the output path from the recording directory, the current channel's title and a
	 * day-month-year_hour_minute timestamp, with an .aac extension. It then creates the directory
	 * and takes the stream URL at the quality stored under "Quality" (default 1).
	 */
	private void startRecording(RadioChannel channel) {
		if(channel!=null)
		{
			DateFormat formatter;
            formatter = new SimpleDateFormat("ddMMyyyy_HH_mm" );
            String timestamp = formatter.format(new Date());
            
            recordingFilename = Dependence.RECORDING_DIR+currentChannel.title+"_"+timestamp+".aac";
            FileUtils.checkDir(recordingFilename);
            recordingUrl=currentChannel.getStream(settings.getInt("Quality", 1));
            startRecording();
		}
	}

	private void showActivationError() {
		Toast.makeText(this, R.string.activate_warning, Toast.LENGTH_SHORT).show();
		
	}
	
    /**
     * The flag lives in StreamRecorder. It is false from startRecording until stopRecording is
     * called.
     */
    private boolean isRecording() {	   
	    return !streamRecorder.isStopRecording();
	}
    
    private void startRecording() {
	    streamRecorder.startRecording(recordingUrl,recordingFilename,recordingListener);
	}
    
	/**
	 * The callbacks run on the recorder thread, so the completion toast is posted through handler.
	 * When recording stops, the service ends itself unless the player is still playing.
	 */
	RecordingListener recordingListener=new RecordingListener()
	{

		@Override
		public void onRecordingStop(String url, String filename, int fileSize,
				boolean withErrors) {
			
			showRecordCompleteNotification(filename);
			if (!isPlaying) stopSelf();
			
		}

		@Override
		public void onRecordingStart(String url, String filename) {
			
			
			startRecordNotification();
			
		}
		
	};
	
	private final String lastSongInfo="";
	/**
	 * Recording uses notification id 2. It is posted normally, not as the foreground notification
	 * (id 1).
	 */
	protected void startRecordNotification() {
		showNotification(2,getString(R.string.recording));
		sendStartRecord();
	}

	 protected void showRecordCompleteNotification(final String filename) {
	        // Removes the recording notice and informs the UI and widget before showing the toast.
	        hideNotification(2);
	        sendStopRecord();
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                Toast.makeText(RadioService.this, getString(R.string.file) + " " + filename + " " +getString(R.string.recorded),Toast .LENGTH_LONG).show();
	            }
	        });            
	    }
	
	 
	 /**
	  * Answers ACTION_SEND_STATUS with a full snapshot for the UI. The widget shows the app name
	  * while idle.
	  */
	 private void sendStatus() {

	        final Intent intent = new Intent();
	        intent.setAction("com.garrorel.radio.EVENT_STATUS");
	        // Reports the saved channel id, which playerStarted updates, and not necessarily
	        // currentChannel.
	        intent.putExtra("channelId",  settings.getInt("channelId", 0));
	        intent.putExtra("radioTitle", currentTitle);
	        intent.putExtra("recordUrl", recordingUrl);
	        intent.putExtra("filename", recordingFilename);
	        intent.putExtra("songInfo", "");
	        intent.putExtra("playback", isPlaying);
	        intent.putExtra("recording", isRecording());
	        sendBroadcast(intent);
	        
	        if(isPlaying) {
	        	sendToWidget(currentTitle, "");
	        }
	        else {
	        	sendToWidget(getString(R.string.app_name), "");
	        }
	    }

	 /**
	  * Broadcast once the player reports it has started. The widget shows " - " as song info until
	  * a title arrives.
	  */
	 private void sendStartPlay() {

	        final Intent intent = new Intent();
	        intent.setAction("com.garrorel.radio.EVENT_START_PLAYBACK");
	        intent.putExtra("channelId",  settings.getInt("channelId", 0));
	        intent.putExtra("radioTitle", currentTitle);
	        sendBroadcast(intent);
	        sendToWidget(currentTitle, " - ");
	    }
	 private void sendStopRecord() {

	        final Intent intent = new Intent();
	        intent.setAction("com.garrorel.radio.EVENT_STOP_RECORDING");
	        intent.putExtra("recordUrl", recordingUrl);
	        intent.putExtra("filename", recordingFilename);
	        sendBroadcast(intent);
	        sendToWidget(currentTitle, "");
	    }
	 private void sendStartRecord() {

	        final Intent intent = new Intent();
	        intent.setAction("com.garrorel.radio.EVENT_START_RECORDING");
	        intent.putExtra("recordUrl", recordingUrl);
	        intent.putExtra("filename", recordingFilename);
	        sendBroadcast(intent);
	        sendToWidget(currentTitle, "");
	    }
	 
	 private void sendStopPlay() {

	        final Intent intent = new Intent();
	        intent.setAction("com.garrorel.radio.EVENT_STOP_PLAYBACK");
	        intent.putExtra("channelId",  settings.getInt("channelId", 0));
	        intent.putExtra("radioTitle", currentTitle);
	        sendBroadcast(intent);
	        sendToWidget(getString(R.string.app_name), "");
	    }

	/**
	 * Counts an active recording as playing, so the stop-self checks keep the service alive while
	 * recording.
	 */
	public boolean isPlaying() {	   
	    return isPlaying || isRecording();
	}

    /**
     * An explicit broadcast to the widget provider. When no channel is selected, it sends an empty
     * imageUrl.
     */
    private void sendToWidget(final String title,String songInfo)
    {
        Intent widgetUpdateIntent = new Intent(this, PlayWidgetProvider.class);
        widgetUpdateIntent.setAction("com.garrorel.radio.ACTION_WIDGET_UPDATE");
        widgetUpdateIntent.putExtra("radioTitle",title);
        widgetUpdateIntent.putExtra("songInfo", songInfo);
        widgetUpdateIntent.putExtra("inRecording", isRecording());
        if(currentChannel!=null)
        {
        	widgetUpdateIntent.putExtra("imageUrl", currentChannel.imageUrl);
        }
        else
        {
        	widgetUpdateIntent.putExtra("imageUrl", "");
        }
        this.sendBroadcast(widgetUpdateIntent);
    }
    
    protected void sendSongName(String songInfo)
    {
    	// Null titles are dropped. Otherwise the title goes to the widget, the song list and
    	// EVENT_SONG_INFO listeners.
    	if(songInfo!=null)
    	{
    		sendToWidget(currentTitle, songInfo);
    		addToSongList(songInfo);
            final Intent intent = new Intent();
	        intent.setAction("com.garrorel.radio.EVENT_SONG_INFO");
	        intent.putExtra("songInfo", songInfo);
	        sendBroadcast(intent);
    	}    	
    }
    
    private void addToSongList(String songInfo)
    {
    	String artist="",title="",info="";
    	// Splits at the first " - ", skipping its three characters. For example, "Artist - Song"
    	// gives artist "Artist" and title "Song". Without the separator, both stay empty.
    	if(songInfo.indexOf(" - ")!=-1)
    	{
    		artist=songInfo.substring(0,songInfo.indexOf(" - "));
    		title=songInfo.substring(songInfo.indexOf(" - ")+3);
    	}

        DateFormat formatter = new SimpleDateFormat("HH:mm");
        String timestamp = formatter.format(new Date()) ;
        info = timestamp;
    }
	
	 @Override
	    public void onCreate() {
	        super.onCreate();
	        log("service create");
	        // Must run before any hideNotification(1) call, because stopForegroundCompat uses mNM
	        // and the methods resolved here.
	        initForeground();
	        isRunning=true;
	        sendStop = false;
	        
	        settings = getSharedPreferences("PCRadio", MODE_PRIVATE);
            
	        callListener = new CallListener(this);
	        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
	        
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off. It is held until
            // onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Power Tag");
            wakeLock.acquire();
            
            IntentFilter intentFilter=new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            // ACTION_HEADSET_PLUG is sticky, so registering delivers the current state at once.
            // Starting from false means an initial unplugged state is ignored instead of stopping
            // playback.
            headsetPlugged=false;
            registerReceiver(headsetListener, intentFilter);
	    }
	 
	 @Override
	    public void onDestroy() {  
	        System.out.println("service destroy");        
	        unregisterReceiver(headsetListener);
	        // Set before stopPlayer so that playerStopped reports the stop instead of restarting a
	        // stream in a service that is shutting down.
	        sendStop = true;
	        stopPlayer();
	        try {                    
	            if (telephonyManager != null) {
	            	telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
	               
	            }
	            callListener = null;
	        } catch (Exception e) {
				e.printStackTrace();
			}   
	        super.onDestroy();
	        // Cleared here so that later playerException callbacks no longer schedule retries.
	        isRunning  = false;

	        try {
                if(wakeLock != null)
                	wakeLock.release();

                wakeLock=null;
                log("stop wakelock");
            } catch (Exception e) {
				
				e.printStackTrace();
			}
            // Saves the channel list when the service ends.
            RadioList.getInstance().save();
            hideNotification(1);
	    }
	 
	 /**
	  * Cancels any pending retry first, so a stop during the 2 s wait after an error is final.
	  * Callers set sendStop beforehand to decide how playerStopped reacts.
	  */
	 private void stopPlayer() {
	        handler.removeCallbacks(retry);
	        retry = null;
	        hideNotification(1);
	        if(multiPlayer!=null)
	        {
	        	multiPlayer.stop();
	        	multiPlayer=null;
	        }
	    }
	 
	 /**
	  * Switching happens in two steps. If a player exists, it is only stopped, with sendStop
	  * false. Its playerStopped callback then calls startPlayer again, finds multiPlayer null and
	  * opens the new stream. Requires currentChannel to be non-null. Buffer sizes come from
	  * preferences, 1500 and 700 by default.
	  */
	 private void startPlayer() {
		 
	        log("startPlayer");
	        pausedForDial=false;
	        try {
	        	
	        	if(multiPlayer!=null)
				{
	        		sendStop = false;
					multiPlayer.stop();
					multiPlayer=null;
				}
	        	else
	        	{
	        		multiPlayer = new MultiPlayer(this, settings.getInt("audio_buffer", 1500), settings.getInt("decode_buffer", 700));
	            	Intent intent = new Intent("com.garrorel.radio.EVENT_START_CONNECTING");
	            	intent.putExtra("channelId", currentChannel.id);
	            	intent.putExtra("radioTitle", currentTitle);
	            	sendBroadcast(intent);
	            	// Runs asynchronously: success arrives through playerStarted, failure through
	            	// playerException.
	            	multiPlayer.playAsync(currentChannel.getStream(currentQuality));
	            	
	        	}
	            
	        } catch (Exception e) {
				e.printStackTrace();
			}                
	    }
	 
	 @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {	
	        log("onStartCommand " + intent);
	        // A null intent arrives when the system restarts this sticky service. The service then
	        // stays only if something is playing or recording.
	        if (intent != null && intent.getAction()!=null)
	        	handleMessage(intent);
	        else {
	        	if(!isPlaying()) {
	        		stopSelf();
	        		return START_NOT_STICKY;
	        	}
	        }
	        return START_STICKY;
	    }

	 
	 /**
	  * Requires currentChannel. The text is the channel title followed by the song info in
	  * brackets, so "Rock" and "A - B" give "Rock [A - B]". The large icon is the channel image
	  * from the image loader's disk cache, prepared by BlurImageProcessor. Id 1 gets prev, stop
	  * and next buttons; id 2 gets a running chronometer.
	  */
	 private void showNotification(int notificationId,String songInfo)
	    {
	        if(songInfo==null) songInfo="";
	        CharSequence text =currentChannel.title + " ["+songInfo+"]";
	        
	        CharSequence contentTitle = getString(R.string.app_name);
	        CharSequence tickerText =currentTitle;
	        NotificationManagerCompat notificationManager =  NotificationManagerCompat.from(this);

	        Intent resultIntent = new Intent(this, RadioActivity.class);

	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	        stackBuilder.addParentStack(RadioActivity.class);
	        stackBuilder.addNextIntent(resultIntent);
	        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Intent stopIntent = new Intent(this, RadioService.class);

	        stopIntent.setAction("com.garrorel.radio.ACTION_STOP_PLAYBACK");        
	        stopIntent.setPackage(getPackageName());
	        
	        Intent nextIntent = new Intent(this, RadioService.class);

	        nextIntent.setAction("com.garrorel.radio.ACTION_PLAY_NEXT_STREAM");        
	        nextIntent.setPackage(getPackageName());
	        
	        Intent prevIntent = new Intent(this, RadioService.class);

	        prevIntent.setAction("com.garrorel.radio.ACTION_PLAY_PREV_STREAM");        
	        prevIntent.setPackage(getPackageName());
	     
	        // All three share request code 0 but carry different actions, so they stay separate
	        // pending intents and do not replace each other.
	        PendingIntent prevPIntent = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        PendingIntent nextPIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        PendingIntent stopPIntent= PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
	        Bitmap mIcon=BitmapFactory.decodeFile(MyApp.getImageLoader().getDiskCache().get(currentChannel.imageUrl).getPath());
	        
	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
	        
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_stat_stop,getString(R.string.copy),stopPIntent).build();
            
	        mBuilder.setSmallIcon(R.drawable.status)
	                .setContentTitle(contentTitle).setContentText(text)
	                .setTicker(text)
	                .setWhen(0).setColor(getResources().getColor(R.color.colorAccent))
	                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
	                .setOngoing(true);

	        Resources res = getResources();
	        final int iconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
	        final int iconWidth=(int) res.getDimension(android.R.dimen.notification_large_icon_width);  
	        
	        if(mIcon!=null)
	        {
	        	mBuilder.setLargeIcon(BlurImageProcessor.prepareLargeIcon(this, mIcon, iconHeight, iconWidth));
	        }
	        
	        if(notificationId==1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
	        mBuilder.setWhen(System.currentTimeMillis())
            .addAction(R.drawable.ic_stat_prev,"", prevPIntent)
            .addAction(R.drawable.ic_stat_stop,"", stopPIntent)
            .addAction(R.drawable.ic_stat_next,"", nextPIntent);

	        if(notificationId==2)
	        {
	        	mBuilder.setUsesChronometer(true)
	        	        .setWhen(System.currentTimeMillis());
	        }
	        
	        
	        mBuilder.setContentIntent(resultPendingIntent);
			
	        Notification note = mBuilder.build();
	        
	        // Only id 1 makes the service foreground. In this code that first happens when a
	        // stream title arrives through playerReceiveSongTitle.
	        if(notificationId==1)
	        {
	        	startForeground(notificationId, note);
	        }
	        else
	        {
	        	notificationManager.notify(notificationId, note);
	        }
	        
	    }
	 
	 /**
	  * Id 1 goes through stopForegroundCompat, which also cancels it. Other ids are simply
	  * cancelled.
	  */
	 private void hideNotification(int notificationId) {
	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        if(notificationId==1) stopForegroundCompat(notificationId);
	        else mNotificationManager.cancel(notificationId);
	    }
	 
	 /**
	  * The failed player is stopped with sendStop set, so playerStopped does not restart it right
	  * away. Instead, a retry is posted to run 2000 ms later, unless a stop cancels it. After 150
	  * failures in a row (about 150 × 2 s = 5 minutes), the error toast is shown and playback is
	  * given up.
	  */
	 @Override
		public void playerException(Throwable t) {
		 	t.printStackTrace();
		 	if(isRunning)
		 	{
		 		System.out.println("player exception "+t);
		 		sendStop = true;
		 		stopPlayer();
			    if(connectionAttempts==150)
			    {
			    	showStreamError();
			    	isPlaying=false;
				    sendStopPlay();
				    if(!isPlaying()) stopSelf();
			    }
			    else
			    {
			    	connectionAttempts++;
			    	// The runnable is kept in retry so stopPlayer and callDetect can see and
			    	// cancel it. It clears retry itself before restarting.
			    	handler.postDelayed(retry = new Runnable() {          
		                @Override
		                public void run() {      
		                	retry = null;
		                	startPlayer();                                     
		                }
		            }, 2000);	
			    }
		 	}
		}
	 
	 /**
	  * Resets the counter so the next attempt gets a fresh 150 retries. The toast is posted
	  * through handler, like the other toasts raised from callbacks.
	  */
	 private void showStreamError()
	    {
	    	connectionAttempts=0;    	
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                Toast.makeText(RadioService.this, R.string.network_error, Toast.LENGTH_SHORT).show();
	            }
	        });
	    }
	 
	 @Override
		public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
			
		}
	 
	 /**
	  * Saves the channel id with commit, so later play requests without an extra, as well as
	  * status and event broadcasts, use it. Also resets the failure count.
	  */
	 @Override
		public void playerStarted() {
			isPlaying=true;
	        sendStop = false;
	        settings.edit().putInt("channelId", currentChannel.id).commit();
	        sendStartPlay();
	        connectionAttempts = 0;
		}
	 
	 @Override
		public void playerStopped(int perf) {
			 isPlaying = false;    
		     // False means the stop was not requested, for example when startPlayer replaces the
		     // player, so the stream is started again.
		     if (!sendStop) {
		    	 startPlayer();
		     } else {
		    	 sendStopPlay();
		     }
		}

	 /**
	  * Stopping during a call, or during the wait for a retry, sets pausedForDial so that onIdle
	  * resumes. startPlayer clears the flag, so playback resumes only once.
	  */
	 private void callDetect()
		{
		    if(isPlaying || retry != null) 
		    {
		    	sendStop = true;
		    	pausedForDial=true;
		    	stopPlayer();
		    }
		}
		
		@Override
		public void onCall() {
			callDetect();
			
		}
		
		@Override
		public void onOffHook() {
			callDetect();
			
		}
		
		@Override
		public void onIdle() {
			// Resumes only playback that callDetect paused.
			if(pausedForDial) startPlayer();		
		}
		
		public void playerReceiveSongTitle(String songName) {
			  // An empty title is shown as " - ".
			  if(songName.length()==0) songName=" - ";
			  sendSongName(songName);
		      showNotification(1,songName);		
		}	
		
		@Override
		public void playerMetadata(String key, String value) {
			// Only the StreamTitle key, matched case-insensitively, is used; other metadata is
			// ignored.
			if(key!=null && key.equalsIgnoreCase("StreamTitle")) playerReceiveSongTitle(value);
		}
		
		 boolean headsetPlugged=false;
		 /**
		  * A state of 1 means plugged. An unplug stops playback only if a plug was seen since
		  * registration and the "stopIfUnplugged" preference (default true) allows it. The service
		  * then ends unless recording.
		  */
		 BroadcastReceiver headsetListener=new BroadcastReceiver() {
				 @Override
				 public void onReceive(Context context, Intent intent) {
		   		 	int state = intent.getIntExtra("state", 0);  
		   		 	if(state==1) 
		   		 	{
		   		 		String headphoneType = intent.getStringExtra("name");
		   		 		log("headset plugged "+headphoneType);
		   		 		headsetPlugged=true;
		   		 	}
		   		 	else
		   		 	{
		   		 		log("headset unplugged");
		   		 		if(headsetPlugged && settings.getBoolean("stopIfUnplugged", true))
		   		 		{
	   		 				sendStop = true;
	   		 				stopPlayer();
		   		 			if(!isRecording()) stopSelf();
		   		 		}		
		   		 		
		   		 	}	 		
				 }
			};
			  
			    /**
			     * Calls a reflected Service method on this service, logging failures instead of
			     * throwing them.
			     */
			    void invokeMethod(Method method,Object[] args) {
			        try {
			            method.invoke(this, args);
			        } catch (InvocationTargetException e) {
			            Log.w("ApiDemos", "Unable to invoke method", e);
			        } catch (IllegalAccessException e) {
			            Log.w("ApiDemos", "Unable to invoke method", e);
			        }
			    }

			    /**
			     * Cancels the notification, then leaves foreground with stopForeground(true),
			     * which also removes it. On platforms without that method, it calls
			     * setForeground(false).
			     */
			    void stopForegroundCompat(int id) {
			        // If we have the new stopForeground API, then use it.
			        mNM.cancel(id);
			        if (mStopForeground != null) {
			            mStopForegroundArgs[0] = Boolean.TRUE;
			            invokeMethod(mStopForeground,  mStopForegroundArgs);
			            return;
			        }

			        // Fall back on the old API.
			        mSetForegroundArgs[0] = Boolean.FALSE;
			        invokeMethod(mSetForeground,  mSetForegroundArgs);
			    }
			    
			    private static final Class<?>[] mSetForegroundSignature = new Class[] {
			        boolean.class};
			    private static final Class<?>[] mStartForegroundSignature = new Class[] {
			        int.class, Notification.class};
			    private static final Class<?>[] mStopForegroundSignature = new Class[] {
			        boolean.class};
			    private NotificationManager mNM;
			    private Method mSetForeground;
			    private Method mStartForeground;
			    private Method mStopForeground;
			    private final Object[] mSetForegroundArgs = new Object[1];
			    private final Object[] mStartForegroundArgs = new Object[2];
			    private final Object[] mStopForegroundArgs = new Object[1];
			    
			    /**
			     * Resolves startForeground and stopForeground by reflection, falling back to
			     * setForeground. If neither exists it throws, which makes onCreate fail.
			     */
			    void initForeground()
			    {
			        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			        try {
			            mStartForeground = getClass().getMethod("startForeground",mStartForegroundSignature);
			            mStopForeground = getClass().getMethod("stopForeground",mStopForegroundSignature);
			        } catch (NoSuchMethodException e) {
			            // Running on an older platform.
			            mStartForeground = mStopForeground = null;
			            try {
			                mSetForeground = getClass().getMethod("setForeground",mSetForegroundSignature);
			            } catch (NoSuchMethodException e2) {
			                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
			            }
			        }
			    }
}
