/*
 * Builds the drawable IDs, padding and colours that paint the selector tiles of the control panel,
 * using a style and a size chosen once in the constructor. The constructor maps the style and size
 * strings to enums and fills one complete set of drawable resource IDs, which callers read back
 * through the getters. updateSelector then restyles one SelectorGridItem for a SelectorState,
 * routing to the classic or modern painter and then always refreshing the listen and talk legends.
 * Legend padding comes from pixel values that are computed once and shared by every instance
 * through static fields. setBackground paints the ViewPager that holds the selectors.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;

public class SelectorGraphicsUtil {

  /**
   * Stays null when the constructor's size string matches none of the five known names.
   */
  private UserInterfaceOptions.SelectorStyle mSelectorStyle;
  private UserInterfaceOptions.SelectorSize mSelectorSize;

  // Resource ID's
  private int mResourceSelectorDisabled;
  /**
   * These hold R.drawable IDs and are set only by the constructor, from the branch that matches
   * the style and size.
   */
  private int mResourceSelectorListenActive;
  private int mResourceSelectorListenInactive;
  private int mResourceSelectorSpacer;
  private int mResourceSelectorTalkActive;
  private int mResourceSelectorTalkTempActive;
  private int mResourceSelectorTalkInactive;
  private int mResourceSelectorTalkListenActive;
  private int mResourceSelectorTalkListenInactive;
  private int mResourceSelectorTalkListenListenActive;
  private int mResourceSelectorTalkListenTalkActive;
  private int mResourceSelectorTalkListenTempTalkActive;
  private int mResourceAnimCallNotificationTalk;
  private int mResourceAnimCallNotificationTalkListenListenActive;
  private int mResourceAnimCallNotificationTalkListenListenInactive;

  /**
   * A 4x5 ColorMatrix that inverts each colour channel and keeps alpha: each output channel is 255
   * minus the input, so red 200 becomes 55. It is used to show the one-big image in its
   * highlighted and voice-active states.
   */
  private static final float[] NEGATIVE =
      {
          -1.0f,     0,     0,    0, 255, // red
          0, -1.0f,     0,    0, 255, // green
          0,     0, -1.0f,    0, 255, // blue
          0,     0,     0, 1.0f,   0  // alpha
      };

  public UserInterfaceOptions.SelectorStyle getSelectorStyle() {
    return this.mSelectorStyle;
  }

  public void setSelectorStyle(UserInterfaceOptions.SelectorStyle _selectorStyle) {
    this.mSelectorStyle = _selectorStyle;
  }

  public UserInterfaceOptions.SelectorSize getSelectorSize() {
    return this.mSelectorSize;
  }

  public void setSelectorSize(UserInterfaceOptions.SelectorSize _selectorSize) {
    this.mSelectorSize = _selectorSize;
  }

  public int getResourceSelectorDisabled() {
    return mResourceSelectorDisabled;
  }

  public int getResourceSelectorListenActive() {
    return mResourceSelectorListenActive;
  }

  public int getResourceSelectorListenInactive() {
    return mResourceSelectorListenInactive;
  }

  public int getResourceSelectorSpacer() {
    return mResourceSelectorSpacer;
  }

  public int getResourceSelectorTalkTempActive() {
    return mResourceSelectorTalkTempActive;
  }

  public int getResourceSelectorTalkActive() {
    return mResourceSelectorTalkActive;
  }

  public int getResourceSelectorTalkInactive() {
    return mResourceSelectorTalkInactive;
  }

  public int getResourceSelectorTalkListenActive() {
    return mResourceSelectorTalkListenActive;
  }

  public int getResourceSelectorTalkListenInactive() {
    return mResourceSelectorTalkListenInactive;
  }

  public int getResourceSelectorTalkListenListenActive() {
    return mResourceSelectorTalkListenListenActive;
  }

  public int getResourceSelectorTalkListenTalkActive() {
    return mResourceSelectorTalkListenTalkActive;
  }

  public int getResourceSelectorTalkListenTempTalkActive() {
    return mResourceSelectorTalkListenTempTalkActive;
  }

  public int getResourceAnimCallNotificationTalk() {
    return mResourceAnimCallNotificationTalk;
  }

  public int getResourceAnimCallNotificationTalkListenListenActive() {
    return mResourceAnimCallNotificationTalkListenListenActive;
  }

  public int getResourceAnimCallNotificationTalkListenListenInactive() {
    return mResourceAnimCallNotificationTalkListenListenInactive;
  }

  /**
   * These are static and shared by all instances, so they hold the pixel sizes computed from the
   * first DisplayMetrics passed in, even if later instances get different metrics.
   */
  private static int[] mPaddingSide = null;
  private static int mPaddingBottomClassic = 0;
  private static int mPaddingBottomModern = 0;

  /**
   * The null check makes this run only once per process; after that the cached pixel values are
   * reused.
   */
  private void initPaddingValues(DisplayMetrics metrics) {

    if (mPaddingSide != null) {
      return;
    }

    // Index 0 to 3 matches SMALL, MEDIUM, LARGE and XLARGE in updateSelectorLegends.
    mPaddingSide = new int[] {0, 0, 0, 0};

    // applyDimension multiplies dp by the screen density and the cast drops the fraction: at
    // density 1.5, 5dp gives 7.5 and is stored as 7 pixels.
    mPaddingSide[0] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
    mPaddingSide[1] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, metrics);
    mPaddingSide[2] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
    mPaddingSide[3] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, metrics);

    // Classic legends sit 6dp above the bottom edge, modern ones 2dp.
    mPaddingBottomClassic = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
        metrics);
    mPaddingBottomModern = (int) TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
  }

  /**
   * The padding cache is filled before anything else, so updateSelectorLegends can index
   * mPaddingSide on any instance.
   */
  public SelectorGraphicsUtil(String style, String size, DisplayMetrics metrics) {

    initPaddingValues(metrics);

    // Matching ignores case, so "Large" and "LARGE" both give LARGE; any other text leaves
    // mSelectorSize unset.
    if (size.equalsIgnoreCase("small")) {
      mSelectorSize = UserInterfaceOptions.SelectorSize.SMALL;
    } else if (size.equalsIgnoreCase("medium")) {
      mSelectorSize = UserInterfaceOptions.SelectorSize.MEDIUM;
    } else if (size.equalsIgnoreCase("large")) {
      mSelectorSize = UserInterfaceOptions.SelectorSize.LARGE;
    } else if (size.equalsIgnoreCase("xlarge")) {
      mSelectorSize = UserInterfaceOptions.SelectorSize.XLARGE;
    } else if (size.equalsIgnoreCase("onebig")) {
      mSelectorSize = UserInterfaceOptions.SelectorSize.ONEBIG;
    }

    // Both modern branches compare case-insensitively, so "modern" with any size except onebig
    // lands here.
    if (style.equalsIgnoreCase("Modern") && !(size.equalsIgnoreCase("onebig"))) {
      mSelectorStyle = UserInterfaceOptions.SelectorStyle.MODERN;
      mResourceSelectorDisabled = R.drawable.btn_modernselector_disabled;
      mResourceSelectorListenActive = R.drawable.btn_modernselector_listen_active;
      mResourceSelectorListenInactive = R.drawable.btn_modernselector_listen_inactive;
      mResourceSelectorSpacer = R.drawable.btn_modernselector_spacer;
      mResourceSelectorTalkActive = R.drawable.btn_modernselector_talk_active;
      mResourceSelectorTalkTempActive = R.drawable.btn_modernselector_talk_tempactive;
      mResourceSelectorTalkInactive = R.drawable.btn_modernselector_talk_inactive;
      mResourceSelectorTalkListenActive = R.drawable.btn_modernselector_talklisten_bothactive;
      mResourceSelectorTalkListenInactive = R.drawable.btn_modernselector_talklisten_inactive;
      mResourceSelectorTalkListenListenActive = R.drawable.btn_modernselector_talklisten_listenactive;
      mResourceSelectorTalkListenTalkActive = R.drawable.btn_modernselector_talklisten_talkactive;
      mResourceSelectorTalkListenTempTalkActive = R.drawable.btn_modernselector_talklisten_temptalkactive;
      mResourceAnimCallNotificationTalk = R.drawable.anim_list_call_notification_talk_modern;
      mResourceAnimCallNotificationTalkListenListenActive = R.drawable.anim_list_call_notification_talklisten_listen_active_modern;
      mResourceAnimCallNotificationTalkListenListenInactive = R.drawable.anim_list_call_notification_talklisten_listen_inactive_modern;
    } else if (style.equalsIgnoreCase("MODERN") && (size.equalsIgnoreCase("onebig"))) {
      // One-big modern uses its own talk drawables and talk animation, reuses the modern ones for
      // the rest, and assigns no temp-talk resources, so those two getters return the int default
      // 0.
      mSelectorStyle = UserInterfaceOptions.SelectorStyle.MODERN;
      mResourceSelectorDisabled = R.drawable.btn_modernselector_disabled;
      mResourceSelectorListenActive = R.drawable.btn_modernselector_listen_active;
      mResourceSelectorListenInactive = R.drawable.btn_modernselector_listen_inactive;
      mResourceSelectorSpacer = R.drawable.btn_modernselector_spacer;
      mResourceSelectorTalkActive = R.drawable.btn_onebigroundselector_talk_active;
      mResourceSelectorTalkInactive = R.drawable.btn_onebigselector_talk_inactive;
      mResourceSelectorTalkListenActive = R.drawable.btn_modernselector_talklisten_bothactive;
      mResourceSelectorTalkListenInactive = R.drawable.btn_modernselector_talklisten_inactive;
      mResourceSelectorTalkListenListenActive = R.drawable.btn_modernselector_talklisten_listenactive;
      mResourceSelectorTalkListenTalkActive = R.drawable.btn_modernselector_talklisten_talkactive;
      mResourceAnimCallNotificationTalk = R.drawable.anim_list_call_notification_talk_onebig;
      mResourceAnimCallNotificationTalkListenListenActive = R.drawable.anim_list_call_notification_talklisten_listen_active_modern;
      mResourceAnimCallNotificationTalkListenListenInactive = R.drawable.anim_list_call_notification_talklisten_listen_inactive_modern;
    } else {
      // Any style other than modern, including an empty or unknown string, falls back to the
      // classic set; this also covers onebig with a non-modern style.
      mSelectorStyle = UserInterfaceOptions.SelectorStyle.CLASSIC;
      mResourceSelectorDisabled = R.drawable.btn_selector_disabled;
      mResourceSelectorListenActive = R.drawable.btn_selector_listen_active;
      mResourceSelectorListenInactive = R.drawable.btn_selector_listen_inactive;
      mResourceSelectorSpacer = R.drawable.btn_selector_spacer;
      mResourceSelectorTalkActive = R.drawable.btn_selector_talk_active;
      mResourceSelectorTalkTempActive = R.drawable.btn_selector_talk_tempactive;
      mResourceSelectorTalkInactive = R.drawable.btn_selector_talk_inactive;
      mResourceSelectorTalkListenActive = R.drawable.btn_selector_talklisten_bothactive;
      mResourceSelectorTalkListenInactive = R.drawable.btn_selector_talklisten_inactive;
      mResourceSelectorTalkListenListenActive = R.drawable.btn_selector_talklisten_listenactive;
      mResourceSelectorTalkListenTalkActive = R.drawable.btn_selector_talklisten_talkactive;
      mResourceSelectorTalkListenTempTalkActive = R.drawable.btn_selector_talklisten_temptalkactive;
      mResourceAnimCallNotificationTalk = R.drawable.anim_list_call_notification_talk;
      mResourceAnimCallNotificationTalkListenListenActive = R.drawable.anim_list_call_notification_talklisten_listen_active;
      mResourceAnimCallNotificationTalkListenListenInactive = R.drawable.anim_list_call_notification_talklisten_listen_inactive;
    }
  }

  /**
   * The NewApi lint is suppressed because View.setBackground is called only behind the SDK check
   * below.
   */
  @SuppressLint("NewApi")
  public void setBackground(ViewPager selectorsPager, Context applicationContext,
      UserInterfaceOptions userInterfaceOptions) {
    switch (mSelectorStyle) {
      case CLASSIC:
        selectorsPager.setBackgroundColor(applicationContext.getResources().getColor(
            R.color.vcom_background));
        break;
      case MODERN:
        // A window background colour configured with its alpha set takes priority over the bundled
        // drawable.
        if (UserInterfaceOptions.isAlphaSet(userInterfaceOptions
            .getArgbSelectorWindowBackground())) {
          selectorsPager.setBackgroundColor(userInterfaceOptions.getArgbSelectorWindowBackground());
        } else {
          // Before Jelly Bean only the older setBackgroundDrawable method is available, so the
          // same drawable goes through that call.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            selectorsPager.setBackground(applicationContext.getResources().
                getDrawable(R.drawable.background_controlpanel));
          } else {
            selectorsPager.setBackgroundDrawable(applicationContext.getResources().
                getDrawable(R.drawable.background_controlpanel));
          }
        }
        break;
      default:
        selectorsPager.setBackgroundColor(applicationContext.getResources().getColor(
            R.color.vcom_background));
        break;
    }
  }

  /**
   * The look of a selector tile; each painter gives these states different colours and visibility.
   */
  public enum SelectorState {
    ACTIVE, DISABLED, VOICE_ACTIVE, HIGHLIGHTED
  }

  /**
   * Shows only the legends that fit the selector type and colours them to match the style; it
   * needs a grid item whose layout holds both legend TextViews.
   */
  public void updateSelectorLegends(SelectorState sState, SelectorGridItem sGridItem,
      ConfigurationData configurationData) {
    TextView mLegendListen = (TextView) sGridItem.findViewById(R.id.textViewListenLegend);
    TextView mLegendTalk = (TextView) sGridItem.findViewById(R.id.textViewTalkLegend);

    // A hidden-legends option or a disabled selector hides both legends and returns without
    // touching padding or colour.
    if (configurationData.getClientOptions().isHideSelectorLegends() || sState.equals
        (SelectorState.DISABLED)) {
      mLegendListen.setVisibility(View.INVISIBLE);
      mLegendTalk.setVisibility(View.INVISIBLE);
    } else {

      int paddingSide = 0;

      // ONEBIG has no padding entry and ends up in the default branch, so its side padding stays
      // 0.
      switch (mSelectorSize) {
      case SMALL:
        paddingSide = mPaddingSide[0];
        break;
      case MEDIUM:
        paddingSide = mPaddingSide[1];
        break;
      case LARGE:
        paddingSide = mPaddingSide[2];
        break;
      case XLARGE:
        paddingSide = mPaddingSide[3];
        break;
      default:
        break;
      }

      UserInterfaceOptions uio = configurationData.getUserInterfaceOptions();
      int paddingBottom = 0;
      int foregroundColor = 0;
      // Modern legends take the configured normal text colour; classic legends always use the
      // fixed yellow.
      if (mSelectorStyle.equals(UserInterfaceOptions.SelectorStyle.MODERN)) {
        paddingBottom = mPaddingBottomModern;
        foregroundColor = uio.getArgbNormalTextForeground();
      } else {
        paddingBottom = mPaddingBottomClassic;
        foregroundColor = UserInterfaceOptions.COLOR_YELLOW;
      }

      // Side padding goes on the outer edge of each legend, right for talk and left for listen,
      // pulling the two apart by the same amount.
      mLegendTalk.setPadding(0, 0, paddingSide, paddingBottom);
      mLegendListen.setPadding(paddingSide, 0, 0, paddingBottom);

      // The listen legend shows only for LISTEN and TALK_LISTEN selectors, and the talk legend
      // below only for TALK and TALK_LISTEN, so a TALK_LISTEN selector shows both.
      if (!sGridItem.getSelectorType().equals(SelectorType.TALK_LISTEN) &&
          !sGridItem.getSelectorType().equals(SelectorType.LISTEN)) {
        mLegendListen.setVisibility(View.INVISIBLE);
      } else {
        mLegendListen.setVisibility(View.VISIBLE);
        mLegendListen.setTextColor(foregroundColor);
      }

      if (!sGridItem.getSelectorType().equals(SelectorType.TALK_LISTEN) &&
          !sGridItem.getSelectorType().equals(SelectorType.TALK)) {
        mLegendTalk.setVisibility(View.INVISIBLE);
      } else {
        mLegendTalk.setVisibility(View.VISIBLE);
        mLegendTalk.setTextColor(foregroundColor);
      }
    }
  }

  /**
   * The entry point for restyling a tile; the legend refresh runs last, after the body of the
   * selector has been painted.
   */
  public void updateSelector(SelectorState sState, SelectorGridItem sGridItem,
      ConfigurationData configurationData, Version programVersion) {

    // CLASSIC is the only style with its own painter; MODERN, and any other value, goes to the
    // modern painter.
    switch (mSelectorStyle) {
      case CLASSIC:
        updateSelectorClassic(sState, mSelectorSize, sGridItem, configurationData, programVersion);
        break;
      default:
        updateSelectorModern(sState, sGridItem, configurationData, programVersion);
        break;
    }

    updateSelectorLegends(sState, sGridItem, configurationData);
  }

  /**
   * It handles two layouts: when the one-big ImageView exists only its alpha and colour filter
   * change, otherwise the name text, the fixed-size background view and the background image are
   * recoloured.
   */
  private static void updateSelectorModern(SelectorState selectorState,
      SelectorGridItem sGridItem,
      ConfigurationData configurationData, Version programVersion) {

    TextView selectorName = (TextView) sGridItem.findViewById(R.id.textViewSelectorName);
    ImageView selectorImage = (ImageView) sGridItem.findViewById(R.id.imgViewSelectorBackground);
    UserInterfaceOptions uio = configurationData.getUserInterfaceOptions();

    View fixedSizeVisibleSelector = sGridItem.findViewById(R.id.fixedSizeVisibleSelector);

    // Whether this lookup returns null is what picks the one-big path in every case below.
    ImageView imageSelectorOneBig = (ImageView) sGridItem.findViewById(R.id.imgViewSelectorOneBig);


    switch (selectorState) {
      case DISABLED:
        if (imageSelectorOneBig != null) {
            // A 0.2 alpha dims the image, and clearing the filter removes any inversion left from
            // a highlighted or voice-active state.
            imageSelectorOneBig.setAlpha(0.2f);
            imageSelectorOneBig.setColorFilter(null);
        } else {
          selectorName.setTextColor(uio.getArgbDisableTextForeground());
          selectorName.setBackgroundColor(uio.getArgbDisableTextBackground());
          fixedSizeVisibleSelector.setBackgroundColor(uio.getArgbDisableTextBackground());
          selectorImage.setVisibility(View.GONE);
        }
        break;
      case ACTIVE:
        if (imageSelectorOneBig != null) {
          imageSelectorOneBig.setAlpha(1.0f);
          imageSelectorOneBig.setColorFilter(null);
        } else {

          selectorName.setTextColor(uio.getArgbNormalTextForeground());
          // Both branches set the same colours; they differ only in whether the background image
          // is hidden (alpha set) or shown.
          if (UserInterfaceOptions.isAlphaSet((uio.getArgbNormalTextBackground()))) {
            selectorName.setBackgroundColor(Color.TRANSPARENT);  //transparent
            fixedSizeVisibleSelector.setBackgroundColor(uio.getArgbNormalTextBackground());
            selectorImage.setVisibility(View.INVISIBLE);
          } else {
            selectorName.setBackgroundColor(Color.TRANSPARENT);  //transparent
            fixedSizeVisibleSelector.setBackgroundColor(uio.getArgbNormalTextBackground());
            selectorImage.setVisibility(View.VISIBLE);
          }
        }
        break;
      case HIGHLIGHTED:
        if (imageSelectorOneBig != null) {
          imageSelectorOneBig.setAlpha(1.0f);
          imageSelectorOneBig.setColorFilter(new ColorMatrixColorFilter(NEGATIVE));
        } else {
          // Highlighting swaps the normal colours: the text takes the normal background colour
          // and, when alpha is set, the tile takes the normal foreground.
          selectorName.setTextColor(uio.getArgbNormalTextBackground());
          if (UserInterfaceOptions.isAlphaSet((uio.getArgbNormalTextBackground()))) {
            selectorName.setBackgroundColor(Color.TRANSPARENT);  //transparent
            fixedSizeVisibleSelector.setBackgroundColor(uio.getArgbNormalTextForeground());
            selectorImage.setVisibility(View.INVISIBLE);
          } else {
            // Without an alpha-set background only the image is shown, so the name and tile
            // colours stay as the previous state left them.
            selectorImage.setVisibility(View.VISIBLE);
          }
        }
        break;
      case VOICE_ACTIVE:
        if (imageSelectorOneBig != null) {
          imageSelectorOneBig.setAlpha(1.0f);
          imageSelectorOneBig.setColorFilter(new ColorMatrixColorFilter(NEGATIVE));
        } else {
          selectorImage.setVisibility(View.INVISIBLE);
          selectorName.setBackgroundColor(Color.TRANSPARENT);  //transparent

          // Servers at or above the user-interface-settings version supply illuminate colours;
          // older servers fall back to the system options' voice-activity colours.
          if (programVersion.getServerVersion() >= Version.MIN_SERVER_VERSION_USER_INTERFACE_SETTINGS) {
            selectorName.setTextColor(uio.getArgbIlluminateTextForeground());
            fixedSizeVisibleSelector.setBackgroundColor(uio.getArgbIlluminateTextBackground());
          } else {
            // When both voice-activity colours are 0 they count as unset and black text on white
            // is used; otherwise both values are converted through SelectorGridItem.getColorInt.
            if ((configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor() == 0) &&
                (configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor() == 0)) {
              selectorName.setTextColor(Color.BLACK);
              fixedSizeVisibleSelector.setBackgroundColor(Color.WHITE);
            } else {
              selectorName.setTextColor(SelectorGridItem.getColorInt(configurationData
                  .getSystemOptions().getDwVoiceActivityIndicationTextColor()));
              fixedSizeVisibleSelector.setBackgroundColor(
                  SelectorGridItem.getColorInt(configurationData.getSystemOptions()
                      .getDwVoiceActivityIndicationBackgroundColor()));
            }
          }

        }
        break;
      default:
        break;
    }
  }

  /**
   * The classic look ignores the configured user-interface colours apart from voice activity and
   * always hides the background image.
   */
  private static void updateSelectorClassic(SelectorState sState,
      UserInterfaceOptions.SelectorSize sSize, SelectorGridItem sGridItem,
      ConfigurationData configurationData, Version programVersion) {

    TextView selectorName = (TextView) sGridItem.findViewById(R.id.textViewSelectorName);
    ImageView selectorImage = (ImageView) sGridItem.findViewById(R.id.imgViewSelectorBackground);
    ImageView imageSetLight = (ImageView) sGridItem.findViewById(R.id.imgViewSelector);
    configurationData.getUserInterfaceOptions();

    selectorImage.setVisibility(View.GONE);

    switch (sState) {
      case DISABLED:
      // Disabled and highlighted look the same here: gray text with the fixed blue fill behind the
      // selector centre.
      case HIGHLIGHTED:
        selectorName.setTextColor(UserInterfaceOptions.COLOR_GRAY);
        selectorName.setBackgroundColor(Color.TRANSPARENT);  //transparent
        imageSetLight.setBackgroundColor(UserInterfaceOptions.COLOR_CLASSIC_SELECTOR_BLUE_BACKGROUND); //selector button center
        break;
      case ACTIVE:
        selectorName.setTextColor(UserInterfaceOptions.COLOR_YELLOW);
        selectorName.setBackgroundColor(Color.TRANSPARENT);  //transparent
        imageSetLight.setBackgroundColor(Color.TRANSPARENT);
        break;
      // Voice activity clears the centre fill and colours only the name, using the same
      // zero-means-unset rule for system colours as the modern painter.
      case VOICE_ACTIVE:
        imageSetLight.setBackgroundColor(Color.TRANSPARENT);
        if ((configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor() == 0) &&
            (configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor() == 0)) {
          selectorName.setTextColor(Color.BLACK);
          selectorName.setBackgroundColor(Color.WHITE);
        } else {
          selectorName.setTextColor(SelectorGridItem.getColorInt(configurationData
              .getSystemOptions().getDwVoiceActivityIndicationTextColor()));
          selectorName.setBackgroundColor(
              SelectorGridItem.getColorInt(configurationData.getSystemOptions()
                  .getDwVoiceActivityIndicationBackgroundColor()));
        }
        break;
    }
  }

}
