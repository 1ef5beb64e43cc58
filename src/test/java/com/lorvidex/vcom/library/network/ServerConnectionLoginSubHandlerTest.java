/*
 * Drives ServerConnectionHandler's login steps without a network. Incoming messages go to
 * processMessage as byte arrays, outgoing ones are read back from its message queue, and the
 * events it raises collect in events. statistics() gives fixed processor figures; ClientTest and
 * ServerConnectionUpdateSubHandlerTest reuse it, and the status test expects its values in the
 * bytes sent. The shared Version object lets tests set the server version the handler sees.
 */
package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ServerConnectionLoginSubHandlerTest
{
	private final List<NetworkEvent> events = new ArrayList<>();
	private Client client;
	private Version version;
	private ServerConnectionHandler handler;

	/**
	 * The fixed loads 0.25 and 0.1 appear in the status request as the percent bytes 25 and 10 at
	 * offsets 16 and 17; battery 55 and CHARGING appear at offsets 22 and 23.
	 */
	static AbstractProcessorStatistics statistics()
	{
		return new AbstractProcessorStatistics() {
			@Override public float getSystemLoad() { return 0.25f; }
			@Override public float getProcessorLoad() { return 0.1f; }
			@Override public byte getBatteryLevel() { return 55; }
			@Override public LorlelioDefines.BatteryState getBatteryState() { return LorlelioDefines.BatteryState.BATTERY_STATE_CHARGING; }
		};
	}

	@Before
	public void setUp()
	{
		client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
		version = new Version(Version.Platform.PLATFORM_DROID, Common.Branding.LORLELIO);
		handler = new ServerConnectionHandler(new AbstractNetworkEventHandler() {
			@Override public void handleMessage(NetworkEvent event) { events.add(event); }
		}, client, version, statistics(), null);
		handler.attach(); // enables the message queue, as the connection thread does
	}

	/**
	 * 212 bytes: a 2-byte client id, 2 zero bytes, a 4-byte version, then two 102-byte UTF-16LE
	 * texts; Arrays.copyOf pads each with zeros, e.g. "Talk A" takes 12 bytes plus 90 zeros.
	 */
	private static byte[] loginAccepted(int clientId, int serverVersion, String talk, String listen)
	{
		ByteBuffer b = NetworkBuffer.newByteBuffer(212);
		b.putShort((short) clientId).putShort((short) 0).putInt(serverVersion);
		b.put(Arrays.copyOf(talk.getBytes(StandardCharsets.UTF_16LE), 102));
		b.put(Arrays.copyOf(listen.getBytes(StandardCharsets.UTF_16LE), 102));
		return b.array();
	}

	/**
	 * Takes the next queued outgoing message and checks its id before handing it back.
	 */
	private MessageStructure_v3 sent(NetworkMessageID id)
	{
		MessageStructure_v3 message = handler.getMessageQueue().getNextMessage();
		assertEquals(id, message.getMessageId());
		return message;
	}

	@Test
	public void loginAcceptedSetsClientIndexDescriptionsAndServerVersion()
	{
		handler.processMessage(NetworkMessageID.CLIENT_LOGIN_ACCEPTED, (short) 0, loginAccepted(7, 0x50000000, "Talk A", "Listen B"));

		assertEquals(7, client.getClientLabelIndex());
		assertEquals("Talk A", client.getTalkLabelDescription());
		assertEquals("Listen B", client.getListenLabelDescription());
		assertEquals(0x50000000, version.getServerVersion());
		// An accepted login raises no event.
		assertTrue(events.isEmpty());

		// A server older than 3.3.0.9 fails the login
		handler.processMessage(NetworkMessageID.CLIENT_LOGIN_ACCEPTED, (short) 0, loginAccepted(7, Version.getVersion("3.3.0.8"), "", ""));
		// The version check raises LOGIN_FAILED and marks the connection for termination.
		assertEquals(NetworkEventType.LOGIN_FAILED, events.get(0).getEventType());
		assertTrue(handler.isTerminationPending());
	}

	@Test
	public void anUnknownLoginRejectionCodeGivesTheGeneralText()
	{
		// A rejection code the handler does not map must give the general text.
		handler.processMessage(NetworkMessageID.CLIENT_LOGIN_REJECTED, (short) 0, new byte[] { (byte) 0x42 });
		assertEquals(NetworkEventType.LOGIN_FAILED, events.get(0).getEventType());
		assertEquals("Login rejected!", events.get(0).getPayload());
		assertTrue(handler.isTerminationPending());
	}

	@Test
	public void statusRequestFormatFollowsServerVersion()
	{
		String[] serverVersions = { "3.1.1.6", "3.1.1.7", "4.0.0.22", "4.0.0.23", "5.0.0.0" };
		int[] sizes = { 18, 24, 24, 46, 46 };
		// A non-zero speed makes the geo field visible at offset 44 in the 46-byte format.
		client.getClientStatistics().getGeoMappingPosition().setSiSpeedInMetersPerSecond((short) 3);
		for (int i = 0; i < serverVersions.length; i++)
		{
			version.setServerVersion(Version.getVersion(serverVersions[i]));
			handler.m_serverConnectionLoginSubHandler.attach(); // due at once
			// With this state set, one processState call queues the status request.
			handler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_SERVER_STATUS);
			handler.processState();

			byte[] data = sent(NetworkMessageID.SERVER_STATUS_REQUEST).getMessageData();
			// The version string labels the failure, so a mismatch names the format that broke.
			assertEquals(serverVersions[i], sizes[i], data.length);
			assertEquals(25, data[16]); // system load percent
			assertEquals(10, data[17]); // process load percent
			// The battery fields are present only in formats of 24 bytes or more.
			if (data.length >= 24)
			{
				assertEquals(55, data[22]);
				assertEquals(LorlelioDefines.BatteryState.BATTERY_STATE_CHARGING.toByte(), data[23]);
			}
			if (data.length == 46)
				assertEquals(3, data[44]); // speed, last field of the geo position
		}
	}
}
