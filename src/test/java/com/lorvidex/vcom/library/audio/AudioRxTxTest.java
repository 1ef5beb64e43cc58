/*
 * Runs the audio send and receive threads end to end over UDP loopback. A background echo thread
 * on a local DatagramSocket stores each datagram it gets in serverReceived and sends it back to
 * its sender, so packets AudioTx sends come back to AudioRx on the same AudioSocket. start()
 * builds the audio options and codec handler, then creates AudioRx and/or AudioTx and runs each on
 * its own thread. Tests feed PCM through txBuffer, and RecordingPlayer drains rxBuffer into a byte
 * stream that waitFor() polls. Tests that send from the server use clientAddress, which is only
 * known after a client datagram has reached the echo thread.
 */
package com.lorvidex.vcom.library.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.VCOMLogger;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.AudioPacket;
import com.lorvidex.vcom.library.types.LorlelioDefines.AudioCodec;
import com.lorvidex.vcom.util.CryptoManager;
import com.lorvidex.vcom.util.SpeexLoader;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * AudioTx and AudioRx on one AudioSocket against a loopback echo server, as in the app when the
 * server sends the client's own audio back.
 */
public class AudioRxTxTest
{
	/**
	 * Upper bound for each wait on serverReceived and on played audio; a miss shows up as a null
	 * poll or short playback, so assertions fail instead of hanging.
	 */
	private static final int TIMEOUT_MS = 5000;

	private final DatagramSocket server;
	private final BlockingQueue<byte[]> serverReceived = new LinkedBlockingQueue<>();
	/**
	 * Written by the echo thread and read by the test thread in sendPacket and the audio-stopped
	 * send, hence volatile; it stays null until the server has received a datagram.
	 */
	private volatile SocketAddress clientAddress;
	private final Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
	private final ClientStatistics stats = client.getClientStatistics();
	/**
	 * Passed to both AudioRx and RecordingPlayer: AudioRx fills it and the player reads whole
	 * frames from it.
	 */
	private final BufferQueue rxBuffer = new BufferQueue(50000);
	/**
	 * Passed to both IdleRecorder and AudioTx; tests append PCM to it directly, taking the place
	 * of recorded audio.
	 */
	private final BufferQueue txBuffer = new BufferQueue(50000);
	private final RecordingPlayer player = new RecordingPlayer(rxBuffer);
	private final IdleRecorder recorder = new IdleRecorder(txBuffer);
	private AudioSocket audioSocket;
	private CodecHandler codecHandler;
	private AudioRx audioRx;
	private AudioTx audioTx;
	private Thread threadRx;
	private Thread threadTx;

	public AudioRxTxTest() throws Exception
	{
		// Port 0 lets the system pick a free port; tests reach it through server.getLocalPort().
		server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread echo = new Thread(() -> {
			byte[] buf = new byte[1500];
			while (!server.isClosed())
			{
				try
				{
					// buf is reused for every receive, so the data is copied out before the next
					// receive overwrites it; p still holds the sender's address, so sending p
					// echoes it back.
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					server.receive(p);
					clientAddress = p.getSocketAddress();
					serverReceived.add(Arrays.copyOf(p.getData(), p.getLength()));
					server.send(p);
				}
				catch (Exception e)
				{
					// closed
				}
			}
		});
		// Daemon, so the echo loop cannot keep the JVM alive; it ends when server.close() makes
		// receive throw and the loop sees the socket closed.
		echo.setDaemon(true);
		echo.start();
	}

	@After
	public void tearDown() throws Exception
	{
		// Each thread is null-checked because start() creates only the ones a test asks for.
		if (audioTx != null)
		{
			audioTx.stopThread();
			threadTx.join(2000);
		}
		if (audioRx != null)
		{
			audioRx.stopThread();
			threadRx.join(2000);
			// Only the receive thread is required to have ended within the join.
			assertTrue("AudioRx ends within the 2 s join", !threadRx.isAlive());
		}
		audioSocket.close();
		server.close();
	}

	/** Configures the audio options as the server's 2006 message and starts the threads asked for. */
	private void start(AudioCodec codec, int sampleRate, int encryption, int silenceSuppressionInMs, boolean rx, boolean tx) throws Exception
	{
		// Fields are written in order into a zeroed 50-byte little-endian buffer: 36 bytes are
		// written, so the encryption flag sits at offset 35 and the rest stay zero.
		ByteBuffer ao = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
		// The codec byte is 1 for Speex and 0 otherwise; the sample rate goes in as a 16-bit
		// value, which holds 8000 and 16000.
		ao.put((byte) (codec == AudioCodec.SPEEX_AUDIO_CODEC ? 1 : 0)).put((byte) 0).putShort((short) sampleRate).put((byte) 0).put((byte) 0);
		ao.putShort((short) silenceSuppressionInMs).put((byte) 4).put((byte) 0);   // resequencer depth 4
		ao.putShort((short) 20).put((byte) 1).put((byte) 1);                        // 1 frame per packet
		ao.put((byte) 0).put((byte) 0).putShort((short) 0).put((byte) 0).put((byte) 0);
		ao.putShort((short) 60).putShort((short) 1000);                             // jitter buffer
		ao.put((byte) 0).put((byte) 0).putShort((short) 0).put((byte) 0);           // quality 0 + 8
		ao.put((byte) 0).putShort((short) 0).putShort((short) 0).put((byte) 0).put((byte) encryption);
		// Puts the position back to 0 (it was 36) so the buffer is handed over from its first
		// byte.
		ao.rewind();
		client.getConfigurationData().setAudioOptions(ao);
		// Client options are a zero-filled 26-byte buffer.
		client.getConfigurationData().setClientOptions(ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN));

		// Speex needs SpeexHandler; every other codec uses the plain CodecHandler, both with 20 ms
		// frames.
		codecHandler = (codec == AudioCodec.SPEEX_AUDIO_CODEC)
				? new SpeexHandler(codec, (short) sampleRate, 8, CodecHandler.FrameSizeInMs.MS_20)
				: new CodecHandler(codec, (short) sampleRate, CodecHandler.FrameSizeInMs.MS_20);
		// The socket targets the echo server, so everything AudioTx sends is echoed back to it.
		audioSocket = new AudioSocket(InetAddress.getLoopbackAddress(), server.getLocalPort(), 2000);

		// As NetworkEventHandler.loadJNILib looks them up
		SpeexLoader speexLoader = new SpeexLoader();
		CryptoManager cryptoManager = new CryptoManager();
		// The codec and crypto calls are looked up by reflection on SpeexLoader and CryptoManager
		// and passed in together with the instances they belong to.
		Class<?> s = SpeexLoader.class;
		// Prints only errors; debug and trace are dropped.
		VCOMLogger logger = new VCOMLogger()
		{
			public void debug(String message) { }
			public void trace(String message) { }
			public void error(String message) { System.out.println(message); }
		};
		if (rx)
		{
			audioRx = new AudioRx(audioSocket, stats, client.getConfigurationData(), codecHandler, speexLoader,
					s.getMethod("initDecoder", int.class),
					s.getMethod("decode", byte[].class, int.class, short[].class),
					s.getMethod("finalizeDecoder"),
					cryptoManager, CryptoManager.class.getMethod("decrypt", byte[].class, byte[].class),
					player, logger, rxBuffer);
			// Each thread is started on its own; tearDown stops and joins it.
			threadRx = new Thread(audioRx, "AudioRx");
			threadRx.start();
		}
		if (tx)
		{
			audioTx = new AudioTx(audioSocket, (short) 1, codecHandler, client, stats, speexLoader,
					s.getMethod("initEncoder", int.class, int.class, int.class, boolean.class, boolean.class, boolean.class,
							int.class, boolean.class, int.class, int.class),
					s.getMethod("encode", byte[].class, int.class, byte[].class),
					s.getMethod("finalizeEncoder"),
					cryptoManager, CryptoManager.class.getMethod("encrypt", byte[].class, byte[].class),
					recorder, logger, txBuffer);
			threadTx = new Thread(audioTx, "AudioTx");
			threadTx.start();
		}
	}

	/** 16-bit little-endian samples of a 440 Hz tone */
	private static byte[] tone(int sampleRate, int numFrames)
	{
		// One 20 ms frame holds sampleRate / 50 samples, e.g. 16000 / 50 = 320 samples; 25 frames
		// give 8000 samples, or 16000 bytes at 2 bytes each.
		int n = sampleRate / 50 * numFrames;
		ByteBuffer bb = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++)
		{
			bb.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate)));
		}
		return bb.array();
	}

	/**
	 * Root mean square of the 16-bit samples from byte offset from; the divisor is the sample
	 * count after that offset, using integer division.
	 */
	private static double rms(byte[] pcm, int from)
	{
		ByteBuffer bb = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
		double sum = 0;
		// i + 1 < length skips a trailing odd byte that cannot form a whole sample.
		for (int i = from; i + 1 < pcm.length; i += 2)
		{
			sum += Math.pow(bb.getShort(i), 2);
		}
		return Math.sqrt(sum / ((pcm.length - from) / 2));
	}

	/**
	 * Turns recording on, appends the PCM and waits up to TIMEOUT_MS for at least as many played
	 * bytes; the result can be shorter on timeout.
	 */
	private byte[] sendAndPlay(byte[] pcm) throws Exception
	{
		recorder.setRecording(true);
		txBuffer.append(pcm);
		return player.waitFor(pcm.length);
	}

	@Test
	public void encryptedSpeexFramesComeOutAsTheSameSound() throws Exception
	{
		// Speex at 16 kHz with encryption 1 and no silence suppression, on both threads.
		start(AudioCodec.SPEEX_AUDIO_CODEC, 16000, 1, 0, true, true);
		byte[] sent = tone(16000, 25);
		byte[] played = sendAndPlay(sent);
		// One 20 ms frame at 16 kHz is 320 samples, or 640 bytes, so this skips two frames.
		int skip = 2 * 640;  // the codec's delay
		// Played energy must be within 20% of sent energy over the same span, so a frame lost or
		// garbled in the round trip fails the test.
		double ratio = rms(played, skip) / rms(sent, skip);
		assertTrue("energy ratio " + ratio, ratio > 0.8 && ratio < 1.2);
		// On the wire: the first frame as a fresh encoder gives it, AES-128 encrypted with the zero key
		byte[] payload = Arrays.copyOfRange(firstAudioPacket(), 12, 12 + 70);
		// A fresh encoder with the same settings, fed the first 640-byte frame, must give the 70
		// bytes the first packet carries after its 12-byte header.
		SpeexLoader speexLoader = new SpeexLoader();
		speexLoader.initEncoder(16000, 0, 0, false, false, false, 0, false, 320, 0);
		byte[] encoded = new byte[70];
		// encode returns an array whose first element is the encoded length.
		assertEquals(70, speexLoader.encode(Arrays.copyOf(sent, 640), 640, encoded)[0]);
		assertArrayEquals(encoded, new CryptoManager().decrypt(payload, new byte[16]));
		// Shows the payload was actually transformed and not sent in the clear.
		assertTrue(!Arrays.equals(encoded, payload));
	}

	@Test
	public void speexEncodedSizeStaysTheFrameSizeAfterRestart() throws Exception
	{
		// Transmit only, at 16 kHz with no encryption.
		start(AudioCodec.SPEEX_AUDIO_CODEC, 16000, 0, 0, false, true);
		assertEquals(70, codecHandler.getEncodedSize());
		recorder.setRecording(true);
		txBuffer.append(tone(16000, 1));
		firstAudioPacket();  // AudioTx runs with its recorder started
		// As NetworkEventHandler on the server's audio settings (2006)
		audioTx.restartAudio(true, codecHandler);
		// The encoded size must still be 70 after restartAudio re-initialises the codec.
		assertEquals(70, codecHandler.getEncodedSize());
	}

	@Test
	public void outOfOrderDuplicateAndCorruptPacketsArePlayedInOrderOnceUntilPacketIdReset() throws Exception
	{
		// Raw PCM at 8 kHz, receive only: one 20 ms frame is 160 samples, or 320 bytes.
		start(AudioCodec.PCM_20MS_CODEC, 8000, 0, 0, true, false);
		audioSocket.send(new byte[] { 1, 0 });  // as the login test packet: tells the server where to send
		// Waiting for the echo guarantees clientAddress is set before sendPacket uses it.
		assertNotNull(serverReceived.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS));
		// Sends 1, 3 early, 2, a duplicate 2, a late duplicate 1, 4, then 5 with a bad CRC
		// (negative id), then 6 to 10; the expected playback is 1, 2, 3, 4, 6, 7, 8, 9, 10.
		for (int id : new int[] { 1, 3, 2, 2, 1, 4, -5, 6, 7, 8, 9, 10 })
		{
			sendPacket((short) Math.abs(id), id < 0);
		}
		// Waits for those nine frames (2880 bytes) so they are played before the id reset.
		player.waitFor(9 * 320);
		// The server restarts its packet ids: 1 is played again
		audioRx.prepareForPacketIdReset(codecHandler);
		sendPacket((short) 1, false);
		server.send(new DatagramPacket(new byte[] { 0, 0 }, 2, clientAddress));  // audio stopped
		// waitFor returns everything played so far, so this holds the nine earlier frames plus the
		// new one: 3200 bytes in all.
		byte[] played = player.waitFor(10 * 320);
		// Each frame is filled with its id, so the first byte of each 320-byte frame names it.
		byte[] ids = new byte[played.length / 320];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = played[i * 320];
		}
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 6, 7, 8, 9, 10, 1 }, ids);
		// Only the corrupt packet 5 counts as lost; the duplicates do not.
		assertEquals(1, stats.getUiCumulativeReceivePacketsLost());
	}

	/** One PCM frame filled with its id, with a right or a wrong CRC */
	private void sendPacket(short id, boolean badCrc) throws Exception
	{
		// Every byte is the id, and ids up to 10 fit in a byte.
		byte[] frame = new byte[320];
		Arrays.fill(frame, (byte) id);
		CopyOnWriteArrayList<byte[]> frames = new CopyOnWriteArrayList<>();
		frames.add(frame);
		AudioPacket packet = new AudioPacket((short) 0, 0, id, (short) 1, frames);
		// The CRC16 is computed from seed 0 over the packet as serialized before setCRC; adding 1
		// makes it mismatch. The packet is then serialized again with that CRC.
		packet.setCRC((short) (CRC16.computeCRC16(0, packet.toByteArray()) + (badCrc ? 1 : 0)));
		byte[] data = packet.toByteArray();
		// Goes to the address the echo thread last saw, so the client must have sent first.
		server.send(new DatagramPacket(data, data.length, clientAddress));
	}

	@Test
	public void quietPcmFrameIsNotTakenForSpeech() throws Exception
	{
		// Silence suppression of 1000 ms, transmit only.
		start(AudioCodec.PCM_20MS_CODEC, 8000, 0, 1000, false, true);
		// Small negative samples (-1, -2): silence, so the suppression sends "audio stopped", not the frame
		ByteBuffer quiet = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
		// 160 samples alternating -1 and -2 fill one 320-byte frame at 8 kHz.
		for (int i = 0; i < 160; i++)
		{
			quiet.putShort((short) -(1 + i % 2));
		}
		recorder.setRecording(true);
		txBuffer.append(quiet.array());
		byte[] first;
		do
		{
			first = serverReceived.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		}
		while (first != null && first.length == 1);  // keep alive
		// A timeout gives null and ends the loop, so this catches a missing reply.
		assertNotNull(first);
		assertEquals("audio stopped message", 2, first.length);
		// A tone is speech and is sent
		txBuffer.append(tone(8000, 1));
		// 332 bytes: a 12-byte header plus one 320-byte raw PCM frame of the tone.
		assertEquals(8 + 4 + 320, firstAudioPacket().length);
	}

	/**
	 * Polls until a datagram of at least 12 bytes arrives, skipping shorter control messages, and
	 * fails if any poll times out. It returns the copy the echo thread stored.
	 */
	private byte[] firstAudioPacket() throws Exception
	{
		byte[] p;
		do
		{
			p = serverReceived.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
			assertNotNull("no audio packet", p);
		}
		while (p.length < 12);
		return p;
	}

	/** Player that keeps what it plays */
	private static class RecordingPlayer extends AbstractAudioPlayer
	{
		/**
		 * Written by the player thread and read by waitFor; its own monitor guards both and
		 * carries the wakeups.
		 */
		private final ByteArrayOutputStream played = new ByteArrayOutputStream();

		RecordingPlayer(BufferQueue sharedBuffer)
		{
			super(sharedBuffer, null, true);
		}

		@Override
		public void run()
		{
			while (!stopThread)
			{
				// The frame size comes from the codec handler that openAndStartAudioPlayback
				// stored.
				byte[] frame = new byte[codecHandler.getFrameSizeDecoder()];
				// Only whole frames are read; otherwise the loop sleeps 1 ms and checks again.
				if (!pausedForBuffering && sharedBuffer.getCount() >= frame.length)
				{
					sharedBuffer.read(frame);
					synchronized (played)
					{
						played.write(frame, 0, frame.length);
						// Wakes any waitFor blocked on this stream.
						played.notifyAll();
					}
				}
				else
				{
					try { Thread.sleep(1); } catch (InterruptedException e) { return; }
				}
			}
		}

		byte[] waitFor(int length) throws InterruptedException
		{
			long end = System.currentTimeMillis() + TIMEOUT_MS;
			synchronized (played)
			{
				// wait(100) bounds each sleep, so the deadline is checked again even without a
				// notify.
				while (played.size() < length && System.currentTimeMillis() < end)
				{
					played.wait(100);
				}
				return played.toByteArray();
			}
		}

		@Override
		public void openAndStartAudioPlayback(CodecHandler aCodec)
		{
			// Only keeps the handler for its frame size; no real audio line is opened.
			codecHandler = aCodec;
		}

		@Override protected void log(String message) { }
		@Override public void closeAudioPlayback() { }
		@Override public void cleanLine() { }
		@Override public void setVolume(float level) { }
	}

	/** The test writes the "recorded" audio into the shared buffer itself */
	private static class IdleRecorder extends AbstractAudioRecorder
	{
		IdleRecorder(BufferQueue sharedBuffer)
		{
			super(null, sharedBuffer);
		}

		@Override
		public void run()
		{
			// Idles until stopped; the audio it would record is appended to the shared buffer by
			// the tests.
			while (!stopThread)
			{
				try { Thread.sleep(1); } catch (InterruptedException e) { return; }
			}
		}

		@Override public void closeAudioRecording() { }
		@Override protected void openAndStartAudioRecording() { }
		@Override protected void log(String message) { }
	}
}
