/*
 * Renders one control-panel selector as a grid cell and turns touches on it into talk (TX) and
 * listen (RX) state changes. The constructor inflates a layout sized by a shared preference, and
 * setStandardTouchListener installs the normal touch handler: a down event starts a worker thread
 * whose timed sleep separates press-and-hold from tap or swipe, and the up event toggles or
 * releases state. State changes flip flags on the ClientSelectorDescriptor, notify the owning
 * GridItemListener, and redraw through updateSelectorImage and updateNodeTxRxImage.
 * setReorderTouchMode swaps in a gesture detector for reordering, and resetStandardTouchListener
 * restores normal touch handling; both redraw through updateSelector. A static Handler with a
 * pending runnable keeps a talk image on screen for a while after a call-notification animation
 * ends.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlelio.vcom.android.R;
import com.lorlelio.vcom.android.controlpanel.SelectorGraphicsUtil.SelectorState;
import com.lorvidex.vcom.library.callnotification.CallNotificationItem;
import com.lorvidex.vcom.library.callnotification.CallNotificationManager;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.FormattingSelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.util.UserMotion;
import com.util.UserMotion.SelectorTouchType;

import java.lang.ref.WeakReference;

/**
 * Grid item view representing a single selector of the control panel.
 */
public class SelectorGridItem extends RelativeLayout {
	private final static String LOG_TAG = "SelectorGridItem";
	private final static boolean LDEBUG = false;
	/**
	 * Descriptor of the selector this cell shows. The constructor casts the passed
	 * SelectorDescriptor to this subtype, so a descriptor of any other class fails with
	 * ClassCastException.
	 */
	protected ClientSelectorDescriptor mSelectorDescriptor;
	protected LabelInfo mLabelInfo;
	private final TextView mTextView;

	/**
	 * Read once from preferences in the constructor, where it chooses the down-thread sleep time.
	 */
	private boolean mPageSwipingEnabled = false;
	/**
	 * Set when a call-notification animation is drawn. The next redraw that finds TX off then
	 * starts the delayed restore instead of drawing the inactive image at once.
	 */
	private boolean mCallNotificationWasOn;
	/**
	 * True while a delayed restore runnable is pending; inactive redraws are skipped during that
	 * time so the held image stays. Cleared when the runnable runs, when TX turns on, or when a
	 * hold activates.
	 */
	private boolean mCNFlashing;

	/**
	 * Time stamp and touch zone of the last hold activation or tap. ACTION_UP measures the hold
	 * duration from this stamp and, for TALK_LISTEN, picks the zone to release from it.
	 */
	protected UserMotion mLastUserMotion;
	protected Client mClient;
	protected CallNotificationManager mCallNotificationManager;
	protected SelectorGraphicsUtil mSelectorResourceTracker;
	protected Version mVersion;
	protected GridItemListener mGridItemListener;
	/* handle swipe touch */
	private final int mTouchSlop;
	/**
	 * X coordinate of the latest ACTION_DOWN; ACTION_MOVE measures travel from it against the
	 * touch slop.
	 */
	private int mLastDownCoordinateX;

	/* reorder */
	private boolean mReorderMode;
	/**
	 * Receives every touch on the selector image while reorder mode is on.
	 */
	private GestureDetectorCompat mGestureDetectorReorder;
	/**
	 * Zone chosen by the first ACTION_DOWN on a TALK_LISTEN selector, reused by later events of
	 * the same gesture so a finger sliding across a zone border keeps its zone. Cleared on release
	 * or cancel.
	 */
	private SelectorTouchType mActionDownTouchType = null;
	/**
	 * Static, so all grid items share one Handler; each constructor replaces it with a new Handler
	 * bound to the constructing thread's looper.
	 */
	private static Handler mCNFlashingTimer;
	/**
	 * Delay in milliseconds before the talk image held after a call notification is replaced.
	 */
	private static final int defaultCNFlashingTimeInMs = 20000; // 20 sec
	/**
	 * Shared by all grid items: set when a hold activates any selector, cleared on release.
	 */
	private static boolean selectorPressed = false;

	/**
	 * How long the down thread sleeps before a touch counts as press-and-hold; the constructor
	 * sets it to 200 or 1.
	 */
	private int m_iSwipeTimeoutInMs = 200;
	/**
	 * A release later than this after the stamped motion ends a momentary hold instead of
	 * latching. Example: the hold stamps t0; release at t0+300 gives 300 > 250, so a TALK selector
	 * is switched off; release at t0+100 leaves it latched on.
	 */
	private int m_iLastUserMotionTimeoutInMs = 250;
	private int m_iTempTalkActiveInMs = 1000; // 1 sec

	/**
	 * Static view of selectorPressed, so it reports a press on any grid item, not only one
	 * instance.
	 */
	public static boolean isSelectorPressed() {
		return selectorPressed;
	}

	public ClientSelectorDescriptor getSelectorDescriptor() {
		return mSelectorDescriptor;
	}

	/**
	 * Formatters get a fixed label from their formatting type; other selectors use the label's
	 * selector name. "UNKNOWN" remains when a non-formatter has no LabelInfo or the formatting
	 * type is not one of the five listed.
	 */
	public String getGridItemName() {
		String ret_val = "UNKNOWN";
		if (this.getSelectorDescriptor().isFormatter()) {
			FormattingSelectorType format = getFormattingSelectorType();
			switch (format) {
			case FORMATTING_SELECTOR_TYPE_CALL_NOTIFICATION:
				ret_val = "CALL NOTIFICATION";
				break;
			case FORMATTING_SELECTOR_TYPE_SPACER:
				ret_val = "SPACER";
				break;
			case FORMATTING_SELECTOR_TYPE_PAGE_BREAK:
				ret_val = "PAGE BREAK";
				break;
			case FORMATTING_SELECTOR_TYPE_ROW_BREAK:
				ret_val = "ROW BREAK";
				break;
			case FORMATTING_SELECTOR_TYPE_SPLIT_SCREEN:
				ret_val = "SPLIT SCREEN";
				break;
			}
		} else if (mLabelInfo != null) {
			ret_val = mLabelInfo.getSelectorName();
		}

		return ret_val;
	}

	/**
	 * The text shown is chosen by ConfigurationData.getLabelSelectorName from both the descriptor
	 * and the label.
	 */
	protected void setSelectorName(TextView tv,
			SelectorDescriptor selectorDescriptor, LabelInfo labelInfo) {
		tv.setText(ConfigurationData.getLabelSelectorName(selectorDescriptor,
				labelInfo));
	}

	/**
	 * Only the name text is redrawn here; colors and images keep their state until updateSelector
	 * runs.
	 */
	public void refreshLabelInfo(LabelInfo labelInfo) {
		mLabelInfo = labelInfo;
		setSelectorName(mTextView, mSelectorDescriptor, mLabelInfo);
	}

	// ///////////////////////////////////////////////////
	//
	// Constructors
	//
	// ///////////////////////////////////////////////////

	public SelectorGridItem(Context context, AttributeSet attrs,
			GridItemListener gridItemEventListener, Client client,
			SelectorDescriptor selectorDescriptor, LabelInfo labelInfo,
			SelectorGraphicsUtil selectorResourceTracker, Version version) {
		super(context, attrs);
		mGridItemListener = gridItemEventListener;
		mClient = client;
		// The client must be non-null here; its call-notification manager is captured once and
		// used by every later touch and redraw.
		mCallNotificationManager = mClient.getCallNotificationManager();
		mSelectorResourceTracker = selectorResourceTracker;
		mSelectorDescriptor = (ClientSelectorDescriptor) selectorDescriptor;
		mLabelInfo = labelInfo;
		mVersion = version;
		// Slop is in pixels scaled for screen density; ACTION_MOVE ignores smaller travel.
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		mGestureDetectorReorder = new GestureDetectorCompat(context,
				new ReorderGestureListener());

		// check what is the size of the view we need
		SharedPreferences getPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The stored size string picks one of five layouts; the resource default applies when
		// nothing is stored.
		String size = getPrefs.getString(
				getResources().getString(R.string.pref_ui_button_size),
				getResources().getString(R.string.default_ui_button_size));
		// Any stored value other than the five listed leaves the id at 0.
		int resourceLayoutId = 0;
		if (size.equals("small")) {
			resourceLayoutId = R.layout.grid_item_lorlelio_small;
		} else if (size.equals("medium")) {
			// normal
			resourceLayoutId = R.layout.grid_item_lorlelio;
		} else if (size.equals("large")) {
			resourceLayoutId = R.layout.grid_item_lorlelio_large;
		} else if (size.equals("xlarge")) {
			resourceLayoutId = R.layout.grid_item_lorlelio_xlarge;
		} else if (size.equals("onebig")) {
			resourceLayoutId = R.layout.grid_item_lorlelio_onebig;
			// The page-swiping block below assigns the timeout again in both branches, so the
			// value set here does not survive the constructor.
			m_iSwipeTimeoutInMs = 1;
		}
		String pageSwipingText = getResources().getString(
				R.string.pref_enable_page_swiping);
		mPageSwipingEnabled = getPrefs.getBoolean(pageSwipingText,
				getResources()
						.getBoolean(R.bool.default_pref_enable_page_swiping));
		// mReorderMode is still false at this point, so only the page-swiping preference decides.
		// With swiping on, the 200 ms sleep leaves time for a move to interrupt the down thread as
		// a swipe; with it off, a 1 ms sleep makes nearly every touch a hold at once.
		if (mPageSwipingEnabled || mReorderMode)
		{
			m_iSwipeTimeoutInMs = 200;
			m_iLastUserMotionTimeoutInMs = 250;
		} else {
			m_iSwipeTimeoutInMs = 1;
			m_iLastUserMotionTimeoutInMs = 250;
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated children to this item and returns this item,
		// so findViewById on either finds the same children.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				resourceLayoutId, this);

		TextView tv = (TextView) layout.findViewById(R.id.textViewSelectorName);
		mTextView = tv;

		setSelectorName(tv, selectorDescriptor, mLabelInfo);

		// Spacers outside the onebig layout hide the selector background image and both legends
		// and take the configured normal text colors, so they show as plain cells.
		if (mSelectorDescriptor.isSpacer() && !size.equals("onebig")) {
			// in case of spacer, do the following look changes:

			UserInterfaceOptions UiOptions = mClient.getConfigurationData()
					.getUserInterfaceOptions();

			ImageView imgView = (ImageView) findViewById(R.id.imgViewSelectorBackground);
			imgView.setVisibility(View.INVISIBLE);
			// likewise, hide talk/listen legend also
			TextView textViewTalkLegend = (TextView) findViewById(R.id.textViewTalkLegend);
			textViewTalkLegend.setVisibility(View.INVISIBLE);
			TextView textViewListenLegend = (TextView) findViewById(R.id.textViewListenLegend);
			textViewListenLegend.setVisibility(View.INVISIBLE);

			findViewById(R.id.fixedSizeVisibleSelector)
					.setBackgroundColor(
							mClient.getConfigurationData()
									.getUserInterfaceOptions()
									.getArgbNormalTextBackground());

			// the text uses the normal foreground color
			tv.setTextColor(UiOptions.getArgbNormalTextForeground());
		}

		// Replaces the shared static Handler each time an item is built.
		mCNFlashingTimer = new Handler();
	}

	// ///////////////////////////////////////////////////
	//
	// Touch
	//
	// ///////////////////////////////////////////////////

	/**
	 * Specialized gesture listener to listen only for events needed when REORDER button is pressed
	 */
	private class ReorderGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		private static final String LOG_TAG = "ReorderGestureListener";

		/**
		 * Returning true on down lets the detector receive the rest of the gesture, which it needs
		 * to report taps.
		 */
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(LOG_TAG, "onLongPress");
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(LOG_TAG, "onDoubleTap");
			return true;
		}

		/**
		 * Called only after the double-tap timeout passes without a second tap. Call-notification
		 * cells cannot be selected for reordering; other cells are reported to the listener.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// only handle single tap on non-CN grid item
			if (!isGridItemCallNotification())
				mGridItemListener.onSelectGridItemAtLocation(SelectorGridItem.this);
			return true;
		}
	}

	/**
	 * Set typical UI behavior upon Selector touch
	 * 
	 * Short tap = toggle (latch), press and hold = momentary activation
	 */
	public void setStandardTouchListener(
			final ClientSelectorDescriptor selectorDescriptor,
			final LabelInfo labelInfo) {
		// enable touch listening for return to standard touch mode
		final SparseArray<Thread> threadMap = new SparseArray<Thread>();

		// accommodate multi-touch events per selector for more rogue fingers
		ImageView imgView = (ImageView) findViewById(R.id.imgViewSelector);
		// Each call installs a new listener with its own threadMap, keyed by pointer id, holding
		// the pending down thread for that pointer.
		imgView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The early returns below consume the event and change nothing: no client, a
				// spacer, a disconnected non-notification selector, or a locked selector.
				if (mClient == null) {
					return true;
				}

				if (selectorDescriptor.isSpacer()) {
					return true;
				}

				// check if it is a call notification or
				// the labelInfo is disconnected
				boolean isDisconnected = !selectorDescriptor
						.isCallNotification()
						&& !mClient.isConnected(labelInfo);

				if (isDisconnected) {
					return true;
				}

				if (selectorDescriptor.isLocked()) {
					return true;
				}

				ImageView imgView = (ImageView) v;

				// Read on every event, so a configuration change applies to the next touch.
				final boolean splitSelectorCenterZone = mClient
						.getConfigurationData().getClientOptions()
						.isSplitSelectorCenterZone();

				// Zone example with an image 300 px wide, using integer division: with the center
				// zone, x < 100 is RX, x > 200 is TX, and 100 to 200 is SPLIT; without it, x >=
				// 150 is TX and below is RX.
				SelectorTouchType touchType = null;
				if (selectorDescriptor.selectorType
						.equals(SelectorType.TALK_LISTEN)) {
					// if the bounding box of the View has been
					// decided already by the initial ACTION_DOWN event
					// keep using the same in the rest of event processing
					if (null != mActionDownTouchType) {
						touchType = mActionDownTouchType;
					} else {
						if (splitSelectorCenterZone) {
							// rx = left-most
							// third of screen
							// tx = right-most
							// third of screen
							// center third of screen = bOTH mode
							if (event.getX() < imgView.getWidth() / 3) {
								touchType = SelectorTouchType.RX;
							} else if (event.getX() > 2 * (imgView.getWidth() / 3)) {
								touchType = SelectorTouchType.TX;
							} else {
								touchType = SelectorTouchType.SPLIT;
							}
						} else {
							// rx = left half of screen
							// tx = right half of screen
							if (event.getX() >= imgView.getWidth() / 2) {
								touchType = SelectorTouchType.TX;
							} else {
								touchType = SelectorTouchType.RX;
							}
						}
					}
				} else if (selectorDescriptor.selectorType
						.equals(SelectorType.TALK)) {
					touchType = SelectorTouchType.TX;
				} else if (selectorDescriptor.selectorType
						.equals(SelectorType.LISTEN)) {
					touchType = SelectorTouchType.RX;
				} else {
					// Any other selector type, including a call-notification formatter, is treated
					// as a talk touch.
					touchType = SelectorTouchType.TX;
				}

				// grab only what we need to handle
				final SelectorTouchType touchTypeCopy = touchType;

				final ImageView imgViewCopy = imgView;
				// getAction carries the pointer index in its upper bits, which the switch masks
				// off; the map key always comes from pointer index 0.
				final int actionType = event.getAction();
				final int pointerId = event.getPointerId(0);
				// A new helper is built for each event with the current mLastUserMotion, and it
				// holds this item only through a WeakReference.
				final SelectorTouchEventHandler touchHandlerHelper = new SelectorTouchEventHandler(
						touchTypeCopy, imgViewCopy, selectorDescriptor,
						labelInfo, mLastUserMotion,
						new WeakReference<SelectorGridItem>(
								SelectorGridItem.this));

				switch (actionType & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Stamp the down position for slop checks and stop the parent grid from taking
					// the gesture while the thread decides between hold and swipe.
					mLastDownCoordinateX = (int) event.getX();
					mGridItemListener
							.onGridItemRequestDisallowInterceptTouchEvent(true);
					// remember the touch zone of the initial down event
					mActionDownTouchType = touchTypeCopy;

					// The press is decided after m_iSwipeTimeoutInMs. If the sleep finishes, this
					// is a press and hold: the motion is stamped and MSG_ACTIVATE_SELECTOR is sent.
					// If a move or release interrupts it first, MSG_SCROLL_GRID is sent instead.
					Thread newThread = new Thread() {

						@Override
						public void run() {
							boolean interrupted = false;
							try {
								Thread.sleep(m_iSwipeTimeoutInMs);
							} catch (InterruptedException e) {
								interrupted = true;
							}
							if (!interrupted) {
								// Runs on the worker thread; the stamp it writes is what ACTION_UP
								// later reads to measure the hold.
								mLastUserMotion = new UserMotion(
										System.currentTimeMillis(),
										touchTypeCopy);

								// stop flashing CN TALK
								if (mCNFlashingRunnable != null)
									mCNFlashingTimer
											.removeCallbacks(mCNFlashingRunnable);
								mCNFlashing = false;

								selectorPressed = true;

								touchHandlerHelper
										.sendEmptyMessage(SelectorTouchEventHandler.MSG_ACTIVATE_SELECTOR);
								v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							} else {
								// if released
								touchHandlerHelper
										.sendEmptyMessage(SelectorTouchEventHandler.MSG_SCROLL_GRID);
							}
						}
					};
					// A new down with the same pointer id replaces the map entry; an earlier
					// thread keeps running.
					threadMap.put(pointerId, newThread);
					newThread.start();
					break;

				case MotionEvent.ACTION_MOVE:
					int moveCoordinateX = (int) event.getX();
					// ignore moves within the touch slop
					if (Math.abs(mLastDownCoordinateX - moveCoordinateX) < mTouchSlop) {
						return true;
					}

					// if moving and the current thread is running, stop it
					if (threadMap.get(pointerId) != null) {
						if (threadMap.get(pointerId).isAlive()) {
							threadMap.get(pointerId).interrupt();
						}
					}
					break;

				// Cancel falls through into the release handling after clearing the stored zone.
				case MotionEvent.ACTION_CANCEL:
					// otherwise if cancel event, clear the last action type
					mActionDownTouchType = null;
				case MotionEvent.ACTION_UP:
					// A live thread means the finger lifted before the sleep ended, so this is a
					// tap. Interrupting it makes the thread send MSG_SCROLL_GRID, while the toggle
					// itself happens here.
					if (threadMap.get(pointerId) != null
							&& threadMap.get(pointerId).isAlive()) {
						// if released and currently running, stop
						threadMap.get(pointerId).interrupt();

						// released while the down thread was still running:
						// treat it as a simple tap
						// if split mode, then there are 2 updates to send
						if (touchTypeCopy
								.equals(UserMotion.SelectorTouchType.SPLIT)) {
							// SPLIT sends the TX update and then the RX update as two separate
							// calls.
							updateNodeState(imgViewCopy,
									UserMotion.SelectorTouchType.TX,
									selectorDescriptor, labelInfo,
									"ACTION_UP/interrupted thread/SPLIT-TX");
							updateNodeState(imgViewCopy,
									UserMotion.SelectorTouchType.RX,
									selectorDescriptor, labelInfo,
									"ACTION_UP/interrupted thread/SPLIT-RX");
						}
						// if NOT split mode, then just 1 update is OK
						else {
							updateNodeState(imgViewCopy, touchTypeCopy,
									selectorDescriptor, labelInfo,
									"ACTION_UP/interrupted thread/NON_SPLIT");
						}

						Log.d(LOG_TAG,
								"ACTION_UP: mLastUserMotion updated...");
						// Stamping now makes holdDuration about 0 below, so a tap stays latched
						// unless latching is disabled on the selector or its label.
						mLastUserMotion = new UserMotion(
								System.currentTimeMillis(), touchTypeCopy);
					} else {
						// if released and thread dead, simulate touch up
						if (mLastUserMotion == null
								|| mLastUserMotion.touchType == null) {
							return true;
						}
					}

					boolean bProcessed = false;
					// Milliseconds since the hold activated, or about 0 right after a tap.
					long holdDuration = System.currentTimeMillis()
							- mLastUserMotion.timeStampMillis;
					switch (selectorDescriptor.selectorType) {
					// On a call-notification cell, a release while the current notification item
					// has TX on switches it off only if latching is disabled on either that
					// descriptor or its label, or the hold lasted beyond the timeout;
					// updateNodeState flips the TX that is on.
					case FORMATTING_SELECTOR:
						if (!mReorderMode
								&& selectorDescriptor.formattingSelectorType
										.equals(FormattingSelectorType.FORMATTING_SELECTOR_TYPE_CALL_NOTIFICATION)) {
							if (mCallNotificationManager
									.isCallNotificationActive()) {
								CallNotificationItem CN = mCallNotificationManager
										.getCurrentCallNotificationItem();
								if ( CN != null )
								{
									ClientSelectorDescriptor CN_SelDes = CN
											.getSelectorDescriptor();
									LabelInfo CN_LabelInfo = mClient
											.getLabelInfo(CN_SelDes.labelId);
									if (CN_SelDes.isTxOn()) {
										if (  CN_SelDes.latchDisable
												|| CN_LabelInfo.getSettings().latchDisable
												|| (holdDuration > m_iLastUserMotionTimeoutInMs)
												) {

											updateNodeState(
													imgViewCopy,
													touchTypeCopy,
													selectorDescriptor,
													labelInfo,
													"ACTION_UP("
															+ holdDuration
															+ "ms)"
															+ " CNW TX->OFF");
										}
									}
								}
							}
						}
						break;
					// Ends a momentary talk through MSG_DEACTIVATE_SELECTOR. bProcessed is set so
					// no data-set refresh is sent from here; the notification, listening, split
					// and RX paths leave it false.
					case TALK: {
						boolean newDeactivateVisuals = false;
						if ( selectorDescriptor.latchDisable
							|| labelInfo.getSettings().latchDisable
							|| (holdDuration > m_iLastUserMotionTimeoutInMs)
							)
						{
							newDeactivateVisuals = true;
							bProcessed = true;
						}
						if (newDeactivateVisuals) {
							selectorPressed = false;
							// hand the release over to the touch handler
							touchHandlerHelper
									.sendEmptyMessage(SelectorTouchEventHandler.MSG_DEACTIVATE_SELECTOR);
						}
						break;
					}
					// Listen goes off on release only after a long hold; latchDisable flags are
					// not checked for listen.
					case LISTEN:
						if (selectorDescriptor.isRxOn()  
								&& ( holdDuration > m_iLastUserMotionTimeoutInMs )
						)
						{
								updateNodeState(imgViewCopy, touchTypeCopy,
										selectorDescriptor, labelInfo,
										"ACTION_UP("
												+ holdDuration
												+ "ms)" + "/LISTEN->OFF");
						}
						break;
					case TALK_LISTEN:
						// Uses the zone stamped by the hold or tap rather than the zone computed
						// for this event.
						SelectorTouchType lastTouchType = mLastUserMotion.touchType;
						if (lastTouchType
								.equals(UserMotion.SelectorTouchType.SPLIT)) {
							if (selectorDescriptor.isTxOn()
									&& ( selectorDescriptor.latchDisable
											|| labelInfo.getSettings().latchDisable
											|| (holdDuration > m_iLastUserMotionTimeoutInMs)
									)
								) {
								updateNodeState(imgViewCopy,
										UserMotion.SelectorTouchType.TX,
										selectorDescriptor, labelInfo,
										"ACTION_UP(" + holdDuration
												+ "ms)/LISTEN/SPLIT TX->OFF");
							}

							if (selectorDescriptor.isRxOn()
									 && (holdDuration > m_iLastUserMotionTimeoutInMs)
								) {
								updateNodeState(imgViewCopy,
										UserMotion.SelectorTouchType.RX,
										selectorDescriptor, labelInfo,
										"ACTION_UP(" + holdDuration
												+ "ms)/LISTEN/SPLIT RX"
														+ "-SPLIT->OFF");
							}
						} else if (lastTouchType
								.equals(UserMotion.SelectorTouchType.TX)) {
							boolean newDeactivateVisuals = false;
							if ( selectorDescriptor.latchDisable
								|| labelInfo.getSettings().latchDisable
								|| (holdDuration > m_iLastUserMotionTimeoutInMs)
								)
							{
								newDeactivateVisuals = true;
								bProcessed = true;
							}
							if (newDeactivateVisuals) {
								selectorPressed = false;
								// hand the release over to the touch handler
								touchHandlerHelper
										.sendEmptyMessage(SelectorTouchEventHandler.MSG_DEACTIVATE_SELECTOR);
							}
						} else {
							if (selectorDescriptor.isRxOn()
									&& ( holdDuration > m_iLastUserMotionTimeoutInMs )
							)
							{
								updateNodeState(imgViewCopy, lastTouchType,
										selectorDescriptor, labelInfo,
										"ACTION_UP/RX");
							}
						}
					// TALK_LISTEN runs on into default, which only breaks.
					default:
						break;
					}
					// at the end of ACTION_UP processing for any given mOde
					// set this as start again of any further processing
					selectorPressed = false;
					mActionDownTouchType = null;

					// if no update to the UI happens, it the user would
					// perceive a none response
					if (!bProcessed) {
						mGridItemListener.onGridItemDataSetChanged();
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
				default:
					break;
				}

				// Cancel reports the event as not handled; every other action reports it handled.
				if ((actionType & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL)
					return true;

				return false;
			}

		});
	}

	/**
	 * Callbacks the item uses to reach its owner. Talk and listen notifications pass 1 for on and
	 * -1 for off, and onGridItemSendSelectorState's flag is true for talk changes and false for
	 * listen changes.
	 */
	public interface GridItemListener {
		void onGridItemUpdateAudioTx();

		void onGridItemSendSelectorState(
				ClientSelectorDescriptor selectorDescriptor, boolean isTxUpdate);

		void onGridItemTalkOn(int on,
				ClientSelectorDescriptor selectorDescriptor);

		void onGridItemListenOn(int on);

		void onGridItemDataSetChanged();

		void onGridItemRequestDisallowInterceptTouchEvent(
				boolean disallowInterceptTouchEvent);

		void onSelectGridItemAtLocation(SelectorGridItem selectorGridItem);
	}

	/**
	 * Toggles state for the given zone. Each branch flips the flag, notifies the listener in a
	 * fixed order (talk or listen, then audio TX for talk, then selector state) and redraws. For a
	 * call-notification cell it acts on the current notification item's descriptor, not on this
	 * cell's.
	 */
	protected void updateNodeState(ImageView imgView, SelectorTouchType type,
			ClientSelectorDescriptor selectorDescriptor, LabelInfo labelInfo,
			String sCallerName) {
		switch (selectorDescriptor.selectorType) {
		case FORMATTING_SELECTOR:
			if (selectorDescriptor.formattingSelectorType
					.equals(FormattingSelectorType.FORMATTING_SELECTOR_TYPE_CALL_NOTIFICATION)) {

				// When the manager adds an item while browsing, the control panel fragment's
				// static instance processes the notification queue before the current item is
				// read.
				if (mCallNotificationManager.addCallNotificationItemIfBrowsing()) {
					// act upon CN
					ControlPanelFragment.inst.manageCallNotificationQueue();
				}

				CallNotificationItem CNItem = mCallNotificationManager
						.getCurrentCallNotificationItem();
				if (CNItem != null) {
					ClientSelectorDescriptor selDescriptor = CNItem
							.getSelectorDescriptor();
					// reset the active CN flag before toggling talk
					if (selDescriptor.isTxOn()
							&& selDescriptor.isCallNotificationActive())
						selDescriptor.setCallNotificationActive(false);
					
					selDescriptor.flipTxState();

					// record the user's activation state on the CN item
					CNItem.setUserActivationState(selDescriptor.isTxOn());

					mGridItemListener.onGridItemTalkOn(selDescriptor
							.isTxOn() ? 1:-1, selDescriptor);
					mGridItemListener.onGridItemUpdateAudioTx();
					mGridItemListener.onGridItemSendSelectorState(
							selDescriptor, true);
					updateSelectorImage(selDescriptor, mClient
							.getLabelInfo(CNItem.getSelectorDescriptor().labelId),
							imgView, true);
				}
			}
			break;
		case LISTEN:
			selectorDescriptor.flipRxState();

			mGridItemListener.onGridItemListenOn(selectorDescriptor
					.isRxOn() ? 1:-1);
			mGridItemListener.onGridItemSendSelectorState(selectorDescriptor,
					false);
			updateSelectorImage(selectorDescriptor, labelInfo, imgView, false);
			break;
		case TALK:
			if (selectorDescriptor.isTxOn()
					&& selectorDescriptor.isCallNotificationActive())
				selectorDescriptor.setCallNotificationActive(false);

			selectorDescriptor.flipTxState();

			mGridItemListener.onGridItemTalkOn(selectorDescriptor
					.isTxOn() ? 1:-1, selectorDescriptor);
			mGridItemListener.onGridItemUpdateAudioTx();
			mGridItemListener.onGridItemSendSelectorState(selectorDescriptor,
					true);
			updateSelectorImage(selectorDescriptor, labelInfo, imgView, true);
			break;
		case TALK_LISTEN:
			// SPLIT satisfies both checks, so one call flips TX and then RX.
			if (type.equals(SelectorTouchType.TX)
					|| type.equals(SelectorTouchType.SPLIT)) {

				if (selectorDescriptor.isTxOn()
						&& selectorDescriptor.isCallNotificationActive())
					selectorDescriptor.setCallNotificationActive(false);

				selectorDescriptor.flipTxState();

				mGridItemListener.onGridItemTalkOn(selectorDescriptor
						.isTxOn() ? 1:-1, selectorDescriptor);
				mGridItemListener.onGridItemUpdateAudioTx();
				mGridItemListener.onGridItemSendSelectorState(selectorDescriptor,
						true);
				updateSelectorImage(selectorDescriptor, labelInfo, imgView, true);
			}
			if (type.equals(SelectorTouchType.RX)
					|| type.equals(SelectorTouchType.SPLIT)) {
				selectorDescriptor.flipRxState();

				mGridItemListener.onGridItemListenOn(selectorDescriptor
						.isRxOn() ? 1:-1);
				mGridItemListener.onGridItemSendSelectorState(selectorDescriptor,
						false);
				updateSelectorImage(selectorDescriptor, labelInfo, imgView, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Deactivates a UI item 
	 * -by not implementing toggling strategy
	 * -by turning off the UI item
	 * -by updating mGridItemListener of the change 
	 */
	protected void deactivateNodeState(ImageView imgView,
			SelectorTouchType type,
			ClientSelectorDescriptor selectorDescriptor, LabelInfo labelInfo,
			String sCallerName) {
		
		// Unlike updateNodeState, states are set off explicitly, and each single-type branch acts
		// only when its state is on, so repeated calls send no repeated talk or listen notices.
		// The data-set notice at the end is sent on every call.
		switch (selectorDescriptor.selectorType) {
		case FORMATTING_SELECTOR:
			if (selectorDescriptor.formattingSelectorType
					.equals(FormattingSelectorType.FORMATTING_SELECTOR_TYPE_CALL_NOTIFICATION)) {
				CallNotificationItem CNItem = mCallNotificationManager
						.getCurrentCallNotificationItem();

				if (CNItem != null) {
					ClientSelectorDescriptor selDescriptor = CNItem
							.getSelectorDescriptor();

					if (selDescriptor.isTxOn()) {

						if (selDescriptor.isTxOn()
								&& selDescriptor
										.isCallNotificationActive()) {
							selDescriptor.setCallNotificationActive(false);
						}
							
						selDescriptor.setTxOn(false);

						// record the user's activation state on the CN item
						CNItem.setUserActivationState(selDescriptor
								.isTxOn());

						mGridItemListener.onGridItemTalkOn(-1, selDescriptor);
						mGridItemListener.onGridItemUpdateAudioTx();
						mGridItemListener.onGridItemSendSelectorState(
								selDescriptor, true);
						updateSelectorImage(selDescriptor, mClient
								.getLabelInfo(CNItem.getSelectorDescriptor().labelId),
								imgView, true);
					}
				}
			}
			break;
		case LISTEN:
			if (selectorDescriptor.isRxOn()) {
				selectorDescriptor.setRxOn(false);
				mGridItemListener.onGridItemListenOn(-1);
				mGridItemListener.onGridItemSendSelectorState(selectorDescriptor,
						false);
				updateSelectorImage(selectorDescriptor, labelInfo, imgView, false);
			}
			break;
		case TALK:
			if (selectorDescriptor.isTxOn()) {
				if (selectorDescriptor.isTxOn()
						&& selectorDescriptor.isCallNotificationActive())
					selectorDescriptor.setCallNotificationActive(false);
				selectorDescriptor.setTxOn(false);

				mGridItemListener.onGridItemTalkOn(-1, selectorDescriptor);
				mGridItemListener.onGridItemUpdateAudioTx();
				mGridItemListener.onGridItemSendSelectorState(selectorDescriptor,
						true);
				updateSelectorImage(selectorDescriptor, labelInfo, imgView, true);
			}
			break;
		case TALK_LISTEN:
			if (type.equals(SelectorTouchType.TX)
					|| type.equals(SelectorTouchType.SPLIT)
					&& selectorDescriptor.isTxOn()) {

				if (selectorDescriptor.isTxOn()
						&& selectorDescriptor.isCallNotificationActive())
					selectorDescriptor.setCallNotificationActive(false);
				selectorDescriptor.setTxOn(false);

				mGridItemListener.onGridItemTalkOn(-1, selectorDescriptor);
				mGridItemListener.onGridItemUpdateAudioTx();
				mGridItemListener.onGridItemSendSelectorState(selectorDescriptor,
						true);
				updateSelectorImage(selectorDescriptor, labelInfo, imgView, true);
				}
			// RX or SPLIT releases listen only while it is on.
			if ((type.equals(SelectorTouchType.RX)
					|| type.equals(SelectorTouchType.SPLIT))
					&& selectorDescriptor.isRxOn()) {
				selectorDescriptor.setRxOn(false);

				mGridItemListener.onGridItemListenOn(-1);
				mGridItemListener.onGridItemSendSelectorState(selectorDescriptor,
						false);
				updateSelectorImage(selectorDescriptor, labelInfo, imgView, false);
			}
			break;
		default:
			break;
		}
		mGridItemListener.onGridItemDataSetChanged();
	}

	public SelectorType getSelectorType() {
		return this.mSelectorDescriptor.selectorType;
	}

	public FormattingSelectorType getFormattingSelectorType() {
		return this.mSelectorDescriptor.formattingSelectorType;
	}

	/**
	 * Used by the reorder tap handler to skip call-notification cells.
	 */
	public boolean isGridItemCallNotification() {
		return getSelectorType() == SelectorType.FORMATTING_SELECTOR
				&& getFormattingSelectorType() == FormattingSelectorType.FORMATTING_SELECTOR_TYPE_CALL_NOTIFICATION;
	}

	/**
	 * Utility method to get a color int from a color long laid out as
	 * 0x..bbggrr. Any alpha bits are ignored.
	 * 
	 * @param c
	 *            color long
	 * @return java color
	 */
	public static int getColorInt(long c) {

		// Example: c = 0x123456 gives red 0x56, green 0x34, blue 0x12; bits above the low 24 are
		// masked off.
		int red = (int) (0xff & c);
		int green = (int) ((0xff00 & c) >> 8);
		int blue = (int) ((0xff0000 & c) >> 16);

		return Color.rgb(red, green, blue);
	}

	/**
	 * This item and each direct ViewGroup child get the same size; other direct children keep
	 * their own layout parameters.
	 */
	public void updateDimensions(int colWidth, int rowHeight) {
		setLayoutParams(new LayoutParams(colWidth, rowHeight));
		int iNbchilds = getChildCount();

		for (int i = 0; i < iNbchilds; i++) {
			View child = getChildAt(i);
			if (child instanceof ViewGroup) {
				child.setLayoutParams((new LayoutParams(colWidth, rowHeight)));
			}
		}
	}

	/**
	 * Formatters other than call notifications have no image to draw.
	 */
	protected void updateSelectorImage(
			ClientSelectorDescriptor selectorDescriptor, LabelInfo labelInfo,
			ImageView imgView, boolean isTxUpdate) {
		if (selectorDescriptor.isFormatter()
				&& !selectorDescriptor.isCallNotification()) {
			return;
		}
		// if selector is not yet connected draw it disconnected
		// unless this update is shifting round Selectors in which case we'll
		// call this routine but it is not the actual DISCONNECTED state
		if (!selectorDescriptor.isCallNotification()
				&& !mClient.isConnected(labelInfo) && !mReorderMode) {
			// Before drawing the disabled image, any TX or RX still on is switched off and
			// reported so the owner sees the state change; reorder mode skips this so moving cells
			// does not alter their state.
			if (selectorDescriptor.isTxOn()) {
				selectorDescriptor.setTxOn(false);
				mGridItemListener.onGridItemTalkOn(-1, selectorDescriptor);
				mGridItemListener.onGridItemUpdateAudioTx();
				mGridItemListener.onGridItemSendSelectorState(selectorDescriptor,
						true);
			}
			if (selectorDescriptor.isRxOn()) {
				selectorDescriptor.setRxOn(false);
				mGridItemListener.onGridItemListenOn(-1);
				mGridItemListener.onGridItemSendSelectorState(selectorDescriptor,
						false);
			}
			imgView.setImageDrawable(getResources().getDrawable(
					mSelectorResourceTracker.getResourceSelectorDisabled()));
		} else {
			updateNodeTxRxImage(imgView, selectorDescriptor);
		}
	}

	/**
	 * Picks the drawable from the descriptor's TX, RX and call-notification flags; reorder mode
	 * draws the inactive images.
	 */
	protected void updateNodeTxRxImage(ImageView imgView,
			ClientSelectorDescriptor selectorDescriptor) {
		switch (selectorDescriptor.selectorType) {
		case FORMATTING_SELECTOR:
			if (selectorDescriptor.formattingSelectorType
					.equals(FormattingSelectorType.FORMATTING_SELECTOR_TYPE_CALL_NOTIFICATION)) {
				if (mReorderMode) {
					// don't bother with formatting indication in reorder mode
					break;
				} else {
					CallNotificationItem CNItem = null;
					// A notification item is fetched only while a notification is active or being
					// browsed; otherwise the disabled image is drawn.
					if (mCallNotificationManager
							.isCallNotificationActive() || mCallNotificationManager.isBrowsingActive())
						CNItem = mCallNotificationManager.getCurrentCallNotificationItem();

					if (CNItem != null) {
						if (CNItem.getSelectorDescriptor()
								.isCallNotificationActive()
								&& !CNItem.getSelectorDescriptor().isTxOn()) {
							// animation
							imgView.setImageDrawable(getResources()
									.getDrawable(
											mSelectorResourceTracker
													.getResourceAnimCallNotificationTalk()));
							// The resource must be an AnimationDrawable for this cast; start
							// begins its frame cycle.
							AnimationDrawable frameAnimation = (AnimationDrawable) imgView
									.getDrawable();
							frameAnimation.start();
						} else if (CNItem.getSelectorDescriptor().isTxOn()) {
							imgView.setImageDrawable(getResources()
									.getDrawable(
											mSelectorResourceTracker
													.getResourceSelectorTalkActive()));
						} else {
							imgView.setImageDrawable(getResources()
									.getDrawable(
											mSelectorResourceTracker
													.getResourceSelectorTalkInactive()));
						}
					} else {
						imgView.setImageDrawable(getResources().getDrawable(
								mSelectorResourceTracker
										.getResourceSelectorDisabled()));
					}

				}
			}
			break;
		case LISTEN:
			if (selectorDescriptor.isRxOn() && !mReorderMode) {
				imgView.setImageDrawable(getResources().getDrawable(
						mSelectorResourceTracker
								.getResourceSelectorListenActive()));
			} else {
				imgView.setImageDrawable(getResources().getDrawable(
						mSelectorResourceTracker
								.getResourceSelectorListenInactive()));
			}
			break;
		case TALK:
			// Four outcomes: notification ringing with TX off shows the animation; TX on shows the
			// active image and cancels any pending restore; if the animation was just showing, the
			// current image is held for 20 s; otherwise the inactive image is drawn unless a
			// restore is pending.
			if (selectorDescriptor.isCallNotificationActive()
					&& !selectorDescriptor.isTxOn() && !mReorderMode) {
				imgView.setImageDrawable(getResources().getDrawable(
						mSelectorResourceTracker
								.getResourceAnimCallNotificationTalk()));
				AnimationDrawable frameAnimation = (AnimationDrawable) imgView
						.getDrawable();
				frameAnimation.start();
				mCallNotificationWasOn = true;
			} else if (selectorDescriptor.isTxOn() && !mReorderMode) {
				// As for talk/listen, a pending restore must not overwrite the active image.
				if (mCNFlashingRunnable != null) {
					mCNFlashingTimer.removeCallbacks(mCNFlashingRunnable);
				}
				imgView.setImageDrawable(getResources().getDrawable(
						mSelectorResourceTracker
								.getResourceSelectorTalkActive()));
				mCallNotificationWasOn = false;
				mCNFlashing = false;
			} else {
				// Example: the animation is drawn and mCallNotificationWasOn is set; the
				// notification ends with TX off, so this redraw posts the runnable and sets
				// mCNFlashing; redraws in the next 20000 ms skip drawing, and the runnable then
				// draws the inactive image.
				if (mCallNotificationWasOn) {
					Log.d(LOG_TAG, "Talk Active persistance timer started");

					mCallNotificationWasOn = false;
					mCNFlashing = true;
					if (mCNFlashingRunnable != null) {
						mCNFlashingTimer
								.removeCallbacks(mCNFlashingRunnable);
					}

					// The runnable keeps its own reference to the image view and runs on the
					// shared Handler's looper.
					mCNFlashingRunnable = new Runnable() {
						ImageView scopedImgView = imgView;

						@Override
						public void run() {
							Log.d(LOG_TAG,
									"Talk Active persistance timer expired");
							scopedImgView.setImageDrawable(getResources()
									.getDrawable(
											mSelectorResourceTracker
													.getResourceSelectorTalkInactive()));
							mCNFlashing = false;
						}
					};
					mCNFlashingTimer.postDelayed(mCNFlashingRunnable,
							defaultCNFlashingTimeInMs);
				} else {
					if (!mCNFlashing) {
						imgView.setImageDrawable(getResources().getDrawable(
								mSelectorResourceTracker
										.getResourceSelectorTalkInactive()));
					}
				}
			}
			break;
		case TALK_LISTEN:
			if (selectorDescriptor.isCallNotificationActive()
					&& !selectorDescriptor.isTxOn() && !mReorderMode) {
				// The animation variant follows whether listening is on.
				int resource = selectorDescriptor.isRxOn() ? mSelectorResourceTracker
						.getResourceAnimCallNotificationTalkListenListenActive()
						: mSelectorResourceTracker
								.getResourceAnimCallNotificationTalkListenListenInactive();
				imgView.setImageDrawable(getResources().getDrawable(resource));
				AnimationDrawable frameAnimation = (AnimationDrawable) imgView
						.getDrawable();
				frameAnimation.start();

				mCallNotificationWasOn = true;
			} else if (selectorDescriptor.isTxOn() && !mReorderMode) {
				if (mCNFlashingRunnable != null) {
					mCNFlashingTimer.removeCallbacks(mCNFlashingRunnable);
				}

				mCallNotificationWasOn = false;
				mCNFlashing = false;

				// With RX on the combined active image is drawn, otherwise the talk-only active
				// image.
				int resource = selectorDescriptor.isRxOn() ? mSelectorResourceTracker
						.getResourceSelectorTalkListenActive()
						: mSelectorResourceTracker
								.getResourceSelectorTalkListenTalkActive();
				imgView.setImageDrawable(getResources().getDrawable(resource));
			} else {
				if (mCallNotificationWasOn) {
					mCallNotificationWasOn = false;
					mCNFlashing = true;
					if (mCNFlashingRunnable != null) {
						mCNFlashingTimer.removeCallbacks(mCNFlashingRunnable);
					}

					mCNFlashingRunnable = new Runnable() {
						ImageView scopedImgView = imgView;

						@Override
						public void run() {
							// The image is chosen when the runnable runs, so an RX change during
							// the 20 s delay shows once it fires.
							int resource = selectorDescriptor.isRxOn() ? mSelectorResourceTracker
									.getResourceSelectorTalkListenListenActive()
									: mSelectorResourceTracker
											.getResourceSelectorTalkListenInactive();
							scopedImgView.setImageDrawable(getResources()
									.getDrawable(resource));
							mCNFlashing = false;
						}
					};
					mCNFlashingTimer.postDelayed(mCNFlashingRunnable,
							defaultCNFlashingTimeInMs);
				} else {
					if (!mCNFlashing) {
						int resource = selectorDescriptor.isRxOn() ? mSelectorResourceTracker
								.getResourceSelectorTalkListenListenActive()
								: mSelectorResourceTracker
										.getResourceSelectorTalkListenInactive();
						imgView.setImageDrawable(getResources().getDrawable(
								resource));
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The latest pending restore, kept so a later redraw or a hold activation can cancel it.
	 */
	private Runnable mCNFlashingRunnable;

	/* reorder logic */

	public void setReorderTouchMode() {
		// Set first because the redraw below and every image path read this flag.
		mReorderMode = true;

		ImageView imgView = (ImageView) findViewById(R.id.imgViewSelector);
		// Every touch on the image now goes only to the gesture detector; the standard listener
		// and its thread map are dropped.
		imgView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetectorReorder.onTouchEvent(event);
			}
		});
		updateSelector();
	}

	/**
	 * Returns Selector to ordinary operating mode, eg not in REORDER state.
	 */
	public void resetStandardTouchListener() {
		// Cleared before the new listener and redraw so both see normal mode; the new listener
		// starts with an empty thread map.
		mReorderMode = false;

		setStandardTouchListener(getSelectorDescriptor(), mLabelInfo);
		updateSelector();
	}

	public void updateSelector() {
		updateSelector(mSelectorDescriptor, mLabelInfo);
	}

	/**
	 * Outside reorder mode a call-notification cell takes its name and voice-activity state from
	 * the current notification item while one is active or browsed. The image is still drawn from
	 * the passed descriptor, and updateNodeTxRxImage looks the item up itself.
	 */
	@SuppressLint("NewApi")
	public void updateSelector(ClientSelectorDescriptor selectorDescriptor,
			LabelInfo labelInfo) {
		ConfigurationData configurationData = mClient.getConfigurationData();

		// if a CN is active or being browsed, show the current CN item
		CallNotificationItem currentCallNotification = null;
		ClientSelectorDescriptor newSelectorDescriptor = selectorDescriptor;
		LabelInfo newLabelInfo = labelInfo;

		// Note: only update with CN attributes if reorderMode is off
		if (selectorDescriptor.isCallNotification()
				&& !mReorderMode) {
			// Relies on the manager returning a current item whenever it reports active or
			// browsing.
			if (mCallNotificationManager.isCallNotificationActive()
					|| mCallNotificationManager.isBrowsingActive()) {
				currentCallNotification = mCallNotificationManager
						.getCurrentCallNotificationItem();
				// update based on call notification item
				newSelectorDescriptor = currentCallNotification
						.getSelectorDescriptor();
				newLabelInfo = mClient
						.getLabelInfo(newSelectorDescriptor.labelId);
			}
		}
		if (mReorderMode && selectorDescriptor.isCallNotification()) {
			setSelectorName(mTextView, selectorDescriptor, labelInfo);
		} else {
			setSelectorName(mTextView, newSelectorDescriptor, newLabelInfo);
		}

		// Non-notification formatters are hidden in normal mode and shown in reorder mode so they
		// can be moved.
		if (selectorDescriptor.isFormatter()
				&& !selectorDescriptor.isCallNotification()) {
			if (mReorderMode) {
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.INVISIBLE);
			}
			highlightSelector(selectorDescriptor.isHighlighted());
		} else {
			// set color based on nodes talk or listen and also
			// check whether selector is connected
			if (mReorderMode) {
				// Color state: reorder mode uses ACTIVE, a disconnected non-notification selector
				// uses DISABLED, and voice activity with indication turned on uses VOICE_ACTIVE,
				// except a TALK selector with a non-blank listen-only name, which stays ACTIVE.
				mSelectorResourceTracker.updateSelector(
						SelectorState.ACTIVE, this, configurationData, mVersion);				
			} else if (!selectorDescriptor.isCallNotification()
					&& !mClient.isConnected(labelInfo)) {
				mSelectorResourceTracker.updateSelector(
						SelectorState.DISABLED, this, configurationData,
						mVersion);
			} else {
				if (configurationData.getClientOptions()
						.isShowVoiceActivityIndication()
						&& newSelectorDescriptor.isVoiceActive()) {
					if (newLabelInfo.getSelectorListenOnlyName().trim().length() == 0
							|| !newSelectorDescriptor.selectorType
									.equals(SelectorType.TALK)) {
						mSelectorResourceTracker.updateSelector(
								SelectorState.VOICE_ACTIVE, this,
								configurationData, mVersion);
					} else {
						mSelectorResourceTracker.updateSelector(
								SelectorState.ACTIVE, this, configurationData,
								mVersion);
					}
				} else {
					mSelectorResourceTracker.updateSelector(
							SelectorState.ACTIVE, this, configurationData,
							mVersion);
				}
			}

			ImageView imgView = (ImageView) findViewById(R.id.imgViewSelector);
			updateSelectorImage(selectorDescriptor, labelInfo, imgView, true);
			// Applied after the state color so a highlight overrides it; in normal mode
			// highlighting is shown only on formatters.
			if (mReorderMode) {
				highlightSelector(selectorDescriptor.isHighlighted());
			}
		}
	}

	/**
	 * Restores Selector to normal (not-selected color)
	 */
	public void restoreNormalColor() {
		// The full redraw runs first, then spacers get their background and text background set
		// again.
		updateSelector(mSelectorDescriptor, mLabelInfo);
		if (mSelectorDescriptor.isSpacer()) {
			findViewById(R.id.fixedSizeVisibleSelector)
					.setBackgroundColor(
							mClient.getConfigurationData()
									.getUserInterfaceOptions()
									.getArgbNormalTextBackground());
			// A fully transparent color lets the spacer background show through the text.
			mTextView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * The flag is stored on the descriptor and shown by updateSelector only in reorder mode or on
	 * formatters.
	 */
	public void setHighlight(boolean isHighlight) {
		getSelectorDescriptor().setHighlighted(isHighlight);
		updateSelector();
	}

	public void highlightSelector(boolean isHighlighted) {
		if (isHighlighted) {
			mSelectorResourceTracker.updateSelector(SelectorState.HIGHLIGHTED,
					this, mClient.getConfigurationData(), mVersion);
		} else {
			mSelectorResourceTracker.updateSelector(SelectorState.ACTIVE, this,
					mClient.getConfigurationData(), mVersion);
		}
	}

	/**
	 * Sends an event through this view's normal dispatch, so the owner can forward touches
	 * received elsewhere.
	 */
	public void passOnMotionEvent(MotionEvent ev) {
		dispatchTouchEvent(ev);
	}
}
