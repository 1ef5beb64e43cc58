// Stand-in for the configuration database of the intercom server (the VCOM matrix host), which
// cannot be had here: users, labels, selector assignments and options read from a plain
// properties file (stubs/standin-server.properties describes the keys). See StandInServer.
package standin.server;

import com.lorvidex.vcom.library.messaging.structures.configurationdata.FormattingSelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LabelType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class Settings
{
	/** One label of the system: a client (user or SIP trunk) or a party line. */
	public static class Label
	{
		public final short id;
		public final String kind;
		public final short index;
		public String name;
		/** What the selector shows: the name, or the caller id while a SIP trunk rings. */
		public String shownName;

		Label(short id, String kind, short index, String name)
		{
			this.id = id;
			this.kind = kind;
			this.index = index;
			this.name = name;
			this.shownName = name;
		}

		public boolean isSip()
		{
			return kind.equals("sip");
		}

		byte category()
		{
			return kind.equals("partyline") ? LabelInfo.VcomLabelCategory.VCOM_PARTY_LINE.getValue() : LabelInfo.VcomLabelCategory.VCOM_CLIENT.getValue();
		}

		LabelType type()
		{
			return isSip() ? LabelType.SIP_REGISTERED_TRUNK : kind.equals("partyline") ? LabelType.NONE : LabelType.VCP_MOBILE_PANEL;
		}

		/** The client's "old label id": client index, party line index + 200 (LabelInfo.getOldLabelId). */
		int oldId()
		{
			return kind.equals("partyline") ? index + 200 : index;
		}
	}

	/** One login, with what the server keeps for it between sessions. */
	public static class User
	{
		public final String name;
		final String password;
		public final short labelId;
		/** 28-byte SelectorConfiguration header, as last sent by the client (or the default). */
		byte[] selectorHeader;
		List<SelectorDescriptor> selectors;
		/** 26-byte ClientOptions record. */
		byte[] clientOptions;
		/** 50-byte AudioOptions record. */
		byte[] audioOptions;
		/** Talk and listen state at the last logout, for CLIENT_RESTORE_TALK/LISTEN_STATE. */
		Set<Short> lastTalk = new HashSet<Short>(), lastListen = new HashSet<Short>();

		User(String name, String password, short labelId)
		{
			this.name = name;
			this.password = password;
			this.labelId = labelId;
		}

		boolean restoreTalks()
		{
			return (clientOptions[6] & 0x02) != 0;
		}

		boolean restoreListens()
		{
			return (clientOptions[6] & 0x04) != 0;
		}
	}

	public String address = "127.0.0.1";
	public int port, audioPort;
	public String systemName = "Stand-in";
	/** Secondary server named in the system options (null: none), its data and audio port. */
	public String secondaryAddress;
	public int secondaryPort, secondaryAudioPort;
	public File updateFile;
	public String updateVersion;
	public final Map<Short, Label> labels = new LinkedHashMap<Short, Label>();
	public final Map<String, User> users = new LinkedHashMap<String, User>();

	/** @param overrides "key=value" settings that replace the file's */
	public static Settings load(File file, String... overrides) throws IOException
	{
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		for (String override : overrides)
			properties.load(new StringReader(override));
		return new Settings(properties, file.getAbsoluteFile().getParentFile());
	}

	/** @param baseDir folder that a relative update file name is read from */
	public Settings(Properties p, File baseDir)
	{
		address = p.getProperty("address", address).trim();
		port = Integer.parseInt(p.getProperty("port", "0").trim());
		audioPort = Integer.parseInt(p.getProperty("audioPort", "0").trim());
		systemName = p.getProperty("systemName", systemName).trim();
		String update = p.getProperty("update", "").trim();
		if (update.length() > 0)
			updateFile = new File(update).isAbsolute() ? new File(update) : new File(baseDir, update);
		updateVersion = p.getProperty("updateVersion");
		String secondary = p.getProperty("secondary", "").trim();
		if (secondary.length() > 0)
		{
			String[] v = secondary.split(",");
			if (v.length != 3)
				throw new IllegalArgumentException("secondary: <address>,<data port>,<audio port>");
			secondaryAddress = v[0].trim();
			secondaryPort = Integer.parseInt(v[1].trim());
			secondaryAudioPort = Integer.parseInt(v[2].trim());
		}
		String audio = p.getProperty("audio", "PCM 8000 none");

		for (String key : new TreeSet<String>(p.stringPropertyNames()))
		{
			if (!key.startsWith("label."))
				continue;
			String[] v = p.getProperty(key).split(",", 3);
			short id = Short.parseShort(key.substring(6).trim());
			String kind = v[0].trim().toLowerCase();
			if (!kind.equals("client") && !kind.equals("partyline") && !kind.equals("sip"))
				throw new IllegalArgumentException(key + ": kind must be client, partyline or sip");
			labels.put(id, new Label(id, kind, Short.parseShort(v[1].trim()), v[2].trim()));
		}
		for (String key : new TreeSet<String>(p.stringPropertyNames()))
		{
			if (!key.startsWith("user."))
				continue;
			String name = key.substring(5).trim();
			String[] v = p.getProperty(key).split(",", 2);
			User user = new User(name, v[0].trim(), Short.parseShort(v[1].trim()));
			if (!labels.containsKey(user.labelId))
				throw new IllegalArgumentException(key + ": no label " + user.labelId);
			user.selectorHeader = defaultSelectorHeader();
			user.selectors = parseSelectors(p.getProperty("selectors." + name, ""));
			user.clientOptions = clientOptions(p.getProperty("options." + name, ""));
			user.audioOptions = audioOptions(p.getProperty("audio." + name, audio));
			users.put(name, user);
		}
	}

	/**
	 * "102:TALK_LISTEN 201:LISTEN CALL_NOTIFICATION ..." (commas or spaces): label id and
	 * TALK, LISTEN or TALK_LISTEN (and optionally a hot key F1..F12, "201:TALK:F1"), or a formatter
	 * SPACER, ROW_BREAK, PAGE_BREAK, SPLIT, CALL_NOTIFICATION.
	 */
	public static List<SelectorDescriptor> parseSelectors(String spec)
	{
		List<SelectorDescriptor> list = new ArrayList<SelectorDescriptor>();
		for (String token : spec.trim().split("[,\\s]+"))
		{
			if (token.length() == 0)
				continue;
			SelectorDescriptor sd = new SelectorDescriptor();
			int colon = token.indexOf(':');
			if (colon < 0)
			{
				sd.labelId = -1;
				sd.selectorType = SelectorType.FORMATTING_SELECTOR;
				String f = token.toUpperCase();
				sd.formattingSelectorType = FormattingSelectorType.valueOf("FORMATTING_SELECTOR_TYPE_" + (f.equals("SPLIT") ? "SPLIT_SCREEN" : f));
			}
			else
			{
				String[] parts = token.split(":");
				sd.labelId = Short.parseShort(parts[0]);
				sd.selectorType = SelectorType.valueOf(parts[1].toUpperCase());
				if (parts.length > 2)
					sd.hotKey.virtualKeyCode = (byte) (0x6F + Integer.parseInt(parts[2].substring(1)));	// F1 = 0x70
			}
			list.add(sd);
		}
		return list;
	}

	static byte[] defaultSelectorHeader()
	{
		byte[] header = new byte[28];
		header[26] = 4; // buttons per row
		return header;
	}

	/** Flag names (and voiceActivityMs=<ms>) of the 26-byte CLIENT_OPTIONS record, laid out as the library's ClientOptions reads it. */
	static byte[] clientOptions(String flags)
	{
		byte[] o = new byte[26];
		for (String flag : flags.trim().split("[,\\s]+"))
		{
			if (flag.length() == 0)
				continue;
			if (flag.equals("admin")) o[0] = 1;
			else if (flag.equals("showVoiceActivity")) o[2] |= 0x01;
			else if (flag.equals("ringDisable")) o[2] |= 0x04;
			else if (flag.equals("pageSwitchOnCallNotification")) o[2] |= 0x10;
			else if (flag.equals("hideDisabled")) o[3] = 1;
			else if (flag.equals("hideLegends")) o[4] = 1;
			else if (flag.equals("restoreTalks")) o[6] |= 0x02;
			else if (flag.equals("restoreListens")) o[6] |= 0x04;
			else if (flag.startsWith("voiceActivityMs=")) o[1] = (byte) byteValue(flag.substring(16));
			else if (flag.equals("dialPad")) o[14] |= 0x04; // function button DIAL_PAD_BUTTON
			else if (flag.equals("selectorAssignment")) o[14] |= 0x08; // function button SELECTOR_ASSIGNMENT_BUTTON
			else throw new IllegalArgumentException("unknown client option " + flag);
		}
		return o;
	}

	static int byteValue(String text)
	{
		int value = Integer.parseInt(text.trim());
		if (value < 0 || value > 255)
			throw new IllegalArgumentException(text + " is not within 0..255");
		return value;
	}

	/** "PCM|PCM5|SPEEX rate none|aes128|aes256" as the 50-byte AUDIO_SETTINGS record. */
	static byte[] audioOptions(String spec)
	{
		String[] v = spec.trim().split("\\s+");
		ByteBuffer b = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
		String codec = v[0].toUpperCase();
		b.put((byte) (codec.equals("SPEEX") ? 1 : codec.equals("PCM5") ? 9 : 0));
		b.put((byte) 0);
		b.putShort((short) Integer.parseInt(v[1]));
		b.put((byte) 0).put((byte) 0);           // input, output level
		b.putShort((short) 0);                    // silence suppression off
		b.put((byte) 4).put((byte) 0);            // resequencer depth, pad
		b.putShort((short) 20);                   // frame size ms
		b.put((byte) 1).put((byte) 1);            // packets per transmission min, max frames per packet
		b.put((byte) 0).put((byte) 0);            // AGC, pad
		b.putShort((short) 0);                    // AGC threshold
		b.put((byte) 0).put((byte) 0);            // complexity, VBR
		b.putShort((short) 60).putShort((short) 200); // jitter buffer min, max ms
		b.put((byte) 0).put((byte) 0);            // echo cancellation, pad
		b.putShort((short) 0);                    // echo tail
		b.put((byte) 0).put((byte) 0);            // encoding quality, pad
		b.putShort((short) 0).putShort((short) 0); // capture buffer, RTP port
		b.put((byte) 0);                          // flags
		String encryption = v.length > 2 ? v[2].toLowerCase() : "none";
		b.put((byte) (encryption.equals("aes128") ? 1 : encryption.equals("aes256") ? 2 : 0));
		return b.array();
	}
}
