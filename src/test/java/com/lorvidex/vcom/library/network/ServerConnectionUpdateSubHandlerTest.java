/*
 * Checks the application compatibility exchange. On a freshly attached handler, one processState
 * step queues an 8-byte APPLICATION_COMPATIBILITY_REQUEST holding the application id and the
 * client version. APPLICATION_COMPATIBILITY_RESPONSE messages then set isCompatible and the next
 * client state. sent() runs one processState step and checks the queued message, and
 * compatibility() builds a 12-byte response.
 */
package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ServerConnectionUpdateSubHandlerTest
{
	private final List<NetworkEvent> events = new ArrayList<>();
	private Version version;
	private ServerConnectionHandler handler;

	@Before
	public void setUp()
	{
		Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
		version = new Version(Version.Platform.PLATFORM_DROID, Common.Branding.LORLELIO);
		handler = new ServerConnectionHandler(new AbstractNetworkEventHandler() {
			@Override public void handleMessage(NetworkEvent event) { events.add(event); }
		}, client, version, ServerConnectionLoginSubHandlerTest.statistics(), null);
		handler.attach();
	}

	/**
	 * Runs one state step, pops the queued message, checks its id and length, and wraps its data
	 * for reading.
	 */
	private ByteBuffer sent(NetworkMessageID id, int size)
	{
		handler.processState();
		MessageStructure_v3 message = handler.getMessageQueue().getNextMessage();
		assertEquals(id, message.getMessageId());
		assertEquals(size, message.getMessageData().length);
		return NetworkBuffer.newByteBuffer(message.getMessageData());
	}

	/**
	 * 12 bytes: two ints (1 and 2), then the compatible flag byte and the update-available flag
	 * byte.
	 */
	private static byte[] compatibility(int compatible, int updateAvailable)
	{
		return NetworkBuffer.newByteBuffer(12).putInt(1).putInt(2).put((byte) compatible).put((byte) updateAvailable).array();
	}

	@Test
	public void compatibilityRequestAndResponse()
	{
		ByteBuffer request = sent(NetworkMessageID.APPLICATION_COMPATIBILITY_REQUEST, 8);
		// The request carries the application id first, then the client version.
		assertEquals(version.getApplicationID().getValue(), request.getInt());
		assertEquals(version.getVersion(), request.getInt());

		handler.processMessage(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, (short) 0, compatibility(1, 0));
		assertTrue(handler.isCompatible());
		// A compatible answer moves the login on to sending the login request.
		assertEquals(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST, handler.getClientState());

		handler.processMessage(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, (short) 0, compatibility(0, 0));
		assertFalse(handler.isCompatible());
		// An incompatible answer clears the flag but leaves the state where it was.
		assertEquals(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST, handler.getClientState());

		// Compatible is set first, so false after the 8-byte response can only come from that
		// response.
		handler.processMessage(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, (short) 0, compatibility(1, 0));
		handler.processMessage(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, (short) 0, new byte[8]);
		assertFalse("a response that is not 12 bytes is incompatible", handler.isCompatible());
	}
}
