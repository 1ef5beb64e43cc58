/*
 * Drives a ControlPanelActivity through its ActivityController. The test keeps the controller so
 * it can pause, stop and restart the activity, as happens when the screen goes off. login starts a
 * StandInServer and waits until ControlPanelFragment has a pager adapter. The editing tests then
 * turn on reorder mode from the options menu, pick an edit action, tap grid items by index and
 * compare the names of the selectors. Finally they log out and back in to check that the server
 * returns the edited list. The helpers find list rows by their text, and when a row is missing the
 * failure message lists the rows that were there.
 */
package com.lorlelio.vcom.android.controlpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlelio.vcom.android.AppTestSupport;
import com.lorlelio.vcom.android.ControlPanelActivity;
import com.lorlelio.vcom.android.Preferences;
import com.lorlelio.vcom.android.R;
import com.lorlelio.vcom.android.controlpanel.selectormodification.AddSelectorContainerFragment;
import com.lorlelio.vcom.android.controlpanel.selectormodification.AddSelectorFragment;
import com.lorlelio.vcom.android.controlpanel.selectormodification.AddSelectorPickerFragment;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.network.ConnectionThread;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;

/** Selector editing and the control-panel settings, each after a login to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EditingJobsTest
{
	/** Alice may edit her selectors: the server grants function button 3 (Modify selectors). */
	private static final String EDITING = AppTestSupport.SETTINGS + "options.alice=selectorAssignment\n";

	/**
	 * Both fields are set by login, and logoutAndLoginAgain replaces the controller. tearDown
	 * stops only the server.
	 */
	private StandInServer server;
	private ActivityController<ControlPanelActivity> controller;

	@After
	public void tearDown() throws Exception
	{
		if (server != null)
			AppTestSupport.stop(server);
	}

	/**
	 * Runs in landscape, where the replace action shows the picker fragment that is checked below.
	 */
	@Test(timeout = 120000)
	@Config(qualifiers = "land")
	public void modifySelectorsEditsTheListAndTheSavedListComesBackAtTheNextLogin() throws Exception
	{
		ControlPanelActivity panel = login(EDITING);
		menu(panel, R.id.menuItemModifySelectors);
		// mReorderMode is a static field of ControlPanelFragment and is read directly. The swap
		// item becoming visible confirms that the edit menu is showing.
		assertTrue(ControlPanelFragment.mReorderMode);
		assertTrue(shadowOf(panel).getOptionsMenu().findItem(R.id.menuItemSwapSelector).isVisible());
		// These are the names in grid order, so the taps below mean 1 = Bob, 2 = Production and 3
		// = SIP Line.
		assertEquals("[CALL NOTIFICATION, Bob, Production, SIP Line]", names());

		menu(panel, R.id.menuItemCutSelector);
		// Cut acts on the selector that is tapped next, and it asks for confirmation before
		// deleting anything.
		tap(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete: Bob?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work queued by the click before the names are read.
		idle();
		assertEquals("[CALL NOTIFICATION, Production, SIP Line]", names());
		menu(panel, R.id.menuItemUndoSelector);
		assertEquals("[CALL NOTIFICATION, Bob, Production, SIP Line]", names());

		// Move takes two taps: first the selector to move, then where it goes. Moving index 3 to
		// index 1 shifts Bob and Production one place to the right.
		menu(panel, R.id.menuItemMoveSelector);
		tap(3);
		tap(1);
		assertEquals("[CALL NOTIFICATION, SIP Line, Bob, Production]", names());
		// the last selector's move is undone and made again
		menu(panel, R.id.menuItemUndoSelector);
		// The undo restores the order from before the move, in one step.
		assertEquals("[CALL NOTIFICATION, Bob, Production, SIP Line]", names());
		menu(panel, R.id.menuItemMoveSelector);
		tap(3);
		tap(1);
		assertEquals("[CALL NOTIFICATION, SIP Line, Bob, Production]", names());
		// Swap also takes two taps. Swapping 1 and 3 exchanges SIP Line and Production and leaves
		// Bob where he is.
		menu(panel, R.id.menuItemSwapSelector);
		tap(1);
		tap(3);
		assertEquals("[CALL NOTIFICATION, Production, Bob, SIP Line]", names());

		// Replace Bob through the landscape picker: system (the only one), category, label, type
		menu(panel, R.id.menuItemReplaceSelector);
		// Index 2 holds Bob after the swap.
		tap(2);
		View picker = shown(panel).getView();
		assertTrue(shown(panel) instanceof AddSelectorPickerFragment);
		// the screen goes off and on again before the category is chosen
		controller.pause().stop();
		// The picker view was looked up before the restart and is still used after it, so its
		// lists must keep working across the stop and start.
		controller.restart().start().resume();
		click((ListView) picker.findViewById(R.id.category_list), "Party Line");
		// The label list fills only after the server answers, so it is polled instead of read
		// once.
		AppTestSupport.waitFor("the party lines", 5000, () -> rows((ListView) picker.findViewById(R.id.label_list)).equals("[Production]"));
		click((ListView) picker.findViewById(R.id.label_list), "Production");
		click((ListView) picker.findViewById(R.id.type_list), "Listen Only");
		assertTrue(shown(panel) instanceof ControlPanelFragment);
		// Production now appears twice: the original selector at index 1, and the listen-only copy
		// that took Bob's place at index 2.
		assertEquals("[CALL NOTIFICATION, Production, Production, SIP Line]", names());
		assertEquals(SelectorType.LISTEN, ControlPanelFragment.mSelectorGridItemList.get(2).getSelectorDescriptor().selectorType);
		// A single undo brings Bob back, so a replace is undone as one step.
		menu(panel, R.id.menuItemUndoSelector);
		assertEquals("[CALL NOTIFICATION, Production, Bob, SIP Line]", names());

		// A started replace that is cancelled changes nothing
		menu(panel, R.id.menuItemReplaceSelector);
		tap(1);
		assertTrue(shown(panel) instanceof AddSelectorPickerFragment);
		// Cancelling returns to the grid and leaves the list as it was.
		menu(panel, R.id.menuItemCancelSelector);
		assertTrue(shown(panel) instanceof ControlPanelFragment);
		assertEquals("[CALL NOTIFICATION, Production, Bob, SIP Line]", names());

		menu(panel, R.id.menuItemModifySelectors);
		// Reorder mode is switched off before the logout. The list that comes back after the new
		// login must equal the edited one.
		assertFalse(ControlPanelFragment.mReorderMode);
		logoutAndLoginAgain(panel);
		assertEquals("[CALL NOTIFICATION, Production, Bob, SIP Line]", names());
	}

	@Test(timeout = 120000)
	public void addSelectorWizardAddsTheChosenLabelAndCancellingLeavesThePanel() throws Exception
	{
		ControlPanelActivity panel = login(EDITING);
		menu(panel, R.id.menuItemModifySelectors);
		menu(panel, R.id.menuItemAddSelector);
		// The tapped index is where the new selector goes. Adding at 2 puts a second Bob there and
		// pushes Production and SIP Line one place to the right.
		tap(2);
		assertEquals("one system: the wizard opens on the categories", AddSelectorContainerFragment.PAGE_INDEX_CATEGORY, wizardPage(panel));
		// The wizard pages are all AddSelectorFragment instances, so each one is found by its
		// title text.
		click(wizardList(panel, "Select Category"), "Client");
		// the labels come from the server's filtered list; the user's own label is left out
		AppTestSupport.waitFor("the clients", 5000, () -> rows(wizardList(panel, "Select Label")).equals("[Bob, SIP Line]"));
		// the screen goes off and on again: the wizard stays on the labels
		controller.pause().stop();
		controller.restart().start().resume();
		// The restart must not send the wizard back to its first page.
		assertEquals(AddSelectorContainerFragment.PAGE_INDEX_LABEL, wizardPage(panel));
		click(wizardList(panel, "Select Label"), "Bob");
		click(wizardList(panel, "Select Selector Type"), "Listen Only");
		assertTrue(shown(panel) instanceof ControlPanelFragment);
		assertEquals("[CALL NOTIFICATION, Bob, Bob, Production, SIP Line]", names());

		menu(panel, R.id.menuItemAddSelector);
		// Tapping index 1 opens the wizard container again.
		tap(1);
		assertTrue(shown(panel) instanceof AddSelectorContainerFragment);
		menu(panel, R.id.menuItemCancelSelector);
		assertTrue(shown(panel) instanceof ControlPanelFragment);
		assertEquals("[CALL NOTIFICATION, Bob, Bob, Production, SIP Line]", names());
		// Once the grid is back, the cancel item is disabled.
		assertFalse(shadowOf(panel).getOptionsMenu().findItem(R.id.menuItemCancelSelector).isEnabled());

		menu(panel, R.id.menuItemModifySelectors);
		logoutAndLoginAgain(panel);
		assertEquals("[CALL NOTIFICATION, Bob, Bob, Production, SIP Line]", names());
		// Index 2 holds the added Bob. He keeps his listen-only type through the new login.
		assertEquals(SelectorType.LISTEN, ControlPanelFragment.mSelectorGridItemList.get(2).getSelectorDescriptor().selectorType);
	}

	/** 1024x600: the screen whose settings bound rows and columns by selector size. */
	@Test(timeout = 120000)
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void settingsChangeThePanelOnReturnAndClearTheDesksetHistory() throws Exception
	{
		// The deskset page is needed here, and two calls are made first so that the history has
		// entries for the clear setting to remove.
		ControlPanelActivity panel = login(AppTestSupport.SETTINGS + "options.alice=dialPad\n");
		View deskset = deskset().getView();
		ListView lines = (ListView) deskset.findViewById(R.id.selectors_list_view);
		// Selects the deskset's first line before any digit is dialled.
		lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
		call(deskset, R.id.btnSipPad1);
		call(deskset, R.id.btnSipPad2);
		deskset.findViewById(R.id.tabHistory).performClick();
		// Each call adds one entry to the history, so two calls give 2.
		assertEquals(2, ((ListView) deskset.findViewById(R.id.history_list_view)).getCount());

		menu(panel, R.id.menuItemSettings);
		// Robolectric only records the settings intent, so Preferences is built from it here. The
		// panel is paused before the settings activity starts and stopped after it, which follows
		// the order the platform uses for two activities.
		Intent started = shadowOf(panel).getNextStartedActivity();
		controller.pause();
		ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, started).setup();
		controller.stop();
		ListView list = settings.get().getListView();
		choose(list, "Selector size", "Large");
		choose(list, "Selector style", "Classic");
		View rows = row(list, "Rows");
		View columns = row(list, "Columns");
		// Ten presses of each plus button are more than needed. The counters stop at 6 rows and 5
		// columns for large selectors on this 1024x600 screen.
		for (int i = 0; i < 10; i++)
		{
			rows.findViewById(R.id.plus_button).performClick();
			columns.findViewById(R.id.plus_button).performClick();
		}
		assertEquals("6", ((TextView) rows.findViewById(R.id.text_view)).getText().toString());
		assertEquals("5", ((TextView) columns.findViewById(R.id.text_view)).getText().toString());
		// The first click turns page swiping off. The second clears the deskset's call history.
		click(list, "Page swiping");
		click(list, "Clear call history");

		// The return follows the platform's order: the settings activity pauses, the panel
		// restarts and resumes, and only then are the settings stopped and destroyed.
		settings.get().onBackPressed();
		settings.pause();
		controller.restart().start().resume();
		settings.stop().destroy();
		idle();
		ControlPanelFragment fragment = ControlPanelFragment.inst;
		// The preference allowed 6 rows, but the panel shows only the 5 that fit at this selector
		// size.
		assertEquals("rows stop at what fits", 5, fragment.mNumRowsPerPage);
		assertEquals(5, fragment.mNumColumnsPerPage);
		assertEquals("large selectors", 160, fragment.mSelectorWidthInPixels);
		// The dark pager background is the sign that the Classic style is in use.
		assertEquals(0xFF303030, ((ColorDrawable) fragment.mViewPager.getBackground()).getColor());
		// onTouchEvent returns false when the pager does not take the touch, which it must not do
		// with swiping off.
		assertFalse("no swiping", fragment.mViewPager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		// the next call is the only one in the history
		deskset = deskset().getView();
		// The deskset is looked up again after the settings, and a single new call after the clear
		// must leave exactly one history entry.
		call(deskset, R.id.btnSipPad3);
		deskset.findViewById(R.id.tabHistory).performClick();
		assertEquals(1, ((ListView) deskset.findViewById(R.id.history_list_view)).getCount());
	}

	/**
	 * Starts the server with the given settings and logs alice in. A pager adapter on
	 * ControlPanelFragment.inst is taken as the sign that the selector pages exist.
	 */
	private ControlPanelActivity login(String settings) throws Exception
	{
		server = AppTestSupport.startServer(settings);
		controller = AppTestSupport.loginToControlPanel(server, "alice", "alice");
		AppTestSupport.waitFor("the selector pages", 5000, () -> ControlPanelFragment.inst.mSelectorPagerAdapter != null);
		return controller.get();
	}

	/**
	 * Confirms the logout dialog, then waits until the server no longer has alice and
	 * ConnectionThread's kill-all flag reads false again. Only after that is the old activity
	 * destroyed and a new login started.
	 */
	private void logoutAndLoginAgain(ControlPanelActivity panel) throws Exception
	{
		menu(panel, R.id.menuItemLogout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor("the logout", 10000, () -> !server.isLoggedIn("alice") && !ConnectionThread.getKillAllConnectionThreads());
		controller.pause().stop().destroy();
		controller = AppTestSupport.loginToControlPanel(server, "alice", "alice");
		AppTestSupport.waitFor("the selector pages", 5000, () -> ControlPanelFragment.inst.mSelectorPagerAdapter != null);
	}

	private static void idle()
	{
		// Runs the main-looper tasks that fall due within 100 ms of virtual time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Presses an item of the options menu, which must show it. */
	private static void menu(ControlPanelActivity panel, int id)
	{
		MenuItem item = shadowOf(panel).getOptionsMenu().findItem(id);
		// Checking visibility first means the test presses only items the menu actually shows.
		assertTrue(item.getTitle() + " shown", item.isVisible());
		panel.onOptionsItemSelected(item);
		idle();
	}

	/** A single tap on the grid item at index, confirmed once the double-tap time has passed. */
	private static void tap(int index)
	{
		// The touch lands at 10,10 on the image inside the grid item.
		View view = ControlPanelFragment.mSelectorGridItemList.get(index).findViewById(R.id.imgViewSelector);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The 50 ms between down and up keeps the gesture a short tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static String names()
	{
		List<String> names = new ArrayList<>();
		// mSelectorGridItemList is static, so it is read without going through the fragment
		// instance.
		for (SelectorGridItem item : ControlPanelFragment.mSelectorGridItemList)
			names.add(item.getGridItemName());
		return names.toString();
	}

	private static Fragment shown(ControlPanelActivity panel)
	{
		// Returns whichever fragment fills the activity's container: the grid, the picker or the
		// wizard.
		return panel.getSupportFragmentManager().findFragmentById(R.id.control_panel_activity_container);
	}

	private static int wizardPage(ControlPanelActivity panel)
	{
		// This works only while the wizard container is showing. With any other fragment the view
		// lookup or the cast fails.
		return ((ViewPager) shown(panel).getView().findViewById(R.id.add_selector_viewpager)).getCurrentItem();
	}

	private static ListView wizardList(ControlPanelActivity panel, String title)
	{
		// Searches every fragment of the activity's manager for the wizard page whose title text
		// matches.
		for (Fragment page : panel.getSupportFragmentManager().getFragments())
			if (page instanceof AddSelectorFragment && title.equals(((TextView) page.getView().findViewById(R.id.text_view_list_title)).getText().toString()))
				return (ListView) page.getView().findViewById(R.id.list_view_add_selector);
		throw new AssertionError("no wizard page " + title);
	}

	private static String rows(ListView list)
	{
		List<String> rows = new ArrayList<>();
		// A list that has no adapter yet gives "[]", so a list that is still loading can be
		// polled.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(rowText(list, i));
		return rows.toString();
	}

	/** A preference's title, or the text of a list row. */
	private static String rowText(ListView list, int position)
	{
		Object item = list.getAdapter().getItem(position);
		// Preference rows give their title. Any other row must be drawn as a TextView, or the cast
		// fails.
		return String.valueOf(item instanceof Preference ? ((Preference) item).getTitle()
				: ((TextView) list.getAdapter().getView(position, null, list)).getText());
	}

	private static int position(ListView list, String text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(rowText(list, i)))
				return i;
		// The failure message lists the rows that were present.
		throw new AssertionError(text + " not in " + rows(list));
	}

	private static View row(ListView list, String text)
	{
		// The row is built through the adapter, so it does not have to be on screen. The test
		// presses its buttons and reads its text.
		return list.getAdapter().getView(position(list, text), null, list);
	}

	private static void click(ListView list, String text)
	{
		int position = position(list, text);
		// performItemClick is given the row view, the position and the id, as a real tap on the
		// list would give them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Picks an entry of a list preference in its dialog. */
	private static void choose(ListView list, String title, String entry)
	{
		click(list, title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		click(dialog.getListView(), entry);
		// DialogPreference dismisses through View.post on the dialog's window, which Robolectric leaves unattached
		dialog.dismiss();
		idle();
	}

	/** Dials one digit on the deskset's dial pad, calls and hangs up. */
	private static void call(View deskset, int digit)
	{
		// The dial tab is opened first, then the digit is pressed, and the call button is pressed
		// twice: once to call and once to hang up.
		deskset.findViewById(R.id.tabDial).performClick();
		deskset.findViewById(digit).performClick();
		deskset.findViewById(R.id.btnSipPadMakeCall).performClick();
		deskset.findViewById(R.id.btnSipPadMakeCall).performClick();
	}

	private static SipFragment deskset()
	{
		// Searches the child fragments of the current ControlPanelFragment.inst, so the lookup
		// after the settings finds whatever page is there at that time.
		for (Fragment page : ControlPanelFragment.inst.getChildFragmentManager().getFragments())
			if (page instanceof SipFragment)
				return (SipFragment) page;
		throw new AssertionError("no deskset page");
	}
}
