/*
 * Converts bytes to lower-case hex, two digits per byte, and returns null for null input;
 * JsBridge.TOTP_TS upper-cases the result.
 */
package net.calmelor.android.unix;

public class Hex {

    public static String toHex(byte[] data) {
        if (data == null) {
            return null;

        } else {
            int len = data.length;
            String str = "";
            for (int i = 0; i < len; i++) {
                // Bytes below 16 get a leading zero, so 0x0A gives 0a rather than a.
                if ((data[i] & 255) < 16) {
                    str = str + "0" + Integer.toHexString(data[i] & 255);
                } else {
                    str = str + Integer.toHexString(data[i] & 255);
                }
            }

            return str;
        }
    }
}
