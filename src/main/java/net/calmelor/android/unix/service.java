/*
 * Background Android service that, once the app is initialized, runs three loops sharing UnixApp's
 * static state: a server session, a UI watchdog and an IP-info poller. onCreate starts a thread
 * that calls startWorkers, which retries UnixApp.initialize every second until it is initialized
 * and uiReady, then creates the speech engine and starts one thread per loop. Each loop repeats
 * about once per second while uiReady is true and this instance is not destroyed. Results flow
 * through UnixApp.configFile and UnixApp.statusFile, which other code reads and writes. onDestroy
 * stops the loops through the destroyed flag and resets both crypto clients.
 */
package net.calmelor.android.unix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class service extends Service implements TextToSpeech.OnInitListener {
    private Context appContext;
    /**
     * Created once in startWorkers, configured in onInit, and stopped and shut down in onDestroy.
     */
    TextToSpeech tts;
    private Handler handler = new Handler();
    private Timer timer = null;
    /** Set by onDestroy: this instance's loops end, and a new instance runs its own. */
    private volatile boolean destroyed = false;

    public void pollPublicIps() {
        while (UnixApp.uiReady && !destroyed) {
            int currTS = (int) (System.currentTimeMillis() / 1000);
            // For any real clock value currTS - 10 is positive, so saveIfModified is called on
            // every pass, about once a second.
            int timerDiff = currTS - 10;
            if (timerDiff > 0) {
                UnixApp.configFile.saveIfModified();
            }
            String cmd = UnixApp.statusFile.getValue("realtime", "ipinfo");
            if (cmd.equals("query")) {
                String ip4 = "";
                String ip6 = "";
                String lip4 = "";
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                int ip = wm.getConnectionInfo().getIpAddress();
                if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) ip = Integer.reverseBytes(ip);
                byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
                try {
                    // With no Wi-Fi address the int is 0, toByteArray yields one byte,
                    // getByAddress rejects it, and lip4 stays "".
                    lip4 = InetAddress.getByAddress(ipByteArray).getHostAddress();
                } catch (UnknownHostException exx) {
                    exx.printStackTrace();
                }
                TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                String carrier = telephonyManager.getNetworkOperatorName();
                // Two separate clients, tagged INET4 and INET6, send the same getmyip request;
                // each address is the "ip" field of an OK reply and stays "" otherwise.
                DProtocolClient ipInet4 = new DProtocolClient(UnixApp.serverHost, UnixApp.serverPort, "INET4");
                ipInet4.setKey(UnixApp.configFile.getValue("core", "aes_key"));
                JSONObject jCmd = new JSONObject();
                String uuid = UnixApp.configFile.getValue("core", "uuid");
                try {
                    jCmd.put("action", "getmyip");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                Boolean querykey = ipInet4.queryWithRetry("APP/" + uuid, jCmd.toString(), "");
                if (querykey && ipInet4.getCode().equals("OK")) {
                    try {
                        JSONObject jResponse = new JSONObject(ipInet4.getData());
                        ip4 = jResponse.getString("ip");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                // Each client is reset as soon as its single request is done.
                ipInet4.reset();
                DProtocolClient ipInet6 = new DProtocolClient(UnixApp.serverHost, UnixApp.serverPort, "INET6");
                ipInet6.setKey(UnixApp.configFile.getValue("core", "aes_key"));
                try {
                    jCmd.put("action", "getmyip");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                Boolean querykey6 = ipInet6.queryWithRetry("APP/" + uuid, jCmd.toString(), "");
                if (querykey6 && ipInet6.getCode().equals("OK")) {
                    try {
                        JSONObject jResponse = new JSONObject(ipInet6.getData());
                        ip6 = jResponse.getString("ip");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                ipInet6.reset();
                UnixApp.statusFile.setValue("realtime", "ipinfo", carrier + "," + lip4 + "," + ip4 + "," + ip6);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts the GUI when the heartbeat stalls. UnixApp.lastHeartbeat is in seconds; with now at
     * 1000, a heartbeat of 975 is older than 980 and fires, while 985 does not. A zero heartbeat
     * never fires, and it is zeroed after firing, so the watchdog waits for a fresh heartbeat
     * before it can fire again.
     */
    public void runWatchdog() {
        while (UnixApp.uiReady && !destroyed) {
            int currTS = (int) (System.currentTimeMillis() / 1000);
            int timerDiff = currTS - 20;
            if (UnixApp.lastHeartbeat < timerDiff && UnixApp.lastHeartbeat > 0) {
                UnixApp.utils.showMessage("Watchdog: DeadLock Detected, Trying to restart ...");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                UnixApp.lastHeartbeat = 0;
                try {
                    Intent mStartActivity = new Intent(UnixApp.guiIntent);
                    int mPendingIntentId = 123456;
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same id, so
                    // only the latest restart is scheduled.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(UnixApp.fallbackContext, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) UnixApp.appContext.getSystemService(Context.ALARM_SERVICE);
                    // An RTC alarm two seconds ahead relaunches the GUI activity after the current
                    // view is torn down.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);
                    // WebView calls belong on the main thread; each path destroys the view once.
                    UnixApp.handler.post(UnixApp.webView::destroy);
                } catch (Exception ex) {
                    // If scheduling the restart throws, the user is warned, and the view is still
                    // destroyed after eight seconds without any restart.
                    UnixApp.utils.showMessage("Sorry, seems like the application not working properly, if this persist check-out for updates.");
                    try {
                        Thread.sleep(8000);
                    } catch (InterruptedException ex1) {
                        ex1.printStackTrace();
                    }
                    UnixApp.handler.post(UnixApp.webView::destroy);
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps a server session open. It waits for the inventory, then logs in with the uuid and an
     * MD5 hex of uuid plus aes_key. OK sets loggedIn and enters a listen loop. DENIED wipes the
     * config and both clients. Any other outcome marks loggedIn false and retries after a second.
     * Any exception, including a malformed reply, leaves both loops and leads to a fresh login on
     * the next pass.
     */
    public void runServerLoop() {
        while (UnixApp.uiReady && !destroyed) {
            try {
                if (!UnixApp.inventoryLoaded) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                JSONObject jCmd = new JSONObject();
                String uuid = UnixApp.configFile.getValue("core", "uuid");
                String token = UnixApp.configFile.getValue("core", "aes_key");
                // Without a uuid there is nothing to log in with, so the last branch marks the app
                // logged out and waits.
                if (!uuid.equals("")) {
                    jCmd.put("uuid", uuid);
                    jCmd.put("key", UnixApp.backupCryptoClient.toHex(UnixApp.backupCryptoClient.md5(uuid + token, true)));
                    UnixApp.backupCryptoClient.setTimeouts(1000, 5000);
                    // The login request goes out after clearKey; each listen request below sets
                    // aes_key again first.
                    UnixApp.backupCryptoClient.clearKey();
                    Boolean q = UnixApp.backupCryptoClient.queryWithRetry("LOGIN", jCmd.toString(), "");
                    if (q) {
                        if (UnixApp.backupCryptoClient.getCode().equals("OK")) {
                            // stateLock guards loggedIn, which other threads read.
                            UnixApp.stateLock.lock();
                            UnixApp.loggedIn = true;
                            UnixApp.stateLock.unlock();
                            Boolean first_call = true;
                            // Leaving this loop on a failed query returns to the outer loop for a
                            // new login; loggedIn stays true until a later attempt fails.
                            while (UnixApp.uiReady && !destroyed) {
                                UnixApp.backupCryptoClient.setKey(token);
                                JSONObject pCmd = new JSONObject();
                                pCmd.put("action", "listen");
                                // App version, device name, FCM token and subscription fields go
                                // only with the first listen after each login.
                                if (first_call) {
                                    try {
                                        PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(getPackageName(), 0);
                                        String version = pInfo.versionName;
                                        int versionCode = pInfo.versionCode;
                                        pCmd.put("version_code", versionCode);
                                        pCmd.put("version_name", version);
                                        // The version is also stored in the config under
                                        // appVersion and appVersionCode.
                                        UnixApp.configFile.setValue("core", "appVersion", version);
                                        UnixApp.configFile.setValue("core", "appVersionCode", Integer.toString(versionCode));
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    pCmd.put("first_call", "true");
                                    pCmd.put("device", UnixApp.getDeviceName());
                                    pCmd.put("fcm", FirebaseInstanceId.getInstance().getToken());
                                    pCmd.put("subscription_token", UnixApp.price);
                                    pCmd.put("subscription",UnixApp.planType);
                                    first_call = false;
                                } else
                                    pCmd.put("first_call", "false");
                                // The stored boot_version and semaphore go with every listen; an
                                // UPDATE reply replaces boot_version.
                                pCmd.put("boot_version", UnixApp.configFile.getValue("core", "boot_version"));
                                pCmd.put("semaphore", UnixApp.configFile.getValue("core", "semaphore"));
                                // Listen requests get a much longer second timeout than login,
                                // 60000 against 5000.
                                UnixApp.backupCryptoClient.setTimeouts(1000, 60000);
                                q = UnixApp.backupCryptoClient.query("APP", pCmd.toString(), "");
                                if (q) {
                                    // UPDATE replaces boot, boot_version, account and nodes and
                                    // saves; a reply missing any key throws JSONException, caught
                                    // at the bottom, which forces a re-login. NOOP and PUSH change
                                    // nothing and the next listen follows at once.
                                    if (UnixApp.backupCryptoClient.getCode().equals("UPDATE")) {
                                        JSONObject data = new JSONObject(UnixApp.backupCryptoClient.getData());
                                        UnixApp.configFile.setValue("core", "boot", UnixApp.backupCryptoClient.getMeta());
                                        UnixApp.configFile.setValue("core", "boot_version", data.getString("boot_version"));
                                        UnixApp.configFile.setValue("core", "account", data.getJSONObject("account").toString());
                                        UnixApp.configFile.setValue("core", "nodes", data.getJSONObject("nodes").toString());
                                        UnixApp.configFile.save();
                                    } else if (UnixApp.backupCryptoClient.getCode().equals("NOOP")) {
                                    } else if (UnixApp.backupCryptoClient.getCode().equals("CALL")) {
                                        // CALL and CONSOLE payloads go to statusFile, not the
                                        // saved config.
                                        JSONObject data = new JSONObject(UnixApp.backupCryptoClient.getData());
                                        UnixApp.statusFile.setValue("core", "call", data.getJSONObject("call").toString());
                                    } else if (UnixApp.backupCryptoClient.getCode().equals("PUSH")) {
                                    } else if (UnixApp.backupCryptoClient.getCode().equals("META")) {
                                        JSONObject data = new JSONObject(UnixApp.backupCryptoClient.getData());
                                        UnixApp.configFile.setValue("core", "account", data.getJSONObject("account").toString());
                                        UnixApp.configFile.setValue("core", "nodes", data.getJSONObject("nodes").toString());
                                        // The stored premium value is read before it is
                                        // overwritten so it can be compared with the new one.
                                        String premium_status = UnixApp.configFile.getValue("core", "premium");
                                        if (data.has("exploitdb"))
                                            UnixApp.configFile.setValue("core", "exploitdb", data.getString("exploitdb"));
                                        if (data.has("rssfeed"))
                                            UnixApp.configFile.setValue("core", "rssfeed", data.getString("rssfeed"));
                                        if (data.has("extra"))
                                            UnixApp.configFile.setValue("core", "extra", data.getString("extra"));
                                        if (data.has("premium")) {
                                            String premium = data.getString("premium");
                                            Boolean notify = !premium_status.equals(premium) && (!premium.equals("free") || !premium.equals("limit"));
                                            // statusFile gets the new premium value whenever it
                                            // differs from the stored one; the config always takes
                                            // it.
                                            if (notify) {
                                                UnixApp.statusFile.setValue("core", "premium", premium);
                                            }
                                            UnixApp.configFile.setValue("core", "premium", premium);
                                        }
                                        UnixApp.configFile.save();
                                    } else if (UnixApp.backupCryptoClient.getCode().equals("CONSOLE")) {
                                        JSONObject data = new JSONObject(UnixApp.backupCryptoClient.getData());
                                        UnixApp.statusFile.setValue("core", "console", data.getString("data"));
                                    }
                                } else
                                    break;
                            }
                        } else if (!UnixApp.backupCryptoClient.getCode().equals("DENIED")) {
                            UnixApp.stateLock.lock();
                            UnixApp.loggedIn = false;
                            UnixApp.stateLock.unlock();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // A denied login wipes the config and marks it not inited, so the
                            // device starts over from an empty configuration.
                            UnixApp.configFile.clearAll();
                            UnixApp.configFile.setValue("core", "inited", "false");
                            UnixApp.cryptoClient.reset();
                            UnixApp.backupCryptoClient.reset();
                            UnixApp.clearPending();
                            // An interrupt here goes to the catch at the bottom, which sleeps
                            // again.
                            Thread.sleep(1000);
                        }
                    } else {
                        UnixApp.stateLock.lock();
                        UnixApp.loggedIn = false;
                        UnixApp.stateLock.unlock();
                        Thread.sleep(1000);
                    }
                } else {
                    UnixApp.stateLock.lock();
                    UnixApp.loggedIn = false;
                    UnixApp.stateLock.unlock();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                Log.e("SERVICE", "LOOP");
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the thread started by onCreate and blocks until UnixApp is initialized and uiReady,
     * calling initialize again each second. appContext must be set before the threads start,
     * because the poller and the server loop use it. Once uiReady turns false every loop ends, and
     * this instance does not start them again.
     */
    public void startWorkers() {
        Log.e("SERVICE", "START");
        while (UnixApp.initialized == null || !UnixApp.uiReady) {
            UnixApp.initialize(getApplicationContext());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Only the first call creates the engine; this service is the OnInitListener.
        if (tts==null) {
            tts = new TextToSpeech(this, this);
        }
        appContext = UnixApp.appContext;
        // Set before the threads start and cleared in onDestroy.
        UnixApp.serviceRunning = true;
        new Thread() {
            @Override
            public void run() {
                runServerLoop();
            }
        }.start();
        new Thread() { // ui watchdog
            @Override
            public void run() {
                runWatchdog();
            }
        }.start();
        new Thread() { // poll ip
            @Override
            public void run() {
                pollPublicIps();
            }
        }.start();
    }

    @Override
    public void onInit(int status) {
        // Rate and language take effect only once the engine is ready.
        if (status == TextToSpeech.SUCCESS) {
            tts.setSpeechRate(1);
            tts.setLanguage(Locale.getDefault());
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        // onCreate runs on the main thread, so the blocking start-up waits run on a separate
        // thread.
        new Thread() {
            @Override
            public void run() {
                startWorkers();
            }
        }.start();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e("SERVICE", "STOP");
        // The loops notice this at their next check, after up to one sleep or one pending query;
        // their threads are neither interrupted nor joined.
        destroyed = true;
        UnixApp.cryptoClient.reset();
        UnixApp.backupCryptoClient.reset();
        UnixApp.serviceRunning = false;
        // The engine exists only if startWorkers got past initialization, hence the null check.
        if (tts!=null) { tts.stop(); tts.shutdown(); }
        super.onDestroy();
    }
}
