/*
 * Exposes calls to page JavaScript through WebView's @JavascriptInterface; they read and write
 * static state on UnixApp for queries, config and status files, LAN discovery, hashing helpers and
 * billing. A query starts with QQuery, which hands a JSON request to UnixApp.startRequest. The
 * page then polls QReady, QError and QStatus, which read shared flags under UnixApp.stateLock, and
 * collects the result with QAnswer. Bridge calls are synchronous for the calling script, so
 * lanHostname's wait blocks the script until the scan finishes.
 */
package net.calmelor.android.unix;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import net.calmelor.android.unix.billing.BillingHelper;
import net.calmelor.android.unix.billing.BillingResult;
import net.calmelor.android.unix.billing.Purchase;

class JsBridge {

    /**
     * Reads loggedIn under stateLock, like the Q status reads; GUI below reads uiReady without the
     * lock.
     */
    @JavascriptInterface
    public boolean CReady() {

        UnixApp.stateLock.lock();

        boolean output = UnixApp.loggedIn;

        UnixApp.stateLock.unlock();

        return output;

    }

    @JavascriptInterface
    public boolean GUI() {

        return UnixApp.uiReady;

    }

    /**
     * Returns the upper-case hex of the raw MD5 digest, using md5 and toHex on
     * UnixApp.cryptoClient.
     */
    @JavascriptInterface
    public String MD5(String input) {

        return UnixApp.cryptoClient.toHex(UnixApp.cryptoClient.md5(input, true));

    }

    @JavascriptInterface
    public String OUI(String mac, String fallback) {

        NetworkScanner scanner = new NetworkScanner();

        String lookup = scanner.lookupVendor(mac);

        return lookup.equals("") ? fallback : lookup;

    }

    @JavascriptInterface
    public String QAnswer() {

        // Returns an empty string when takeResponse yields null, so the page can tell "nothing
        // yet" apart from a JSON result.
        JSONObject response = UnixApp.takeResponse();

        return (response == null ? "" : response.toString());

    }

    @JavascriptInterface
    public void QClear() {

        UnixApp.clearPending();

    }

    @JavascriptInterface
    public boolean QError() {

        UnixApp.stateLock.lock();

        boolean output = UnixApp.responseError;

        UnixApp.stateLock.unlock();

        return output;

    }

    @JavascriptInterface
    public boolean QQuery(String module, String meta, String data, String key) {

        JSONObject request = new JSONObject();

        try {

            // Key is optional
            if (key == null) {

                key = "";
            }

            request.put("code", module);
            request.put("meta", meta);
            request.put("data", data);
            request.put("aes_key", key);

            return UnixApp.startRequest(request);

        } catch (Exception error) {

            // Should not happen
            Log.e("QQUERY", error.toString());
        }

        return false;
    }

    @JavascriptInterface
    public boolean QReady() {

        UnixApp.stateLock.lock();

        boolean output = UnixApp.responseReady;

        UnixApp.stateLock.unlock();

        return output;

    }

    @JavascriptInterface
    public String QStatus() {

        UnixApp.stateLock.lock();

        String output = UnixApp.responseStatus;

        UnixApp.stateLock.unlock();

        return output;

    }

    @JavascriptInterface
    public String RandomMD5() {

        String seed = Long.toString(System.currentTimeMillis()) + Integer.toString((new Random()).nextInt(9999999));

        return UnixApp.cryptoClient.toHex(UnixApp.cryptoClient.md5(seed, true));

    }

    @JavascriptInterface
    public void SSDPCleanup() {

        UnixApp.scanTask = null;

    }

    @JavascriptInterface
    public boolean SSDPReady() {

        boolean busy = UnixApp.statusFile.getValue("land", "busy").equals("yes");

        return busy ? false : (UnixApp.scanTask == null ? false : UnixApp.scanTask.finished);

    }

    @JavascriptInterface
    public String TOTP(String uuid, String salt) {

        Sha256Util hasher = new Sha256Util();

        uuid = uuid.toUpperCase();
        salt = salt.toUpperCase();

        String unhashed = uuid.toUpperCase() + salt.toUpperCase();

        return hasher.sha256Hex(unhashed).substring(0, 8).toUpperCase();


    }

    @JavascriptInterface
    public String TOTP_TS() {

        int seed = (int) (System.currentTimeMillis() / 1000);

        seed = seed / 120;

        ByteBuffer bb = ByteBuffer.allocate(4).putInt(seed);

        String baseKey = Hex.toHex(bb.array()).toUpperCase();

        char[] chars = baseKey.toCharArray();
        Arrays.sort(chars);

        String sorted = new String(chars);

        return sorted;

    }

    @JavascriptInterface
    public void TTS(String output) {

        UnixApp.statusText = output;

    }

    @JavascriptInterface
    public void buzz(int duration) {

        UnixApp.utils.vibrate(duration);

    }

    @JavascriptInterface
    public void config_clear() {

        UnixApp.configFile.clearAll();
        UnixApp.configFile.save();
        UnixApp.showLogs = true;
    }

    @JavascriptInterface
    public void config_del(String section, String key) {

        UnixApp.showLogs = true;
        UnixApp.configFile.removeValue(section, key);

    }

    @JavascriptInterface
    public String config_get(String section, String key) {

        return UnixApp.configFile.getValue(section, key);

    }

    @JavascriptInterface
    public void config_save() {

        UnixApp.configFile.markModified();

    }

    @JavascriptInterface
    public void config_set(String section, String key, String value) {

        UnixApp.showLogs = true;
        UnixApp.configFile.setValue(section, key, value);

    }

    @JavascriptInterface
    public String console() {

        return UnixApp.statusFile.getValue("core", "console");

    }

    @JavascriptInterface
    public void cycle_service() {

        UnixApp.backupCryptoClient.reset();

    }

    @JavascriptInterface
    public String date(String input) {

        return UnixApp.utils.formatTimestamp(input);

    }

    @JavascriptInterface
    public void delStatus(String section, String key) {

        UnixApp.statusFile.removeValue(section, key);

    }

    @JavascriptInterface
    public String getAccount() {

        // Always returns an empty string.
        return "";

    }

    @JavascriptInterface
    public String getStatus(String section, String key) {

        return UnixApp.statusFile.getValue(section, key);

    }

    @JavascriptInterface
    public void lanDiscovery(final String mask) {

        if (UnixApp.statusFile.getValue("land", "busy").contains("yes")) {

            return;

        }

        UnixApp.statusFile.setValue("land", "busy", "yes");

        new Thread(new Runnable() {
            @Override
            public void run() {

                NetworkScanner landTool = new NetworkScanner();
                UnixApp.statusFile.setValue("land", "data", landTool.discoverHosts(mask));
                UnixApp.statusFile.removeValue("land", "busy");

            }
        }).start();
    }

    @JavascriptInterface
    public String lanHostname(String ipAddress) {

        if (UnixApp.scanTask == null) {

            return "";

        }

        while (!UnixApp.scanTask.finished) {

            try {

                Thread.sleep(100);

            } catch (Exception error) {

                // Shouldn't happen
            }
        }

        for (Map.Entry<String, String> device : UnixApp.scanTask.devices.entrySet()) {

            if (device.getKey().equals(ipAddress)) {

                return device.getValue();

            }
        }

        // Lookup netbios name
        NetworkScanner scanTool = new NetworkScanner();

        return scanTool.getNetbiosName(ipAddress);

    }

    @JavascriptInterface
    public String lanNET() {

        NetworkScanner tool = new NetworkScanner();

        return tool.getLocalSubnet();

    }

    @JavascriptInterface
    public void purchaseDialog(final String sku) {

        Log.e("Billing", "Launching Purchase Flow");

        String payload = UnixApp.configFile.getValue("core", "uuid");

        BillingHelper.PurchaseListener purchaseFinishedListener = new BillingHelper.PurchaseListener() {

            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                Log.d("Billing", "Purchase finished: " + result + ", purchase: " + purchase);

                if (UnixApp.billingHelper == null) {

                    return;

                } else if (result.isFailure()) {

                    Log.e("Billing", "Error purchasing: " + result);

                    return;

                } else if (!purchase.getDeveloperPayload().equals(UnixApp.configFile.getValue("core", "uuid"))) {

                    Log.e("Billing", "Error purchasing. Authenticity verification failed.");

                }

                Log.d("Billing", "Purchase successful.");

                UnixApp.queryInventory(true);
            }
        };

        try {

            UnixApp.billingHelper.launchPurchaseFlow(UnixApp.secondaryActivity, sku, 10001, purchaseFinishedListener, payload);

        } catch (BillingHelper.BillingException exception) {

            Log.e("Billing", "Error launching purchase flow. Another async operation in progress.");
            Log.e("Billing", exception.getMessage());

        }
    }

    @JavascriptInterface
    public void setStatus(String section, String key, String value) {

        UnixApp.statusFile.setValue(section, key, value);

    }

    @JavascriptInterface
    public void speak(String output) {

        UnixApp.statusText = output;

    }

    @JavascriptInterface
    public void status_del(String section, String key) {

        UnixApp.showLogs = true;
        UnixApp.statusFile.removeValue(section, key);

    }

    @JavascriptInterface
    public String status_get(String section, String key) {

        return UnixApp.statusFile.getValue(section, key);

    }

    @JavascriptInterface
    public void status_set(String section, String key, String value) {

        UnixApp.showLogs = true;
        UnixApp.statusFile.setValue(section, key, value);

    }

    @JavascriptInterface
    public String stdout() {

        return UnixApp.stdoutBuffer;

    }

    @JavascriptInterface
    public void watchdog() {

        // Records the current epoch second as the last heartbeat.
        UnixApp.lastHeartbeat = (int) (System.currentTimeMillis() / 1000);

    }

    @JavascriptInterface
    public String whoami() {

        return UnixApp.getDeviceName();

    }

    @JavascriptInterface
    public void ABORT() {

        UnixApp.backupCryptoClient.reset();
        UnixApp.cryptoClient.reset();

        UnixApp.initialize(UnixApp.appContext);

    }
}
