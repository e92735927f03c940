/*
 * Drives GUI through Robolectric and the WebView's shadow: page progress, downloads, the back key,
 * the toolbar buttons and the menu, and how pause and resume stop and start the service. The last
 * test covers Demand on its own. Most tests start through AppRun.startGui(), so UnixApp.webView is
 * the view that GUI just set up. Checks that depend on posted work advance the main looper before
 * asserting.
 */
package net.calmelor.android.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

/** The main screen and the demand screen. */
@RunWith(RobolectricTestRunner.class)
public class GuiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void progressBarShowsWhileLoadingAndHidesAt100() {
        GUI gui = AppRun.startGui().get();
        ProgressBar bar = gui.findViewById(R.id.progressBar);
        WebChromeClient chrome = shadowOf(UnixApp.webView).getWebChromeClient();

        // Below 100 the bar is visible and shows the page's progress.
        chrome.onProgressChanged(UnixApp.webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(UnixApp.webView, 100);
        // At 100 the bar is hidden and zeroed only after the main looper moves on 100 ms, so the
        // hide is posted rather than done inline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void downloadAsksForStorageThenEnqueues() {
        GUI gui = AppRun.startGui().get();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        String url = "http://localhost/report.txt";

        // With storage permission denied, a download asks for it with request code 5 and enqueues
        // nothing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(UnixApp.webView).getDownloadListener().onDownloadStart(url, "", "", "text/plain", 10);
        assertEquals(5, shadowOf(gui).getLastRequestedPermission().requestCode);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, each download is enqueued; the third argument, the content disposition, is
        // what appears in its toast.
        shadowOf(UnixApp.webView).getDownloadListener().onDownloadStart(url, "", "a.txt", "text/plain", 10);
        shadowOf(UnixApp.webView).getDownloadListener().onDownloadStart(url, "", "b.txt", "text/plain", 10);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertEquals(url, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // The toasts are shown only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Download Starting ...a.txt"));
        assertEquals("Download Starting ...b.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksTheWebViewHistoryFirst() {
        GUI gui = AppRun.startGui().get();
        // While the WebView has history, back goes back in it and the activity stays; only without
        // history does back finish GUI.
        shadowOf(UnixApp.webView).setCanGoBack(true);
        gui.onBackPressed();
        assertEquals(1, shadowOf(UnixApp.webView).getGoBackInvocations());
        assertFalse(gui.isFinishing());

        shadowOf(UnixApp.webView).setCanGoBack(false);
        gui.onBackPressed();
        assertTrue(gui.isFinishing());
    }

    @Test
    public void buttonsVibrateAndTheMenuHoldsSettings() {
        GUI gui = AppRun.startGui().get();
        for (int button : new int[] {R.id.reload, R.id.settings}) {
            // Reset before each click so that each button's 50 ms reading comes from its own
            // vibration and not from the previous one.
            ShadowVibrator.reset();
            gui.findViewById(button).performClick();
            assertEquals(50, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        }
        // Only the reload button reloads the page, and it does so once.
        assertEquals(1, shadowOf(UnixApp.webView).getReloadInvocations());
        // The toolbar menu is filled only after the looper runs, and selecting Settings is
        // reported as handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Menu menu = ((Toolbar) gui.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(gui.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void pauseStopsTheServiceAndResumeStartsIt() throws Exception {
        ActivityController<GUI> gui = AppRun.startGui();
        ServiceController<service> service = AppRun.startService();
        // Waits up to 20 s for the service's own start to show in UnixApp.
        assertTrue(AppRun.await(() -> UnixApp.serviceRunning));

        // Pausing stops the service; destroying it here stands for Android doing so, and resuming
        // starts it again.
        gui.pause();
        assertEquals(service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        gui.resume();
        assertEquals(service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Pauses GUI and waits, so that the service's loops see the pause before the next test.
        AppRun.stop(gui);
    }

    @Test
    public void demandOpensFullScreenAtHalfProgress() {
        // Demand opens with the bar at 50, a dark grey background and the full-screen window flag
        // set.
        Demand demand = Robolectric.buildActivity(Demand.class).setup().get();
        ProgressBar bar = demand.findViewById(R.id.progressBar);
        assertEquals(50, bar.getProgress());
        assertEquals(0xFF333333, ((ColorDrawable) bar.getBackground()).getColor());
        assertTrue((demand.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
