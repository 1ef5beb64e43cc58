/*
 * Drives the login screen, control panel, preferences and statistics screens through Robolectric
 * as a user would, against a StandInServer started before each test and stopped after it. Tests
 * type fields, press buttons, tap selectors and click menu items, then check both what the user
 * sees (toasts, dialog messages, titles, text views) and what the server recorded (logins, talk
 * labels, status requests). Between steps, waitFor and idleFor run the main looper in real time so
 * that events posted by the app's connection threads get handled. openPanel and backToLogin move
 * both activities through their lifecycles in the order the system would.
 */
package com.lorlelio.vcom.android;

import static com.lorlelio.vcom.android.AppTestSupport.idleFor;
import static com.lorlelio.vcom.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlelio.vcom.android.controlpanel.ControlPanelFragment;
import com.lorlelio.vcom.android.controlpanel.SelectorGridItem;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.messaging.structures.requests.LoginRequest;
import com.lorvidex.vcom.library.network.ConnectionThread;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import standin.server.StandInServer;

/** Issue 8: the login and session jobs, from LorlelioLogin against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest
{
	/**
	 * Some tests replace the server, so tearDown stops whichever one is current.
	 */
	private StandInServer server;
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		server = AppTestSupport.startServer(AppTestSupport.SETTINGS);
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@After
	public void tearDown() throws Exception
	{
		// Logs out any panel still open and waits for the connection threads to end, so the next
		// test starts with no session.
		AppTestSupport.stop(server);
	}

	@Test(timeout = 60000)
	public void aManualLoginShowsTheUsersSelectorsUnderItsSelectorName() throws Exception
	{
		ActivityController<LorlelioLogin> login = AppTestSupport.startLogin();
		AppTestSupport.typeAndLogin(login.get(), "127.0.0.1", server.getPort(), "alice", "alice");
		Activity panel = openPanel(login).get();

		// The title carries the user's own label description from SETTINGS.
		assertEquals("VCOM - Alice", panel.getTitle().toString());
		// Each label on this user's selectors line in SETTINGS must appear as a selector grid
		// item, found by its name text.
		for (String name : new String[] { "Bob", "Production", "SIP Line" })
			assertNotNull(name, selectorImage(panel.getWindow().getDecorView(), name));
	}

	@Test(timeout = 60000)
	public void failedLoginsNameTheirReason() throws Exception
	{
		Activity login = AppTestSupport.startLogin().get();

		failedLogin(login, server.getPort(), "alice", "wrong", "Provided user name and/or password is invalid!");
		failedLogin(login, server.getPort(), "nobody", "alice", "Provided user name and/or password is invalid!");

		// A raw socket sends a framed login request for the same user, so the server counts that
		// user as logged in elsewhere; the session lasts only as long as this try block.
		try (Socket otherPanel = new Socket("127.0.0.1", server.getPort()))
		{
			LoginRequest request = new LoginRequest();
			request.setUserName("alice");
			request.setUserPassword("alice");
			otherPanel.getOutputStream().write(new MessageStructure_v3(NetworkMessageID.CLIENT_LOGIN_REQUEST, (short) 0, 0, request.toByteArray()).toByteBuffer());
			waitFor("alice on another panel", 5000, () -> server.isLoggedIn("alice"));
			failedLogin(login, server.getPort(), "alice", "alice", "User is already logged on to the system!");
		}

		// closedPort returns a port nothing listens on, so the connection is refused.
		failedLogin(login, closedPort(), "alice", "alice", "Unable to connect to server");
		// None of the failed attempts may have started the control panel.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test(timeout = 90000)
	public void autoLoginIsSavedRetriesAndLogsInAtTheNextStart() throws Exception
	{
		// Auto-login first points at a port with nothing listening, so the first attempt fails and
		// the app has to retry.
		int port = closedPort();
		ActivityController<LorlelioLogin> login = AppTestSupport.startLogin();
		AppTestSupport.type(login.get(), "127.0.0.1", port, "alice", "alice");
		// The test expects this click alone to save the preference and start an attempt, without
		// Login being pressed.
		login.get().findViewById(R.id.checkBoxAutoLogin).performClick();

		assertTrue(prefs.getBoolean(context.getString(R.string.pref_login_automatically), false));
		waitFor("the failed attempt", 10000, () -> "Unable to connect to server".equals(ShadowToast.getTextOfLatestToast()));
		server.close();
		// Properties keeps the last value of a key, so this restarts the server on the port the
		// app keeps retrying.
		server = AppTestSupport.startServer(AppTestSupport.SETTINGS.replace("port=0\n", "port=" + port + "\n"));
		ActivityController<ControlPanelActivity> panel = openPanel(login);
		logout(panel.get());

		// A fresh login screen must read the saved checkbox and log in by itself.
		ActivityController<LorlelioLogin> nextStart = AppTestSupport.startLogin();
		assertTrue(((CheckBox) nextStart.get().findViewById(R.id.checkBoxAutoLogin)).isChecked());
		openPanel(nextStart);
		assertTrue(server.isLoggedIn("alice"));
	}

	@Test(timeout = 60000)
	public void backCancelsARunningLoginAndEndsTheSession() throws Exception
	{
		ActivityController<LorlelioLogin> login = AppTestSupport.startLogin();
		AppTestSupport.typeAndLogin(login.get(), "127.0.0.1", server.getPort(), "alice", "alice");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Contacting server at 127.0.0.1:" + server.getPort() + ".", shadowOf(progress).getMessage().toString());
		// the attempt is under way at the server; the main looper has not yet seen its outcome
		long end = System.currentTimeMillis() + 10000;
		// Polls without running the main looper, so the outcome of the login is still queued when
		// Back is pressed; waitFor here would deliver it and open the panel.
		while (!server.isLoggedIn("alice") && System.currentTimeMillis() < end)
			Thread.sleep(5);

		progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// Pressing Back on the progress dialog must change its message rather than close it at
		// once.
		assertEquals("Canceling login. Please wait...", shadowOf(progress).getMessage().toString());
		waitFor("the session to end", 15000, () -> !progress.isShowing() && !server.isLoggedIn("alice"));
		idleFor(500);
		// The cancelled login must not have opened the control panel.
		assertNull(shadowOf(login.get()).getNextStartedActivity());
	}

	@Test(timeout = 90000)
	public void aDroppedConnectionReturnsToLoginAndReconnects() throws Exception
	{
		ActivityController<LorlelioLogin> login = AppTestSupport.startLogin();
		AppTestSupport.typeAndLogin(login.get(), "127.0.0.1", server.getPort(), "alice", "alice");
		ActivityController<ControlPanelActivity> panel = openPanel(login);

		// The server ends the user's connection on its side.
		server.drop("alice");

		backToLogin(panel, login);
		assertEquals("Warning: connection to VCOM server has been lost", ShadowToast.getTextOfLatestToast());
		// The login screen reconnects by itself and shows this message while doing so.
		assertEquals("Connection lost - automatically reconnecting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// the new control panel takes the Wi-Fi lock again
		Activity again = openPanel(login).get();
		assertTrue(server.isLoggedIn("alice"));
		// Exactly one active Wi-Fi lock: the new panel holds one, and the dropped panel's lock is
		// not still counted.
		assertEquals(1, shadowOf((WifiManager) again.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	@Test(timeout = 90000)
	public void serverPushedAddressesAreSavedAndTheSecondaryTakesOver() throws Exception
	{
		// Both servers' settings name the secondary, which the app takes its audio port from once there
		int port = closedPort();
		String secondaryAt = "secondary=127.0.0.1," + port + "," + port + "\n";
		// The appended port and audioPort lines override the port=0 lines of SETTINGS, because the
		// last value of a key wins, so the secondary listens on the port that secondaryAt names.
		StandInServer secondary = AppTestSupport.startServer(AppTestSupport.SETTINGS + "port=" + port + "\naudioPort=" + port + "\n" + secondaryAt);
		try
		{
			server.close();
			// The primary is restarted with the secondary line, so it can push the secondary's
			// address to the app.
			server = AppTestSupport.startServer(AppTestSupport.SETTINGS + secondaryAt);
			ActivityController<LorlelioLogin> login = AppTestSupport.startLogin();
			AppTestSupport.typeAndLogin(login.get(), "127.0.0.1", server.getPort(), "alice", "alice");
			ActivityController<ControlPanelActivity> panel = openPanel(login);

			// The pushed secondary is saved to preferences some time after the login, hence the
			// wait.
			waitFor("the secondary saved", 5000, () -> prefs.getInt(context.getString(R.string.pref_secondary_port), -1) == secondary.getPort());
			assertEquals("127.0.0.1", prefs.getString(context.getString(R.string.pref_secondary_address), null));

			// Moved on the primary's console
			int moved = closedPort();
			// The console command moves the primary to a port nothing listens on; the app is sent
			// back to the login screen and stores the new port.
			assertEquals("primary moved", server.command("primary " + moved));
			backToLogin(panel, login);
			assertEquals(moved, prefs.getInt(context.getString(R.string.pref_server_port), -1));
			assertEquals(String.valueOf(moved), ((EditText) login.get().findViewById(R.id.editTextServerPort)).getText().toString());

			// The login to the moved primary cannot connect, and the test expects the app to turn
			// to the saved secondary instead.
			login.get().findViewById(R.id.buttonLogin).performClick();
			openPanel(login);
			assertTrue(secondary.isLoggedIn("alice"));
		}
		finally
		{
			// Stopped here even if the test fails; tearDown stops only the primary.
			AppTestSupport.stop(secondary);
		}
	}

	@Test(timeout = 60000)
	public void logoutFromTheMenuReleasesTalksAndReturnsToLogin() throws Exception
	{
		ActivityController<LorlelioLogin> login = AppTestSupport.startLogin();
		AppTestSupport.typeAndLogin(login.get(), "127.0.0.1", server.getPort(), "alice", "alice");
		ActivityController<ControlPanelActivity> panel = openPanel(login);
		tap(panel.get(), "Production", true);
		// The server counts label 201 as a talk label once the tap reaches it.
		waitFor("talk to Production", 5000, () -> server.talkLabels("alice").contains((short) 201));

		logout(panel.get());

		// No talk may still be active on the server at the moment the logout arrives, so talks
		// must be released before the logout is sent.
		assertTrue(server.talkLabelsAtLogout("alice").isEmpty());
		backToLogin(panel, login);
	}

	@Test(timeout = 60000)
	public void theLoginMenuShowsAboutAndTheMenuKeyOpensTheServerSettings() throws Exception
	{
		Activity login = AppTestSupport.startLogin().get();

		shadowOf(login).clickMenuItem(R.id.menuItemAbout);
		Activity about = Robolectric.buildActivity(About.class, shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals("About VCOM", about.getTitle().toString());
		// These are the About screen's fixed texts.
		assertEquals("VCOM 5.0.2-1", text(about, R.id.aboutTitleTextView));
		assertEquals("Copyright \u00A9 Lorlelio. All rights reserved.", text(about, R.id.aboutCopyright));
		assertEquals("www.example.com", text(about, R.id.aboutSupportWebsite));
		assertEquals("support@vendor.example", text(about, R.id.aboutSupportEmail));

		// The Menu key on the login screen must start the Preferences activity.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		Preferences preferences = Robolectric.buildActivity(Preferences.class, started).setup().get();

		editServer(preferences, "127.0.0.1", "4321");
		assertEquals("127.0.0.1", prefs.getString(context.getString(R.string.pref_server_address), null));
		assertEquals(4321, prefs.getInt(context.getString(R.string.pref_server_port), -1));
		// The port is out of range and must be rejected with a warning toast.
		editServer(preferences, "127.0.0.1", "99999999999");
		assertEquals("Warning: invalid value entered for IP address or port!", ShadowToast.getTextOfLatestToast());
		// Reset so that the next assertion sees a new toast, not this one.
		ShadowToast.reset();
		editServer(preferences, "", "5000");
		assertEquals("Warning: invalid value entered for IP address or port!", ShadowToast.getTextOfLatestToast());
		// Neither rejected edit may overwrite the port saved first.
		assertEquals(4321, prefs.getInt(context.getString(R.string.pref_server_port), -1));
	}

	@Test(timeout = 60000)
	public void statisticsShowTheUserAndMovingCounters() throws Exception
	{
		ActivityController<LorlelioLogin> login = AppTestSupport.startLogin();
		AppTestSupport.typeAndLogin(login.get(), "127.0.0.1", server.getPort(), "alice", "alice");
		Activity panel = openPanel(login).get();
		// talk and listen to the party line: the server sends alice's own audio back
		tap(panel, "Production", true);
		// Talk and listen on the party line, so audio counters move in both directions.
		tap(panel, "Production", false);

		shadowOf(panel).clickMenuItem(R.id.menuItemStatistics);
		ActivityController<Statistics> shown = AppTestSupport.followStartedActivity(panel, Statistics.class);
		Activity statistics = shown.get();

		assertEquals("Alice", text(statistics, R.id.textViewClientName));
		// number reads each counter's text and treats an empty text as 0.
		waitFor("audio both ways", 10000, () -> number(statistics, R.id.textViewSendAudioAfterEncoding) > 0
				&& number(statistics, R.id.textViewReceiveAudioBeforeDecoding) > 0);
		// The server's own counts arrive separately from the local counters.
		waitFor("the server's counts", 5000, () -> Login.getAndroidClient().getClientStatistics().getUiServerCumulativePacketsReceived() > 0);

		// left, and opened again after a new login: no rate is measured against the last session's counts
		shown.pause().stop().destroy();
		logout(panel);
		ActivityController<LorlelioLogin> next = AppTestSupport.startLogin();
		AppTestSupport.typeAndLogin(next.get(), "127.0.0.1", server.getPort(), "alice", "alice");
		Activity nextPanel = openPanel(next).get();
		shadowOf(nextPanel).clickMenuItem(R.id.menuItemStatistics);
		Activity nextStatistics = AppTestSupport.followStartedActivity(nextPanel, Statistics.class).get();
		// One short idle lets the first statistics update run; no counter may then show a negative
		// value.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the first tick
		assertTrue(number(nextStatistics, R.id.textViewReceiveAudioBeforeDecoding) >= 0);
		assertTrue(number(nextStatistics, R.id.textViewSendAudioAfterEncoding) >= 0);
	}

	@Test(timeout = 60000)
	public void statusReportsGoOutOnceASecondWithLoadAndBattery() throws Exception
	{
		// The sticky broadcast sets level 42 of scale 100 and charging; the app reads it back, so
		// the level is 42 * 100 / 100 = 42.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		ActivityController<LorlelioLogin> login = AppTestSupport.startLogin();
		AppTestSupport.typeAndLogin(login.get(), "127.0.0.1", server.getPort(), "alice", "alice");
		openPanel(login);

		waitFor("a status request", 5000, () -> !server.statusRequests("alice").isEmpty());
		int before = server.statusRequests("alice").size();
		idleFor(3000);
		List<byte[]> requests = server.statusRequests("alice");
		int sent = requests.size() - before;
		// At one request a second about three go out in 3 s; allowing 2 to 4 absorbs looper
		// timing.
		assertTrue(sent + " requests in 3 s", sent >= 2 && sent <= 4);

		// a 5.0.0.0 server gets ServerStatusRequestv5: 46 bytes, loads at 16-17, battery at 22-23
		byte[] last = requests.get(requests.size() - 1);
		assertEquals(46, last.length);
		// Both loads are percentages, so each byte is in 0..100.
		assertTrue(last[16] >= 0 && last[16] <= 100 && last[17] >= 0 && last[17] <= 100);
		assertEquals(42, last[22]);
		assertEquals(LorlelioDefines.BatteryState.BATTERY_STATE_CHARGING.toByte(), last[23]);
	}

	// ---- Time passing, the user's steps ----

	private static void failedLogin(Activity login, int port, String name, String password, String reason) throws InterruptedException
	{
		ShadowToast.reset();
		AppTestSupport.typeAndLogin(login, "127.0.0.1", port, name, password);
		// The progress dialog must also be closed, or the next attempt would start over a running
		// one.
		waitFor(reason, 15000, () -> reason.equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
		// Lets the login thread end before the next attempt.
		idleFor(300); // the login thread ends
	}

	/** Follows the control panel a login opens; the login screen goes to the background. */
	private static ActivityController<ControlPanelActivity> openPanel(ActivityController<? extends Activity> login) throws InterruptedException
	{
		ActivityController<ControlPanelActivity> panel = AppTestSupport.followStartedActivity(login.get(), ControlPanelActivity.class);
		waitFor("the selectors", 5000, () -> ControlPanelFragment.inst != null);
		// The login screen is paused as the system would pause it once the panel covers it.
		login.pause();
		return panel;
	}

	/** Waits for the control panel to close and brings the login screen back. */
	private static void backToLogin(ActivityController<ControlPanelActivity> panel, ActivityController<? extends Activity> login) throws InterruptedException
	{
		waitFor("the control panel to close", 15000, () -> panel.get().isFinishing());
		// Order as on a device: the closing panel pauses, the login screen resumes, then the panel
		// stops and is destroyed.
		panel.pause();
		login.resume();
		panel.stop().destroy();
	}

	/** Logout from the control panel's menu, confirmed; waits until the session has ended. */
	private void logout(Activity panel) throws InterruptedException
	{
		shadowOf(panel).clickMenuItem(R.id.menuItemLogout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Logout?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The logout is complete only when the panel closes, the server has dropped the user and
		// no connection thread is being killed.
		waitFor("the logout", 10000, () -> panel.isFinishing() && !server.isLoggedIn("alice") && !ConnectionThread.getKillAllConnectionThreads());
	}

	/** A tap on the talk (right) or listen (left) half of the selector showing name. */
	private static void tap(Activity panel, String name, boolean talk)
	{
		View image = selectorImage(panel.getWindow().getDecorView(), name);
		// The right quarter point of the selector hits the talk half and the left quarter point
		// the listen half; y = 1 stays just inside the top edge.
		float x = talk ? image.getWidth() * 3 / 4f : image.getWidth() / 4f;
		long now = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
		// The up event comes 50 ms after the down event, so it counts as a short tap.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
	}

	private static View selectorImage(View view, String name)
	{
		// Depth-first search of the view tree for the grid item whose name text matches; null when
		// no item matches.
		if (view instanceof SelectorGridItem && name.equals(text(view, R.id.textViewSelectorName)))
			return view.findViewById(R.id.imgViewSelector);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = selectorImage(((ViewGroup) view).getChildAt(i), name);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Opens the server dialog of the login preferences, fills it and presses OK. */
	private static void editServer(Preferences preferences, String address, String port) throws InterruptedException
	{
		ListView list = preferences.getListView();
		// Item 0 of the list is the server entry, which opens the address and port dialog.
		list.performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextServerName)).setText(address);
		((EditText) dialog.findViewById(R.id.editTextServerPort)).setText(port);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's result, including any toast, be handled before the caller asserts.
		idleFor(100);
	}

	private static int closedPort() throws Exception
	{
		// Binding to port 0 gets a free port from the system; closing the socket leaves nothing
		// listening on it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private static String text(Activity activity, int id)
	{
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id)
	{
		TextView t = view.findViewById(id);
		return t == null ? null : t.getText().toString();
	}

	private static double number(Activity activity, int id)
	{
		String s = text(activity, id);
		// A missing or blank text counts as 0.
		return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim());
	}
}
