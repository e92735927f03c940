/*
 * Checks the bridge's MAC vendor lookup and the NetworkScanner rules that need no network:
 * building a link-local address from a MAC, and refusing a second scan while one is set.
 */
package net.calmelor.android.unix;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MAC vendor lookup, and the rules of LAN discovery that need no network. */
@RunWith(RobolectricTestRunner.class)
public class NetworkScannerTest {
    private JsBridge cb;

    @Before
    public void start() {
        // Each test starts the app so the CB bridge exists.
        AppRun.startGui();
        cb = AppRun.bridge();
    }

    @Test
    public void ouiGivesTheVendorOrTheFallback() {
        assertEquals("Raspberry Pi Trading Ltd", cb.OUI("dc:a6:32:01:02:03", "unknown"));
        // The bare uppercase form finds the same vendor, so separators and case do not matter; a
        // prefix not in the table yields the given fallback.
        assertEquals("Raspberry Pi Trading Ltd", cb.OUI("DCA632010203", "unknown"));
        assertEquals("unknown", cb.OUI("12:34:56:78:9a:bc", "unknown"));
    }

    @Test
    public void macToLinkLocalFlipsTheLocalBitAndInsertsFffe() {
        NetworkScanner scanner = new NetworkScanner();
        // The first octet 00 has its local bit flipped to 02, and ff:fe is inserted in the middle,
        // giving 0211:22ff:fe33:4455 with the leading zero dropped. A MAC that is too short gives
        // "".
        assertEquals("fe80::211:22ff:fe33:4455", scanner.macToLinkLocal("00:11:22:33:44:55"));
        assertEquals("", scanner.macToLinkLocal("00:11:22"));
    }

    @Test
    public void noScanMeansNoHostnameAndNoSecondScan() {
        // No scan has run, so there is no hostname to give.
        assertEquals("", cb.lanHostname("10.231.7.2"));
        // A task already set counts as a scan in progress, so discoverHosts returns "__FAILED"
        // instead of starting another.
        UnixApp.scanTask = new SsdpDiscoveryTask();
        assertEquals("__FAILED", new NetworkScanner().discoverHosts("local"));
    }
}
