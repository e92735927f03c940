/*
 * Small helpers built around one Context and Handler: reading a text asset into a string,
 * vibrating, formatting timestamps given in Unix seconds, and posting toasts to the handler's
 * thread. showMessage and vibrate use the stored context. readAsset reads through
 * UnixApp.appContext instead, so that field must be set before readAsset is called.
 */
package net.calmelor.android.unix;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppHelper
{
    Context context;
    Handler handler;

    public AppHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Read an asset file to string
     */
    public String readAsset(String path)
    {
        // readLine drops line endings and the lines are joined with no separator. On an IO error
        // the text read so far is returned, or "" if the asset could not be opened.
        String s = "";
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(UnixApp.appContext.getAssets().open(path)));
            String mLine = reader.readLine();
            while (mLine != null) {
                s += mLine;
                mLine = reader.readLine();
            }
        } catch (IOException e) {
            Log.e("getAsset", e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return s;
    }

    /**
     * utility to vibrate
     */
    void vibrate(Integer duration) {
        // The Vibrator is looked up on every call. The duration is in milliseconds and is unboxed
        // from Integer, so a null duration throws.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }

    /**
     * timestamp to string
     */
    public String formatTimestamp(String time) {
        // The input is in seconds, while Date takes milliseconds, hence the factor 1000:
        // "1700000000" becomes 1700000000000 ms. A non-numeric string throws
        // NumberFormatException. Formatting uses the device's default time zone.
        long ts  = Long.parseLong(time);
        Date date = new Date(ts*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String formattedDate = sdf.format(date);

        return formattedDate;
    }

    /**
     * Only setCurrentPage writes this field, and no method in this class reads it.
     */
    public String currentPage = "";

    /**
     * Short vibration as a button's feedback
     */
    public void buttonFeedback(int duration) {
        vibrate(duration);
    }

    /**
     * Records the page the WebView loaded
     */
    public void setCurrentPage(String page) {
        currentPage = page;
    }

    /**
     * Show a toast notification to the user
     */
    public synchronized void showMessage(final String message) {
        // The toast and vibration run later on the handler's thread, each with its own message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.show();
                vibrate(50);
            }
        });
    }

}
