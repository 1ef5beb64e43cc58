/*
 * Runs a full library client connection against a StandInServer started in-process with an update
 * configured, and answers SHOW_UPDATE_DIALOG by accepting it. acceptUpdate writes the update file,
 * starts the server from properties, points java.io.tmpdir into the temporary folder and connects.
 * The first test checks that LAUNCH_UPDATE_INSTALLER is raised and that the downloaded file
 * matches byte for byte, in a folder under the redirected tmpdir. The second makes the write fail
 * and checks no installer launch is raised. tearDown restores tmpdir, closes the server and waits
 * for connection threads.
 */
package standin.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.ConnectionThread;
import com.lorvidex.vcom.library.network.ServerConnectionUpdateSubHandler;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A library client (ACTION_CONNECT_JAVA) accepting the update the stand-in server offers. */
public class UpdateDownloadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured at construction so tearDown can restore it for later tests in the same JVM.
	 */
	private final String savedTmpDir = System.getProperty("java.io.tmpdir");
	/**
	 * Copy-on-write so the handler can add events while a test iterates the list.
	 */
	private final List<NetworkEvent> events = new CopyOnWriteArrayList<>();
	private StandInServer server;

	@After
	public void tearDown() throws Exception
	{
		System.setProperty("java.io.tmpdir", savedTmpDir);
		server.close();
		// Polls every 20 ms for at most 5 s while ConnectionThread still reports its kill-all flag
		// set, so the next test does not start while this one's threads are ending.
		long end = System.currentTimeMillis() + 5000;
		while (ConnectionThread.getKillAllConnectionThreads() && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	@Test(timeout = 30000)
	public void theAcceptedUpdateArrivesCompleteBeforeTheInstallerIsLaunched() throws Exception
	{
		byte[] update = new byte[40000]; // three blocks of at most 16350 bytes
		// A fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(update);
		// The connection ends after the download instead of logging in
		assertEquals("", acceptUpdate(update));

		// The offer must come first, before any launch.
		assertEquals(NetworkEventType.SHOW_UPDATE_DIALOG, events.get(0).getEventType());
		NetworkEvent launch = null;
		for (NetworkEvent event : events)
			if (event.getEventType() == NetworkEventType.LAUNCH_UPDATE_INSTALLER)
				launch = event;
		String folder = ((ServerConnectionUpdateSubHandler.UpdateInstallerArgs) launch.getPayload()).downloadDirectory;
		// Canonical paths resolve links on both sides, so the prefix check compares like with
		// like.
		assertTrue(folder, new File(folder).getCanonicalPath().startsWith(new File(tmp.getRoot(), "tmp/vcom/download").getCanonicalPath()));
		assertArrayEquals(update, Files.readAllBytes(new File(folder, "VCP_Update.bin").toPath()));
	}

	@Test(timeout = 30000)
	public void anUpdateThatCannotBeSavedLaunchesNoInstaller() throws Exception
	{
		// The component file is written to a full disk
		File folder = new File(tmp.getRoot(), String.format("tmp/vcom/download/VCP_Update_0x%08x", Version.getVersion("5.1.0.0")));
		assertTrue(folder.mkdirs());
		// Writes through a link to /dev/full fail for lack of space on Linux, so saving the
		// download fails.
		Files.createSymbolicLink(new File(folder, "VCP_Update.bin").toPath(), new File("/dev/full").toPath());

		// The connect still returns the empty result even though the save fails.
		assertEquals("", acceptUpdate(new byte[40000]));
		for (NetworkEvent event : events)
			assertTrue(event.getEventType() != NetworkEventType.LAUNCH_UPDATE_INSTALLER);
	}

	/** Starts a server offering update as VCP_Update.bin (version 5.1.0.0); a library client accepts it. The connect's result. */
	private String acceptUpdate(byte[] update) throws Exception
	{
		// The update is written into the temporary folder and handed to the server through the
		// update property.
		File updateFile = tmp.newFile("VCP_Update.bin");
		Files.write(updateFile.toPath(), update);
		Properties properties = new Properties();
		// Port 0 for both ports lets the server pick free ones; one label 101 and a user alice on
		// it, whose password matches what connect sends; updateVersion makes the server offer the
		// update.
		properties.load(new StringReader("port=0\naudioPort=0\nlabel.101=client,1,Alice\nuser.alice=secret,101\nupdateVersion=5.1.0.0\n"));
		properties.setProperty("update", updateFile.getPath());
		server = new StandInServer(new Settings(properties, tmp.getRoot()));
		server.start();
		File tmpDir = new File(tmp.getRoot(), "tmp");
		tmpDir.mkdirs();
		// Set after the server starts but before the client connects, so the client's download
		// folder lands under tmp.
		System.setProperty("java.io.tmpdir", tmpDir.getPath());

		Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
		AbstractNetworkEventHandler handler = new AbstractNetworkEventHandler()
		{
			@Override
			public void handleMessage(NetworkEvent event)
			{
				events.add(event);
				if (event.getEventType() == NetworkEventType.SHOW_UPDATE_DIALOG)
					client.getServerConnectionHandler().getServerConnectionUpdateSubHandler().proceedWithUpdate(true);
			}
		};
		return connect(client, server, "alice", "secret", handler);
	}

	/** Connects a library client (ACTION_CONNECT_JAVA) to the server; the connect's result. */
	private static String connect(Client client, StandInServer server, String name, String password, AbstractNetworkEventHandler handler)
	{
		HashMap<String, Object> args = new HashMap<>();
		args.put("handler", handler);
		args.put("loginName", name);
		args.put("loginPassword", password);
		args.put("serverAddress", "127.0.0.1");
		args.put("serverPort", server.getPort());
		args.put("secondaryPort", -1);
		args.put("version", new Version(Version.Platform.PLATFORM_LINUX, Common.Branding.LORLELIO));
		args.put("processorStatistics", new AbstractProcessorStatistics()
		{
			@Override public float getSystemLoad() { return 0; }
			@Override public float getProcessorLoad() { return 0; }
			@Override public byte getBatteryLevel() { return 100; }
			@Override public LorlelioDefines.BatteryState getBatteryState() { return LorlelioDefines.BatteryState.BATTERY_STATE_UNKNOWN; }
		});
		// doClientAction returns Object; for ACTION_CONNECT_JAVA it is the result text, empty on
		// success.
		return (String) client.doClientAction(ClientMessageType.ACTION_CONNECT_JAVA, args);
	}
}
