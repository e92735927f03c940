/*
 * Exercises the entry points Android reaches through the manifest: the boot broadcast, the
 * periodic job and its restart broadcast, and a push message intent. Each test delivers the intent
 * or calls the component directly, then runs the main looper so that posted work and broadcasts
 * are processed before asserting on UnixApp state, scheduled jobs or logs.
 */
package net.calmelor.android.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Boot start, the scheduled restart and push messages: what Android starts through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootCompletedInitializesTheApp() {
        AppRun.reset();
        // Targeted at the app's own package so the manifest receiver gets it; idling the main
        // looper lets it run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnixApp.initialized);
        // Initialization writes core/version into the config store.
        assertEquals("2.0.0", UnixApp.configFile.getValue("core", "version"));
    }

    @Test
    public void scheduledJobTriggersAutoStart() {
        AppRun.reset();
        // Initialization schedules exactly one periodic job, served by Scheduler.
        UnixApp.initialize(app);
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(Scheduler.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());

        // Reset again so initialized is null and only the job's own work can set it.
        AppRun.reset();
        // onStartJob returns false, so the job keeps no work running; it only broadcasts to
        // AutoStart, and that brings initialized back from null once the looper runs.
        assertFalse(Robolectric.buildService(Scheduler.class).create().get().onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AutoStart.class.getName(), shadowOf(app).getBroadcastIntents().get(0).getComponent().getClassName());
        assertNotNull(UnixApp.initialized);
    }

    @Test
    public void pushMessageIsLogged() {
        // The manifest must resolve this action to the messaging service for pushes to reach it.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("from", "ops-alerts").putExtra("gcm.notification.body", "disk full on web1");
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(message, 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);

        // A message with a body logs two lines under the tag: the sender, then the body.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MyAndroidFCMService");
        assertEquals("From: ops-alerts", logs.get(0).msg);
        assertEquals("Notification Message Body: disk full on web1", logs.get(1).msg);

        // Without a body only the sender is logged; index 2 is the third line since the test
        // began, so no body line follows it.
        message.removeExtra("gcm.notification.body");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 2);
        assertEquals("From: ops-alerts", ShadowLog.getLogsForTag("MyAndroidFCMService").get(2).msg);
    }
}
