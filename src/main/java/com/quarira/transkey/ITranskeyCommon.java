/*
 * Provides two static helpers for the keypad code. getDeviceHash combines the SIM serial and
 * device ID into a 20-byte hash through DigestMixer and returns it hex-encoded. getKeyLabel turns
 * a row and key position into a label string: it looks up the encoded key code in KeypadView's row
 * tables, decodes it with TransKeyCipher.DEC_WORD, and picks a labelPrefixes entry by character
 * class.
 */
package com.quarira.transkey;

public class ITranskeyCommon {
	
	/**
	 * A common method for generating Device Hash
	 * 
	 * @param context	The Context of the application package implementing this class.
	 * @return	Device Hash
	 */
	public static String getDeviceHash(android.content.Context context) {
		// The result is cast to TelephonyManager, so the decoded service name must name that
		// service or the cast throws.
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(CryptoStrings.decode(""));
		String simSerial = tm.getSimSerialNumber();
		String deviceId = tm.getDeviceId();
		byte[] hash = null;
		byte[] simSerialBytes = null;
		byte[] deviceIdBytes = null;
		String deviceInfo = "";
		// If either identifier is unavailable, the method returns an empty string instead of a
		// hash.
		if (simSerial == null)
			return "";
		if (deviceId == null)
			return "";
		hash = new byte[20];
		// Each buffer is at least 20 bytes, and short values are zero-padded; a 15-char serial
		// leaves 5 trailing zero bytes, while a 25-char one keeps all 25.
		simSerialBytes = new byte[(simSerial.length() < 20 ? 20 : simSerial.length())];
		deviceIdBytes = new byte[(deviceId.length() < 20 ? 20 : deviceId.length())];
		// Copies as many bytes as the string has chars, which matches getBytes only when each char
		// encodes to one byte.
		System.arraycopy(simSerial.getBytes(), 0, simSerialBytes, 0, simSerial.length());
		System.arraycopy(deviceId.getBytes(), 0, deviceIdBytes, 0, deviceId.length());
		DigestMixer.mix(hash, simSerialBytes, deviceIdBytes, 20);
		deviceInfo = TransKeyCipher.asHexString(hash);
		return deviceInfo;
	}
	
	/**
	 * getKeyLabel reads indexes 0 to 3: lowercase letters, uppercase letters, digits and number
	 * keys, and symbols.
	 */
	static String[] labelPrefixes = { KeypadOptions.decode(""), CryptoStrings.decode(""), KeypadOptions.decode(""),
		CryptoStrings.decode(""), KeypadOptions.decode("") };
	
		/**
	 * A common method for getting Key Label
	 * 
	 * @param row	Row
	 * @param value	Value
	 * @return		Key Label
	 */
	public static String getKeyLabel(int row, int value) {
		int c;
		// Key value -4 gets a fixed label before any table lookup, so it needs no valid row.
		if (value == -4) {
			return KeypadOptions.decode("");
		}
		// Rows 4 to 9 select keyCodesRow0 to keyCodesRow5, and value must be a valid index into
		// that array. Any other row leaves c at 0 before decoding.
		switch (row) {
			case 4:
				c = KeypadView.keyCodesRow0[value];
				break;
			case 5:
				c = KeypadView.keyCodesRow1[value];
				break;
			case 6:
				c = KeypadView.keyCodesRow2[value];
				break;
			case 7:
				c = KeypadView.keyCodesRow3[value];
				break;
			case 8:
				c = KeypadView.keyCodesRow4[value];
				break;
			case 9:
				c = KeypadView.keyCodesRow5[value];
				break;
			default:
				c = 0;
				break;
		}

		// The tables hold encoded codes; the decoded word is narrowed to a 16-bit char before it
		// is classified.
		c = (int)((char) TransKeyCipher.DEC_WORD(c));

		String keyLabel;
		if (Character.isLowerCase( ( char ) c )) {
			// The letter's offset from 'a' becomes the suffix; for example 'c' gives
			// labelPrefixes[0] followed by 2.
			c = ( int ) ( ( char ) c ) - 97;
			keyLabel = labelPrefixes[0] + c;
		} else if (Character.isUpperCase( ( char ) c )) {
			c = ( int ) ( ( char ) c ) - 65;
			keyLabel = labelPrefixes[1] + c;
		} else if (Character.isDigit( ( char ) c ))
		{
			// Digit keys are labelled by their position value, not by the digit they show.
			keyLabel = labelPrefixes[2] + value;
		} else if (Character.isSpace( ( char ) c )) {
			keyLabel = CryptoStrings.decode("");
		}
		else if(value >= 10 && value < 21)  // For the number 
		{
			keyLabel = labelPrefixes[2] + value;
		}
		else
		{
			// Symbol positions from 21 up are shifted down by 11, so value 25 gives
			// labelPrefixes[3] followed by 14.
			if(value >= 21) value = value - 11;  // For the symbol
			keyLabel = labelPrefixes[3] + value;
		}
		
		return keyLabel;
	}
	
}
