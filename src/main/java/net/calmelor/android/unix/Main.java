package net.calmelor.android.unix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher step: initializes UnixApp with the application context, opens GUI, then finishes so it
 * leaves no back-stack entry.
 */
public class Main extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );
        UnixApp.initialize( this.getApplicationContext() );
        UnixApp.fallbackContext = this;

        Intent intentStart = new Intent( UnixApp.appContext, GUI.class);
        intentStart.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        startActivity( intentStart );
        finish();

    } // end onCreate

} // end Main
