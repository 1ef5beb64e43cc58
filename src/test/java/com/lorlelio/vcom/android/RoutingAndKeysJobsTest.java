/*
 * Robolectric tests that log in to a StandInServer as alice and then drive the resulting
 * ControlPanelActivity through audio routing, volume and PTT keys, hook events, location reports,
 * the ongoing notification, the crash handler and the proximity lock. Every test starts through
 * login(), which fills the server and panel fields that tearDown later uses to log out, destroy
 * the activity and stop the server. The audio route is read back from AudioManager flags by
 * route(), and menu icons are read back by resource id. Tests that change the route end by idling
 * so the delayed volume-bar timer runs before teardown.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.gs.phone.api.call.BaseCallApi;
import com.lorlelio.vcom.android.controlpanel.ControlPanelFragment;
import com.lorvidex.vcom.library.common.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Permission;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import standin.server.StandInServer;

/**
 * Issue 10: audio routing, hardware keys, location and notifications on the control panel, each
 * after a login to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingAndKeysJobsTest
{
	/**
	 * Set by login(); tearDown stops it only when non-null.
	 */
	private StandInServer server;
	/**
	 * Controller for the logged-in panel; a test that destroys the panel itself sets this to null
	 * so tearDown does not drive the lifecycle a second time.
	 */
	private ActivityController<ControlPanelActivity> panel;

	@After
	public void tearDown() throws Exception
	{
		// Skips the logout for a panel already finishing, as after the logout menu or the crash
		// handler.
		if (panel != null && !panel.get().isFinishing())
		{
			panel.get().ManualLogout();
		}
		if (panel != null)
		{
			// The activity is torn down before the server stops, so the logout above can still
			// reach the server.
			panel.pause().stop().destroy();
		}
		if (server != null)
		{
			AppTestSupport.stop(server);
		}
	}

	@Test(timeout = 120000)
	public void theAudioRouteItemCyclesEarpieceSpeakerBluetoothAndHeadset() throws Exception
	{
		ControlPanelActivity activity = login();
		// With no accessories the panel starts on the speaker and each toggle alternates speaker
		// and earpiece.
		assertEquals("speaker", route(activity));

		toggleAudio(activity);
		assertEquals("earpiece", route(activity));
		assertEquals(R.drawable.icon_actionbar_earpiece, audioIcon(activity));
		toggleAudio(activity);
		assertEquals("speaker", route(activity));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// An enabled adapter with a connected HEADSET profile makes the next toggle pick Bluetooth
		// instead of the earpiece.
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		toggleAudio(activity);
		assertEquals("bluetooth", route(activity));
		toggleAudio(activity);
		assertEquals("speaker", route(activity));

		// Bluetooth is dropped first, so the wired plug (microphone 1) alone moves the route to
		// headset without any toggle; toggles then alternate speaker and headset.
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
		headset(true, 1);
		assertEquals("headset", route(activity));
		toggleAudio(activity);
		assertEquals("speaker", route(activity));
		toggleAudio(activity);
		assertEquals("headset", route(activity));
		assertEquals(R.drawable.icon_actionbar_headset, audioIcon(activity));
		idleForVolumeTimers();
	}

	@Test(timeout = 120000)
	public void headsetPlugsMoveTheRouteAfterSettingsAndStatistics() throws Exception
	{
		// Pausing and resuming the panel through two other screens comes first, so the plug events
		// below are checked on a resumed panel.
		ControlPanelActivity activity = login();
		visitAndReturn(R.id.menuItemSettings, Preferences.class);
		visitAndReturn(R.id.menuItemStatistics, Statistics.class);

		headset(true, 1);
		assertEquals("headset", route(activity));
		headset(false, 1);
		// Unplugging falls back to the earpiece, not the speaker.
		assertEquals("earpiece", route(activity));
		headset(true, 0);
		// Microphone 0 means headphones, which gets its own icon instead of the headset one.
		assertEquals(R.drawable.icon_actionbar_headphone, audioIcon(activity));
		headset(false, 0);
		assertEquals(R.drawable.icon_actionbar_earpiece, audioIcon(activity));

		// A Bluetooth headset that went away while the panel was hidden is dropped on return.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		// Two toggles starting from the earpiece reach Bluetooth.
		toggleAudio(activity);
		toggleAudio(activity);
		assertEquals("bluetooth", route(activity));
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
		visitAndReturn(R.id.menuItemSettings, Preferences.class);
		assertEquals("earpiece", route(activity));
		idleForVolumeTimers();
	}

	@Test(timeout = 120000)
	public void volumeKeysSetTheCallVolumeShowTheBarAndMuteTheSpeaker() throws Exception
	{
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Volume is fixed at 4 before login, so the panel starts from a known level.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
		ControlPanelActivity activity = login();
		SeekBar bar = activity.findViewById(R.id.seekBarVol);
		// After four idle seconds the bar is hidden, so the VISIBLE check after a key press proves
		// the key showed it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNotEquals(View.VISIBLE, bar.getVisibility());
		int volume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		assertEquals(4, volume);

		pressKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Each key press moves the voice-call stream by one step: 4 becomes 3, then back to 4.
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(View.VISIBLE, bar.getVisibility());
		pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertTrue(Login.networkEventHandler.isPlaying());

		// At most volume + 2 presses (6 here), stopping as soon as the bar reads 0; reaching 0
		// stops playback and shows the mute icon.
		for (int i = 0; i <= volume + 1 && bar.getProgress() > 0; i++)
		{
			pressKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		}
		assertEquals(0, bar.getProgress());
		assertFalse(Login.networkEventHandler.isPlaying());
		assertEquals(R.drawable.icon_actionbar_speakerphone_speaker_mute, iconOf(activity, R.id.menuItemAudioMute));

		// One step up from 0 restarts playback and leaves the bar at 1.
		pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Login.networkEventHandler.isPlaying());
		assertEquals(1, bar.getProgress());
		assertEquals(R.drawable.icon_actionbar_speakerphone, iconOf(activity, R.id.menuItemAudioMute));
		idleForVolumeTimers();
	}

	@Test(timeout = 120000)
	public void thePttKeyTalksOnTheFirstHotKeySelectorWhileHeld() throws Exception
	{
		// Gives labels 201 and 301 the hot keys F1 and F2; the PTT key is expected to talk only on
		// the first of them.
		login(AppTestSupport.SETTINGS.replace("201:TALK_LISTEN 301:TALK_LISTEN", "201:TALK_LISTEN:F1 301:TALK_LISTEN:F2"));
		Context context = RuntimeEnvironment.getApplication();

		context.sendBroadcast(new Intent(PTTEventReceiver.INTENT_ACTION_PTT_KEY_DOWN));
		AppTestSupport.waitFor("talk on the hot-key selector", 5000, () -> !server.talkLabels("alice").isEmpty());
		// Waits a little after the first talk label appears, so a second label sent later would
		// also be seen.
		AppTestSupport.idleFor(300);
		assertEquals(Collections.singleton((short) 201), server.talkLabels("alice"));

		context.sendBroadcast(new Intent(PTTEventReceiver.INTENT_ACTION_PTT_KEY_UP));
		AppTestSupport.waitFor("the talk to end", 5000, () -> server.talkLabels("alice").isEmpty());
	}

	@Test(timeout = 120000)
	public void theHookBroadcastSwitchesBetweenHandsetAndSpeaker() throws Exception
	{
		ControlPanelActivity activity = login();

		// An on-hook event leaves the speaker as it is; off hook moves to the earpiece with the
		// handset icon.
		hook(false);
		assertEquals("speaker", route(activity));
		hook(true);
		assertEquals("earpiece", route(activity));
		assertEquals(R.drawable.icon_actionbar_handset, audioIcon(activity));
		hook(false);
		assertEquals("speaker", route(activity));
		idleForVolumeTimers();
	}

	@Test(timeout = 120000)
	public void aHandsetOffHookAtTheFirstHookEventIsIgnoredFromThenOn() throws Exception
	{
		ControlPanelActivity activity = login();

		// The first hook event arrives off hook, and the route stays on the speaker through the
		// later events.
		hook(true);
		hook(false);
		hook(true);
		assertEquals("speaker", route(activity));
	}

	@Test(timeout = 120000)
	public void onTheGxv3370TheDeviceHookEventSwitchesTheRoute() throws Exception
	{
		// With this model set, hook events are fired through BaseCallApi.fireHookEvent instead of
		// the broadcast used by hook().
		ShadowBuild.setModel("GXV3370");
		ControlPanelActivity activity = login();
		assertEquals("speaker", route(activity));

		BaseCallApi.fireHookEvent(0, true);
		AppTestSupport.idleFor(100);
		assertEquals("earpiece", route(activity));
		BaseCallApi.fireHookEvent(0, false);
		AppTestSupport.idleFor(100);
		assertEquals("speaker", route(activity));
		idleForVolumeTimers();
	}

	@Test(timeout = 120000)
	public void aReportedPositionGoesToTheServerWithTheNextStatusRequest() throws Exception
	{
		login();
		// Play services are missing here, so location updates never start; the panel runs on.
		assertNotEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(panel.get()));

		Location location = new Location("fused");
		location.setLatitude(47.3769);
		location.setLongitude(8.5417);
		location.setAltitude(408.6);
		location.setBearing(359.7f);
		location.setSpeed(3.2f);
		// Because updates never start, the position is handed to the fragment directly.
		ControlPanelFragment.inst.onLocationChanged(location);

		// The v5 status request carries latitude, longitude (f64), altitude, heading and speed (i16) from byte 24.
		ByteBuffer[] position = new ByteBuffer[1];
		AppTestSupport.waitFor("the position in a status request", 5000, () -> {
			List<byte[]> requests = server.statusRequests("alice");
			// The view covers 22 bytes from offset 24: two doubles (8 + 8) and three shorts (2 + 2
			// + 2), read little-endian from the latest request; each get advances the position, so
			// the reads below follow in field order.
			position[0] = requests.isEmpty() ? null : ByteBuffer.wrap(requests.get(requests.size() - 1), 24, 22).order(ByteOrder.LITTLE_ENDIAN);
			return position[0] != null && position[0].getDouble() == 47.3769;
		});
		assertEquals(8.5417, position[0].getDouble(), 0);
		// Fractions are cut off, not rounded: 408.6 becomes 408, 359.7 becomes 359 and 3.2 becomes
		// 3.
		assertEquals(408, position[0].getShort());
		assertEquals(359, position[0].getShort());
		assertEquals(3, position[0].getShort());
		assertTrue(server.isLoggedIn("alice"));
	}

	@Test(timeout = 120000)
	public void theOngoingNotificationBringsThePanelBackUntilLogout() throws Exception
	{
		ControlPanelActivity activity = login();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

		// The panel posts its notice under id 9999; it must be ongoing, titled VCOM, show text
		// starting with "v" and open ControlPanelActivity.
		Notification notification = shadowOf(notifications).getNotification(9999);
		assertNotNull(notification);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("VCOM", shadowOf(notification).getContentTitle().toString());
		assertTrue(shadowOf(notification).getContentText().toString().startsWith("v"));
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
		assertEquals(ControlPanelActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.menuItemLogout);
		// Confirms the logout dialog; the panel then finishes and the notice is cancelled once it
		// is destroyed.
		clickYes();
		assertTrue(activity.isFinishing());
		panel.pause().stop().destroy();
		panel = null;
		assertNull(shadowOf(notifications).getNotification(9999));

		// A notice left by an ended process starts a new panel, which shows its version again
		panel = Robolectric.buildActivity(ControlPanelActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
		assertTrue(shadowOf(shadowOf(notifications).getNotification(9999)).getContentText().toString().startsWith("v"));
	}

	@Test(timeout = 120000)
	public void aCrashOffersTheTraceByEmail() throws Exception
	{
		ControlPanelActivity activity = login();
		SecurityManager previous = System.getSecurityManager();
		// NoExit turns System.exit into a SecurityException("exit"), so the handler's exit ends up
		// in the catch block instead of ending the JVM.
		System.setSecurityManager(new NoExit());
		try
		{
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			// Reached only if the handler returns without exiting.
			fail("the crash handler did not end the process");
		}
		catch (SecurityException exited)
		{
			assertEquals("exit", exited.getMessage());
		}
		finally
		{
			System.setSecurityManager(previous);
			// Later tests then start from a normal login type again.
			Login.nextLoginType = Common.LoginType.NORMAL;
		}
		assertTrue(activity.isFinishing());

		// Before exiting, the handler starts CrashNotificationActivity with the stack trace in the
		// "trace" extra.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CrashNotificationActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getStringExtra("trace").contains("IllegalStateException: boom"));

		CrashNotificationActivity crash = Robolectric.buildActivity(CrashNotificationActivity.class, started).setup().get();
		// Saying Yes opens a chooser around an ACTION_SEND message/rfc822 intent whose text is
		// exactly the trace, and the crash activity finishes.
		clickYes();
		Intent chooser = shadowOf(crash).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals("support@vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(started.getStringExtra("trace"), email.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(crash.isFinishing());
	}

	@Test(timeout = 120000)
	public void theProximitySensorLocksTheScreenOnlyOnTheEarpiece() throws Exception
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The sensor is added before login, so it is already present when the panel starts.
		shadowOf(sensors).addSensor(proximity);
		ControlPanelActivity activity = login();

		// A reading of 0 means near; on the speaker it shows no lock.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		assertFalse(proximityLockShown());

		toggleAudio(activity);
		assertEquals("earpiece", route(activity));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		assertTrue(proximityLockShown());
		// A far reading (5) hides the lock again.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
		assertFalse(proximityLockShown());
		idleForVolumeTimers();
	}

	// ---- helpers ----

	/** Starts the stand-in server and logs in as alice. */
	private ControlPanelActivity login() throws Exception
	{
		return login(AppTestSupport.SETTINGS);
	}

	private ControlPanelActivity login(String settings) throws Exception
	{
		// Stores both fields that tearDown depends on.
		server = AppTestSupport.startServer(settings);
		panel = AppTestSupport.loginToControlPanel(server, "alice", "alice");
		return panel.get();
	}

	/** Leaves the control panel for the activity the menu item opens, and comes back. */
	private void visitAndReturn(int menuItem, Class<? extends android.app.Activity> type) throws Exception
	{
		shadowOf(panel.get()).clickMenuItem(menuItem);
		Intent intent = shadowOf(panel.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Mirrors a real screen switch: the panel pauses, the other screen starts, the panel
		// stops; on the way back the other pauses, the panel restarts and resumes, and only then
		// is the other destroyed.
		panel.pause();
		ActivityController<? extends android.app.Activity> other = Robolectric.buildActivity(type, intent).setup();
		panel.stop();
		AppTestSupport.idleFor(300);
		other.pause();
		panel.restart().resume();
		other.stop().destroy();
		AppTestSupport.idleFor(100);
	}

	private static void toggleAudio(ControlPanelActivity activity)
	{
		shadowOf(activity).clickMenuItem(R.id.menuItemToggleAudio);
	}

	/** A wired headset (microphone 1) or headphones (microphone 0) plugged in or out. */
	private static void headset(boolean plugged, int microphone) throws InterruptedException
	{
		// State 1 or 0 is plugged or unplugged; the short idle afterwards lets the receivers run.
		Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0)
				.putExtra("name", "h2w").putExtra("microphone", microphone);
		RuntimeEnvironment.getApplication().sendBroadcast(plug);
		AppTestSupport.idleFor(100);
	}

	private static void hook(boolean offHook) throws InterruptedException
	{
		// The hookoff extra carries the hook state; off hook is true.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.base.module.phone.HOOKEVENT").putExtra("hookoff", offHook));
		AppTestSupport.idleFor(100);
	}

	private static void pressKey(ControlPanelActivity activity, int keyCode)
	{
		// A full press is a down and an up event; the main looper then idles 250 ms so posted
		// volume work runs.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	/** Where the voice goes, as the audio manager has been told. */
	private static String route(ControlPanelActivity activity)
	{
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Checks go in order of priority: Bluetooth SCO wins over a wired headset, which wins over
		// the speaker flag, so SCO and speaker both on reads as "bluetooth".
		if (audio.isBluetoothScoOn())
		{
			return "bluetooth";
		}
		if (audio.isWiredHeadsetOn())
		{
			return "headset";
		}
		return audio.isSpeakerphoneOn() ? "speaker" : "earpiece";
	}

	private static int audioIcon(ControlPanelActivity activity)
	{
		return iconOf(activity, R.id.menuItemToggleAudio);
	}

	private static int iconOf(ControlPanelActivity activity, int menuItem)
	{
		// Reports the drawable resource the menu item's icon was created from, found through the
		// activity's menu field.
		return shadowOf(activity.menu.findItem(menuItem).getIcon()).getCreatedFromResId();
	}

	private static void clickYes()
	{
		// Presses the positive button of the most recent dialog, then idles so its click handler
		// runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean proximityLockShown()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// True only when the latest dialog is showing and has exactly this title; any other latest
		// dialog counts as no lock.
		return dialog != null && dialog.isShowing() && "Earpiece Proximity Lock Active".equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	/** A route change shows the volume bar from a timer a second later: let it run first. */
	private static void idleForVolumeTimers() throws InterruptedException
	{
		// Longer than the one-second delay of the volume-bar timer.
		AppTestSupport.idleFor(1200);
	}

	/** Refuses System.exit, so the crash handler can run in the test JVM. */
	private static final class NoExit extends SecurityManager
	{
		/**
		 * Allows every other permission check, including restoring the previous security manager
		 * in the finally block.
		 */
		@Override
		public void checkPermission(Permission permission)
		{
		}

		@Override
		public void checkExit(int status)
		{
			throw new SecurityException("exit");
		}
	}
}
