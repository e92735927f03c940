/*
 * Client for a TCP request-and-reply protocol. sendQuery connects on demand and frames a request
 * with buildPacket. It writes the request, then feeds the reply to parseResponse until a whole
 * packet has arrived, leaving code, data and meta in fields read by getCode, getData and getMeta.
 * A packet is a text header "D<code>.<version>.<len1>.<len2>.<flag>\n", a 16-byte IV when the flag
 * is 1, then two gzip sections, AES-CBC encrypted when a key from setKey is present. Parse state,
 * the receive buffer and the socket are unsynchronised shared fields, so one instance serves one
 * query at a time; failures call reset, and the next query reconnects.
 */
package net.calmelor.android.unix;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DProtocolClient {

    /**
     * Sent as the second header field of every request.
     */
    private String protocolVersion = "1";

    /**
     * When empty, requests go out unencrypted; setKey stores a 16-byte MD5 digest here and
     * clearKey empties it again.
     */
    private byte[] aesKey = new byte[0];
    /**
     * Gates decryption of replies: an encrypted reply that arrives while this is false makes
     * parseResponse return statusPending.
     */
    private Boolean keySet = false;

    private Boolean connected = false;
    private Socket socket;

    /**
     * Both timeouts are in milliseconds. readTimeout becomes the socket's SO_TIMEOUT, so a stalled
     * reply ends in an IOException and a reset. connectTimeout bounds socket.connect.
     */
    private Integer readTimeout = 5000;
    private Integer connectTimeout = 1000;

    private String code;

    private Integer version;

    /**
     * On-wire byte lengths of the reply's first and second body sections, taken from its header;
     * when the reply is encrypted these are ciphertext sizes.
     */
    private Integer dataLength;
    private Integer metaLength;

    private Boolean encrypted;

    private String data;
    private String meta;

    private String host;
    private String port;
    private String ipFamily;

    private String lastError = "";

    /**
     * Results of parseResponse: sendQuery keeps reading while statusIncomplete comes back and
     * treats anything but statusOk as failure.
     */
    private Integer statusIncomplete = 300;
    private Integer statusInvalid = 500;
    private Integer statusOk = 100;
    private Integer statusPending = 200;

    /**
     * Reply bytes received so far; it must be non-null before parseResponse runs, which sendQuery
     * and reset ensure by setting it to an empty array.
     */
    private byte[] buffer;
    /**
     * expectedLength is the full reply size once the header is parsed and 0 before that;
     * missingBytes tells sendQuery how many more bytes to read, with 0 meaning read one byte at a
     * time.
     */
    private Integer expectedLength = 0;
    private Integer missingBytes = 0;

    /**
     * The reply header without its leading D; headerEnd is the index of the header's newline in
     * buffer, and body offsets are counted from it.
     */
    private String header;
    private Integer headerEnd = 0;

    public DProtocolClient(String hostname, String portstr, String family) {

        host = hostname;
        port = portstr;
        ipFamily = family;

    }

    /**
     * Compresses the string's bytes in the platform default charset; even an empty string yields a
     * non-empty gzip stream, because the stream always has a header and trailer.
     */
    public static byte[] gzip(String input) throws IOException {

        ByteArrayOutputStream obj = new ByteArrayOutputStream(input.length());

        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(input.getBytes());
        gzip.close();

        byte[] compressed = obj.toByteArray();
        obj.close();

        return compressed;
    }

    /**
     * Decompresses a whole gzip stream and decodes the result with the platform default charset; a
     * truncated or non-gzip input makes GZIPInputStream throw an IOException.
     */
    public static String gunzip(byte[] input) throws IOException {

        ByteArrayInputStream bIn = new ByteArrayInputStream(input);
        GZIPInputStream gzip = new GZIPInputStream(bIn, 32);

        // Bytes are joined before decoding, so a character split across two reads stays whole.
        ByteArrayOutputStream acc = new ByteArrayOutputStream();

        byte[] buffer = new byte[32];
        int size;

        while ((size = gzip.read(buffer)) != -1) {

            acc.write(buffer, 0, size);

        }

        gzip.close();
        bIn.close();

        return acc.toString();
    }

    /**
     * Records the message as lastError and drops the connection through reset, so any failure
     * reported here also forces a reconnect on the next query.
     */
    private void logError(String message) {

        lastError = message;
        reset();
        Log.e("DProtocol", message);
    }

    /**
     * Appends one read's bytes to buffer and advances the parse in stages. Until the header's
     * newline is seen, sendQuery passes one byte per call. Once the header is parsed it sets
     * expectedLength and missingBytes, and when buffer holds exactly expectedLength bytes the
     * sections are sliced out, decrypted if flagged, and gunzipped. Example: reply
     * "Dxy.1.20.0.0\n" plus 20 bytes gives header "xy.1.20.0.0" (11 chars) and expectedLength 11 +
     * 2 + 20 = 33. Buffer then holds 14 bytes, so missingBytes is 19, and the next read of 19
     * bytes completes it.
     */
    private Integer parseResponse(byte[] inboundData) {

        // Used only for the leading-D check on a fresh buffer.
        String str = new String(inboundData, StandardCharsets.US_ASCII);

        // Buffer exists and we have not received all the bytes we expected
        if (expectedLength > 0) {

            // Load new data into buffer
            appendBuffer(inboundData);

            // Reached only after the header has been parsed; while expectedLength is 0, the header
            // stage below does the appending instead, so each byte enters buffer exactly once.
            if (buffer.length < expectedLength) {

                missingBytes = expectedLength - buffer.length;

                return statusIncomplete;

            }

            // Received too many bytes
            if (buffer.length > expectedLength) {

                return statusInvalid;

            }

        }

        // Starting from a new buffer
        if (buffer.length == 0) {

            // An empty buffer means a new reply, so results left from the previous one are cleared
            // before the first byte is checked for the D.
            missingBytes = 0;
            expectedLength = 0;
            code = "";
            data = "";
            meta = "";
            header = "";

            headerEnd = 0;

            if (str.toCharArray()[0] != 'D') {

                return statusInvalid;

            }

        }

        if (header.length() == 0) {

            // bufferStr is taken before this call's byte is appended, so the newline is found on
            // the call after it arrives; by then buffer also holds the first body byte.
            String bufferStr = new String(buffer, StandardCharsets.US_ASCII);

            Integer hlen = bufferStr.indexOf('\n');

            if (hlen == -1) {

                // No newline found -- packet header not complete yet
                appendBuffer(inboundData);

                return statusIncomplete;

            }

            appendBuffer(inboundData);

            // At this point header still starts with the D, and headerEnd is the newline's index;
            // the D is stripped below.
            header = bufferStr.substring(0, hlen);
            headerEnd = hlen;

            if (header.indexOf('.') == -1) {

                return statusInvalid;

            }

            // Substring past leading D
            header = header.substring(1);

            // Exactly five dot-separated fields are required: code, version, first length, second
            // length and encryption flag. A code that contains a dot therefore makes the reply
            // invalid.
            String[] vars = header.split("\\.");

            if (vars.length != 5) {

                //Invalid packet

                return statusInvalid;

            }

            code = vars[0];

            try {

                // Protocol Version
                version = Integer.parseInt(vars[1]);

                dataLength = Integer.parseInt(vars[2]);
                metaLength = Integer.parseInt(vars[3]);

            } catch (NumberFormatException error) {

                return statusInvalid;

            }

            if (dataLength < 0 || metaLength < 0) {

                return statusInvalid;

            }

            // Any flag value other than "1" means the reply is unencrypted.
            encrypted = vars[4].equals("1");

            // 1 for the stripped D, 1 for the \n
            long totalLength = (long) header.length() + 2;

            if (encrypted) {

                totalLength += 16;

            }

            totalLength += dataLength;
            totalLength += metaLength;

            // The sum is built as a long so that large declared lengths cannot wrap the int;
            // replies whose total exceeds the int range are rejected instead.
            if (totalLength > Integer.MAX_VALUE) {

                return statusInvalid;

            }

            expectedLength = (int) totalLength;

            // Bytes not yet received; sendQuery reads them in chunks of at most 65536.
            if (expectedLength > buffer.length) {

                missingBytes = expectedLength - buffer.length;

                return statusIncomplete;

            }

        }

        // Sized from the header lengths, which were checked above to be non-negative.
        byte[] cryptIv = new byte[16];
        byte[] cryptData = new byte[dataLength];
        byte[] cryptMeta = new byte[metaLength];

        // Data is encrypted
        if (encrypted) {

            if (!keySet) {

                // sendQuery has no case for this status, so an encrypted reply without a key ends
                // as "Invalid Data" with the connection reset.
                return statusPending;

            }

            // Read the IV, data and optional meta
            System.arraycopy(buffer, headerEnd + 1, cryptIv, 0, 16);
            System.arraycopy(buffer, headerEnd + 1 + 16, cryptData, 0, dataLength);

            if (metaLength > 0) {

                System.arraycopy(buffer, headerEnd + 1 + 16 + dataLength, cryptMeta, 0, metaLength);

            }

            // One cipher decrypts both sections because AesCipher re-initialises from the same IV
            // on each call, matching how buildPacket encrypts them.
            AesCipher crypto = new AesCipher(aesKey, cryptIv, false);

            try {

                // A wrong key or corrupt ciphertext makes doFinal throw; the error goes through
                // logError, which resets the connection.
                cryptData = crypto.decrypt(cryptData);

            } catch (Exception error) {

                logError("META Decrypt Failed");

                return statusInvalid;

            }

            if (metaLength > 0) {

                try {

                    cryptMeta = crypto.decrypt(cryptMeta);

                } catch (Exception error) {

                    logError("META Decrypt Failed");

                    return statusInvalid;

                }
            }

        } else {

            // The unencrypted layout has no IV, so the sections start right after the newline.
            System.arraycopy(buffer, headerEnd + 1, cryptData, 0, dataLength);

            if (metaLength > 0) {

                System.arraycopy(buffer, headerEnd + 1 + dataLength, cryptMeta, 0, metaLength);

            }
        }

        try {

            // getData returns the first section and getMeta the second; meta stays empty when the
            // second length is 0.
            data = gunzip(cryptData);

            if (metaLength > 0) {

                meta = gunzip(cryptMeta);

            }
        } catch (IOException error) {

            logError("GZ Decode Failed: " + error.toString());

            return statusInvalid;

        }

        return statusOk;
    }

    /**
     * Resolves host and takes the first address whose text form matches ipFamily: "INET4" needs no
     * colon and "INET6" needs a colon. With any other family, no match or a failed lookup, it
     * connects by host name instead. Connection failures set lastError without reset and return
     * false. A call made while already connected goes through logError, whose reset leaves the
     * client disconnected.
     */
    private Boolean connect() {

        if (connected) {

            logError("Already Connected");

            return false;

        }

        InetAddress[] records;

        String ip = "";

        try {

            records = InetAddress.getAllByName(host);

            for (InetAddress record : records) {

                if (ipFamily.equals("INET4") && !record.getHostAddress().contains(":") || ipFamily.equals("INET6") && record.getHostAddress().contains(":")) {

                    ip = record.getHostAddress();
                    break;

                }

            }
        } catch (UnknownHostException exception) {

            // Fall back to connecting by host name
        }

        try {

            socket = new Socket();

            if (ip.equals("")) {

                socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), connectTimeout);

            } else {

                socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), connectTimeout);

            }

            // Applied after connecting, so every later read on this socket is bounded by
            // readTimeout.
            socket.setSoTimeout(readTimeout);
        } catch (Exception error) {

            // A port string that is not a number fails parseInt inside this try and is handled
            // like any other connection failure.
            lastError = error.toString();

            try {

                socket.close();

            } catch (IOException exception) {

                exception.printStackTrace();

            }

            return false;
        }

        connected = true;

        return true;
    }

    public Boolean clearKey() {

        keySet = false;
        aesKey = new byte[0];

        return true;

    }

    /**
     * Uses the raw 16-byte MD5 digest of the string as an AES-128 key; the key applies from the
     * next sendQuery, and reset does not clear it.
     */
    public Boolean setKey(String keyHash) {

        byte[] key = md5(keyHash, true);

        if (key.length == 16) {

            keySet = true;
            aesKey = key;

            return true;

        } else {

            logError("Invalid AES Key Length: " + Integer.toString(key.length));
            keySet = false;

            return false;
        }
    }

    /**
     * Makes at most five sendQuery attempts and returns at the first success. Each failed attempt
     * is followed by a one-second sleep, the last one included; an exception from sendQuery is
     * only logged and skips the sleep. Example: when every attempt fails, the log shows "Retrying:
     * 4" down to "Retrying: 0", and the call takes about five seconds plus the attempts
     * themselves.
     */
    public Boolean queryWithRetry(String module, String meta, String data) {

        Integer retries = 5;

        Boolean result = false;

        while (retries-- > 0) {

            try {

                result = sendQuery(module, meta, data);

                if (result) {
                    return result;
                }

                Log.e("QUERY", "Retrying: " + retries.toString());

                try {

                    Thread.sleep(1000);

                } catch (InterruptedException e) {

                    e.printStackTrace();
                    // Interrupted: keep the flag for the caller and stop retrying.
                    Thread.currentThread().interrupt();
                    return result;
                }
            } catch (Exception e) {

                Log.e("QUERY", e.toString());

            }
        }

        return result;
    }

    /**
     * The new connect timeout takes effect at the next connect. The read timeout is also pushed to
     * a live socket, and if that fails the connection is reset.
     */
    public void setTimeouts(Integer connTimeout, Integer rTimeout) {
        connectTimeout = connTimeout;
        readTimeout = rTimeout;

        if (connected) {

            try {

                socket.setSoTimeout(rTimeout);

            } catch (SocketException e) {

                logError(e.toString());

            }
        }
    }

    /**
     * Allocates a new array of the combined length on each call; buffer must already be non-null.
     */
    void appendBuffer(byte[] source) {

        Integer bufsize = buffer.length;
        Integer incoming = source.length;

        byte[] tmp = new byte[bufsize];

        System.arraycopy(buffer, 0, tmp, 0, bufsize);

        buffer = new byte[bufsize + incoming];

        System.arraycopy(tmp, 0, buffer, 0, bufsize);
        System.arraycopy(source, 0, buffer, bufsize, incoming);

    }

    /**
     * With binary true, returns the 16-byte digest of the string's default-charset bytes; with
     * binary false, returns that digest as 32 upper-case hex characters from toHex, encoded as
     * bytes.
     */
    public byte[] md5(String sourceStr, Boolean binary) {

        String result = "";

        MessageDigest m = null;

        try {

            m = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        }

        m.reset();

        byte[] value = m.digest(sourceStr.getBytes());

        if (!binary) {
            result = toHex(m.digest(sourceStr.getBytes()));

            return result.getBytes();
        }

        return value;
    }

    /**
     * Frames a request in the layout parseResponse reads: the first section is the gzipped meta
     * argument, and the second is the gzipped data argument, present only when data is non-empty.
     * Example: module "ab", a 25-byte first section, empty data and no key give header
     * "Dab.1.25.0.0\n" (13 bytes) and a 38-byte packet. A 16-byte key adds a random IV after the
     * header and encrypts both sections, so the header lengths are ciphertext sizes; any other
     * non-empty key length throws.
     */
    public byte[] buildPacket(String module, String meta, String data, byte[] key) throws Exception {

        String header = "D" + module + "." + protocolVersion + ".";
        byte[] bytesData = gzip(meta);
        byte[] bytesMeta = new byte[0];

        if (!data.equals("")) {

            bytesMeta = gzip(data);

        }

        //IV is all zeros if not encrypted
        byte[] iv = new byte[16];

        if (key.length > 0) {

            // Random IV -- all 0's if not encrypted
            new SecureRandom().nextBytes(iv);

            if (key.length != 16) {

                throw new Exception("AES Key size Invalid");

            }

            // Both sections use the same IV, which the receiver reads once from right after the
            // header.
            AesCipher crypto = new AesCipher(key, iv, true);

            bytesData = crypto.encrypt(bytesData);

            if (!data.equals("")) {

                bytesMeta = crypto.encrypt(bytesMeta);

            }

        }

        header += Integer.toString(bytesData.length) + "." +
                Integer.toString(bytesMeta.length);

        if (key.length == 0) {

            //Not encrypted

            header += ".0\n";

            byte[] packedData = new byte[header.length() + bytesData.length + bytesMeta.length];

            System.arraycopy(header.getBytes(), 0, packedData, 0, header.length());
            System.arraycopy(bytesData, 0, packedData, header.length(), bytesData.length);

            if (bytesMeta.length > 0) {

                System.arraycopy(bytesMeta, 0, packedData, header.length() + bytesData.length, bytesMeta.length);

            }

            return packedData;
        }

        // Encrypted packet
        header += ".1\n";

        byte[] packedData = new byte[header.length() + 16 + bytesData.length + bytesMeta.length];

        System.arraycopy(header.getBytes(), 0, packedData, 0, header.length());
        System.arraycopy(iv, 0, packedData, header.length(), 16);
        System.arraycopy(bytesData, 0, packedData, header.length() + 16, bytesData.length);

        if (bytesMeta.length > 0) {

            System.arraycopy(bytesMeta, 0, packedData, header.length() + 16 + bytesData.length, bytesMeta.length);

        }

        return packedData;
    }

    /* Drops the connection, so a blocked read returns and the next query reconnects. */
    public void pause() {
        reset();
    }

    /* Drops the connection, so the next query logs in again and reports the new subscription. */
    public void activatePremium() {
        reset();
    }

    /**
     * Makes a single attempt without retrying; queryWithRetry wraps the same call.
     */
    public Boolean query(String module, String meta, String data) {
        return sendQuery(module, meta, data);
    }

    /**
     * Zero-pads to two hex digits per byte, so leading zero bytes survive the BigInteger
     * conversion. Example: {0x00, 0x0A} is the number 10, which formats with %04X as 000A.
     */
    public String toHex(byte[] bytes) {

        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Returns all receive state to empty and closes the socket. The AES key and the timeouts are
     * kept, and connect creates a fresh socket next time.
     */
    public void reset() {

        try {

            connected = false;
            code = "";
            meta = "";
            encrypted = false;
            data = "";
            buffer = new byte[0];
            missingBytes = 0;
            expectedLength = 0;

            if (socket != null) {

                socket.close();

            }
        } catch (IOException e) {

            e.printStackTrace();

        }
    }

    /**
     * Connects at most once per call, sends the packet built with the current key, then reads the
     * reply until parseResponse stops returning statusIncomplete. True means getCode, getData and
     * getMeta hold the reply. False means the client is disconnected and lastError holds the
     * reason. After a success the socket stays open, so the next query reuses it.
     */
    public Boolean sendQuery(String module, String meta, String data) {

        code = "";
        this.meta = "";
        encrypted = false;
        this.data = "";
        buffer = new byte[0];
        missingBytes = 0;
        expectedLength = 0;

        Integer retries = 1;

        while (retries-- > 0) {

            // connected short-circuits the condition, so an open socket is reused without calling
            // connect.
            if (connected || connect()) {
                break;
            }
        }

        // Connect failed
        if (!connected) {

            return false;

        }

        byte[] packet;

        try {

            packet = buildPacket(module, meta, data, aesKey);

        } catch (Exception error) {

            reset();
            logError(error.toString());
            error.printStackTrace();

            return false;

        }

        try {

            DataOutputStream output = new DataOutputStream(socket.getOutputStream());

            output.write(packet, 0, packet.length);

            int size;
            byte[] rawData;
            Integer expectedBytes;

            // Clear buffer for new request and missing bytes
            buffer = new byte[0];
            missingBytes = 0;

            do {

                DataInputStream input = new DataInputStream(socket.getInputStream());

                // Reading one byte per pass until the header is parsed keeps the reader from
                // consuming anything past the packet before its lengths are known.
                if (missingBytes == 0) {

                    // Unknown data size
                    rawData = new byte[1];

                } else {

                    // Read the remaining bytes in chunks as they arrive
                    rawData = new byte[Math.min(missingBytes, 65536)];

                }

                size = 0;
                expectedBytes = rawData.length;

                Integer bytesRead = 0;

                // Loops because read may return fewer bytes than asked. Each read blocks for up to
                // readTimeout, after which a SocketTimeoutException, an IOException, ends the
                // query through the catch below.
                while (expectedBytes > 0) {

                    bytesRead = input.read(rawData, size, expectedBytes);

                    if (bytesRead < 1) {

                        // EOF
                        break;

                    }

                    expectedBytes -= bytesRead;
                    size += bytesRead;
                }

                if (size < rawData.length) {

                    throw new IOException("Connection closed before response was complete");

                }

                // expectedBytes is reused here to hold the status returned by parseResponse.
                expectedBytes = parseResponse(rawData);

            } while (expectedBytes == statusIncomplete);

            if (expectedBytes == statusOk) {

                return true;

            }

            // Reached for statusInvalid and statusPending alike.
            reset();

            logError("Invalid Data");

            return false;

        } catch (IOException error) {

            logError(error.toString());
            reset();

        }

        return false;
    }

    public String getCode() {

        return code;

    }

    public String getData() {

        return data;

    }

    public String getMeta() {

        return meta;

    }

    /**
     * Wraps AES in CBC mode with PKCS#7 padding over a fixed key and IV. Each encrypt or decrypt
     * call re-initialises the cipher, so every call starts from the same IV and one object can
     * process several sections.
     */
    public class AesCipher {

        private SecretKeySpec keySpec;
        private byte[] key;
        private byte[] iv;
        private Cipher cipher;
        private IvParameterSpec ivSpec;

        public AesCipher(byte[] key, byte[] iv, Boolean encrypt) {

            this.iv = iv;
            this.key = key;
            this.keySpec = new SecretKeySpec(this.key, "AES");

            try {

                cipher = encrypt ? Cipher.getInstance("AES/CBC/PKCS7PADDING") : Cipher.getInstance("AES/CBC/PKCS7PADDING");

            } catch (NoSuchAlgorithmException e) {

                e.printStackTrace();

            } catch (NoSuchPaddingException e) {

                e.printStackTrace();

            }
        }

        public byte[] encrypt(byte[] input) throws Exception {

            // Empty input is refused before it reaches the cipher; the gzip output that
            // buildPacket passes in is never empty.
            if (input == null || input.length == 0)
                throw new Exception("Empty string");

            ivSpec = new IvParameterSpec(this.iv);

            try {

                this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, ivSpec);

                return this.cipher.doFinal(input);

            } catch (Exception error) {

                throw new Exception("[encrypt] " + error.getMessage());

            }
        }

        /**
         * An encrypted reply that declares a first section of length 0 fails here with "Empty
         * string". Cipher errors are rethrown with a [decrypt] prefix, and parseResponse reports
         * either kind as a decrypt failure.
         */
        public byte[] decrypt(byte[] input) throws Exception {

            if (input == null || input.length == 0)
                throw new Exception("Empty string");

            ivSpec = new IvParameterSpec(iv);

            try {

                this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec, ivSpec);

                return this.cipher.doFinal(input);

            } catch (Exception error) {

                error.printStackTrace();
                throw new Exception("[decrypt] " + error.getMessage());

            }
        }
    }

}
