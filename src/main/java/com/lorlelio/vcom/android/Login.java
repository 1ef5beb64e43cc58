/*
 * Implements the login screen. Saved credentials and server settings are read from the default
 * shared preferences into edit fields, and each field writes itself back when it loses focus. A
 * connection attempt runs on a background thread, and its result is posted to a Handler on the UI
 * thread. On success the handler starts ControlPanelActivity; on failure it shows the error and,
 * for automatic or recovery logins, schedules another attempt. The client, progress dialog, login
 * thread, interrupt flag and next login type are static, so they outlive any one activity
 * instance, and onCreate must run before onResume or doLogin use them. Two named build flavors
 * also hold a partial wake lock and check a web server for a newer package to download and
 * install.
 */
package com.lorlelio.vcom.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.lorlelio.service.MyWebService;
import com.lorlelio.vcom.android.common.AndroidDebug;
import com.lorlelio.vcom.android.network.AndroidClient;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Common.LoginType;
import com.lorvidex.vcom.library.common.CompanyInfo;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions.SelectorSize;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions.SelectorStyle;
import com.lorvidex.vcom.library.types.LorlelioDefines;
import com.util.AndroidProcessorStatistics;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract; mBranding is expected to be set by a subclass before this class's onCreate reaches its
 * switch on it, because switching on a null enum throws NullPointerException.
 */
public abstract class Login extends Activity implements View.OnClickListener
{
	/**
	 * Passed to Version, used to choose the company info array, and forwarded in the intents to
	 * About and ControlPanelActivity.
	 */
	protected Common.Branding mBranding = null;
	private Version mVersion = null;
		
	private static final String							LOG_TAG = "LoginActivity";
	private static final String							TAG = "LoginActivity";
	
	/**
	 * Decides what onResume does: AUTO starts a login at once, NORMAL may start an update check,
	 * and RECOVERY logs in with a reconnect message. Focusing any input field downgrades AUTO to
	 * NORMAL.
	 */
	protected static Common.LoginType			nextLoginType;
	/**
	 * Static and null-checked in onResume, so a new activity instance does not acquire a second
	 * lock while one is still stored here.
	 */
	private static PowerManager.WakeLock	wakeLock;
	
	private LoginHandler								loginHandler;
	/**
	 * Kept static so the progress dialog's back key can reach the running attempt through
	 * interrupt().
	 */
	private static LoginRunnable						loginRunnable;
	/**
	 * doLogin refuses to start while this thread is alive, so at most one attempt runs at a time.
	 */
	private static Thread								loginThread;
	private static ProgressDialog						progressDialog;
	private static String								progressDialogMessage;
	/**
	 * Lets onResume show the dialog again when the activity is paused and resumed during a login.
	 */
	private static boolean								showingProgressDialog;
	/**
	 * Set by cancelling from the dialog; it stops the retry loop, and on a late success it makes
	 * the handler shut the client down instead of opening the control panel.
	 */
	private static boolean								interruptLogin;
	
	/**
	 * Created during construction on the main thread, so the auto-login runnable it posts runs on
	 * the UI thread and may read the views.
	 */
	private Handler			autoLoginHandler = new Handler();
	
	/**
	 * Used only to space retries after a failed auto or recovery login; the first automatic
	 * attempt is posted with no delay.
	 */
	static final int				AUTO_LOGIN_DELAY_IN_MS = 2000;
	
	/**
	 * Carried in Message.arg1 from LoginRunnable to LoginHandler.
	 */
	private static final int	LOGIN_FAILED = 0;
	private static final int	LOGIN_SUCCEEDED = 1;
	
	public static NetworkEventHandler networkEventHandler;
	public static CompanyInfo companyInfo;
	
	/**
	 * Replaced on every onCreate with a client built from the style and size preferences;
	 * getAndroidClient returns whichever was built last.
	 */
	private static AndroidClient						client;

	protected static AudioManager audioManager;

	/**
	 * Always passes NORMAL, so each automatic try is a single connect; repeated tries come from
	 * LoginHandler posting this runnable again.
	 */
	private Runnable autoLoginRunnable = new Runnable()
	{
		public void run()
		{
			doLogin(null, LoginType.NORMAL);
		}
	};

	private Menu menu;
	/**
	 * Counts taps on the home icon within the 500 ms window used by showAdminSettings.
	 */
	int m_iApplicationIconTapCount = 0;
	/**
	 * Controls visibility of the settings and network menu items through UpdateMenuItemDisplay.
	 */
	public boolean m_bEnableRestrictedFunctionality = false;
	/**
	 * Installed version, filled by initUpdate and compared against the update server's response.
	 */
	private int versionCode = 0;
	private String versionName = "";
	String appURI = "";
	/**
	 * Read in onResume with a default of 80; a value of 0 makes InitiateCheckForUpdate skip the
	 * check.
	 */
	private int updateServerPort = 0;
	/**
	 * Loaded from preferences in onResume; doLogin replaces both with the field contents once they
	 * pass validation, but does not write them back to preferences.
	 */
	private String serverAddress;
	private int serverPort;
	/**
	 * Registered by initUpdate and unregistered by releaseUpdate in onPause.
	 */
	private MyWebReceiver receiver;
	
	public static AndroidClient getAndroidClient() {
		return client;
	}
	
	public static int mLoginCounter = 0;

	static {
		// Runs once when the class loads, turning debug output on before any instance exists.
		setLogging(true);
	}

	private static void setLogging(boolean logging) {
		AndroidDebug.debuggingEnabled = logging;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.v(LOG_TAG, "onStop");
	}


	@Override
	protected void onDestroy()
	{

		super.onDestroy();

		Log.d(LOG_TAG, "onDestroy()");
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			// Clearing the reference lets a later onResume acquire a fresh lock.
			wakeLock = null;
			Log.d(LOG_TAG, "wakeLock released");
		}
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			// Removes every notification this application has posted.
			notificationManager.cancelAll();
		}
	}


	/**
	 * Set only when the user accepts an update; downloadReceiver compares completed download IDs
	 * against downloadReference so other downloads are ignored.
	 */
	private DownloadManager downloadManager;
	private long downloadReference;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With false, the XML defaults are applied only on the first run and never overwrite
		// values the user has saved.
		PreferenceManager.setDefaultValues(this, R.xml.preferences_login, false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the exact, case-sensitive string "Modern" selects the modern style; any other
		// stored value gives CLASSIC.
		String iUserInterfaceStyle = settings.getString(this.getResources().getString(R.string.pref_ui_selector_style), "Modern");
				
		// Comparisons ignore case, so "Large" gives LARGE; "medium" or any unrecognised text keeps
		// MEDIUM.
		SelectorSize iButtonSize = UserInterfaceOptions.SelectorSize.MEDIUM;
		String strSize = settings.getString(getResources().getString(R.string.pref_ui_button_size), this.getResources().getString(R.string.default_ui_button_size));
		if (strSize.equalsIgnoreCase("small"))
		{
			iButtonSize = UserInterfaceOptions.SelectorSize.SMALL;
		}
		else if (strSize.equalsIgnoreCase("large"))
		{
			iButtonSize = UserInterfaceOptions.SelectorSize.LARGE;
		}
		else if (strSize.equalsIgnoreCase("xlarge"))
		{
			iButtonSize = UserInterfaceOptions.SelectorSize.XLARGE;
		}
		else if (strSize.equalsIgnoreCase("onebig"))
		{
			iButtonSize = UserInterfaceOptions.SelectorSize.ONEBIG;
		}
		
		if ( iUserInterfaceStyle.equals("Modern") ) {
			client = new AndroidClient(SelectorStyle.MODERN, iButtonSize);
		} 
		else {
			client = new AndroidClient(SelectorStyle.CLASSIC, iButtonSize);
		}
				
		// The message is whatever the previous login left in the static field, which is null
		// before the first login.
		progressDialog = new LoginProgressDialog(this);
		progressDialog.setTitle("Initializing Connection");
		progressDialog.setMessage(progressDialogMessage);

		setContentView(R.layout.login);
		((Button) findViewById(R.id.buttonLogin))
				.setOnClickListener(this);
		((CheckBox) findViewById(R.id.checkBoxAutoLogin))
				.setOnClickListener(this);

		// Replaces whatever login type was stored before, so onResume after a fresh onCreate sees
		// only AUTO or NORMAL.
		nextLoginType = settings.getBoolean(
				getResources().getString(R.string.pref_login_automatically), false) ? LoginType.AUTO
				: LoginType.NORMAL;


		mVersion = new Version(Version.Platform.PLATFORM_DROID, mBranding);

		// The RTS branding uses its own array; LORLELIO and every other value share the same
		// array.
		switch (mBranding) {
			case LORLELIO:
				companyInfo = new  CompanyInfo(getResources().getStringArray( R.array.company_info_vcom ));
				break;
			case RTS:
				companyInfo = new  CompanyInfo( getResources().getStringArray( R.array.company_info_rts ));
				break;
			default:
				companyInfo = new  CompanyInfo( getResources().getStringArray( R.array.company_info_vcom ));
				break;
		}

		setTitle(companyInfo.getProductName() + " " + "Login");
		


		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		

		// Only the four listed densities get a name; any other density leaves DPI_name empty in
		// the log line.
		int displayDensity = (this.getResources().getDisplayMetrics()).densityDpi;
		String DPI_name = "";
		switch (displayDensity) {
			case DisplayMetrics.DENSITY_LOW:
				DPI_name = "LDPI";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				DPI_name = "MDPI";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				DPI_name = "HDPI";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				DPI_name = "XHDPI";
				break;
		}
		Log.v(LOG_TAG, "onCreate(): Product Flavor = " + BuildConfig.FLAVOR + ", Manufacturer = "
				+ android.os.Build.MANUFACTURER + ", Model = " + android.os.Build.MODEL + ", DPI = " + DPI_name);

	}

	@Override
	protected void onResume()
	{
		super.onResume();


		Log.v(LOG_TAG, "onResume");
		
		// Restores the dialog when a login was still in progress as the activity went into the
		// background.
		if ( true == showingProgressDialog )
		{
			progressDialog.show();
		}
		
		ControlPanelActivity.setForceLogout( false );

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String loginName = settings.getString(getResources().getString(R.string.pref_login_name), "");

		EditText editLoginName = (EditText) findViewById(R.id.editTextLoginName);
		// With no saved name, the soft keyboard is requested so the user can type; otherwise the
		// saved name fills the field.
		if (loginName.isEmpty())
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		else
		{
			editLoginName.setText(loginName);
		}

				
		final EditText editLoginPassword = (EditText) findViewById(R.id.editTextLoginPassword);
		editLoginPassword.setTransformationMethod(new PasswordTransformationMethod());
		final String loginPassword = settings.getString(getResources().getString(R.string.pref_login_password), "");
		editLoginPassword.setText(loginPassword);


		serverAddress = settings.getString(getResources().getString(R.string.pref_server_address), "");
		// Falls back to the library's TCP data port when no port has been saved.
		serverPort = settings.getInt(getResources().getString(R.string.pref_server_port), LorlelioDefines.IP_PORT_FOR_TCP_DATA);
		updateServerPort = settings.getInt(getResources().getString(R.string.pref_update_server_port), 80);

		final EditText editServerAddress = (EditText) findViewById(R.id.editTextServerAddress);
		if ( !serverAddress.isEmpty() )
		{
			editServerAddress.setText(serverAddress);
		}

		final EditText editServerPort = (EditText) findViewById(R.id.editTextServerPort);
		editServerPort.setText( String.valueOf(serverPort) );

		// All four field listeners follow the same pattern: gaining focus cancels a pending auto
		// login and downgrades AUTO to NORMAL, and losing focus saves the field asynchronously
		// with apply().
		editLoginName.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					if (nextLoginType.equals(LoginType.AUTO)) {
						nextLoginType = LoginType.NORMAL;
						autoLoginHandler.removeCallbacks(autoLoginRunnable);
					}
				} else {
					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Login.this);
					SharedPreferences.Editor editor = settings.edit();
					final EditText editLoginName = (EditText) findViewById(R.id.editTextLoginName);
					editor.putString(getResources().getString(R.string.pref_login_name), editLoginName.getText().toString());
					editor.apply();
				}
			}
		});

		editLoginPassword.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					if (nextLoginType.equals(LoginType.AUTO)) {
						nextLoginType = LoginType.NORMAL;
						autoLoginHandler.removeCallbacks(autoLoginRunnable);
					}
				} else {
					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Login.this);
					SharedPreferences.Editor editor = settings.edit();
					final EditText editLoginPassword = (EditText) findViewById(R.id.editTextLoginPassword);
					editor.putString(getResources().getString(R.string.pref_login_password), editLoginPassword.getText().toString());
					editor.apply();
				}
			}
		});

		editServerAddress.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					if (nextLoginType.equals(LoginType.AUTO)) {
						nextLoginType = LoginType.NORMAL;
						autoLoginHandler.removeCallbacks(autoLoginRunnable);
					}
				} else {
					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Login.this);
					SharedPreferences.Editor editor = settings.edit();
					final EditText editServerAddress = (EditText) findViewById(R.id.editTextServerAddress);
					editor.putString(getResources().getString(R.string.pref_server_address), editServerAddress.getText().toString());
					editor.apply();
				}
			}
		});

		editServerPort.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					if (nextLoginType.equals(LoginType.AUTO)) {
						nextLoginType = LoginType.NORMAL;
						autoLoginHandler.removeCallbacks(autoLoginRunnable);
					}
				} else {
					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Login.this);
					SharedPreferences.Editor editor = settings.edit();
					final EditText editServerPort = (EditText) findViewById(R.id.editTextServerPort);
					// Text that does not parse is saved as -1; the next onResume shows "-1", and
					// doLogin rejects any port below 1.
					int iPort = -1;
					try {
						iPort = Integer.valueOf(editServerPort.getText().toString());
					} catch (NumberFormatException e) {
					}

					editor.putInt(getResources().getString(R.string.pref_server_port), iPort);
					editor.apply();
				}
			}
		});

		// Moving focus to this layout takes it off whichever field held it, so that field's
		// listener saves its text, and the keyboard is hidden here.
		final View layoutLogin = findViewById(R.id.layoutLogin);
		layoutLogin.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(layoutLogin.getWindowToken(), 0);
				}
			}
		});


		// Rebuilt on each resume around the current client; the static reference is what
		// LoginRunnable passes to the connect call.
		networkEventHandler = new NetworkEventHandler(this, client.getConfigurationData(), client);
		
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		
		Log.d( LOG_TAG, "next login type = " + nextLoginType);

		// The AUTO branch ticks the box and posts a login at once; NORMAL starts the update check
		// only on the two named flavors; RECOVERY reconnects with a fixed message.
		if (nextLoginType.equals(LoginType.AUTO))
		{
			((CheckBox) findViewById(R.id.checkBoxAutoLogin)).setChecked(true);
			startAutoLogin(true);
		}
		else if (nextLoginType.equals(LoginType.NORMAL))
		{
			boolean updateEnabled = false;
			if ( BuildConfig.FLAVOR.equals("lorlelioComscreen") || BuildConfig.FLAVOR.equals("rtsComscreen") )
					updateEnabled = true;
			
			if ( true == updateEnabled )
				InitiateCheckForUpdate();
		}
		else if (nextLoginType.equals(LoginType.RECOVERY))
		{
			doLogin("Connection lost - automatically reconnecting...", nextLoginType);
		}

		boolean comscreen = false;
		if ( BuildConfig.FLAVOR.equals("lorlelioComscreen") || BuildConfig.FLAVOR.equals("rtsComscreen") )
			comscreen = true;
		
		// The same two flavors keep the CPU awake; the null check prevents acquiring again while a
		// lock is already stored.
		if ( null == wakeLock &&  true == comscreen )
		{
			PowerManager powerManager;
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			Log.v(LOG_TAG, "newWakeLock/acquire");
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VCOM Partial Wake Lock");
			wakeLock.acquire();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops any pending auto login so it cannot fire while the screen is hidden, then
		// unregisters the update receivers.
		autoLoginHandler.removeCallbacks(autoLoginRunnable);

		releaseUpdate();
	}
	
	
	private void startAutoLogin(boolean useNoDelay)
	{
		// Removing first keeps at most one auto login pending. True posts it to run on the next
		// loop pass; false waits 2000 ms.
		autoLoginHandler.removeCallbacks(autoLoginRunnable);
		if (useNoDelay)
		{
			autoLoginHandler.post(autoLoginRunnable);
		}
		else
		{
			autoLoginHandler.postDelayed(autoLoginRunnable, AUTO_LOGIN_DELAY_IN_MS);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{


		Log.v("Login", "onCreateOptionsMenu");
		
		// Kept so that UpdateMenuItemDisplay, later called from showAdminSettings, can find the
		// items; the menu therefore has to exist before the home icon is tapped.
		this.menu = menu;
		
		getMenuInflater().inflate(R.menu.menu_login, menu);

		configureActionBarForLoginScreen();

		
		UpdateMenuItemDisplay();
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.v("Login", "onOptionsItemSelected:" + item.getItemId() + "," + R.id.loginMenuNetworkSettings);
		// On the two named flavors, the home icon feeds the tap counter in showAdminSettings; on
		// other flavors it is not handled.
		if (item.getItemId() == android.R.id.home)
		{

			if ( BuildConfig.FLAVOR.equals("lorlelioComscreen") || BuildConfig.FLAVOR.equals("rtsComscreen") )
			{
				return showAdminSettings();
			}
			return false;

        }
		else if (item.getItemId() == R.id.loginMenuItemSettings)
		{
			startPreferenceActivity();
			return true;
		}
		else if (item.getItemId() == R.id.loginMenuNetworkSettings)
		{
			startNetworkConfig();
			return true;
		}
		else if ((item.getItemId() == R.id.menuItemAbout))
		{
			Intent intent = new Intent(Login.this, About.class);
			intent.putExtra("version", mVersion);
			intent.putExtra("branding", mBranding);
			Login.this.startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Both restricted items follow the single flag, so they always appear or disappear together.
	 */
	private void UpdateMenuItemDisplay()
	{
		MenuItem item = menu.findItem(R.id.loginMenuItemSettings);
		item.setVisible(m_bEnableRestrictedFunctionality);
		
		item = menu.findItem(R.id.loginMenuNetworkSettings);
		item.setVisible(m_bEnableRestrictedFunctionality);
	}
	
	private void configureActionBarForLoginScreen()
	{
		boolean isJellyBeanMV2_AndAbove = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			isJellyBeanMV2_AndAbove = true;
		}

		boolean is_sw600dp = this.getResources().getBoolean(R.bool.is_sw600dp);

		// One specific device model gets a home button with the launcher icon; API 18 and later
		// show the icon as the up indicator; older releases show it as the home icon.
		if (android.os.Build.MODEL.equals("GXV3275"))
		{
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setIcon(R.mipmap.ic_launcher);
		}
		else if (isJellyBeanMV2_AndAbove) {
			getActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(false);
		} else {
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setIcon(R.mipmap.ic_launcher);
		}
		// The title is shown only when the sw600dp boolean resource is true.
		getActionBar().setDisplayShowTitleEnabled(is_sw600dp);
	}

	
	private void startNetworkConfig()
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		startActivity(intent);
	}
	
	
	private void startPreferenceActivity()
	{
		final String intentText = getResources().getString(R.string.show_preferences_login);
		Intent intent = new Intent(this, Preferences.class);
		// The same resource string serves as both the extra's key and its value.
		intent.putExtra(intentText, intentText);
		startActivity(intent);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonLogin)
		{	
			// Taking focus off the edit fields makes their listeners save the current text before
			// doLogin reads the fields.
			final View layoutLogin = findViewById(R.id.layoutLogin);
			layoutLogin.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// Clears a cancel left over from an earlier attempt so it does not stop this one.
			interruptLogin = false;
			doLogin(null, LoginType.NORMAL);
		}
		else if (v.getId() == R.id.checkBoxAutoLogin)
		{
			findViewById(R.id.layoutLogin).requestFocus();
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			CheckBox cb = (CheckBox) findViewById(R.id.checkBoxAutoLogin);
			editor.putBoolean(getResources().getString(R.string.pref_login_automatically), cb.isChecked());
			// commit() writes synchronously, so the setting is stored before an immediate login
			// starts.
			editor.commit();
			
			if (cb.isChecked())
			{
				nextLoginType = LoginType.AUTO;
				startAutoLogin(true);
			}
			else
			{
				nextLoginType = LoginType.NORMAL;
				autoLoginHandler.removeCallbacks(autoLoginRunnable);
			}
		}
	}

	/**
	 * Rejects input in order: name, server address, then port; each failure shows a toast and
	 * returns before the dialog appears. The password may be empty. For example, port text "abc"
	 * becomes -1 and is rejected.
	 */
	public void doLogin(String message, LoginType loginType)
	{
		// A second tap while an attempt runs is ignored, so the running attempt keeps its own
		// values.
		if (loginThread != null && loginThread.isAlive())
		{
			return;
		}
		

		
		EditText editLoginName = (EditText) findViewById(R.id.editTextLoginName);
		EditText editLoginPassword = (EditText) findViewById(R.id.editTextLoginPassword);
		EditText editServerAddress = (EditText) findViewById(R.id.editTextServerAddress);
		EditText editServerPort = (EditText) findViewById(R.id.editTextServerPort);

		if (editLoginName.getText().toString().length()==0)
		{
			Toast.makeText(this, "Please enter a login name.", Toast.LENGTH_SHORT).show();
			return;
		}

		String serverAddressFromUI = editServerAddress.getText().toString();
		if (serverAddressFromUI == null || serverAddressFromUI.isEmpty())
		{
			Toast.makeText(this, "Please enter a valid server address.", Toast.LENGTH_SHORT).show();
			return;
		}

		int serverPortFromUI = -1;
		try {
			serverPortFromUI = Integer.valueOf(editServerPort.getText().toString());
		} catch (NumberFormatException e) {}

		if (serverPortFromUI < 1)
		{
			Toast.makeText(this, "Please enter a valid server port number.", Toast.LENGTH_SHORT).show();
			return;
		}

		if ( false == serverAddressFromUI.equals(serverAddress) || serverPortFromUI != serverPort )
		{
			serverAddress = serverAddressFromUI;
			serverPort = serverPortFromUI;
		}
				
		if (message == null)
		{
			// For address "host" and port 1234 this gives "Contacting server at host:1234."
			progressDialogMessage = String.format("Contacting server at %s:%d.", serverAddress, serverPort);
		}
		else
		{
			progressDialogMessage = message;
		}

		progressDialog.setMessage(progressDialogMessage);
		progressDialog.show();
		showingProgressDialog = true;

		loginHandler = new LoginHandler();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		final String secondaryServerAddressPrefTag = getResources().getString(R.string.pref_secondary_address);
		// If never configured, the secondary address is null and the port is -1; both are passed
		// through unchanged.
		final String secondaryServerAddress = settings.getString(secondaryServerAddressPrefTag, null);

		final String secondaryServerPortPrefTag = getResources().getString(R.string.pref_secondary_port);
		final int secondaryServerPort = settings.getInt(secondaryServerPortPrefTag, -1);



		// The runnable copies the field values now, so edits made during the attempt do not affect
		// it.
		loginRunnable =
				new LoginRunnable(loginHandler, editLoginName.getText().toString(),
						editLoginPassword.getText().toString(), serverAddress, serverPort,
						secondaryServerAddress, secondaryServerPort, loginType);

		loginThread = new Thread(loginRunnable);
		loginThread.start();

	}

	public void shutdownClient() {
		if (client != null) {
			// The cast unboxes the client's reply; ACTION_SHUTDOWN is sent only while it reports
			// being connected.
			if ((Boolean) client.getClientData(ClientMessageType.GET_CLIENT_IS_CONNECTED, null)) {
				client.doClientAction(ClientMessageType.ACTION_SHUTDOWN, null);
			}
		}
	}

	/**
	 * An inner class, so run() can read mVersion and pass Login.this to the processor statistics.
	 */
	class LoginRunnable implements Runnable
	{
		private Common.LoginType loginType;
		private LoginHandler loginHandler;

		private String loginName;
		private String loginPassword;
		private String serverAddress;
		private int serverPort;

		private String secondaryAddress;
		private int secondaryPort;

		public LoginRunnable (LoginHandler loginHandler, String loginName, String loginPassword,
							  String serverAddress, int serverPort, String secondaryServerAddress,
							  int secondaryServerPort, Common.LoginType loginType)
		{
			this.loginHandler = loginHandler;
			this.loginName = loginName;
			this.loginPassword = loginPassword;
			this.serverAddress = serverAddress;
			this.serverPort = serverPort;
			this.loginType = loginType;

			this.secondaryAddress = secondaryServerAddress;
			this.secondaryPort = secondaryServerPort;
		}

		/**
		 * Sets only the shared flag; a connect call already in progress still completes, and the
		 * loop checks the flag before starting another attempt.
		 */
		public void interrupt()
		{
			interruptLogin = true;
		}

		public void run()
		{
			// NORMAL gets one connect attempt and RECOVERY three; the calls in this class pass
			// only these two types.
			int maxAttempts = -1;
			if (loginType.equals(LoginType.NORMAL))
			{
				maxAttempts = 1;
			}
			else if (loginType.equals(LoginType.RECOVERY))
			{
				maxAttempts = 3;
			}


			String result = null;

			HashMap<String, Object> parameters = new HashMap<String, Object>(5);
			parameters.put("handler", networkEventHandler);
			parameters.put("loginName",loginName);
			parameters.put("loginPassword",loginPassword);
			parameters.put("serverAddress",serverAddress);
			parameters.put("serverPort",serverPort);
			parameters.put("secondaryAddress", secondaryAddress);
			parameters.put("secondaryPort", secondaryPort);
			parameters.put("version", mVersion);
			parameters.put("processorStatistics", new AndroidProcessorStatistics(Login.this));

			// A null result means the connection succeeded; otherwise retry after a pause.
			int count = 0;
			// With RECOVERY and three failures, there is a 5-second pause after attempt 1 and
			// after attempt 2; attempt 3 fails with count 3, which is not below 3, so the loop
			// breaks. Success breaks at once, and an interrupted sleep sets the cancel flag so the
			// loop ends.
			while (count < maxAttempts && ! interruptLogin)
			{
				result = (String) client.doClientAction(ClientMessageType.ACTION_CONNECT_ANDROID, parameters);
				count++;
				if (result != null && count < maxAttempts)
				{
					try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
						interruptLogin = true;
					}
				}
				else
				{
					break;
				}
			}
			
			// A null result is success. A failure with non-empty text carries that text in obj; a
			// failure with an empty string carries no message.
			Message msg = new Message();
			
			if (result != null)
			{
				msg.arg1 = LOGIN_FAILED;
				if (result.length()>0)
				{
					msg.obj = result;
				}
			}
			else
			{
				msg.arg1 = LOGIN_SUCCEEDED;
			}

			loginHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Constructed in doLogin on the main thread, so handleMessage runs there and can safely update
	 * the dialog and views.
	 */
	class LoginHandler extends Handler
	{
		public void handleMessage (Message msg)
		{
			if (msg.arg1 == LOGIN_FAILED)
			{
				if (msg.obj != null)
				{
					String errorMessage = (String) msg.obj;
					if (errorMessage.length()!=0)
					{
						Toast.makeText(Login.this, (String) msg.obj, Toast.LENGTH_LONG).show();
					}
				}
				Log.d(LOG_TAG, "Hiding progressDialog");
				
				progressDialog.dismiss();

				showingProgressDialog = false;
				
				// Failed AUTO or RECOVERY logins are retried after 2000 ms through
				// autoLoginRunnable, which uses NORMAL, so each later retry is a single connect.
				if (nextLoginType.equals(LoginType.AUTO) || nextLoginType.equals(LoginType.RECOVERY))
				{
					startAutoLogin(false);
				}
			}
			else if (msg.arg1 == LOGIN_SUCCEEDED)
			{
				// The connection succeeded after the user cancelled; it is closed and audio
				// stopped instead of opening the control panel.
				if (interruptLogin)
				{
						shutdownClient();
						networkEventHandler.stopAudioRxTx();

						progressDialog.dismiss();

						showingProgressDialog = false;
						interruptLogin = false;
						return;
				}
				else
				{
					Login.this.getResources();

					CheckBox cb = (CheckBox) findViewById(R.id.checkBoxAutoLogin);
					// Recomputed from the checkbox, so returning to this screen later gives AUTO
					// or NORMAL, never RECOVERY.
					nextLoginType = (cb.isChecked())?LoginType.AUTO:LoginType.NORMAL;

					progressDialog.dismiss();
					showingProgressDialog = false;
					Intent intent = new Intent(Login.this, ControlPanelActivity.class);
					intent.putExtra("key_app_version",mVersion);
					intent.putExtra("key_app_branding", mBranding);
					mLoginCounter++;
					Log.v("Login", "LOGIN_SUCCEEDED:" + mLoginCounter);
					// The speakerphone starts on unless a wired headset or Bluetooth SCO audio is
					// active.
					intent.putExtra("key_speakerphone_on_startup",
							   !(audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn()));
					Login.this.startActivity(intent);
				}
				
			}

		}
	}

	public class LoginProgressDialog extends ProgressDialog
	{
		public LoginProgressDialog(Context context)
		{
			super(context);
		}

		/**
		 * Back cancels the running attempt and changes the message; returning false in both cases
		 * leaves the key unconsumed.
		 */
		public boolean onKeyDown(int iKeyCode, KeyEvent evEvent)
		{
			super.onKeyDown(iKeyCode, evEvent);
			if(KeyEvent.KEYCODE_BACK == iKeyCode)
			{
				Login.loginRunnable.interrupt();
				progressDialogMessage = "Canceling login. Please wait...";
				setMessage(progressDialogMessage);
				return false;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * parseInt throws NumberFormatException for null, empty, non-numeric or out-of-range text, so
	 * each of these gives false.
	 */
	private static boolean isInteger(String input)  
	{  
	   try  
	   {  
	      Integer.parseInt(input);  
	      return true;  
	   }  
	   catch(NumberFormatException e)  
	   {  
	      return false;  
	   }  
	}

	@Override
	public boolean onKeyDown(int kc, KeyEvent ev)
	{
		Log.v("Login", "onKeyDown kc:" + kc + ",ev:" + ev.getKeyCode());
		// The menu key opens preferences even when the restricted menu items are hidden.
		switch (ev.getKeyCode())
		{
		case KeyEvent.KEYCODE_MENU:
			startPreferenceActivity();
			return true;
		case KeyEvent.KEYCODE_BACK:
			// On the two named flavors, back is consumed, so this screen cannot be closed with it.
			if ( BuildConfig.FLAVOR.equals("lorlelioComscreen") || BuildConfig.FLAVOR.equals("rtsComscreen") )
				return true;
			break;
		}
		
		return super.onKeyDown(kc, ev);
	}

	
	
	/**
	 * Records the installed version for the comparison in MyWebReceiver, then registers the
	 * receivers for the service's response and for download completion.
	 */
	private void initUpdate() {
		Log.v(TAG, "initUpdate");
		PackageInfo pInfo = null;
		try{
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		}catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		versionName = pInfo.versionName;
		versionCode = pInfo.versionCode;
		
		IntentFilter filter = new IntentFilter(MyWebReceiver.PROCESS_RESPONSE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MyWebReceiver();
		registerReceiver(receiver, filter);
		
		IntentFilter filterDownload = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, filterDownload);
	}
	
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "downloadReceiver : OnReceive");
			// A missing extra yields -1, and IDs that do not match the accepted update's download
			// are ignored.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if( downloadReference == id ) {
				try {
					Log.v(TAG, "Downloading of the new app version complete");
					// Asks the system to open the downloaded file as an APK; NEW_TASK is set
					// because the intent is started from a receiver callback.
					Intent promptInstall = 
							new Intent(Intent.ACTION_VIEW)
					    	.setDataAndType(
					    			downloadManager.getUriForDownloadedFile(downloadReference), 
					    			"application/vnd.android.package-archive");
					promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(promptInstall);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				
			}

		}
	};

	/**
	 * Each unregister has its own try, so a failure on the first, such as a receiver that was
	 * never registered, still lets the second run.
	 */
	private void releaseUpdate() {
		Log.v( TAG, "releaseUpdate" );
		try{
			unregisterReceiver( receiver );
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		try{
			unregisterReceiver( downloadReceiver );			
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private boolean InitiateCheckForUpdate() {		
		boolean success = false;
		if ( isNetworkAvailable( this) && !serverAddress.isEmpty() && 0 != updateServerPort ) {
			Log.v( TAG, "Initiating check for Update ...");
			Intent msgIntent = new Intent(this, MyWebService.class);
			msgIntent.putExtra("myRequest", "http://" + serverAddress + ":" + updateServerPort + "/Updates/VCP4Android.json" );
			this.startService(msgIntent);
			
			initUpdate();
			success = true;
		}
		return success;
	}

	/**
	 * Expects JSON with Enable, VersionCode, VersionName and URI; a missing key or unparsable text
	 * ends in the JSONException branch.
	 */
	public class MyWebReceiver extends BroadcastReceiver {
		public static final String PROCESS_RESPONSE = "com.lorlelio.vcom.android.Login.PROCESS_RESPONSE";
		@Override
		public void onReceive(Context context, Intent intent) {
			String response = intent.getStringExtra("myResponseMessage");
			Log.v(TAG, "onReceive - " + response);

			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean enable = jsonObject.getBoolean("Enable");
				Log.v(TAG, "onReceive - Enable : " + (enable == true ? "1" : "0"));

				if (enable) {
					int newVersionCode = jsonObject.getInt("VersionCode");
					final String newVersionName = jsonObject.getString("VersionName");

					final String uri = jsonObject.getString("URI");

					Log.v(TAG, "onReceive - VersionCode : " + newVersionCode);
					Log.v(TAG, "onReceive - VersionName : " + newVersionName);
					Log.v(TAG, "onReceive - URI : " + uri);

					// An update is offered only when the server's code is higher and its name
					// differs; for example, installed 5/"1.5" against 6/"1.6" shows the dialog.
					if (newVersionCode > versionCode &&
							false == newVersionName.equals(versionName) ) {

						String message = "Version " + newVersionName + " is available.  Click OK to update.";
						// Takes the text after the last slash, so ".../files/app.apk" becomes
						// "app.apk"; with no slash, lastIndexOf is -1 and the whole URI is used.
						final String filename = uri.substring(uri.lastIndexOf('/') + 1, uri.length());

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Login.this);
						alertDialogBuilder.setMessage( message )
								.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										downloadManager = (DownloadManager) Login.this.getSystemService(Context.DOWNLOAD_SERVICE);
										Uri Download_Uri = Uri.parse(uri);
										DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
										request.setTitle("VCOM Application Update");
										// Saves into this app's external downloads directory; the
										// returned ID is what downloadReceiver matches later.
										request.setDestinationInExternalFilesDir(Login.this, Environment.DIRECTORY_DOWNLOADS, filename);
										downloadReference = downloadManager.enqueue(request);
									}
								})
								.setNegativeButton(R.string.btn_remind_later, new DialogInterface.OnClickListener(){
									// "Remind later" only closes the dialog; the next check
									// happens on a later NORMAL resume.
									public void onClick(DialogInterface dialog, int id) {
									}
								});

						alertDialogBuilder.create().show();
					}
				}
			}
			catch (JSONException e) {
				Log.v(TAG, "onReceive/catch - handling JSON Exception");
				e.printStackTrace();
			}
		}
	}

	private boolean isNetworkAvailable(Context context) {
		boolean success = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( null != connectivityManager ) {
			// Returns true at the first network in the CONNECTED state; otherwise success stays
			// false.
			NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
			
			if ( null != netInfo ) { 
				for (int i=0; i<netInfo.length; i++) {
					Log.v(TAG,String.valueOf(i)+" : "+netInfo[i].getTypeName()+" : "+netInfo[i].getState());
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						Log.v(TAG, "connected!");
						return true;
					}
				}
			}
		}
		return success;
	}

	// A double tap on the application icon shows the restricted menu items; a single tap hides them again.
	private boolean showAdminSettings()
	{
		// Always returns true, so the home icon event counts as handled.
		boolean success = true;

		if (m_bEnableRestrictedFunctionality)
		{
			m_bEnableRestrictedFunctionality = false;
			UpdateMenuItemDisplay();
			return success;
		}

		m_iApplicationIconTapCount++;
		if (m_iApplicationIconTapCount == 1)
		{
			Timer iTimer = new Timer();
			// The timer thread clears the count 500 ms after a single tap; a second tap before
			// then falls into the else branch, enables the restricted items and resets the count.
			iTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					if (m_iApplicationIconTapCount == 1)
					{
						m_iApplicationIconTapCount = 0;
					}
				}
			}, 500L);
		}
		else
		{
			m_bEnableRestrictedFunctionality = true;
			UpdateMenuItemDisplay();
			m_iApplicationIconTapCount = 0;
		}

		return success;
	}

}
