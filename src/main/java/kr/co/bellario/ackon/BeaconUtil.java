/*
 * Parses raw 62-byte BLE advertisement records into lowercase "uuid_major_minor" keys and tests
 * whether a record has the iBeacon prefix.
 */
package kr.co.bellario.ackon;

import android.bluetooth.le.ScanRecord;

import java.util.Locale;

public final class BeaconUtil {

    private static final Locale locale = Locale.getDefault();

    /**
     * Builds the same key shape as toKey, so keys from stored UUIDs match keys parsed from
     * records.
     */
    public static final String buildKey(String uuid, int major, int minor) {
        return new StringBuilder(String.valueOf(uuid.toLowerCase(locale))).append("_").append(major).append("_").append(minor).toString();
    }

    private static String toUuidString(byte[] record) {
        String hex = "";
        String uuid = "";

        // A null record or any length other than 62 yields the all-zero UUID, so toKey returns
        // "00000000-0000-0000-0000-000000000000_0_0".
        if (record == null || record.length != 62) {
            uuid = "00000000-0000-0000-0000-000000000000";
        } else {
            // Bytes 9–24 are the 16 UUID bytes, and each is zero-padded to two hex digits.
            for (int i = 9; i <= 24; i++) {
                hex = Integer.toHexString(record[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                uuid += hex;
            }
            // Splits the 32 hex digits into 8-4-4-4-12 groups.
            uuid = String.format("%s-%s-%s-%s-%s", new Object[]{
                    uuid.substring(0, 8),
                    uuid.substring(8, 12),
                    uuid.substring(12, 16),
                    uuid.substring(16, 20),
                    uuid.substring(20, 32) });
        }
        return uuid.toLowerCase(locale);
    }

    public static final String toKey(byte[] record) {
        boolean valid = (record != null) && (record.length == 62);
        int major = 0;
        int minor = 0;
        if (valid) {
            // Major and minor are big-endian; for example, bytes 0x01 0x02 give 258.
            major = ((record[25] & 0xFF) << 8) + (record[26] & 0xFF);
            minor = ((record[27] & 0xFF) << 8) + (record[28] & 0xFF);
        }
        return new StringBuilder(String.valueOf(toUuidString(record))).append("_").append(major).append("_").append(minor).toString();
    }

    public static final boolean isIBeacon(byte[] record) {
        // Expects the record to hold at least 9 bytes: a manufacturer-data type, company id 76
        // stored little-endian, then subtype 2 and length 21.
        return ((record[4] & 0xFF) == ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA) &&
                ((record[5] & 0xFF) == 76) &&
                ((record[6] & 0xFF) == 0) &&
                ((record[7] & 0xFF) == 2) &&
                ((record[8] & 0xFF) == 21);
    }
}
