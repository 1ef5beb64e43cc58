package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertEquals;

import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;

import org.junit.Test;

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
}
