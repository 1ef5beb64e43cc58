package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.ConnectionThread;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Library clients (ACTION_CONNECT_JAVA) logging in to the stand-in server on a free loopback port. */
public class StandInServerTest {
	private static final String SETTINGS = "port=0\naudioPort=0\n"
			+ "label.101=client,1,Alice\nlabel.102=client,2,Bob\nlabel.201=partyline,1,Production\n"
			+ "user.alice=secret,101\nuser.bob=secret,102\n"
			+ "selectors.alice=102:TALK_LISTEN 201:LISTEN\n";

	private StandInServer server;
	private final Client alice = newClient();

	@Before
	public void startServer() throws Exception {
		Properties properties = new Properties();
		properties.load(new StringReader(SETTINGS));
		server = new StandInServer(new Settings(properties, new File(".")));
		server.start();
	}

	@After
	public void stopAll() throws Exception {
		if (server.isLoggedIn("alice")) {
			alice.doClientAction(ClientMessageType.ACTION_SHUTDOWN, null);
			// The library stops every connection thread through a static flag: wait until it is reset
			waitFor(() -> !server.isLoggedIn("alice") && !ConnectionThread.getKillAllConnectionThreads());
		}
		server.close();
	}

	@Test(timeout = 20000)
	public void loginDeliversTheUsersConfiguration() throws Exception {
		assertNull(login(alice, "alice", "secret", new CopyOnWriteArrayList<>()));

		assertTrue(server.isLoggedIn("alice"));
		assertEquals(1, alice.getClientLabelIndex());
		assertEquals(101, alice.getClientLabelId());
		assertEquals("Bob", alice.getLabelInfo((short) 102).getSelectorName());
		assertEquals("Production", alice.getLabelInfo((short) 201).getSelectorName());
		List<ClientSelectorDescriptor> selectors = alice.getMasterSelectorList();
		assertEquals(2, selectors.size());
		assertEquals(102, selectors.get(0).labelId);
		assertEquals(SelectorType.TALK_LISTEN, selectors.get(0).selectorType);
		assertEquals(SelectorType.LISTEN, selectors.get(1).selectorType);
		assertEquals(server.getAudioPort(), alice.getConfigurationData().getIpPortForAudio());
		assertFalse("Bob is offline", alice.isConnected(alice.getLabelInfo((short) 102)));
	}

	@Test(timeout = 20000)
	public void rejectsWrongPasswordAndSecondLogin() throws Exception {
		assertNull(login(alice, "alice", "secret", new CopyOnWriteArrayList<>()));

		List<NetworkEvent> events = new CopyOnWriteArrayList<>();
		assertEquals("", login(newClient(), "bob", "wrong", events));
		assertEquals("Provided user name and/or password is invalid!", failure(events));

		events.clear();
		assertEquals("", login(newClient(), "alice", "secret", events));
		assertEquals("User is already logged on to the system!", failure(events));
		assertTrue(server.isLoggedIn("alice"));
		assertFalse(server.isLoggedIn("bob"));
	}

	@Test(timeout = 20000)
	public void talkOnIsSeenByTheServer() throws Exception {
		assertNull(login(alice, "alice", "secret", new CopyOnWriteArrayList<>()));
		ClientSelectorDescriptor bob = alice.getMasterSelectorList().get(0);
		bob.setTxOn(true);

		HashMap<String, Object> args = new HashMap<>();
		args.put("selectorDescriptor", bob);
		args.put("isTx", Boolean.TRUE);
		alice.doClientAction(ClientMessageType.ACTION_SEND_SELECTOR_STATE, args);

		waitFor(() -> server.talkLabels("alice").contains((short) 102));
		assertTrue(server.listenLabels("alice").isEmpty());
	}

	private static Client newClient() {
		return new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
	}

	private String login(Client client, String name, String password, List<NetworkEvent> events) {
		return connect(client, server, name, password, new AbstractNetworkEventHandler() {
			@Override
			public void handleMessage(NetworkEvent event) {
				events.add(event);
			}
		});
	}

	/** Connects a library client (ACTION_CONNECT_JAVA) to the server; the connect's result. */
	static String connect(Client client, StandInServer server, String name, String password, AbstractNetworkEventHandler handler) {
		HashMap<String, Object> args = new HashMap<>();
		args.put("handler", handler);
		args.put("loginName", name);
		args.put("loginPassword", password);
		args.put("serverAddress", "127.0.0.1");
		args.put("serverPort", server.getPort());
		args.put("secondaryPort", -1);
		args.put("version", new Version(Version.Platform.PLATFORM_LINUX, Common.Branding.LORLELIO));
		args.put("processorStatistics", new AbstractProcessorStatistics() {
			@Override public float getSystemLoad() { return 0; }
			@Override public float getProcessorLoad() { return 0; }
			@Override public byte getBatteryLevel() { return 100; }
			@Override public LorlelioDefines.BatteryState getBatteryState() { return LorlelioDefines.BatteryState.BATTERY_STATE_UNKNOWN; }
		});
		return (String) client.doClientAction(ClientMessageType.ACTION_CONNECT_JAVA, args);
	}

	private static String failure(List<NetworkEvent> events) {
		for (NetworkEvent event : events)
			if (event.getEventType() == NetworkEventType.LOGIN_FAILED)
				return (String) event.getPayload();
		return null;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
