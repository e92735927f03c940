/*
 * Hashes a string with SHA-256 and renders the 32-byte digest as uppercase hex.
 */
package net.calmelor.android.unix;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Sha256Util {
    public String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        // The width is twice the byte count and is zero-padded, so leading zero bytes survive: a
        // 32-byte digest always gives 64 characters.
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    public byte[] sha256(String message) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            digest = null;
        }
        digest.reset();
        // getBytes uses the platform default charset, so non-ASCII input is hashed in that
        // encoding.
        return digest.digest(message.getBytes());
    }

    public String sha256Hex(String message) {
        return toHex(sha256(message));
    }
}
