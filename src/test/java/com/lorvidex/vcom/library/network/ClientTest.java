package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.types.LabelInfo;

import org.junit.Test;

public class ClientTest
{
	private final Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);

	@Test
	public void getClientDataAnswersLabelsIdsAndCounts()
	{
		LabelInfo label = new LabelInfo();
		client.getLabelInfoMap().put((short) 101, label);
		client.setClientLabelIndex((short) 4);
		client.modifyTalkOn(2);
		client.setClientSelectorName("Desk 4");

		assertSame(client.getLabelInfoMap(), client.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null));
		assertSame(label, client.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, (short) 101));
		assertNull(client.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, (Object) (short) 102));
		assertEquals(Short.valueOf((short) 4), client.getClientData(ClientMessageType.GET_CLIENT_ID, null));
		assertEquals(Integer.valueOf(2), client.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null));
		assertEquals("Desk 4", client.getClientData(ClientMessageType.GET_CLIENT_SELECTOR_NAME, null));
	}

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
