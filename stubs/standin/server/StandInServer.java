// Stand-in for the intercom server (the VCOM matrix host) that the app and the library's Client log
// in to; the real one cannot be had here. It speaks the client's protocol on loopback, its records
// laid out as the library's message classes read them (ClientOptions, UserInterfaceOptions,
// SystemOptions under src/main/java/com/lorvidex/vcom/library; ServerConnectionLoginSubHandler
// takes what is sent at login), from the settings in stubs/standin-server.properties, and routes
// the clients' UDP audio. Far-end actions (SIP trunk ring and hang-up, assignment and label
// changes, dropping a user, moving the primary) are typed on its console or called by tests.
//
// Start: mvn compile && java -cp target/classes standin.server.StandInServer stubs/standin-server.properties [key=value ...]
package standin.server;

import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.types.AudioPacket;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer
{
	/** 5.0.0.0: new enough for status requests v5 and user-interface options. */
	static final int SERVER_VERSION = 0x50000000;
	/** Client socket timeout set by every KEEP_ALIVE (ConnectionThread default). */
	static final short CONNECTION_TIMEOUT_MS = 3500;
	/** Update block size the client expects (ServerConnectionUpdateSubHandler). */
	static final int BLOCK_SIZE = 16350;

	static final int DEVICE_SIGNAL = 0, LABEL_IN_USE = 1, TRUNK_BUSY = 2;

	public enum SipState { IDLE, RINGING, CONNECTED_IN, CONNECTED_OUT }

	final Settings settings;
	private ServerSocket serverSocket;
	private DatagramSocket audioSocket;
	private Timer keepAliveTimer;
	private volatile boolean running;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Map<Short, SipState> sipStates = new HashMap<Short, SipState>();
	private final Map<Short, Session> sipOwners = new HashMap<Short, Session>();
	private final Map<Short, String> sipDialled = new HashMap<Short, String>();

	public StandInServer(Settings settings)
	{
		this.settings = settings;
		for (Settings.Label label : settings.labels.values())
			if (label.isSip())
				sipStates.put(label.id, SipState.IDLE);
	}

	public static void main(String[] args) throws Exception
	{
		File file = new File(args.length > 0 ? args[0] : "stubs/standin-server.properties");
		StandInServer server = new StandInServer(Settings.load(file, args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]));
		server.start();
		System.out.println("Stand-in server listening on " + server.settings.address + ", TCP port " + server.getPort() + ", UDP audio port " + server.getAudioPort());
		System.out.println("Commands: " + HELP);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("quit"))
			System.out.println(server.command(line));
		if (line == null)
			Thread.sleep(Long.MAX_VALUE); // no console: serve until killed
		server.close();
		System.exit(0);
	}

	public void start() throws IOException
	{
		InetAddress address = InetAddress.getByName(settings.address);
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(address, settings.port));
		audioSocket = new DatagramSocket(new InetSocketAddress(address, settings.audioPort));
		if (settings.secondaryAddress != null)
			setSecondaryServer(settings.secondaryAddress, settings.secondaryPort, settings.secondaryAudioPort);
		running = true;
		daemon(new Runnable() { public void run() { acceptLoop(); } }, "standin-accept");
		daemon(new Runnable() { public void run() { audioLoop(); } }, "standin-audio");
		keepAliveTimer = new Timer("standin-keepalive", true);
		keepAliveTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				for (Session s : sessions)
					s.send(NetworkMessageID.KEEP_ALIVE, CONNECTION_TIMEOUT_MS, null);
			}
		}, 1000, 1000);
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public int getAudioPort()
	{
		return audioSocket.getLocalPort();
	}

	public void close()
	{
		running = false;
		keepAliveTimer.cancel();
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
		}
		audioSocket.close();
		for (Session s : sessions)
			s.close();
	}

	private static void daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	static void log(String message)
	{
		System.out.println("[stand-in] " + message);
	}

	private void acceptLoop()
	{
		while (running)
		{
			try
			{
				Session s = new Session(serverSocket.accept());
				sessions.add(s);
				daemon(s, "standin-session");
			}
			catch (IOException e)
			{
				if (running)
					log("accept failed: " + e.getMessage());
			}
		}
	}

	// ---- Far-end actions (console and tests) ----

	static final String HELP = "ring <label> <caller id> | hangup <label> | assign <user> <selectors> | rename <label> <name> | drop <user> | primary <data port> | status | quit";

	/** Runs one console command and returns what to print. */
	public String command(String line)
	{
		String[] w = line.trim().split("\\s+", 3);
		try
		{
			if (w[0].equals("ring") && w.length == 3)
				return ring(Short.parseShort(w[1]), w[2]) ? "ringing" : "not an idle SIP trunk";
			if (w[0].equals("hangup") && w.length == 2)
				return hangUp(Short.parseShort(w[1])) ? "hung up" : "no call on that SIP trunk";
			if (w[0].equals("assign") && w.length >= 2)
				return setAssignments(w[1], w.length == 3 ? w[2] : "") ? "assigned" : "unknown user";
			if (w[0].equals("rename") && w.length == 3)
				return renameLabel(Short.parseShort(w[1]), w[2]) ? "renamed" : "unknown label";
			if (w[0].equals("drop") && w.length == 2)
				return drop(w[1]) ? "dropped" : "not logged in";
			if (w[0].equals("primary") && w.length == 2)
			{
				movePrimary(Integer.parseInt(w[1]));
				return "primary moved";
			}
			if (w[0].equals("status"))
				return status();
		}
		catch (IllegalArgumentException e)
		{
			return "error: " + e.getMessage();
		}
		return HELP;
	}

	/** A far-end call on SIP trunk labelId: the selector shows callerId and rings. */
	public synchronized boolean ring(short labelId, String callerId)
	{
		if (sipStates.get(labelId) != SipState.IDLE)
			return false;
		Settings.Label label = settings.labels.get(labelId);
		// No SIP signalling happens here. A ring is only this state change and the two broadcasts,
		// and only the console or a test starts one, where a real registered SIP trunk rings when
		// an outside call comes in.
		sipStates.put(labelId, SipState.RINGING);
		label.shownName = callerId;
		broadcast(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_UPDATE, labelId, labelInfo(label));
		broadcast(NetworkMessageID.SELECTOR_STATUS_INDICATION, 0, selectorStatus(labelId, DEVICE_SIGNAL, true));
		return true;
	}

	/** The far end of SIP trunk labelId hangs up (or stops ringing). */
	public synchronized boolean hangUp(short labelId)
	{
		SipState state = sipStates.get(labelId);
		if (state == null || state == SipState.IDLE)
			return false;
		endCall(labelId);
		return true;
	}

	/** Replaces a user's selector assignments (Settings.parseSelectors format) and pushes them. */
	public synchronized boolean setAssignments(String userName, String selectors)
	{
		Settings.User user = settings.users.get(userName);
		if (user == null)
			return false;
		user.selectors = Settings.parseSelectors(selectors);
		Session s = sessionOf(user);
		if (s != null)
			s.sendAssignments();
		return true;
	}

	/** Renames a label and pushes the label to every logged-in client. */
	public synchronized boolean renameLabel(short labelId, String name)
	{
		Settings.Label label = settings.labels.get(labelId);
		if (label == null)
			return false;
		boolean showsName = label.shownName.equals(label.name);
		label.name = name;
		if (showsName)
			label.shownName = name;
		broadcast(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_UPDATE, labelId, labelInfo(label));
		return true;
	}

	/** Cuts a logged-in user's connection, as a network failure would. */
	public synchronized boolean drop(String userName)
	{
		Session s = sessionOf(settings.users.get(userName));
		if (s == null)
			return false;
		s.close();
		return true;
	}

	/** Replaces a user's 26-byte CLIENT_OPTIONS record and pushes it when the user is logged in. */
	public synchronized boolean setClientOptions(String userName, byte[] options)
	{
		Settings.User user = settings.users.get(userName);
		if (user == null)
			return false;
		user.clientOptions = Arrays.copyOf(options, 26);
		Session s = sessionOf(user);
		if (s != null)
			s.send(NetworkMessageID.CONFIGURATION_DATA_CLIENT_OPTIONS, 0, user.clientOptions);
		return true;
	}

	/** Asks a logged-in user to restore these talk and listen states (whole-state bitmaps 3002/3003). */
	public synchronized boolean restoreStates(String userName, Set<Short> talk, Set<Short> listen)
	{
		Session s = sessionOf(settings.users.get(userName));
		if (s == null)
			return false;
		s.send(NetworkMessageID.CLIENT_RESTORE_TALK_STATE, 0, labelBitmap(talk));
		s.send(NetworkMessageID.CLIENT_RESTORE_LISTEN_STATE, 0, labelBitmap(listen));
		return true;
	}

	/** Pushes a 128-byte USER_INTERFACE_OPTIONS record (colours, spacings) to every logged-in client. */
	public synchronized void setUserInterfaceOptions(byte[] options)
	{
		broadcast(NetworkMessageID.CONFIGURATION_DATA_USER_INTERFACE_OPTIONS, 0, Arrays.copyOf(options, 128));
	}

	public synchronized boolean isLoggedIn(String userName)
	{
		return sessionOf(settings.users.get(userName)) != null;
	}

	/** Labels a logged-in user talks to (empty when not logged in). */
	public synchronized Set<Short> talkLabels(String userName)
	{
		Session s = sessionOf(settings.users.get(userName));
		return s == null ? new HashSet<Short>() : new HashSet<Short>(s.talk);
	}

	public synchronized Set<Short> listenLabels(String userName)
	{
		Session s = sessionOf(settings.users.get(userName));
		return s == null ? new HashSet<Short>() : new HashSet<Short>(s.listen);
	}

	/** Audio packets received from a logged-in user, and packets of its stream found missing. */
	public synchronized int[] audioCounters(String userName)
	{
		Session s = sessionOf(settings.users.get(userName));
		return s == null ? new int[2] : new int[] { s.packetsReceived, s.packetsLost };
	}

	public synchronized SipState sipState(short labelId)
	{
		return sipStates.get(labelId);
	}

	/** The number last dialled on a SIP trunk. */
	public synchronized String lastDialled(short labelId)
	{
		return sipDialled.get(labelId);
	}

	// Secondary server named in SYSTEM_OPTIONS: none until setSecondaryServer (or the secondary setting)
	private final byte[] secondaryAddress = new byte[4];
	private int secondaryPort, secondaryAudioPort;

	/**
	 * Names a secondary server (address, data and audio port) in SYSTEM_OPTIONS: sent at every
	 * later login and pushed now to the logged-in clients.
	 */
	public synchronized void setSecondaryServer(String address, int dataPort, int audioPort) throws IOException
	{
		System.arraycopy(InetAddress.getByName(address).getAddress(), 0, secondaryAddress, 0, 4);
		secondaryPort = dataPort;
		secondaryAudioPort = audioPort;
		movePrimary(getPort());
	}

	/** Pushes SYSTEM_OPTIONS naming dataPort as the primary server's data port to the logged-in clients. */
	public synchronized void movePrimary(int dataPort)
	{
		for (Session s : sessions)
			if (s.user != null)
			{
				ByteBuffer system = buffer(157).putShort((short) getAudioPort()).putShort(wrap(s.user.audioOptions).getShort(2));
				system.putInt(0x01000000).putInt(0x0031F4F7);
				system.putShort((short) dataPort).put(s.socket.getLocalAddress().getAddress());
				putSecondary(system);
				s.send(NetworkMessageID.CONFIGURATION_DATA_SYSTEM_OPTIONS, 0, system.array());
			}
	}

	/** SERVER_STATUS_REQUEST payloads from a logged-in user, oldest first (empty when not logged in). */
	public synchronized List<byte[]> statusRequests(String userName)
	{
		Session s = sessionOf(settings.users.get(userName));
		return s == null ? new ArrayList<byte[]>() : new ArrayList<byte[]>(s.statusRequests);
	}

	/** Labels a user still talked to when its last session ended. */
	public synchronized Set<Short> talkLabelsAtLogout(String userName)
	{
		return new HashSet<Short>(settings.users.get(userName).lastTalk);
	}

	private void putSecondary(ByteBuffer system)
	{
		system.putShort(18, (short) secondaryPort);
		for (int i = 0; i < 4; i++)
			system.put(20 + i, secondaryAddress[i]);
		system.putShort(25, (short) secondaryAudioPort);
	}

	private synchronized String status()
	{
		StringBuilder sb = new StringBuilder();
		for (Session s : sessions)
			if (s.user != null)
				sb.append(String.format("%s (label %d): talk %s listen %s, audio in %d lost %d, client reports in %d lost %d%n",
						s.user.name, s.user.labelId, s.talk, s.listen, s.packetsReceived, s.packetsLost, s.reportedReceived, s.reportedLost));
		sb.append("SIP trunks: ").append(sipStates);
		return sb.toString();
	}

	// ---- Shared state helpers (called with the server locked) ----

	private Session sessionOf(Settings.User user)
	{
		for (Session s : sessions)
			if (user != null && s.user == user)
				return s;
		return null;
	}

	private void broadcast(NetworkMessageID id, int detail, byte[] data)
	{
		for (Session s : sessions)
			if (s.user != null)
				s.send(id, detail, data);
	}

	/** Online bits by client index: logged-in users and the (registered) SIP trunks. */
	private byte[] connectionBitmap()
	{
		Set<Short> online = new HashSet<Short>();
		for (Session s : sessions)
			if (s.user != null)
				online.add(s.clientIndex);
		for (Settings.Label label : settings.labels.values())
			if (label.isSip())
				online.add(label.index);
		int max = 0;
		for (short index : online)
			max = Math.max(max, index);
		byte[] bitmap = new byte[Math.max(32, max / 8 + 1)];
		for (short index : online)
			bitmap[index / 8] |= 1 << (index % 8);
		return bitmap;
	}

	private void endCall(short labelId)
	{
		SipState was = sipStates.put(labelId, SipState.IDLE);
		sipOwners.remove(labelId);
		broadcast(NetworkMessageID.SELECTOR_STATUS_INDICATION, 0, selectorStatus(labelId, was == SipState.RINGING ? DEVICE_SIGNAL : LABEL_IN_USE, false));
		Settings.Label label = settings.labels.get(labelId);
		if (!label.shownName.equals(label.name))
		{
			label.shownName = label.name;
			broadcast(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_UPDATE, labelId, labelInfo(label));
		}
	}

	// ---- Message payloads ----

	static ByteBuffer buffer(int size)
	{
		return NetworkBuffer.newByteBuffer(size);
	}

	static ByteBuffer wrap(byte[] data)
	{
		return NetworkBuffer.newByteBuffer(data);
	}

	/** Writes s as UTF-16LE into a zero-filled field of size bytes, keeping a terminating NUL. */
	static void putString(ByteBuffer b, String s, int size)
	{
		byte[] field = new byte[size];
		try
		{
			byte[] text = s.getBytes(LorlelioMessages.DEFAULT_CHARSET);
			System.arraycopy(text, 0, field, 0, Math.min(text.length, size - 2));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		b.put(field);
	}

	static String getString(ByteBuffer b, int size) throws UnsupportedEncodingException
	{
		byte[] field = new byte[size];
		b.get(field);
		return LorlelioMessages.truncateToNull(new String(field, LorlelioMessages.DEFAULT_CHARSET));
	}

	/** 300-byte LabelInfo record. */
	static byte[] labelInfo(Settings.Label label)
	{
		ByteBuffer b = buffer(300);
		b.putShort(label.id).put(LabelInfo.SystemType.LORLELIO.getValue()).put((byte) 0);
		b.put(label.category()).put(label.type().toByte()).putShort(label.index);
		b.position(14);
		putString(b, label.name, 102);     // description
		putString(b, label.shownName, 42); // selector name
		putString(b, "", 42);              // listen-only name
		putString(b, label.name, 42);      // external long name
		putString(b, label.name, 18);      // external short name
		return b.array();
	}

	/** 9-byte SELECTOR_STATUS_INDICATION: labelId, 2 skipped, status, state. */
	static byte[] selectorStatus(short labelId, int status, boolean state)
	{
		return buffer(9).putShort(labelId).putShort((short) 0).putInt(status).put((byte) (state ? 1 : 0)).array();
	}

	static byte[] shortPayload(short value)
	{
		return buffer(2).putShort(value).array();
	}

	/** Talk or listen state bitmap by old label id (client index, party line + 200). */
	private byte[] labelBitmap(Set<Short> labelIds)
	{
		byte[] bitmap = new byte[40];
		for (short id : labelIds)
		{
			Settings.Label label = settings.labels.get(id);
			if (label != null && label.oldId() < bitmap.length * 8)
				bitmap[label.oldId() / 8] |= 1 << (label.oldId() % 8);
		}
		return bitmap;
	}

	// ---- UDP audio ----

	private void audioLoop()
	{
		byte[] buf = new byte[1500];
		while (running)
		{
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try
			{
				audioSocket.receive(p);
			}
			catch (IOException e)
			{
				break;
			}
			byte[] data = Arrays.copyOf(p.getData(), p.getLength());
			synchronized (this)
			{
				onDatagram(data, (InetSocketAddress) p.getSocketAddress());
			}
		}
	}

	private void onDatagram(byte[] data, InetSocketAddress from)
	{
		Session sender = null;
		for (Session s : sessions)
			if (from.equals(s.endpoint))
				sender = s;
		if (data.length == 2)
		{
			short clientIndex = wrap(data).getShort();
			if (sender == null)
				for (Session s : sessions)
					if (s.user != null && s.endpoint == null && s.clientIndex == clientIndex)
						sender = s;
			if (sender == null)
				return;
			if (sender.endpoint == null || !sender.talking)
			{
				// Login test packet (or its retry): answer from the audio port
				sender.endpoint = from;
				sendDatagram(data, from);
				log(sender.user.name + ": audio path up from " + from);
			}
			else
			{
				// Audio stopped: tell the clients that were hearing it
				sender.talking = false;
				for (Session r : recipients(sender))
					sendDatagram(data, r.endpoint);
			}
			return;
		}
		if (sender == null || data.length < 12)
			return; // 1-byte keep-alive, or not a logged-in client
		int frames = 0;
		for (int pos = 8; pos + 4 <= data.length; frames++)
		{
			int size = wrap(data).getShort(pos) & 0xFFFF;
			if (size < 4 || pos + size > data.length)
				break;
			pos += size;
		}
		AudioPacket packet;
		try
		{
			packet = new AudioPacket(wrap(data), (short) frames);
		}
		catch (Exception e)
		{
			return;
		}
		sender.packetsReceived++;
		byte[] unsigned = data.clone();
		unsigned[2] = 0;
		unsigned[3] = 0;
		if (CRC16.computeCRC16(0, unsigned) != packet.getCRC())
		{
			sender.packetsLost++;
			return;
		}
		CopyOnWriteArrayList<byte[]> audio = new CopyOnWriteArrayList<byte[]>();
		for (int i = 0; i < frames; i++)
		{
			short seq = packet.getAudioframe(i).getSequentialPacketId();
			int gap = (seq - sender.lastSequence - 1) & 0xFFFF;
			if (sender.talking && gap > 0 && gap < 1000)
				sender.packetsLost += gap;
			sender.lastSequence = seq;
			audio.add(packet.getAudioframe(i).getAudioBuffer());
		}
		sender.talking = true;
		for (Session r : recipients(sender))
			r.sendAudio(packet.getClientIndex(), audio);
	}

	/**
	 * Who hears a talker: for every label L it talks to, the client whose own label is L and
	 * every client listening to L (the talker too when it listens to L).
	 */
	private Set<Session> recipients(Session talker)
	{
		Set<Session> result = new LinkedHashSet<Session>();
		for (short label : talker.talk)
			for (Session s : sessions)
				if (s.user != null && s.endpoint != null && (s.listen.contains(label) || s.user.labelId == label))
					result.add(s);
		return result;
	}

	private void sendDatagram(byte[] data, InetSocketAddress to)
	{
		try
		{
			audioSocket.send(new DatagramPacket(data, data.length, to));
		}
		catch (IOException e)
		{
			log("audio send failed: " + e.getMessage());
		}
	}

	// ---- One client connection ----

	class Session implements Runnable
	{
		private final Socket socket;
		private final OutputStream out;
		Settings.User user;
		short clientIndex;
		InetSocketAddress endpoint;
		boolean talking;
		final Set<Short> talk = new HashSet<Short>(), listen = new HashSet<Short>();
		/** Label this client talks to -> the client that got CALL_NOTIFICATION_ON for it. */
		final Map<Short, Session> notified = new HashMap<Short, Session>();
		int packetsReceived, packetsLost, reportedReceived, reportedLost;
		short lastSequence;
		private short outSequence = 1;
		private int applicationVersion;
		private byte[] update;
		/** SERVER_STATUS_REQUEST payloads from this client, oldest first. */
		final List<byte[]> statusRequests = new CopyOnWriteArrayList<byte[]>();

		Session(Socket socket) throws IOException
		{
			this.socket = socket;
			this.out = socket.getOutputStream();
			socket.setTcpNoDelay(true);
		}

		@Override
		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true)
				{
					byte[] head = new byte[8];
					in.readFully(head);
					ByteBuffer h = wrap(head);
					int size = h.getInt(4);
					if (h.getInt(0) != MessageStructure_v3.MESSAGE_START_MARKER || size < MessageStructure_v3.HEADER_SIZE || size > LorlelioMessages.MAX_MESSAGE_SIZE)
						throw new IOException("bad message header");
					byte[] message = Arrays.copyOf(head, size);
					in.readFully(message, 8, size - 8);
					MessageStructure_v3 m = new MessageStructure_v3(false, message);
					synchronized (StandInServer.this)
					{
						handle(m.getMessageId(), m.getMessageDetail(), m.getMessageData());
					}
				}
			}
			catch (IOException e)
			{
				// connection closed or dropped
			}
			finally
			{
				close();
				synchronized (StandInServer.this)
				{
					loggedOut();
				}
			}
		}

		void close()
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}

		void send(NetworkMessageID id, int detail, byte[] data)
		{
			byte[] bytes = new MessageStructure_v3(id, (short) detail, 0, data).toByteBuffer();
			try
			{
				synchronized (out)
				{
					out.write(bytes);
				}
			}
			catch (IOException e)
			{
				close();
			}
		}

		void sendAudio(short talkerIndex, CopyOnWriteArrayList<byte[]> frames)
		{
			try
			{
				AudioPacket packet = new AudioPacket(talkerIndex, 0, outSequence, (short) frames.size(), frames);
				outSequence += frames.size();
				packet.setCRC(CRC16.computeCRC16(0, packet.toByteArray()));
				sendDatagram(packet.toByteArray(), endpoint);
			}
			catch (Exception e)
			{
				log("audio packet not built: " + e.getMessage());
			}
		}

		private void handle(NetworkMessageID id, short detail, byte[] data) throws IOException
		{
			ByteBuffer b = wrap(data);
			if (user == null ? id.getValue() > NetworkMessageID.CLIENT_LOGIN_REQUEST.getValue() && id != NetworkMessageID.KEEP_ALIVE : id == NetworkMessageID.CLIENT_LOGIN_REQUEST)
				return; // configuration and state only after login, one login per connection
			switch (id)
			{
				case APPLICATION_COMPATIBILITY_REQUEST:
				{
					int applicationId = b.getInt();
					applicationVersion = b.getInt();
					boolean updateAvailable = settings.updateFile != null;
					send(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, 0, buffer(12).putInt(applicationId)
							.putInt(updateAvailable ? updateVersion() : applicationVersion).put((byte) 1).put((byte) (updateAvailable ? 1 : 0)).array());
					break;
				}
				case APPLICATION_INFO_REQUEST:
					send(NetworkMessageID.APPLICATION_INFO_RESPONSE, 0, buffer(12).putInt(updateVersion())
							.putInt(update().length).putShort((short) 1).put((byte) 1).array());
					break;
				case APPLICATION_COMPONENT_INFO_REQUEST:
				{
					ByteBuffer r = buffer(8 + 520).putInt(update().length).put((byte) 1); // ExecuteStatus.EXECUTE_WITH_NO_PARAMETERS
					r.position(8);
					putString(r, settings.updateFile.getName(), 520);
					send(NetworkMessageID.APPLICATION_COMPONENT_INFO_RESPONSE, 0, r.array());
					break;
				}
				case APPLICATION_COMPONENT_DATA_REQUEST:
				{
					b.getInt();
					b.getShort();
					short block = b.getShort();
					int offset = Math.min(block * BLOCK_SIZE, update().length);
					int length = Math.min(BLOCK_SIZE, update().length - offset);
					send(NetworkMessageID.APPLICATION_COMPONENT_DATA_RESPONSE, 0,
							buffer(4 + length).putShort(block).putShort((short) length).put(update(), offset, length).array());
					break;
				}
				case CLIENT_LOGIN_REQUEST:
					login(getString(b, 42), getString(b, 42));
					break;
				case SERVER_STATUS_REQUEST:
					reportedReceived = b.getInt();
					reportedLost = b.getInt();
					statusRequests.add(data);
					send(NetworkMessageID.SERVER_STATUS_RESPONSE, 0, buffer(16).putInt(packetsReceived).putInt(packetsLost).array());
					break;
				case CLIENT_VOICE_ACTIVITY_DETECTION:
					log(user.name + " reports voice activity " + (data[0] != 0 ? "on" : "off"));
					for (Session s : sessions)
						if (s.user != null && s.assigned(user.labelId))
							s.send(NetworkMessageID.CLIENT_VOICE_ACTIVITY_INDICATION, 0, buffer(3).putShort(user.labelId).put(data[0]).array());
					break;
				case DIAL_SEQUENCE_REQUEST:
				{
					short labelId = b.getShort();
					if (sipStates.get(labelId) == SipState.IDLE)
					{
						sipDialled.put(labelId, getString(b, 100));
						log(user.name + " dials " + sipDialled.get(labelId) + " on SIP trunk " + labelId);
						sipStates.put(labelId, SipState.CONNECTED_OUT);
						sipOwners.put(labelId, this);
						broadcast(NetworkMessageID.SELECTOR_STATUS_INDICATION, 0, selectorStatus(labelId, LABEL_IN_USE, true));
					}
					else if (sipStates.containsKey(labelId))
						send(NetworkMessageID.SELECTOR_STATUS_INDICATION, 0, selectorStatus(labelId, TRUNK_BUSY, true));
					break;
				}
				case LABEL_DISCONNECT_REQUEST:
					if (sipStates.containsKey(detail) && sipStates.get(detail) != SipState.IDLE)
						endCall(detail);
					break;
				case CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS:
				{
					byte[] header = new byte[28];
					b.get(header);
					int count = Math.min(wrap(header).getShort(24), b.remaining() / SelectorDescriptor.NUM_BYTES);
					List<SelectorDescriptor> selectors = new ArrayList<SelectorDescriptor>();
					for (int i = 0; i < count; i++)
						selectors.add(new SelectorDescriptor(b));
					user.selectorHeader = header;
					user.selectors = selectors;
					log(user.name + " stored " + count + " selector assignments");
					break;
				}
				case CONFIGURATION_DATA_CLIENT_OPTIONS:
					user.clientOptions = Arrays.copyOf(data, 26);
					log(user.name + " stored client options");
					break;
				case CONFIGURATION_DATA_LABEL_LIST_FILTERED_REQUEST:
				{
					byte systemType = b.get(), systemIndex = b.get(), category = b.get();
					int count = 0;
					for (Settings.Label label : settings.labels.values())
						if (systemType == LabelInfo.SystemType.LORLELIO.getValue() && systemIndex == 0 && label.category() == category)
						{
							send(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_UPDATE, label.id, labelInfo(label));
							count++;
						}
					send(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_FILTERED_RESPONSE, count, null);
					break;
				}
				case CONTROL_PANEL_TALK_SELECTOR_ON:
					talkOn((short) b.getInt());
					break;
				case CONTROL_PANEL_TALK_SELECTOR_OFF:
				{
					short labelId = (short) b.getInt();
					talk.remove(labelId);
					Session callee = notified.remove(labelId);
					if (callee != null)
						callee.send(NetworkMessageID.CONTROL_PANEL_CALL_NOTIFICATION_OFF, 0, shortPayload(user.labelId));
					break;
				}
				case CONTROL_PANEL_LISTEN_SELECTOR_ON:
					listen.add((short) b.getInt());
					break;
				case CONTROL_PANEL_LISTEN_SELECTOR_OFF:
					listen.remove((short) b.getInt());
					break;
				case KEEP_ALIVE:
					break;
				default:
					log("ignored message " + id + " (" + data.length + " bytes)");
					break;
			}
		}

		private void talkOn(short labelId)
		{
			talk.add(labelId);
			if (sipStates.get(labelId) == SipState.RINGING)
			{
				sipStates.put(labelId, SipState.CONNECTED_IN);
				sipOwners.put(labelId, this);
				broadcast(NetworkMessageID.SELECTOR_STATUS_INDICATION, 0, selectorStatus(labelId, DEVICE_SIGNAL, false));
				broadcast(NetworkMessageID.SELECTOR_STATUS_INDICATION, 0, selectorStatus(labelId, LABEL_IN_USE, true));
			}
			for (Session callee : sessions)
				if (callee != this && callee.user != null && callee.user.labelId == labelId && !callee.listen.contains(user.labelId))
				{
					callee.send(NetworkMessageID.CONTROL_PANEL_CALL_NOTIFICATION_ON, 0, shortPayload(user.labelId));
					notified.put(labelId, callee);
				}
		}

		boolean assigned(short labelId)
		{
			for (SelectorDescriptor sd : user.selectors)
				if (sd.labelId == labelId)
					return true;
			return false;
		}

		private void login(String name, String password)
		{
			Settings.User u = settings.users.get(name);
			if (u == null || !u.password.equals(password) || sessionOf(u) != null)
			{
				// LoginResponseCode LOGIN_REJECTED_FOR_UNKNOWN_USER (1) or _DUPLICATE_LOGIN (2)
				byte code = (byte) (u == null || !u.password.equals(password) ? 1 : 2);
				log("login of " + name + " rejected with code " + code);
				send(NetworkMessageID.CLIENT_LOGIN_REJECTED, 0, new byte[] { code });
				return;
			}
			Settings.Label own = settings.labels.get(u.labelId);
			user = u;
			clientIndex = own.index;
			log(name + " logs in as client " + clientIndex);

			ByteBuffer accepted = buffer(8 + 2 * 102).putShort(clientIndex).putShort((short) 0).putInt(SERVER_VERSION);
			putString(accepted, own.name, 102);
			putString(accepted, own.name, 102);
			send(NetworkMessageID.CLIENT_LOGIN_ACCEPTED, 0, accepted.array());

			ByteBuffer system = buffer(157).putShort((short) getAudioPort()).putShort(wrap(u.audioOptions).getShort(2));
			system.putInt(0x01000000).putInt(0x0031F4F7); // voice activity text black, background yellow
			system.putShort((short) getPort()).put(socket.getLocalAddress().getAddress());
			putSecondary(system);
			send(NetworkMessageID.CONFIGURATION_DATA_SYSTEM_OPTIONS, 0, system.array());
			send(NetworkMessageID.CONFIGURATION_DATA_CLIENT_OPTIONS, 0, u.clientOptions);
			send(NetworkMessageID.CONFIGURATION_DATA_AUDIO_SETTINGS, 0, u.audioOptions);

			ByteBuffer systems = buffer(100).put(LabelInfo.SystemType.LORLELIO.getValue()).put((byte) 0);
			putString(systems, settings.systemName, 42);
			putString(systems, settings.systemName, 18);
			send(NetworkMessageID.CONFIGURATION_DATA_SYSTEM_LIST, 1, systems.array());
			for (Settings.Label label : settings.labels.values())
				send(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_UPDATE, label.id, labelInfo(label));
			sendAssignments();
			broadcast(NetworkMessageID.CLIENT_CONNECTION_STATE_CHANGE, 0, connectionBitmap());
			byte[] systemBitmap = new byte[96];
			systemBitmap[0] = 1; // this system (LORLELIO, index 0) is up
			send(NetworkMessageID.SYSTEM_CONNECTION_STATE_CHANGE, 0, systemBitmap);

			ByteBuffer ui = buffer(128);
			ui.putInt(0x00400000).putInt(0x00400000).putInt(0);     // borders dark blue, window transparent
			ui.putShort((short) 0).putShort((short) 0);             // spacings
			ui.putInt(0x01000000).putInt(0x00EEEEEE).putInt(0x01000000); // normal black on light grey, illuminated black
			ui.putInt(0x0031F4F7).putInt(0x00555555).putInt(0x00CCCCCC); // on yellow, disabled dark grey on mid grey
			send(NetworkMessageID.CONFIGURATION_DATA_USER_INTERFACE_OPTIONS, 0, ui.array());

			restore();
			send(NetworkMessageID.CLIENT_LOGIN_COMPLETE, 0, null);
		}

		void sendAssignments()
		{
			ByteBuffer b = buffer(28 + SelectorDescriptor.NUM_BYTES * user.selectors.size()).put(user.selectorHeader);
			b.putShort(24, (short) user.selectors.size());
			for (SelectorDescriptor sd : user.selectors)
				b.put(sd.toByteArray());
			send(NetworkMessageID.CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS, user.selectors.size(), b.array());
		}

		/**
		 * Talk and listen state of the last logout, when the user's client options ask for it:
		 * as whole-state bitmaps (3002/3003) when the user has no call-notification window
		 * assigned, else label by label (3005/3006).
		 */
		private void restore()
		{
			boolean callNotification = false;
			for (SelectorDescriptor sd : user.selectors)
				callNotification |= sd.isCallNotification();
			if (user.restoreTalks())
			{
				if (!callNotification)
					send(NetworkMessageID.CLIENT_RESTORE_TALK_STATE, 0, labelBitmap(user.lastTalk));
				else
					for (short labelId : user.lastTalk)
						send(NetworkMessageID.CLIENT_RESTORE_TALK_SELECTOR, 0, shortPayload(labelId));
			}
			if (user.restoreListens())
			{
				if (!callNotification)
					send(NetworkMessageID.CLIENT_RESTORE_LISTEN_STATE, 0, labelBitmap(user.lastListen));
				else
					for (short labelId : user.lastListen)
						send(NetworkMessageID.CLIENT_RESTORE_LISTEN_SELECTOR, 0, shortPayload(labelId));
			}
		}

		private int updateVersion()
		{
			return settings.updateVersion != null ? Version.getVersion(settings.updateVersion.trim()) : applicationVersion + (1 << 8);
		}

		private byte[] update() throws IOException
		{
			if (update == null)
				update = Files.readAllBytes(settings.updateFile.toPath());
			return update;
		}

		private void loggedOut()
		{
			if (!sessions.remove(this) || user == null)
				return;
			log(user.name + " logged out");
			user.lastTalk = new HashSet<Short>(talk);
			user.lastListen = new HashSet<Short>(listen);
			for (Session callee : notified.values())
				callee.send(NetworkMessageID.CONTROL_PANEL_CALL_NOTIFICATION_OFF, 0, shortPayload(user.labelId));
			for (Map.Entry<Short, Session> owner : new HashMap<Short, Session>(sipOwners).entrySet())
				if (owner.getValue() == this)
					endCall(owner.getKey());
			broadcast(NetworkMessageID.CLIENT_CONNECTION_STATE_CHANGE, 0, connectionBitmap());
		}
	}
}
