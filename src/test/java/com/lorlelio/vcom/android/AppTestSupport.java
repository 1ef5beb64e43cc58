package com.lorlelio.vcom.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lorlelio.vcom.android.controlpanel.ControlPanelFragment;
import com.lorvidex.vcom.library.network.ConnectionThread;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.server.Settings;
import standin.server.StandInServer;

/** Starts the stand-in server and drives the app as a user would: the host's part of the job tests. */
public final class AppTestSupport
{
	/** Two users, a party line and a SIP trunk; ports chosen by the system. */
	public static final String SETTINGS = "port=0\naudioPort=0\n"
			+ "label.101=client,1,Alice\nlabel.102=client,2,Bob\nlabel.201=partyline,1,Production\nlabel.301=sip,10,SIP Line\n"
			+ "user.alice=alice,101\nuser.bob=bob,102\n"
			+ "selectors.alice=102:TALK_LISTEN 201:TALK_LISTEN 301:TALK_LISTEN CALL_NOTIFICATION\n"
			+ "selectors.bob=101:TALK_LISTEN 201:LISTEN\n"
			+ "audio=PCM 8000 none\n";

	/** The host's microphone. */
	public static final Microphone MICROPHONE = new Microphone();

	private AppTestSupport()
	{
	}

	/** Starts the stand-in server; the device's microphone hears MICROPHONE's tone from now on. */
	public static StandInServer startServer(String settings) throws Exception
	{
		MICROPHONE.amplitude = 3000;
		ShadowAudioRecord.setSource(MICROPHONE);
		Properties properties = new Properties();
		properties.load(new StringReader(settings));
		StandInServer server = new StandInServer(new Settings(properties, new File(".")));
		server.start();
		return server;
	}

	/** Runs the main looper, its clock kept in step with the real one, until the condition holds; fails after the timeout. */
	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		long last = System.currentTimeMillis();
		while (true)
		{
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (condition.getAsBoolean())
			{
				return;
			}
			assertTrue("timed out waiting for " + what, now < end);
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while, as time passes on a device. */
	public static void idleFor(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		waitFor("", millis + 1000, () -> System.currentTimeMillis() >= end);
	}

	public static ActivityController<LorlelioLogin> startLogin()
	{
		return Robolectric.buildActivity(LorlelioLogin.class).setup();
	}

	/** Types into each login field as a user does (focusing it, so it is saved when left). */
	public static void type(Activity login, String address, int port, String name, String password)
	{
		String[] texts = { name, password, address, String.valueOf(port) };
		int[] ids = { R.id.editTextLoginName, R.id.editTextLoginPassword, R.id.editTextServerAddress, R.id.editTextServerPort };
		for (int i = 0; i < ids.length; i++)
		{
			EditText field = login.findViewById(ids[i]);
			field.requestFocus();
			field.setText(texts[i]);
		}
	}

	/** Types the login fields and presses Login. */
	public static void typeAndLogin(Activity login, String address, int port, String name, String password)
	{
		type(login, address, port, name, password);
		login.findViewById(R.id.buttonLogin).performClick();
	}

	/** Waits for the activity the given one starts, and starts it as the system would. */
	public static <T extends Activity> ActivityController<T> followStartedActivity(Activity from, Class<T> type) throws InterruptedException
	{
		final Intent[] started = new Intent[1];
		waitFor(type.getSimpleName() + " to be started", 15000, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertTrue(started[0].getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, started[0]).setup();
	}

	/** Logs in to the server as the given user and returns the control panel it opens. */
	public static ActivityController<ControlPanelActivity> loginToControlPanel(StandInServer server, String name, String password) throws InterruptedException
	{
		LorlelioLogin login = startLogin().get();
		typeAndLogin(login, "127.0.0.1", server.getPort(), name, password);
		ActivityController<ControlPanelActivity> panel = followStartedActivity(login, ControlPanelActivity.class);
		waitFor("the selectors", 5000, () -> ControlPanelFragment.inst != null);
		return panel;
	}

	/**
	 * Ends a test's session: a control panel still open logs out as its menu's Logout does, the server
	 * closes, and the events the connection's end posts are handled before the next test starts.
	 */
	public static void stop(StandInServer server) throws InterruptedException
	{
		ControlPanelActivity panel = ControlPanelActivity.inst;
		if (panel != null && !panel.isFinishing() && !panel.isDestroyed())
		{
			panel.ManualLogout();
		}
		server.close();
		waitFor("the connection threads to end", 10000, () -> !ConnectionThread.getKillAllConnectionThreads());
		idleFor(300);
	}

	/** The microphone as the app's AudioRecord hears it: 20 ms of a tone (or silence) per read, in real time. */
	public static final class Microphone implements ShadowAudioRecord.AudioRecordSource
	{
		public volatile short amplitude = 3000;

		/** One frame of the tone (ten periods), as 16-bit little-endian PCM. */
		public static byte[] frame(int bytes, short amplitude)
		{
			ByteBuffer b = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < bytes / 2; i++)
				b.putShort((short) (amplitude * Math.sin(2 * Math.PI * 10 * i / (bytes / 2))));
			return b.array();
		}

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return 0;
			}
			System.arraycopy(frame(size, amplitude), 0, data, offset, size);
			return size;
		}
	}
}
