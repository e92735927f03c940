// Stand-in for androidx.appcompat's AppCompatActivity (served only as an AAR, with shrunk names):
// only the members this app calls, handed on to the framework's Activity and ActionBar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /** The support action bar, under its shrunk name. */
    public static class ActionBar {
        private final android.app.ActionBar bar;

        ActionBar(android.app.ActionBar bar) {
            this.bar = bar;
        }

        /** Hides the bar. */
        public void b() {
            bar.hide();
        }
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The bar set by setSupportActionBar. */
    public ActionBar a() {
        return new ActionBar(getActionBar());
    }
}
