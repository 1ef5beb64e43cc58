/*
 * Robolectric tests that drive the SIP deskset page of the control panel against a server started
 * afresh for each test, checking both what the panel shows and what the server records. Each test
 * logs in, opens the page from the options menu and then acts only through view clicks. Calls and
 * hang-ups finish asynchronously, so server effects are polled with AppTestSupport.waitFor, and
 * the row helper waits for list layout before it returns a child. The panel field is set by login,
 * so every view helper must run after it. The nested provider supplies contact data to the one
 * test that enables the contacts tab.
 */
package com.lorlelio.vcom.android.controlpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.lorlelio.vcom.android.AppTestSupport;
import com.lorlelio.vcom.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;
import standin.server.StandInServer.SipState;

/**
 * The deskset (SIP) page, issue 12: each job after a login to the stand-in server with the SIP trunk
 * label 301 ("SIP Line") on a selector and the dial pad function button on.
 */
@RunWith(RobolectricTestRunner.class)
public class SipJobsTest
{
	/**
	 * Label of the SIP trunk that every server query and action in these tests targets.
	 */
	private static final short TRUNK = 301;
	/**
	 * Tab buttons in flipper child order: clicking TABS[i] is expected to show flipper child i,
	 * which the tab-switch loop relies on.
	 */
	private static final int[] TABS = { R.id.tabDial, R.id.tabContacts, R.id.tabHistory, R.id.tabSelectors };

	private StandInServer server;
	private Activity panel;

	@Before
	public void setUp() throws Exception
	{
		// Appends an option line for the login user to the shared settings; the dial pad tests
		// below depend on it.
		server = AppTestSupport.startServer(AppTestSupport.SETTINGS + "options.alice=dialPad\n");
	}

	@After
	public void tearDown() throws Exception
	{
		// Stops the server so the next test's setUp starts from a clean one.
		AppTestSupport.stop(server);
	}

	@Test(timeout = 90000)
	public void theDesksetItemOpensAndClosesThePageAndItsTabsSwitch() throws Exception
	{
		login();
		shadowOf(panel).clickMenuItem(R.id.menuItemDeskset);
		assertTrue(ControlPanelFragment.inst.isDesksetVisible());
		// The page opens on the selectors tab, where the line is chosen.
		assertEquals(SipFragment.TABTYPE.SELECTORS.getValue(), flipper().getDisplayedChild());

		// Nothing here answers the contacts pick, so that tab stays disabled.
		assertFalse(panel.findViewById(R.id.tabContacts).isEnabled());
		// Index 1 (contacts) is skipped because that tab is disabled here; e.g. clicking TABS[2]
		// must show child 2 with only tabHistory checked.
		for (int i : new int[] { 0, 2, 3 })
		{
			panel.findViewById(TABS[i]).performClick();
			assertEquals(i, flipper().getDisplayedChild());
			for (int j = 0; j < TABS.length; j++)
				assertEquals(i == j, ((ToggleButton) panel.findViewById(TABS[j])).isChecked());
		}

		shadowOf(panel).clickMenuItem(R.id.menuItemDeskset);
		assertFalse(ControlPanelFragment.inst.isDesksetVisible());
	}

	@Test(timeout = 90000)
	public void dialledDigitsAreCalledOnTheChosenLineAndPressingAgainHangsUp() throws Exception
	{
		login();
		shadowOf(panel).clickMenuItem(R.id.menuItemDeskset);
		// The selector tab's label names the chosen line, or "none" before one is tapped.
		assertEquals("Line: none", tabText(R.id.tabSelectors));
		chooseLine();
		assertEquals("Line: SIP Line", tabText(R.id.tabSelectors));
		assertTrue(((CheckBox) row(lines(), 0).findViewById(R.id.selectorCheckBox)).isChecked());
		panel.findViewById(R.id.tabDial).performClick();
		// Clears recorded tones so the count below covers only this test's key presses.
		ShadowToneGenerator.reset();

		press("123456789012345678905");	// one digit more than the pad takes
		// 21 presses leave 20 characters, so the pad drops the trailing '5'.
		assertEquals("12345678901234567890", dialled());
		panel.findViewById(R.id.btnSipPadDel).performClick();
		assertEquals("1234567890123456789", dialled());
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		// Still 21 tones: the rejected press plays its tone too, which is why index 20 is DTMF 5.
		assertEquals(21, tones.size());
		assertEquals(ToneGenerator.TONE_DTMF_1, tones.get(0).type());
		assertEquals(ToneGenerator.TONE_DTMF_5, tones.get(20).type());

		panel.findViewById(R.id.btnSipPadMakeCall).performClick();
		// The call is placed asynchronously, so poll until the server reports an outgoing
		// connection on the trunk.
		AppTestSupport.waitFor("the trunk in use", 15000, () -> server.sipState(TRUNK) == SipState.CONNECTED_OUT);
		assertEquals("1234567890123456789", server.lastDialled(TRUNK));
		assertTrue(server.talkLabels("alice").contains(TRUNK));

		// While a call is up, the same button hangs up.
		panel.findViewById(R.id.btnSipPadMakeCall).performClick();
		AppTestSupport.waitFor("the hang-up", 15000, () -> server.sipState(TRUNK) == SipState.IDLE && !server.talkLabels("alice").contains(TRUNK));
		assertEquals("", dialled());
		// After the hang-up the pad is empty and the call button is hidden.
		assertEquals(View.INVISIBLE, panel.findViewById(R.id.btnSipPadMakeCall).getVisibility());

		// * and # are dialled too; a far-end hang-up clears the pad as well.
		press("*72#45");
		// Del removes the final '5', so "*72#45" becomes "*72#4", and * and # reach the server
		// unchanged.
		panel.findViewById(R.id.btnSipPadDel).performClick();
		assertEquals("*72#4", dialled());
		panel.findViewById(R.id.btnSipPadMakeCall).performClick();
		AppTestSupport.waitFor("the trunk in use", 15000, () -> server.sipState(TRUNK) == SipState.CONNECTED_OUT);
		assertEquals("*72#4", server.lastDialled(TRUNK));
		// Hang-up from the server side; the panel has to clear the pad without any click.
		server.hangUp(TRUNK);
		AppTestSupport.waitFor("the pad cleared", 15000, () -> dialled().isEmpty() && !server.talkLabels("alice").contains(TRUNK));
	}

	@Test(timeout = 90000)
	public void anIncomingCallRingsIsAnsweredAndEndsAndTheHistoryNamesIt() throws Exception
	{
		login();
		shadowOf(panel).clickMenuItem(R.id.menuItemDeskset);

		// Answered with the row's button, hung up with it.
		server.ring(TRUNK, "5551234");
		// callerId() is null until the row exists, so the literal goes first to avoid a null
		// dereference.
		AppTestSupport.waitFor("the caller id", 15000, () -> "5551234".equals(callerId()));
		View answer = row(lines(), 0).findViewById(R.id.btnSelectorsAnswerCall);
		assertEquals(View.VISIBLE, answer.getVisibility());
		answer.performClick();
		// The answered state is detected by the row button's background switching to the hang-up
		// drawable.
		AppTestSupport.waitFor("the answer", 15000, () -> answerButtonShows(R.drawable.dialpad_hangup));
		assertEquals(SipState.CONNECTED_IN, server.sipState(TRUNK));
		// Moves the main looper's clock 1.5 s forward while the call is up, running any tasks
		// posted on it that fall due.
		advance(1500);
		row(lines(), 0).findViewById(R.id.btnSelectorsAnswerCall).performClick();
		AppTestSupport.waitFor("the hang-up", 15000, () -> server.sipState(TRUNK) == SipState.IDLE);

		// Answered by tapping the row; the far end hangs up.
		AppTestSupport.waitFor("the line free", 15000, () -> "".equals(callerId()));
		// The second ring waits until the first call's caller id has cleared, so the row is not
		// still showing it.
		server.ring(TRUNK, "5552345");
		AppTestSupport.waitFor("the caller id", 15000, () -> "5552345".equals(callerId()));
		// Tapping the row itself answers, with no click on the answer button.
		lines().performItemClick(row(lines(), 0), 0, 0);
		AppTestSupport.waitFor("the answer", 15000, () -> answerButtonShows(R.drawable.dialpad_hangup));
		assertEquals(SipState.CONNECTED_IN, server.sipState(TRUNK));
		advance(1500);
		server.hangUp(TRUNK);
		AppTestSupport.waitFor("the line cleared", 15000, () -> "".equals(callerId()) && !server.talkLabels("alice").contains(TRUNK));

		// Not answered.
		server.ring(TRUNK, "5553456");
		AppTestSupport.waitFor("the caller id", 15000, () -> "5553456".equals(callerId()));
		server.hangUp(TRUNK);
		AppTestSupport.waitFor("the line cleared", 15000, () -> "".equals(callerId()));
		// Lets delayed main-looper work run after the missed call, before the history is read.
		advance(1500);

		panel.findViewById(R.id.tabHistory).performClick();
		ListView history = panel.findViewById(R.id.history_list_view);
		// Two answered calls and one unanswered one give three rows.
		AppTestSupport.waitFor("the history", 15000, () -> history.getChildCount() == 3);
		List<String> entries = new ArrayList<String>();
		// Rows are joined as "number type" and checked with contains, so this test does not depend
		// on their order.
		for (int i = 0; i < 3; i++)
			entries.add(text(row(history, i), R.id.numberTextView) + " " + text(row(history, i), R.id.typeTextView));
		assertTrue(entries.toString(), entries.contains("5551234 IN"));
		assertTrue(entries.toString(), entries.contains("5552345 IN"));
		assertTrue(entries.toString(), entries.contains("5553456 MISSED"));
	}

	@Test(timeout = 90000)
	public void theHistoryListsNewestFirstAndATapRedials() throws Exception
	{
		login();
		shadowOf(panel).clickMenuItem(R.id.menuItemDeskset);
		chooseLine();
		panel.findViewById(R.id.tabDial).performClick();
		call("5550100");
		AppTestSupport.idleFor(1100);	// the dates count whole seconds of the wall clock
		call("5550123");

		panel.findViewById(R.id.tabHistory).performClick();
		ListView history = panel.findViewById(R.id.history_list_view);
		AppTestSupport.waitFor("the history", 15000, () -> history.getChildCount() == 2);
		// Dates in the yyyy-MM-dd HH:mm:ss form sort as strings in time order, so newest > oldest
		// holds only if the two calls fall in different seconds.
		String newest = text(row(history, 0), R.id.dateTextView), oldest = text(row(history, 1), R.id.dateTextView);
		// normalizeNumber strips any formatting the list adds before the digits are compared.
		assertEquals("5550123", PhoneNumberUtils.normalizeNumber(text(row(history, 0), R.id.numberTextView)));
		assertEquals("OUT", text(row(history, 0), R.id.typeTextView));
		assertTrue(newest.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && newest.compareTo(oldest) > 0);

		// Tapping the older row redials 5550100 and switches to the dial tab.
		history.performItemClick(row(history, 1), 1, 0);
		AppTestSupport.waitFor("the redial", 15000, () -> server.sipState(TRUNK) == SipState.CONNECTED_OUT);
		assertEquals("5550100", server.lastDialled(TRUNK));
		assertEquals(SipFragment.TABTYPE.DIAL.getValue(), flipper().getDisplayedChild());

		// A deleted log stays empty when the history is read again.
		sipFragment().deleteCallLog();
		// Reselecting the tab reads the log again, which must come back empty after deleteCallLog.
		panel.findViewById(R.id.tabHistory).performClick();
		assertEquals(0, history.getAdapter().getCount());
	}

	@Test(timeout = 90000)
	public void contactsListNamesShowDetailsAndCallFromAPhoneRowWhereAProviderAnswers() throws Exception
	{
		// Registers an activity that resolves ACTION_PICK on contacts, which the panel needs
		// before it enables the contacts tab; the other tests leave it unregistered.
		Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		ResolveInfo contactsApp = new ResolveInfo();
		contactsApp.activityInfo = new ActivityInfo();
		contactsApp.activityInfo.packageName = "com.example.contacts";
		contactsApp.activityInfo.name = "com.example.contacts.Pick";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, contactsApp);
		// Registers the provider below under the contacts authority, so the panel's contact
		// queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

		login();
		shadowOf(panel).clickMenuItem(R.id.menuItemDeskset);
		chooseLine();
		assertTrue(panel.findViewById(R.id.tabContacts).isEnabled());
		panel.findViewById(R.id.tabContacts).performClick();
		ListView names = panel.findViewById(R.id.contacts_list_view);
		AppTestSupport.waitFor("the names", 15000, () -> names.getChildCount() == 2);
		assertEquals("Ann Example", ((TextView) row(names, 0)).getText().toString());

		// Row 1 with id 1 opens the details for the second name.
		names.performItemClick(row(names, 1), 1, 1);
		assertEquals("Bert Example", text(panel, R.id.contact_name));
		View phoneRow = ((ViewGroup) panel.findViewById(R.id.contact_details_layout1)).getChildAt(0);
		assertEquals("555-0142", text(phoneRow, R.id.contact_detail_item));
		View address = ((ViewGroup) panel.findViewById(R.id.contact_details_layout2)).getChildAt(0);
		assertEquals("1 Main Street", text(address, R.id.contact_detail_item));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.edit_contact_button).getVisibility());

		phoneRow.findViewById(R.id.button_action).performClick();
		AppTestSupport.waitFor("the call", 15000, () -> server.sipState(TRUNK) == SipState.CONNECTED_OUT);
		// The dash is gone from the number sent: "555-0142" is dialled as "5550142".
		assertEquals("5550142", server.lastDialled(TRUNK));
		assertEquals(SipFragment.TABTYPE.DIAL.getValue(), flipper().getDisplayedChild());
	}

	/** A contacts provider with two people, one of them with a phone number and an address. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			// Answers by URI path only; the authority and any query parameters are ignored.
			String path = uri.getPath();
			if (path.equals("/contacts"))
			{
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "lookup", "display_name" });
				// With no selection args both people are listed; otherwise only the one whose
				// display name equals the first arg.
				if (args == null || args[0].equals("Ann Example"))
					c.addRow(new Object[] { 1, "ann", "Ann Example" });
				if (args == null || args[0].equals("Bert Example"))
					c.addRow(new Object[] { 2, "bert", "Bert Example" });
				return c;
			}
			// Detail rows belong to the second person only when the selection, with spaces
			// removed, ends in "=2" (e.g. "contact_id = 2"); any other selection gets empty
			// cursors.
			boolean bert = selection != null && selection.replace(" ", "").endsWith("=2");
			if (path.equals("/data/phones"))
			{
				// data1, data3 and data2 are the number, label and type columns for phone rows;
				// the label is null, so the type names the row.
				MatrixCursor c = new MatrixCursor(new String[] { "data1", "data3", "data2" });
				if (bert)
					c.addRow(new Object[] { "555-0142", null, ContactsContract.CommonDataKinds.Phone.TYPE_WORK });
				return c;
			}
			if (path.equals("/data/postals"))
			{
				MatrixCursor c = new MatrixCursor(new String[] { "data1", "data3", "data2" });
				if (bert)
					c.addRow(new Object[] { "1 Main Street", null, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME });
				return c;
			}
			// Every other path gets an empty cursor with value and type columns.
			return new MatrixCursor(new String[] { "data1", "data2" });
		}

		@Override
		public String getType(Uri uri)
		{
			// The remaining methods do nothing; the tests only read from this provider.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	private void login() throws Exception
	{
		// get() blocks until the login finishes and the panel activity is returned.
		panel = AppTestSupport.loginToControlPanel(server, "alice", "alice").get();
	}

	private static SipFragment sipFragment()
	{
		// Returns the first SipFragment among the control panel's child fragments, or null when
		// the page has none.
		for (Fragment f : ControlPanelFragment.inst.getChildFragmentManager().getFragments())
			if (f instanceof SipFragment)
				return (SipFragment) f;
		return null;
	}

	private ViewFlipper flipper()
	{
		return panel.findViewById(R.id.myViewFlipper);
	}

	private ListView lines()
	{
		return panel.findViewById(R.id.selectors_list_view);
	}

	/** Taps the SIP Line row on the line tab. */
	private void chooseLine() throws Exception
	{
		panel.findViewById(R.id.tabSelectors).performClick();
		// Row 0 is the only line the server's settings offer.
		lines().performItemClick(row(lines(), 0), 0, 0);
	}

	private void press(String digits)
	{
		for (char c : digits.toCharArray())
			panel.findViewById(padKey(c)).performClick();
	}

	private static int padKey(char c)
	{
		int[] keys = { R.id.btnSipPad0, R.id.btnSipPad1, R.id.btnSipPad2, R.id.btnSipPad3, R.id.btnSipPad4,
				R.id.btnSipPad5, R.id.btnSipPad6, R.id.btnSipPad7, R.id.btnSipPad8, R.id.btnSipPad9 };
		// '*' and '#' map to their keys and digits index the array; any other character indexes
		// out of range and throws.
		return c == '*' ? R.id.btnSipPadAsterisk : c == '#' ? R.id.btnSipPadHash : keys[c - '0'];
	}

	/** Dials the number on the dial tab, waits for the server to connect it, and hangs up. */
	private void call(String number) throws Exception
	{
		// Assumes the dial tab is already showing and the pad is empty.
		press(number);
		panel.findViewById(R.id.btnSipPadMakeCall).performClick();
		AppTestSupport.waitFor("the trunk in use", 15000, () -> server.sipState(TRUNK) == SipState.CONNECTED_OUT);
		panel.findViewById(R.id.btnSipPadMakeCall).performClick();
		AppTestSupport.waitFor("the hang-up", 15000, () -> server.sipState(TRUNK) == SipState.IDLE && !server.talkLabels("alice").contains(TRUNK));
	}

	private String dialled()
	{
		// Keeps only digits, * and #, so formatting in the display does not affect comparisons.
		return text(panel, R.id.txtSipDigit).replaceAll("[^0-9*#]", "");
	}

	/** The caller id the SIP Line row shows ("" when none). */
	private String callerId()
	{
		ListView lines = lines();
		// Returns null when no row is laid out, as distinct from "" when the row shows no caller
		// id.
		return lines.getChildCount() == 0 ? null : text(lines.getChildAt(0), R.id.callerIdTextView);
	}

	private boolean answerButtonShows(int drawable)
	{
		ListView lines = lines();
		return lines.getChildCount() > 0
				&& shadowOf(lines.getChildAt(0).findViewById(R.id.btnSelectorsAnswerCall).getBackground()).getCreatedFromResId() == drawable;
	}

	private String tabText(int id)
	{
		return text(panel, id);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Row i of a list once it is laid out. */
	private static View row(ListView list, int i) throws Exception
	{
		// Polls until more than i children are laid out; i indexes laid-out children, not adapter
		// positions.
		AppTestSupport.waitFor("row " + i, 15000, () -> list.getChildCount() > i);
		return list.getChildAt(i);
	}

	private static void advance(long millis)
	{
		// Moves the main looper's clock forward and runs the tasks that fall due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
