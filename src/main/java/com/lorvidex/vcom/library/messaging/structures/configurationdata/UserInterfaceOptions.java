/*
 * Holds the colors, spacing and image file settings used to draw selectors; they start from fixed
 * defaults and updateOptions overwrites them from a received buffer. Colors arrive as packed
 * integers with red in the low byte and are converted to opaque ARGB ints, with zero kept as
 * transparent. Style and size are set at construction, and setSelectorSize can change the size
 * later.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class UserInterfaceOptions {

    public enum SelectorStyle {
        MODERN,
        CLASSIC
    }

    public enum SelectorSize {
        SCALED,
        SMALL,
        MEDIUM,
        LARGE,
        XLARGE,
        ONEBIG
    }

    /**
     * The match is exact and case-sensitive, so any other string, such as "modern", gives MODERN;
     * a null argument throws NullPointerException from equals.
     */
    public static SelectorStyle getSelectorStyle(String styleStr) {
        if( styleStr.equals("Modern") ) {
            return SelectorStyle.MODERN;
        }
        else if( styleStr.equals("Classic") ) {
            return SelectorStyle.CLASSIC;
        } else {
            return SelectorStyle.MODERN;
        }
    }

    public void setSelectorSize(SelectorSize selectorSize) {
        mSelectorSize = selectorSize;
    }

    private SelectorStyle mSelectorStyle;
    private SelectorSize mSelectorSize;

    // Default ARGB colors
    public final static int COLOR_TRANSPARENT = 0;
    public final static int COLOR_BLACK = 0xFF000000;
    public final static int COLOR_DARK_BLUE = 0xFF000040;
    public final static int COLOR_WHITE = 0xFFFFFFFF;
    public final static int COLOR_GRAY = 0xFFAAAAAA;
    public final static int COLOR_YELLOW = 0xFFF7F431;

    public final static int COLOR_CLASSIC_SELECTOR_BLUE_BACKGROUND = 0xFF294963;
    public final static int COLOR_CLASSIC_BARS = 0xFF3F3F3F;
    public final static int COLOR_CLASSIC_GRID_BACKGROUND = 0xFFDDE5F1;

    private int mArgbTopBorderBackground;
    private int mArgbBottomBorderBackground;
    private int mArgbNormalTextForeground;
    private int mArgbNormalTextBackground;
    private int mArgbDisableTextForeground;
    private int mArgbDisableTextBackground;
    private int mArgbSelectorWindowBackground;
    private int mArgbIlluminateTextForeground;
    private int mArgbIlluminateTextBackground;

    private int mVerticalSelectorSpacing;
    private int mHorizontalSelectorSpacing;

    private String mSelectorWindowBackgroundFilename;
    private int mSelectorWindowBackgroundChecksum;

    private String mSelectorBackgroundFilename;
    private int mSelectorBackgroundChecksum;

    private String mHiResLogoFilename;
    private int mHiResLogoChecksum;

    /**
     * The colors hold these defaults until updateOptions runs; spacings, filenames and checksums
     * stay zero or null until then.
     */
    public UserInterfaceOptions(SelectorStyle style, SelectorSize size) {
        mSelectorStyle = style;
        mSelectorSize = size;
        mArgbTopBorderBackground = COLOR_DARK_BLUE;
        mArgbBottomBorderBackground = COLOR_DARK_BLUE;
        mArgbNormalTextForeground = COLOR_BLACK;
        mArgbNormalTextBackground = COLOR_TRANSPARENT;
        mArgbDisableTextForeground = COLOR_GRAY;
        mArgbDisableTextBackground = COLOR_TRANSPARENT;
        mArgbSelectorWindowBackground = COLOR_TRANSPARENT;
        mArgbIlluminateTextForeground = COLOR_BLACK;
        mArgbIlluminateTextBackground = COLOR_WHITE;
    }

    /**
     * Reads a fixed 128-byte layout from bb's current position: three colors (12 bytes), two
     * spacings (4), six colors (24), then two 42-byte name fields, each followed by a 2-byte
     * checksum (88). The reads follow the wire order and must not be reordered; the byte order is
     * whatever bb was set to.
     */
    public void updateOptions(ByteBuffer bb) {
        mArgbTopBorderBackground = UserInterfaceOptions.convertColorRefToArgb(bb.getInt());
        mArgbBottomBorderBackground = UserInterfaceOptions.convertColorRefToArgb(bb.getInt());
        mArgbSelectorWindowBackground = UserInterfaceOptions.convertColorRefToArgb(bb.getInt());

        // Spacings are signed shorts widened to int.
        mVerticalSelectorSpacing = bb.getShort();
        mHorizontalSelectorSpacing = bb.getShort();

        mArgbNormalTextForeground = UserInterfaceOptions.convertColorRefToArgb(bb.getInt());
        mArgbNormalTextBackground = UserInterfaceOptions.convertColorRefToArgb(bb.getInt());
        mArgbIlluminateTextForeground = UserInterfaceOptions.convertColorRefToArgb(bb.getInt());
        mArgbIlluminateTextBackground = UserInterfaceOptions.convertColorRefToArgb(bb.getInt());
        mArgbDisableTextForeground = UserInterfaceOptions.convertColorRefToArgb(bb.getInt());
        mArgbDisableTextBackground = UserInterfaceOptions.convertColorRefToArgb(bb.getInt());

        // One 42-byte array is reused for both names; each is decoded with DEFAULT_CHARSET and
        // passed through truncateToNull.
        byte[] utf16_filenameArray = new byte[42];
        bb.get(utf16_filenameArray);
        try {
            mSelectorWindowBackgroundFilename =
                    LorlelioMessages.truncateToNull(new String(utf16_filenameArray, LorlelioMessages.DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            // If decoding fails the name keeps its previous value; the bytes were already read, so
            // the reads that follow stay aligned.
            e.printStackTrace();
        }
        // Masking with 0xFFFF makes the checksum unsigned, so a raw short of -1 becomes 65535.
        mSelectorWindowBackgroundChecksum = bb.getShort() & 0xFFFF;

        bb.get(utf16_filenameArray);
        try {
            mHiResLogoFilename =
                    LorlelioMessages.truncateToNull(new String(utf16_filenameArray, LorlelioMessages.DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mHiResLogoChecksum = bb.getShort() & 0xFFFF;
    }

    public int getArgbTopBorderBackground() { return mArgbTopBorderBackground; }
    public int getArgbBottomBorderBackground() { return mArgbBottomBorderBackground; }
    public int getArgbSelectorWindowBackground() { return mArgbSelectorWindowBackground; }
    public int getArgbNormalTextForeground() { return mArgbNormalTextForeground; }
    public int getArgbNormalTextBackground() { return mArgbNormalTextBackground; }
    public int getArgbIlluminateTextForeground() { return mArgbIlluminateTextForeground; }
    public int getArgbIlluminateTextBackground() { return mArgbIlluminateTextBackground; }
    public int getArgbDisableTextForeground() { return mArgbDisableTextForeground; }
    public int getArgbDisableTextBackground() { return mArgbDisableTextBackground; }
    public int getVerticalSelectorSpacing() { return mVerticalSelectorSpacing; }
    public int getHorizontalSelectorSpacing() { return mHorizontalSelectorSpacing; }
    public String getSelectorWindowBackgroundFilename() { return mSelectorWindowBackgroundFilename; }
    public int getSelectorWindowBackgroundChecksum() { return mSelectorWindowBackgroundChecksum; }

    // Never set by updateOptions
    public String getSelectorBackgroundFilename() { return mSelectorBackgroundFilename; }
    public int getSelectorBackgroundChecksum() { return mSelectorBackgroundChecksum; }

    public String getHiResLogoFilename() { return mHiResLogoFilename; }
    public int getHiResLogoChecksum() { return mHiResLogoChecksum; }

    /**
     * The int is widened to long with sign extension, and each mask keeps just one byte: the low
     * byte is red, then green, then blue, and the top byte alpha. Example: 0x00FF8000 gives red 0,
     * green 0x80 and blue 0xFF, so the result is 0xFF0080FF. Any nonzero input becomes fully
     * opaque, even 0x01000000, which turns into 0xFF000000; only 0 stays 0, which equals
     * COLOR_TRANSPARENT.
     */
    private static int convertColorRefToArgb(long colorRef) {
        int blue = (int)((colorRef >> 16) & 0xFF);
        int red = (int)(((colorRef >> 0) & 0xFF)) << 16;
        int green = (int)(((colorRef >> 8) & 0xFF)) << 8;
        int alpha = (int)((colorRef >> 24) & 0xFF);
        int result = 0 | alpha << 24 | red | green | blue;
        if (result != 0) {
            result = 0xFF000000 | red | green | blue;
        }
        return result;
    }

    /**
     * True for any nonzero top byte; colors from convertColorRefToArgb are either 0 or have alpha
     * 0xFF.
     */
    public static boolean isAlphaSet(int color) {
        return ((color >> 24) & 0xFF) != 0;
    }
}
