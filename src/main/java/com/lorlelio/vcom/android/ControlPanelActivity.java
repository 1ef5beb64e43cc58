/*
 * Hosts the control panel fragment and serves as its listener, and owns the process-wide concerns
 * around it: wake and Wi-Fi locks, an ongoing status notification, the action bar menu, audio
 * routing and two countdown modes. onCreate detects the device type, starts audio routing,
 * installs a crash handler, reads the launch extras and adds the fragment. onResume takes the
 * locks and restarts the countdowns, onPause releases the wake lock and stops them, and onDestroy
 * releases the rest. Hardware keys and handset hook events become numeric state codes, which
 * keyEventControl sends to audio routing or the microphone. UpdateMenuItemVisibility recomputes
 * the menu from shared flags: selector assignment mode, restricted functionality, orientation and
 * fragment state.
 */
package com.lorlelio.vcom.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.audiochannel.AudioChannelManager;
import com.google.android.gms.maps.SupportMapFragment;
import com.gs.phone.api.call.BaseCallApi;
import com.gs.phone.listener.CallStatusListener;
import com.lorlelio.vcom.android.controlpanel.ControlPanelFragment;
import com.lorlelio.vcom.android.controlpanel.selectormodification.AddSelectorContainerFragment;
import com.lorlelio.vcom.android.controlpanel.selectormodification.AddSelectorPickerFragment;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientOptions;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.mt.device.LedManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment reaches this class through its listener interface (logging out, reorder mode
 * changes, add-selector fragments starting), and other classes reach it through the static inst
 * field.
 */
public class ControlPanelActivity extends FragmentActivity implements ControlPanelFragment.ControlPanelFragmentListener
{
	private static final String LOG_TAG = "ControlPanelActivity";

	/**
	 * Keys for the launch extras; setupDefaultActivity also passes KEY_APP_VERSION and
	 * KEY_USE_SPEAKERPHONE_ON_STARTUP on to the control panel fragment as arguments.
	 */
	public static final String KEY_APP_VERSION= "key_app_version";
	public static final String KEY_APP_BRANDING= "key_app_branding";
	public static final String KEY_USE_SPEAKERPHONE_ON_STARTUP = "key_speakerphone_on_startup";
	private static final String KEY_FRAGMENT_MODIFY_SELECTORS = "key_fragment_modify_selectors";

	private static final int TAB_POSITION_VCOM = 0;
	private static final int TAB_POSITION_MAP = 1;

	/**
	 * Length of the selector assignment countdown. With the 250 ms tick used by the runnables this
	 * is 60000 / 250 = 240 ticks before the mode ends by itself.
	 */
	public static final int DEFAULT_SPECIAL_MODE_TIMEOUT_IN_MS = 60000;

	private static boolean created = false;

	private Common.Branding mBranding = null;

	private Version mVersion = null;
	public Menu menu;

	private NotificationCompat.Builder mNotificationBuilder = null;
	private NotificationManager mNotificationManager = null;

	private boolean mSpeakerPhoneOn;		//boolean for loudspeaker
	/**
	 * Static, so one lock is shared by every instance of the activity; onResume creates and
	 * acquires a new one only while the field is null.
	 */
	private static WifiManager.WifiLock wifiLock = null;
	private static PowerManager.WakeLock wakeLock = null;

	/**
	 * Selector assignment mode. While true, most call-related menu actions are ignored, the
	 * editing items are shown and the special mode countdown runs.
	 */
	private boolean m_bSelectorAssignmentModeActive = false;
	private AddSelectorContainerFragment mAddSelectorContainerFragment = null;
	private AddSelectorPickerFragment mAddSelectorPickerFragment = null;

	private LedManager mLedManager;
	public boolean m_bWiredHeadsetConnected = false;
	public boolean m_bWiredHeadphonesConnected = false;
	public boolean m_bSpeakerphoneSpeakerMute = false;
	public boolean m_bTablet = false;
	public boolean m_bPhone = false;
	public boolean m_bGXV3275 = false;
	public boolean m_bGXV3370 = false;
	public boolean m_bComscreen = false;
	/**
	 * Counts taps on the home icon for the double tap that unlocks restricted functionality; a 500
	 * ms timer started on the first tap puts it back to zero.
	 */
	int m_iApplicationIconTapCount = 0;
	/**
	 * On device screens (m_bComscreen) this unlocks settings, statistics, logout and the Back and
	 * Menu key actions; the restricted countdown clears it again.
	 */
	public boolean m_bEnableRestrictedFunctionality = false;
	/**
	 * Static handler shared by every instance; onDestroy clears and nulls it, and
	 * InitiateRestrictedFunctionalityTimeoutTask creates a new one when it is null.
	 */
	private static Handler RestrictedModeTimeoutHandler = new Handler();
	/**
	 * Time left before restricted functionality locks again; each tick subtracts 250 ms.
	 */
	public int m_iRestrictedFunctionalityTimeoutTimeInMs = 0;
	private RestrictedModeTimeoutRunnable mRestrictedModeTimeoutRunnable = new RestrictedModeTimeoutRunnable(this);

	/**
	 * Time left in selector assignment mode; the runnable subtracts 250 ms per tick and
	 * ResetSpecialModeTimeoutTime refills it.
	 */
	public int m_iSpecialModeTimeoutTimeInMs = 0;
	private static Handler SpecialModeTimeoutHandler = new Handler();
	private SpecialModeTimeoutRunnable mSpecialModeTimeoutRunnable = new SpecialModeTimeoutRunnable(this);

	public static boolean forceLogout = false;

	/**
	 * onCreate installs this as the default handler for every thread. It logs out, releases the
	 * Wi-Fi lock and notifications, sets the next login to the recovery type, then starts the
	 * crash screen with a report of the platform version, device, client and server versions and
	 * the stack trace, and ends the process.
	 */
	private Thread.UncaughtExceptionHandler handleAppCrash = new Thread.UncaughtExceptionHandler()
	{
		public void uncaughtException(Thread thread, Throwable ex)
		{
			ex.printStackTrace();

			if (mFragmentControlPanel != null)
				mFragmentControlPanel.logout(false);

			cleanup();

			Login.nextLoginType = Common.LoginType.RECOVERY;

			// The report text is built in memory and handed to the crash activity as the "trace"
			// extra, so it does not depend on this process staying alive.
			StringWriter trace = new StringWriter();
			trace.append("Android version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" + "\n");
			trace.append("Device type: " + Build.MANUFACTURER + ", " + Build.PRODUCT + "\n");
			trace.append("Client Version: " + mVersion.getVersionString() + "\n");
			trace.append("Server Version: " + Version.getVersion(mVersion.getServerVersion()) + "\n\n");
			ex.printStackTrace(new PrintWriter(trace));

			Context context = getApplicationContext();
			Intent intent = new Intent(context, CrashNotificationActivity.class);
			intent.putExtra("trace", trace.toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// The process ends right after the start request, so no code from the failed state
			// runs on.
			System.exit(0);
		}
	};

	static String TAG = "ControlPanelActivity";

	private ControlPanelFragment mFragmentControlPanel;
	private SupportMapFragment mFragmentMap;
	private ViewPager mViewPager;

	// Audio channel selections
	private AudioChannelManager mAudioChannelManager;
	/**
	 * Route shown to the user. setAudioChannelCurrent maps EARPIECE and HEADPHONES to the handset
	 * channel id as well, so only HANDSET, SPEAKER, HEADSET and BLUETOOTH send different ids to
	 * the channel manager.
	 */
	public enum AudioChannelIndicator { HANDSET, SPEAKER, HEADSET, EARPIECE, HEADPHONES, BLUETOOTH, UNDEFINED }
	/**
	 * Replaced in onCreate by InitAudioChannel, which picks Bluetooth or speaker.
	 */
	public AudioChannelIndicator mAudioChannel = AudioChannelIndicator.SPEAKER;
	boolean bLocalLoop = false;
	/**
	 * True while the handset rests on the cradle. keypad_handset sets it, and changeAudioChannel
	 * reads it to decide between the speaker and handset branches.
	 */
	boolean bHookOn = true;
	private ActionBar cpActionBar = null;
	/**
	 * Route saved when the handset is lifted, so that putting it back can restore speaker or
	 * headset.
	 */
	AudioChannelIndicator lastAudioChannelState = AudioChannelIndicator.UNDEFINED;	

	public static boolean bFuncKey3 = false;

	/**
	 * Points at the most recently created instance; onCreate sets it and nothing in this class
	 * clears it.
	 */
	public static ControlPanelActivity inst = null;

	// Monitoring Handset Change
	private CallStatusListener mHookStatusListener = null;
	/**
	 * Registers a call status listener with the phone API so handset hook changes arrive as
	 * onHandsetOffHook and onHandsetOnHook calls. onCreate starts it and onDestroy stops it, and
	 * both do so only when m_bGXV3370 is set.
	 */
	private void startMonitorHandsetChange()
	{
		mHookStatusListener = new MyHookStatusListener();
		BaseCallApi.addStatusListener("com.gs.apidemo.MonitorHandset", mHookStatusListener.callback, 1024, false) ;
	}

	/**
	 * Does nothing when no listener is registered. Otherwise it unregisters the callback, destroys
	 * the listener and nulls the field, so a second call does nothing.
	 */
	private void stopMonitorHandsetChange()
	{
		if(mHookStatusListener != null)
		{
			BaseCallApi.removeStatusListener(mHookStatusListener.callback) ;
			mHookStatusListener.destroy() ;
			mHookStatusListener = null ;
		}
	}

	/**
	 * Off-hook leads to state code 2101 and on-hook to 1101, through the handset methods near the
	 * end of the class.
	 */
	private class MyHookStatusListener extends CallStatusListener
	{
		@Override
		public void onHookEventChanged(int lineId, boolean offHook)
		{
			if (offHook)
			{
				Log.v(TAG, "HookReceiver ... Handset Off-Hook") ;
				onHandsetOffHook();
			}
			else
			{
				Log.v(TAG, "HookReceiver ... Handset On-Hook") ;
				onHandsetOnHook();
			}
		}
	}

	public static void setForceLogout(boolean _check)
	{
		forceLogout = _check;
	}

	/**
	 * After a recreation the fragment manager already holds the control panel under its tag, and
	 * that fragment is reused. Otherwise a new fragment gets mSpeakerPhoneOn and mVersion as
	 * arguments, so the launch extras must be read before this runs.
	 */
	private void setupDefaultActivity()
	{
		setContentView(R.layout.control_panel_activity_container);

		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		mFragmentControlPanel = (ControlPanelFragment)fragmentManager.findFragmentByTag(ControlPanelFragment.KEY_FRAGMENT_CONTROL_PANEL);
		if(mFragmentControlPanel == null)
		{
			mFragmentControlPanel = new ControlPanelFragment();
			Bundle fragArgs = new Bundle();
			fragArgs.putBoolean(KEY_USE_SPEAKERPHONE_ON_STARTUP, mSpeakerPhoneOn);
			fragArgs.putSerializable(KEY_APP_VERSION, mVersion);
			mFragmentControlPanel.setArguments(fragArgs);
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.control_panel_activity_container, mFragmentControlPanel, ControlPanelFragment.KEY_FRAGMENT_CONTROL_PANEL);
			fragmentTransaction.commit();
		}
		else
		{
			Log.d(LOG_TAG,"setupDefaultActivity: mFragmentControlpanel != null...");
		}
	}

	/**
	 * Order matters: the launch extras are read before setupDefaultActivity and
	 * initStatusBarNotification, since both use mVersion and the notification also uses mBranding.
	 * On recreation the values come from the intent again, because onRestoreInstanceState only
	 * runs later, after onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ControlPanelActivity.inst = this;

		Log.d(LOG_TAG,"onCreate()");

		m_bGXV3275 = isGXV3275();
		m_bGXV3370 = isGXV3370();
		// Non-short-circuit OR; on booleans it gives the same result as ||.
		m_bComscreen = (m_bGXV3275 | m_bGXV3370);
		// A resource qualifier decides tablet; every other device counts as a phone, device
		// screens included.
		m_bTablet = getResources().getBoolean(R.bool.is_sw600dp);
		m_bPhone = ! m_bTablet;
		
		if(m_bGXV3370 == true)
			startMonitorHandsetChange();

		InitAudioChannel();

		// Replaces the default handler for every thread in the process; onDestroy sets it back to
		// null.
		Thread.setDefaultUncaughtExceptionHandler(handleAppCrash);

		if(getIntent() != null && getIntent().getExtras() != null)
		{
			mVersion = (Version) getIntent().getExtras().get(KEY_APP_VERSION);
			mBranding = (Common.Branding) getIntent().getExtras().get(KEY_APP_BRANDING);
			mSpeakerPhoneOn = getIntent().getExtras().getBoolean(KEY_USE_SPEAKERPHONE_ON_STARTUP);
		}

		setupDefaultActivity();

		this.initStatusBarNotification();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Outside device screens, the private ViewConfiguration field sHasPermanentMenuKey is
		// forced to false by reflection, so the action bar shows its overflow button even where a
		// hardware menu key exists. When the field is missing, getDeclaredField throws; that and
		// any other failure lands in the catch and is only logged.
		if(! m_bComscreen)
		{
			try
			{
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				if(menuKeyField != null)
				{
					Log.d(LOG_TAG,"onCreate... menuKey exists...");
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
				else
				{
					Log.d(LOG_TAG,"onCreate... menuKey does NOT exist...");
				}
			}
			catch (Exception ex)
			{
				Log.d(LOG_TAG,"onCreate... menuKey access caused error... ignoring");
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.v(LOG_TAG,"onResume()");

		Runtime info = Runtime.getRuntime();
		// The log shows the memory in use (total minus free) and then max minus used. For example,
		// with max 256, total 100 and free 40, it logs "60/196".
		long usedMemoryInMb = (info.totalMemory() - info.freeMemory()) / (1024L*1024L);
		long maxMemoryInMb = info.maxMemory() / (1024L*1024L);
		Log.v(LOG_TAG,"onResume(): Used/Avail(MB) = " + usedMemoryInMb + "/" + (maxMemoryInMb - usedMemoryInMb));

		boolean bLockFeaturesEnabled = true;
		// Neither lock is taken for these two build flavors.
		if( BuildConfig.FLAVOR.equals("lorlelioComscreen") || (BuildConfig.FLAVOR.equals("rtsComscreen")) )
		{
			bLockFeaturesEnabled = false;
		}

		// The locks are static and created only while null. onPause drops the released wake lock
		// and cleanup the released Wi-Fi lock, so they are taken again here.
		if( (wakeLock == null) && bLockFeaturesEnabled)
		{
			final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			Log.v(LOG_TAG,"onResume(): newWakeLock/acquire");
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VCOM Partial Wake Lock");
			wakeLock.acquire();
		}

		if( (wifiLock == null) && bLockFeaturesEnabled)
		{
			final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			Log.v(LOG_TAG,"onResume(): createWifiLock/acquire");
			// Older platforms get the plain full Wi-Fi lock, newer ones the high-performance mode.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "VCOM Wifi Full Lock");
			else
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VCOM Wifi Full High Perf Lock");
			wifiLock.acquire();
		}

		if(m_bEnableRestrictedFunctionality == true)
		{
			InitiateRestrictedFunctionalityTimeoutTask();
		}
		if(m_bSelectorAssignmentModeActive)
		{
			InitiateSpecialModeTimeoutTask();
		}
		
		// If Bluetooth was the route and the headset went away while paused, the route falls back
		// in this order: wired headset, wired headphones, then earpiece on phones or speaker on
		// tablets. The new route is then applied and shown.
		if(mAudioChannel == AudioChannelIndicator.BLUETOOTH && (! isBluetoothHeadsetConnected()))
		{
			if(m_bWiredHeadsetConnected)
			{
				mAudioChannel = AudioChannelIndicator.HEADSET;
			}
			else if(m_bWiredHeadphonesConnected)
			{
				mAudioChannel = AudioChannelIndicator.HEADPHONES;
			}
			else
			{
				if(m_bPhone)
				{
					mAudioChannel = AudioChannelIndicator.EARPIECE;
				}
				else
				{
					mAudioChannel = AudioChannelIndicator.SPEAKER;
				}
			}

			setAudioChannelCurrent();
			showAudioChannelCurrent();
		}

		setLedState(0);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(LOG_TAG,"onStop()");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(LOG_TAG,"onPause()");

		// The timeout tasks stop while paused. onResume restarts each countdown at its full
		// time.
		if(wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
			wakeLock = null;
			Log.d(LOG_TAG,"onPause(): wakeLock released");
		}

		if(m_bSelectorAssignmentModeActive)
		{
			TerminateSpecialModeTimeoutTask();
		}
		if(m_bEnableRestrictedFunctionality)
		{
			TerminateRestrictedFunctionalityTimeoutTask();
		}
	}

	/**
	 * cleanup runs first, then the crash handler is removed and dropped, so a later uncaught
	 * exception no longer calls back into this destroyed instance.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(LOG_TAG,"onDestroy()");

		cleanup();
		Thread.setDefaultUncaughtExceptionHandler(null);
		handleAppCrash = null;

		// cleanup audio channel manager
		mAudioChannelManager.cleanup();

		// cleanup timeout handler/runnable - make sure no runnables are still posted
		if(RestrictedModeTimeoutHandler != null)
		{
			RestrictedModeTimeoutHandler.removeCallbacksAndMessages(null);
			// The static handlers are nulled; the Initiate methods create new ones on their next
			// call.
			RestrictedModeTimeoutHandler = null;
		}

		// cleanup timeout handler/runnable - make sure no runnables are still posted
		if(SpecialModeTimeoutHandler != null)
		{
			SpecialModeTimeoutHandler.removeCallbacksAndMessages(null);
			SpecialModeTimeoutHandler = null;
		}

		mFragmentControlPanel = null;

		// Uses the same condition as onCreate, so the listener is removed only where it was added.
		if(m_bGXV3370 == true)
			stopMonitorHandsetChange();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		Log.d(LOG_TAG,"onSaveInstanceState()");

		// Keeps the launch values across recreation; the keys differ from the intent extra keys
		// and are read only by onRestoreInstanceState.
		outState.putBoolean("speakerPhoneOn", mSpeakerPhoneOn);
		outState.putSerializable("version", mVersion);
		outState.putSerializable("branding", mBranding);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate, so setupDefaultActivity and the notification have already used the
		// intent's values by the time these are restored.
		mSpeakerPhoneOn = savedInstanceState.getBoolean("speakerPhoneOn");
		mVersion = (Version)savedInstanceState.getSerializable("version");
		mBranding = (Common.Branding)savedInstanceState.getSerializable("branding");
	}

	/**
	 * Shared by onDestroy and the crash handler. The Wi-Fi lock is released and dropped only if
	 * held. All notifications, including the ongoing one, are cancelled.
	 */
	protected void cleanup()
	{
		if (wifiLock != null && wifiLock.isHeld())
		{
			wifiLock.release();
			wifiLock = null;
			Log.d(LOG_TAG,"cleanup: wifiLock released");
		}

		if(mNotificationManager != null)
		{
			mNotificationManager.cancelAll();
		}
	}

	//Updates the upper status bar of the phone
	private void initStatusBarNotification()
	{
		// Requires mBranding and mVersion from the launch extras: a switch on a null enum throws
		// NullPointerException, and the text reads the version string.
		Log.v(LOG_TAG,"initStatusBarNotification");
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any earlier notifications from this app before the ongoing one is posted.
		mNotificationManager.cancelAll();

		//Configure the remaining variables
		int iconId = 0;
		// Only two brandings have an icon; any other value leaves the small icon as 0.
		switch(mBranding)
		{
			case LORLELIO:
				iconId = R.drawable.icon_logo_lorlelio;
				break;
			case RTS:
				iconId = R.drawable.icon_logo_rts;
				break;
			default:
				iconId = 0;
				break;
		}
		// The title stays empty when no company info exists or its caption is null.
		String title = "";
		if(Login.companyInfo != null)
		{
			title = Login.companyInfo.getCaption();
			if(title == null)
				title = "";
		}
		String text = "v" + mVersion.getVersionStringToMicro();

		// The intent carries the launch extras, so an activity it starts anew has its version and branding.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ControlPanelActivity.class)
			.putExtra(KEY_APP_VERSION, mVersion).putExtra(KEY_APP_BRANDING, mBranding), 0);

		mNotificationBuilder = new NotificationCompat.Builder(this)
			.setContentIntent(contentIntent)
			.setOngoing(true)
			.setSmallIcon(iconId)
			.setContentTitle(title)
			.setContentText(text);

		// A fixed id, so each call replaces the same ongoing notification; cancelAll in cleanup
		// removes it.
		mNotificationManager.notify(9999, mNotificationBuilder.build());
	}

	/**
	 * Back is always consumed, and what it does depends on the fragment in the container. On the
	 * control panel it leaves assignment mode or asks to log out; on the add-selector wizard it
	 * goes back a page; on the picker it closes it; otherwise the control panel fragment handles
	 * the key. Menu is consumed on device screens and opens preferences there only while
	 * restricted functionality is unlocked.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.v(LOG_TAG,"onKeyDown ... keyCode: " + keyCode + ", event.getKeyCode(): " + event.getKeyCode());

		switch(event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Assumes the container always holds a fragment; the result is compared by
				// reference with the fragments this activity has recorded.
				if(getSupportFragmentManager().findFragmentById(R.id.control_panel_activity_container).equals(mFragmentControlPanel))
				{
		    		if(m_bSelectorAssignmentModeActive == true)
		    		{
		    			// Back leaves assignment mode on non-device-screen builds, and on device
		    			// screens only while restricted functionality is unlocked. The countdown
		    			// is not removed here: its next tick sees the flag false and stops posting
		    			// itself.
		    			if((m_bEnableRestrictedFunctionality == true) || (m_bComscreen == false))
		    			{
		    				m_bSelectorAssignmentModeActive = false;
		    				UpdateMenuItemVisibility();
		    				mFragmentControlPanel.setTouchMode(m_bSelectorAssignmentModeActive);
		    			}
		    		}
		    		else if((m_bComscreen == false) || (m_bEnableRestrictedFunctionality == true))
		    		{
						new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Logout?")
							.setNegativeButton("No", null)
							.setMessage("This action will log you out. Do you wish to continue?")
							.setPositiveButton
							(
								"Yes",
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										dialog.dismiss();
										ManualLogout();
									}
								}
							).show();

		    		}
		    		return true;
				}
				else if(getSupportFragmentManager().findFragmentById(R.id.control_panel_activity_container).equals(mAddSelectorContainerFragment))
				{
					mAddSelectorContainerFragment.previousPage();
					return true;
				}
				else if(getSupportFragmentManager().findFragmentById(R.id.control_panel_activity_container).equals(mAddSelectorPickerFragment))
				{
					mAddSelectorPickerFragment.onCloseFragmentEvent();
					// Clears the stored picker reference so later container checks no longer match
					// it.
					mAddSelectorPickerFragment = null;
					return true;
				}
				else
				{
					mFragmentControlPanel.fragmentOnKeyDown(keyCode, event);
					return true;
				}
			}
		    case KeyEvent.KEYCODE_MENU:
			{
		    	if(m_bComscreen == true)
		    	{
			    	if(m_bEnableRestrictedFunctionality == true)
			    	{
						String showPreferencesControlPanel = this.getResources().getString(R.string.show_preferences_controlpanel);
						Intent iPreferences = new Intent(this, Preferences.class);
						// The string resource is used as both the extra key and its value;
						// Preferences reads it to open the control panel section.
						iPreferences.putExtra(showPreferencesControlPanel, showPreferencesControlPanel);
						this.startActivity(iPreferences);
			    	}
			    	return true;
		    	}
		    	return super.onKeyDown(keyCode, event);
			}
		    // Consumed here and passed to the fragment, so the default key handling does not run
		    // for these keys.
		    case KeyEvent.KEYCODE_VOLUME_UP:
		    case KeyEvent.KEYCODE_VOLUME_DOWN:
		    case KeyEvent.KEYCODE_POWER:
		    {
				mFragmentControlPanel.fragmentOnKeyDown(keyCode, event);
		    	return true;
		    }
			// Swallowed after logging, so default handling does not act on it; handset changes
			// reach audio routing through MyHookStatusListener instead.
			case 1814:	// hook up
		    {
				Log.v(LOG_TAG,"onKeyDown ... cancelling KEYCODE_HOOK_UP");
		    	return true;
		    }
			case 1813:	// hook down
		    {
				Log.v(LOG_TAG,"onKeyDown ... cancelling KEYCODE_HOOK_DOWN");
		    	return true;
		    }
			default:
			{
				return super.onKeyDown(keyCode, event);
			}
		}
	}
	
    /**
     * Press and release drive the talk hot-key selector; both do nothing once the fragment is
     * gone.
     */
    public void onPTTKeyDown()
    {
       if (mFragmentControlPanel != null)
    	   mFragmentControlPanel.activateTalkHotKeySelector(true);
    }
    
    public void onPTTKeyUp()
    {
       if (mFragmentControlPanel != null)
    	   mFragmentControlPanel.activateTalkHotKeySelector(false);
    }
    
	/**
	 * Runs each time the menu is prepared, so visibility follows the current flags.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Log.d(LOG_TAG,"onPrepareOptionsMenu");
		UpdateMenuItemVisibility();
		return true;
	}

	/**
	 * Looks up the action-bar view for a menu id. Does nothing when that view does not exist yet
	 * or is not a TextView.
	 */
	private void colorMenuButton(int id, int color)
	{
		View menuItem = findViewById(id);
		if ((menuItem != null) && (menuItem instanceof TextView))
		{
			((TextView)menuItem).setTextColor(color);
		}
	}
	
	/**
	 * Changes the alpha of the rendered action view only, not of the MenuItem;
	 * UpdateMenuItemVisibility sets it back to 1 for items that are always full opacity.
	 */
	private void alphaMenuButton(int id, float alpha)
	{
		View menuItem = findViewById(id);
		if ((menuItem != null) && (menuItem instanceof TextView))
		{
			((TextView)menuItem).setAlpha(alpha);
		}
	}
	
	private void backgroundColorMenuButton(int id, int color)
	{
		View menuItem = findViewById(id);
		if ((menuItem != null) && (menuItem instanceof TextView))
		{
			((TextView)menuItem).setBackgroundColor(color);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d(LOG_TAG,"onCreateOptionsMenu");
        // The field is set before UpdateMenuItemVisibility runs at the end of this method, since
        // that method and the icon updaters read the field, not the parameter. Until then they see
        // null.
        this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_control_panel, menu);

		configureActionBarForControlPanel();

		Log.d(LOG_TAG, "mSpeakerPhoneOn = " + mSpeakerPhoneOn);

	    MenuItem item = null;
	    
		// Items for assignment mode and calls are always action buttons; UpdateMenuItemVisibility
		// then shows or hides them by mode.
		item = menu.findItem(R.id.menuItemAddSelector);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		colorMenuButton(R.id.menuItemAddSelector, Color.BLACK);
		
		item = menu.findItem(R.id.menuItemReplaceSelector);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		colorMenuButton(R.id.menuItemReplaceSelector, Color.BLACK);
		
		item = menu.findItem(R.id.menuItemSwapSelector);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		colorMenuButton(R.id.menuItemSwapSelector, Color.BLACK);
		
		item = menu.findItem(R.id.menuItemCutSelector);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		colorMenuButton(R.id.menuItemCutSelector, Color.BLACK);
		
		item = menu.findItem(R.id.menuItemMoveSelector);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		colorMenuButton(R.id.menuItemMoveSelector, Color.BLACK);
		
		item = menu.findItem(R.id.menuItemUndoSelector);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		colorMenuButton(R.id.menuItemUndoSelector, Color.BLACK);
		// Undo and cancel start dimmed to 0.25; enableMenuItem later sets their alpha from their
		// enabled state.
		alphaMenuButton(R.id.menuItemUndoSelector, 0.25f);

		item = menu.findItem(R.id.menuItemCancelSelector);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		colorMenuButton(R.id.menuItemCancelSelector, Color.BLACK);
		alphaMenuButton(R.id.menuItemCancelSelector, 0.25f);

		item = menu.findItem(R.id.menuItemCNWDismiss);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.findItem(R.id.menuItemToggleAudio);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.findItem(R.id.menuItemMicrophone);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.findItem(R.id.menuItemAudioMute);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.findItem(R.id.menuItemDeskset);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.findItem(R.id.menuItemAbout);
		item.setVisible(false);

		MenuItem menuItemSettings = menu.findItem(R.id.menuItemSettings);
		MenuItem menuItemStatistics = menu.findItem(R.id.menuItemStatistics);
		MenuItem menuItemLogout = menu.findItem(R.id.menuItemLogout);

		item = menu.findItem(R.id.menuItemModifySelectors);
		
		// On device screens, settings, statistics, logout and modify-selectors are action-bar
		// buttons; elsewhere they go to the overflow menu.
		if(m_bComscreen == true)
		{
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menuItemSettings.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menuItemStatistics.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menuItemLogout.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else
		{
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

			menuItemSettings.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

			menuItemStatistics.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

			menuItemLogout.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		UpdateMenuItemVisibility();
		
		showAudioChannelActionBarIcon();

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Most actions check the assignment mode flag: call-related items work only outside the mode,
	 * and editing items only inside it. Every handled item returns true, even when its flag check
	 * skips the action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{

			// On device screens outside assignment mode, two taps within 500 ms unlock restricted
			// functionality, and one tap while unlocked locks it again. Example: the first tap
			// sets the count to 1 and schedules a check at 500 ms; a second tap at 300 ms makes it
			// 2, unlocks and resets it to 0, so the timer finds a count other than 1 and leaves
			// it.
			case android.R.id.home:
			{
				if((m_bComscreen == true) && (m_bSelectorAssignmentModeActive == false))
				{
					if(m_bEnableRestrictedFunctionality == false)
					{
						m_iApplicationIconTapCount++;

						if(m_iApplicationIconTapCount == 1)
						{
							Timer t = new Timer();
							t.schedule(new TimerTask()
							{
								@Override
								public void run() 
								{
									if(m_iApplicationIconTapCount == 1)
									{
										m_iApplicationIconTapCount = 0;
									}
								}
							}, 500);
						}
						else
						{
							Log.d(LOG_TAG,"Enabling restricted functionality.... ");

							m_bEnableRestrictedFunctionality = true;
							UpdateMenuItemVisibility();
							m_iApplicationIconTapCount = 0;

							InitiateRestrictedFunctionalityTimeoutTask();
						}
					}
					else
					{
						m_bEnableRestrictedFunctionality = false;
						UpdateMenuItemVisibility();
						TerminateRestrictedFunctionalityTimeoutTask();
					}
				}
				return true;
			}

			case R.id.menuItemLogout:
			{
				if(m_bSelectorAssignmentModeActive == false)
				{
					new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Logout?")
							.setMessage("This action will log you out. Do you wish to continue?")
							.setNegativeButton("No", null)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											dialog.dismiss();
											ManualLogout();
										}
									}
									).show();
				}
				return true;
			}

			case R.id.menuItemSettings:
			{
				if(m_bSelectorAssignmentModeActive == false)
				{
					// Refills the restricted countdown to 60 s before the settings screen opens.
					ResetRestrictedFunctionalityTimeoutTime();
					Intent intent = new Intent(this, Preferences.class);
					this.startActivity(intent);
				}
				return true;
			}

			case R.id.menuItemStatistics:
			{
				if(m_bSelectorAssignmentModeActive == false)
				{
					ResetRestrictedFunctionalityTimeoutTime();
					Intent intent = new Intent(this, Statistics.class);
					this.startActivity(intent);
				}
				return true;
			}
			case R.id.menuItemModifySelectors:
	    	{
				// When the mode is about to end, the fragment's last label info is cleared before
				// the toggle.
				if(m_bSelectorAssignmentModeActive == true)
				{
					if(mFragmentControlPanel != null)
					{
						mFragmentControlPanel.clearLastLabelInfo();
					}
				}

				toggleSelectorAssignmentMode();
		    	return true;
	    	}
			case R.id.menuItemMicrophone:
			{
				if(m_bSelectorAssignmentModeActive == false)
				{
					ControlPanelFragment.inst.micOnClick();
				}
				return true;
			}
			// Not checked against the mode here; UpdateMenuItemVisibility hides this item during
			// assignment mode.
			case R.id.menuItemToggleAudio:
			{
				toggleAudioChannel();
				return true;
			}
			case R.id.menuItemAudioMute:
			{
				if(m_bSelectorAssignmentModeActive == false)
				{
					toggleSpeakerMuteFromActionBar();
				}
				return true;
			}
			case R.id.menuItemDeskset:
	    	{
				if(m_bSelectorAssignmentModeActive == false)
				{
					ControlPanelFragment.inst.toggleDesksetView();
				}
		    	return true;
	    	}
			case R.id.menuItemCutSelector:
	    	{
				if(m_bSelectorAssignmentModeActive == true)
				{
					if (mFragmentControlPanel != null)
						mFragmentControlPanel.deleteGridItemFromActionbar();
				}
		    	return true;
	    	}
			case R.id.menuItemMoveSelector:
	    	{
		    	if(m_bSelectorAssignmentModeActive == true)
				{
		    	   if (mFragmentControlPanel != null)
		    		   mFragmentControlPanel.moveGridItemFromActionbar();
				}
		    	return true;
	    	}
			case R.id.menuItemReplaceSelector:
	    	{
		    	if(m_bSelectorAssignmentModeActive == true)
				{
		    		if (mFragmentControlPanel != null)
		    			mFragmentControlPanel.replaceGridItemFromActionbar();
				}
		    	return true;
	    	}
			case R.id.menuItemSwapSelector:
	    	{
		    	if(m_bSelectorAssignmentModeActive == true)
				{
		    	    if (mFragmentControlPanel != null)
		    	    	mFragmentControlPanel.swapGridItemFromActionbar();
				}
		    	return true;
	    	}
			case R.id.menuItemCancelSelector:
	    	{
		    	if(m_bSelectorAssignmentModeActive == true)
				{
					// The portrait wizard closes itself; the control panel pops only the landscape picker.
					if(getSupportFragmentManager().findFragmentById(R.id.control_panel_activity_container).equals(mAddSelectorContainerFragment))
					{
						mAddSelectorContainerFragment.onCancel();
					}
					else if(mFragmentControlPanel != null)
					{
						mFragmentControlPanel.onNewSelectorCanceled();
					}
				}
		    	return true;
	    	}
			case R.id.menuItemUndoSelector:
	    	{
		    	if(m_bSelectorAssignmentModeActive == true)
				{
					if(mFragmentControlPanel != null)
					{
						mFragmentControlPanel.undoLastEdit();
					}
				}
		    	return true;
	    	}
			case R.id.menuItemAddSelector:
	    	{
		    	if(m_bSelectorAssignmentModeActive == true)
				{
		    		if(mFragmentControlPanel != null)
		    		{
		    			mFragmentControlPanel.addGridItemFromActionbar();
		    		}
		    	}
		    	return true;
	    	}
			case R.id.menuItemCNWDismiss:
	    	{
				if(mFragmentControlPanel != null)
				{
					mFragmentControlPanel.dismissCurrentCallNotification();
				}
		    	return true;
	    	}
	    	default:
	    	 {
	    		return super.onOptionsItemSelected(item);
	    	 }
	    }
	}

	/**
	 * Entering the mode starts the 60 s countdown. Leaving it closes whichever add-selector
	 * fragment fills the container and removes pending ticks. Both paths then refresh the menu
	 * items and switch the fragment's touch mode. Called from the menu and by the special mode
	 * runnable when time runs out.
	 */
	private void toggleSelectorAssignmentMode()
	{
		m_bSelectorAssignmentModeActive = !m_bSelectorAssignmentModeActive;
		if(m_bSelectorAssignmentModeActive == true)
		{
			InitiateSpecialModeTimeoutTask();
		}
		else
		{
			if(getSupportFragmentManager().findFragmentById(R.id.control_panel_activity_container).equals(mAddSelectorContainerFragment))
			{
				mAddSelectorContainerFragment.onCloseFragmentEvent();
				mAddSelectorContainerFragment = null;
			}
			if(getSupportFragmentManager().findFragmentById(R.id.control_panel_activity_container).equals(mAddSelectorPickerFragment))
			{
				mAddSelectorPickerFragment.onCloseFragmentEvent();
				mAddSelectorPickerFragment = null;
			}
			TerminateSpecialModeTimeoutTask();
		}
		UpdateMenuItemVisibility();
		mFragmentControlPanel.setTouchMode(m_bSelectorAssignmentModeActive);
	}

	/**
	 * Creates the handler or runnable again if onDestroy nulled them, refills the time to 60000 ms
	 * and posts the first tick 250 ms out. A full countdown is 60000 / 250 = 240 ticks.
	 */
	public void InitiateRestrictedFunctionalityTimeoutTask()
	{
		if(RestrictedModeTimeoutHandler == null)
			RestrictedModeTimeoutHandler = new Handler();

		if(mRestrictedModeTimeoutRunnable == null)
			mRestrictedModeTimeoutRunnable = new RestrictedModeTimeoutRunnable(this);

		ResetRestrictedFunctionalityTimeoutTime();
		RestrictedModeTimeoutHandler.postDelayed(mRestrictedModeTimeoutRunnable, 250);
	}
	
	/**
	 * The same 60 s as DEFAULT_SPECIAL_MODE_TIMEOUT_IN_MS, written as a literal.
	 */
	private void ResetRestrictedFunctionalityTimeoutTime()
	{
		m_iRestrictedFunctionalityTimeoutTimeInMs = 60000;
	}

	/**
	 * Removes only the pending posts of this runnable from the shared static handler.
	 */
	public void TerminateRestrictedFunctionalityTimeoutTask()
	{
		RestrictedModeTimeoutHandler.removeCallbacks(mRestrictedModeTimeoutRunnable);
	}

	/**
	 * Static, with a weak reference, so a queued tick does not keep the activity alive. Each run
	 * subtracts 250 ms and posts itself again; at zero or below it locks restricted functionality
	 * and refreshes the menu. Once the flag is false it stops posting. Example: 60000 becomes
	 * 59750 on the first tick and reaches 0 on the 240th, about 60 s after Initiate.
	 */
	static public class RestrictedModeTimeoutRunnable implements Runnable
	{
		private WeakReference<ControlPanelActivity> activityRef;

		public RestrictedModeTimeoutRunnable(ControlPanelActivity activity)
		{
			activityRef = new WeakReference<ControlPanelActivity>(activity);
		}

		@Override
		public void run()
		{
			ControlPanelActivity activity = activityRef.get();

			if(activity.m_bEnableRestrictedFunctionality == true)
			{
				activity.m_iRestrictedFunctionalityTimeoutTimeInMs -= 250;

				if(activity.m_iRestrictedFunctionalityTimeoutTimeInMs <= 0)
				{
					activity.m_bEnableRestrictedFunctionality = false;
					activity.UpdateMenuItemVisibility();
				}
				else
				{
					RestrictedModeTimeoutHandler.postDelayed(this, 250);
				}
			}
		}
	}

	/**
	 * Same pattern as the restricted countdown: recreate the missing pieces, refill to the default
	 * 60000 ms and post the first 250 ms tick.
	 */
	public void InitiateSpecialModeTimeoutTask()
	{
		if(SpecialModeTimeoutHandler == null)
			SpecialModeTimeoutHandler = new Handler();

		if(mSpecialModeTimeoutRunnable == null)
			mSpecialModeTimeoutRunnable = new SpecialModeTimeoutRunnable(this);

		ResetSpecialModeTimeoutTime();
		SpecialModeTimeoutHandler.postDelayed(mSpecialModeTimeoutRunnable, 250);
	}

	public void ResetSpecialModeTimeoutTime()
	{
		m_iSpecialModeTimeoutTimeInMs = DEFAULT_SPECIAL_MODE_TIMEOUT_IN_MS;	// One minute
	}

	/**
	 * Lets callers set any remaining time; the runnable uses it to grant 30000 ms when the picker
	 * is open at expiry.
	 */
	public void ResetSpecialModeTimeoutTime(int iTime)
	{
		m_iSpecialModeTimeoutTimeInMs = iTime;
	}

	public void TerminateSpecialModeTimeoutTask()
	{
		SpecialModeTimeoutHandler.removeCallbacks(mSpecialModeTimeoutRunnable);
	}

	/**
	 * Counts down selector assignment mode in 250 ms ticks. At zero, if the picker fills the
	 * container, it cancels the new selector, grants 30000 ms (120 more ticks) and keeps ticking.
	 * Otherwise it leaves the mode through toggleSelectorAssignmentMode, which also removes
	 * pending ticks. It stops as soon as the mode flag is false.
	 */
	static public class SpecialModeTimeoutRunnable implements Runnable
	{
		private WeakReference<ControlPanelActivity> activityRef;

		public SpecialModeTimeoutRunnable(ControlPanelActivity activity)
		{
			activityRef = new WeakReference<ControlPanelActivity>(activity);
		}

		@Override
		public void run()
		{
			ControlPanelActivity activity = activityRef.get();

			if(activity.m_bSelectorAssignmentModeActive == true)
			{
				activity.m_iSpecialModeTimeoutTimeInMs -= 250;

				if(activity.m_iSpecialModeTimeoutTimeInMs <= 0)
				{
					if(activity.getSupportFragmentManager().findFragmentById(R.id.control_panel_activity_container).equals(activity.mAddSelectorPickerFragment))
					{
						//Change the time left to 30 seconds....and gently let the user load up the right selector icon
						activity.ResetSpecialModeTimeoutTime(30000);

						activity.mFragmentControlPanel.onNewSelectorCanceled();

						SpecialModeTimeoutHandler.postDelayed(this, 250);
					}
					else if(activity.m_bSelectorAssignmentModeActive == true)
					{
						activity.toggleSelectorAssignmentMode();
					}
				}
				else
				{
					SpecialModeTimeoutHandler.postDelayed(this, 250);
				}
			}
		}
	}

    public boolean isGXV3275()
    {
    	// Exact, case-sensitive match on Build.MODEL.
    	return Build.MODEL.equals( "GXV3275");
    }

    public boolean isGXV3370()
    {
    	return Build.MODEL.equals( "GXV3370");
    }
    
    /**
     * Sets the item's condensed title to the given text, colored black over its whole length.
     */
    private void setMenuTextColor(Menu menu, final int id, String title)
    {
        MenuItem item = menu.findItem(id);
        SpannableString spanString = new SpannableString(title);
        spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
        item.setTitleCondensed(spanString);
    }

    /**
     * Disabled items are dimmed to 0.25 alpha on their action view and enabled ones restored to 1,
     * along with the MenuItem's own enabled state.
     */
    private void enableMenuItem(MenuItem item, boolean enabled)
    {
        float alpha = enabled ? 1.0f : 0.25f;
    	alphaMenuButton(item.getItemId(), alpha);
        item.setEnabled(enabled);
    }

	/**
	 * Requires the stored menu from onCreateOptionsMenu, the control panel fragment and the login
	 * client's configuration data. It first derives the booleans below from the mode flags,
	 * orientation and fragment state, then sets each item's visibility, and for editing items
	 * their enabled state.
	 */
	private void UpdateMenuItemVisibility()
	{
		boolean orientationLandscape = false;

		ConfigurationData cD = Login.getAndroidClient().getConfigurationData();
		// Disable/Hide the restricted functionality buttons (Selector Modify, Statistics, Settings, and Logout - Text Icon)
		boolean functionButtonEnabled = cD.getClientOptions().isFunctionButtonEnabled(ClientOptions.FunctionButtonEnum.SELECTOR_ASSIGNMENT_BUTTON);

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			orientationLandscape = true;

		// The dial pad (deskset) icon is hidden on phones in landscape, when the client options
		// turn the dial pad button off, and in assignment mode. Example: a phone in landscape gets
		// false whatever the options say.
		boolean showDialpadIcon = (m_bPhone && orientationLandscape) ? false : true;
		showDialpadIcon = showDialpadIcon && cD.getClientOptions().isFunctionButtonEnabled(ClientOptions.FunctionButtonEnum.DIAL_PAD_BUTTON) && ! m_bSelectorAssignmentModeActive;
		// A blank spacer item, shown only on tablets outside assignment mode.
		boolean showBlankIcon = (m_bTablet) && ! m_bSelectorAssignmentModeActive;

		// The call notification dismiss button needs the fragment's notification manager to exist
		// and hold saved calls, and is hidden in assignment mode.
		boolean showCnwDismissButton = (null != mFragmentControlPanel.mCallNotificationManager)
				&& (! mFragmentControlPanel.mCallNotificationManager.isSavedCallsEmpty())
				&& ! m_bSelectorAssignmentModeActive;

		// On device screens these buttons show only while unlocked; on every other device they
		// always show.
		boolean showRestrictedButtons = (m_bComscreen == true) ? (m_bEnableRestrictedFunctionality == true) : true;

       // The deskset button is enabled only when the fragment exists, SIP selectors are assigned
       // and assignment mode is off.
       boolean phoneButtonEnabled = (mFragmentControlPanel == null || mFragmentControlPanel.mSipSelectorsAssigned == false || m_bSelectorAssignmentModeActive) ? false : true;

		// An edit counts as in progress when the fragment reports one or the fragment's static
		// picker reference is set, except while an undo is running. Example: picker open and no
		// undo gives true, so add, replace, swap, cut and move are disabled, cancel is enabled and
		// undo is disabled.
		boolean reorderModeOperationInProgress = (mFragmentControlPanel.isReorderModeOperationInProgress() || ControlPanelFragment.mAddSelectorPickerFragment != null) && ! mFragmentControlPanel.mReorderModeUndoInProgress;

		if ((mFragmentControlPanel != null) && (reorderModeOperationInProgress) && m_bSelectorAssignmentModeActive)
        {
        }

		// Undo is offered only after a completed operation and while none is in progress.
		boolean undoActionAvailable = !reorderModeOperationInProgress && mFragmentControlPanel.isReorderModeOperationCompleted();
		
		MenuItem item = null;
		
		item = menu.findItem(R.id.menuItemAddSelector);
		item.setVisible(m_bSelectorAssignmentModeActive);
 		enableMenuItem(item, ! reorderModeOperationInProgress);
		
		item = menu.findItem(R.id.menuItemReplaceSelector);
		// Replace, swap and move appear only in landscape; add, cut, undo and cancel appear in
		// either orientation.
		item.setVisible(m_bSelectorAssignmentModeActive && orientationLandscape);
		enableMenuItem(item, ! reorderModeOperationInProgress);
		
		item = menu.findItem(R.id.menuItemSwapSelector);
		item.setVisible(m_bSelectorAssignmentModeActive && orientationLandscape);
		enableMenuItem(item, ! reorderModeOperationInProgress);
		
		item = menu.findItem(R.id.menuItemCutSelector);
		item.setVisible(m_bSelectorAssignmentModeActive);
		enableMenuItem(item, ! reorderModeOperationInProgress);
		
		item = menu.findItem(R.id.menuItemMoveSelector);
		item.setVisible(m_bSelectorAssignmentModeActive && orientationLandscape);
		enableMenuItem(item, ! reorderModeOperationInProgress);
		
		item = menu.findItem(R.id.menuItemUndoSelector);
		item.setVisible(m_bSelectorAssignmentModeActive);
		enableMenuItem(item, undoActionAvailable);
		
		item = menu.findItem(R.id.menuItemCancelSelector);
		item.setVisible(m_bSelectorAssignmentModeActive);
		enableMenuItem(item, reorderModeOperationInProgress);
		
		item = menu.findItem(R.id.menuItemMicrophone);
		item.setVisible(!m_bSelectorAssignmentModeActive);
		alphaMenuButton(R.id.menuItemMicrophone, 1);

		item = menu.findItem(R.id.menuItemAudioMute);
		item.setVisible(!m_bSelectorAssignmentModeActive);
		alphaMenuButton(R.id.menuItemAudioMute, 1);

		item = menu.findItem(R.id.menuItemToggleAudio);
		item.setVisible(!m_bSelectorAssignmentModeActive);
		alphaMenuButton(R.id.menuItemToggleAudio, 1);
		
		item = menu.findItem(R.id.menuItemBlank);
		item.setVisible(showBlankIcon);
		
		item = menu.findItem(R.id.menuItemModifySelectors);
		item.setVisible(functionButtonEnabled);
		// The icon shows whether assignment mode is active; visibility follows only the client
		// option.
		item.setIcon(m_bSelectorAssignmentModeActive ? R.drawable.icon_actionbar_selector_assignments_active : R.drawable.icon_actionbar_selector_assignments_inactive);
		alphaMenuButton(R.id.menuItemModifySelectors, 1);
		
		item = menu.findItem(R.id.menuItemDeskset);
		item.setVisible(showDialpadIcon);
		// The drawable's alpha uses the 0 to 255 scale (100 dims it), separate from the 0 to 1
		// view alpha set just below.
		item.getIcon().setAlpha((phoneButtonEnabled) ? 255 : 100);
		item.setEnabled(phoneButtonEnabled);
		alphaMenuButton(R.id.menuItemDeskset, 1);
		
		item = menu.findItem(R.id.menuItemSettings);
		item.setVisible(showRestrictedButtons);
		alphaMenuButton(R.id.menuItemSettings, 1);
		
		item = menu.findItem(R.id.menuItemStatistics);
		item.setVisible(showRestrictedButtons);
		alphaMenuButton(R.id.menuItemStatistics, 1);
		
		item = menu.findItem(R.id.menuItemLogout);
		item.setVisible(showRestrictedButtons);
		alphaMenuButton(R.id.menuItemLogout, 1);
		
		item = menu.findItem(R.id.menuItemCNWDismiss);
		item.setVisible(showCnwDismissButton);
		alphaMenuButton(R.id.menuItemCNWDismiss, 1);
	}
	
	/**
	 * Does nothing before the menu exists; only the icon changes, not the enabled state.
	 */
	public void UpdateMicrophoneMenuItem(boolean micOn)
	{
		if(menu != null)
		{
			MenuItem item = menu.findItem(R.id.menuItemMicrophone);
			if(micOn)
			{
				item.setIcon(R.drawable.icon_actionbar_mic_on);
			}
			else
			{
				item.setIcon(R.drawable.icon_actionbar_mic_off);
			}
		}
	}
	
	public void UpdateDesksetMenuItem()
	{
		if(menu != null)
		{
			MenuItem item = menu.findItem(R.id.menuItemDeskset);
			// While the deskset is visible with SIP selectors assigned, the button shows the
			// control panel icon, since tapping it switches back.
			if(mFragmentControlPanel.isDesksetVisible() && mFragmentControlPanel.mSipSelectorsAssigned)
			{
				item.setIcon(R.drawable.icon_actionbar_controlpanel);
			}
			else
			{
				item.setIcon(R.drawable.icon_actionbar_deskset);			
			}
		}
	}

	protected void finishActivity()
	{
		Log.d(LOG_TAG,"finishActivity()");

		// commitAllowingStateLoss does not throw when state has already been saved, so finishing
		// works even after onSaveInstanceState.
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.remove(mFragmentControlPanel);
		fragmentTransaction.commitAllowingStateLoss();
		ControlPanelActivity.created = false;
		this.finish();
	}

	public void ManualLogout()
	{
		// Marks the next login as normal, in contrast to the recovery type set by the crash
		// handler, then asks the fragment to log out. onControlPanelLoggingOut is the listener
		// callback that finishes the activity.
		Login.nextLoginType = Common.LoginType.NORMAL;
		if(mFragmentControlPanel != null)
		{
			mFragmentControlPanel.logout(false);
		}
		else
		{
			Log.e(LOG_TAG, "NullPointerException on mFragmentControlPanel");
		}
	}

	@Override
	public void onControlPanelLoggingOut()
	{
		Log.d(LOG_TAG,"onControlPanelLoggingOut()");

		finishActivity();
	}

	/**
	 * A mode change driven by the fragment. Unlike toggleSelectorAssignmentMode it starts no
	 * countdown and does not refresh the menu; a running countdown stops on its next tick once the
	 * flag is false. When the mode ends, it closes an open wizard.
	 */
	@Override
	public void onReorderModeChanged(boolean selectorAssignmentModeActive)
	{
		Log.d(LOG_TAG,"onReorderModeChanged()");

		m_bSelectorAssignmentModeActive = selectorAssignmentModeActive;
		mFragmentControlPanel.setTouchMode(m_bSelectorAssignmentModeActive);

		if(selectorAssignmentModeActive == false &&
				getSupportFragmentManager().findFragmentById(R.id.control_panel_activity_container).equals(mAddSelectorContainerFragment))
		{
			mAddSelectorContainerFragment.onCloseFragmentEvent();
		}
	}

	@Override
	public void onAddSelectorFragmentStarted(AddSelectorContainerFragment fragment)
	{
		// Stored so that Back, cancel and the mode toggle can compare it with the fragment in the
		// container.
		mAddSelectorContainerFragment = fragment;
	}

	@Override
	public void onAddSelectorPickerStarted(AddSelectorPickerFragment fragment)
	{
		mAddSelectorPickerFragment = fragment;
	}

	@Override
	public void onLocationUpdated(Location loc)
	{
		if(mFragmentMap == null)
			return;
	}

	private static String makeFragmentName(int index)
	{
		return "android:switcher:" + R.id.control_panel_pager + ":" + index;
	}
	/**
	 * Picks Bluetooth when a headset is connected, otherwise the speaker, creates the channel
	 * manager in in-call mode and applies the route. It runs in onCreate before the launch extras
	 * are read, so the starting route does not depend on mSpeakerPhoneOn.
	 */
	private void InitAudioChannel()
	{
		if(isBluetoothHeadsetConnected())
		{
			mAudioChannel = AudioChannelIndicator.BLUETOOTH;
		}
		else
		{
			mAudioChannel = AudioChannelIndicator.SPEAKER;
		}

		mAudioChannelManager = new AudioChannelManager(this);

		mAudioChannelManager.setAudioModeInternal(AudioManager.MODE_IN_CALL);

		// Used only for the log line below.
		AudioManager audiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		setAudioChannelCurrent();
		Log.v(LOG_TAG,	"InitAudioChannel: WIRED HEADSET:" + ((audiomanager.isWiredHeadsetOn() == true) ? "YES" : "NO") + 
							", BLUETOOTH HEADSET:" + (isBluetoothHeadsetConnected() == true ? "YES" : "NO") +
							" BLUETOOTH SCO:" + ((audiomanager.isBluetoothScoOn() == true) ? "ON" : "OFF"));
	}

	/**
	 * True only when a default adapter exists, is enabled and reports the headset profile as
	 * connected. Static, so it needs no instance.
	 */
	public static boolean isBluetoothHeadsetConnected()
	{
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled() == true) && (mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// Audio channel ids: 1 = speaker, 2 = handset, 3 = headset, 4 = bluetooth
	private void setAudioChannelCurrent()
	{
		// UNDEFINED falls to default and leaves the channel manager unchanged.
		switch(mAudioChannel)
		{
			case HANDSET :
				mAudioChannelManager.setAudioChannel(AudioChannelManager.AUDIO_CHANNEL_HANDSET);
				break;
			case SPEAKER :
				mAudioChannelManager.setAudioChannel(AudioChannelManager.AUDIO_CHANNEL_SPEAKER);
				break;
			case HEADSET :
				mAudioChannelManager.setAudioChannel(AudioChannelManager.AUDIO_CHANNEL_HEADSET);
				break;
			case EARPIECE :
				mAudioChannelManager.setAudioChannel(AudioChannelManager.AUDIO_CHANNEL_HANDSET);
				break;
			case HEADPHONES :
				mAudioChannelManager.setAudioChannel(AudioChannelManager.AUDIO_CHANNEL_HANDSET);
				break;
			case BLUETOOTH :
				mAudioChannelManager.setAudioChannel(AudioChannelManager.AUDIO_CHANNEL_BLUETOOTH);
				break;
			default:
				break;					
		}
	}

	/**
	 * Reached by key state 2114. While the handset is on the cradle, headset goes to speaker, and
	 * speaker goes to headset when one is wired, otherwise it toggles the speaker mute flag. With
	 * the handset lifted, speaker goes to handset. The route is then applied and the volume bar
	 * reset and shown after 1 s.
	 */
	public void changeAudioChannel()
	{
		if(mAudioChannel == AudioChannelIndicator.HEADSET)
		{
			if(bHookOn == true)
			{
				mAudioChannel = AudioChannelIndicator.SPEAKER;
			}
		}
		else if(mAudioChannel == AudioChannelIndicator.SPEAKER)
		{
			if(bHookOn == true)
			{
				if(m_bWiredHeadsetConnected)
				{
					mAudioChannel = AudioChannelIndicator.HEADSET;
				}
				else
				{
					// Only the flag changes here; unlike the toggleSpeakerMute methods this does
					// not stop or resume playback.
					m_bSpeakerphoneSpeakerMute = ! m_bSpeakerphoneSpeakerMute;
				}
			}
			else
			{
				mAudioChannel = AudioChannelIndicator.HANDSET;
			}
		}
		else if(mAudioChannel == AudioChannelIndicator.HEADSET)
		{
			mAudioChannel = AudioChannelIndicator.SPEAKER;
			if(m_bSpeakerphoneSpeakerMute == true)
			{
				m_bSpeakerphoneSpeakerMute = false;
			}
		}
		
		setAudioChannelCurrent();
		initVolumeShowAudioChannelCurrent();
	}
	
	/**
	 * Action-bar cycle: earpiece goes to speaker; speaker goes to Bluetooth, else wired headset,
	 * else earpiece on phones; headset and Bluetooth go to speaker. Handset and headphones stay as
	 * they are. Example on a phone with nothing attached: speaker, earpiece, speaker. A tablet on
	 * speaker with nothing attached stays put, and since the route is unchanged nothing is applied
	 * again.
	 */
	public void toggleAudioChannel()
	{
		AudioChannelIndicator previousAudioChannel = mAudioChannel;

		if(mAudioChannel == AudioChannelIndicator.EARPIECE)
		{
				mAudioChannel = AudioChannelIndicator.SPEAKER;
		}
		else if(mAudioChannel == AudioChannelIndicator.SPEAKER)
		{
			if(isBluetoothHeadsetConnected())
			{
				mAudioChannel = AudioChannelIndicator.BLUETOOTH;
		}
		else if(m_bWiredHeadsetConnected)
		{
			mAudioChannel = AudioChannelIndicator.HEADSET;
		}
			else
			{
					if(m_bPhone)
					{
					mAudioChannel = AudioChannelIndicator.EARPIECE;
					}
			}
		}
		else if(mAudioChannel == AudioChannelIndicator.HEADSET)
		{
			mAudioChannel = AudioChannelIndicator.SPEAKER;
		}
		else if(mAudioChannel == AudioChannelIndicator.BLUETOOTH)
		{
			mAudioChannel = AudioChannelIndicator.SPEAKER;
		}
		
		if(previousAudioChannel != mAudioChannel)
		{
		setAudioChannelCurrent();
		initVolumeShowAudioChannelCurrent();
	}
	}
	
	/**
	 * Flips the mute flag, stops or resumes playback through the network event handler, and mutes
	 * or unmutes the fragment's volume slider. The icon is updated, and the route is shown again
	 * only on unmute.
	 */
	public void toggleSpeakerMuteFromActionBar()
	{
		m_bSpeakerphoneSpeakerMute = ! m_bSpeakerphoneSpeakerMute;
		if(m_bSpeakerphoneSpeakerMute == true)
		{
			Login.networkEventHandler.setPlaying(false);
			ControlPanelFragment.inst.MuteVolumeSlider();
		}
		else
		{
			Login.networkEventHandler.setPlaying(true);
			ControlPanelFragment.inst.UnmuteVolumeSlider();
		}
		
		showAudioChannelActionBarIcon();
		
		if(m_bSpeakerphoneSpeakerMute == false)
		{
			showAudioChannelCurrent();
		}
	}
	
	/**
	 * Same as the action-bar toggle but leaves the volume slider untouched.
	 */
	public void toggleSpeakerMuteFromVolumeButtons()
	{
		m_bSpeakerphoneSpeakerMute = ! m_bSpeakerphoneSpeakerMute;
		if(m_bSpeakerphoneSpeakerMute == true)
		{
			Login.networkEventHandler.setPlaying(false);
		}
		else
		{
			Login.networkEventHandler.setPlaying(true);
		}
		
		showAudioChannelActionBarIcon();
		
		if(m_bSpeakerphoneSpeakerMute == false)
		{
			showAudioChannelCurrent();
		}
	}

	public void setSpeakerPhoneStateOn()
	{
		mAudioChannel = AudioChannelIndicator.SPEAKER;
		setAudioChannelCurrent();
		showAudioChannelCurrent();
	}
	
	/**
	 * Acts only on a change of state. With ShowCaption false only the flag is stored and the route
	 * stays. Plugging in switches to headset. Unplugging, and only when the route was headset,
	 * falls back to earpiece on phones that are not device screens and to speaker elsewhere, and
	 * clears mute.
	 */
	public void setWiredHeadsetState(boolean state, boolean ShowCaption)
	{
		if(m_bWiredHeadsetConnected != state)
		{
			m_bWiredHeadsetConnected = state;
			if(ShowCaption == true)
			{
				if(m_bWiredHeadsetConnected)
				{
					mAudioChannel = AudioChannelIndicator.HEADSET;
					setAudioChannelCurrent();
					showAudioChannelCurrent();
				}
				else
				{
					if(mAudioChannel == AudioChannelIndicator.HEADSET)
					{
						if(!m_bComscreen && !m_bTablet)
							mAudioChannel = AudioChannelIndicator.EARPIECE;
						else
							mAudioChannel = AudioChannelIndicator.SPEAKER;
						m_bSpeakerphoneSpeakerMute = false;
						setAudioChannelCurrent();
						showAudioChannelCurrent();
					}
				}
			}
		}
	}

	/**
	 * Acts only on a change. Unlike the headset method, unplugging resets the route even when it
	 * was not headphones: speaker on device screens and tablets, earpiece on phones.
	 */
	public void setWiredHeadphonesState(boolean state)
	{
		if(m_bWiredHeadphonesConnected != state)
		{
			m_bWiredHeadphonesConnected = state;
			if(m_bWiredHeadphonesConnected)
			{
				mAudioChannel = AudioChannelIndicator.HEADPHONES;
				setAudioChannelCurrent();
				showAudioChannelCurrent();
			}
			else
			{
				if(m_bComscreen == true)
				{
					mAudioChannel = AudioChannelIndicator.SPEAKER;
				}
				else
				{
                    if(m_bPhone)
                    {
						mAudioChannel = AudioChannelIndicator.EARPIECE;
                    }
                    else
                    {
						mAudioChannel = AudioChannelIndicator.SPEAKER;
                    }
				}
				setAudioChannelCurrent();
				showAudioChannelCurrent();
			}
		}
	}
	
	/**
	 * Updates the action-bar icon at once, then after 1 s resets and shows the volume bar on the
	 * Timer's thread; the timer cancels itself after its one run.
	 */
	private void initVolumeShowAudioChannelCurrent()
	{
		showAudioChannelActionBarIcon();

		Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				ControlPanelFragment.inst.resetVolumeBar();
				ControlPanelFragment.inst.ShowVolume(true);
				t.cancel();
			}
		}, 1000);
	}

	/**
	 * Like initVolumeShowAudioChannelCurrent, but waits 500 ms and shows the volume bar without
	 * resetting it.
	 */
	private void showAudioChannelCurrent()
	{
		showAudioChannelActionBarIcon();

		Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				ControlPanelFragment.inst.ShowVolume(true);
				t.cancel();
			}
		}, 500);
	}
	
	/**
	 * The mute icon follows the mute flag and the route icon follows mAudioChannel; UNDEFINED
	 * leaves the route icon as it is. Before the menu exists it only logs.
	 */
	public void showAudioChannelActionBarIcon()
	{
		if(menu != null)
		{
			MenuItem audioMuteItem = menu.findItem(R.id.menuItemAudioMute);
			MenuItem toggleAudioItem = menu.findItem(R.id.menuItemToggleAudio);

			if(m_bSpeakerphoneSpeakerMute)
			{
				audioMuteItem.setIcon(R.drawable.icon_actionbar_speakerphone_speaker_mute);
			}
			else
			{
				audioMuteItem.setIcon(R.drawable.icon_actionbar_speakerphone);
			}

			switch(mAudioChannel)
			{
				case HANDSET :
					toggleAudioItem.setIcon(R.drawable.icon_actionbar_handset);
					break;
				case SPEAKER :
					toggleAudioItem.setIcon(R.drawable.icon_actionbar_talkinghead);
					break;
				case HEADSET :
					toggleAudioItem.setIcon(R.drawable.icon_actionbar_headset);
					break;
				case EARPIECE :
					toggleAudioItem.setIcon(R.drawable.icon_actionbar_earpiece);
					break;
				case HEADPHONES :
					toggleAudioItem.setIcon(R.drawable.icon_actionbar_headphone);
					break;
				case BLUETOOTH :
					toggleAudioItem.setIcon(R.drawable.icon_actionbar_bluetooth);
					break;
				default:
					break;
			}
		}
		else
		{
			Log.v(LOG_TAG,	"showAudioChannelActionBarIcon: WARNING - attempted to update action bar while menu == null ");
		}
	}

    // Device key codes are translated to key state codes: 1000 + key when pressed, 2000 + key when released
    public void onKeyDown (int keyCode) {
    	// Only keys 2, 3, 4, 18 and 20 produce a code; other keys are ignored. Example: key 20
    	// pressed sends 1121, which keyEventControl passes to FuncKey3(1).
    	switch (keyCode) {
    	case 2:
    		keyEventControl(1115);
    		break;
    	case 3:
    		keyEventControl(1158);
    		break;
    	case 4:
    		keyEventControl(1102);
    		break;
    	case 20:
    		keyEventControl(1121);
    		break;
		case 18:
			keyEventControl(1114);
    	}
    }

	public void onKeyUp (int keyCode)
	{
    	// Release codes for the same keys; key 18 released sends 2114, the only code from this
    	// method that changes the audio route.
    	switch (keyCode) {
    	case 2:
    		keyEventControl(2115);
    		break;
    	case 3:
    		keyEventControl(2158);
    		break;
    	case 4:
    		keyEventControl(2102);
    		break;
    	case 20:
    		keyEventControl(2121);
    		break;
		case 18:
			keyEventControl(2114);
    	}
    }

	public void onHandsetOffHook()
	{
		Log.v(TAG, "onHandsetOffHook") ;
		// Lifting the handset sends 2101, which keyEventControl turns into keypad_handset(2).
		keyEventControl(2101);
	}

	public void onHandsetOnHook()
	{
		Log.v(TAG, "onHandsetOnHook") ;
		// Putting the handset back sends 1101, which keyEventControl turns into keypad_handset(1).
		keyEventControl(1101);
	}

    public void keyEventControl(int keycode) {
        Log.v(TAG, "keyEventControl:" + keycode) ;
    	// Handles state codes from both key paths and from hook events: 1115 and 2115 go to
    	// FuncKey2, 1121 and 2121 to FuncKey3, 1101 and 2101 to the handset logic, and 2114 to
    	// changeAudioChannel. Any other code, such as 1158 or 2102, matches no case and does
    	// nothing.
    	switch (keycode) {
    		case 1115:
    			FuncKey2(1);
				break;
    		case 2115:
    			FuncKey2(2);
				break;
    		case 1121:
    			FuncKey3(1);
				break;
    		case 2121:
    			FuncKey3(2);
				break;
    		case 1101:
    			keypad_handset(1);
				break;
    		case 2101: 
    			keypad_handset(2);
				break;
    		case 2114: 
    			changeAudioChannel();
				break;
    	}
    }

	private void FuncKey2(int state)
	{
	}

    private void FuncKey3(int state) 
    {
        // Toggles the microphone only on state 2 (release), so one press and release toggles it
        // once.
        if(state != 1) {
        	ControlPanelFragment.inst.micOnClick();
        }
    }

    public void setActionbarState(int state) {
    	actionbarState(state);
    }
    
    private void actionbarState(int state) {
    	// The action bar is looked up once and cached. State 1 gets the recording background and
    	// any other state the normal one.
    	if (cpActionBar == null) {
    		cpActionBar = this.getActionBar();
    	}
        Log.v(TAG, "actionbarState:" + state);
        if (state == 1) {
        	cpActionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_rec_bg));
        } else {
        	cpActionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_bg));
        }
        cpActionBar.setDisplayShowTitleEnabled(m_bTablet || m_bComscreen);
    }

	/**
	 * State 2 (lifted) saves the current route and switches to handset. Any other state (put back)
	 * restores speaker or headset when that was the saved route. Any other saved route, such as
	 * earpiece or the initial UNDEFINED, leaves the route on handset. Example: speaker, lift to
	 * handset, put back to speaker with the volume bar reset after 1 s.
	 */
	private void keypad_handset(int state)
	{
		if(state == 2) {
			Log.v(TAG, "keypad_handset:" + state) ;
			bHookOn = false;
			lastAudioChannelState = mAudioChannel;

			mAudioChannel = AudioChannelIndicator.HANDSET;

			setAudioChannelCurrent();
			showAudioChannelCurrent();
		} else {
			bHookOn = true;
			if(lastAudioChannelState == AudioChannelIndicator.SPEAKER)
			{
				mAudioChannel = AudioChannelIndicator.SPEAKER;
				Log.v(TAG, "keypad_handset:" + state + " ,lastAudioChannelState:" + lastAudioChannelState + ", new mAudioChannel:" + mAudioChannel) ;
				setAudioChannelCurrent();
				initVolumeShowAudioChannelCurrent();
			} else if (lastAudioChannelState == AudioChannelIndicator.HEADSET)
			{
				mAudioChannel = AudioChannelIndicator.HEADSET;
				Log.v(TAG, "keypad_handset:" + state + " ,lastAudioChannelState:" + lastAudioChannelState + ", new mAudioChannel:" + mAudioChannel) ;
				setAudioChannelCurrent();
				initVolumeShowAudioChannelCurrent();					
			}
		}
	}

	private void setMicStateOnHookChanged(int state)
	{
		Context mContext = getApplicationContext();
		// State 2 presses the microphone down and any other state releases it.
		if(state == 2) {
			ControlPanelFragment.inst.micOnClickDown();
		} else {
			ControlPanelFragment.inst.micOnClickUp();
		}
	}
	
	
    /**
     * Background priority: the recording background first, then the assignment-mode background,
     * else the top-border color from the configured interface options. The custom title text is
     * white except in assignment mode, where it is black.
     */
    public void SetActionBarBackground()
    {
    	ActionBar actionBar = this.getActionBar(); 
    	TextView reconTextView = (TextView)actionBar.getCustomView();
		
		if(Login.networkEventHandler.isRecording() == true)
		{
	      actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_rec_bg));
	      if(reconTextView != null)
	      {
	    	  reconTextView.setTextColor(Color.WHITE);
	      }
		}
		else if(m_bSelectorAssignmentModeActive)
		{
			actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_talk_listen_not_available_bg));
			
			if(reconTextView != null)
			{
				reconTextView.setTextColor(Color.BLACK);
			}

		}
		else
		{
			ConfigurationData cD = Login.getAndroidClient().getConfigurationData();
			UserInterfaceOptions uIO = cD.getUserInterfaceOptions();
			
			actionBar.setBackgroundDrawable(new ColorDrawable(uIO.getArgbTopBorderBackground()));
			
			if(reconTextView != null)
			{
				reconTextView.setTextColor(Color.WHITE);
			}
		}
		// setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone, so
		// configureActionBarForControlPanel must run after it to turn the home and title options
		// back on.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		configureActionBarForControlPanel();
    }

    public void configureActionBarForControlPanel()
    {
	 	// Device screens get a home button with the launcher icon, whose taps feed the
	 	// restricted-functionality double tap in onOptionsItemSelected. Other devices on
	 	// JELLY_BEAN_MR2 and later show the launcher icon as the up indicator, and older ones as
	 	// the home icon. The title shows only on tablets.
	 	boolean isJellyBeanMR2AndAbove = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) ? true : false;
	
        if(m_bComscreen == true)
        {
        	this.getActionBar().setHomeButtonEnabled(true);
        	this.getActionBar().setDisplayShowHomeEnabled(true);
        	this.getActionBar().setIcon(R.mipmap.ic_launcher);
        }
        else if(isJellyBeanMR2AndAbove)
        {
	        this.getActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
	        this.getActionBar().setDisplayHomeAsUpEnabled(true);
	        this.getActionBar().setDisplayShowHomeEnabled(false);
        }
        else
        {
	        this.getActionBar().setDisplayShowHomeEnabled(true);
	        this.getActionBar().setHomeButtonEnabled(true);
	        this.getActionBar().setIcon(R.mipmap.ic_launcher);
        }
        this.getActionBar().setDisplayShowTitleEnabled(m_bTablet);
    }

    public void setLedState(int state)
    {
    }
}
