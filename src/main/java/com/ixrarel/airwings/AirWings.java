/*
 * Runs the game's single activity as the UI-thread bridge between the game code and Android. The
 * game draws on an AirWingsView surface and is driven through the AirWingsLib it exposes; game
 * code posts integer codes to awViewHandler and audioHandler, which switch layout panels, show
 * managed dialogs, build download progress rows and forward calls to CMQuabeLia or AirWingsAudio.
 * onCreate builds the three purchasable packs and hides ads if any is owned, then wires the
 * surface, dialogs, settings and audio. Purchase results arrive on purchasingHandler, which
 * updates the pack flags and rebuilds the upgrade buttons. Settings and button layout are kept in
 * a private fixed-layout file, and accelerometer readings are remapped to the current screen
 * rotation.
 */
package com.ixrarel.airwings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ixrarel.airwings.amazoninapp.AWAmazonObserver;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AirWings extends Activity implements SensorEventListener {

	public static final String TAG = "AirWings";
	
	/**
	 * Ids for the Activity managed-dialog calls showDialog and dismissDialog; onCreateDialog maps
	 * each id to a Dialog. They are a separate set from the DISPLAY_ message codes below, even
	 * where the numbers match.
	 */
	public static final int CREDITS_DIALOG = 0;
	public static final int PAUSE_DIALOG = 1;
	public static final int EDITBUTTONS_DIALOG = 2;
	public static final int SAVE_DIALOG = 3;
	public static final int LOAD_DIALOG = 4;
	public static final int UNLICENSED_DIALOG = 7;
	public static final int LICENSING_ERROR_DIALOG = 8;
	public static final int INTERNETCONNECTION_DIALOG = 9;
	public static final int MEMORY_DIALOG = 10;
	public static final int INTERNETCONNECTION3G_DIALOG = 11;
	public static final int SAVE_FAILED_DIALOG = 12;
	public static final int UPGRADE_DIALOG = 13;
	
	/**
	 * Values of msg.what for awViewHandler. Each DISPLAY_..._DIALOG code is turned into the
	 * matching dialog id above before showDialog is called. The values must stay distinct, because
	 * they are case labels in a single switch.
	 */
	public static final int DISPLAY_CREDITS_DIALOG = 0;
	public static final int DISPLAY_PAUSE_DIALOG = 1;
	public static final int DISPLAY_SAVE_DIALOG = 2;
	public static final int DISPLAY_EDITBUTTONS_DIALOG = 4;
	public static final int DISPLAY_LOAD_DIALOG = 3;
	public static final int DISPLAY_MAIN_VIEW = 7;
	public static final int DISPLAY_CHEAT_VIEW = 8;
	public static final int DISPLAY_SETTINGS_VIEW = 9;
	public static final int DISPLAY_QUABELIA_VIEW = 10;
	public static final int CLEARRESTORESTATE = 12;
	public static final int REMOVESPLASH = 13;
	public static final int UPDATEPROGRESSBAR = 14;
	public static final int DISPLAY_INTERNETCONNECTION_DIALOG = 15;
	public static final int DISPLAY_MEMORY_DIALOG = 16;
	public static final int DISPLAY_INTERNETCONNECTION3G_DIALOG = 17;
	public static final int DISPLAY_SAVE_FAILED_DIALOG = 18;
	public static final int DOWNLOAD_LEVEL3_DATA = 19;
	public static final int DISPLAY_UPGRADE_VIEW = 40;
	public static final int CLOSE_UPGRADE_VIEW = 41;
	public static final int DISPLAY_UPGRADE_DIALOG = 42;
	public final static int SHOW_QUABELIA_VIEW = 51;
	public final static int HIDE_QUABELIA_VIEW = 52;
	public static final int DISPLAY_LEADERBOARD_VIEW = 81;
	public static final int HIDE_LEADERBOARD_VIEW = 82;
	public final static int DO_QUABELIA_INIT = 163;
	public final static int FINISH_GAME = 164;
	public static final int DISPLAY_FRIENDMATCH_VIEW = 165;
	public static final int HIDE_FRIENDMATCH_VIEW = 166;
	public final static int POST_SCORE = 169;
	public static final int SHOWDOWNLOAD = 414;
	public static final int HIDEDOWNLOAD = 415;
	/**
	 * Values of msg.what for purchasingHandler. msg.obj carries the purchase id string of the item
	 * concerned.
	 */
	public static final int PURCHASECANCELLED = 113;
	public static final int PURCHASEFAILED = 114;
	public static final int PURCHASESUCCEED = 115;
	public static final int PURCHASERESTORE = 116;
	/**
	 * Holds the DISPLAY_ code of the panel last opened by a SwitchTo method. onPause and onKeyUp
	 * read it to decide whether the settings or cheat panel must be closed first. CloseUpgradeView
	 * does not reset it; closeUpgrade queues DISPLAY_MAIN_VIEW to do that.
	 */
	public int currView;
	private AirwingsDialogs AWDialogs = new AirwingsDialogs();
	private AirWingsSettings AWSettings = new AirWingsSettings();
	
	/**
	 * Stays null until the last step of onCreate. SwitchToMainView checks for null because
	 * onCreate calls it before this object exists.
	 */
	private CMQuabeLia cmQuabeLia = null;
	public CMQuabeLia getCMQuabeLia() {
		return cmQuabeLia;
	}
	
	/**
	 * Static, and assigned in onCreate; isWifiEnabled dereferences it, so it may only be called
	 * after onCreate has run.
	 */
	public static WifiManager wifiManager = null;
	public static boolean isWifiEnabled() {
	    return wifiManager.isWifiEnabled();
	}
	
	/**
	 * Set in onCreate to the running activity. The SHOWDOWNLOAD branch uses getInstance to get a
	 * context for its layout inflater.
	 */
	public static AirWings instance;
	public static AirWings getInstance() {
		return instance;
	}
	
	public static final String DB_INITIALIZED = "db_initialized";
	/**
	 * Created in onStart, only when supportInApp and doGoogleInApp are both true.
	 */
	private AirWingsPurchaseObserver mAirwingsPurchaseObserver;
	
	/**
	 * Null until onStart creates it. purchaseUpgrade dereferences it whenever doGoogleInApp is
	 * true.
	 */
	public BillingService mBillingService;
    public PurchaseDatabase mPurchaseDatabase;

    // name of the preference file
    public final static String PREFS_FILE="PrefsAirWings";
    public final static String PREFS_GS_EMAIL = "PrefsAirWingsGSEmail";
    public final static String PREFS_GS_PASSWORD = "PrefsAirWingsGSPassword";
    public final static String PREFS_GS_NICKNAME = "PrefsAirWingsGSNickName";
    
    /**
     * Preference keys, each passed to its PurchasableItem as the last constructor argument.
     */
    public final static String PREFS_UPGRADE_PLANE1 = "PrefsAirWingsPlane1";
    public final static String PREFS_UPGRADE_PLANE2 = "PrefsAirWingsPlane2";
    public final static String PREFS_UPGRADE_LEVEL1 = "PrefsAirWingsLevel1";
    
    /**
     * Passed as the second constructor argument when each pack is built in onCreate.
     */
    static final int PLANE_PACK1_IDENT = 101;
    static final int PLANE_PACK2_IDENT = 102;
    static final int LEVEL_PACK1_IDENT = 103;
    
    /**
     * Built in onCreate. purchasingHandler and setUpgradeButtons compare against and update these
     * three instances.
     */
    public PurchasableItem planePack1 = null;
    public PurchasableItem planePack2 = null;
    public PurchasableItem levelPack1 = null;
    
    private static final String TAGPP = "AW-QuabeLia";
    
    // amazon IAP
    private boolean doAmazonInApp = false;
    /**
     * These two flags choose the billing back ends independently; when both are true,
     * purchaseUpgrade sends each request to both.
     */
    private boolean doGoogleInApp = true;
    private AWAmazonObserver awAmazonObserver = null;
    
	/**
	 * Set to true in onKeyUp when Back is not consumed by any panel or by the game and falls
	 * through to the default handling.
	 */
	boolean dontSaveMenuState = false;
    
    /**
     * Guards DOWNLOAD_LEVEL3_DATA so that only one level download runs at a time. It is set when a
     * download attempt is made and cleared when any progress row reaches 100.
     */
    boolean attemptLevelDownload = false;
    Downloader AWDownloader = new Downloader();
    
    /**
     * Each code is checked in its own if block, and each block compares msg.obj with all three
     * pack ids. A matching pack has its flag set or cleared and shows a toast. An id that matches
     * no pack changes nothing, but the buttons are still rebuilt at the end.
     */
    private Handler purchasingHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	
            // The handler needs msg.obj to be a non-null String: equals is called on it, and the
            // cast fails on any other type.
            String itemId = (String) msg.obj;
            if(msg.what == PURCHASESUCCEED)
            {
            	if (itemId.equals(planePack1.getPurchaseID()))
            	{
            		planePack1.setPurchased(true);
            		Toast.makeText(AirWings.this, planePack1.getName() + " Purchased, Thank you", Toast.LENGTH_LONG).show();
            	}
            	if (itemId.equals(planePack2.getPurchaseID()))
            	{
            		planePack2.setPurchased(true);
            		Toast.makeText(AirWings.this, planePack2.getName() + " Purchased, Thank you", Toast.LENGTH_LONG).show();
            	}
            	if (itemId.equals(levelPack1.getPurchaseID()))
            	{
            		levelPack1.setPurchased(true);
            		Toast.makeText(AirWings.this, levelPack1.getName() + " Purchased, Thank you", Toast.LENGTH_LONG).show();
            	}
            }
            // A restore sets the same flag as a purchase and differs only in the toast text.
            if(msg.what == PURCHASERESTORE)
            {
            	if (itemId.equals(planePack1.getPurchaseID()))
            	{
            		planePack1.setPurchased(true);
            		Toast.makeText(AirWings.this, planePack1.getName() + " Restored, Thank you", Toast.LENGTH_LONG).show();
            	}
            	if (itemId.equals(planePack2.getPurchaseID()))
            	{
            		planePack2.setPurchased(true);
            		Toast.makeText(AirWings.this, planePack2.getName() + " Restored, Thank you", Toast.LENGTH_LONG).show();
            	}
            	if (itemId.equals(levelPack1.getPurchaseID()))
            	{
            		levelPack1.setPurchased(true);
            		Toast.makeText(AirWings.this, levelPack1.getName() + " Restored, Thank you", Toast.LENGTH_LONG).show();
            	}
            }
            // Failure and cancellation both clear the flag of the matching pack, so an earlier
            // true value is lost.
            if(msg.what == PURCHASEFAILED)
            {
            	if (itemId.equals(planePack1.getPurchaseID()))
            	{
            		planePack1.setPurchased(false);
            		Toast.makeText(AirWings.this, "Purchase of " + planePack1.getName() + " Failed, Please check your connection to Google Play.", Toast.LENGTH_LONG).show();
            	}
            	if (itemId.equals(planePack2.getPurchaseID()))
            	{
            		planePack2.setPurchased(false);
            		Toast.makeText(AirWings.this, "Purchase of " + planePack2.getName() + " Failed, Please check your connection to Google Play.", Toast.LENGTH_LONG).show();
            	}
            	if (itemId.equals(levelPack1.getPurchaseID()))
            	{
            		levelPack1.setPurchased(false);
            		Toast.makeText(AirWings.this, "Purchase of " + levelPack1.getName() + " Failed, Please check your connection to Google Play.", Toast.LENGTH_LONG).show();
            	}
            }
            if(msg.what == PURCHASECANCELLED)
            {
            	if (itemId.equals(planePack1.getPurchaseID()))
            	{
            		planePack1.setPurchased(false);
            		Toast.makeText(AirWings.this, "Purchase of " + planePack1.getName() + " Cancelled.", Toast.LENGTH_LONG).show();
            	}
            	if (itemId.equals(planePack2.getPurchaseID()))
            	{
            		planePack2.setPurchased(false);
            		Toast.makeText(AirWings.this, "Purchase of " + planePack2.getName() + " Cancelled.", Toast.LENGTH_LONG).show();
            	}
            	if (itemId.equals(levelPack1.getPurchaseID()))
            	{
            		levelPack1.setPurchased(false);
            		Toast.makeText(AirWings.this, "Purchase of " + levelPack1.getName() + " Cancelled.", Toast.LENGTH_LONG).show();
            	}
            }
            
            // The upgrade buttons are rebuilt after every message so that their labels and
            // listeners follow the flags just changed.
            setUpgradeButtons();
        }
    };
    
    /**
     * Passed as the second argument of requestPurchase in purchaseUpgrade; it starts as null.
     */
    public String mPayloadContents = null;
    
    private Set<String> mOwnedItems = new HashSet<String>();
    
    /**
     * Rows are appended in SHOWDOWNLOAD in the order of its file array, and UPDATEPROGRESSBAR
     * looks a row up by msg.arg2. Rows are never removed, so after one batch of 3 files and a
     * second batch of 2, the second batch sits at indexes 3 and 4.
     */
    private ArrayList<AWDownload> downloadViews = new ArrayList<AWDownload>();
    /* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {		           
		
		// Android requires window features to be requested before any content is set, so this runs
		// before setContentView and even before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);     
		wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		
		instance = this;
		
		// The rotation must be read before setSensorRotationDefaults, whose switch depends on
		// screenRot.
		screenRot = getWindowManager().getDefaultDisplay().getRotation();
		setSensorRotationDefaults();
		
		// Only the sensor is looked up here; the listener is registered in onWindowFocusChanged
		// and unregistered in onPause.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// The layout must be inflated before the findViewById lookups that follow, including the
		// one for the ad frame.
		setContentView(R.layout.main);
		
		// Each pack calls getPrefs as soon as it is built, so all three are set up before their
		// getPurchased values are read by the ad check just below.
		levelPack1 = new PurchasableItem(this, LEVEL_PACK1_IDENT, getString(R.string.upgradeDescLevelPack1), getString(R.string.upgradeInfoLevelPack1), "com.ixrarel.airwings.level1", getString(R.string.upgradeBtnLevelsPack1), PREFS_UPGRADE_LEVEL1);
		levelPack1.getPrefs();
		planePack1 = new PurchasableItem(this, PLANE_PACK1_IDENT, getString(R.string.upgradeDescPlanePack1), getString(R.string.upgradeInfoPlanePack1), "com.ixrarel.airwings.plane1", getString(R.string.upgradeBtnPlanePack1), PREFS_UPGRADE_PLANE1);
		planePack1.getPrefs();
		planePack2 = new PurchasableItem(this, PLANE_PACK2_IDENT, getString(R.string.upgradeDescPlanePack2), getString(R.string.upgradeInfoPlanePack2), "com.ixrarel.airwings.plane2", getString(R.string.upgradeBtnPlanePack2 ), PREFS_UPGRADE_PLANE2);
		planePack2.getPrefs();
		
		// Owning any one pack turns ads off for this launch; otherwise showAds keeps its initial
		// value of true.
		if (levelPack1.getPurchased() || planePack1.getPurchased() || planePack2.getPurchased())
		{
			showAds = false;
		}

		// ADMOB Ads
		// Create the adView
		if (showAds) {
			adView = new AdView(this, AdSize.SMART_BANNER, ADMOB_UNIT_ID);
			FrameLayout mainView = (FrameLayout)findViewById(R.id.mainViewFrame);
			// Add the ad
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);

			// If the frame is missing, the ad view is never attached and the refresh loop never
			// starts.
			if (mainView != null) {
				mainView.addView(adView, params);
				// Initiate a generic request to load it with an ad
				loadAdsContinuously();
			}
		}
		// END ADMOB code
		
		AWView = (AirWingsView)findViewById(R.id.glSurface);
        // The asset manager and activity are handed to the view before AirWingsViewInit, and AWLib
        // is read from the view only after that call.
        AWView.setAM(getAssets());
        AWView.setAirWingsActivity(this);
        AWView.AirWingsViewInit();
        AWLib = AWView.awLib;
        
        // This runs while cmQuabeLia is still null, so its hide calls are skipped on this first
        // switch.
        SwitchToMainView();
                
        // displayScale is 160 divided by the horizontal dpi; for example, an xdpi of 320 gives
        // 0.5.
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        scale = displayMetrics.density;
        displayScale = 160f/displayMetrics.xdpi;
        
        // The dialog and settings helpers receive the activity before their init calls, which
        // build views from it.
        AWDialogs.setAirWings(this);
        AWDialogs.initCreditsDialog();
        AWDialogs.initPauseDialog();
        AWDialogs.initEditButtonsDialog();
        AWDialogs.initMemoryRequirementsDialog();
        AWDialogs.initInternetConnectionDialog();
        AWDialogs.initInternetConnection3GDialog();
		AWDialogs.initSaveFailedDialog();
        
        AWSettings.setAirWings(this);
        AWSettings.initDoneButton();
        AWSettings.initSettingsSwitches();
        
		AWAudio.init(getResources(), this.getApplicationContext(), this);
        
        // Recorded once at creation and exposed through getStartTime.
        startTime = System.currentTimeMillis();
        System.gc();
        
        // Created last, because it receives both AWView and AWLib, which exist only after
        // AirWingsViewInit.
        cmQuabeLia = new CMQuabeLia(this, AWView, AWLib);
	}
	
	/**
	 * Exposes the purchase handler so that observers can post PURCHASE codes to it; onStart also
	 * passes it directly to AirWingsPurchaseObserver.
	 */
	public Handler getPurchasingHandler()
	{
		return purchasingHandler;
	}
	
	/**
	 * Requests an ad, then posts message 1 to adHandler with a delay of adRefreshDelay (30000 ms),
	 * whose handling calls this method again. The result is a reload every 30 s until onDestroy
	 * removes message 1. The handler is created only once, on the first call, which happens on the
	 * UI thread in onCreate.
	 */
	private void loadAdsContinuously() {
		adView.loadAd(new AdRequest());
		if (adHandler==null) {
			adHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					loadAdsContinuously();
				}
			};
		}
		adHandler.sendEmptyMessageDelayed(1, adRefreshDelay);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The sensor, GL view and audio are resumed here when the window gains focus, not in onResume.
	 * A null pointer anywhere in the view block is caught and printed, so audio still resumes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {	
			// Accelerometer
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			
			try {
				if (AWView != null) {
				    if (AWView.renderer != null) {
				            AWView.onResume();
				    }
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
			if (AWAudio != null) AWAudio.onResume();
		}
	}
	
	/**
	 * Each start registers fresh billing objects. The Google path runs only when both supportInApp
	 * and doGoogleInApp are true, and a toast reports when billing support cannot be confirmed.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(doAmazonInApp == true) {
			awAmazonObserver = new AWAmazonObserver(this);
			PurchasingManager.registerObserver(awAmazonObserver);
		}
		if (supportInApp && doGoogleInApp) {
			mAirwingsPurchaseObserver = new AirWingsPurchaseObserver(this, purchasingHandler);
			mBillingService = new BillingService();
	        mBillingService.setContext(this);
	        mPurchaseDatabase = new PurchaseDatabase(this);
	        ResponseHandler.register(mAirwingsPurchaseObserver);
	        if (!mBillingService.checkBillingSupported()) {
	            Toast.makeText(this, "Cannot connect", Toast.LENGTH_LONG).show();
	        }
		}
	}
	
	/**
	 * With Amazon billing on, every resume asks the Amazon purchasing service for the user id.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(doAmazonInApp == true) {
			PurchasingManager.initiateGetUserIdRequest();
		}
	}
    
	/**
	 * Stops the accelerometer first. An open settings panel is closed back to the main view, and
	 * each showing dialog is then dismissed. A showing no-internet, memory or save-failed dialog
	 * finishes the activity instead. Last, the surface is shut down and audio and GL rendering are
	 * paused. A null-pointer or illegal-state exception skips the remaining steps but is caught,
	 * so onPause still completes.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Accelerometer
		mSensorManager.unregisterListener(this);
		if(currView == DISPLAY_SETTINGS_VIEW) {
			awViewHandler.sendEmptyMessage(DISPLAY_MAIN_VIEW);
			AWLib.closeSettings();
		}

		try {
			if (AWDialogs.getCreditsDialog() != null) {
				if (AWDialogs.getCreditsDialog().isShowing()) {
					dismissDialog(CREDITS_DIALOG);
				}
			}
			if (AWDialogs.getPauseDialog() != null) {
				if (AWDialogs.getPauseDialog().isShowing()) {
					dismissDialog(PAUSE_DIALOG);
					AWLib.closePause(4);
				}
			}
			if (AWDialogs.getLoadDialog() != null) {
				if (AWDialogs.getLoadDialog().isShowing()) {
					dismissDialog(LOAD_DIALOG);
				}
			}
			if (AWDialogs.getEditButtonsDialog() != null) {
				if (AWDialogs.getEditButtonsDialog().isShowing()) {
					dismissDialog(EDITBUTTONS_DIALOG);
				}
			}
			// These dialogs end the activity rather than being dismissed.
			if (AWDialogs.getNoInternetConnectionDialog() != null) {
				if (AWDialogs.getNoInternetConnectionDialog().isShowing()) {
					finish();
				}
			}
			if (AWDialogs.getNotEnoughMemoryDialog() != null) {
				if (AWDialogs.getNotEnoughMemoryDialog().isShowing()) {
					finish();
				}
			}
			if (AWDialogs.getInternetConnection3GDialog() != null) {
				if (AWDialogs.getInternetConnection3GDialog().isShowing()) {
					dismissDialog(INTERNETCONNECTION3G_DIALOG);
				}
			}

			if (AWDialogs.getSaveFailedDialog() != null) {
				if (AWDialogs.getSaveFailedDialog().isShowing()) {
					finish();
				}
			}

			  // AirWingsShutdown runs before audio and the GL view are paused.
			  if (AWView != null) {
			      AWView.AirWingsShutdown();
			      if (AWAudio != null) AWAudio.onPause();
			      if (AWView.renderer != null) AWView.onPause();
			  }
		    
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
		System.gc();
	}
	
	@Override
	protected void onStop() {
		super.onStop();  
	}
	
	/**
	 * Releases QuabeLia, then stops the ad loop before destroying adView, so that no queued reload
	 * reaches a destroyed view. killApp then ends the whole process once super.onDestroy has run.
	 */
	@Override
	protected void onDestroy() {
		if (cmQuabeLia != null) {
			cmQuabeLia.onDestroy();
		}
		if (adHandler != null) {
			adHandler.removeMessages(1);
			adHandler = null;
		}
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		killApp();
	}
	
	/**
	 * Kills this app's own process. The System.exit call is reached only if killProcess returns
	 * before the process ends.
	 */
	public static void killApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Back is handled in this order: the settings panel returns to the main view and closes
	 * settings, the cheat panel returns to the main view, and otherwise the game's backPressed
	 * decides. If nothing consumes Back, dontSaveMenuState is set and the default Back handling
	 * runs. Menu goes to openMenu, and canceled key events skip all of this.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!event.isCanceled()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(currView == DISPLAY_SETTINGS_VIEW) {
					awViewHandler.sendEmptyMessage(DISPLAY_MAIN_VIEW);
					AWLib.closeSettings();
					return true;
				} else if(currView == DISPLAY_CHEAT_VIEW) {
					awViewHandler.sendEmptyMessage(DISPLAY_MAIN_VIEW);
					return true;
				} else if (AWLib.backPressed()) {
					return true;
				} else {
					dontSaveMenuState = true;
				}
				
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				if(AWLib.openMenu()) {
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Before a load or save dialog is shown again, its list adapter is refreshed so that the list
	 * shows the current slot data. The list views are looked up by the ids 20 and 21, which must
	 * match the ids given to them where these dialogs are built.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if(id == LOAD_DIALOG) {
			ListView saveListView = (ListView)dialog.findViewById(20);
			ArrayAdapter<String> LoadAdapter = (ArrayAdapter<String>) saveListView.getAdapter();
            LoadAdapter.notifyDataSetChanged();
		} else if(id == SAVE_DIALOG) {
			ListView saveListView = (ListView)dialog.findViewById(21);
			ArrayAdapter<String> saveAdapter = (ArrayAdapter<String>) saveListView.getAdapter();
            saveAdapter.notifyDataSetChanged();
		}
		// This super call goes to the framework's two-argument version directly, so the empty
		// override below is skipped on this path.
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Left empty; the three-argument override above does all dialog preparation and calls the
	 * framework's version itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		
	}
	/**
	 * A dialog is returned only while AWDialogs.isDialogOut is true, which each DISPLAY_ handler
	 * case sets before calling showDialog. The framework calls this once per id and reuses the
	 * result afterwards, so the flag matters only at first creation. SAVE_DIALOG and any unknown
	 * id produce null.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog = null;
		if(AWDialogs.isDialogOut()) {
			switch (id) {
			case CREDITS_DIALOG:
				if (AWDialogs.getCreditsDialog() != null) dialog = AWDialogs.getCreditsDialog();
		        break;
			case PAUSE_DIALOG:
				if (AWDialogs.getPauseDialog() != null) dialog = AWDialogs.getPauseDialog();
		        break;
			case EDITBUTTONS_DIALOG:
				if (AWDialogs.getEditButtonsDialog() != null) dialog = AWDialogs.getEditButtonsDialog();
				break;
			case LOAD_DIALOG:
				if (AWDialogs.getLoadDialog() != null) dialog = AWDialogs.getLoadDialog();
				break;
			case UNLICENSED_DIALOG:
				// The buy button clears the dialog-out flag and opens the store listing for this
				// package name; quit finishes the activity. The dialog is not cancelable, so Back
				// cannot dismiss it.
				dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.unlicensed_dialog_title)
	            .setMessage(R.string.unlicensed_dialog_body)
	            .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	AWDialogs.setDialogOut(false);
	                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
	                            Uri.parse("http://market.android.com/details?id=" +
	                                    getPackageName()));
	                    startActivity(marketIntent);
	                }
	            })
	            .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    finish();
	                }
	            })
	            .setCancelable(false)
	            .create();
				break;
			// Offers only a quit button, and it cannot be canceled with Back.
			case LICENSING_ERROR_DIALOG:
				dialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.licenseerror_dialog_title)
            	.setMessage(R.string.licenseerror_dialog_body)
            	.setNeutralButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                    	finish();
                	}
            	})
            	.setCancelable(false)
            	.create();
				break;
			case INTERNETCONNECTION_DIALOG:
				if (AWDialogs.getNoInternetConnectionDialog() != null) dialog = AWDialogs.getNoInternetConnectionDialog();
				break;
			case MEMORY_DIALOG:
				if (AWDialogs.getNotEnoughMemoryDialog() != null) dialog = AWDialogs.getNotEnoughMemoryDialog();
				break;
			case INTERNETCONNECTION3G_DIALOG:
				if (AWDialogs.getInternetConnection3GDialog() != null) dialog = AWDialogs.getInternetConnection3GDialog();
				break;
			case SAVE_FAILED_DIALOG:
				if (AWDialogs.getSaveFailedDialog() != null) dialog = AWDialogs.getSaveFailedDialog();
				break;	
			case UPGRADE_DIALOG:
				if(AWDialogs.getUpgradeDialog() != null) dialog = AWDialogs.getUpgradeDialog();
				break;
			}
		}
		return dialog;
	}
	
	/**
	 * This hides the cheat, settings and cmQuabeLia views and shows the main view. The upgrade
	 * view is closed separately by CloseUpgradeView.
	 */
	public void SwitchToMainView() {
		LinearLayout linLayout = (LinearLayout)findViewById(R.id.cheatView);
		linLayout.setVisibility(View.GONE);
		linLayout = (LinearLayout)findViewById(R.id.settingsView);
		linLayout.setVisibility(View.GONE);
		// On the first call from onCreate this object does not exist yet.
		if (cmQuabeLia != null) {
			cmQuabeLia.hideQuabeLiaView();
			cmQuabeLia.hideQuabeLiaDashView();
		}
		linLayout = (LinearLayout)findViewById(R.id.mainView);
		linLayout.setVisibility(View.VISIBLE);
		currView = DISPLAY_MAIN_VIEW;
	}
	
	/**
	 * Hides only the main view; the settings panel is not touched.
	 */
	public void SwitchToCheatView() {
		LinearLayout linLayout = (LinearLayout)findViewById(R.id.cheatView);
		linLayout.setVisibility(View.VISIBLE);
		linLayout = (LinearLayout)findViewById(R.id.mainView);
		linLayout.setVisibility(View.GONE);
		currView = DISPLAY_CHEAT_VIEW;
	}
	
	/**
	 * The settings panel is shown over the main view without hiding it. Its switches are loaded
	 * from AWSettings before it is displayed.
	 */
	public void SwitchToSettingsView() {
		LinearLayout linLayout = (LinearLayout)findViewById(R.id.settingsView);
		linLayout.setVisibility(View.VISIBLE);
		AWSettings.setSettingsSettings();
		currView = DISPLAY_SETTINGS_VIEW;
	}
	
	/**
	 * The buttons are rebuilt each time the view opens, so their labels match the current purchase
	 * flags.
	 */
	public void SwitchToUpgradeView() {
		FrameLayout linLayout = (FrameLayout)findViewById(R.id.upgradeView);
		linLayout.setVisibility(View.VISIBLE);
		currView = DISPLAY_UPGRADE_VIEW;
		setUpgradeButtons();
	}
		
	/**
	 * Hides the upgrade view and tells the game the upgrade screen is done; currView is left
	 * unchanged.
	 */
	public void CloseUpgradeView() {
		FrameLayout linLayout = (FrameLayout)findViewById(R.id.upgradeView);
		linLayout.setVisibility(View.GONE);
		AWLib.doneUpgrade();
	}
	
	/**
	 * Called from a click in the layout. The main-view switch is queued, so it runs after
	 * CloseUpgradeView has returned.
	 */
	public void closeUpgrade(View v) {
		awViewHandler.sendEmptyMessage(DISPLAY_MAIN_VIEW);
		CloseUpgradeView();
	}

	/**
	 * The clicked button's tag holds its pack, as set in setUpgradeButtons. The pack is stored in
	 * purchasingItem so that the confirm button's purchaseUpgrade call acts on it. A later click
	 * replaces the stored pack before confirmation.
	 */
	public View.OnClickListener purchaseConfirmDialog = new View.OnClickListener() {
		public void onClick(View arg0) {
	        purchasingItem = (PurchasableItem)arg0.getTag();
	        if (purchasingItem != null) {
	        	// Finally, create the dialog
	            AlertDialog infoDialog = new AlertDialog.Builder(AirWings.this).setTitle("Confirm Purchase")
	                .setMessage(AirWings.this.getString(R.string.upgradeDialogMessage, purchasingItem.getName(), purchasingItem.getCost()))
	                .setPositiveButton(R.string.upgradeDialogConfirm,
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int whichButton) {
	                            	purchaseUpgrade();
	                            }
	            })
	            .setNegativeButton(R.string.upgradeDialogCancel,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            dialog.dismiss();
	                        }
	            }).create();
	            // Show the dialog
	            infoDialog.show();
	        }
		}
	};
	
	/**
	 * Used for buttons of packs already owned; it only shows the pack name in an OK dialog.
	 */
	public View.OnClickListener alreadyPurchasesDialog = new View.OnClickListener() {
		public void onClick(View arg0) {
	        PurchasableItem dataRes = (PurchasableItem)arg0.getTag();
	        if (dataRes != null) {
	        	// Finally, create the dialog
	            AlertDialog infoDialog = new AlertDialog.Builder(AirWings.this).setTitle("Already Purchased")
	                .setMessage(AirWings.this.getString(R.string.upgradeDialogPurchased, dataRes.getName()))
	                .setPositiveButton(R.string.upgradeDialogOk,
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int whichButton) {
	                                dialog.dismiss();
	                            }
	                        }).create();
	            // Show the dialog
	            infoDialog.show();
	        }
		}
	};
	
	/**
	 * Shows the pack description, with an empty title, for the info buttons.
	 */
	public View.OnClickListener showUpgradeInfoDialog = new View.OnClickListener() {
		public void onClick(View arg0) {
	        PurchasableItem infoRes = (PurchasableItem)arg0.getTag();
	        if (infoRes != null) {
	        	// Finally, create the dialog
	            AlertDialog infoDialog = new AlertDialog.Builder(AirWings.this).setTitle("")
	                .setMessage(infoRes.getDescription())
	                .setPositiveButton(R.string.upgradeDoneBtn,
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int whichButton) {
	                                dialog.dismiss();
	                            }
	                        }).create();
	            // Show the dialog
	            infoDialog.show();
	        }
		}
	};
	
	/**
	 * Runs when the upgrade view opens and after every purchase message. The three info buttons
	 * are not null-checked, so they must exist in the layout. Each purchase button gets its pack
	 * as a tag. An owned pack gets the purchased label and the already-purchased listener, an
	 * unowned pack gets its buy label and the confirm listener, and a missing pack disables its
	 * button.
	 */
	public void setUpgradeButtons()
	{
		Button infoPlanePack1 = (Button)findViewById(R.id.upgradeInfoBtnPlanePack1);
		infoPlanePack1.setTag(planePack1);
		infoPlanePack1.setOnClickListener(this.showUpgradeInfoDialog);
		Button infoPlanePack2 = (Button)findViewById(R.id.upgradeInfoBtnPlanePack2);
		infoPlanePack2.setTag(planePack2);
		infoPlanePack2.setOnClickListener(this.showUpgradeInfoDialog);
		Button infoLevelPack1 = (Button)findViewById(R.id.upgradeInfoBtnLevelPack1);
		infoLevelPack1.setTag(levelPack1);
		infoLevelPack1.setOnClickListener(this.showUpgradeInfoDialog);
		
		Button purchasePlane1 = (Button)findViewById(R.id.upgradeBtnPlanePack1);
		if(purchasePlane1 != null) {
			if(planePack1 != null) {
				purchasePlane1.setTag(planePack1);
				purchasePlane1.setEnabled(true);
				if(planePack1.getPurchased()) {
					purchasePlane1.setOnClickListener(this.alreadyPurchasesDialog);
					purchasePlane1.setText(R.string.upgradeBtnPurchased);
				} else {
					purchasePlane1.setOnClickListener(this.purchaseConfirmDialog);
					purchasePlane1.setText(R.string.upgradeBtnPlanePack1);
				}
			} else {
				purchasePlane1.setEnabled(false);
			}
		}
		
		Button purchasePlane2 = (Button)findViewById(R.id.upgradeBtnPlanePack2);
		if(purchasePlane2 != null) {
			if(planePack2 != null) {
				purchasePlane2.setTag(planePack2);
				purchasePlane2.setEnabled(true);
				if(planePack2.getPurchased()) {
					purchasePlane2.setOnClickListener(this.alreadyPurchasesDialog);
					purchasePlane2.setText(R.string.upgradeBtnPurchased);
				} else {
					purchasePlane2.setOnClickListener(this.purchaseConfirmDialog);
					purchasePlane2.setText(R.string.upgradeBtnPlanePack2);
				}
			} else {
				purchasePlane2.setEnabled(false);
			}
		}
		
		Button purchaseLevel1 = (Button)findViewById(R.id.upgradeBtnLevelsPack1);
		if(purchaseLevel1 != null) {
			if(levelPack1 != null) {
				purchaseLevel1.setTag(levelPack1);
				purchaseLevel1.setEnabled(true);
				if(levelPack1.getPurchased()) {
					purchaseLevel1.setOnClickListener(this.alreadyPurchasesDialog);
					purchaseLevel1.setText(R.string.upgradeBtnPurchased);
				} else {
					purchaseLevel1.setOnClickListener(this.purchaseConfirmDialog);
					purchaseLevel1.setText(R.string.upgradeBtnLevelsPack1);
				}
			} else {
				purchaseLevel1.setEnabled(false);
			}
		}
	}
	
	/**
	 * Set only by purchaseConfirmDialog; purchaseUpgrade requires it to be non-null.
	 */
	private PurchasableItem purchasingItem = null;
	/**
	 * The Google request runs only when doGoogleInApp is true, because && short-circuits; a false
	 * result from requestPurchase shows a toast and logs. The Amazon request is sent independently
	 * of the Google result.
	 */
	public void purchaseUpgrade()
	{
		Log.i("PURCHASE", "Purchasing " + purchasingItem.getName());
        if(doGoogleInApp && !mBillingService.requestPurchase(purchasingItem.getPurchaseID(), mPayloadContents))
        {
            Toast.makeText(this, "Purchase failed", Toast.LENGTH_LONG).show();
            Log.e("PURCHASE", "Purchasing failed for " + purchasingItem.getName());
        }
        if(doAmazonInApp == true) {
        	PurchasingManager.initiatePurchaseRequest(purchasingItem.getPurchaseID());
        }
      }
	
	public void removeSplash() {
		RelativeLayout relLayout = (RelativeLayout)findViewById(R.id.splashScreen);
		relLayout.setVisibility(View.GONE);
	}

	private float scale;
	private float displayScale;
	private DisplayMetrics displayMetrics;
	private long startTime = 0;

	/**
	 * Created when the activity is constructed on the main thread, so every case runs on the UI
	 * thread. The game side posts codes here instead of touching views itself.
	 */
	public Handler awViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			int arg1;
			switch (msg.what) {
			// arg2 is the row index in downloadViews and arg1 the percentage. For example, arg1=45
			// and arg2=0 shows row 0 as downloading at 45. Only exactly 100 marks the row done,
			// hides its bar and clears attemptLevelDownload so another level download may begin.
			case UPDATEPROGRESSBAR:
				int progressIndex = msg.arg2;
				AWDownload cur = downloadViews.get(progressIndex);
				cur.setProgress(msg.arg1);
				if (msg.arg1 == 100) {
					cur.setFileStatus("Done");
					cur.hideProgress();
					attemptLevelDownload = false;
				} else {
					cur.setFileStatus("Downloading");
					cur.showProgress();
				}
				break;
			// The dialog-out flag is set before each showDialog so that onCreateDialog returns the
			// prepared dialog rather than null.
			case DISPLAY_PAUSE_DIALOG:
				AWDialogs.setDialogOut(true);
				showDialog(PAUSE_DIALOG);
				break;
			case DISPLAY_CREDITS_DIALOG:
				AWDialogs.setDialogOut(true);
				showDialog(CREDITS_DIALOG);
				break;
			case DISPLAY_SAVE_DIALOG:
				AWDialogs.setDialogOut(true);
				showDialog(SAVE_DIALOG);
				break;
			case DISPLAY_LOAD_DIALOG:
				AWDialogs.setDialogOut(true);
				showDialog(LOAD_DIALOG);
				break;
			case DISPLAY_EDITBUTTONS_DIALOG:
				AWDialogs.setDialogOut(true);
				showDialog(EDITBUTTONS_DIALOG);
				break;
			case DISPLAY_MAIN_VIEW:
				SwitchToMainView();
				break;
			case DISPLAY_CHEAT_VIEW:
				SwitchToCheatView();
				break;
			case DISPLAY_SETTINGS_VIEW:
				SwitchToSettingsView();
				break;
			// This and the other QuabeLia cases dereference cmQuabeLia without a check, so they
			// need a message that arrives after onCreate has finished.
			case DISPLAY_QUABELIA_VIEW:
				arg1 = msg.arg1;
				cmQuabeLia.SwitchToQuabeLiaView(arg1);
				break;
			case DISPLAY_INTERNETCONNECTION_DIALOG:
			    AWDialogs.setDialogOut(true);
			    showDialog(INTERNETCONNECTION_DIALOG);
				break;
			case DISPLAY_MEMORY_DIALOG:
			    AWDialogs.setDialogOut(true);
			    showDialog(MEMORY_DIALOG);
				break;
			case DISPLAY_INTERNETCONNECTION3G_DIALOG:
				AWDialogs.setDialogOut(true);
				showDialog(INTERNETCONNECTION3G_DIALOG);
				break;
			case DISPLAY_SAVE_FAILED_DIALOG:
			    AWDialogs.setDialogOut(true);
			    showDialog(SAVE_FAILED_DIALOG);
				break;
			// Removing the splash also starts downloading all files through the downloader.
			case REMOVESPLASH:
				removeSplash();
				AWDownloader.downloadAll(AWView.awActivity);
				break;
			// arg1 is the level, used as an index into both stored-file arrays. If runDownloader
			// returns true, the progress panel is shown and the flag is set. If it returns false
			// and the level's files are stored, the break leaves the flag false. If it returns
			// false and nothing is stored, the flag is still set, which blocks further attempts
			// until some progress row reaches 100.
			case DOWNLOAD_LEVEL3_DATA:
				if (attemptLevelDownload == false) {
					int level = msg.arg1;
					if (AWDownloader.runDownloader(AWView.awActivity, level)) {
						LinearLayout ProgressTextAndView = (LinearLayout)findViewById(R.id.LoadingProgressBarAndText);
						ProgressTextAndView.setVisibility(View.VISIBLE);
					} else if (AWDownloader.filesStoredInternal[level] || AWDownloader.filesStoredExternal[level]) {
						// level files are already stored, no download attempt is made
						break;
					}
					attemptLevelDownload = true;
				}
				break;
			case DISPLAY_UPGRADE_VIEW:
				SwitchToUpgradeView();
				break;
			case CLOSE_UPGRADE_VIEW:
				CloseUpgradeView();
				break;
			case DISPLAY_UPGRADE_DIALOG:
				AWDialogs.setDialogOut(true);
			    showDialog(UPGRADE_DIALOG);
		        break;
			case SHOW_QUABELIA_VIEW:
				arg1 = msg.arg1;
				cmQuabeLia.ShowQuabeLiaView(arg1);
				break;
			case HIDE_QUABELIA_VIEW:
				cmQuabeLia.hideQuabeLiaView();
				break;
			case DISPLAY_LEADERBOARD_VIEW:
				cmQuabeLia.showLeaderBoard();
				break;
			case HIDE_LEADERBOARD_VIEW:
				cmQuabeLia.hideLeaderBoard();
				break;
			case DO_QUABELIA_INIT:
				cmQuabeLia.quabeLiaInitialize();
				break;
			case FINISH_GAME:
				cmQuabeLia.quabeLiaFinish();
				break;
			case DISPLAY_FRIENDMATCH_VIEW:
				cmQuabeLia.showFriendMatch();
				break;
			case HIDE_FRIENDMATCH_VIEW:
				cmQuabeLia.hideFriendMatch();
				break;
			// Logs the score and forwards arg1 to QuabeLia.
			case POST_SCORE:
				arg1 = msg.arg1;
				Log.w(TAGPP, String.format("AirWings Posting Score = %d", arg1));
				cmQuabeLia.quabeLiaPostScore(arg1);
				break;
			// msg.obj must be a String array of file names. The panel is made visible even when
			// the array is null. Each file gets one row named without ".jpg" (for example
			// "map.jpg" becomes "map") and marked as waiting. Rows join downloadViews in array
			// order, which is the index UPDATEPROGRESSBAR expects.
			case SHOWDOWNLOAD:
				LinearLayout ProgressTextAndView = (LinearLayout)findViewById(R.id.LoadingProgressBarAndText);
				if (ProgressTextAndView.getVisibility() != View.VISIBLE) ProgressTextAndView.setVisibility(View.VISIBLE);
				String[] files = (String[]) msg.obj;
				LayoutInflater inf = LayoutInflater.from(AirWings.getInstance());
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						String curFileName = files[i].replace(".jpg", "");
						AWDownload row = (AWDownload) inf.inflate(R.layout.download_file, null);
						if (row != null) {
							downloadViews.add(row);
							ProgressTextAndView.addView(row);
							row.setFileName(curFileName);
							row.setFileStatus("Waiting...");
						}
					}
				}
				break;
			// Only hides the panel; its rows stay in the panel and in downloadViews.
			case HIDEDOWNLOAD:
				LinearLayout ProgressTextAndView2 = (LinearLayout)findViewById(R.id.LoadingProgressBarAndText);
				if (ProgressTextAndView2.getVisibility() == View.VISIBLE) ProgressTextAndView2.setVisibility(View.GONE);
				break;
			default:
				Log.w("AirWings", "handler msg.what is an unknown case: " + String.valueOf(msg.what));
				break;
			} // End of switch statement
		}
	};
	
	/**
	 * Runs each audio call on the UI thread for the game code that posts here.
	 */
	public Handler audioHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// STARTSONG, ADJUSTVOLUME, PLAYSOUND2D, ADJUSTSFXVOLUME and STOPSOUND need a data
			// Bundle with the keys read below. The other codes ignore it.
			Bundle bundle = msg.peekData();
			
			switch (msg.what) {
			case AirWingsAudio.STARTSONG:
				AWAudio.startSong(bundle.getInt("songNum"), bundle.getBoolean("startPaused"), bundle.getFloat("volume"));
				break;
			case AirWingsAudio.ADJUSTVOLUME:
				AWAudio.adjustVolumeUI(bundle.getFloat("newVal"));
				break;
			case AirWingsAudio.STOPSONG:
				AWAudio.stopSong();
				break;
			case AirWingsAudio.PAUSESONG:
				AWAudio.pauseSong();
				break;
			case AirWingsAudio.RESUMESONG:
				AWAudio.resumeSong();
				break;
			case AirWingsAudio.PLAYSOUND2D:
				AWAudio.playSound2D( bundle.getInt("channel"),bundle.getInt("effectNum"), bundle.getFloat("leftVol"),bundle.getFloat("rightVol"),
						bundle.getFloat("pitch"), bundle.getFloat("gain"), bundle.getBoolean("loop"));
				break;
			case AirWingsAudio.ADJUSTSFXVOLUME:
				AWAudio.adjustSFXVolumeUI(bundle.getFloat("newVal"));
				break;
			case AirWingsAudio.STOPSOUND:
				AWAudio.stopSound( bundle.getInt("channel"));
				break;
			// Takes no bundle data; it only calls the audio helper's maintenance step.
			case AirWingsAudio.SOUNDMAINT:
				AWAudio.soundMaint();
				break;
			default:
				Log.w("AirWings", "audioHandler msg.what is an unknown case: " + String.valueOf(msg.what));
				break;
			} // End of switch statement
		}
	};
	
	/**
	 * The three cheat handlers are layout click targets. Each one queues a return to the main view
	 * and passes its own index, 0, 1 or 2, to closeCheat.
	 */
	public void cheatForest(View v)
	{
		awViewHandler.sendEmptyMessage(DISPLAY_MAIN_VIEW);
		AWLib.closeCheat(0);
	}
	
	public void cheatDesert(View v)
	{
		awViewHandler.sendEmptyMessage(DISPLAY_MAIN_VIEW);
		AWLib.closeCheat(1);
	}
	
	public void cheatSwamp(View v)
	{
		awViewHandler.sendEmptyMessage(DISPLAY_MAIN_VIEW);
		AWLib.closeCheat(2);
	}
	
	public void gameSpySignup(View v)
	{
    	// Opens the sign-up page in a browser through openWebPage, which shows a toast if no
    	// browser is found.
    	openWebPage("https://www.gamespyid.com");
		
	}
	
	/**
	 * Shares its body with gameSpyCancelGame: it tells the game to close the pause with 1, queues
	 * the main view and, once QuabeLia exists, cancels its game.
	 */
	public void gameSpyCancel(View v) {
        AWLib.closePause(1);
        awViewHandler.sendEmptyMessage(DISPLAY_MAIN_VIEW);
        if (cmQuabeLia != null) cmQuabeLia.onCancelGame();
	}
	
	public void gameSpyCancelGame(View v) {
        AWLib.closePause(1);
        awViewHandler.sendEmptyMessage(DISPLAY_MAIN_VIEW);
        if (cmQuabeLia != null) cmQuabeLia.onCancelGame();
	}
	
	public float getScale() {
		return this.scale;
	}
	
	/**
	 * Sends an ACTION_VIEW intent for the URL. When no activity can handle it, a short toast is
	 * shown instead of letting the exception propagate.
	 */
	public void openWebPage(String url) {
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    Uri u = Uri.parse(url);
	    i.setData(u);
	    try{
	        startActivity(i);
	    } catch (ActivityNotFoundException e) {
	        // Web page couldn't be opened.
	        Toast toast = Toast.makeText(getApplicationContext(), "Web browser not found.", Toast.LENGTH_SHORT);
	        toast.show();
	    }
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Twelve floats of on-screen button layout. They are saved by commitPreferences, restored by
	 * retrievePreferences and then handed to the game.
	 */
	public float[] buttonPositions = new float[12];
	
	/**
	 * Writes on a new thread so the caller does not wait for file I/O. The file is opened in
	 * private mode and fully rewritten with 67 bytes: 12 button floats (48 bytes), then the
	 * music-off byte, music volume, sfx-off byte, sfx volume, sensitivity and quality floats, and
	 * finally the vibration byte. retrievePreferences reads the same order.
	 */
	public void commitPreferences() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				// open to "rewrite" the preference file that stores buttons
				String FILENAME = "N2Data";
				FileOutputStream fos = null;
				try {
					fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
				} catch (FileNotFoundException fnfe) {
					fnfe.printStackTrace();
					return;
				}
				
				int currFloat;
				int currByteArrayPos = 0;
				// button floats, 3 flag bytes, 4 setting floats
				byte[] dataToWriteToFile = new byte[buttonPositions.length*4+3+4*4];
				
				// turn the button data from  the float[] containing position data
				for (int iter=0; iter < buttonPositions.length; iter++)
				{
					// Each float is stored as its IEEE bits, high byte first; for example, 1.0f
					// gives 0x3F800000 and is written as 3F 80 00 00.
					currFloat = Float.floatToIntBits(buttonPositions[iter]);
					dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 24);
					dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 16);
					dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 8);
					dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat);
				}
				
				// Flags take one byte each: 1 for true and 0 for false.
				if(AWSettings.musicOff)
					dataToWriteToFile[currByteArrayPos++] = 1;
				else
					dataToWriteToFile[currByteArrayPos++] = 0;
				currFloat = Float.floatToIntBits(AWSettings.musicVol);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 24);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 16);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 8);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat);
				if(AWSettings.sfxOff)
					dataToWriteToFile[currByteArrayPos++] = 1;
				else
					dataToWriteToFile[currByteArrayPos++] = 0;
				currFloat = Float.floatToIntBits(AWSettings.sfxVol);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 24);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 16);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 8);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat);
				currFloat = Float.floatToIntBits(AWSettings.sensitivityLevel);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 24);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 16);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 8);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat);
				currFloat = Float.floatToIntBits(AWSettings.qualityLevel);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 24);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 16);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat >> 8);
				dataToWriteToFile[currByteArrayPos++] = (byte)(currFloat);
				if(AWSettings.vibrationOn)
					dataToWriteToFile[currByteArrayPos++] = 1;
				else
					dataToWriteToFile[currByteArrayPos++] = 0;

				// A failed write is only printed, and the stream is closed in either case.
				try {
					fos.write(dataToWriteToFile);
				} catch (IOException IOe) {
					IOe.printStackTrace();
				}

				try {
					fos.close();
				} catch (IOException IOe) {
					IOe.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the calling thread. If the file does not exist, the current values are kept. The
	 * file is read with a single read of up to 67 bytes, so any bytes not filled stay zero and
	 * decode as 0.0 and false. Each value is stored in AWSettings and pushed to the game or audio
	 * as it is decoded, then all of them are pushed again after the file is closed.
	 */
	public void retrievePreferences() {
		String FILENAME = "N2Data";
		FileInputStream fis = null;
		try {
			fis = openFileInput(FILENAME);
		} catch (FileNotFoundException fnfe) {
			return; // file doesn't exist so use defaults as they are already
			// set
		}
		int currFloat;
		int currByteArrayPos = 0;
		byte[] dataToReadFromFile = new byte[buttonPositions.length * 4 + 3
				+ 4 * 4];

		try {
			fis.read(dataToReadFromFile, 0, dataToReadFromFile.length);
		} catch (IOException IOe) {
			IOe.printStackTrace();
			return;
		}

		for (int iter = 0; iter < buttonPositions.length; iter++) {
			// Masking with 0xff stops sign extension; without it, the byte 0x80 would become
			// 0xFFFFFF80 and corrupt the upper bits.
			currFloat = (dataToReadFromFile[currByteArrayPos++] & 0xff) << 24
					| (dataToReadFromFile[currByteArrayPos++] & 0xff) << 16
					| (dataToReadFromFile[currByteArrayPos++] & 0xff) << 8
					| (dataToReadFromFile[currByteArrayPos++] & 0xff);
			buttonPositions[iter] = Float.intBitsToFloat(currFloat);
		}
		// Only a byte of exactly 1 reads as true; any other value reads as false.
		if (dataToReadFromFile[currByteArrayPos++] == 1)
			AWSettings.musicOff = true; 
		else 
			AWSettings.musicOff = false;
		AWLib.musicSwitchAction(!AWSettings.musicOff);
		
		currFloat = (dataToReadFromFile[currByteArrayPos++] & 0xff) << 24
				| (dataToReadFromFile[currByteArrayPos++] & 0xff) << 16
				| (dataToReadFromFile[currByteArrayPos++] & 0xff) << 8
				| (dataToReadFromFile[currByteArrayPos++] & 0xff);
		AWSettings.musicVol = Float.intBitsToFloat(currFloat); 
		AWAudio.adjustVolume(AWSettings.musicVol);
		AWLib.musicSliderMoved(AWSettings.musicVol);
		if (dataToReadFromFile[currByteArrayPos++] == 1)
			AWSettings.sfxOff = true; 
		else 
			AWSettings.sfxOff = false;
		AWLib.sfxSwitchAction(!AWSettings.sfxOff);
		
		currFloat = (dataToReadFromFile[currByteArrayPos++] & 0xff) << 24
				| (dataToReadFromFile[currByteArrayPos++] & 0xff) << 16
				| (dataToReadFromFile[currByteArrayPos++] & 0xff) << 8
				| (dataToReadFromFile[currByteArrayPos++] & 0xff);
		AWSettings.sfxVol = Float.intBitsToFloat(currFloat); 
		AWAudio.adjustSFXVolume(AWSettings.sfxVol);
		currFloat = (dataToReadFromFile[currByteArrayPos++] & 0xff) << 24
				| (dataToReadFromFile[currByteArrayPos++] & 0xff) << 16
				| (dataToReadFromFile[currByteArrayPos++] & 0xff) << 8
				| (dataToReadFromFile[currByteArrayPos++] & 0xff);
		AWSettings.sensitivityLevel = Float.intBitsToFloat(currFloat); 
		AWLib.controlSensitivitySliderAction(AWSettings.sensitivityLevel);
		
		currFloat = (dataToReadFromFile[currByteArrayPos++] & 0xff) << 24
				| (dataToReadFromFile[currByteArrayPos++] & 0xff) << 16
				| (dataToReadFromFile[currByteArrayPos++] & 0xff) << 8
				| (dataToReadFromFile[currByteArrayPos++] & 0xff);
		AWSettings.qualityLevel = Float.intBitsToFloat(currFloat);
		
		if (dataToReadFromFile[currByteArrayPos++] == 1)
			AWSettings.vibrationOn = true; 
		else 
			AWSettings.vibrationOn = false;

		try {
			fis.close();
		} catch (IOException IOe) {
			IOe.printStackTrace();
		}
		// The final round resends every setting to the game, including the sfx slider and video
		// quality, which the decode steps above did not send, and then sends the button layout.
		AWLib.musicSwitchAction(!AWSettings.musicOff);
		AWLib.musicSliderMoved(AWSettings.musicVol);
		AWLib.sfxSwitchAction(!AWSettings.sfxOff);
		AWLib.sfxSliderAction(AWSettings.sfxVol);
		AWLib.controlSensitivitySliderAction(AWSettings.sensitivityLevel);
		AWLib.videoQualitySliderAction(AWSettings.qualityLevel);
		AWLib.setButtonPositions(buttonPositions);
	}
	
	/**
	 * Reads on a new thread from the file named "N2Game" plus the slot, so slot 2 reads "N2Game2".
	 * A missing file returns silently. Up to 36 bytes are read and passed with the slot to
	 * AWView.loadGame, which therefore runs on this worker thread.
	 */
	public void loadGame(final int i) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				/* open the saved game file for this slot */
				String FILENAME = "N2Game" + String.valueOf(i);
				FileInputStream fis = null;
				try {
					fis = openFileInput(FILENAME);
				} catch (FileNotFoundException fnfe) {
					return; /* no game found in that slot */
				}

				byte[] dataToReadFromFile = new byte[36];

				try {
					fis.read(dataToReadFromFile, 0, dataToReadFromFile.length);
				} catch (IOException IOe) {
					IOe.printStackTrace();
					return;
				}
				AWView.loadGame(i, dataToReadFromFile);
				try {
					fis.close();
				} catch (IOException IOe) {
					IOe.printStackTrace();
				}
			}
		}).start();
	}
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	
	/**
	 * The field defaults are overwritten by setSensorRotationDefaults during onCreate.
	 */
	int screenRot = 0;
	int xSensDir = 0;
	int ySensDir = 1;
	int zSensDir = 2;
	int reverseXSensSign = -1;
	int reverseYSensSign = -1;
	
	/**
	 * Both signs are reset to +1, then each rotation picks which event.values index feeds x and y
	 * and which of them is negated. ROTATION_0 maps x to values[1] negated and y to values[0].
	 * ROTATION_90 negates both and shares ROTATION_270's mapping of x to values[0] and y to
	 * values[1]. ROTATION_180 maps x to values[1] and y to values[0] negated. z always comes from
	 * values[2].
	 */
	public void setSensorRotationDefaults() {
		reverseXSensSign = 1;
		reverseYSensSign = 1;
		switch (screenRot) {
	      case Surface.ROTATION_0:
	    	  reverseXSensSign = -1;
	    	  xSensDir = 1;
	    	  ySensDir = 0;
	    	  zSensDir =  2;  	  
	          break;
	      case Surface.ROTATION_90:
	    	  reverseXSensSign = -1;
	    	  reverseYSensSign = -1;
	    	  // falls through to share the axis mapping of ROTATION_270
		  case Surface.ROTATION_270:
	    	  xSensDir = 0;
			  ySensDir = 1;
			  zSensDir =  2;  
			  break;
		  case Surface.ROTATION_180:
		      reverseYSensSign = -1;
		      xSensDir = 1;
			  ySensDir = 0;
			  zSensDir =  2;  
		      break;
	    }
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dividing by 9.81 m/s² turns the readings into units of g. For example, at ROTATION_0,
		// values[1]=4.905 gives xSens=-0.5, and a device lying flat with values[2]=9.81 gives
		// zSens=-1.0.
		AWView.xSens = reverseXSensSign * (float)(event.values[xSensDir] / 9.81);
		AWView.ySens = reverseYSensSign * (float)(event.values[ySensDir] / 9.81);
		AWView.zSens = -(float)(event.values[zSensDir] / 9.81);
		AWLib.updateAccelerate(AWView.xSens, AWView.ySens, AWView.zSens);
	}
	
	/**
	 * AWView and AWLib are assigned in onCreate. AWAudio is created with the activity but is
	 * initialised only in onCreate.
	 */
	AirWingsView AWView;
	AirWingsLib AWLib;
	AirWingsAudio AWAudio = new AirWingsAudio();
	
	private Handler adHandler = null;
    /**
     * The delay between ad reloads, in milliseconds: 30*1000 ms is 30 seconds.
     */
    private int adRefreshDelay = 30*1000;
    /**
     * Cleared in onCreate when any pack is owned, before the ad view would be created.
     */
    private boolean showAds = true;
    private boolean testAds = false;
    
    private String ADMOB_UNIT_ID = "YOUR_ADMOB_UNIT_ID";
    private AdView adView;
    
    /**
     * Gates the Google billing setup in onStart, together with doGoogleInApp.
     */
    private boolean supportInApp = true;
    private boolean upsellFocusLoss = false;
}
