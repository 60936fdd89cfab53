package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.view.Window;

/**
 * Base for screens that show a running request as the indeterminate progress in the action bar.
 * startProgress and stopProgress toggle it and rebuild the options menu.
 */
public abstract class ProgressBaseActivity extends BaseActivity {

    /**
     * True between startProgress and stopProgress; subclasses read it to restore the indicator.
     */
    protected boolean inProgress;

    protected Handler handler = new Handler();

    protected Runnable invalidateOptionsMenuWorker = new Runnable() {
        @Override
        public void run() {
            supportInvalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The feature must be requested before BaseActivity builds the action bar in onCreate,
        // otherwise the progress indicator is never shown.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
    }

    public void startProgress() {
        setProgress(true);
    }

    public void stopProgress() {
        setProgress(false);
    }

    private void setProgress(boolean progress) {
        inProgress = progress;
        setSupportProgressBarIndeterminateVisibility(progress);
        // Posted so that a call made while the menu is being built does not rebuild it inside
        // that pass.
        handler.post(invalidateOptionsMenuWorker);
    }
}
