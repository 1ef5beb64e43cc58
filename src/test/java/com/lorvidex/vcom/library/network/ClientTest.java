/*
 * Checks three Client network behaviours. GET_CLIENT_IS_CONNECTED follows whether the server
 * connection handler is attached. ConnectionThreads whose sockets are already closed end with a
 * single UNEXPECTED_DISCONNECT event. An AndroidClient connect to a port with no listener returns
 * the failure text. The tests set Client's package-level fields directly and call
 * ConnectionThread.run on the test thread instead of starting it.
 */
package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorlelio.vcom.android.network.AndroidClient;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClientTest
{
	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh Client.
	 */
	private final Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);

	@Test
	public void isConnectedFollowsTheLinkNotTheLastLoginResult()
	{
		// No connection handler exists yet, so the answer is false.
		assertEquals(Boolean.FALSE, client.getClientData(ClientMessageType.GET_CLIENT_IS_CONNECTED, null));

		client.m_serverConnectionHandler = new ServerConnectionHandler(client,
				new Version(Version.Platform.PLATFORM_DROID, Common.Branding.LORLELIO), ServerConnectionLoginSubHandlerTest.statistics());
		// The status is CONNECTED from here on, yet the answer below changes with attach and
		// detach alone.
		client.m_connectionStatus = Client.ConnectionStatus.CONNECTED;
		client.m_serverConnectionHandler.attach();
		assertEquals(Boolean.TRUE, client.getClientData(ClientMessageType.GET_CLIENT_IS_CONNECTED, null));

		client.m_serverConnectionHandler.detach();
		// Still CONNECTED in m_connectionStatus, but detach turns the answer false.
		assertEquals(Boolean.FALSE, client.getClientData(ClientMessageType.GET_CLIENT_IS_CONNECTED, null));
	}

	@Test
	public void aConnectionThreadWhoseSocketFailsEndsWithADisconnect() throws Exception
	{
		List<NetworkEvent> events = new ArrayList<>();
		ServerConnectionHandler handler = new ServerConnectionHandler(new AbstractNetworkEventHandler()
		{
			@Override
			public void handleMessage(NetworkEvent event)
			{
				events.add(event);
			}
		}, client, new Version(Version.Platform.PLATFORM_DROID, Common.Branding.LORLELIO), ServerConnectionLoginSubHandlerTest.statistics(), null);
		// Both are made before either runs, so the thread count does not reach 0 in between
		List<ConnectionThread> threads = new ArrayList<>();
		// Loopback port 0 with a backlog of 50; each client connect completes through the backlog
		// without accept() being called.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			// The second thread has no connection handler, so the one expected event must come
			// from the first.
			for (ServerConnectionHandler connectionHandler : new ServerConnectionHandler[] { handler, null })
			{
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				socket.close(); // its streams can no longer be had
				threads.add(new ConnectionThread(socket, connectionHandler, client));
			}
		}
		// Runs synchronously and in order, so every event has arrived when the assertions run.
		for (ConnectionThread thread : threads)
			thread.run();
		assertEquals(1, events.size());
		assertEquals(NetworkEventType.UNEXPECTED_DISCONNECT, events.get(0).getEventType());
		// After both threads fail, the handler no longer reports an active connection.
		assertFalse(handler.isConnectionActive());
	}

	@Test
	public void theAndroidClientReturnsTheResultOfALibraryConnect() throws Exception
	{
		// Binding and then closing a socket yields a port on which nothing is expected to listen.
		int closed;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		HashMap<String, Object> args = new HashMap<>();
		args.put("handler", new AbstractNetworkEventHandler()
		{
			@Override
			public void handleMessage(NetworkEvent event)
			{
			}
		});
		args.put("loginName", "alice");
		args.put("loginPassword", "alice");
		args.put("serverAddress", "127.0.0.1");
		args.put("serverPort", closed);
		args.put("secondaryPort", -1);
		args.put("version", new Version(Version.Platform.PLATFORM_LINUX, Common.Branding.LORLELIO));
		args.put("processorStatistics", ServerConnectionLoginSubHandlerTest.statistics());

		AndroidClient androidClient = new AndroidClient(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
		// doClientAction returns this exact text when the connect fails.
		assertEquals("Unable to connect to server", androidClient.doClientAction(ClientMessageType.ACTION_CONNECT_JAVA, args));
	}
}
