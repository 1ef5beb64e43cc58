package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest
{
	private StandInServer server;

	@Before
	public void setUp() throws Exception
	{
		server = AppTestSupport.startServer(AppTestSupport.SETTINGS);
	}

	@After
	public void tearDown() throws Exception
	{
		AppTestSupport.stop(server);
	}

	@Test(timeout = 60000)
	public void loginOpensTheControlPanel() throws Exception
	{
		ActivityController<ControlPanelActivity> panel = AppTestSupport.loginToControlPanel(server, "alice", "alice");
		Activity activity = panel.get();
		assertTrue(server.isLoggedIn("alice"));
		System.out.println("TITLE " + activity.getTitle() + " / " + activity.getActionBar().getTitle());
	}
}
