/*
 * Sleeps on a background thread for delaySeconds and then posts the callback to the main looper;
 * if the sleep is interrupted, the wait ends early but the callback still runs.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback on the main thread after a delay given in seconds.
 */
public class DelayedTask extends AsyncTask<Void, Void, Void> {
    public Runnable callback;
    public Integer delaySeconds;

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // delaySeconds must be non-null; a value of 5 becomes a 5000 ms sleep.
            Thread.sleep(delaySeconds * 1000);

        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void param) {
        super.onPostExecute(param);

        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(callback);
        }
    }

    public DelayedTask(Runnable callback, Integer delaySeconds) {
        this.callback = callback;
        this.delaySeconds = delaySeconds;
    }
}
