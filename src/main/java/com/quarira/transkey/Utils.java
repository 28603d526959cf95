/*
 * Static helpers for byte/hex conversion, dp/pixel conversion, slicing byte arrays and keeping
 * keypad settings in private SharedPreferences. Integer lists are stored as a single string in
 * which each value is followed by a separator, and they are read back by splitting that string on
 * separator characters. The load and save methods for each list differ only in the key they pass,
 * and every preference file name, key and separator is produced by decode or CipherUtil.decode. A
 * save and its matching load must therefore resolve to the same file and key before stored data
 * can be read back.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class Utils {

	/**
	 * Returns null for null or empty input, and otherwise two hex characters per byte.
	 */
	public static String byteArrayToHex(byte[] bytes) {
		String hex = "";
		if ((bytes == null) || (bytes.length == 0))
			return null;
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int hexNumber, x = 0; x < bytes.length; ++x) {
			// Masking with 255 turns the signed byte into 0..255, so -1 becomes 255 and prints as
			// ff rather than as a negative number.
			hexNumber = 255 & bytes[x];
			hex = decode("") + Integer.toHexString(hexNumber);
			// Only the last two characters of the prefixed hex text are kept, so each byte adds
			// exactly two characters.
			sb.append(hex.substring(hex.length() - 2));
		}
		return sb.toString();
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// DENSITY_DEFAULT is 160 dpi, so 10 dp on a 320 dpi screen is 10 * (320 / 160) = 20 px.
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// This is the inverse of convertDpToPixel: 20 px on a 320 dpi screen is 20 / 2 = 10 dp.
		return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Copies to - from bytes starting at from, so (0, 32) gives the first 32 bytes. A to below
	 * from throws NegativeArraySizeException, and a range past the end of original throws from
	 * System.arraycopy.
	 */
	public static byte[] copyOfRange(byte[] original, int from, int to) {
		int newLength = to - from;
		byte[] copy = new byte[newLength];
		System.arraycopy(original, from, copy, 0, newLength);
		return copy;
	}

	public static boolean getReArrangeKeypad(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(decode(""),
				Context.MODE_PRIVATE);
		try {
			// The default of true is used when the flag was never stored, and the catch also
			// returns true if reading fails, for example when the key holds a value of another
			// type.
			return prefs.getBoolean(CipherUtil.decode(""), true);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Reads two characters at a time, so "0aff" gives {10, -1}. An odd trailing character is
	 * dropped because the length is halved with integer division, and any non-hex pair throws
	 * NumberFormatException.
	 */
	public static byte[] hexToByteArray(String hex) {
		if ((hex == null) || (hex.length() == 0))
			return null;
		int ba_length = hex.length() / 2;
		byte[] output = new byte[ba_length];
		for (int x = 0; x < ba_length; x++) {
			String byte_string = hex.substring(2 * x, 2 * x + 2);
			int byte_value = Integer.parseInt(byte_string, 16);
			output[x] = (byte) byte_value;
		}
		return output;
	}

	public static ArrayList<Integer> loadDummyNumberIndexList(Context ctx) {
		ArrayList<Integer> ret = readIntArrayPrefs(CipherUtil.decode(""), ctx);
		// Falls back to a new empty list so callers never receive null.
		if (ret == null)
			ret = new ArrayList<Integer>();
		return ret;
	}

	public static ArrayList<Integer> loadDummySymbolIndexList(Context ctx) {
		ArrayList<Integer> ret = readIntArrayPrefs(CipherUtil.decode(""), ctx);
		if (ret == null)
			ret = new ArrayList<Integer>();
		return ret;
	}

	public static ArrayList<Integer> loadDummyTextIndexList(Context ctx) {
		ArrayList<Integer> ret = readIntArrayPrefs(decode(""), ctx);
		if (ret == null)
			ret = new ArrayList<Integer>();
		return ret;
	}

	public static ArrayList<Integer> readIntArrayPrefs(String key,
			Context context) {
		SharedPreferences prefs = context.getSharedPreferences(CipherUtil.decode(""),
				Context.MODE_PRIVATE);
		// A missing key reads as an empty string, which yields an empty list.
		String savedString = prefs.getString(key, "");
		StringTokenizer st = new StringTokenizer(savedString, decode(""));
		ArrayList<Integer> container = new ArrayList<Integer>();
		while (st.hasMoreTokens()) {
			// A token that is not a decimal integer throws NumberFormatException out of this
			// method.
			container.add(Integer.parseInt(st.nextToken()));
		}
		return container;
	}

	public static void saveDummyNumberIndexList(Context ctx,
			List<Integer> aList) {
		saveIntListPrefs(CipherUtil.decode(""), ctx, aList);
	}

	public static void saveDummySymbolIndexList(Context ctx,
			List<Integer> aList) {
		saveIntListPrefs(decode(""), ctx, aList);
	}

	public static void saveDummyTextIndexList(Context ctx, List<Integer> aList) {
		saveIntListPrefs(decode(""), ctx, aList);
	}

	public static void saveIntListPrefs(String key, Context ctx,
			List<Integer> aList) {
		SharedPreferences prefs = ctx.getSharedPreferences(decode(""),
				Context.MODE_PRIVATE);
		String listString = "";
		Iterator<Integer> it = aList.iterator();
		while (it.hasNext()) {
			Integer element = it.next();
			// Each element is followed by a separator, so [3, 7] becomes 3, sep, 7, sep. The
			// trailing separator does no harm because StringTokenizer skips empty tokens.
			listString = listString + element + CipherUtil.decode("");
		}
		prefs.edit();
		Editor editor = prefs.edit();
		editor.putString(key, listString);
		// commit writes synchronously, so the list is stored before this method returns.
		editor.commit();
	}

	/**
	 * Stores whether the keypad is re-arranged automatically.
	 * 
	 * @param context
	 *            context used to open the preferences
	 * @param value
	 *            Flag indicating whether or not the keypad is re-arranged
	 *            automatically
	 */
	public static void setReArrangeKeypad(Context context, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(CipherUtil.decode(""),
				Context.MODE_PRIVATE);

		Editor editor = prefs.edit();
		// getReArrangeKeypad reads this flag back and must resolve to the same preference file and
		// key.
		editor.putBoolean(decode(""), value);
		editor.commit();
	}

	/*
	 * Walks the string from its end, XOR-ing the characters alternately with
	 * two keys.
	 */
	public static String decode(String input) {
		final int LEN = input.length();
		final char k1 = 0x2e;
		final char k2 = 0x27;
		char[] output = new char[LEN];
		// Keys are chosen by distance from the end of the string, not by index: the last character
		// gets k1, the one before it gets k2, and so on. For length 3, index 2 gets k1, index 1
		// gets k2 and index 0 gets k1.
		int i = LEN - 1;
		while (i >= 0) {
			output[i] = (char) (input.charAt(i) ^ k1);
			i--;
			if (i >= 0) {
				output[i] = (char) (input.charAt(i) ^ k2);
				i--;
			} else {
				break;
			}
		}
		return new String(output);
	}
}
