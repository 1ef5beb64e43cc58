/*
 * Checks the control panel's audio with Robolectric. A listener on ShadowAudioTrack records every
 * frame the app writes to its AudioTrack, and AppTestSupport's shared microphone supplies the
 * frames the app records. Most tests log alice in through SelectorJobsTest.openPanel and tap the
 * talk and listen halves of the party line. They then check what was played, or what the server
 * counted as sent. Voice activity is observed through a Peer logged in as bob. The last test runs
 * an AudioRecorder on a thread of its own, without any panel.
 */
package com.lorlelio.vcom.android.controlpanel;

import static com.lorlelio.vcom.android.controlpanel.SelectorJobsTest.ALICE;
import static com.lorlelio.vcom.android.controlpanel.SelectorJobsTest.BOB;
import static com.lorlelio.vcom.android.controlpanel.SelectorJobsTest.LISTEN_HALF;
import static com.lorlelio.vcom.android.controlpanel.SelectorJobsTest.PARTY_LINE;
import static com.lorlelio.vcom.android.controlpanel.SelectorJobsTest.TALK_HALF;
import static com.lorlelio.vcom.android.controlpanel.SelectorJobsTest.audioSent;
import static com.lorlelio.vcom.android.controlpanel.SelectorJobsTest.item;
import static com.lorlelio.vcom.android.controlpanel.SelectorJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.View;
import android.widget.TextView;

import com.lorlelio.vcom.android.AppTestSupport;
import com.lorlelio.vcom.android.ControlPanelActivity;
import com.lorlelio.vcom.android.R;
import com.lorlelio.vcom.android.AppTestSupport.Microphone;
import com.lorlelio.vcom.android.audio.AudioRecorder;
import com.lorlelio.vcom.android.controlpanel.SelectorJobsTest.Peer;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.types.LorlelioDefines.AudioCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;

/** The control panel's audio jobs (issue 9, jobs 4, 5 and 9) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest
{
	/**
	 * This is the shared instance from AppTestSupport. The PCM test builds its expected frame from
	 * its amplitude, and the speech test sets that amplitude to 0 to go silent.
	 */
	private final Microphone microphone = AppTestSupport.MICROPHONE;
	/** What the app's AudioTrack plays, frame by frame. */
	private final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener()
	{
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format)
		{
			// A copy is stored so that a kept frame stays the same even if the array passed in is
			// written again later.
			played.add(data.clone());
		}
	};
	private StandInServer server;
	private Peer peer;

	@Before
	public void setUp()
	{
		// The listener is registered through a static ShadowAudioTrack method, so it is added for
		// each test and removed in tearDown. That keeps one test's frames out of the next test.
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void tearDown() throws Exception
	{
		// Some tests create neither a peer nor a server, so each one is closed only if it exists.
		if (peer != null)
			peer.close();
		if (server != null)
			AppTestSupport.stop(server);
		ShadowAudioTrack.removeAudioDataListener(speaker);
	}

	@Test(timeout = 90000)
	public void ownVoiceThroughAPartyLineIsPlayedWithPcm() throws Exception
	{
		talkAndListenToThePartyLine(SelectorJobsTest.SETTINGS);

		// 320 bytes is 160 samples of 16 bits, which is 20 ms at the 8000 Hz set in SETTINGS. PCM
		// has no loss, so a played frame must match the spoken one byte for byte.
		byte[] spoken = Microphone.frame(320, microphone.amplitude);
		AppTestSupport.waitFor("the frames spoken played back", 5000, () -> played.stream().anyMatch(frame -> Arrays.equals(frame, spoken)));
	}

	@Test(timeout = 90000)
	public void ownVoiceThroughAPartyLineIsPlayedWithSpeex() throws Exception
	{
		// The appended audio line selects Speex at 16000 Hz. Speex is lossy, so frames are matched
		// by size and loudness instead of by bytes. 640 bytes is 320 samples, or 20 ms at 16 kHz,
		// and an RMS above 1000 rules out silence.
		talkAndListenToThePartyLine(SelectorJobsTest.SETTINGS + "audio=SPEEX 16000 none\n");

		AppTestSupport.waitFor("the voice played", 5000, () -> played.stream().anyMatch(frame -> frame.length == 640 && rms(frame) > 1000));
	}

	@Test(timeout = 90000)
	public void ownSpeechIsReportedAndAnotherLabelsSpeechIsShown() throws Exception
	{
		// The appended options line for alice keeps showVoiceActivity and adds a 100 ms detection
		// time.
		server = AppTestSupport.startServer(SelectorJobsTest.SETTINGS + "options.alice=showVoiceActivity voiceActivityMs=100\n");
		peer = new Peer(server, "bob");
		SelectorJobsTest.openPanel(server, "alice", 3, 2);

		tap(item(PARTY_LINE), TALK_HALF);
		// Bob's Peer records each indication the server forwards. Alice's label 101 gives entries
		// such as "101 on".
		AppTestSupport.waitFor("Alice's speech reported", 5000, () -> peer.voiceActivity.contains(ALICE + " on"));
		// A silent microphone must make the app report that the speech has ended.
		microphone.amplitude = 0;
		AppTestSupport.waitFor("Alice's silence reported", 5000, () -> peer.voiceActivity.contains(ALICE + " off"));

		// The stand-in's colours: black on light grey, black on yellow while speaking
		AppTestSupport.waitFor("Bob shown online", 5000, () -> band(BOB) == 0xFFEEEEEE);
		// While bob is only online, the background image stays hidden, so only the band colour
		// shows his state.
		assertEquals(View.INVISIBLE, item(BOB).findViewById(R.id.imgViewSelectorBackground).getVisibility());
		peer.voice(true);
		AppTestSupport.waitFor("Bob's speech shown", 5000, () -> band(BOB) == 0xFFF7F431);
		assertEquals(0xFF000000, ((TextView) item(BOB).findViewById(R.id.textViewSelectorName)).getCurrentTextColor());
		peer.voice(false);
		AppTestSupport.waitFor("Bob's silence shown", 5000, () -> band(BOB) == 0xFFEEEEEE);
	}

	@Test(timeout = 90000)
	public void theMicrophoneItemMutesSendingAndTheSpeakerItemMutesPlaying() throws Exception
	{
		ControlPanelActivity panel = talkAndListenToThePartyLine(SelectorJobsTest.SETTINGS);
		AppTestSupport.waitFor("the voice played", 5000, () -> !played.isEmpty());

		// Each click on the menu item toggles it. audioSent idles for 400 ms and then compares the
		// server's packet counter, so it shows whether sending happened during that window.
		shadowOf(panel).clickMenuItem(R.id.menuItemMicrophone);
		assertFalse("microphone muted", audioSent(server, "alice"));
		shadowOf(panel).clickMenuItem(R.id.menuItemMicrophone);
		assertTrue("microphone on", audioSent(server, "alice"));

		shadowOf(panel).clickMenuItem(R.id.menuItemAudioMute);
		// The first 200 ms lets any frames already under way arrive. Only then is the count taken,
		// and no further frame may arrive in the next 400 ms.
		AppTestSupport.idleFor(200);
		int count = played.size();
		AppTestSupport.idleFor(400);
		assertEquals("speaker muted", count, played.size());
		shadowOf(panel).clickMenuItem(R.id.menuItemAudioMute);
		AppTestSupport.waitFor("playing again", 5000, () -> played.size() > count);
	}

	@Test(timeout = 90000)
	public void aRecorderStoppedBeforeItsThreadRunsEnds() throws Exception
	{
		// A PCM codec at 16000 Hz with 20 ms frames, and a BufferQueue of 50000. Stopping the
		// recorder before its thread starts checks that run returns at once when the flag is
		// already set.
		AudioRecorder recorder = new AudioRecorder(new CodecHandler(AudioCodec.PCM_20MS_CODEC, (short) 16000, CodecHandler.FrameSizeInMs.MS_20), new BufferQueue(50000));
		recorder.setStopped(true);
		Thread thread = new Thread(recorder, "AudioRecord");
		thread.setDaemon(true);
		thread.start();
		// join waits at most 5 s. If the thread is still alive after that, run did not return
		// after the stop.
		thread.join(5000);
		assertFalse("the recorder still runs", thread.isAlive());
	}

	/** Logs Alice in and turns talk and listen on for the party line, which routes her voice back to her. */
	private ControlPanelActivity talkAndListenToThePartyLine(String settings) throws Exception
	{
		server = AppTestSupport.startServer(settings);
		// The panel has 3 rows and 2 columns.
		ControlPanelActivity panel = SelectorJobsTest.openPanel(server, "alice", 3, 2).get();
		tap(item(PARTY_LINE), TALK_HALF);
		tap(item(PARTY_LINE), LISTEN_HALF);
		// The taps only send requests. The server's own label sets confirm that both are on before
		// any frames are checked.
		AppTestSupport.waitFor("talk and listen", 5000, () -> server.talkLabels("alice").contains(PARTY_LINE)
				&& server.listenLabels("alice").contains(PARTY_LINE));
		return panel;
	}

	/** The colour painted behind the selector's name. */
	private static int band(short labelId)
	{
		Drawable band = item(labelId).findViewById(R.id.fixedSizeVisibleSelector).getBackground();
		// Any background that is not a plain colour gives 0, which no expected colour equals.
		return band instanceof ColorDrawable ? ((ColorDrawable) band).getColor() : 0;
	}

	/** Root mean square of 16-bit little-endian PCM. */
	private static double rms(byte[] pcm)
	{
		// ByteBuffer is big-endian by default, so the little-endian sample order has to be set
		// here.
		ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
		double sum = 0;
		// There are two bytes per sample, and a trailing odd byte is ignored. An empty frame gives
		// 0/0, which is NaN, and NaN never passes the check for more than 1000.
		int n = pcm.length / 2;
		for (int i = 0; i < n; i++)
		{
			short s = b.getShort();
			// s * s is computed as an int. Even -32768 squared is 2^30, which fits in an int
			// before it is added to the double.
			sum += s * s;
		}
		return Math.sqrt(sum / n);
	}
}
