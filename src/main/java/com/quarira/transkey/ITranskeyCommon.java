package com.quarira.transkey;

public class ITranskeyCommon {
	
	/**
	 * A common method for generating Device Hash
	 * 
	 * @param context	The Context of the application package implementing this class.
	 * @return	Device Hash
	 */
	public static String getDeviceHash(android.content.Context context) {
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(CryptoStrings.decode(""));
		String szImsi = tm.getSimSerialNumber();
		String szImei = tm.getDeviceId();
		byte[] y = null;
		byte[] arguY = null;
		byte[] arguDevInfo = null;
		String deviceInfo = "";
		if (szImsi == null)
			return "";
		if (szImei == null)
			return "";
		y = new byte[20];
		arguY = new byte[(szImsi.length() < 20 ? 20 : szImsi.length())];
		arguDevInfo = new byte[(szImei.length() < 20 ? 20 : szImei.length())];
		System.arraycopy(szImsi.getBytes(), 0, arguY, 0, szImsi.length());
		System.arraycopy(szImei.getBytes(), 0, arguDevInfo, 0, szImei.length());
		DigestMixer.mix(y, arguY, arguDevInfo, 20);
		deviceInfo = TransKeyCipher.asHexString(y);
		return deviceInfo;
	}
	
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
		if (value == -4) {
			return KeypadOptions.decode("");
		}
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

		c = (int)((char) TransKeyCipher.DEC_WORD(c));

		String keyLabel;
		if (Character.isLowerCase( ( char ) c )) {
			c = ( int ) ( ( char ) c ) - 97;
			keyLabel = labelPrefixes[0] + c;
		} else if (Character.isUpperCase( ( char ) c )) {
			c = ( int ) ( ( char ) c ) - 65;
			keyLabel = labelPrefixes[1] + c;
		} else if (Character.isDigit( ( char ) c ))
		{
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
			if(value >= 21) value = value - 11;  // For the symbol
			keyLabel = labelPrefixes[3] + value;
		}
		
		return keyLabel;
	}
	
}
