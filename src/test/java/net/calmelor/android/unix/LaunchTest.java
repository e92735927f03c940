/*
 * Launches Main, follows the intent it starts into GUI, and checks what launch leaves behind: Main
 * finishing, the bundled page loaded in the WebView with the CB bridge registered, and
 * config_v2.xml on disk holding the version.
 */
package net.calmelor.android.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void mainStartsGuiWithThePageAndWritesTheConfig() throws Exception {
        AppRun.reset();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // Main only hands over: it finishes once it has started GUI.
        assertTrue(main.get().isFinishing());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GUI.class.getName(), intent.getComponent().getClassName());

        Robolectric.buildActivity(GUI.class, intent).setup();
        assertEquals("file:///android_asset/main.html", shadowOf(UnixApp.webView).getLastLoadedUrl());
        assertTrue(AppRun.bridge() instanceof JsBridge);

        // The file is Properties XML, with section and key joined by an underscore, so
        // core/version is stored as core_version.
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(new File(app.getFilesDir(), "config_v2.xml"))) {
            config.loadFromXML(in);
        }
        assertEquals("2.0.0", config.getProperty("core_version"));
    }
}
