/*
 * Hosts the Unity player and bridges Unity script calls to Android services: in-app billing,
 * push-notification registration, link handling, dialogs, a blocking progress overlay, small token
 * files on external storage, clipboard and analytics forwarding. Results reach Unity through
 * UnityPlayer.UnitySendMessage, mostly to the "CommonObject" receiver. onCreate builds the helpers
 * and registers a close-all receiver that onDestroy unregisters, and onDestroy disposes billing,
 * so billing-backed methods assume the activity is between those two calls. Overlay and dialog
 * work is posted with runOnUiThread because the public methods may be called off the UI thread.
 */
package com.norlanex.senkiImperial;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.norlanex.senkiImperial.billing.Billing;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class WebMediatorActivity extends UnityPlayerActivity {
	/**
	 * Static, so the value outlives a single activity instance; empty means no push ID has been
	 * issued yet.
	 */
	static String RegistrationID = ""; 
	/**
	 * These three statics are returned by the getters below and reset together by
	 * ClearRemoteNotifications.
	 */
	static boolean	_HasRemoteNotifications = false;
	static String	_RemoteNotificationsWorldId = "";
	static String	_RemoteNotificationsSceneName = "";
	/**
	 * Non-null only while the server-registration task runs; onPostExecute clears it.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	/**
	 * Reference resolution used by getScale to fit a 480x320 game area inside the screen.
	 */
	public final float GAME_HEIGHT				= 320.f;
    public final float GAME_WIDTH				= 480.f;
	public final int GAME_BACKGROUND_COLOR		= Color.argb(0xFF, 0x27, 0x15, 0x22);
    protected final int BUTTON_BACK_HEIGHT = 30;

	FrameLayout mainLayout = null;
	Button returnButton = null;

    FrameLayout progressBackgroundLayout = null;
    ProgressBar progressBar = null;
    /**
     * Gates CloseIndicator: the overlay is hidden only while this is false.
     */
    boolean isShowWebIndicator = false;
    
    GoogleAnalyticsController googleAnalyticsController = null;
    
    GoogleConversionTrackingController googleConversionTrackingController = null;
    
    ClipBoardController clip = null;

	/** Billing Supportクラス */
	Billing billing = null;
    
	@Override
  protected void onNewIntent(Intent intent) {
		// Storing the new intent lets ProcessURLSchema, which reads getIntent, see the latest link
		// instead of the one that first launched the activity.
		super.onNewIntent(intent);
		this.setIntent(intent);
	}
	@Override
	public void onRestart()
	{
		super.onRestart();
		
		//----URLスキーム対応----//
		ProcessURLSchema();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(null == mainLayout)
        {
            mainLayout = new FrameLayout(this);
            addContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Alpha 1 of 255 gives a nearly invisible white layer over the Unity view.
        mainLayout.setBackgroundColor(Color.argb(1, 255, 255, 255));
        if(null == billing)
        {
        	billing = new Billing();
        	billing.setupBilling();
        }

		//----URLスキーム対応----//
		ProcessURLSchema();
		
		//----クリップボード対応----//
		if (null == clip)
		{
			clip = new ClipBoardController(this);
		}
                
        //----Google Analytics対応----//
        if(null == googleAnalyticsController)
		{
        	googleAnalyticsController = new GoogleAnalyticsController(this);
		}
        
		//----Google Conversion Tracking対応----//
		if(null == googleConversionTrackingController)
		{
        	googleConversionTrackingController = new GoogleConversionTrackingController(this);
		}
		
		//----プッシュ通知（GCM）対応----//
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		RegistrationID = GCMRegistrar.getRegistrationId(this);
		Log.d("GCM", "RegistrationID: " + RegistrationID);
		// An empty ID asks GCM to issue one; a present ID only needs the server-registered flag
		// set, which happens off the UI thread.
		if (RegistrationID.equals(""))
		{
			// IDの未発行。なのでIDの発行組み込み
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
		else
		{
			if (!GCMRegistrar.isRegisteredOnServer(this))
			{
				final Context activity = this;
				mRegisterTask = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						Log.d("GCM", "RegisteredOnServer regId=" + RegistrationID);
						GCMRegistrar.setRegisteredOnServer(activity, true);
						return null;
					}

					@Override
					protected void onPostExecute(Void result)
					{
						mRegisterTask = null;
					}
				};
				// The task only logs and sets the flag locally; no request is made to a server in
				// this code.
				mRegisterTask.execute(null, null, null);
			}
		}
		
		IntentFilter filter = new IntentFilter();
        // Any broadcast with this package-scoped action finishes the activity; onDestroy
        // unregisters it.
        filter.addAction(getPackageName() + ".CLOSE_ALL");
        registerReceiver(receiver, filter);
    }

	//----URLスキーム対応処理----//
	private void ProcessURLSchema()
	{
        final Intent intent = getIntent();
        final String action = intent.getAction();
        // Only VIEW intents carry links; any other action is ignored.
        if (Intent.ACTION_VIEW.equals(action)) {
        	intent.setAction(null); // a link is handled once, not again on each restart
        	final Uri uri = intent.getData();
        	if(null != uri) {
        		String unityobjectName = "CommonObject";
        		String unitymethodName = null, parameter = null;
	            // The three query keys are checked independently, so one link can send up to three
	            // messages in this fixed order: scene change, error, then key.
	            parameter = uri.getQueryParameter("schema_change_scene");
	            if(null != parameter)
	            {
	            	unitymethodName = "ChangeSceneBySchema";
	            	UnityPlayer.UnitySendMessage(unityobjectName, unitymethodName, parameter);
	            }
	            parameter = uri.getQueryParameter("rpcodererror");
	            if(null != parameter)
	            {
	            	unitymethodName = "HandleRpcoderError";
	            	UnityPlayer.UnitySendMessage(unityobjectName, unitymethodName, parameter);
	            }
	            parameter = uri.getQueryParameter("apkey");
	            if(null != parameter)
	            {
	                // Unlike the first two keys, this one goes to a different Unity receiver
	                // object.
	                unityobjectName = "AimingPlay";
	            	unitymethodName = "storeApKey";
	            	UnityPlayer.UnitySendMessage(unityobjectName, unitymethodName, parameter);
	            }
            }
        }
	}
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Paired with the registerReceiver in onCreate.
        unregisterReceiver(receiver);
        // HideProgressBar only posts its work, so the overlay is removed after this method
        // returns.
        HideProgressBar();
		GCMRegistrar.onDestroy(this);
		// From here billing is null, so billing-backed methods must not run after destruction.
		billing.dispose();
		billing = null;
		returnButton = null;
		progressBar = null;
		mainLayout = null;
        progressBackgroundLayout = null;
    }
	
	//----プッシュ通知（GCM）対応処理----//
	public String GetRegistrationID()
	{
		return RegistrationID;
	}
	
	public boolean HasRemoteNotifications()
	{
		return _HasRemoteNotifications;
	}
	
	public String RemoteNotificationsWorldId()
	{
		return _RemoteNotificationsWorldId;
	}
	
	public String RemoteNotificationsSceneName()
	{
		return _RemoteNotificationsSceneName;
	}

	public void ClearRemoteNotifications()
	{
		// Resets all three statics at once so the getters report no pending notification.
		_RemoteNotificationsWorldId = "";
		_RemoteNotificationsSceneName = "";
		_HasRemoteNotifications = false;
	}
	
    private boolean getExternalStorageAvailable() {
    	String state = Environment.getExternalStorageState();
    	// Read-only media still counts as available, which is enough for the read methods.
    	return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
    
    private boolean getExternalStorageWriteable() {
    	String state = Environment.getExternalStorageState();
    	// Writing needs full MOUNTED state; read-only media makes the write methods return false.
    	return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    private String getExternalStorageFile(String filename) {
    	// Builds <external storage root>/<package name>/<filename>; the package directory is
    	// created by the write methods.
    	return Environment.getExternalStorageDirectory().getPath() + "/" + getPackageName() + "/" + filename;
    }
    
	//----簡易ログイン対応処理----//
	public String ReadLoginToken()
	{
		String ret = "";
		Log.d("ReadLoginToken", "ReadLoginToken");
		// Returns "" when storage is unavailable, the file is missing or reading throws.
		if (getExternalStorageAvailable()) {
			String SDFile = getExternalStorageFile("lordofknights.dat");
			File file = new File(SDFile);
			if (file.exists()) {
				try (FileInputStream fis = new FileInputStream(file)) {
					InputStreamReader isr = new InputStreamReader(fis,
							"UTF-8");
					BufferedReader br = new BufferedReader(isr);
					// Only the first line is read; an empty file makes readLine return null, so
					// the method can return null rather than "".
					ret = br.readLine();
					br.close();
					isr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public boolean WriteLoginToken(final String loginToken)
	{
		boolean ret = false;
		// Logs the literal word, not the token value.
		Log.d("WriteLoginToken", "loginToken");
		if (getExternalStorageWriteable()) {
			String SDFile = getExternalStorageFile("lordofknights.dat");
			File file = new File(SDFile);
			// One mkdir suffices because the parent is a single package-named directory directly
			// under the storage root; its result is ignored and a failure surfaces as an exception
			// below.
			file.getParentFile().mkdir();
			try {
				// append=false replaces any earlier token; no newline is written, so
				// ReadLoginToken reads the whole value back when it has no line breaks.
				FileOutputStream fos = new FileOutputStream(file, false);
				OutputStreamWriter osw = new OutputStreamWriter(fos,
						"UTF-8");
				PrintWriter pw = new PrintWriter(osw);
				pw.append(loginToken);
				pw.close();
				osw.close();
				fos.close();
				// PrintWriter swallows I/O errors, so success is read from checkError; any
				// exception leaves ret false.
				ret = !pw.checkError();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	//----Apキー保存対応処理----//
	public String ReadApKey()
	{
		String ret = "";
		Log.d("ReadApKey", "ReadApKey");
		// Same first-line read as ReadLoginToken, on a separate file.
		if (getExternalStorageAvailable()) {
			String SDFile = getExternalStorageFile("apkey.dat");
			File file = new File(SDFile);
			if (file.exists()) {
				try (FileInputStream fis = new FileInputStream(file)) {
					InputStreamReader isr = new InputStreamReader(fis,
							"UTF-8");
					BufferedReader br = new BufferedReader(isr);
					ret = br.readLine();
					br.close();
					isr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public boolean WriteApKey(final String apkey)
	{
		boolean ret = false;
		Log.d("WriteApKey", "apkey");
		if (getExternalStorageWriteable()) {
			String SDFile = getExternalStorageFile("apkey.dat");
			File file = new File(SDFile);
			file.getParentFile().mkdir();
			try {
				// Overwrites the stored key; WriteApKey returns true only when the file opened and
				// the writer reported no error.
				FileOutputStream fos = new FileOutputStream(file, false);
				OutputStreamWriter osw = new OutputStreamWriter(fos,
						"UTF-8");
				PrintWriter pw = new PrintWriter(osw);
				pw.append(apkey);
				pw.close();
				osw.close();
				fos.close();
				ret = !pw.checkError();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		 //checking whether result comes from IAB

		if(!billing.handleActivityResult(requestCode, resultCode, data)){
			//if it doesn't so pass the result to the super class
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void requestBilling(final String productID) {
		// When billing setup has not finished, no purchase starts and Unity is told through
		// AndroidIABv3NotUsable with an empty argument.
		if(billing.isBillingHelperSetupDone()){
			billing.requestBilling(productID);
		}else{
			Log.d("IABv3", "!!IAB helper is not set up!!");
			UnityPlayer.UnitySendMessage("CommonObject", "AndroidIABv3NotUsable", "");
		}
	}
	public void consumePurchase(String purchaseData){
		// Unlike the other two billing calls, this one does not check setup first.
		billing.consumePurchase(purchaseData);
	}
	public void checkUnconsumedPurchases(){
		if(billing.isBillingHelperSetupDone()){
			billing.checkUnconsumedPurchases();
		}else{
			Log.d("IABv3", "!!IAB helper is not set up!!");
			UnityPlayer.UnitySendMessage("CommonObject", "AndroidIABv3NotUsable", "");
		}
	}

	public void ShowGameExitDialog(final String title, final String message, final String acceptBtnText, final String declineBtnText){
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(title, message, acceptBtnText, declineBtnText, true);
			}
		});
	}

	/**
	 * Single-button variant: passes null as the decline label and still finishes on accept.
	 */
	public void ShowGameExitDialog(final String title, final String message, final String closeBtnText){
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(title, message, closeBtnText, null, true);
			}
		});
	}

	/**
	 * Same dialog, but accept does not finish the activity.
	 */
	public void ShowReturnTitleDialog(final String title, final String message, final String acceptBtnText, final String declineBtnText){
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(title, message, acceptBtnText, declineBtnText, false);
			}
		});
	}

	/**
	 * Both buttons report to CommonObject.AndroidDialogCallBack with "yes" or "no"; isFinish
	 * decides whether accept also ends the activity.
	 */
	private void showDialog(final String title, final String message, final String acceptBtnText, final String declineBtnText, final boolean isFinish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
	    	               .setTitle(title)
	    		           .setCancelable(false)
	    	               .setPositiveButton(acceptBtnText,
	    	                       new DialogInterface.OnClickListener() {
	    	                           public void onClick(DialogInterface dialog, int id) {
	    	                        	   	String unityobjectName = "CommonObject";
	    	            	        		String unitymethodName = "AndroidDialogCallBack", parameter = "yes";
	    	            		            UnityPlayer.UnitySendMessage(unityobjectName, unitymethodName, parameter);
	    	    	                        if(isFinish) {
	    	            		            	// finish() runs before dismiss, and Unity is told
	    	            		            	// "yes" before the activity ends.
	    	            		            	finish();
	    	            		            }
	    	    	                        dialog.dismiss();
	    	                           }
	    	                       })
	    	               .setNegativeButton(declineBtnText,
	    	                       new DialogInterface.OnClickListener() {
	    	                           public void onClick(DialogInterface dialog, int id) {
	    	                        	   String unityobjectName = "CommonObject";
	    	            	        	   String unitymethodName = "AndroidDialogCallBack", parameter = "no";
	    	            	        	   UnityPlayer.UnitySendMessage(unityobjectName, unitymethodName, parameter);
	    	                               dialog.cancel();
	    	                               return;
	    	                           }
	    	                       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    /**
     * Must run on the UI thread because it adds views; ShowIndicator posts it there. The overlay
     * and spinner are built lazily, so repeated calls reuse them until HideProgressBar drops both.
     */
    public void ShowProgressBar(final boolean fadeBackground)
    {
        //background is transparent.
        if(null == progressBackgroundLayout)
        {
            progressBackgroundLayout = new FrameLayout(this);
            addContentView(progressBackgroundLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
            // The overlay fills the screen and consumes every touch, so the views beneath are
            // blocked while it shows.
            progressBackgroundLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// disabled click event for all view
					return true;
				}
            	
            });

        }
        if (null == progressBar)
        {
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
            progressBar.setFocusable(false);
            progressBackgroundLayout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
  
        // 69 << 24 is alpha 69 with zero RGB, a translucent black; it is never cleared, so it
        // lasts until the overlay is removed and rebuilt.
        if(fadeBackground) progressBackgroundLayout.setBackgroundColor(69 << 24);

        // Brings the overlay above views added after it, such as the Unity content.
        progressBackgroundLayout.bringToFront();
        progressBackgroundLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void HideProgressBar()
    {
        runOnUiThread (new Runnable() {

            public void run()
            {
                if(null != progressBackgroundLayout) {
                    progressBackgroundLayout.setVisibility (View.GONE);
                    ((ViewGroup) progressBackgroundLayout.getParent()).removeView(progressBackgroundLayout);
                }
                if(null != progressBar)
                    progressBar.setVisibility (View.GONE);

	                // Both references are dropped even if they were already null, so the next show
	                // always builds new views.
	                progressBackgroundLayout = null;
	                progressBar = null;
            }
        });
    }

    public void ShowIndicator()
    {
        // Resetting the flag here means a later CloseIndicator will hide the overlay.
        isShowWebIndicator = false;

        runOnUiThread (new Runnable() {

            public void run()
            {
                ShowProgressBar(false);
            }
        });
    }

    public void CloseIndicator()
    {
        // When the flag is set the overlay stays up and this call does nothing.
        if(!isShowWebIndicator)
        {
            HideProgressBar();
        }
    }
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	/**
	 * The argument is ignored; both overloads do the same as Dismiss.
	 */
	public void CloseWeb(int nClose)
	{
		Dismiss();
	}

	public void CloseWeb()
	{
        Dismiss();
    }

    public void ClearWebCache()
    {
        runOnUiThread (new Runnable() {

            public void run()
            {
                // The application context is used so the cleanup does not hold this activity.
                Utilities.ClearWebCache(getApplicationContext());
            }
        });
    }

    public boolean GetDialogAlertOption()
    {
        return Utilities.GetDialogAlertOption(this);
    }

    public void SetDialogAlertOption(final boolean enabled)
    {
        Utilities.SetDialogAlertOption(this, enabled);
    }

    @SuppressLint("NewApi")
	private float getScale() {
        float scaleG;
        int scrWidth;
        int scrHeight;

        Display display = getWindowManager().getDefaultDisplay();
        // getSize exists from HONEYCOMB_MR2 on; older devices use the deprecated width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            scrWidth = size.x;
            scrHeight = size.y;
        } else {
            scrWidth = display.getWidth();
            scrHeight = display.getHeight();
        }
        if (Utilities.isTabletDevice(this)) {
            Rect rect = new Rect();
            Window window = getWindow();
            // On tablets the visible display frame replaces the raw size, so system bars are left
            // out of the fit.
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            scrHeight = rect.height();
            scrWidth = rect.width();
        }

        // Picks the scale that fits 480x320 without overflow: on 1920x1080, 1080/320 = 3.375 gives
        // width 1620 <= 1920, so height decides; on 800x600, 600/320*480 = 900 > 800, so width
        // decides and the scale is 800/480 ≈ 1.67.
        if (scrHeight / GAME_HEIGHT * GAME_WIDTH <= scrWidth) {
            scaleG = scrHeight / GAME_HEIGHT;
        } else {
            scaleG = scrWidth / GAME_WIDTH;
        }

        return scaleG;
    }

	public void CopyClipboard(final String copyText) {
		// The clip helper is created in onCreate, so this works only after that has run.
		clip.CopyClipboard(copyText);
	}

	public void InitGoogleAnalytics(final String propertyID, final String appVersion) {
        // The analytics helper is created in onCreate; these forwarders add no checks of their
        // own.
        googleAnalyticsController.Init(propertyID, appVersion);
    }

    public void SendSceneNameToGoogleAnalytics(final String sceneName) {
    	googleAnalyticsController.SendSceneName(sceneName);
    }

	public void SetDryRunToGoogleAnalytics(boolean isDryRun) {
		googleAnalyticsController.SetDryRun(isDryRun);
	}
	
	public void InitGoogleConversionTracking(final String trackingId) {
		googleConversionTrackingController.Init(trackingId);
	}
	
	public void conversionReportToGoogleConversionTracking(String trackingId, String label, String value, boolean isRepeat) {
		googleConversionTrackingController.conversionReport(trackingId, label, value, isRepeat);
	}

	public void inAppPurchaseReportToGoogleConversionTracking(String productId, String value, boolean isRepeat) {
		googleConversionTrackingController.inAppPurchaseReport(productId, value, isRepeat);
	}

	public void remarketingReportToGoogleConversionTracking(String trackingId, String label, String name) {
		googleConversionTrackingController.remarketingReport(trackingId, label, name);
	}
	
	/**
	 * The four-argument overload goes to the custom remarketing report, not to remarketingReport.
	 */
	public void remarketingReportToGoogleConversionTracking(String trackingId, String label, String name, String version) {
		googleConversionTrackingController.remarketingReportCustom(trackingId, label, name, version);
	}
    
    void Dismiss()
    {
    	// The overlay is removed first; both steps are posted to the UI thread, so they run in
    	// this order.
    	HideProgressBar();
    	
    	this.runOnUiThread(new Runnable(){

            public void run() {
				if (returnButton != null) {
					// A hidden return button keeps its reference; only a visible one is hidden and
					// dropped.
					if (returnButton.getVisibility() == View.VISIBLE) {
						returnButton.setVisibility(View.GONE);
						returnButton = null;
					}
				}
            }
        });
    }
}
