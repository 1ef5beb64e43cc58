/*
 * Checks how the control panel's selectors look and what they make a StandInServer record. It also
 * holds the shared settings and touch helpers that AudioJobsTest imports. Each test starts a
 * server from SETTINGS and opens alice's panel through openPanel with a chosen page size. It then
 * drives the selectors with synthetic taps, holds and swipes, and waits through waitForTalk and
 * waitForListen until the server's talk and listen sets for alice match what is expected. Other
 * users are played by Peer, which speaks the message protocol over a plain socket. Tests push
 * changes from the server side and poll the grid items until the new names, images and colours
 * appear.
 */
package com.lorlelio.vcom.android.controlpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlelio.vcom.android.AppTestSupport;
import com.lorlelio.vcom.android.ControlPanelActivity;
import com.lorlelio.vcom.android.Login;
import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.messaging.structures.requests.LoginRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** The control panel's selector jobs (issue 9, jobs 1-3 and 6-8) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SelectorJobsTest
{
	/** Alice's panel: Bob, the party line (talk/listen), Carol (talk) and a call notification window. */
	static final String SETTINGS = "port=0\naudioPort=0\n"
			+ "label.101=client,1,Alice\nlabel.102=client,2,Bob\nlabel.103=client,3,Carol\nlabel.201=partyline,1,Production\n"
			+ "user.alice=alice,101\nuser.bob=bob,102\nuser.carol=carol,103\n"
			+ "selectors.alice=102:TALK_LISTEN 103:TALK 201:TALK_LISTEN CALL_NOTIFICATION\n"
			+ "selectors.bob=101:TALK_LISTEN\n"
			+ "options.alice=showVoiceActivity\n"
			+ "audio=PCM 8000 none\n";

	/**
	 * These are the label ids from SETTINGS. The call notification window is found as item(-1).
	 */
	static final short ALICE = 101, BOB = 102, CAROL = 103, PARTY_LINE = 201;
	/** Where a touch lands across a talk/listen selector: right half talk, left half listen. */
	static final float TALK_HALF = 0.75f, LISTEN_HALF = 0.25f;

	private StandInServer server;
	private Peer peer;

	@After
	public void tearDown() throws Exception
	{
		// Either field may be null when a test did not create it.
		if (peer != null)
			peer.close();
		if (server != null)
			AppTestSupport.stop(server);
	}

	@Test(timeout = 90000)
	public void selectorPagesShowNamesAndOnlineStateAndFollowArrowsDotsAndSwipes() throws Exception
	{
		server = AppTestSupport.startServer(SETTINGS);
		// Four columns are asked for and two fit: each page of two starts with its call notification window.
		ActivityController<ControlPanelActivity> controller = openPanel(server, "alice", 1, 4);
		ControlPanelActivity panel = controller.get();
		List<SelectorGridItem> items = ControlPanelFragment.mSelectorGridItemList;
		assertEquals(2, ControlPanelFragment.inst.mNumRowsPerPage * ControlPanelFragment.inst.mNumColumnsPerPage);
		// Steps through the flat item list one page at a time: the items at 0, 2 and 4 must each
		// be a call notification window.
		for (int i = 0; i < items.size(); i += 2)
			assertTrue("a window on page " + i / 2, items.get(i).getSelectorDescriptor().isCallNotification());

		assertEquals("Bob", name(item(BOB)));
		assertEquals("Carol", name(item(CAROL)));
		assertEquals("Production", name(item(PARTY_LINE)));
		// Bob has no session yet, so his selector shows the disabled image.
		assertTrue("Bob is offline", disabled(item(BOB)));
		assertFalse("a party line is always online", disabled(item(PARTY_LINE)));

		LinearLayout dots = (LinearLayout) panel.findViewById(R.id.pagerDots);
		// Three labels, each on its own page after a window, give three pages and so three dots.
		assertEquals(3, dots.getChildCount());
		ControlPanelViewPager pager = (ControlPanelViewPager) panel.findViewById(R.id.pager);
		panel.findViewById(R.id.bottomButtonRight).performClick();
		assertEquals(1, pager.getCurrentItem());
		dots.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		panel.findViewById(R.id.bottomButtonLeft).performClick();
		assertEquals(1, pager.getCurrentItem());
		// Lets the arrow's scroll finish, so that the swipe starts from a page at rest.
		settle(pager);
		swipeLeft(pager);
		assertEquals(2, pager.getCurrentItem());

		// Swiping switched off in the settings, back on the panel
		PreferenceManager.getDefaultSharedPreferences(panel).edit().putBoolean(panel.getString(R.string.pref_enable_page_swiping), false).commit();
		// Pausing and resuming makes the panel apply the changed preference.
		controller.pause().resume();
		AppTestSupport.idleFor(300);
		pager.setCurrentItem(1);
		settle(pager);
		swipeLeft(pager);
		// With swiping off, the same swipe leaves the pager on page 1.
		assertEquals(1, pager.getCurrentItem());

		peer = new Peer(server, "bob");
		// When a Peer logs in as bob his selector turns online. Closing its socket takes him
		// offline again.
		AppTestSupport.waitFor("Bob shown online", 5000, () -> !disabled(item(BOB)));
		peer.close();
		AppTestSupport.waitFor("Bob shown offline", 5000, () -> disabled(item(BOB)));
	}

	@Test(timeout = 90000)
	public void aTapLatchesTalkAHoldIsMomentaryAndTheMicrophoneSendsWhileAnyTalkIsOn() throws Exception
	{
		server = AppTestSupport.startServer(SETTINGS);
		peer = new Peer(server, "carol");
		openPanel(server, "alice", 3, 2);
		AppTestSupport.waitFor("Carol shown online", 5000, () -> !disabled(item(CAROL)));

		tap(item(PARTY_LINE), TALK_HALF);
		tap(item(CAROL), TALK_HALF);
		// Each tap latches its selector's talk, so after two taps the server's set must hold both
		// labels.
		waitForTalk(PARTY_LINE, CAROL);
		assertTrue("audio is sent", audioSent());
		tap(item(PARTY_LINE), TALK_HALF);
		waitForTalk(CAROL);
		// One talk still on is enough to keep the microphone sending.
		assertTrue("audio is sent while Carol's talk is on", audioSent());
		tap(item(CAROL), TALK_HALF);
		waitForTalk();
		// Sending stops only when the last talk goes off.
		assertFalse("no audio after the last talk", audioSent());

		// Held for 700 ms: talk is on only while the selector is held, and it drops on release
		// without a second tap.
		hold(item(PARTY_LINE), TALK_HALF, 700, () -> {
			waitForTalk(PARTY_LINE);
			assertTrue("audio is sent while held", audioSent());
		});
		waitForTalk();
		assertFalse(audioSent());
	}

	@Test(timeout = 90000)
	public void aTapTogglesListenAndTheCentreZoneSwitchesTalkAndListenTogether() throws Exception
	{
		server = AppTestSupport.startServer(SETTINGS);
		openPanel(server, "alice", 3, 2);

		tap(item(PARTY_LINE), LISTEN_HALF);
		waitForListen(PARTY_LINE);
		// An empty talk set shows that the listen half did not switch talk on as well.
		waitForTalk();
		tap(item(PARTY_LINE), LISTEN_HALF);
		waitForListen();

		// With the centre zone: left third listen, centre both, right third talk
		server.setClientOptions("alice", clientOptions(0, true));
		// The options arrive asynchronously, so the wait reads the flag from the client's
		// configuration data.
		AppTestSupport.waitFor("the centre zone", 5000, () -> Login.getAndroidClient().getConfigurationData().getClientOptions().isSplitSelectorCenterZone());
		// 0.4 lies in the centre third, between 1/3 and 2/3, and switches both on. 0.3 then
		// switches only listen off, and 0.7 switches only talk off.
		tap(item(PARTY_LINE), 0.4f);
		waitForTalk(PARTY_LINE);
		waitForListen(PARTY_LINE);
		tap(item(PARTY_LINE), 0.3f);
		waitForListen();
		waitForTalk(PARTY_LINE);
		tap(item(PARTY_LINE), 0.7f);
		waitForTalk();
		// Holding the centre holds both talk and listen, and both drop on release.
		hold(item(PARTY_LINE), 0.5f, 700, () -> {
			waitForTalk(PARTY_LINE);
			waitForListen(PARTY_LINE);
		});
		waitForTalk();
		waitForListen();
	}

	@Test(timeout = 120000)
	public void aCallFillsTheCallNotificationWindowIsAnsweredByTalkingAndClearsWhenTheCallerStops() throws Exception
	{
		server = AppTestSupport.startServer(SETTINGS);
		openPanel(server, "alice", 3, 2);
		peer = new Peer(server, "bob");
		// The call notification window carries label id -1.
		SelectorGridItem window = item((short) -1);
		assertTrue("an empty call notification window", disabled(window));

		// Bob switching talk on to alice's label is a call, and it fills the empty window with his
		// name.
		peer.talk(ALICE, true);
		AppTestSupport.waitFor("Bob's call shown", 5000, () -> "Bob".equals(name(window)));
		assertEquals(R.drawable.anim_list_call_notification_talk_modern, image(window));

		// Holding the window's talk half answers the call by talking to Bob, the caller.
		hold(window, TALK_HALF, 700, () -> waitForTalk(BOB));
		waitForTalk();

		peer.talk(ALICE, false);
		// runClockUntil moves the looper forward with real time, allowing up to 20 s for the
		// window to clear.
		runClockUntil("the window cleared", 20000, () -> disabled(window));
	}

	@Test(timeout = 90000)
	public void talkTurnedOnSoonAfterACallEndsStaysShownOn() throws Exception
	{
		server = AppTestSupport.startServer(SETTINGS);
		peer = new Peer(server, "carol");
		openPanel(server, "alice", 3, 2);
		AppTestSupport.waitFor("Carol shown online", 5000, () -> !disabled(item(CAROL)));
		peer.talk(ALICE, true);
		// Carol has her own selector, and the call image appears on it.
		AppTestSupport.waitFor("Carol's call shown", 5000, () -> image(item(CAROL)) == R.drawable.anim_list_call_notification_talk_modern);
		peer.talk(ALICE, false);
		AppTestSupport.waitFor("Carol's call ended", 5000, () -> !item(CAROL).getSelectorDescriptor().isCallNotificationActive());
		// A short pause comes after the call ends and before talk is switched on.
		AppTestSupport.idleFor(300);

		tap(item(CAROL), TALK_HALF);
		waitForTalk(CAROL);
		// the 20 s for which the ended call's image is kept pass
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		// Once the ended call's image time has passed, the selector must show active talk and not
		// go back to the call image.
		assertEquals(R.drawable.btn_modernselector_talk_active, image(item(CAROL)));
	}

	@Test(timeout = 90000)
	public void assignmentsLabelNamesAndColoursPushedWhileLoggedInAreShown() throws Exception
	{
		server = AppTestSupport.startServer(SETTINGS);
		ControlPanelActivity panel = openPanel(server, "alice", 3, 2).get();

		// Carol is dropped and Bob becomes listen-only, so the list shrinks to three items.
		// isAttachedToWindow waits until the rebuilt views are on screen.
		server.setAssignments("alice", "201:TALK_LISTEN 102:LISTEN");
		AppTestSupport.waitFor("the new assignments", 5000, () -> ControlPanelFragment.mSelectorGridItemList.size() == 3
				&& item(PARTY_LINE).isAttachedToWindow() && item(BOB).isAttachedToWindow());
		assertEquals(SelectorType.LISTEN, item(BOB).getSelectorType());

		server.renameLabel(PARTY_LINE, "Stage");
		AppTestSupport.waitFor("the new name", 5000, () -> "Stage".equals(name(item(PARTY_LINE))));

		// The colours are 0x00bbggrr, so 0x00FF0000 for the bottom border is blue and shows as
		// 0xFF0000FF. Likewise 0x000000FF for the text is red and shows as 0xFFFF0000.
		server.setUserInterfaceOptions(userInterfaceOptions(0x00FF0000, 0x000000FF));
		AppTestSupport.waitFor("the new colours", 5000, () -> ((ColorDrawable) panel.findViewById(R.id.layoutBottomBar).getBackground()).getColor() == 0xFF0000FF
				&& ((TextView) item(PARTY_LINE).findViewById(R.id.textViewSelectorName)).getCurrentTextColor() == 0xFFFF0000);
	}

	@Test(timeout = 90000)
	public void talkAndListenRestoredByTheServerTurnOnAndAreSentBack() throws Exception
	{
		// The extra options tell the server to hand back the last session's talks and listens at
		// login.
		server = AppTestSupport.startServer(SETTINGS + "options.alice=showVoiceActivity restoreTalks restoreListens\n");
		// Alice's last session talked and listened to the party line
		Peer last = new Peer(server, "alice");
		last.talk(PARTY_LINE, true);
		last.listen(PARTY_LINE, true);
		AppTestSupport.waitFor("the last session's state", 5000, () -> server.talkLabels("alice").contains(PARTY_LINE)
				&& server.listenLabels("alice").contains(PARTY_LINE));
		last.close();
		// The earlier session must be gone before the app logs in as alice.
		AppTestSupport.waitFor("the last session's end", 5000, () -> !server.isLoggedIn("alice"));

		openPanel(server, "alice", 3, 2);

		waitForTalk(PARTY_LINE);
		waitForListen(PARTY_LINE);
		assertEquals(R.drawable.btn_modernselector_talklisten_bothactive, image(item(PARTY_LINE)));
		// A restored talk starts the microphone just as a tapped one does.
		assertTrue("audio is sent", audioSent());
	}

	@Test(timeout = 90000)
	public void wholeStateRestoreSkipsTheCallNotificationWindow() throws Exception
	{
		server = AppTestSupport.startServer(SETTINGS);
		openPanel(server, "alice", 3, 2);

		// Both sets hold only the party line. The restore must reach the server even though the
		// grid contains a call notification window.
		server.restoreStates("alice", labels(PARTY_LINE), labels(PARTY_LINE));

		waitForTalk(PARTY_LINE);
		waitForListen(PARTY_LINE);
	}

	@Test(timeout = 90000)
	public void theMicrophoneStopsWhenTheLastTalkGoesOffline() throws Exception
	{
		server = AppTestSupport.startServer(SETTINGS);
		peer = new Peer(server, "carol");
		openPanel(server, "alice", 3, 2);
		AppTestSupport.waitFor("Carol shown online", 5000, () -> !disabled(item(CAROL)));
		tap(item(CAROL), TALK_HALF);
		waitForTalk(CAROL);
		assertTrue("audio is sent", audioSent());

		// Closing Carol's socket takes her offline. That must switch off alice's talk to her and
		// stop the microphone.
		peer.close();
		AppTestSupport.waitFor("Carol shown offline", 5000, () -> disabled(item(CAROL)));
		waitForTalk();
		assertFalse("no audio after the last talk", audioSent());
	}

	// ---- Driving the panel ----

	/** Logs in with the given page size (rows x columns) and waits for the selector pages. */
	static ActivityController<ControlPanelActivity> openPanel(StandInServer server, String user, int rows, int columns) throws Exception
	{
		// Rows and columns are written before the login so that the first layout uses them. The
		// wait also needs a non-empty item list, not just the adapter.
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(context.getString(R.string.pref_ui_rows), rows)
				.putInt(context.getString(R.string.pref_ui_columns), columns).commit();
		ActivityController<ControlPanelActivity> panel = AppTestSupport.loginToControlPanel(server, user, user);
		AppTestSupport.waitFor("the selector pages", 5000, () -> ControlPanelFragment.inst.mSelectorPagerAdapter != null
				&& ControlPanelFragment.mSelectorGridItemList != null && !ControlPanelFragment.mSelectorGridItemList.isEmpty());
		return panel;
	}

	/** Waits until the server has the user talking to exactly these labels. */
	void waitForTalk(short... labelIds) throws InterruptedException
	{
		// Set equality ignores order and requires an exact match, so calling with no ids waits
		// until no talk is on at all.
		Set<Short> expected = labels(labelIds);
		AppTestSupport.waitFor("talk to " + expected, 5000, () -> server.talkLabels("alice").equals(expected));
	}

	void waitForListen(short... labelIds) throws InterruptedException
	{
		Set<Short> expected = labels(labelIds);
		AppTestSupport.waitFor("listen to " + expected, 5000, () -> server.listenLabels("alice").equals(expected));
	}

	static Set<Short> labels(short... labelIds)
	{
		Set<Short> set = new HashSet<Short>();
		for (short id : labelIds)
			set.add(id);
		return set;
	}

	/** Whether audio packets from the user reach the server within 400 ms. */
	static boolean audioSent(StandInServer server, String user) throws InterruptedException
	{
		// Only the first counter is compared, and a single packet during the window counts as
		// sent.
		int before = server.audioCounters(user)[0];
		AppTestSupport.idleFor(400);
		return server.audioCounters(user)[0] > before;
	}

	boolean audioSent() throws InterruptedException
	{
		return audioSent(server, "alice");
	}

	/** Runs the main looper with its clock following real time, as on a device, until the condition holds. */
	static void runClockUntil(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException
	{
		// last holds the time of the previous pass, so each pass moves the looper forward by the
		// real time that has passed. For example, if 25 ms went by since the last check, 25 ms of
		// tasks run.
		long start = System.currentTimeMillis(), last = start;
		while (!condition.getAsBoolean())
		{
			long now = System.currentTimeMillis();
			// The timeout is checked before each step, so a condition that never holds fails after
			// timeoutMillis.
			assertTrue("timed out waiting for " + what, now - start < timeoutMillis);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			Thread.sleep(20);
		}
	}

	/** Lets the pager's page scroll finish, as the frames drawn on a device would. */
	static void settle(ControlPanelViewPager pager)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// computeScroll applies the scroller's final position, which the device's drawing would
		// otherwise do.
		pager.computeScroll();
	}

	/** A 26-byte CLIENT_OPTIONS record: voice activity shown, detection time, centre zone. */
	static byte[] clientOptions(int voiceActivityDetectionMs, boolean splitCentreZone)
	{
		// Every byte not set below stays 0. The (byte) cast wraps values above 255: 300 becomes
		// 44.
		byte[] options = new byte[26];
		options[1] = (byte) voiceActivityDetectionMs;
		options[2] = 0x01;
		options[6] = (byte) (splitCentreZone ? 0x01 : 0);
		return options;
	}

	/** A 128-byte USER_INTERFACE_OPTIONS record with the given bottom border and selector text colours (0x00bbggrr). */
	static byte[] userInterfaceOptions(int bottomBorder, int normalText)
	{
		// The record is little-endian. The values written fill the first 40 bytes, and the rest
		// stay 0.
		ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x00400000).putInt(bottomBorder).putInt(0).putShort((short) 0).putShort((short) 0);
		b.putInt(normalText).putInt(0).putInt(0x01000000).putInt(0x00FFFFFF).putInt(0x00AAAAAA).putInt(0);
		return b.array();
	}

	/** The grid item showing the label. */
	static SelectorGridItem item(short labelId)
	{
		// Returns the first match, so if a label is on two selectors, the earlier item is
		// returned.
		for (SelectorGridItem item : ControlPanelFragment.mSelectorGridItemList)
			if (item.getSelectorDescriptor().labelId == labelId)
				return item;
		throw new AssertionError("no selector for label " + labelId);
	}

	static String name(SelectorGridItem item)
	{
		return ((TextView) item.findViewById(R.id.textViewSelectorName)).getText().toString();
	}

	/** Drawable resource the selector image shows. */
	static int image(SelectorGridItem item)
	{
		ImageView image = (ImageView) item.findViewById(R.id.imgViewSelector);
		// Robolectric records which resource a drawable was created from, so images are compared
		// by resource id.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	static boolean disabled(SelectorGridItem item)
	{
		return image(item) == R.drawable.btn_modernselector_disabled;
	}

	/** A touch on the selector at the given fraction of its width (left half listen, right half talk). */
	static void touch(SelectorGridItem item, int action, float xFraction, long downTime)
	{
		View image = item.findViewById(R.id.imgViewSelector);
		// y is the image's vertical middle. The down and the up of one touch share downTime, so
		// they form a single gesture.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, image.getWidth() * xFraction, image.getHeight() / 2f, 0);
		image.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A quick tap: down and up at once. */
	static void tap(SelectorGridItem item, float xFraction) throws InterruptedException
	{
		long down = SystemClock.uptimeMillis();
		touch(item, MotionEvent.ACTION_DOWN, xFraction, down);
		touch(item, MotionEvent.ACTION_UP, xFraction, down);
		// 300 ms of idling lets the app act on the tap and send its request.
		AppTestSupport.idleFor(300);
	}

	/**
	 * Works like Runnable but may throw, so waits and assertions can run inside hold.
	 */
	interface Check
	{
		void run() throws Exception;
	}

	/** Press, hold for the given time, check while still held, and release. */
	static void hold(SelectorGridItem item, float xFraction, long millis, Check whileHeld) throws Exception
	{
		long down = SystemClock.uptimeMillis();
		touch(item, MotionEvent.ACTION_DOWN, xFraction, down);
		AppTestSupport.idleFor(millis);
		whileHeld.run();
		// The up reuses the down time, which ends the same gesture after the check.
		touch(item, MotionEvent.ACTION_UP, xFraction, down);
		AppTestSupport.idleFor(300);
	}

	/** A swipe from right to left across the bottom of the pager, below the selectors. */
	static void swipeLeft(View pager) throws InterruptedException
	{
		long down = SystemClock.uptimeMillis();
		// y is 5 px above the pager's bottom edge.
		float y = pager.getHeight() - 5, width = pager.getWidth();
		// These are fractions of the width, 20 ms apart: from 90% to 10% in 100 ms.
		float[] xs = { 0.9f, 0.85f, 0.7f, 0.5f, 0.3f, 0.1f };
		for (int i = 0; i < xs.length; i++)
		{
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, xs[i] * width, y, 0);
			pager.dispatchTouchEvent(event);
			event.recycle();
		}
		// The up comes 20 ms after the last move and lands at the same 10%.
		MotionEvent up = MotionEvent.obtain(down, down + 20 * xs.length, MotionEvent.ACTION_UP, 0.1f * width, y, 0);
		pager.dispatchTouchEvent(up);
		up.recycle();
		AppTestSupport.idleFor(100);
	}

	/** Another user's panel on a bare socket: logs in, talks, listens, reports and receives voice activity. */
	static final class Peer implements AutoCloseable
	{
		private final Socket socket;
		/** Voice activity indications received, as "labelId on|off". */
		final List<String> voiceActivity = new CopyOnWriteArrayList<String>();

		Peer(StandInServer server, String user) throws Exception
		{
			// Connects to the server's main port and logs in with the user name as the password,
			// as the users are set up in SETTINGS.
			socket = new Socket("127.0.0.1", server.getPort());
			LoginRequest login = new LoginRequest();
			login.setUserName(user);
			login.setUserPassword(user);
			send(NetworkMessageID.CLIENT_LOGIN_REQUEST, login.toByteArray());
			// A daemon thread drains the socket and keeps only the voice activity indications. A
			// read that fails with an IOException, such as after close, ends the thread.
			Thread drain = new Thread(() -> {
				try
				{
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true)
					{
						byte[] head = new byte[8];
						in.readFully(head);
						// The 8-byte header holds the whole message length as a little-endian int
						// at offset 4. The array starts with the header, and the rest is read
						// after it. A length of 20, for example, means 12 more bytes.
						byte[] message = Arrays.copyOf(head, ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
						in.readFully(message, 8, message.length - 8);
						MessageStructure_v3 m = new MessageStructure_v3(false, message);
						if (m.getMessageId() == NetworkMessageID.CLIENT_VOICE_ACTIVITY_INDICATION)
						{
							ByteBuffer data = ByteBuffer.wrap(m.getMessageData()).order(ByteOrder.LITTLE_ENDIAN);
							// The payload is a little-endian short label id followed by one byte
							// that is non-zero for on, so 101 and 1 give "101 on".
							voiceActivity.add(data.getShort() + (data.get() != 0 ? " on" : " off"));
						}
					}
				}
				catch (IOException e)
				{
					// closed
				}
			});
			drain.setDaemon(true);
			drain.start();
			// The constructor returns only once the server lists the user as logged in. Otherwise
			// the wait fails after 5 s.
			AppTestSupport.waitFor(user + " logged in", 5000, () -> server.isLoggedIn(user));
		}

		void send(NetworkMessageID id, byte[] data) throws IOException
		{
			// Each message is wrapped with its id, a zero short and a zero int, then written in
			// one call.
			socket.getOutputStream().write(new MessageStructure_v3(id, (short) 0, 0, data).toByteBuffer());
		}

		void talk(short labelId, boolean on) throws IOException
		{
			// The short label id is sent as a 4-byte little-endian int.
			send(on ? NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_ON : NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_OFF,
					ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(labelId).array());
		}

		void listen(short labelId, boolean on) throws IOException
		{
			send(on ? NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_ON : NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_OFF,
					ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(labelId).array());
		}

		void voice(boolean on) throws IOException
		{
			// The payload is a single byte: 1 while speaking, 0 for silence.
			send(NetworkMessageID.CLIENT_VOICE_ACTIVITY_DETECTION, new byte[] { (byte) (on ? 1 : 0) });
		}

		@Override
		public void close() throws IOException
		{
			// Closing the socket also ends the drain thread's read. The tests then see the user
			// shown offline.
			socket.close();
		}
	}
}
