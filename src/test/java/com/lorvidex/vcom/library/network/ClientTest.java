package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertEquals;

import com.lorlelio.vcom.android.network.AndroidClient;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.HashMap;

public class ClientTest
{
	private final Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);

	@Test
	public void isConnectedFollowsTheLinkNotTheLastLoginResult()
	{
		assertEquals(Boolean.FALSE, client.getClientData(ClientMessageType.GET_CLIENT_IS_CONNECTED, null));

		client.m_serverConnectionHandler = new ServerConnectionHandler(client,
				new Version(Version.Platform.PLATFORM_DROID, Common.Branding.LORLELIO), ServerConnectionLoginSubHandlerTest.statistics());
		client.m_connectionStatus = Client.ConnectionStatus.CONNECTED;
		client.m_serverConnectionHandler.attach();
		assertEquals(Boolean.TRUE, client.getClientData(ClientMessageType.GET_CLIENT_IS_CONNECTED, null));

		client.m_serverConnectionHandler.detach();
		assertEquals(Boolean.FALSE, client.getClientData(ClientMessageType.GET_CLIENT_IS_CONNECTED, null));
	}

	@Test
	public void theAndroidClientReturnsTheResultOfALibraryConnect() throws Exception
	{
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
		assertEquals("Unable to connect to server", androidClient.doClientAction(ClientMessageType.ACTION_CONNECT_JAVA, args));
	}
}
