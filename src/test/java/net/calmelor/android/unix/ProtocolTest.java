/*
 * Runs DProtocolClient.query against a one-shot local server that answers with given bytes, then
 * checks the outcome and the parsed code, data and meta. The cases are a reply split across reads,
 * a truncated reply, a silent server, malformed headers and a sealed reply the client has no key
 * for.
 */
package net.calmelor.android.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The rules of DProtocolClient's answers that the service and the page's queries rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Set by each query, so that tests can read the parsed answer afterwards.
     */
    private DProtocolClient client;

    /** Queries a one-shot server on 127.0.0.1 that answers with the chunks, 50 ms apart. */
    private Boolean query(byte[]... chunks) throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    for (byte[] chunk : chunks) {
                        out.write(chunk);
                        out.flush();
                        Thread.sleep(50);
                    }
                } catch (Exception ignored) {
                }
            });
            peer.start();
            client = new DProtocolClient("127.0.0.1", Integer.toString(server.getLocalPort()), "INET4");
            Boolean result = answer();
            peer.join();
            return result;
        }
    }

    /** The client's query, failing the test when it has not ended after 10 s. */
    private Boolean answer() throws Exception {
        // Runs on its own thread so that a query that never ends fails the test with a timeout
        // after 10 s instead of hanging it.
        FutureTask<Boolean> query = new FutureTask<>(() -> client.query("APP", "{}", ""));
        new Thread(query).start();
        return query.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void answerInPiecesIsJoined() throws Exception {
        // Each euro sign is three bytes in UTF-8, so the meta is longer in bytes than in
        // characters.
        String extra = "extra " + "\u20ac".repeat(12);
        byte[] packet = new DProtocolClient("", "", "").buildPacket("OK", "{\"ip\":\"1.2.3.4\"}", extra, new byte[0]);
        // Cuts at bytes 5 and 20 so that the header and the body arrive in separate pieces.
        assertTrue(query(Arrays.copyOfRange(packet, 0, 5),
                Arrays.copyOfRange(packet, 5, 20), Arrays.copyOfRange(packet, 20, packet.length)));
        assertEquals("OK", client.getCode());
        assertEquals("{\"ip\":\"1.2.3.4\"}", client.getData());
        assertEquals(extra, client.getMeta());
    }

    @Test
    public void serverThatStopsAnsweringFailsTheQuery() throws Exception {
        // A header that ends when the connection closes fails the query.
        assertFalse(query("DOK.1".getBytes(StandardCharsets.US_ASCII)));

        try (ServerSocket silent = new ServerSocket(0)) {
            client = new DProtocolClient("127.0.0.1", Integer.toString(silent.getLocalPort()), "INET4");
            // The server accepts but never answers; the shorter timeouts make the query give up
            // well before the 10 s limit.
            client.setTimeouts(1000, 500);
            assertFalse(answer());
        }
    }

    @Test
    public void malformedHeadersAreRefused() throws Exception {
        // A header with too few dot-separated fields, one with a non-numeric field, and an HTTP
        // reply are all refused.
        assertFalse(query("DOK.1.20\n0123456789".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(query("DOK.1.x.0.0\n0123456789".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(query("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void encryptedAnswerWithoutAKeyIsRefused() throws Exception {
        DProtocolClient sealer = new DProtocolClient("", "", "");
        // The packet is sealed with a key derived from "k1"; the querying client was built without
        // a key, so the answer is refused.
        byte[] packet = sealer.buildPacket("OK", "{}", "", sealer.md5("k1", true));

        assertFalse(query(packet));
    }
}
