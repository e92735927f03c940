/*
 * Holds the app's process-wide state in static fields and runs one request at a time through
 * cryptoClient on a worker thread. Callers submit a request with startRequest, poll responseReady
 * and responseError, and collect the result with takeResponse, or reset the request state with
 * clearPending. stateLock guards the request and response fields that these callers share with the
 * worker. initialize must run first: it sets appContext and builds both protocol clients, and on
 * its first call it creates the handler, intents and periodic job and loads the config. The
 * billing listeners set the premium flags, price and plan type from the inventory query that
 * queryInventory starts.
 */
package net.calmelor.android.unix;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.util.concurrent.locks.ReentrantLock;

import net.calmelor.android.unix.billing.BillingHelper;
import net.calmelor.android.unix.billing.BillingState;
import net.calmelor.android.unix.billing.BillingResult;
import net.calmelor.android.unix.billing.Inventory;
import net.calmelor.android.unix.billing.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnixApp {

    /**
     * Set by initialize and read by AppHelper.readAsset and NetworkScanner, so it must be set
     * before either of them runs.
     */
    public static Context appContext;

    public static WebView webView;

    public static Intent guiIntent;
    public static Intent serviceIntent;
    public static PendingIntent guiPendingIntent;
    public static DProtocolClient cryptoClient;
    public static DProtocolClient backupCryptoClient;
    public static PropertyStore configFile;
    /**
     * discoverHosts writes its progress text here under core/console.
     */
    public static PropertyStore statusFile;
    public static Handler handler;
    public static AppHelper utils;
    public static Activity mainActivity;
    public static Activity secondaryActivity;
    public static boolean showLogs = false;

    public static Logger logger;

    public static String appName = "";
    public static String flavor = "";
    public static String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkL60WGp2o2r2hZLDqtTjAqjvXcqGjRdyqfooSlnFQN7n+qN7X2u/PML19KIDM/RsmaNezjCDxLjFkA63EGx5qC4TZMJywRfQ4+5bkZLLLihXPNYm4g1XaNeU1k3c4sNUt4m2fAVza1Mk4Xp5fQpVq/Wn9w8+NEK1wk3YVLAvItCbgJETWqI8aYQ6+HVViKF77A/K9sHbj8sIFDzBstxJYvde9zWXKn4Uf2Ml9UjrSgFE/4rPxY9+fQariMuJqIetWN9jpJ6tEussyexZp0lFm40zGi5CgDFUk5YdVBvMXs6nOLuWDEhjWDVQHk1Pu6kBKmvVc3Ycl1m5da0WmEVwUwIDAQAB";

    public static BillingHelper billingHelper;
    public static BillingState billingState;

    public static Boolean premiumMonthly = false;
    public static Boolean premiumYearly = false;
    public static String planType = "";
    public static Boolean debugMode = false;
    public static Boolean billingReady = false;
    public static Boolean inventoryLoaded = false;
    public static Boolean isPremium = false;
    public static String price = "";
    public static String version = "";
    public static String vendorName = "";
    public static String authorName = "";
    public static String authorEmail = "";
    public static String websiteUrl = "";
    public static String statusTitle = "";
    public static String statusText = "";

    public static String serverHost = "api.vendor.example";
    public static String serverPort = "1122";
    public static String stdoutBuffer = "";



    public static Context fallbackContext = null;

    public static Boolean uiReady = false;
    /**
     * Stays null until the first initialize completes, which limits the one-time setup there to a
     * single run.
     */
    public static Boolean initialized = null;
    public static Boolean connected = false;
    public static Boolean serviceRunning = false;
    public static int lastHeartbeat = 0;
    public static boolean loggedIn = false;
    /**
     * A fair lock guarding pendingRequest, pendingResponse and the response flags between callers
     * and the worker thread.
     */
    public static final ReentrantLock stateLock = new ReentrantLock(true);

    /**
     * Non-null while a request is in flight or its response is unread. startRequest refuses new
     * requests while it is set.
     */
    public static JSONObject pendingRequest = null;
    public static JSONObject pendingResponse = null;
    public static String responseStatus = "";
    /**
     * responseReady becomes true when the worker finishes, whether it succeeded or failed.
     * responseError and responseStatus tell which.
     */
    public static Boolean responseReady = false;
    public static Boolean responseError = false;
    /** The last worker started; the next one waits for it, so one worker at a time uses cryptoClient. */
    public static Thread requestWorker = null;

    /**
     * Set by discoverHosts. While it is non-null, further discoverHosts calls return "__FAILED".
     */
    public static SsdpDiscoveryTask scanTask = null;


    /* Submit a new request to the socket request handler thread. */
    public static synchronized Boolean startRequest(final JSONObject json) {
        // The class monitor serialises startRequest, clearPending and takeResponse. stateLock is
        // also taken because the worker holds no monitor but writes the same fields.
        stateLock.lock();
        // A request is accepted only when the slot is empty. The response fields are reset so that
        // an earlier request's result is not read as this one's.
        if (UnixApp.pendingRequest == null) {
            UnixApp.pendingRequest = json;
            UnixApp.pendingResponse = null;
            UnixApp.responseReady = false;
            UnixApp.responseError = false;
            UnixApp.responseStatus = "";
            stateLock.unlock();
            Thread nthread = new Thread() {
                // A worker that clearPending() left running finishes with cryptoClient first.
                Thread previous = requestWorker;

                @Override
                public void run() {
                    if (previous != null) {
                        try {
                            previous.join();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        // Dropping the reference lets the finished thread be collected, instead of
                        // each worker keeping the whole chain of earlier workers alive.
                        previous = null;
                    }
                    // The slot is re-read under the lock because clearPending() may have emptied
                    // it since startRequest. That case falls to the null branch below; a newer
                    // request in it has a worker of its own.
                    stateLock.lock();
                    final JSONObject request = pendingRequest;
                    stateLock.unlock();
                    if (request != null && request != json) {
                        return;
                    }

                     // getString throws JSONException when any of the four keys is missing, which
                     // leads to the Json Error branch.
                     if (request != null) {
                        try {
                            String aes = request.getString("aes_key");
                            String code = request.getString("code");
                            String meta = request.getString("meta");
                            String data = request.getString("data");

                            // An empty aes_key clears any key that an earlier request set on the
                            // shared client.
                            if (aes.length() > 0) {
                                cryptoClient.setKey(aes);
                            } else {
                                cryptoClient.clearKey();
                            }

                            if ( ! cryptoClient.queryWithRetry(
                                    code,
                                    meta,
                                    data
                            )) {
                                // Failure still sets responseReady, with responseError true, and
                                // frees the slot so the next startRequest succeeds. A slot that
                                // clearPending() emptied meanwhile is left alone.
                                stateLock.lock();
                                if (UnixApp.pendingRequest != request) {
                                    stateLock.unlock();
                                    return;
                                }
                                // The request's code and meta are logged. The key is shown only as
                                // a placeholder, and only when one is present.
                                Log.e("BB-CODE", code);
                                Log.e("BB-META", meta);
                                Log.e("BB-AES", aes.length() > 0 ? "<hidden>" : "");
                                UnixApp.pendingRequest = null;
                                UnixApp.pendingResponse = null;
                                UnixApp.responseStatus = "Connection Error";
                                UnixApp.responseReady = true;
                                UnixApp.responseError = true;
                                stateLock.unlock();
                                return;
                            }

                            // The client's results are read before the lock is taken. No other
                            // worker uses cryptoClient at this point, because each worker first
                            // waits for the previous one.
                            JSONObject response = new JSONObject();
                            response.put("code", cryptoClient.getCode());
                            response.put("meta", cryptoClient.getData());
                            response.put("data", cryptoClient.getMeta());

                            stateLock.lock();
                            if (UnixApp.pendingRequest != request) {
                                stateLock.unlock();
                                return;
                            }
                            // Success frees the slot but keeps the response in pendingResponse
                            // until takeResponse collects it. A new startRequest made before that
                            // discards the response.
                            UnixApp.pendingRequest = null;
                            UnixApp.pendingResponse = response;

                            UnixApp.responseStatus = "OK";
                            UnixApp.responseReady = true;
                            UnixApp.responseError = false;
                            stateLock.unlock();
                            return;
                        } catch (JSONException e) {
                             // Reached when a key is missing or a put fails. It is reported like a
                             // connection failure, with the exception text in responseStatus.
                             stateLock.lock();
                             if (UnixApp.pendingRequest != request) {
                                 stateLock.unlock();
                                 return;
                             }
                             UnixApp.pendingRequest = null;
                             UnixApp.pendingResponse = null;
                             UnixApp.responseStatus = "Json Error: "+e.toString();
                             UnixApp.responseReady = true;
                             UnixApp.responseError = true;
                             stateLock.unlock();
                             return;
                        }

                    } else {
                        // This branch writes the error state without the identity check used in
                        // the branches above.
                        stateLock.lock();
                        UnixApp.pendingRequest = null;
                        UnixApp.pendingResponse = null;
                        UnixApp.responseStatus = "Error: Cannot Process null";
                         UnixApp.responseReady = true;
                         UnixApp.responseError = true;
                         stateLock.unlock();
                         return;
                    }
                }
            };
            // Assigned before start and under the class monitor, so the next startRequest's worker
            // captures this thread as the one to join.
            requestWorker = nthread;
            nthread.start();

        } else {
            stateLock.unlock();
            return false;
        }
        // true only means the request was accepted; the result arrives later through the response
        // fields.
        return true;
    }

    /* Clear any pending or unread responses from the socket handler. */
    public static synchronized void clearPending() {
        // Returns every field to the idle state. A worker already running drops its result when it
        // finishes.
        stateLock.lock();
        UnixApp.pendingRequest = null;
        UnixApp.pendingResponse = null;
        UnixApp.responseReady = false;
        UnixApp.responseError = false;
        UnixApp.responseStatus = "";
        stateLock.unlock();
    }

    public static void initialize(Context context) {
        appName =   "Sysadmin Toolbox";
        flavor =    "main";
        version =   "2.0.0";
        vendorName = "vendor.example";
        authorName = "John Doe";
        authorEmail = "author@vendor.example";
        websiteUrl = "http://vendor.example";
        // Both clients are rebuilt on every call, even after the one-time setup has run, so the
        // previous client objects are replaced.
        cryptoClient = new DProtocolClient(serverHost,serverPort,"ANY");
        cryptoClient.setTimeouts(5000,600000);
        backupCryptoClient = new DProtocolClient(serverHost,serverPort,"ANY");
        backupCryptoClient.setTimeouts(5000,600000);
        // Must be set before the one-time block, which uses appContext for the intents, the job
        // and loadConfig.
        UnixApp.appContext = context;

        if (initialized == null) {
            handler = new Handler();
            guiIntent = new Intent(appContext, GUI.class);
            guiPendingIntent = PendingIntent.getActivity(appContext, 0, guiIntent, 0);
            serviceIntent = new Intent(appContext, service.class);
            JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Job id 1 runs Scheduler every 15 * 60 * 1000 = 900,000 ms, that is, every 15
            // minutes. Scheduling again with the same id replaces the existing job.
            jobScheduler.schedule(new JobInfo.Builder(1, new ComponentName(appContext, Scheduler.class))
                    .setPeriodic(15 * 60 * 1000).build());
            // Runs after handler is created because loadConfig passes handler to the new
            // AppHelper.
            loadConfig();
            initialized = true;
        }

    }

    /* Re-fetch the inventory information. */
    public static void queryInventory(Boolean activatePremium) {

        // Nothing is queried until billingReady is true.
        if (!billingReady) return;
        try {
            // The activate variant differs only in also calling
            // backupCryptoClient.activatePremium() for a premium user.
            if (activatePremium) {
                billingHelper.queryInventoryAsync(activatePremiumListener);
            } else {
                billingHelper.queryInventoryAsync(premiumQueryListener);
            }
        } catch (BillingHelper.BillingException ex) {
            Log.e("Billing", "Error querying inventory. Another async operation in progress.");
            Log.e("Billing", ex.getMessage());
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    public static BillingHelper.QueryInventoryListener premiumQueryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d("Billing", "Query inventory finished.");

            if (billingHelper == null) return;


            // A failed query returns before inventoryLoaded is set and leaves every premium field
            // unchanged.
            if (result.isFailure()) {
                Log.e("Billing", "Failed to query inventory: " + result);
                return;
            }

            Log.d("Billing", "Query inventory was successful.");

            Purchase monthlyPremiumPurchase = inventory.getPurchase("monthly_premium_1");
            Purchase yearlyPremiumPurchase = inventory.getPurchase("yearly_premium_1");

            Boolean monthly = (monthlyPremiumPurchase != null);
            Boolean yearly = (yearlyPremiumPurchase != null);

            // Monthly is checked before yearly, so when both are owned, price and planType come
            // from the yearly purchase. premiumMonthly and premiumYearly are set to true here and
            // are never reset to false.
            if (monthly) {
                premiumMonthly=true;
                price = monthlyPremiumPurchase.getPrice();
                planType = "monthly";
            }
            if (yearly) {
                premiumYearly=true;
                price = yearlyPremiumPurchase.getPrice();
                planType = "yearly";
            }
            isPremium = (monthly || yearly);

            inventoryLoaded=true;

            Log.d("Billing", "User is " + (UnixApp.isPremium ? "PREMIUM" : "NOT PREMIUM"));
            Log.d("Billing", "Initial inventory query finished; enabling main UI.");
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    public static BillingHelper.QueryInventoryListener activatePremiumListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d("Billing", "Query inventory finished.");

            if (billingHelper == null) return;


            if (result.isFailure()) {
                Log.e("Billing", "Failed to query inventory: " + result);
                return;
            }

            Log.d("Billing", "Query inventory was successful.");

            Purchase monthlyPremiumPurchase = inventory.getPurchase("monthly_premium_1");
            Purchase yearlyPremiumPurchase = inventory.getPurchase("yearly_premium_1");

            Boolean monthly = (monthlyPremiumPurchase != null);
            Boolean yearly = (yearlyPremiumPurchase != null);

            if (monthly) {
                premiumMonthly=true;
                price = monthlyPremiumPurchase.getPrice();
                planType = "monthly";
            }
            if (yearly) {
                premiumYearly=true;
                price = yearlyPremiumPurchase.getPrice();
                planType = "yearly";
            }

            // Same outcome as premiumQueryListener, except that a premium user also gets
            // activatePremium() on backupCryptoClient.
            if ( ! monthly && ! yearly) {
                isPremium = false;
            } else {
                isPremium = true;
                backupCryptoClient.activatePremium();
            }

            inventoryLoaded=true;

            Log.d("Billing2", "User is " + (UnixApp.isPremium ? "PREMIUM" : "NOT PREMIUM"));
            Log.d("Billing2", "Initial inventory query finished; enabling main UI.");
        }
    };

    /* Poll for any completed and unread responses by the socket handler. */
    public static synchronized JSONObject takeResponse() {
        stateLock.lock();
        // Returns null until the worker has stored a successful response, and failures never store
        // one, so callers must check responseError. Taking the response empties both slots so a
        // new request can start. The status flags keep their values.
        if (UnixApp.pendingResponse != null) {
            final JSONObject response = UnixApp.pendingResponse;
            UnixApp.pendingResponse = null;
            UnixApp.pendingRequest = null;
            stateLock.unlock();

            return response;
        }
        stateLock.unlock();
        return null;
    }


    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The two values are joined with a single space, as "<manufacturer> <model>".
        return manufacturer + " " + model;
    }

    public static void loadConfig() {

        // Requires appContext and handler. Each call replaces utils, both stores and the logger.
        utils = new AppHelper(appContext, handler);
        configFile = new PropertyStore(appContext.getFilesDir() + "/config_v2.xml");
        statusFile = new PropertyStore(appContext.getFilesDir() + "/status_v2.xml");
        logger = new Logger();

        // If the config file is missing or unreadable, a fresh one holding only core/version is
        // written and read back. A failed reload is only logged.
        if ( ! configFile.load()) {
            logger.logError("No configuration file, generating a new one");
            configFile.setValue("core", "version", version);
            configFile.save();
            if ( ! configFile.load()) {
                logger.logError("Error, Could not be set configuration");
            }
            return;
        }

        // Success is also logged through logError, so it appears at error level.
        logger.logError("Configuration Loaded");

    }

    /**
     * Start the background service
     */
    public static void startBackgroundService() {
        // Nothing is started while serviceRunning is true.
        if ( ! UnixApp.serviceRunning) {
            Intent i = new Intent(appContext, service.class);
            if (Build.VERSION.SDK_INT >= 26) {
                appContext.startService(i);
            } else {
                appContext.startService(i);
            }
        }
    }

    public static void stopBackgroundService() {
        if (UnixApp.serviceRunning) {
            // Uses serviceIntent, which only the first initialize call sets, so initialize must
            // have run before this.
            appContext.stopService(serviceIntent);
        }
    }

}
