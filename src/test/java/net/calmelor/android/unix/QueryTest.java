package net.calmelor.android.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import vendor.VendorServer;

/** The page's server query through the one request slot. */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {
    private VendorServer server;
    private JsBridge cb;

    @Before
    public void start() throws Exception {
        server = AppRun.serve();
        AppRun.startGui();
        cb = AppRun.bridge();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    @Test
    public void encryptedQueryAnswersWithTheSentMetaAndData() throws Exception {
        assertTrue(cb.QQuery("NODES", "{\"q\":1}", "payload", "k1"));

        assertTrue(AppRun.await(cb::QReady));
        assertFalse(cb.QError());
        assertEquals("OK", cb.QStatus());
        JSONObject answer = new JSONObject(cb.QAnswer());
        assertEquals("OK", answer.getString("code"));
        assertEquals("{\"q\":1}", answer.getString("meta"));
        assertEquals("payload", answer.getString("data"));
        assertEquals("", cb.QAnswer());
    }

    @Test
    public void busySlotRefusesASecondQuery() throws Exception {
        UnixApp.stateLock.lock();
        try {
            assertTrue(cb.QQuery("NODES", "{}", "", null));
            assertFalse(cb.QQuery("NODES", "{}", "", null));
        } finally {
            UnixApp.stateLock.unlock();
        }
        assertTrue(AppRun.await(cb::QReady));
        assertTrue(cb.QQuery("NODES", "{}", "", null));
    }

    @Test
    public void clearedQueryDoesNotAnswerTheNextOne() throws Exception {
        try (ServerSocket slow = new ServerSocket(0)) {
            UnixApp.serverPort = Integer.toString(slow.getLocalPort());
            cb.ABORT();
            assertTrue(cb.QQuery("FIRST", "{}", "", ""));
            try (Socket peer = slow.accept()) {
                cb.QClear();
                assertTrue(cb.QQuery("SECOND", "{}", "", ""));
                Thread.sleep(300);
                OutputStream out = peer.getOutputStream();
                out.write(new DProtocolClient("", "", "").buildPacket("ONE", "{}", "", new byte[0]));
                Thread.sleep(1000);
                out.write(new DProtocolClient("", "", "").buildPacket("TWO", "{}", "", new byte[0]));

                assertTrue(AppRun.await(cb::QReady));
                assertEquals("TWO", new JSONObject(cb.QAnswer()).getString("code"));
            }
        }
    }

    @Test
    public void noServerIsAConnectionError() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            UnixApp.serverPort = Integer.toString(closed.getLocalPort());
        }
        cb.ABORT();
        assertTrue(cb.QQuery("NODES", "{}", "", ""));

        assertTrue(AppRun.await(cb::QError));
        assertEquals("Connection Error", cb.QStatus());
        assertTrue(cb.QReady());
        assertEquals("", cb.QAnswer());
    }
}
