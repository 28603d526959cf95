package kr.co.bellario.ackon;

import java.util.Locale;

/**
 * Builds "uuid_major_minor" keys. Both builders lowercase the UUID, so a key built from a raw
 * record matches one built from parts.
 */
public final class BeaconUtil {

    private static final Locale locale = Locale.getDefault();

    /**
     * A null uuid throws.
     */
    public static final String buildKey(String uuid, int major, int minor) {
        return new StringBuilder(String.valueOf(uuid.toLowerCase(locale))).append("_").append(major).append("_").append(minor).toString();
    }

    /**
     * Only a 62-byte record is read. Bytes 9..24 give 16 bytes, i.e. 32 hex digits split
     * 8-4-4-4-12. Any other length yields the zero UUID.
     */
    private static String toUuidString(byte[] buff) {
        String str = "";
        String strResult = "";

        if (buff == null || buff.length != 62) {
            strResult = "00000000-0000-0000-0000-000000000000";
        } else {
            for (int i = 9; i <= 24; i++) {
                str = Integer.toHexString(buff[i] & 0xFF);
                if (str.length() == 1) {
                    str = "0" + str;
                }
                strResult += str;
            }
            strResult = String.format("%s-%s-%s-%s-%s", new Object[]{
                    strResult.substring(0, 8),
                    strResult.substring(8, 12),
                    strResult.substring(12, 16),
                    strResult.substring(16, 20),
                    strResult.substring(20, 32) });
        }
        return strResult.toLowerCase(locale);
    }

    public static final String toKey(byte[] paramArrayOfByte) {
        // Invalid records still produce a key, with major and minor 0, so they all share one key.
        boolean valid = (paramArrayOfByte != null) && (paramArrayOfByte.length == 62);
        int major = 0;
        int minor = 0;
        if (valid) {
            // Big-endian 16-bit values: bytes 0x01, 0x02 give 256 + 2 = 258. Masking keeps each
            // value in 0..65535.
            major = ((paramArrayOfByte[25] & 0xFF) << 8) + (paramArrayOfByte[26] & 0xFF);
            minor = ((paramArrayOfByte[27] & 0xFF) << 8) + (paramArrayOfByte[28] & 0xFF);
        }
        return new StringBuilder(String.valueOf(toUuidString(paramArrayOfByte))).append("_").append(major).append("_").append(minor).toString();
    }

    /**
     * Checks fixed bytes 4..8 with no length check, so arrays shorter than 9 bytes throw.
     */
    public static final boolean isIBeacon(byte[] paramArrayOfByte) {
        return ((paramArrayOfByte[4] & 0xFF) == 255) &&
                ((paramArrayOfByte[5] & 0xFF) == 76) &&
                ((paramArrayOfByte[6] & 0xFF) == 0) &&
                ((paramArrayOfByte[7] & 0xFF) == 2) &&
                ((paramArrayOfByte[8] & 0xFF) == 21);
    }
}
