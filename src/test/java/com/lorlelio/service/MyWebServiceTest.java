/*
 * Runs an in-process HTTP server on a loopback port and checks what MyWebService broadcasts for a
 * URL: the body of a successful request, and an empty text when the request fails. startHttp and
 * stopHttp create and stop the server around each test. fetch registers a receiver for the
 * service's response broadcast, starts the service through Robolectric and runs the main looper
 * until a response arrives, then tears everything down.
 */
package com.lorlelio.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorlelio.vcom.android.AppTestSupport;
import com.lorlelio.vcom.android.Login;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The update check's web request against an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MyWebServiceTest
{
	private static final String JSON = "{\"Enable\":true,\"VersionCode\":99,\"VersionName\":\"9.9\",\"URI\":\"http://127.0.0.1/VCP.apk\"}";

	private HttpServer http;

	@Before
	public void startHttp() throws Exception
	{
		// Port 0 lets the system choose a free port, which the test reads back through getAddress;
		// the second 0 keeps the default backlog.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/Updates/VCP4Android.json", exchange -> {
			byte[] body = JSON.getBytes(StandardCharsets.UTF_8);
			// Giving body.length as the length sends a fixed-length response rather than a chunked
			// one.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		http.start();
	}

	@After
	public void stopHttp()
	{
		http.stop(0);
	}

	@Test(timeout = 30000)
	public void broadcastsTheBodyOrAnEmptyTextOnFailure() throws Exception
	{
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		assertEquals(JSON, fetch(base + "/Updates/VCP4Android.json"));
		// The JDK server matches contexts by path prefix, so this path matches none and gets a
		// 404, for which the service must broadcast an empty string.
		assertEquals("not found", "", fetch(base + "/Updates/missing.json"));
	}

	/** Starts the service as Login does and returns the response it broadcasts. */
	private static String fetch(String url) throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		List<String> responses = new CopyOnWriteArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				responses.add(intent.getStringExtra(MyWebService.RESPONSE_MESSAGE));
			}
		};
		IntentFilter filter = new IntentFilter(Login.MyWebReceiver.PROCESS_RESPONSE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(receiver, filter);

		// Under Robolectric, startService only records the intent; it is taken back and driven
		// through create and onStartCommand (flags 0, start id 1) by hand.
		context.startService(new Intent(context, MyWebService.class).putExtra(MyWebService.REQUEST_STRING, url));
		Intent started = shadowOf(context).getNextStartedService();
		ServiceController<MyWebService> service = Robolectric.buildService(MyWebService.class, started).create().startCommand(0, 1);
		// waitFor runs the main looper, which delivers the broadcast; 20 s stays inside the test's
		// 30 s timeout.
		AppTestSupport.waitFor("the response", 20000, () -> !responses.isEmpty());
		service.destroy();
		context.unregisterReceiver(receiver);
		// Only the first response is returned; the service and the receiver are gone by now, so a
		// second fetch starts fresh.
		return responses.get(0);
	}
}
