/*
 * Builds an Android keypad whose keys are image buttons laid out from a key-order buffer, with
 * randomly placed blank dummy keys mixed in, and forwards key presses to an IKeypadActionListener.
 * Each constructor stores spacing and style options and then calls initKeypad. initKeypad seeds
 * keyOrderBuffer from the key-code array for the keypad type, places the dummies through
 * initReArrange, inflates the layout resource and calls buildKeys. buildKeys first runs
 * computeKeySizes, which sets scaleRate, the margins and keyWidthSteps, and then creates the
 * character rows and the function row. In click mode, input arrives through onClick. In touch
 * mode, onInterceptTouchEvent hit-tests the rectangles that KeyInfoAddList stored in keyInfoMap.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements both listener interfaces so that each key button can be wired to this view for clicks
 * or for touches, depending on touchMode. initKeypad also registers the view as its own touch
 * listener as its last step.
 */
public class KeypadView extends RelativeLayout
        implements View.OnClickListener, View.OnTouchListener
{
	public static final String KEY_AMPERSAND = "";
	public static final String KEY_EXCLAMATION = "";
	public static final int KEYPAD_TYPE_ABC_UPPER = 8;
	public static final int LABEL_STYLE_BASIC = 1;
	/**
	 * Mutable and shared by every instance. Its default of 2 (GALAXY_TAB_DEFAULT) equals neither
	 * ON nor OFF, so the fixed-width override, the platform-3 abort and the screen-size abort in
	 * buildKeys are all skipped unless the value is changed.
	 */
	protected static int galaxyTabSupport = 2;
	public static final int GALAXY_TAB_ON = 1;
	public static final int SOUND_OFF = 1;
	public static final String KEY_RIGHT_PAREN = "";
	/**
	 * Given to the blank buttons that buildKeys creates for spaces in keyOrderBuffer. Function
	 * keys use the other negative codes, while character keys get their non-negative running
	 * index.
	 */
	public static final int KEY_CODE_DUMMY = -9;
	public static final int GALAXY_TAB_OFF = 0;
	public static final int KEYPAD_TYPE_QWERTY_LOWER = 5;
	/**
	 * TOUCH_MODE_TOUCH wires character keys with setOnTouchListener and reports input through
	 * onInterceptTouchEvent. TOUCH_MODE_CLICK wires them with setOnClickListener, so input reaches
	 * onClick.
	 */
	public static final int TOUCH_MODE_TOUCH = 0;
	public static final int NUMBER_COLUMN_COUNT = 4;
	public static final int DEFAULT_DUMMY_COUNT = 4;
	public static final int KEY_CODE_DONE = -5;
	public static final int KEYPAD_TYPE_SPECIAL = 9;
	public static final int LABEL_STYLE_DEFAULT = 0;
	public static final int KEY_CODE_SHIFT = -6;
	public static final int KEYPAD_TYPE_QWERTY_UPPER = 6;
	private static final String LOG_TAG = "";
	public static final int TOUCH_MODE_CLICK = 1;
	public static final String KEY_AT = "";
	public static final String KEY_CARET = "";
	public static final String KEY_PERCENT = "";
	public static final int KEYPAD_TYPE_ABC_LOWER = 7;
	public static final String KEY_PLUS = "";
	public static final String KEY_ASTERISK = "";
	private static final String PREF_NAME = "";
	public static final int NUMBER_ROW_COUNT = 3;
	public static final String KEY_SHARP = "";
	public static final int GALAXY_TAB_DEFAULT = 2;
	public static final int KEY_CODE_REARRANGE = -1;
	public static final int KEY_CODE_CANCEL = -10;
	public static final int KEY_CODE_MODE_CHANGE = -2;
	public static final String KEY_LEFT_PAREN = "";
	public static final String KEY_EQUALS = "";
	public static final int REARRANGE_ON = 1;
	public static final int KEYPAD_TYPE_SYMBOL = 2;
	public static final String KEY_UNDERSCORE = "";
	public static final String KEY_MINUS = "";
	public static final int KEY_CODE_PREVIOUS_KEYPAD = -3;
	public static final int KEYPAD_TYPE_NUMBER = 4;
	public static final int KEY_CODE_SPACE = -4;
	public static final String KEY_QUESTION = "";
	public static final String KEY_SLASH = "";
	public static final int KEY_CODE_DELETE = -8;
	public static final String KEY_COLON = "";
	public static final int KEY_CODE_CLOSE = -7;
	public static final String KEY_TILDE = "";
	public static final int REARRANGE_OFF = 0;
	public static final String KEY_DOLLAR = "";
	public static final int SOUND_ON = 0;
	public static final int KEYPAD_TYPE_SYMBOL_EXTRA = 3;

	/**
	 * Resource id names of the row containers. Indexes 0 to 3 are filled by the character-row loop
	 * in buildKeys, and index 4 is the function row that buildKeys and getSpaceKey look up.
	 */
	static final String[] rowIdNames = {ServiceStrings.decode(""), Utils.decode(""),
			ServiceStrings.decode(""), Utils.decode(""), ServiceStrings.decode("")};

	/**
	 * Key-code sequences, one per keypad type, where the array index is keypadType minus 4 (NUMBER
	 * 4 uses row 0, SPECIAL 9 uses row 5). initKeypad casts each code to a char to fill
	 * keyOrderBuffer, and buildKeys uses the array length as the number of real keys.
	 */
	public static int[] keyCodesRow0 = {};
	public static int[] keyCodesRow1 = {};
	public static int[] keyCodesRow2 = {};
	public static int[] keyCodesRow3 = {};
	public static int[] keyCodesRow4 = {};
	public static int[] keyCodesRow5 = {};
	static String spaceKeyName = "";
	static String spaceKeyNameAlt = "";
	/**
	 * Indexes into keyNamePrefixes. Each picks the drawable-name family used for one kind of key
	 * when buildKeys composes image names.
	 */
	static int lowerPrefixIndex = 0;
	static int upperPrefixIndex = 1;
	static int digitPrefixIndex = 2;
	static int symbolPrefixIndex = 3;
	static int numberPrefixIndex = 4;
	static int spacePrefixIndex = 5;
	static int specialPrefixIndex = 6;

	/**
	 * Drawable name prefixes. An image name is one of these prefixes followed by a number or a
	 * suffix, and it is resolved with Resources.getIdentifier while the keys are built.
	 */
	static String[] keyNamePrefixes = {Utils.decode(""), ServiceStrings.decode(""), Utils.decode(""),
			ServiceStrings.decode(""), Utils.decode(""), ServiceStrings.decode(""),
			Utils.decode("")};

	/**
	 * The lengths are read once, when the class is initialized, so later reassignment of the
	 * keyCodesRow arrays does not change these counts.
	 */
	static int[] rowKeyCounts = {KeypadView.keyCodesRow1.length, KeypadView.keyCodesRow2.length,
			KeypadView.keyCodesRow3.length, KeypadView.keyCodesRow4.length, KeypadView.keyCodesRow5.length};

	/**
	 * Function-row tables. Each entry is {image number, key code}. buildKeys chooses one table by
	 * orientation and keypad type, and it also reads entries [0] and [1] of defaultKeyLayout for
	 * the two function keys at the ends of the last text row.
	 */
	static final int[][] defaultKeyLayout = {};

	static final int[][] symbolKeyLayout = {};

	static final int[][] symbolKeyLayoutAlt = {};

	static final int[][] numberKeyLayout = {};

	static final int[][] numberKeyLayoutAlt = {};

	static final int[][] specialKeyLayout = new int[0][];

	/**
	 * Recreated on every computeKeySizes call. buildKeys and SetCompleteButton read its platform
	 * type, device type and orientation, so it is null until sizes have been computed.
	 */
	ServiceStrings screenInfo;
	/**
	 * onClick checks this for null, but onInterceptTouchEvent calls it directly, so in touch mode
	 * it must be set before the first touch arrives.
	 */
	IKeypadActionListener keyListener;
	/**
	 * Background resource ids filled by loadKeyBackgrounds and read by setKeyBackground when it
	 * builds character-key backgrounds.
	 */
	private int pressedKeyBg;
	private int normalPressedBg;
	private int normalKeyBg;
	String packageName;
	/**
	 * Maps n, from 1 to keyMax, to the width of n base keys plus the n−1 gaps between them.
	 * snapToKeyStep uses these values to align wide keys to whole-key multiples.
	 */
	Map<Integer, Integer> keyWidthSteps;
	LayoutInflater layoutInflater;
	Resources resources;
	View keypadLayout;
	private int spaceKeyBg;
	public int keypadType;
	private int spaceKeyPressedBg;

	/**
	 * Keyed by the decoded character value of each real key, so a later key with the same value
	 * replaces the earlier entry. GetCurrentKeyInfo scans this map for hit-testing.
	 */
	Map<Integer, Object> keyInfoMap = new HashMap<Integer, Object>();

	/**
	 * Scaled size of the first real key image. KeyInfoAddList computes it once, lazily, and reuses
	 * it for every key's hit rectangle.
	 */
	int keyImageWidth = 0;
	int keyImageHeight = 0;
	/**
	 * Scaled width of the leading function key in the last text row. buildKeys sets it, and
	 * KeyInfoAddList compares it with 1.5 key widths to decide how many columns to skip.
	 */
	int lastKeyWidth = 0;

	int touchX = 0;
	int touchY = 0;

	/**
	 * Key values tracked by onInterceptTouchEvent, where 0 means no key. Keeping the last
	 * highlighted value means the popup is redrawn only when the finger moves onto a different
	 * key.
	 */
	int highlightedKey = 0;
	int pressedKey = 0;

	/**
	 * When true, initReArrange generates fresh dummy positions whatever stored state exists, and
	 * then clears this flag.
	 */
	boolean needsReArrange = false;
	boolean showDummyKeys = false;

	private int spaceMarginOffset = 0;
	private int rowGap = 0;
	private int topOffset = 0;

	/**
	 * Selects per-key spoken descriptions, from getKeyDescription, instead of a single shared
	 * description.
	 */
	private boolean shuffled = false;
	private boolean keyHapticsEnabled = false;
	/**
	 * When true, setKeyBackground adds no pressed image for the mode-change key (code −2).
	 */
	boolean reverseHighlight = false;
	/**
	 * Applied only to the function keys built in buildKeys, through setSoundEffectsEnabled(false).
	 * Character and dummy keys keep their default.
	 */
	boolean soundDisabled = false;
	int touchMode = 0;

	/**
	 * Number of blank keys added to keyOrderBuffer. QWERTY pads ignore it and receive a fixed five
	 * blanks.
	 */
	int dummyCount = 4;

	int screenWidth = 0;
	int screenHeight = 0;

	float screenDensity = 0.0F;
	float density = 1.0F;

	int keyOriginY = 0;
	int keyMarginTop = 0;
	int keyStartX = 0;
	int keyGap = 0;
	int keyMarginLeft = 0;
	int keyMarginRight = 0;
	int sideMargin = 0;

	/**
	 * When positive, function-row entries with image number 11 use image 12 instead.
	 */
	int extraKeyCount = 0;
	boolean useSymbols = false;

	boolean altLabels = false;
	/**
	 * Supplied by the caller and used to choose layout tables and function-row margins. Row
	 * margins and hit rectangles instead follow screenInfo.isPortrait().
	 */
	boolean landscape = false;
	/**
	 * Values 1 to 7 append a style suffix to certain function-key image names in buildKeys. Any
	 * other value leaves the names unchanged.
	 */
	int keyLayoutStyle = 0;

	/**
	 * Named copies of the column counts (11 and 4) and the gap factors that computeKeySizes picks
	 * as literals.
	 */
	private final int textColumns = 11;
	private final int numberColumns = 4;
	private final int numberGapCompact = 3;
	private final int numberGapWide = 4;
	private final int numberGapLegacyWide = 7;
	private final int numberGapLegacy = 4;
	private final int textGapWide = 4;
	private final int textGapCompact = 12;
	private final int textGapLegacy = 4;
	private final int textGapLegacyWide = 3;
	private final int textGapDefault = 4;
	/**
	 * Ratio from image pixel sizes to on-screen sizes. It is 0 until computeKeySizes runs, and
	 * every width, height and hit rectangle is multiplied by it.
	 */
	private float scaleRate = 0.0F;

	/**
	 * Holds one char per key slot in display order. A blank is a dummy key, and any other char is
	 * an encoded key value that buildKeys passes through TransKeyCipher.DEC_WORD.
	 */
	StringBuffer keyOrderBuffer;

	Context context;
	Context appContext;

	/**
	 * Uses fixed spacing and no key-order buffer. Dummy placement comes only from initReArrange,
	 * and reverseHighlight stays false.
	 */
	public KeypadView(Context context, int keypadType, int dummyCount, int extraKeyCount, boolean useSymbols,
			boolean soundDisabled, int touchMode, int rowGap, int topOffset, boolean shuffled,
			boolean keyHapticsEnabled, int keyLayoutStyle, boolean altLabels, boolean needsReArrange,
			boolean landscape, boolean showDummyKeys)
	{
		super( context );

		// These lines apply the same −5 and +2 adjustments that the other constructors apply to
		// caller values, but start from 0. That gives spaceMarginOffset −5 and sideMargin 2, and
		// rowGap becomes the given value minus 2.
		this.spaceMarginOffset = 0 - 5;
		this.sideMargin = 0 + 2;
		this.rowGap = rowGap - 2;
		this.topOffset = topOffset;
		this.shuffled = shuffled;
		this.keyHapticsEnabled = keyHapticsEnabled;
		this.keyLayoutStyle = keyLayoutStyle;
		this.altLabels = altLabels;
		this.needsReArrange = needsReArrange;
		this.context = context;
		this.landscape = landscape;
		this.showDummyKeys = showDummyKeys;
		appContext = context;
		this.initKeypad( keypadType, dummyCount, null, extraKeyCount, useSymbols, soundDisabled, touchMode );
	}

	/**
	 * Takes a key order whose blank positions are copied into the keypad buffer. Spacing is not
	 * supplied, so the fields take default-derived values.
	 */
	public KeypadView(Context context, int keypadType, int dummyCount, StringBuffer keyOrder, int extraKeyCount,
			boolean useSymbols, boolean soundDisabled, int touchMode, boolean shuffled, boolean keyHapticsEnabled,
			int keyLayoutStyle, boolean altLabels, boolean needsReArrange, boolean landscape, boolean showDummyKeys)
	{
		super( context );

		// initKeypad replaces this buffer with a fresh one before filling it.
		this.keyOrderBuffer = new StringBuffer( 50 );
		this.context = context;
		appContext = context;
		this.landscape = landscape;
		this.shuffled = shuffled;
		// Field initializers have already run, so these compound assignments start from 0 and give
		// −5, 2 and −2.
		this.spaceMarginOffset -= 5;
		this.sideMargin += 2;
		this.rowGap -= 2;
		this.keyHapticsEnabled = keyHapticsEnabled;
		this.keyLayoutStyle = keyLayoutStyle;
		this.altLabels = altLabels;
		this.needsReArrange = needsReArrange;
		this.showDummyKeys = showDummyKeys;
		this.initKeypad( keypadType, dummyCount, keyOrder, extraKeyCount, useSymbols, soundDisabled, touchMode );
	}

	/**
	 * The caller supplies all spacing values. Unlike the other constructors, this one stores
	 * spaceMarginOffset without the −5 adjustment.
	 */
	public KeypadView(Context context, int keypadType, int dummyCount, int extraKeyCount, boolean useSymbols,
			int spaceMarginOffset, int rowGap, int topOffset, boolean reverseHighlight, boolean soundDisabled,
			int touchMode, int sideMargin, boolean shuffled, boolean keyHapticsEnabled, boolean altLabels,
			int keyLayoutStyle, boolean needsReArrange, boolean landscape, boolean showDummyKeys)
	{
		super( context );

		this.keyOrderBuffer = new StringBuffer( 50 );
		this.context = context;
		appContext = context;
		this.landscape = landscape;
		this.spaceMarginOffset = spaceMarginOffset;
		this.reverseHighlight = reverseHighlight;
		this.rowGap = rowGap - 2;
		this.topOffset = topOffset;
		this.sideMargin = sideMargin + 2;
		this.shuffled = shuffled;
		this.keyHapticsEnabled = keyHapticsEnabled;
		this.keyLayoutStyle = keyLayoutStyle;
		this.altLabels = altLabels;
		this.needsReArrange = needsReArrange;
		this.showDummyKeys = showDummyKeys;
		this.initKeypad( keypadType, dummyCount, null, extraKeyCount, useSymbols, soundDisabled, touchMode );
	}

	/**
	 * Takes a key order and caller spacing. In this parameter list topOffset comes before rowGap,
	 * which is the reverse of the preceding constructor.
	 */
	public KeypadView(Context context, int keypadType, int dummyCount, StringBuffer keyOrder, int extraKeyCount,
			boolean useSymbols, int spaceMarginOffset, int topOffset, int rowGap, boolean reverseHighlight,
			boolean soundDisabled, int touchMode, int sideMargin, boolean shuffled, boolean keyHapticsEnabled,
			int keyLayoutStyle, boolean altLabels, boolean needsReArrange, boolean landscape, boolean showDummyKeys)
	{
		super( context );

		this.keyOrderBuffer = new StringBuffer( 50 );
		this.context = context;
		appContext = context;
		this.landscape = landscape;
		this.spaceMarginOffset = spaceMarginOffset - 5;
		this.reverseHighlight = reverseHighlight;
		this.rowGap = rowGap - 2;
		this.topOffset = topOffset;
		this.sideMargin = sideMargin + 2;
		this.shuffled = shuffled;
		this.keyHapticsEnabled = keyHapticsEnabled;
		this.keyLayoutStyle = keyLayoutStyle;
		this.altLabels = altLabels;
		this.needsReArrange = needsReArrange;
		this.showDummyKeys = showDummyKeys;
		this.initKeypad( keypadType, dummyCount, keyOrder, extraKeyCount, useSymbols, soundDisabled, touchMode );
	}

	/**
	 * Reads the display metrics, picks a gap factor, derives scaleRate so that keyMax base keys
	 * plus their gaps fit the usable width, recentres the row start and fills keyWidthSteps. It
	 * returns the screen width.
	 */
	protected int computeKeySizes()
	{
		screenInfo = new ServiceStrings();
		screenInfo.init(context);

		screenInfo.loadDisplayInfo();

		screenHeight = screenInfo.getScreenHeight();
		screenWidth = screenInfo.getScreenWidth();

		screenDensity = screenInfo.getScreenDensity();
		density = screenInfo.getDensity();

		// A negative side margin is replaced by 4 before it is multiplied by density.
		int startMargin = sideMargin;
		if (startMargin < 0)
		{
			startMargin = 4;
		}
		// The number pad lays out 4 columns and every other pad lays out 11.
		int keyMax = keypadType == KEYPAD_TYPE_NUMBER ? 4 : 11;
		int keyGapMod;
		// Gap factor table. For device type 9 or higher with density below 2, numbers use 3
		// (narrow) or 4 (wide) and text uses 12 or 4. Otherwise numbers use 4 or 7 and text uses 4
		// or 3.
		if (screenInfo.deviceType >= 9 && density < 2.0)
		{
			if (keypadType == KEYPAD_TYPE_NUMBER)
			{
				if (!screenInfo.wideScreen)
					keyGapMod = 3;
				else
					keyGapMod = 4;
			} else
			{
				if (!screenInfo.wideScreen)
					keyGapMod = 12;
				else
					keyGapMod = 4;
			}
		} else
		{
			if (keypadType == KEYPAD_TYPE_NUMBER)
			{
				if (screenInfo.wideScreen)
					keyGapMod = 7;
				else
					keyGapMod = 4;
			} else
			{
				if (screenInfo.wideScreen)
					keyGapMod = 3;
				else
					keyGapMod = 4;
			}
		}

		// This first-pass gap only feeds the scale computation and is recomputed below once
		// scaleRate is known. For example, factor 4 at density 3.0 gives (int)(4×3.0/1.5) = 8.
		keyGap = (int) (keyGapMod * density / 1.5F);
		keyStartX = (int) (startMargin * density);

		// the digit key image gives the base key width
		int keyImageMinWidthResId;
		// The width of the digit key image, or the number-pad key image on the number pad, is the
		// base unit for all key widths.
		if (keypadType == KEYPAD_TYPE_NUMBER)
		{
			keyImageMinWidthResId = resources.getIdentifier(keyNamePrefixes[numberPrefixIndex] + ServiceStrings.decode(""),
					Utils.decode(""), packageName);
		} else
		{
			keyImageMinWidthResId = resources.getIdentifier(keyNamePrefixes[digitPrefixIndex] + ServiceStrings.decode(""),
					Utils.decode(""), packageName);
		}

		// The image must exist, because Resources.getDrawable throws Resources.NotFoundException
		// for an unknown id.
		Drawable baseKeyDrawable = resources.getDrawable(keyImageMinWidthResId);

		int baseKeyWidth = baseKeyDrawable.getIntrinsicWidth();

		int lcdWidth = screenWidth;

		// Some device classes measure against a fixed logical width: 320 or 800 when
		// useFixedWidth, and 480 or 800 by orientation when tab support is ON for type 8.
		if ((screenInfo.deviceType == 2 || screenInfo.deviceType == 3) && screenInfo.useFixedWidth())
			lcdWidth = 320;
		else if (screenInfo.deviceType == 6 && screenInfo.useFixedWidth())
			lcdWidth = 800;
		else if (screenInfo.deviceType == 8 && galaxyTabSupport == GALAXY_TAB_ON)
		{
			if (screenInfo.isPortrait())
				lcdWidth = 480;
			else
				lcdWidth = 800;
		}

		float keyScreenWidth = lcdWidth - 0.0F - keyStartX * 2;
		// Example: width 1080, keyStartX 6 (margin 2 × density 3), gap 8, base key 80 and 11
		// columns. The usable width is 1068 and the row needs 80×11 + 8×10 = 960, so scaleRate is
		// 1.1125.
		scaleRate = keyScreenWidth / (baseKeyWidth * keyMax + keyGap * (keyMax - 1));

		// The gap is rescaled. Continuing the example, (int)(4×1.1125×3/1.5) = 8.
		keyGap = (int) (keyGapMod * scaleRate * density / 1.5F);

		// Device type 5 and above in portrait get a doubled top margin between rows.
		if (screenInfo.deviceType >= 5 && screenInfo.isPortrait())
			keyMarginTop = keyGap * 2;
		else
			keyMarginTop = keyGap;
		keyMarginLeft = keyMarginRight = keyGap;

		// Recentres the row on the real screen width, even when a fixed logical width was used
		// above. In the example, round(1.1125×80) = 89, the row is 89×11 + 8×10 = 1059, and the
		// start is (1080−1059)/2 = 10.
		keyStartX = (screenWidth - (Math.round(scaleRate * baseKeyWidth) * keyMax + keyGap * (keyMax - 1))) / 2;

		int tempWidth = Math.round(baseKeyWidth * scaleRate);

		// With tempWidth 89 and gap 8, the steps are 1→89, 2→186 and 3→283.
		this.keyWidthSteps = new HashMap<Integer, Integer>();
		for (int i = 0; i < keyMax; i++)
		{
			keyWidthSteps.put(i + 1, Math.round(tempWidth * (i + 1) + keyGap * i));
		}

		return screenWidth;
	}

	/**
	 * Creates the visible keys. After sizing it may abort with a toast, then walks keyOrderBuffer
	 * to fill up to four character rows, and finally fills the function row from a layout table,
	 * starting after the entries already placed.
	 */
	@SuppressLint("InlinedApi")
	protected void buildKeys()
	{
		// Must come first, because screenInfo, scaleRate, keyWidthSteps and every margin used
		// below are set there.
		computeKeySizes();

		LinearLayout.LayoutParams params;
		LinearLayout.LayoutParams params1;

		// On platform type 3 with tab support set explicitly to ON or OFF, a toast is shown and no
		// keys are built.
		if (screenInfo.platformType == 3)
		{
			if (galaxyTabSupport == GALAXY_TAB_OFF || galaxyTabSupport == GALAXY_TAB_ON)
			{
				Toast.makeText(context, ServiceStrings.decode(""),
						Toast.LENGTH_LONG).show();

				return;
			}
		}

		// Screens of 1024×600 or 800×600, in either orientation, abort the build only when tab
		// support is OFF.
		if (((screenWidth == 1024 && screenHeight == 600) || (screenWidth == 600 && screenHeight == 1024)
				|| (screenWidth == 800 && screenHeight == 600) || (screenWidth == 600 && screenHeight == 800)) && galaxyTabSupport == GALAXY_TAB_OFF)
		{
			Toast.makeText(context, Utils.decode(""), Toast.LENGTH_LONG).show();

			return;
		}

		int[][] layout;
		int rowKeyCount;

		// Table choice: text pads use defaultKeyLayout in portrait and numberKeyLayout in
		// landscape. The number pad uses symbolKeyLayoutAlt or specialKeyLayout, and the special
		// pad uses symbolKeyLayout or numberKeyLayoutAlt.
		if (landscape)
			layout = numberKeyLayout;
		else
			layout = defaultKeyLayout;

		if (keypadType == KEYPAD_TYPE_NUMBER)
		{
			if (landscape)
				layout = specialKeyLayout;
			else
				layout = symbolKeyLayoutAlt;

			resources.getIdentifier(spaceKeyName, ServiceStrings.decode(""), packageName);
			rowKeyCount = 4;
		} else
		{
			if (keypadType == KEYPAD_TYPE_SPECIAL)
			{
				if (landscape)
					layout = numberKeyLayoutAlt;
				else
					layout = symbolKeyLayout;
			}

			resources.getIdentifier(spaceKeyNameAlt, Utils.decode(""), packageName);
			rowKeyCount = 11;
		}

		int keyCodeCount;
		// Number of real (non-dummy) keys, taken from the same array initKeypad used. Unknown
		// types give 0, so no character keys are created for them.
		switch (keypadType)
		{
			case 4:
				keyCodeCount = keyCodesRow0.length;
				break;
			case 5:
				keyCodeCount = keyCodesRow1.length;
				break;
			case 6:
				keyCodeCount = keyCodesRow2.length;
				break;
			case 7:
				keyCodeCount = keyCodesRow3.length;
				break;
			case 8:
				keyCodeCount = keyCodesRow4.length;
				break;
			case 9:
				keyCodeCount = keyCodesRow5.length;
				break;
			default:
				keyCodeCount = 0;
				break;
		}

		// Must run before any setKeyBackground call, because it loads the background ids that
		// method reads.
		loadKeyBackgrounds();

		ViewGroup keypadRow;

		String keyname = null;
		// keysAdded counts the function keys placed inside the last text row and later becomes the
		// starting index into layout. keyIndex numbers the real keys. orderIndex is the read
		// position in keyOrderBuffer, shared across rows so that each row continues where the
		// previous one stopped.
		int keysAdded = 0;
		int keyIndex = 0;
		int orderIndex = 0;

		int i = 0;
		// Rows 0 to 3. The number pad stops after three rows.
		while (i < 4)
		{
			if (keypadType == KEYPAD_TYPE_NUMBER && i == 3)
				break;

			keypadRow = (LinearLayout) findViewById(resources.getIdentifier(rowIdNames[i], ServiceStrings.decode(""), packageName));

			// Each break below leaves only this row loop, so the next row still starts. A row ends
			// after rowKeyCount slots, at the end of the buffer, or once the real keys are used
			// up.
			for (int j = 0; j < rowKeyCount; j++)
			{
				// params sizes the function keys and params1 sizes character and dummy keys. Both
				// are created fresh for every slot because each key view keeps its own
				// LayoutParams instance.
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				if (screenInfo.isPortrait())
					params1.topMargin = keyMarginTop + rowGap;
				else
					params1.topMargin = keyMarginTop;
				params1.bottomMargin = 0;

				if (screenInfo.isPortrait())
					params.topMargin = keyMarginTop + rowGap;
				else
					params.topMargin = keyMarginTop;

				// topOffset is added only to the character keys of the first row.
				if (i == 0)
				{
					params1.topMargin += topOffset;
				}

				params.bottomMargin = 0;

				// The first slot of a row starts at keyStartX. In the last text row, the first
				// character key only needs keyGap because the leading function key sits before it.
				if (j == 0)
				{
					params.leftMargin = keyStartX;
					params.rightMargin = 0;
					if (i == 3 && keypadType != KEYPAD_TYPE_NUMBER)
					{
						params1.leftMargin = keyGap;
						params1.rightMargin = 0;
					} else
					{
						params1.leftMargin = keyStartX;
						params1.rightMargin = 0;
					}
				} else
				{
					if (keypadType == KEYPAD_TYPE_NUMBER)
					{
						params1.leftMargin = keyMarginLeft;
						params1.rightMargin = 0;
						params.leftMargin = keyMarginRight;
						params.rightMargin = 0;

						// In landscape, number-pad keys after the first in the third row get a
						// fixed bottom margin of 15.
						if (landscape && i == 2)
							params1.bottomMargin = 15;
					} else
					{
						params1.leftMargin = keyGap;
						params1.rightMargin = 0;
						params.leftMargin = keyMarginRight;
						params.rightMargin = 0;
					}
				}

				// On the last text row, the bottom margin follows spaceMarginOffset in portrait,
				// and the field itself is clamped to a maximum of 50 or a minimum of −5. For
				// example, 80 becomes 50 and −9 becomes −5. A value of 0 leaves the bottom margin
				// at 0.
				if (i == 3)
				{
					if (Global.debug)
						new StringBuilder().insert(0, Utils.decode("")).append(screenWidth)
								.append(ServiceStrings.decode("")).append(screenHeight)
								.append(Utils.decode("")).append(spaceMarginOffset);
					if (screenInfo.isPortrait() && screenHeight != 0 && screenWidth != 0 && spaceMarginOffset >= 1)
					{
						if (spaceMarginOffset >= 50)
						{
							spaceMarginOffset = 50;

							if (Global.debug)
								new StringBuilder().insert(0, ServiceStrings.decode("")).append(spaceMarginOffset);

							params.bottomMargin = params1.bottomMargin = spaceMarginOffset;
						} else
						{
							if (Global.debug)
								new StringBuilder().insert(0, Utils.decode("")).append(spaceMarginOffset);

							params.bottomMargin = params1.bottomMargin = spaceMarginOffset;
						}
					} else if (screenInfo.isPortrait() && screenHeight != 0 && screenWidth != 0)
					{
						if (spaceMarginOffset < 0)
						{
							if (spaceMarginOffset < -5)
							{
								spaceMarginOffset = -5;
							}
							params.bottomMargin = params1.bottomMargin = spaceMarginOffset;
						}
					}
					// Leading function key of the last text row. Its image depends on whether the
					// pad is upper case and on altLabels, and its code comes from
					// defaultKeyLayout[0][1].
					if (j == 0)
					{
						if (keypadType != KEYPAD_TYPE_QWERTY_UPPER && keypadType != KEYPAD_TYPE_ABC_UPPER)
						{
							keyname = keyNamePrefixes[spacePrefixIndex] + Utils.decode("");
						} else if (altLabels)
						{
							keyname = keyNamePrefixes[spacePrefixIndex] + ServiceStrings.decode("");
						} else
						{
							keyname = keyNamePrefixes[spacePrefixIndex] + "";
						}

						KeyButton b = new KeyButton(context, defaultKeyLayout[0][1]);
						Rect r = setKeyBackground(b, keyname, keyname + ServiceStrings.decode(""));

						b.setOnClickListener(this);

						// Width is snapped to a whole-key step. A raw width of 195 with steps 186
						// and 283 gives differences 88 and 9, so the key becomes 186 wide.
						params.width = snapToKeyStep(Math.round(r.right * scaleRate));
						params.height = Math.round(r.bottom * scaleRate);
						b.setLayoutParams(params);
						b.setFocusable(false);

						if (keypadType != KEYPAD_TYPE_QWERTY_UPPER && keypadType != KEYPAD_TYPE_ABC_UPPER)
						{
							b.setContentDescription(ServiceStrings.decode(""));
						} else
						{
							b.setContentDescription(Utils.decode(""));
						}

						keypadRow.addView(b);

						if (soundDisabled)
						{
							if (Global.debug)
							{
								Utils.decode("");
								ServiceStrings.decode("");
							}
							b.setSoundEffectsEnabled(false);
						}

						keysAdded++;

						getImageSize(keyname);
						// Recorded so that KeyInfoAddList can shift hit rectangles past this key.
						lastKeyWidth = Math.round((r.right - r.left) * scaleRate);
					}
					// Trailing function key. It ends the row before another buffer char is read,
					// so this row holds at most eight character slots (j = 0 to 7).
					if (j == 8)
					{
						keyname = keyNamePrefixes[spacePrefixIndex] + defaultKeyLayout[1][0];

						KeyButton b = new KeyButton(context, defaultKeyLayout[1][1]);

						Rect r = setKeyBackground(b, keyname, keyname + Utils.decode(""));

						b.setOnClickListener(this);

						params.width = snapToKeyStep(Math.round(r.right * scaleRate));
						params.height = Math.round(r.bottom * scaleRate);
						b.setLayoutParams(params);
						b.setFocusable(false);

						if (this.shuffled)
						{
							b.setContentDescription(ServiceStrings.decode(""));
						} else
						{
							b.setContentDescription(Utils.decode(""));
						}

						keypadRow.addView(b);

						if (soundDisabled)
						{
							if (Global.debug)
							{
								ServiceStrings.decode("");
								Utils.decode("");
							}
							b.setSoundEffectsEnabled(false);
						}

						keysAdded++;

						break;
					}
				}

				if (orderIndex >= keyOrderBuffer.length())
					break;

				char bySrc = keyOrderBuffer.charAt(orderIndex++);

				// a blank in the order buffer stands for a dummy key
				if (bySrc == ' ')
				{
					KeyButton b = new KeyButton(context, KEY_CODE_DUMMY);
					if (keypadType == KEYPAD_TYPE_NUMBER)
						keyname = spaceKeyName;
					else
						keyname = spaceKeyNameAlt;

					Rect r = setKeyBackground(b, keyname, keyname);

					b.setOnTouchListener(this);

					params1.width = snapToKeyStep(Math.round(r.right * scaleRate));
					params1.height = Math.round(r.bottom * scaleRate);
					b.setLayoutParams(params1);

					if (this.shuffled)
						b.setContentDescription("");
					else
						b.setContentDescription("");

					keypadRow.addView(b);
				} else
				{
					// Once every real key has been created, the rest of this row stays empty.
					if (keyCodeCount <= keyIndex)
						break;

					// The stored char is encoded, and this call yields the character that the key
					// represents.
					char byDest = (char) TransKeyCipher.DEC_WORD(bySrc);

					// Image name: letters use their alphabet offset, for example 'c' − 97 = 2 and
					// 'C' − 65 = 2. Digits use keyIndex. Other keys use the digit family for
					// indexes 10 to 20, and the symbol family otherwise, with indexes from 21
					// reduced by 11 (25 → 14).
					if (Character.isLowerCase(byDest))
					{
						keyname = keyNamePrefixes[lowerPrefixIndex] + (byDest - 97);
					} else if (Character.isUpperCase(byDest))
					{
						keyname = keyNamePrefixes[upperPrefixIndex] + (byDest - 65);
					} else if (Character.isDigit(byDest))
					{
						if (keypadType == KEYPAD_TYPE_NUMBER)
							keyname = keyNamePrefixes[numberPrefixIndex] + keyIndex;
						else
							keyname = keyNamePrefixes[digitPrefixIndex] + keyIndex;
					} else if (!Character.isSpace(byDest))
					{
						if (keyIndex >= 10 && keyIndex < 21)
						{
							keyname = keyNamePrefixes[digitPrefixIndex] + keyIndex;
						} else
						{
							int symbolIndex = keyIndex >= 21 ? keyIndex - 11 : keyIndex;
							keyname = keyNamePrefixes[symbolPrefixIndex] + symbolIndex;
						}
					}

					// The key code is the key's position among the real keys, not its character.
					// The character is kept separately through KeyInfoAddList.
					KeyButton b = new KeyButton(context, keyIndex);
					b.setClickable(true);

					if (this.shuffled)
						b.setContentDescription(getKeyDescription(String.valueOf(byDest)));
					else
						b.setContentDescription(ServiceStrings.decode(""));

					Rect r = setKeyBackground(b, keyname, keyname + Utils.decode(""));

					// Touch mode relies on the intercepted hit-test, and click mode relies on
					// onClick.
					if (touchMode == TOUCH_MODE_TOUCH)
					{
						b.setOnTouchListener(this);
					} else
					{
						b.setOnClickListener(this);
					}

					params1.width = snapToKeyStep(Math.round(r.right * scaleRate));
					params1.height = Math.round(r.bottom * scaleRate);
					b.setLayoutParams(params1);
					b.setFocusable(false);

					keypadRow.addView(b);

					// Stores the grid-derived hit rectangle for touch mode, keyed by the decoded
					// character.
					KeyInfoAddList(b, byDest, keyname, i, j);
					keyIndex++;
				}
			}

			i++;
		}

		keypadRow = (LinearLayout) findViewById(resources.getIdentifier(rowIdNames[4], ServiceStrings.decode(""), packageName));

		int billCnt = 0;
		// Starts at keysAdded, so table entries already used in the last text row are skipped.
		for (; keysAdded < layout.length; keysAdded++)
		{
			// A cancel entry (−10) is skipped when type-8 tab support is ON, or on the number pad
			// when dummy keys are hidden.
			if (screenInfo.deviceType == 8 && galaxyTabSupport == GALAXY_TAB_ON ? layout[keysAdded][1] == -10
					: keypadType == KEYPAD_TYPE_NUMBER && !showDummyKeys && layout[keysAdded][1] == -10)
			{
				keysAdded++;
			}
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// In landscape the number pad's function row gets no vertical margins.
			if (landscape)
			{
				if (keypadType != KEYPAD_TYPE_NUMBER)
					params.bottomMargin = params.topMargin = keyMarginTop;
			} else
			{
				params.bottomMargin = params.topMargin = keyMarginTop;
			}

			if (billCnt == 0)
			{
				billCnt++;
				params.leftMargin = keyStartX;
				params.rightMargin = 0;
			} else
			{
				if (keypadType == KEYPAD_TYPE_NUMBER)
				{
					params.leftMargin = keyMarginLeft;
					params.rightMargin = 0;
				} else
				{
					params.leftMargin = keyMarginRight;
					params.rightMargin = 0;
				}

				billCnt++;
			}

			int[] tk = layout[keysAdded];
			// With extra keys, image 11 becomes 12. The table and the row are cloned first, so the
			// shared static table stays unchanged for later keypads.
			if (tk[0] == 11 && extraKeyCount > 0)
			{
				layout = layout.clone();
				layout[keysAdded] = tk = tk.clone();
				tk[0] = 12;
			}

			if (keypadType == KEYPAD_TYPE_NUMBER)
			{
				if (!landscape)
				{
					int code = tk[1];
					// Taken together, these comparisons hold for a delete key whenever deviceType
					// is 1 or more. In that case, showing dummy keys adds a suffix to the name
					// unless type-8 tab support is ON.
					if ((code == KEY_CODE_DELETE && screenInfo.deviceType >= 8) || (code == KEY_CODE_DELETE && screenInfo.deviceType >= 1)
							|| (code == KEY_CODE_DELETE && screenInfo.deviceType >= 2)
							|| (code == KEY_CODE_DELETE && screenInfo.deviceType >= 3)
							|| (code == KEY_CODE_DELETE && screenInfo.deviceType >= 4)
							|| (code == KEY_CODE_DELETE && screenInfo.deviceType >= 5)
							|| (code == KEY_CODE_DELETE && screenInfo.deviceType >= 11)
							|| (code == KEY_CODE_DELETE && screenInfo.deviceType >= 6))
					{
						if (showDummyKeys)
						{
							if (screenInfo.deviceType == 8 && galaxyTabSupport == GALAXY_TAB_ON)
							{
								keyname = keyNamePrefixes[specialPrefixIndex] + layout[keysAdded][0];
							} else
							{
								keyname = keyNamePrefixes[specialPrefixIndex] + layout[keysAdded][0] + Utils.decode("");
							}
						} else
						{
							keyname = keyNamePrefixes[specialPrefixIndex] + layout[keysAdded][0];
						}
					} else
					{
						keyname = keyNamePrefixes[specialPrefixIndex] + layout[keysAdded][0];
					}
				} else
					keyname = keyNamePrefixes[specialPrefixIndex] + layout[keysAdded][0];
			} else
			{
				// On text pads, the space key on device type 8 and above gets an
				// orientation-specific suffix. Below type 8, only one particular name is suffixed
				// by orientation.
				if (tk[1] == -4 && screenInfo.deviceType >= 8)
				{
					if (screenInfo.deviceType == 8 && galaxyTabSupport == GALAXY_TAB_ON)
					{
						if (landscape)
							keyname = keyNamePrefixes[spacePrefixIndex] + layout[keysAdded][0] + ServiceStrings.decode("");
						else
							keyname = keyNamePrefixes[spacePrefixIndex] + layout[keysAdded][0];
					} else
					{
						if (landscape)
							keyname = keyNamePrefixes[spacePrefixIndex] + layout[keysAdded][0] + Utils.decode("");
						else
							keyname = keyNamePrefixes[spacePrefixIndex] + layout[keysAdded][0] + ServiceStrings.decode("");
					}
				} else if (screenInfo.deviceType < 8)
				{
					keyname = keyNamePrefixes[spacePrefixIndex] + layout[keysAdded][0];
					if (keyname.equals(Utils.decode("")))
					{
						if (landscape)
							keyname = keyNamePrefixes[spacePrefixIndex] + layout[keysAdded][0] + ServiceStrings.decode("");
						else
							keyname = keyNamePrefixes[spacePrefixIndex] + layout[keysAdded][0] + Utils.decode("");
					}
				} else
				{
					keyname = keyNamePrefixes[spacePrefixIndex] + layout[keysAdded][0];
					if (keyname.equals(ServiceStrings.decode("")) && landscape)
						keyname = keyname + Utils.decode("");
				}
			}

			KeyButton b = new KeyButton(context, layout[keysAdded][1]);

			// Only these names receive the keyLayoutStyle suffix.
			if (keyname.equals(ServiceStrings.decode("")) || keyname.equals(Utils.decode(""))
					|| keyname.equals(ServiceStrings.decode("")) || keyname.equals(Utils.decode(""))
					|| keyname.equals(ServiceStrings.decode(""))
					|| keyname.equals(Utils.decode(""))
					|| keyname.equals(ServiceStrings.decode(""))
					|| keyname.equals(Utils.decode(""))
					|| keyname.equals(ServiceStrings.decode(""))
					|| keyname.equals(Utils.decode("")))
			{
				switch (keyLayoutStyle)
				{
					case 1:
						keyname = keyname + ServiceStrings.decode("");
						break;
					case 2:
						keyname = keyname + Utils.decode("");
						break;
					case 3:
						keyname = keyname + ServiceStrings.decode("");
						break;
					case 4:
						keyname = keyname + ServiceStrings.decode("");
						break;
					case 5:
						keyname = keyname + ServiceStrings.decode("");
						break;
					case 6:
						keyname = keyname + Utils.decode("");
						break;
					case 7:
						keyname = keyname + Utils.decode("");
						break;
					default:
						break;
				}
			}

			Rect r = setKeyBackground(b, keyname, keyname + Utils.decode(""));

			b.setOnClickListener(this);

			params.width = snapToKeyStep(Math.round(r.right * scaleRate));
			params.height = Math.round(r.bottom * scaleRate);
			b.setLayoutParams(params);
			b.setFocusable(false);

			// Spoken descriptions are chosen by key code and orientation. The block that follows
			// may overwrite them.
			if (landscape)
			{
				if (b.keyCode == KEY_CODE_REARRANGE)
					b.setContentDescription(ServiceStrings.decode(""));
				else if (b.keyCode == KEY_CODE_MODE_CHANGE)
					b.setContentDescription(Utils.decode(""));
				else if (b.keyCode == KEY_CODE_PREVIOUS_KEYPAD)
					b.setContentDescription(ServiceStrings.decode(""));
			} else
			{
				if (b.keyCode == KEY_CODE_REARRANGE)
					b.setContentDescription(Utils.decode(""));
				else if (b.keyCode == KEY_CODE_MODE_CHANGE)
					b.setContentDescription(ServiceStrings.decode(""));
				else if (b.keyCode == KEY_CODE_PREVIOUS_KEYPAD)
					b.setContentDescription(Utils.decode(""));
				else if (b.keyCode == KEY_CODE_DONE)
					b.setContentDescription(ServiceStrings.decode(""));
				else if (b.keyCode == KEY_CODE_CANCEL)
					b.setContentDescription(Utils.decode(""));
				else if (b.keyCode == KEY_CODE_DELETE)
					b.setContentDescription(ServiceStrings.decode(""));
			}

			// When shuffled, only the space key is relabelled. Otherwise, every key except
			// rearrange, mode change, previous, done, cancel and delete gets the same generic
			// description.
			if (this.shuffled)
			{
				if (b.keyCode == KEY_CODE_SPACE)
				{
					b.setContentDescription(Utils.decode(""));
				}
			} else
			{
				if (b.keyCode != -1 && b.keyCode != -2 && b.keyCode != -3 && b.keyCode != -5 && b.keyCode != -10
						&& b.keyCode != -8)
				{
					b.setContentDescription(Utils.decode(""));
				}
			}

			// In landscape, the done, cancel and delete keys are created but not added to the row.
			if (landscape)
			{
				if (b.keyCode != -5 && b.keyCode != -10 && b.keyCode != -8)
					keypadRow.addView(b);
			} else
			{
				keypadRow.addView(b);
			}

			if (layout[keysAdded][1] == -8)
				b.setLongClickable(true);

			if (soundDisabled)
			{
				if (Global.debug)
				{
					ServiceStrings.decode("");
					Utils.decode("");
				}
				b.setSoundEffectsEnabled(false);
			}
		}
	}

	/**
	 * Returns a rectangle at origin 0 with the drawable's intrinsic size, or null if no drawable
	 * has that name or the lookup yields none.
	 */
	public Rect getImageSize(String drawableName)
	{
		int id = resources.getIdentifier(drawableName, Utils.decode(""), getContext().getPackageName());
		if (id == 0)
		{
			return null;
		}
		Drawable d = resources.getDrawable(id);
		if (d == null)
		{
			return null;
		}
		Rect b = new Rect();
		b.left = 0;
		b.right = d.getIntrinsicWidth();
		b.top = 0;
		b.bottom = d.getIntrinsicHeight();
		return b;
	}

	/**
	 * Scans the function row for the space key code and returns null if it is absent. Every child
	 * is cast to KeyButton, so that row must contain only key buttons.
	 */
	protected KeyButton getSpaceKey()
	{
		ViewGroup kr = (LinearLayout) findViewById(resources.getIdentifier(rowIdNames[4], Utils.decode(""),
				packageName));

		int count = kr.getChildCount();
		for (int i = 0; i < count; i++)
		{
			KeyButton v = (KeyButton) kr.getChildAt(i);
			if (v.keyCode == KEY_CODE_SPACE)
				return v;
		}
		return null;
	}

	/**
	 * Draws an opaque rounded rectangle onto a transparent bitmap of the same size, then draws the
	 * source with SRC_IN. Source pixels survive only inside the rounded shape, and the corners
	 * stay transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, width, height);
		RectF rectf = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent, so that SRC_IN masks out everything outside
		// the shape.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectf, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static Drawable getRoundedDrawable(Resources res, int id)
	{
		// The corner radius is 12 pixels. The decoded bitmap is recycled once its rounded copy
		// exists, because the drawable holds only the copy.
		Bitmap bitmap = BitmapFactory.decodeResource(res, id);
		Bitmap rounded = getRoundedCornerBitmap(bitmap, 12.0F);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(res, rounded);

		bitmap.recycle();
		return bitmapDrawable;
	}

	/**
	 * Repeats the platform and screen-size checks from buildKeys and only shows the matching
	 * toast. screenInfo must already be set by computeKeySizes.
	 */
	public void SetCompleteButton(boolean mainset)
	{
		if (screenInfo.platformType == 3)
		{
			if (galaxyTabSupport == GALAXY_TAB_OFF || galaxyTabSupport == GALAXY_TAB_ON)
			{
				Toast.makeText(context, ServiceStrings.decode(""),
						Toast.LENGTH_LONG).show();

				return;
			}
		}

		if (((screenWidth == 1024 && screenHeight == 600) || (screenWidth == 600 && screenHeight == 1024)
				|| (screenWidth == 800 && screenHeight == 600) || (screenWidth == 600 && screenHeight == 800)) && galaxyTabSupport == GALAXY_TAB_OFF)
		{
			Toast.makeText(context, Utils.decode(""), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reinserts blanks at stored positions using the same base offsets that generateDummyIndexes
	 * used when it recorded them, so the buffer ends with the same layout. QWERTY needs at least
	 * five stored entries. The special pad also gets a trailing append.
	 */
	private void applyDummyIndexes(Context ctx, final ArrayList<Integer> indexesList)
	{
		keyOrderBuffer.length();
		try
		{
			SecureRandom.getInstance(Utils.decode(""));
			if (this.keypadType == KEYPAD_TYPE_QWERTY_LOWER || this.keypadType == KEYPAD_TYPE_QWERTY_UPPER)
			{
				// Stored values are relative to each base. For example, a stored 3 puts a blank at
				// index 3, and a following stored 2 puts one at 11 + 2 = 13 in the already shifted
				// buffer.
				int index = indexesList.get(0);
				keyOrderBuffer.insert((0 + index), ' ');
				index = indexesList.get(1);
				keyOrderBuffer.insert((index + 11), ' ');
				index = indexesList.get(2);
				keyOrderBuffer.insert((index + 22), ' ');
				index = indexesList.get(3);
				keyOrderBuffer.insert((index + 22), ' ');
				index = indexesList.get(4);
				keyOrderBuffer.insert((index + 33), ' ');
			} else if (this.keypadType == KEYPAD_TYPE_ABC_LOWER || this.keypadType == KEYPAD_TYPE_ABC_UPPER)
			{
				// first dummy among the first 11 keys, the rest after them
				int index = indexesList.get(0);
				keyOrderBuffer.insert((0 + index), ' ');
				int iter = 1;
				for (int i = 1; i < indexesList.size(); i++)
				{
					int index1 = indexesList.get(iter);
					iter++;
					keyOrderBuffer.insert((index1 + 11), ' ');
				}
			} else
			{
				int iter = 0;
				for (int i = 0; i < indexesList.size(); i++)
				{
					int index = indexesList.get(iter);
					iter++;
					keyOrderBuffer.insert(index, ' ');
				}
			}

		} catch (NoSuchAlgorithmException nsae)
		{
			if (Global.debug)
			{
				ServiceStrings.decode("");
				nsae.getStackTrace().toString();
			}
		}
		if (this.keypadType == KEYPAD_TYPE_SPECIAL)
		{
			keyOrderBuffer.append(Utils.decode(""));
		}
	}

	/**
	 * Resolves the five background drawable ids that setKeyBackground reads. A missing name
	 * resolves to 0.
	 */
	private void loadKeyBackgrounds()
	{
		this.normalKeyBg = resources.getIdentifier(Utils.decode(""), ServiceStrings.decode(""), packageName);
		this.pressedKeyBg = resources.getIdentifier(Utils.decode(""), ServiceStrings.decode(""), packageName);
		this.normalPressedBg = resources.getIdentifier(Utils.decode(""), ServiceStrings.decode(""), packageName);
		this.spaceKeyBg = resources.getIdentifier(Utils.decode(""), ServiceStrings.decode(""), packageName);
		this.spaceKeyPressedBg = resources.getIdentifier(Utils.decode(""), ServiceStrings.decode(""), packageName);
	}

	/**
	 * Inserts blanks by the same rules as generateDummyIndexes but records no positions, so the
	 * returned list has no entries.
	 */
	private List<Integer> generateDummyPositions()
	{
		List<Integer> list = new ArrayList<Integer>();
		int curLen = keyOrderBuffer.length();
		int length = this.dummyCount + curLen;
		try
		{
			Random rand = SecureRandom.getInstance(ServiceStrings.decode(""));
			if (this.keypadType != KEYPAD_TYPE_QWERTY_LOWER && this.keypadType != KEYPAD_TYPE_QWERTY_UPPER)
			{
				if (this.keypadType != KEYPAD_TYPE_ABC_LOWER && this.keypadType != KEYPAD_TYPE_ABC_UPPER)
				{
					while (curLen < length)
					{
						int index = rand.nextInt(curLen);
						keyOrderBuffer.insert(index, ' ');
						int newLength = keyOrderBuffer.length();
						if (curLen < newLength)
						{
							curLen = newLength;
						}
					}
				} else
				{
					// first dummy among the first 11 keys, the rest after them
					int index = rand.nextInt(11);
					keyOrderBuffer.insert((0 + index), ' ');
					int range = curLen - 11;
					while (curLen < length)
					{
						index = rand.nextInt(range);
						keyOrderBuffer.insert((index + 11), ' ');
						int newLength = keyOrderBuffer.length();
						if (curLen < newLength)
						{
							curLen = newLength;
						}
					}
				}
			} else
			{
				int index = rand.nextInt(11);
				keyOrderBuffer.insert((0 + index), ' ');
				index = rand.nextInt(11);
				keyOrderBuffer.insert((index + 11), ' ');
				index = rand.nextInt(10);
				keyOrderBuffer.insert((index + 22), ' ');
				index = rand.nextInt(11);
				keyOrderBuffer.insert((index + 22), ' ');
				index = rand.nextInt(8);
				keyOrderBuffer.insert((index + 33), ' ');
			}
		} catch (NoSuchAlgorithmException nsae)
		{
			if (Global.debug)
			{
				Utils.decode("");
				nsae.getStackTrace().toString();
			}
		}
		if (this.keypadType == KEYPAD_TYPE_SPECIAL)
		{
			keyOrderBuffer.append(ServiceStrings.decode(""));
		}
		return list;
	}

	/**
	 * Copy the space positions of the given buffer into the buffer used to display the keypad.
	 *
	 * @param srcSb  the buffer holding the space positions.
	 * @param destSb the internal keypad buffer.
	 */
	private void copySpacePositions(StringBuffer srcSb, StringBuffer destSb)
	{
		// Walks the source in ascending order and inserts a blank into the destination at each
		// blank index. Earlier insertions shift later characters, so positions match the source.
		// For example, source "a b" into "xy" gives "x y". In initKeypad these blanks are added on
		// top of the dummies that initReArrange already placed.
		final int srcSize = srcSb.length();

		for (int i = 0; i < srcSize; i++)
		{
			if (srcSb.charAt(i) == ' ')
			{
				destSb.insert(i, ' ');
			}
		}
	}

	/**
	 * The first group of comparisons returns a fixed description. Later groups return the key plus
	 * a shared suffix plus an ending, and some groups accept either of two names. The first match
	 * wins, and any unmatched name is returned unchanged.
	 */
	private String getKeyDescription(String keyName)
	{
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return ServiceStrings.decode("");

		String contentDescr = keyName + Utils.decode("");

		if (keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");

		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")) || keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")) || keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")) || keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")) || keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")) || keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")) || keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")) || keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")) || keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")) || keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")) || keyName.equals(ServiceStrings.decode("")))
			return contentDescr + Utils.decode("");
		if (keyName.equals(ServiceStrings.decode("")) || keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");

		if (keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");
		if (keyName.equals(Utils.decode("")))
			return contentDescr + ServiceStrings.decode("");

		return keyName;
	}

	/**
	 * Get key info from the current touched position.
	 *
	 * @return the key under the touched position, or null
	 */
	public KeyButton GetCurrentKeyInfo(int x, int y)
	{
		// Scans in HashMap iteration order. The bounds are inclusive on all four sides, and the
		// first rectangle containing the point is returned.
		for (Map.Entry<Integer, Object> entry : this.keyInfoMap.entrySet())
		{
			KeyButton key = (KeyButton) entry.getValue();
			if (x < key.keyLeft || x > key.keyRight || y < key.keyTop || y > key.keyBottom)
			{
				continue;
			}

			if (Global.debug)
				Log.i("", ServiceStrings.decode("") + ServiceStrings.decode("") + Utils.decode("")
						+ key.row + ServiceStrings.decode("") + key.column);

			if (Global.debug)
				Log.i("", Utils.decode("")
						+ key.keyLeft + ServiceStrings.decode("") + key.keyTop + Utils.decode("")
						+ key.keyRight + ServiceStrings.decode("") + key.keyBottom);

			return key;
		}
		return null;
	}

	/**
	 * Computes the hit rectangle from the key's grid position rather than from the laid-out view.
	 * If margins or sizes change, this formula must change with them to keep touches aligned.
	 */
	public void KeyInfoAddList(KeyButton key, int byDest, String keyname, int i, int j)
	{
		int x = 0, y = 0;

		// Cached from the first real key and reused for all later keys.
		if (this.keyImageWidth == 0 || this.keyImageHeight == 0)
		{
			Rect b = getImageSize(keyname);
			this.keyImageWidth = b.right - b.left;
			this.keyImageHeight = b.bottom - b.top;
			this.keyImageWidth = Math.round(this.keyImageWidth * scaleRate);
			this.keyImageHeight = Math.round(this.keyImageHeight * scaleRate);
		}

		// the bottom text row starts after the wider first key
		if (i == 3)
		{
			if ((float) this.lastKeyWidth > this.keyImageWidth * 1.5f)
				j++;
			j++;
		}

		// Example: with keyStartX 10, width 89, gap 8 and j = 2, x = 10 + 178 + 16 = 204. The
		// number pad uses keyMarginLeft instead of keyGap.
		x = (keyStartX + this.keyImageWidth * (j));
		if (keypadType == KEYPAD_TYPE_NUMBER)
		{
			x += keyMarginLeft * (j);
		} else
		{
			x += keyGap * (j);
		}
		// y stacks rows as height plus top margin per row, adds rowGap per row in portrait, and
		// adds topOffset to every key.
		y = (this.keyOriginY + keyMarginTop);
		y += this.keyImageHeight * i + keyMarginTop * i;

		if (screenInfo.isPortrait())
		{
			y += (rowGap) * (i + 1);
		}

		if (screenInfo.isPortrait() && i > 3)
		{
			y += spaceMarginOffset;
		}

		key.setInfo(byDest, x, y + topOffset, this.keyImageWidth, this.keyImageHeight, i, j);
		this.keyInfoMap.put(new Integer(byDest), key);
	}

	/**
	 * Only touch mode handles events here. Because the method returns the superclass result,
	 * children still receive the events.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent motion)
	{
		if (touchMode == TOUCH_MODE_CLICK)
			return super.onInterceptTouchEvent(motion);

		switch (motion.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:

				this.touchX = (int) motion.getX();
				this.touchY = (int) motion.getY();

				KeyButton curInfo = GetCurrentKeyInfo(this.touchX, this.touchY);

				// The popup is redrawn only when the finger moves onto a different key. Leaving
				// every key clears the state and sends onDrawPopup(null).
				if (curInfo != null)
				{
					pressedKey = curInfo.keyValue;
					if (highlightedKey != pressedKey)
					{
						highlightedKey = pressedKey;
						int[] outLocation = new int[2];
						curInfo.getLocationInWindow(outLocation);
						// The popup is positioned from the key's window coordinates, not from the
						// touch point.
						curInfo.setBallonPos(outLocation[0], outLocation[1]);
						keyListener.onDrawPopup(curInfo);
					}
				} else
				{
					highlightedKey = 0;
					pressedKey = 0;
					keyListener.onDrawPopup(null);
				}
				break;
			case MotionEvent.ACTION_UP:

				this.touchX = (int) motion.getX();
				this.touchY = (int) motion.getY();
				curInfo = GetCurrentKeyInfo(this.touchX, this.touchY);

				// The key is chosen by where the finger lifts, not where it went down.
				if (curInfo != null)
				{
					keyListener.onKey(curInfo);
				}

				highlightedKey = 0;
				pressedKey = 0;

				break;
		}

		return super.onInterceptTouchEvent(motion);
	}

	/**
	 * Sizing depends on the returned intrinsic size of the image named by localId. serverId names
	 * the optional pressed image for function keys.
	 */
	private Rect setKeyBackground(KeyButton key, String localId, String serverId)
	{
		int resId = resources.getIdentifier(localId, ServiceStrings.decode(""), packageName);
		Drawable drawable = resources.getDrawable(resId);
		Drawable bg = null;
		if (drawable == null)
			return null;
		// Character keys (code 0 or above) show the image as foreground over a background. They
		// get a pressed state list in click mode and a plain background in touch mode.
		if (key.keyCode >= 0)
		{
			if (keypadType == KEYPAD_TYPE_NUMBER)
			{
				Drawable bgpSpace = resources.getDrawable(this.spaceKeyBg);
				if (touchMode == TOUCH_MODE_CLICK)
				{
					Drawable bgpressSpace = resources.getDrawable(this.spaceKeyPressedBg);
					StateListDrawable stateList = new StateListDrawable();
					stateList.addState(new int[]{-android.R.attr.state_pressed}, bgpSpace);
					stateList.addState(new int[]{android.R.attr.state_pressed}, bgpressSpace);
					key.setBackgroundDrawable(stateList);
				} else
					key.setBackgroundDrawable(bgpSpace);
			} else
			{
				// On text pads, the first ten real keys get the normal background. Later keys, and
				// every key on the special pad, get the other background.
				int imageId = keypadType != KEYPAD_TYPE_SPECIAL && key.keyCode < 10 ? this.normalKeyBg : this.pressedKeyBg;
				Drawable bgpSpace = resources.getDrawable(imageId);
				if (touchMode == TOUCH_MODE_CLICK)
				{
					Drawable bgpressSpace = resources.getDrawable(this.normalPressedBg);
					StateListDrawable stateList = new StateListDrawable();
					stateList.addState(new int[]{-android.R.attr.state_pressed}, bgpSpace);
					stateList.addState(new int[]{android.R.attr.state_pressed}, bgpressSpace);
					key.setBackgroundDrawable(stateList);
				} else
					key.setBackgroundDrawable(bgpSpace);
			}
			key.setImageDrawable(drawable);
		} else
		{
			// Function keys use the image itself as background. A pressed variant is added only if
			// a resource with that name exists.
			StateListDrawable stateList = new StateListDrawable();
			int pressId = resources.getIdentifier(serverId, Utils.decode(""), packageName);
			drawable = resources.getDrawable(resId);
			if (pressId != 0)
				bg = resources.getDrawable(pressId);

			if (drawable != null)
				stateList.addState(new int[]{-android.R.attr.state_pressed}, drawable);
			if ((!reverseHighlight || key.keyCode != -2) && bg != null)
				stateList.addState(new int[]{android.R.attr.state_pressed}, bg);
			key.setBackgroundDrawable(stateList);
		}
		return new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	/**
	 * Returns the nearest step value, with ties going to the smaller step. Widths at or below step
	 * 1 become step 1, and widths above the largest step are returned unchanged.
	 */
	private int snapToKeyStep(int keyWidth)
	{
		if (this.keyWidthSteps == null)
			return keyWidth;
		for (int i = 1; i <= this.keyWidthSteps.size(); i++)
		{
			if (this.keyWidthSteps.get(i) == null)
				continue;
			if (this.keyWidthSteps.get(i) >= keyWidth)
			{
				if (i == 1)
					return this.keyWidthSteps.get(i);
				int diff2next = this.keyWidthSteps.get(i) - keyWidth;
				int diff2prev = keyWidth - this.keyWidthSteps.get(i - 1);
				if (diff2next < diff2prev)
					return this.keyWidthSteps.get(i);
				else
					return this.keyWidthSteps.get(i - 1);
			}
		}
		return keyWidth;
	}

	/**
	 * Generate the dummy positions, place the dummy keys within the buffer and store the positions.
	 *
	 * @param ctx the Context
	 */
	private void generateDummyIndexes(Context ctx)
	{
		// Recorded values are relative to each insertion base, which is what applyDummyIndexes
		// expects. With the rearrange preference off, the list is saved to the store for the pad
		// family. An empty buffer on the general path makes nextInt throw
		// IllegalArgumentException.
		int curLen = keyOrderBuffer.length();
		int length = this.dummyCount + curLen;
		ArrayList<Integer> list = new ArrayList<Integer>();
		try
		{
			Random rand = SecureRandom.getInstance( ServiceStrings.decode( "" ) );
			if (this.keypadType != KEYPAD_TYPE_QWERTY_LOWER && this.keypadType != KEYPAD_TYPE_QWERTY_UPPER)
			{
				if (this.keypadType != KEYPAD_TYPE_ABC_LOWER && this.keypadType != KEYPAD_TYPE_ABC_UPPER)
				{
					// Each draw uses the current length, so later blanks can land before earlier
					// ones. For example, 10 keys with 4 dummies draw from 0–9, 0–10, 0–11 and
					// 0–12.
					while (curLen < length)
					{
						int index = rand.nextInt(curLen);
						keyOrderBuffer.insert(index, ' ');
						list.add(index);
						int newLength = keyOrderBuffer.length();
						if (curLen < newLength)
						{
							curLen = newLength;
						}
					}
				} else
				{
					// first dummy among the first 11 keys, the rest after them
					int index = rand.nextInt(11);
					keyOrderBuffer.insert((0 + index), ' ');
					list.add(index);

					// The range is fixed from the original length. With 26 keys and dummyCount 4,
					// the first blank goes among the first 11 slots and three more go at 11 plus
					// 0–14.
					int range = curLen - 11;
					while (curLen < length)
					{
						index = rand.nextInt(range);
						keyOrderBuffer.insert((index + 11), ' ');
						list.add(index);
						int newLength = keyOrderBuffer.length();
						if (curLen < newLength)
						{
							curLen = newLength;
						}
					}
				}
			} else
			{
				// QWERTY pads get exactly five blanks whatever dummyCount is, one per base: 0, 11,
				// 22, 22 and 33.
				int index = rand.nextInt(11);
				keyOrderBuffer.insert((0 + index), ' ');
				list.add(index);
				index = rand.nextInt(11);
				keyOrderBuffer.insert((index + 11), ' ');
				list.add(index);
				index = rand.nextInt(10);
				keyOrderBuffer.insert((index + 22), ' ');
				list.add(index);
				index = rand.nextInt(11);
				keyOrderBuffer.insert((index + 22), ' ');
				list.add(index);
				index = rand.nextInt(8);
				keyOrderBuffer.insert((index + 33), ' ');
				list.add(index);
			}
		} catch (NoSuchAlgorithmException nsae)
		{
			if (Global.debug)
			{
				Utils.decode("");
				nsae.getStackTrace().toString();
			}
		}
		if (this.keypadType == KEYPAD_TYPE_SPECIAL)
		{
			keyOrderBuffer.append(ServiceStrings.decode(""));
		}

		if (!(Utils.getReArrangeKeypad(this.context)))
		{
			if (this.keypadType != KEYPAD_TYPE_QWERTY_UPPER && this.keypadType != KEYPAD_TYPE_QWERTY_LOWER && this.keypadType != KEYPAD_TYPE_ABC_UPPER && this.keypadType != KEYPAD_TYPE_ABC_LOWER)
			{
				// Symbol and special pads save to the symbol store and return. The remaining
				// non-text pads save to the number store.
				if (this.keypadType == KEYPAD_TYPE_SYMBOL || this.keypadType == KEYPAD_TYPE_SYMBOL_EXTRA || this.keypadType == KEYPAD_TYPE_SPECIAL)
				{
					Utils.saveDummySymbolIndexList(this.context, list);
					return;
				}
				Utils.saveDummyNumberIndexList(this.context, list);
			} else
			{
				Utils.saveDummyTextIndexList(this.context, list);
			}
		}
	}

	public static int getGalaxyTabSupport()
	{
		return galaxyTabSupport;
	}

	public static String getVersion()
	{
		return ServiceStrings.decode( "" ) + Global.CMVP_MODULE_SUPPORT_MODE
				+ Utils.decode( "" ) + "";
	}

	public int getKeypadType()
	{
		return this.keypadType;
	}

	public float getScaleRate()
	{
		return scaleRate;
	}

	/**
	 * Returning false lets each view's own touch handling continue. In touch mode, key input comes
	 * from onInterceptTouchEvent instead.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	public void setKeypadActionListener(IKeypadActionListener keyActionListener)
	{
		this.keyListener = keyActionListener;
	}

	/**
	 * Click-mode path. Views that are not KeyButtons, and clicks made while no listener is set,
	 * are ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (keyListener != null && v instanceof KeyButton)
		{
			keyListener.onKey((KeyButton) v);
		}
	}

	/**
	 * Initialize the keypad.
	 *
	 * @param keypadType    the type of keypad to build
	 * @param dummyCount    number of dummy keys
	 * @param keyOrderStr   buffer whose space positions are copied, or null
	 * @param extraKeyCount number of extra keys, if present
	 * @param useSymbols    whether to use symbols on the keypad or not
	 * @param dField        true to mute sounds on keypad touch events
	 * @param touchMode     0 = touch listener, otherwise click listener
	 */
	private void initKeypad(int keypadType, int dummyCount, StringBuffer keyOrderStr, int extraKeyCount, boolean useSymbols, boolean
			dField, int touchMode)
	{
		// Order matters: fill the buffer, place dummies, copy caller blanks, load resources,
		// inflate, then buildKeys. buildKeys needs resources, packageName and the inflated rows.
		this.keypadType = keypadType;
		this.dummyCount = dummyCount;
		// A fresh buffer is created here, so any buffer allocated by a constructor is discarded.
		this.keyOrderBuffer = new StringBuffer( 50 );
		this.extraKeyCount = extraKeyCount;
		this.useSymbols = useSymbols;

		this.soundDisabled = dField;
		this.touchMode = touchMode;

		int i = 0;
		switch (keypadType)
		{
			case 4:
				while (i < keyCodesRow0.length)
				{
					keyOrderBuffer.append((char) keyCodesRow0[i]);
					i++;
				}
				break;
			case 5:
				while (i < keyCodesRow1.length)
				{
					keyOrderBuffer.append((char) keyCodesRow1[i]);
					i++;
				}
				break;
			case 6:
				while (i < keyCodesRow2.length)
				{
					keyOrderBuffer.append((char) keyCodesRow2[i]);
					i++;
				}
				break;
			case 7:
				while (i < keyCodesRow3.length)
				{
					keyOrderBuffer.append((char) keyCodesRow3[i]);
					i++;
				}
				break;
			case 8:
				while (i < keyCodesRow4.length)
				{
					keyOrderBuffer.append((char) keyCodesRow4[i]);
					i++;
				}
				break;
			case 9:
				while (i < keyCodesRow5.length)
				{
					keyOrderBuffer.append((char) keyCodesRow5[i]);
					i++;
				}
				break;
			default:
				break;
		}

		// Runs before the resources are loaded. It only needs appContext for the stored positions.
		initReArrange(keypadType);

		if (keyOrderStr != null && keyOrderStr.length() > 0)
		{
			// Setup the space locations.
			copySpacePositions(keyOrderStr, this.keyOrderBuffer);
		}

		// Get the package info so we can load the resources
		this.resources = getResources();
		this.packageName = context.getPackageName();

		int mKeyboardLayoutXmlId = this.resources.getIdentifier(
				ServiceStrings.decode( "" ), Utils.decode( "" ),
				packageName);

		this.layoutInflater = (LayoutInflater) context.getSystemService(ServiceStrings.decode( "" ));

		// Inflating with a null root means the root's layout attributes from the XML are not
		// applied.
		this.keypadLayout = layoutInflater.inflate(mKeyboardLayoutXmlId, null);

		int bgId = this.resources.getIdentifier(Utils.decode(""), ServiceStrings.decode(""), packageName);
		this.keypadLayout.setBackgroundResource(bgId);
		addView(keypadLayout);

		buildKeys();

		// Registers this view as its own touch listener. onTouch returns false, so normal handling
		// continues.
		setOnTouchListener(this);
	}

	/**
	 * Chooses between fresh and stored dummy positions. needsReArrange, or the rearrange
	 * preference being on, forces fresh generation. Otherwise the stored list for the pad family
	 * is reapplied, or regenerated if that list is empty.
	 */
	public void initReArrange( int keypadType )
	{
		if ( needsReArrange )
		{
			this.generateDummyIndexes( this.appContext );
		}
		else
		{
			if ( !( Utils.getReArrangeKeypad( this.appContext ) ) )
			{
				// reuse the stored dummy positions
				ArrayList<Integer> dummyIndexes = new ArrayList<Integer>();

				if ( this.keypadType != KEYPAD_TYPE_QWERTY_UPPER
						&& this.keypadType != KEYPAD_TYPE_QWERTY_LOWER
						&& this.keypadType != KEYPAD_TYPE_ABC_UPPER
						&& this.keypadType != KEYPAD_TYPE_ABC_LOWER )
				{
					if ( this.keypadType != KEYPAD_TYPE_SYMBOL && this.keypadType != KEYPAD_TYPE_SYMBOL_EXTRA && this.keypadType != KEYPAD_TYPE_SPECIAL )
					{
						dummyIndexes = Utils.loadDummyNumberIndexList( this.appContext );
					}
					else
					{
						dummyIndexes = Utils.loadDummySymbolIndexList( this.appContext );
					}
				}
				else
				{
					dummyIndexes = Utils.loadDummyTextIndexList( this.appContext );
				}

				// An empty store makes generateDummyIndexes run. Because the preference is off on
				// this path, it also saves the new positions.
				if ( dummyIndexes.size() == 0 )
				{
					this.generateDummyIndexes( this.appContext );
				}
				else
				{
					this.applyDummyIndexes( this.appContext, dummyIndexes );
				}
			}
			else
			{
				this.generateDummyIndexes( this.appContext );
			}
		}

		// Cleared so that the forced regeneration applies only to this initialization.
		this.needsReArrange = false;
	}
}
