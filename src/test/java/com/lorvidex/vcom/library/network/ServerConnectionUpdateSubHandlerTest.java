package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertArrayEquals;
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
import com.lorvidex.vcom.library.network.event.NetworkEventType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerConnectionUpdateSubHandlerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<NetworkEvent> events = new ArrayList<>();
	private Version version;
	private ServerConnectionHandler handler;
	private String savedTmpDir;

	@Before
	public void setUp()
	{
		savedTmpDir = System.getProperty("java.io.tmpdir");
		Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
		version = new Version(Version.Platform.PLATFORM_DROID, Common.Branding.LORLELIO);
		handler = new ServerConnectionHandler(new AbstractNetworkEventHandler() {
			@Override public void handleMessage(NetworkEvent event) { events.add(event); }
		}, client, version, ServerConnectionLoginSubHandlerTest.statistics(), null);
		handler.attach();
	}

	@After
	public void tearDown()
	{
		System.setProperty("java.io.tmpdir", savedTmpDir);
	}

	private ByteBuffer sent(NetworkMessageID id, int size)
	{
		handler.processState();
		MessageStructure_v3 message = handler.getMessageQueue().getNextMessage();
		assertEquals(id, message.getMessageId());
		assertEquals(size, message.getMessageData().length);
		return NetworkBuffer.newByteBuffer(message.getMessageData());
	}

	private static byte[] compatibility(int compatible, int updateAvailable)
	{
		return NetworkBuffer.newByteBuffer(12).putInt(1).putInt(2).put((byte) compatible).put((byte) updateAvailable).array();
	}

	@Test
	public void compatibilityRequestAndResponse()
	{
		ByteBuffer request = sent(NetworkMessageID.APPLICATION_COMPATIBILITY_REQUEST, 8);
		assertEquals(version.getApplicationID().getValue(), request.getInt());
		assertEquals(version.getVersion(), request.getInt());

		handler.processMessage(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, (short) 0, compatibility(1, 0));
		assertTrue(handler.isCompatible());
		assertEquals(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST, handler.getClientState());

		handler.processMessage(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, (short) 0, compatibility(0, 0));
		assertFalse(handler.isCompatible());
		assertEquals(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST, handler.getClientState());

		handler.processMessage(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, (short) 0, compatibility(1, 0));
		handler.processMessage(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, (short) 0, new byte[8]);
		assertFalse("a response that is not 12 bytes is incompatible", handler.isCompatible());
	}

	@Test
	public void updateDownloadsEachComponentBlockByBlock() throws Exception
	{
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		int appId = version.getApplicationID().getValue();
		handler.getMessageQueue().getNextMessage();
		handler.processMessage(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, (short) 0, compatibility(1, 1));
		assertEquals(appId, sent(NetworkMessageID.APPLICATION_INFO_REQUEST, 4).getInt());

		// version 0x51000000, 6 bytes, 1 component, prompt
		handler.processMessage(NetworkMessageID.APPLICATION_INFO_RESPONSE, (short) 0,
				NetworkBuffer.newByteBuffer(12).putInt(0x51000000).putInt(6).putShort((short) 1).put((byte) 1).array());
		assertTrue(handler.getServerConnectionUpdateSubHandler().isUpdatePromptRequired());
		handler.getServerConnectionUpdateSubHandler().proceedWithUpdate(true);

		ByteBuffer infoRequest = sent(NetworkMessageID.APPLICATION_COMPONENT_INFO_REQUEST, 8);
		assertEquals(appId, infoRequest.getInt());
		assertEquals(0, infoRequest.getShort());
		ByteBuffer info = NetworkBuffer.newByteBuffer(8 + 520).putInt(6).put((byte) 0).put(new byte[3]);
		info.put("setup.bin".getBytes(StandardCharsets.UTF_16LE));
		handler.processMessage(NetworkMessageID.APPLICATION_COMPONENT_INFO_RESPONSE, (short) 0, info.array());
		assertEquals("setup.bin", handler.getServerConnectionUpdateSubHandler().getActiveApplicationComponentInfo().componentName);
		assertEquals(6, handler.getServerConnectionUpdateSubHandler().getActiveApplicationComponentInfo().fileSize);

		byte[][] blocks = { {1, 2, 3, 4}, {5, 6} };
		for (short block = 0; block < blocks.length; block++)
		{
			ByteBuffer dataRequest = sent(NetworkMessageID.APPLICATION_COMPONENT_DATA_REQUEST, 8);
			assertEquals(appId, dataRequest.getInt());
			assertEquals(0, dataRequest.getShort());
			assertEquals(block, dataRequest.getShort());
			// trailing bytes after the block are not part of it
			handler.processMessage(NetworkMessageID.APPLICATION_COMPONENT_DATA_RESPONSE, (short) 0,
					NetworkBuffer.newByteBuffer(4 + blocks[block].length + 2).putShort(block).putShort((short) blocks[block].length).put(blocks[block]).array());
		}

		File file = new File(tmp.getRoot(), "vcom/download/VCP_Update_0x51000000/setup.bin");
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, Files.readAllBytes(file.toPath()));
		assertEquals(NetworkEventType.LAUNCH_UPDATE_INSTALLER, events.get(events.size() - 1).getEventType());
		assertTrue(handler.getServerConnectionUpdateSubHandler().isUpdateSuccessful());
	}
}
