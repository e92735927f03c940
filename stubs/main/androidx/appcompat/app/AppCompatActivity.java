// Stand-in for androidx.appcompat's AppCompatActivity (served only as an AAR):
// only the members this app calls, handed on to the framework's Activity and ActionBar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /** The support action bar. */
    public static class ActionBar {
        private final android.app.ActionBar bar;

        ActionBar(android.app.ActionBar bar) {
            this.bar = bar;
        }

        /** Hides the bar. */
        public void hide() {
            bar.hide();
        }
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The bar set by setSupportActionBar. */
    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }
}
