/*
 * Runs the main screen of a streaming radio player. It shows the channel catalogue from the
 * RadioList singleton either as expandable genre groups or as a flat grid, and sends play, record
 * and quality requests to RadioHelper, whose RadioEventsListener callbacks update the play button,
 * record button and song line. Quality, view mode, favourite mode, country and timer state are
 * kept in the private "PCRadio" preferences held in status. Recording, quality switching, the
 * sleep timer and ad removal are gated by the Activator, which is fed by the Checkout billing flow
 * started in billingSetup. onCreate must set up billing, RadioHelper and the preferences before
 * bindUI, because the UI code reads all three.
 */
package com.garrorel.pcradiq;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crittercism.app.Crittercism;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.garrorel.pcradiq.adapters.ChannelsGroupAdapter;
import com.garrorel.pcradiq.adapters.ChannelsListAdapter;
import com.garrorel.pcradiq.data.RadioChannel;
import com.garrorel.pcradiq.data.RadioList;
import com.garrorel.pcradiq.popup.ActivatePopup;
import com.garrorel.pcradiq.popup.RatePopup;
import com.garrorel.pcradiq.popup.SettingsPopup;
import com.garrorel.pcradiq.service.RadioEventsListener;
import com.garrorel.pcradiq.service.RadioHelper;
import com.garrorel.pcradiq.utils.DownloadResult;
import com.garrorel.pcradiq.utils.FileDownloader;
import com.garrorel.pcradiq.utils.FileUtils;
import com.garrorel.pcradiq.utils.RequestCompleteListener;
import com.garrorel.pcradiq.utils.UpdateCompleteListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RadioActivity extends ActionBarActivity{

	//=================================================================================
	// some GLOBAL variables	
	public Activator				activator;			//  Activator class to manage activation
	/**
	 * Static, so it is shared by every instance. onResume sets it and onPause clears it, and the
	 * server-message and rate popups check it so that no dialog is built for an activity that is
	 * not in front.
	 */
	static boolean 					appOnScreen = false; // is app on screen?
		
	//=================================================================================	
	//=================================================================================
	// BUTTERKNIFE
	@InjectView(R.id.ivImage) ImageView ivImage;
	
	//=================================================================================
	protected final ActivityCheckout checkout = Checkout.forActivity(this, MyApp.get().getCheckout());

	// sleep timer durations in seconds
	private final int[] sleepTimerTimes = {900, 1200, 1800, 2700, 3600, 5400, 7200};

	RadioHelper 		  radioHelper;
	ChannelsGroupAdapter channelsGroupAdapter;	
	ChannelsListAdapter	 channelsListAdapter;
	Button				 btnPlay, btnRecord;
	ProgressDialog progressDialog;
	EditText			 etSearch;
	AudioManager audioManager;
	/**
	 * Keys read or written here include Quality (default 1), groupView, favoriteMode,
	 * currentCountryId, channelId, lastChannel, timer, updateChannels, lastUpdateTime,
	 * last_message and lastRemind.
	 */
	SharedPreferences status;
	Handler			 uiHandler = new Handler();
	RadioList		 radioList;
	/**
	 * Set by playChannel or by onLastStatus. It stays null until one of them runs, and while it is
	 * null the play button, the record button and the media keys do nothing.
	 */
	RadioChannel	 currentChannel;
	String			 lastStreamUrl = "";
	boolean			 favoriteMode = false, groupView = true;
	/**
	 * Holds the stream URL reported by onStartRecording; onStopRecording resets it to empty.
	 */
	String			 recordingUrl = "";
	/**
	 * Current search text. An empty value means no filter; updateSearch pushes it into RadioList.
	 */
	String filterValue = "";
		
	
	
	
	Handler handler = new Handler();
	
	
	
	boolean	headsetPlugged = false;
	
	
	
	
	
	
	
	View.OnClickListener rateClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Opens Dependence.APP_URL through gotoSite, which only logs a failure.
			gotoSite(Dependence.APP_URL);
		}
	};
	
	
	int versionId = -1;
	String versionName = "", versionChanges = "";
	
	
	/**
	 * Id and text of the last parsed server message. The id stays -1 until parseMessageXml meets a
	 * message element, and it is compared with the stored last_message id.
	 */
	int messageId = -1;
	String message = "";

	
		/**
		 * Only the adapter of the visible view is notified. The hidden one is refreshed when
		 * setGroupView switches mode, because that method also calls this one. The title is
		 * rebuilt first so that a country change shows at once.
		 */
		public void updateAdapters(){
		
		updateAppTitle();
		
		if (groupView)
			channelsGroupAdapter.notifyDataSetChanged();
		else
			channelsListAdapter.notifyDataSetChanged();		
	}
	 
	
	// Google Play subscription button click handler
	View.OnClickListener btnBuyGoogleListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The positive button buys the yearly subscription sku and the negative button the
			// monthly one. FullCallback requires onNeutral, but no neutral button is set.
			new MaterialDialog.Builder(RadioActivity.this)
			.title(R.string.app_name)
			.content(R.string.select_subscription)
			.theme(Theme.LIGHT)
			.positiveText(R.string.subscription_year)
			.negativeText(R.string.subscription_month)
			.callback(new MaterialDialog.FullCallback() {
				@Override
				public void onPositive(MaterialDialog materialDialog) {
					purchase("year_radio_subscribe");
				}

				@Override
				public void onNegative(MaterialDialog materialDialog) {
					purchase("month_radio_subscribe");
				}

				@Override
				public void onNeutral(MaterialDialog dialog) {

				}
			})
			.show();
		}
	};
			
	
	//=================================================================================
	// button click handler goes to website to buy subscription
	View.OnClickListener btnBuySiteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			gotoSite("http://billing.example/minipage/index.htm");
		}
	};
	
	
		
	//=================================================================================
	// activate code input button click handler
	View.OnClickListener btnInputCodeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(RadioActivity.this);
			builder.setTitle(R.string.activate_dialog);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent because the AlertDialog supplies the container through
			// setView.
			View view = inflater.inflate(R.layout.code_input_edit, null);

			final EditText etCode = (EditText) view.findViewById(R.id.etCode);
			
			
			builder.setView(view);
			
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Leading and trailing whitespace is trimmed before the code goes to activate,
					// which sends it on a background thread.
					activate(etCode.getText().toString().trim());
				}
			});
			
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			
			builder.show();


		}
	};
	
	 
	   	
   //==================================================================== 
   //==================================================================== 
	//===================================================================
	// Activity callback event
	 
	 
	 @Override
	  public void onCreate(Bundle savedInstanceState) { 
		   super.onCreate(savedInstanceState);
		 	
		   Crittercism.init(getApplicationContext(), "");
	       setContentView(R.layout.main);
	       ButterKnife.inject(this);
	       
	       
	       Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	       if (toolbar != null) {
	             this.setSupportActionBar(toolbar);
	       }
	  
	       
	       // Singleton shared with the adapters and the updater thread, so it may already hold
	       // channels when this activity is created.
	       radioList = RadioList.getInstance();	
	       
	       
			
			// $ BILLING SETUP $//	
			billingSetup();
	       
	       
	       
			// $ ADMOB BANNER ADVIEW INIT $//
	       radioHelper = new RadioHelper(this, radioEventsListener);	
			// Must be found before checkBanner runs at the end of onCreate.
			adView = (AdView)this.findViewById(R.id.adView);
			 
			FileUtils.checkDir(Dependence.FILES_BASE_DIR+"test");
			 
			 
			setVolumeControlStream(AudioManager.STREAM_MUSIC);	
			audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			
			
			// Loaded before bindUI, which reads groupView from it and writes it back through
			// setGroupView.
			status = this.getSharedPreferences("PCRadio", MODE_PRIVATE);
			
			favoriteMode = status.getBoolean("favoriteMode", false);
			
			// The saved country is restored only when the list already holds channels.
			if (!radioList.isClear()){
				radioList.setCurrentCountryId(status.getInt("currentCountryId", -1));
				updateAppTitle();
			}
			
			radioList.showFavorite(favoriteMode);
			
			
			bindUI();		
			
			
			
			
			// setFavMode refreshes the adapters itself, and it drops back to normal mode if no
			// channel is marked as a favourite.
			if (favoriteMode)
				setFavMode(favoriteMode);
			else
				updateAdapters();
			
			
	    	// Launch extras choose the path. Message "off" closes the app when its stamped time is
	    	// under 1000 ms old (e.g. sent 300 ms ago), while an older "off" does nothing more.
	    	// "on" plays the stored channelId, and any other message does nothing. No message, or
	    	// no extras at all, starts the daily list check.
	    	if (getIntent().getExtras() != null){
				String message = getIntent().getExtras().getString("message");
				if (message != null){
					if (message.equalsIgnoreCase("off")){
						long time = getIntent().getExtras().getLong("time");
						long diff = System.currentTimeMillis() - time;
						
						if (diff < 1000)
						{
							// The timer flag is cleared before exit so that the timer dialog stops
							// offering to cancel an alarm that has already fired.
							status.edit().putBoolean("timer", false).commit();
							exitApp();
							// Returning skips the rest of onCreate, including the list check, the
							// server message and the banner, because the activity is finishing.
							return;
						}
					}
					else if (message.equalsIgnoreCase("on"))
						playChannel(radioList.getChannel(status.getInt("channelId", 0)));					
				}
				else
					startListUpdater(true);
			}
			else {
			
				startListUpdater(true);
			}
			
			TextView tvSong = (TextView)findViewById(R.id.tvSong);
			// The selected state is what lets a TextView with marquee ellipsizing scroll long song
			// titles; it is set once here.
			tvSong.setSelected(true);
			
	        // Starts with the main server; checkNewServerMessage retries once on the backup server
	        // if that fails.
	        checkNewServerMessage(true);
	        
	        
	        checkBanner();
		
	 }
	 
	 
	 
	 // Checks for a new server message, falls back to the second server on failure
	 private void checkNewServerMessage(final boolean useMainServer){
		// Any non-OK result from the main server triggers one retry on the backup server. A
		// failure on the backup ends quietly because useMainServer is then false. The query sends
		// the device language in lower case, e.g. lang=en.
		FileDownloader.getContentAsync((useMainServer ? "http://radio-main.example" : "http://radio-backup.example") + "/player/report/GetMessage.php", 
				 "lang="+Locale.getDefault().getLanguage().toLowerCase(), 
				 new RequestCompleteListener() {
					
					@Override
					public void onRequestComplete(String pResult, DownloadResult pDownloadResult) {
						if (pDownloadResult == DownloadResult.OK){
							parseMessageXml(pResult);													
						}
						else{
							if (useMainServer)
								checkNewServerMessage(false);
						}
						
					}
				});
	 }
	 
	 
	 
	 /**
	  * Expects a report root whose message child holds the id in attribute num and the text as its
	  * body. A dialog appears only for an id above the stored last_message. The id is saved only
	  * when OK is tapped, so an unacknowledged message comes back on the next launch.
	  */
	 protected void parseMessageXml(String pResult) {
			RootElement root = new RootElement("report");
			
			
			root.getChild("message").setTextElementListener(new TextElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					messageId = Integer.valueOf(attributes.getValue("num"));
				}
				
				@Override
				public void end(String body) {
					message = body.trim();							
				}
			});
			try {
				Xml.parse(pResult, root.getContentHandler());
				
				// With the default of -1, any message with id 0 or more counts as new on a fresh
				// install.
				int lastMessage = status.getInt("last_message", -1); 
				if (messageId > lastMessage){
					// The request callback may arrive off the main thread, so the dialog is built
					// through runOnUiThread and skipped when the activity is not on screen.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (appOnScreen){			
								AlertDialog.Builder builder = new AlertDialog.Builder(RadioActivity.this);
								builder.setTitle(R.string.system_message);
								builder.setMessage(message);
								
								builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										status.edit().putInt("last_message", messageId).commit();
										dialog.dismiss();
									}
								});
								
								builder.show();		
							}
						}
					});
				}
				
				
			} catch (SAXException e) {
				// Malformed XML is only logged, and no dialog is shown.
				e.printStackTrace();
			}
			
		}
	 
	 
	 
	 @Override
	 public void onResume() {
		    super.onResume();    
		    appOnScreen = true;
		    // Refreshes the visible list on every return to the foreground, e.g. after the updater
		    // thread has changed RadioList.
		    updateAdapters();	    
	 }
	 
		 
	@Override
	public void onStart() 
	{
		super.onStart();
		// Paired with unregister in onStop, so the RadioHelper registration follows the activity's
		// visible lifetime.
		radioHelper.register();
	}
	

	 
	//=================================================================================
	@Override
	public void onStop() {
		
		super.onStop();
			
		// RadioList state is saved every time the activity leaves the screen.
		radioList.save();
		radioHelper.unregister(); 
	
	}
	
	
	//=================================================================================
	// UI binding
	private void bindUI(){
		// Both adapters must exist before setGroupView below, which notifies one of them through
		// updateAdapters.
		channelsGroupAdapter = new ChannelsGroupAdapter(this);
		channelsListAdapter = new ChannelsListAdapter(this);
		
		ExpandableListView lvChannelsGroup = (ExpandableListView)findViewById(R.id.lvChannelsGroup);
		lvChannelsGroup.setAdapter(channelsGroupAdapter);
		lvChannelsGroup.setGroupIndicator(null);		
		
		lvChannelsGroup.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,long id) {
				// Returning false lets the list expand or collapse the group itself.
				return false;
			}
		});
		
		// The first genre is opened by default only in normal group mode with a non-empty list.
		if (!favoriteMode && !radioList.isClear() && groupView && !channelsGroupAdapter.isEmpty()){
			lvChannelsGroup.expandGroup(0);
		}	
		
		lvChannelsGroup.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				
				// Maps the group position to a genre id, then the child position into that genre's
				// channel list. This relies on the adapter showing genres and channels in the same
				// order as getGenres and getByGenre.
				playChannel(radioList.getByGenre(radioList.getGenres().get(groupPosition).id).get(childPosition));
				
				// Every channel tap also counts toward the rate reminder and the interstitial
				// click counter.
				checkRate();
				checkInterstitialAd();
				
				return true;
			}
		});
		
		
		
		GridView lvChannelsList = (GridView)findViewById(R.id.lvChannelsList);
		lvChannelsList.setAdapter(channelsListAdapter);
		
		lvChannelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {	
				// The grid position indexes RadioList.getList directly, so the grid adapter must
				// present that list in the same order.
				playChannel(radioList.getList().get(position));
							
				checkRate();
				checkInterstitialAd();
			}
		});
		
		
		
		// Restores the saved view mode, defaulting to group view; setGroupView then writes it
		// back.
		groupView = status.getBoolean("groupView", true);
		setGroupView(groupView);
		
		btnPlay = (Button)findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Replays currentChannel. Before any channel is chosen that value is null and
				// playChannel ignores it.
				playChannel(currentChannel);
			}
		});	
		
		// search
		etSearch = (EditText)findViewById(R.id.etSearch);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			  
			  	@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The Enter key (IME_NULL) and the next, done and search actions all apply the
					// filter. Returning true consumes every editor action, including the others.
					if( (actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE) || 
							(actionId == EditorInfo.IME_ACTION_SEARCH)  ){
						filterValue = etSearch.getText().toString().trim();
						updateSearch();					
					}
					return true;
				}
		});
		
		findViewById(R.id.btnFind).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				filterValue = etSearch.getText().toString().trim();
				updateSearch();					
			}
		});
		
		
		findViewById(R.id.btnSearchPanel).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Works as a toggle; hiding the panel also clears the filter.
				if (findViewById(R.id.llSearch).getVisibility() == View.VISIBLE)
					hideSearchPanel();
				else
					showSearchPanel();
			}
		});
		
		
		
		findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showSettings(v);
			}
		});
		
		findViewById(R.id.btnFavorites).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				setFavMode(!favoriteMode);
			}
		});
		
		
		findViewById(R.id.llSong).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				songClick();
			}
		});
		
		
		// showTimer shows the activation popup instead of the timer when the app is not activated.
		findViewById(R.id.btnTimer).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showTimer();
			}
		});
		
		
		// The quality chooser opens for everyone; activation is checked only when a level is
		// picked, in changeQuality.
		findViewById(R.id.btnQuality).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showQualityChooser();
			}
		});
		
		// YOUTUBE button
		findViewById(R.id.btnTube).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Uses whatever the song line shows, which may be the default text or the
				// connecting message rather than a song.
				String title = ((TextView)findViewById(R.id.tvSong)).getText().toString();
				youtubeSearch(title);
			}
		});
		
		btnRecord = (Button)findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				recordingClick();				
			}
		});
	}
	
	
	/**
	 * The incoming view is animated in, and the outgoing one is animated out only if it is
	 * currently visible. The chosen mode is then stored in groupView, the adapters refreshed and
	 * the mode persisted.
	 */
	private void setGroupView(boolean is) {
		View vList = findViewById(R.id.lvChannelsGroup);
		View vGrid = findViewById(R.id.lvChannelsList);
		
		Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.appear);
		Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.disappear);
		
		if (is){
			vList.startAnimation(anim1);
			vList.setVisibility(View.VISIBLE);
			
			if (vGrid.getVisibility() == View.VISIBLE){
				vGrid.startAnimation(anim2);
				vGrid.setVisibility(View.GONE);
			}
		}
		else {
			vGrid.startAnimation(anim1);
			vGrid.setVisibility(View.VISIBLE);
			
			if (vList.getVisibility() == View.VISIBLE){
				vList.startAnimation(anim2);
				vList.setVisibility(View.GONE);
			}	
		}
		
		groupView = is;
		updateAdapters();
		
		// commit writes synchronously, so the saved mode is on disk before this returns.
		status.edit().putBoolean("groupView", groupView).commit();
	}
	
	
	 
	 // shows the rate popup two days after the last reminder
	 @SuppressWarnings("deprecation")
	protected void checkRate() {
		// The default of 0 makes the first check pass at once, because the current time is far
		// more than 172800000 ms (2 × 24 × 3600 × 1000, two days) past zero. A stored -1 never
		// shows the popup.
		long lastRemind = status.getLong("lastRemind", 0);
		if (lastRemind != -1 && System.currentTimeMillis() - lastRemind >= 172800000){
			if (appOnScreen){
				// The popup is anchored to the root layout rlMain.
				new RatePopup(findViewById(R.id.rlMain),rateClick).show();
				
			}
		}	
	}

	 
	 
	protected void showCountryChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.country_chooser);
		
		// Entry 0 is the all-countries item, so dialog index n maps to country index n − 1, and
		// index 0 maps to -1, which updateAppTitle treats as no country filter.
		ArrayList<CharSequence> cc = new ArrayList<CharSequence>();
		cc.add(getString(R.string.all_countries));
		radioList.fillCountriesArray(cc);

		
		builder.setItems(cc.toArray(new CharSequence[cc.size()]), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		        
		    	// e.g. tapping the third entry (item 2) selects country 1; the same value is
		    	// stored as currentCountryId for onCreate.
		    	radioList.setCurrentCountryId(item - 1);
		    	updateAppTitle();
		    	status.edit().putInt("currentCountryId", (item - 1)).commit();
		    	
		    	// If the new country leaves no genres while favourites are shown, favourite mode
		    	// is turned off; otherwise the lists are simply refreshed.
		    	if (favoriteMode && radioList.getGenres().size() == 0)
		    		setFavMode(false);
		    	else
		    		updateAdapters();
		    	
		    }
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();	
		
	}


	
	
	protected void updateSearch(){
		
		// The search text is set before the refresh so the adapters read the filtered list. The
		// toast reports how many channels getList returns afterwards, and an empty filter shows no
		// toast, which also covers hideSearchPanel.
		radioList.setSearchText(filterValue);
		updateAdapters();
		if (!filterValue.equalsIgnoreCase("")){
			Toast.makeText(this, getString(R.string.finded)+" "+radioList.getList().size(), Toast.LENGTH_SHORT).show();			
		}		
	}
	
	
	
	
	
	
	
	//=================================================================================
	// recording button click
	
	protected void recordingClick() {
		// Recording needs activation; otherwise the activation popup appears, anchored to rlMain.
		if (!activator.isActivated())
			showActivateError();
		else
			startRecording(currentChannel);
	}
	
	
	//=================================================================================
	//common act error handler
	public void showActivateError(){
		showActivateDialog(findViewById(R.id.rlMain));
	}    
	
	
			
	protected void showQualityChooser() {		
		// The quality button is hidden here and shown again by hideQualityChooser, which runs both
		// when the chooser is toggled off and after a choice.
		LinearLayout l = (LinearLayout)findViewById(R.id.llQualityChooser);
		findViewById(R.id.btnQuality).setVisibility(View.GONE); 
		
		if (l.getVisibility() == View.VISIBLE)
			hideQualityChooser();
		else
		{
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.up_appear);
			l.startAnimation(anim);
			l.setVisibility(View.VISIBLE);
			
			
			// The listeners are rebound every time the chooser opens. Levels 0, 1 and 2 are low,
			// medium and high, matching updateQualityButton.
			findViewById(R.id.btnLow).setOnClickListener(new View.OnClickListener() {	
					@Override		public void onClick(View v) {	changeQuality(0); }		});
			
			findViewById(R.id.btnMed).setOnClickListener(new View.OnClickListener() {	
				@Override		public void onClick(View v) {	changeQuality(1); }		});
			
			findViewById(R.id.btnHi).setOnClickListener(new View.OnClickListener() {	
				@Override		public void onClick(View v) {	changeQuality(2); }		});
			
		}
	}
	
	
	
		
	/**
	 * Without activation the choice is dropped and the chooser closed. With activation the level
	 * is saved if it changed and the current channel restarts at that level.
	 */
	private void changeQuality(int i){
		if (!activator.isActivated())
		{
			showActivateError();
			hideQualityChooser();
		}
		else{
			updateQualityButton(i);
			
			if (status.getInt("Quality", 1) != i)
				status.edit().putInt("Quality", i).commit();
					
			hideQualityChooser();
			// Restarts currentChannel so the new level applies at once; this does nothing if no
			// channel has been played yet.
			playChannel(currentChannel);
		}	
	}
	
	
	
	
	/**
	 * Any value outside 0–2 leaves the button image unchanged.
	 */
	private void updateQualityButton(int i){
		switch (i){
			case 0: ((ImageButton)findViewById(R.id.btnQuality)).setImageResource(R.drawable.btn_low); 	break;				
			case 1: ((ImageButton)findViewById(R.id.btnQuality)).setImageResource(R.drawable.btn_med);  	break;
			case 2: ((ImageButton)findViewById(R.id.btnQuality)).setImageResource(R.drawable.btn_hi);   	break;
			default: break;
		}
	}
	
	
	//=================================================================================
	// hide quality chooser buttons
	
	private void hideQualityChooser(){
		LinearLayout l = (LinearLayout)findViewById(R.id.llQualityChooser);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.down_disappear);
		l.startAnimation(anim);
		// INVISIBLE keeps the chooser's space in the layout, and onKeyDown checks for VISIBLE to
		// decide whether Back should close it.
		l.setVisibility(View.INVISIBLE); 
	
		findViewById(R.id.btnQuality).setVisibility(View.VISIBLE); 
	}
	
	//=================================================================================
	// song title click
	
	protected void songClick() {
		// The title is read once when the dialog opens, so the chosen action uses that text even
		// if the song changes in the meantime.
		final String title = ((TextView)findViewById(R.id.tvSong)).getText().toString();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(R.string.what);		
		builder.setItems(R.array.song_menu, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		        // Item indexes follow the order of R.array.song_menu: web search, video search,
		        // copy.
		        switch (item) {
			        case 0:
			        	webSearchSong(title);
			        	break;
			        case 1:
			        	youtubeSearch(title);
			        	break;
			        case 2:
			        	copyToClipboard(title);
			        	break;
		        }
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	
	
	private void copyToClipboard(String txt){
		// This is the text-only ClipboardManager from android.text, filled with plain text through
		// setText.
		ClipboardManager cbm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		cbm.setText(txt);
		
		Toast.makeText(this, txt+" "+getString(R.string.copied), Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * With auto true and channels already loaded, the download is skipped when auto-update is off
	 * or the last success is under one day old (3600 × 24 × 1000 = 86400000 ms). A manual call or
	 * an empty list instead deletes the image directory and always downloads.
	 */
	private void startListUpdater(boolean auto){
		if (auto && radioList.getList().size() > 0){
						
			if (!status.getBoolean("updateChannels", true) || 
					(System.currentTimeMillis() - status.getLong("lastUpdateTime", 0)) < (3600L * 24 * 1000)){
				System.out.println("no need to update radio list");
				return;			
			}			
		}
		else		
			FileUtils.deleteFile(Dependence.IMAGES_BASE_DIR);
								
		// Not cancelable, so the user waits until the background thread dismisses it after its
		// attempts.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.updating));
		progressDialog.setCancelable(false);
      	
      	// The download runs off the main thread. The main server is tried first, and the backup
      	// only when downloadZip returns false.
      	new Thread(new Runnable() {
      		
			@Override
			public void run() {

				try {
					
					boolean isOK = radioList
							.downloadZip(
									"http://radio-main.example/player/listradio_zip/GetZipList.php",
									new UpdateCompleteListener() {

										@Override
										public void onUpdateComplete(
												boolean isSuccess) {
											// Only a successful update stamps lastUpdateTime, so a
											// failed one is tried again on the next automatic
											// check. updateUIList posts the adapter refresh to the
											// UI thread.
											if (isSuccess) {
												status.edit()
														.putLong(
																"lastUpdateTime",
																System.currentTimeMillis())
														.commit();
												updateUIList();
												return;
											}
										}
									});

					if (!isOK) {
						radioList
								.downloadZip(
										"http://radio-backup.example/player/listradio_zip/GetZipList.php",
										new UpdateCompleteListener() {

											@Override
											public void onUpdateComplete(
													boolean isSuccess) {
												if (isSuccess) {
													status.edit()
															.putLong(
																	"lastUpdateTime",
																	System.currentTimeMillis())
															.commit();
													updateUIList();
													return;
												}
											}
										});
					}
				} catch (Exception e) {
					// An exception in either attempt is logged, and the code still goes on to
					// dismiss the dialog.
					e.printStackTrace();
				}
						
				progressDialog.dismiss();
			}
		}).start();
		
		progressDialog.show();
	}	
	
	
	
	/**
	 * Entering favourite mode first checks that at least one channel in the current list is
	 * marked. If none is, the method calls itself with false to apply normal mode and shows a
	 * toast instead.
	 */
	protected void setFavMode(boolean is) {
		if (is)
		{
			boolean hasFav = false;
			for (RadioChannel ch : radioList.getList()){
				if (ch.favorite){
					hasFav = true;
					break;
				}
			}
			if (!hasFav){
				setFavMode(false);
				Toast.makeText(this, R.string.no_favs, Toast.LENGTH_SHORT).show();
				return;
			}
		}		
		
		favoriteMode = is;		
		if (is)
			((ImageView)findViewById(R.id.btnFavorites)).setImageResource(R.drawable.btn_fav_press);
		else
			((ImageView)findViewById(R.id.btnFavorites)).setImageResource(R.drawable.btn_fav);
      	
		// Persisted so that onCreate can restore the mode; RadioList is told the mode before the
		// adapters are refreshed.
		status.edit().putBoolean("favoriteMode", is).commit();
		radioList.showFavorite(favoriteMode);
		updateAdapters();
      	
	}	
	
	
	
	
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The banner is reloaded with a new request on every configuration change this activity
		// handles.
		checkBanner();	
	}
	
	
	   @Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.main_menu, menu);
		    return true;
		}
   
	   
	   
	   @Override
	   public boolean onPrepareOptionsMenu(Menu menu) {
		    // The activate entry is offered only while the app is not activated. The list-view and
		    // group-view entries each show only when their mode is not the current one.
		    if (activator.isActivated()){
				menu.findItem(R.id.item_activate).setVisible(false);
		    }
			else
				menu.findItem(R.id.item_activate).setVisible(true);
		    
		    menu.findItem(R.id.item_list_view).setVisible(groupView);
		    menu.findItem(R.id.item_group_view).setVisible(!groupView);
		    
		    menu.findItem(R.id.item_rate).setVisible(true);
		    
		    
		    return true;
		}
	   
	
	   


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res = true;
		
		// On devices from the one manufacturer checked, at Jelly Bean or older, the options menu
		// opens on key up; onKeyDown consumes the matching down event.
		if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0){
            openOptionsMenu();
        } else
            res = super.onKeyUp(keyCode, event);
		
		return res;
	}   
	   
   
	
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean res = true;
		 
		 // Returning true for the menu key on these devices stops the default down handling from
		 // acting as well.
		 if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0){
            // menu is opened in onKeyUp on these devices
         } else
        	 if (keyCode == KeyEvent.KEYCODE_BACK
        			 && event.getRepeatCount() == 0) {
        		 		 
        		 // Back first closes the search panel, then the quality chooser, and only then
        		 // reaches the default handling. Repeats from a held key skip this branch and end
        		 // in the default handling too.
        		 if (findViewById(R.id.llSearch).getVisibility() == View.VISIBLE)
        			 hideSearchPanel();        		 
        		 else 
        		 if (findViewById(R.id.llQualityChooser).getVisibility() == View.VISIBLE)
        			 hideQualityChooser();
        		 else
        			 res = super.onKeyDown(keyCode, event);
        		 
        	 }        	 
        	 else 
        	 if (currentChannel != null){
        		 
            	// Media keys act only once a channel is known. Next and previous replace
            	// currentChannel with the neighbour RadioList returns and play it.
            	if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT){
            		currentChannel = RadioList.getInstance().getNextChannel(currentChannel.id);
            		playChannel(currentChannel);
            	} else
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS){
                	currentChannel = RadioList.getInstance().getPrevChannel(currentChannel.id);
                	playChannel(currentChannel);
                } else            
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || 
                		keyCode == KeyEvent.KEYCODE_HEADSETHOOK){
                	// Play, pause, play/pause and the headset hook all map to playChannel on the
                	// current channel; what that does to a running stream is decided by
                	// RadioHelper.playStream.
                	playChannel(currentChannel);
                } else
                if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD){
                	// consumed without action
                }else
         		res = super.onKeyDown(keyCode, event);
            }      
			else
         		res = super.onKeyDown(keyCode, event);
		 
		 return res;
		 
	 }
	  
	  
	   
	   
	   
	   
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
		    // Unknown items return false so the framework can handle them.
		    boolean res = true;
		    
		    switch (item.getItemId()) {
	            case R.id.item_country:
	            	showCountryChooser();
	            	break;
	            case R.id.item_update:
	            	// A manual update passes auto as false, which forces the download and the
	            	// image-directory wipe.
	            	startListUpdater(false);
	            	break; 
	            	
	            case R.id.item_activate:
	            	// Anchored to btnPlay here, while the other activation prompts anchor to
	            	// rlMain.
	            	showActivateDialog(btnPlay);
	            	break;
	            	
	            case R.id.item_rate:
	            	gotoSite(Dependence.APP_URL);
	            	break;
	            	
	            case R.id.item_group_view:
	            	setGroupView(true);
	            	break;     
	            case R.id.item_list_view:
	            	setGroupView(false);
	            	break;     
	            	
	            case R.id.item_exit:
	            	exitApp();
	            	break;     	            	
	            	
	            default:
	            	res = false;
	            	break;
		    }
		    
		    return res;
	   }
  

	
	
	private void exitApp(){
		// Recording and playback in RadioHelper are stopped explicitly before finish, since
		// finishing the activity does not call these here.
		radioHelper.stopRecording();
		radioHelper.stopPlayback();		
		
		
		
		finish();
	}
	
	
	//=================================================================================
	// just shows activate dialog
	private void showActivateDialog(View v){
		new ActivatePopup(v, btnBuyGoogleListener, btnBuySiteListener, btnInputCodeListener).show();
	}

	
		
	//=================================================================================
	// activation procedure executor router
	protected void activate(final String code) {
	    // Indeterminate and not cancelable, so the user cannot act until the activation thread
	    // dismisses it.
	    final ProgressDialog dialog  = ProgressDialog.show(RadioActivity.this, getString(R.string.activate_wait_title), 
	    														getString(R.string.activate_wait_text), true, false);
	    
	    Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on a worker thread. The result is read with getStatus afterwards, so the
				// status must already be set when activate returns.
				activator.activate(code);
				
				dialog.dismiss();
				
				// Toasts need the UI thread; any status outside 0–2 shows nothing.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {					
						// 0 - ok, 1 - already activated, 2 - banned
						switch (activator.getStatus()){
						case 0:
							Toast.makeText(RadioActivity.this, R.string.activate_status_ok, Toast.LENGTH_LONG).show();
							break;
						case 1:
							Toast.makeText(RadioActivity.this, R.string.activate_status_already_activated, Toast.LENGTH_LONG).show();
							break;
						case 2:
							Toast.makeText(RadioActivity.this, R.string.activate_status_banned, Toast.LENGTH_LONG).show();
							break;
						}	
					}
				});				
			}
		});
	    
	    t.start();
	    
	}	
	
	
	private void startRecording(RadioChannel channel){

		if (channel != null){			
			DateFormat formatter = new SimpleDateFormat("ddMMyyyy_HH_mm");
			String stamp = formatter.format (new Date());		 
			// The file name is the cleaned title, an underscore, the day-month-year hour and
			// minute stamp, then .aac, e.g. a channel titled "A/B" gives A_B_ followed by the
			// stamp.
			String filename = Dependence.RECORDING_DIR+toFileName(currentChannel.title)+"_"+stamp+".aac"; 		
			
			FileUtils.checkDir(filename);
			
			radioHelper.recordStream(currentChannel.getStream(status.getInt("Quality", 1)), filename);
		}				
	}
	
	
	// keeps a channel title within a single file name
	private static String toFileName(String title){
		// A null title gives an empty name. Slashes, backslashes and NUL characters become
		// underscores, so the title cannot add path segments.
		if (title == null)
			return "";
		return title.replace('/', '_').replace('\\', '_').replace('\0', '_');
	}
	
	
	//=================================================================================
	// settings pop-up menu show
	protected void showSettings(View anchor) {
		new SettingsPopup(anchor).show();

	}
	
	
	
	//=================================================================================
	// timer menu
	protected void showTimer(){
		// The timer is a paid feature; without activation only the activation popup appears.
		if (!activator.isActivated())
			showActivateError();
		else
		{
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sleep_timer);
			builder.setItems(R.array.sleep_timer, new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int item) {
			        // The tapped index picks the delay from sleepTimerTimes.
			        setupOffAlarm(sleepTimerTimes[item]);
			    }
			});
			
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			// When a timer is already set, this second setNegativeButton replaces the plain cancel
			// above, so the same button also cancels the pending alarm.
			if (status.getBoolean("timer", false))
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {		
						cancelTimer();
						dialog.dismiss();
					}
				});
			
			builder.create().show();
		}
	}
	
	
	/**
	 * Cancel off timer
	 */
	protected void cancelTimer() {
	    // The target, request code 0 and extras match setupOffAlarm's, which is what lets
	    // AlarmManager.cancel find the pending alarm.
	    Intent intent = new Intent(this, AlarmReceiver.class);
	    intent.putExtra("message", "off");
	      
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	    alarmManager.cancel(pendingIntent);
	      
	    status.edit().putBoolean("timer", false).commit();
	    
	    
	    Toast.makeText(this, R.string.cancel_timer, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Setup off timer
	 * @param newTime delay in seconds
	 */
	protected void setupOffAlarm(int newTime) {		
		Calendar cal = Calendar.getInstance();
    	// The delay in seconds is added to now; e.g. 2700 fires 45 minutes later.
    	cal.add(Calendar.SECOND, newTime);
	      
	    Intent intent = new Intent(this, AlarmReceiver.class);
	    intent.putExtra("message", "off");
	      
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	    
	    alarmManager.cancel(pendingIntent); // очищаем до начала
	    // RTC_WAKEUP fires at that wall-clock time even if the device is asleep.
	    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);	      
	    
      
        status.edit().putBoolean("timer", true).commit();
        
		// Shows whole minutes, e.g. 5400 / 60 = 90.
		Toast.makeText(this, getString(R.string.set_timer)+" "+(newTime / 60)+" "+getString(R.string.minutes), Toast.LENGTH_SHORT).show();
	}
	

	
	//=================================================================================
	// open url in browser
	protected void gotoSite(String url) {
		try{
			 // A failure, such as no activity to open the URL, is only logged.
			 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}catch (Exception e){
			 e.printStackTrace();
		}
	}
	
	
	
	private void webSearchSong(String songName){
		 // "query" is the extra that web search handlers read. If no activity handles the intent,
		 // the exception is caught and an error toast is shown.
		 Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		   intent.putExtra("query", songName);
		   
		   try{
			   startActivity(intent);
		   }catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.search_error, Toast.LENGTH_SHORT).show();
			}
	}	
	
	
	private void youtubeSearch(String title){
		 Intent intent = new Intent(Intent.ACTION_SEARCH);
		   // Limited to the YouTube app package. Without that app, startActivity throws and the
		   // error toast appears.
		   intent.setPackage("com.google.android.youtube");
		   intent.putExtra("query", title);
		   
		   try{
			   startActivity(intent);
		   }catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.search_error, Toast.LENGTH_SHORT).show();
			}
	}	
	
			
	protected void showSearchPanel() {
		
		View v = findViewById(R.id.llSearch);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.left_appear);
		v.startAnimation(anim);
		v.setVisibility(View.VISIBLE);
		
	}
	
	
	protected void hideSearchPanel(){
		
		View v = findViewById(R.id.llSearch);
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.right_disappear);
		v.startAnimation(anim);
		v.setVisibility(View.GONE);
		
		// Closing the panel clears the filter so the full list comes back; updateSearch skips the
		// count toast for an empty filter.
		filterValue = "";
		updateSearch();
	}
	
	
		
	@Override
	public void onDestroy() {
		// The purchase flow is torn down before checkout stops, the reverse of billingSetup's
		// start-then-create order.
		checkout.destroyPurchaseFlow();
		checkout.stop();
	    super.onDestroy();
	}
	
	
	 @Override
	   public void onPause() {
	        super.onPause();
	        appOnScreen = false;
	    }
	   
	 
	 
	  
	 
	 
	 private void playChannel(RadioChannel r){
		 if (r != null){
			// Uses the saved level, defaulting to 1. Only levels 0 and 2 fall back to 1 when their
			// stream URL is empty; e.g. a saved 2 with an empty hiStreamUrl plays at 1 while the
			// stored preference stays 2.
			int quality = status.getInt("Quality", 1);
				
			// fall back to medium quality when the requested stream is missing
			switch (quality){
			case 0: if (r.lowStreamUrl.equalsIgnoreCase("")) quality = 1; break;				
			case 2:	if (r.hiStreamUrl.equalsIgnoreCase("")) quality = 1; break;
			default: break;
			}
			
			
			// The button shows the level actually played, which can differ from the saved one.
			updateQualityButton(quality);
			status.edit().putString("lastChannel", r.title).commit();
			// RadioHelper receives the station id and level rather than a URL, and currentChannel
			// changes only for a non-null channel.
			radioHelper.playStream(r.id, quality, r.title);
			currentChannel = r;
            ImageLoader.getInstance().displayImage(r.imageUrl, ivImage);
		 }
	 }
	 
	 	
	/**
	 * Called from the download thread's completion callback, so the refresh is posted to the UI
	 * thread.
	 */
	private void updateUIList(){
		runOnUiThread(new Runnable() {
	      	       
	      	        @Override
	      	        public void run() {
	      	        	updateAdapters();
	      	        }
	      	    });		
	}
	
	
	
	
	
	/**
	 * Null is ignored, and an empty title shows the default song text. Text equal to the current
	 * text, ignoring case, causes no setText.
	 */
	private void updateSongName(String title){
		
		if (title != null){
			TextView tvSong = ((TextView)findViewById(R.id.tvSong));
			
			if (tvSong.getText().toString().equalsIgnoreCase(title))
				return;
					
			if (title.length() < 1)
				((TextView)findViewById(R.id.tvSong)).setText(getString(R.string.default_song));
			else
				((TextView)findViewById(R.id.tvSong)).setText(title);
		}		
	}
	
	
	
	
	
	 private void updateAppTitle(){
		 // A selected country id of -1 means no filter, so the title becomes the app name followed
		 // by the all-countries label in parentheses; otherwise it shows the selected country.
		 getSupportActionBar().setTitle(getString(R.string.app_name)+" ("+(radioList.getSelectedCountryId() != -1 ? radioList.getSelectedCountry() : getString(R.string.all_countries)) +")");
	 }
	 
	 



	 //=======================================================================================
	 // events listener from Service
	 RadioEventsListener radioEventsListener = new RadioEventsListener() {
		
			@Override
			public void onStopRecording(String streamUrl, String filename,
					boolean byError) {
				// The record button goes back to its idle image whether recording stopped normally
				// or by error.
				recordingUrl = "";
				btnRecord.setBackgroundResource(R.drawable.btn_rec);
			}
			
			@Override
			public void onStopPlayback(int radioStationId, String title,
					boolean byError) {
				btnPlay.setBackgroundResource(R.drawable.btn_play);
				// Both adapters clear their playing flag with station 0, and the empty title
				// resets the song line to its default text.
				channelsListAdapter.setPlaying(false, 0);
				channelsGroupAdapter.setPlaying(false, 0);
				
				updateSongName("");
			}
			
			@Override
			public void onStartRecording(String streamUrl, String filename) {
				recordingUrl = streamUrl;				
				btnRecord.setBackgroundResource(R.drawable.btn_rec_active);
			}
			
			@Override
			public void onStartPlayback(int radioStationId, String title) {
				btnPlay.setBackgroundResource(R.drawable.btn_pause);
				// Both adapters track the playing station, so whichever view is shown later
				// highlights it.
				channelsListAdapter.setPlaying(true, radioStationId);
				channelsGroupAdapter.setPlaying(true, radioStationId);
			}
			
			@Override
			public void onSongInfo(int radioStationId, String title, String info) {
				updateSongName(info);
			}
			
			@Override
			public void onLastStatus(boolean isStreaming, boolean isRecording, int radioStationId,
					String title, String recordUrl, String filename, String songInfo) {
				
				// A full state snapshot: the buttons, the adapter highlights and currentChannel
				// are all rebuilt from it. When getChannel returns null, the logo is left as it
				// is.
				btnRecord.setSelected(isRecording);
				channelsListAdapter.setPlaying(isStreaming, radioStationId);
				channelsGroupAdapter.setPlaying(isStreaming, radioStationId);
				
				btnPlay.setBackgroundResource(isStreaming ? R.drawable.btn_pause : R.drawable.btn_play);
				
				currentChannel = radioList.getChannel(radioStationId);				
 
				if (currentChannel != null)
					ImageLoader.getInstance().displayImage(currentChannel.imageUrl, ivImage);
						
			}
			
			@Override
			public void onStartConnecting(int stationId, String stationName) {
				// The song line shows the connecting message until onSongInfo replaces it.
				updateSongName(getString(R.string.connecting_to_stream));
			}
		};
		
		 // end of events listener ========================================================================	


		
//  =================================================================================================
//  Ad banners
	private AdView adView;  		//ad banner block  

	
	
	/**
	 * Channel taps counted since the last interstitial was shown.
	 */
	int clickCount = 0;
	
	   /**
	    * Activated users are skipped entirely, so their taps are not counted.
	    */
	   public void checkInterstitialAd(){
			if (activator.isActivated())
				return;
				
			// The ad is created and starts loading on the first counted tap after any earlier ad
			// was shown.
			if (interstitial == null){
				// Create ad and begin loading ad
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(getString(R.string.ad_mediation_id));
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
			}	
			
			clickCount ++;

			// The ad shows on the eighth tap (count 8 > 7) if it has loaded. If not, counting goes
			// on and it shows on the first later tap after loading. Then the counter resets and
			// the instance is dropped so a fresh one loads.
			if (clickCount > 7 && interstitial.isLoaded()){
				clickCount = 0;
				
                interstitial.show();     
                interstitial = null;
            }
		}
	   
	   
	   private InterstitialAd interstitial;

	   
	   
	  //=================================================================================================
	 //BILLING CLASSES
     @Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 super.onActivityResult(requestCode, resultCode, data);
         // Results from the purchase screen must reach checkout for PurchaseListener to be called.
         checkout.onActivityResult(requestCode, resultCode, data);
     }
     
     
     
 	/**
 	 * Receives the results of the purchase flow created in billingSetup.
 	 */
 	private class PurchaseListener implements RequestListener<Purchase> {
 	        @Override
 	        public void onSuccess(Purchase purchase) {
 	            onPurchased();
 	        }
 	 
 	        private void onPurchased() {
 	            activator.updateInventory();
 	            
 	   		    Toast.makeText(RadioActivity.this, R.string.activate_complete, Toast.LENGTH_LONG).show();
 	   		       
 	        }
 	 
 	        @Override
 	        public void onError(int response, Exception e) {
 	            // An already-owned item counts as a success and reloads the inventory; all other
 	            // errors are ignored silently.
 	            if (response == ResponseCodes.ITEM_ALREADY_OWNED) {
 	                onPurchased();
 	            }
 	        }
    }	
     
     
 	Activator.ActivationChangeListener	activationChangeListener = new Activator.ActivationChangeListener() {
		
		@Override
		public void onActivationChanged(boolean isActivated) {
			// Paid channels are shown in the list only while activated, and the banner is shown or
			// hidden to match.
			radioList.setShowPayed(isActivated);
			checkBanner();
		}
	};	
     
  
//===========================================
 	private void billingSetup(){
		// Checkout is started and its purchase flow created before the Activator is built on it.
		checkout.start();
		checkout.createPurchaseFlow(new PurchaseListener());	
		
		activator = new Activator(checkout, activationChangeListener);
 	}
 
      
    
 	
 	
 	private void checkBanner(){
   	 // Each call for a non-activated user makes the banner visible and sends a new ad request.
   	 if (!activator.isActivated())
   	 {
              
            adView.setVisibility(View.VISIBLE);           
            AdRequest adRequest = new AdRequest.Builder().build();
   		 adView.loadAd(adRequest);		 
   	 }
   	 else 
   		 adView.setVisibility(View.GONE);
   	       
   	 
    }     
  
     
 
   private void purchase(final String sku) {
 	    // whenReady defers the request until billing is ready. "subs" marks the sku as a
 	    // subscription, and the result goes to the purchase flow created in billingSetup.
 	    checkout.whenReady(new Checkout.ListenerAdapter() {
 	        @Override
 	        public void onReady(BillingRequests requests) {
 	            requests.purchase("subs", sku, null, checkout.getPurchaseFlow());
 	        }
 	    });
 	}
	 	
   //==========================================
	   
}
