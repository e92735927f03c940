package net.calmelor.android.unix;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.calmelor.android.unix.billing.BillingHelper;
import net.calmelor.android.unix.billing.BillingResult;
import net.calmelor.android.unix.billing.BillingState;

public class GUI extends AppCompatActivity implements BillingState.PurchaseListener {

    private ProgressBar progressBar;
    private Boolean showSettings = true;

    protected void setupUi() {

        // Starts initialization before the layout is built. The loop below then waits for
        // UnixApp.initialized.
        UnixApp.initialize(this);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();

        View decorView = getWindow().getDecorView();
        // Dark status bar icons.
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);

        Window window = getWindow();

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(Color.GRAY);

        // Waiting on UnixApp Initialization
        while (UnixApp.initialized == null) {
            // Polls every 100 ms on the calling thread until initialization finishes. An
            // interruption ends the wait and setup continues anyway.
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                break;
            }
        }

        // Set our status completed
        UnixApp.connected = true;

        // Set up Progress Bar
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until a page load reports progress below 100.
        progressBar.setVisibility(View.GONE);
        progressBar.setMax(100);

        // In-App Billing
        if (!UnixApp.billingReady) {

            // Billing setup runs only while billingReady is false.
            UnixApp.billingHelper = new BillingHelper(UnixApp.appContext, UnixApp.publicKey);

            UnixApp.billingHelper.enableDebugLogging(true);

            UnixApp.billingHelper.startSetup( new BillingHelper.OnSetupFinishedListener()
            {

                @Override
                public void onSetupFinished( BillingResult result )
                {
                    Log.d("Billing", "Setup finished.");

                    // Set before the result is checked, so a failed setup is not retried by later
                    // setupUi calls.
                    UnixApp.billingReady = true;

                    if (!result.isSuccess()) {
                        Log.e("Billing", "Problem setting up in-app billing: " + result);
                        return;
                    }

                    UnixApp.billingState = new BillingState(GUI.this);

                    IntentFilter purchaseFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

                    // Registered against this activity for the purchases-updated action.
                    registerReceiver( UnixApp.billingState, purchaseFilter);

                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d("Billing", "Setup successful. Querying inventory.");

                    UnixApp.inventoryLoaded = true;
                    UnixApp.queryInventory(false);

                } // end onSetupFinished

            }); // end -- startSetup

        } // end -- if billing not ready

        UnixApp.webView = (WebView)findViewById(R.id.webView);
        UnixApp.webView.setEnabled(true);

        // Downloading Files
        UnixApp.webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // The permission request is asynchronous. The second check below therefore skips
                // the download that triggered the prompt, and the user must start it again.
                if (ContextCompat.checkSelfPermission(GUI.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(GUI.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            5);

                }

                if (ContextCompat.checkSelfPermission(GUI.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    UnixApp.utils.showMessage("Download Starting ..." + contentDisposition);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The file name is guessed from the URL, Content-Disposition and MIME type.
                    // The file is saved to the public Downloads folder.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                } // end -- if ( check for write permissions )

            } // end onDownloadStart

        }); // end -- on Download Listener

        WebSettings webSettings = UnixApp.webView.getSettings();
        webSettings.setJavaScriptEnabled( true );
        webSettings.setLoadWithOverviewMode( true );
        webSettings.setUseWideViewPort( true );
        // Exposes JsBridge to page JavaScript as "CB". It must be added before loadUrl so the
        // loaded page sees it.
        UnixApp.webView.addJavascriptInterface( new JsBridge(), "CB" );

        // Settings
        UnixApp.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        UnixApp.webView.setFocusable(true);
        UnixApp.webView.setFocusableInTouchMode(true);
        UnixApp.webView.requestFocus(View.FOCUS_DOWN);

        UnixApp.utils.setCurrentPage("main.html");
        UnixApp.webView.loadUrl("file:///android_asset/main.html");

        UnixApp.webView.canGoBack();

        // Disable Click on Long Press
        UnixApp.webView.setLongClickable( true );
        // Returning true consumes the long press, so the WebView's default long-press handling
        // never runs.
        UnixApp.webView.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick( View p_site )
            {
                return true;
            }
        });

        // Log console messages and show page load progress
        UnixApp.webView.setWebChromeClient( new WebChromeClient()
        {

            @Override
            public boolean onConsoleMessage(ConsoleMessage l_message)
            {
                String message = l_message.message() + " -- From line " + l_message.lineNumber() + " of " + l_message.sourceId();
                Log.e("JavaScript", message);
                // Every console message is logged at error level, whatever its own level.
                return super.onConsoleMessage(l_message);
            }

            @Override
            public void onProgressChanged( WebView p_webView, int p_nProgress )
            {
                if (progressBar != null)
                {

                    // Shows the bar only when a load is under way and the bar is hidden.
                    if ((p_nProgress < 100) && (progressBar.getVisibility() == ProgressBar.GONE))
                    {
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                    }

                    progressBar.setProgress(p_nProgress);

                    // At 100 the bar hides after 100 ms and resets to 0, so the next load starts
                    // empty.
                    if (p_nProgress == 100)
                    {
                        (new Handler()).postDelayed(new Runnable() {

                            public void run()
                            {
                                progressBar.setVisibility(ProgressBar.GONE);
                                progressBar.setProgress(0);
                            }

                        }, 100);

                    } // end -- (if n_progress == 100)

                } // end -- (if progressBar != null)

            } // end -- onProgress

        } ); // end onWebView.setWebChromeClient

        FloatingActionButton reloadBtn = (FloatingActionButton) findViewById(R.id.reload);
        reloadBtn.show();
        reloadBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View p_site)
            {
                UnixApp.utils.buttonFeedback( 50 );
                UnixApp.webView.reload();
            } // end on-click

        });


        FloatingActionButton settingsBtn = (FloatingActionButton) findViewById(R.id.settings);
        settingsBtn.show();
        settingsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View p_site)
            {
                UnixApp.utils.buttonFeedback( 50 );
                showSettings = true;
            } // end on-click

        });

    } // end setupUI

    @Override
    public void onPurchaseUpdate() {

    }

    @Override
    protected void onActivityResult(int p_requestCode, int p_resultCode, Intent p_data) {

        Log.d("Billing", "onActivityResult(" + p_requestCode + "," + p_resultCode + "," + p_data);

        // Until billing setup creates a helper, results return here without reaching super.
        if (UnixApp.billingHelper == null) return;

        // Results the helper does not claim fall through to the default handling.
        if (!UnixApp.billingHelper.handleActivityResult(p_requestCode, p_resultCode, p_data)) {
            super.onActivityResult(p_requestCode, p_resultCode, p_data);
        }
        else {
            Log.d("Billing", "onActivityResult handled by IABUtil.");
        }

    } // end onActivityResult

    @Override
    public void onBackPressed() {

        // Back walks the WebView history first and leaves the activity only when none remains.
        if ( UnixApp.webView.canGoBack() == true ) {
            UnixApp.webView.goBack();
        }
        else {
            super.onBackPressed();
        }

    } // end onBackPressed

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        // This activity serves as both main and secondary activity, and is marked ready before the
        // UI is built.
        UnixApp.mainActivity = this;
        UnixApp.secondaryActivity = this;
        UnixApp.uiReady = true;
        // Put the content in
        setupUi();

    } // end onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_main, menu );
        return true;

    } // end onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long as
        // you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);

    } // end onOptionsItemSelected

    @Override
    protected void onPause() {

        // Pause and resume are paired: the UI is marked not ready, both crypto clients pause, and
        // the background service stops before super.
        UnixApp.uiReady = false;
        UnixApp.cryptoClient.pause();
        UnixApp.backupCryptoClient.pause();
        UnixApp.stopBackgroundService();
        super.onPause();

    } // end onPause

    @Override
    protected void onResume() {

        super.onResume();
        // Every resume resets the heartbeat and initializes again before the background service
        // restarts.
        UnixApp.lastHeartbeat = 0;

        // Make Sure UnixApp is initialized 1st
        UnixApp.initialize(this);
        UnixApp.uiReady = true;

        // Start background execution thread
        UnixApp.startBackgroundService();

    } // end onResume

} // end GUI
