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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.StringReader;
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

	private AppTestSupport()
	{
	}

	public static StandInServer startServer(String settings) throws Exception
	{
		Properties properties = new Properties();
		properties.load(new StringReader(settings));
		StandInServer server = new StandInServer(new Settings(properties, new File(".")));
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while, as time passes on a device. */
	public static void idleFor(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	public static ActivityController<LorlelioLogin> startLogin()
	{
		return Robolectric.buildActivity(LorlelioLogin.class).setup();
	}

	/** Types the login fields and presses Login. */
	public static void typeAndLogin(Activity login, String address, int port, String name, String password)
	{
		((EditText) login.findViewById(R.id.editTextLoginName)).setText(name);
		((EditText) login.findViewById(R.id.editTextLoginPassword)).setText(password);
		((EditText) login.findViewById(R.id.editTextServerAddress)).setText(address);
		((EditText) login.findViewById(R.id.editTextServerPort)).setText(String.valueOf(port));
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

	/** Ends the session the way logout does and waits until the library's connection threads are gone. */
	public static void stop(StandInServer server) throws InterruptedException
	{
		server.close();
		long end = System.currentTimeMillis() + 10000;
		while (ConnectionThread.getKillAllConnectionThreads() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
	}
}
