/*
 * Each test gets a fresh StandInServer from AppTestSupport before it runs and stops it afterwards.
 * The first test writes a login name, a server address and a port into the default shared
 * preferences, then starts the login activity and reads the three values back from its edit texts.
 * The second test types one incomplete entry at a time and checks the toast that names the missing
 * field. It then checks that the server never had alice logged in.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** The app's start through LorlelioLogin, the checks before a login, and a login. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest
{
	private StandInServer server;

	@Before
	public void setUp() throws Exception
	{
		// This is started anew before every test and stopped in tearDown. The second test reads
		// its port so that the only faults in each entry are the ones it puts there on purpose.
		server = AppTestSupport.startServer(AppTestSupport.SETTINGS);
	}

	@After
	public void tearDown() throws Exception
	{
		AppTestSupport.stop(server);
	}

	@Test
	public void theLoginScreenShowsTheSavedLoginAndNamesTheProduct()
	{
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the three values are stored before the login activity
		// starts and reads them.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.pref_login_name), "alice")
				.putString(context.getString(R.string.pref_server_address), "127.0.0.1")
				.putInt(context.getString(R.string.pref_server_port), 4321).commit();

		Activity login = AppTestSupport.startLogin().get();

		assertEquals("VCOM Login", login.getTitle().toString());
		assertEquals("alice", text(login, R.id.editTextLoginName));
		assertEquals("127.0.0.1", text(login, R.id.editTextServerAddress));
		// The port is stored as an int but is shown as text, so it is compared as the string
		// "4321".
		assertEquals("4321", text(login, R.id.editTextServerPort));
	}

	@Test
	public void eachMissingFieldIsNamedAndNoConnectionStarts() throws Exception
	{
		Activity login = AppTestSupport.startLogin().get();
		int port = server.getPort();

		AppTestSupport.typeAndLogin(login, "127.0.0.1", port, "", "alice");
		assertEquals("Please enter a login name.", ShadowToast.getTextOfLatestToast());
		AppTestSupport.typeAndLogin(login, "", port, "alice", "alice");
		assertEquals("Please enter a valid server address.", ShadowToast.getTextOfLatestToast());
		// Port 0 counts as invalid, just as the empty address does on the line before it.
		AppTestSupport.typeAndLogin(login, "127.0.0.1", 0, "alice", "alice");
		assertEquals("Please enter a valid server port number.", ShadowToast.getTextOfLatestToast());

		// This gives any connection the app might have begun half a second to reach the server
		// before the test checks that no login arrived.
		AppTestSupport.idleFor(500);
		assertFalse(server.isLoggedIn("alice"));
	}

	private static String text(Activity activity, int id)
	{
		// Reads an edit text's current text. The cast fails if the id names a view of another
		// kind.
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}
