package net.calmelor.android.unix;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class Demand extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // Registers this screen as UnixApp's main activity before its layout is set.
        UnixApp.mainActivity = this;
        setContentView( R.layout.demand_main );

        // Progress stays fixed at 50 on a dark grey background. Nothing here updates it.
        int color       = 0xFF333333;
        int progress    = 50;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress(progress);
        progressBar.setBackgroundColor(color);

        // Force Full Screen
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

    } // end onCreate

} // end Demand
