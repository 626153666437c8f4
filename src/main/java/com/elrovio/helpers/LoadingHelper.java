/*
 * Runs a fixed three-second progress animation over a loading overlay, then hides it. The
 * constructor wires everything and starts a CountDownTimer at once. The timer's ticks advance the
 * bar, and its finish calls hideLoading, which callers may also call earlier.
 */
package com.elrovio.helpers;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingHelper {

    public ProgressBar progressBar;
    RelativeLayout loadingContainerR;
    int pStatus = 0;
    int loadingDuration = 3000, loadingTick = 20;
    CountDownTimer loadingTimer;

    /**
     * If either view is null, no listener or timer is created and the overlay is left untouched.
     */
    public LoadingHelper(RelativeLayout loadingContainerR, ProgressBar progressBar) {
        this.loadingContainerR = loadingContainerR;
        this.progressBar = progressBar;
        if (this.progressBar != null && this.loadingContainerR != null) {
            // The max equals the duration in milliseconds, so adding 20 on each 20 ms tick makes
            // progress track elapsed time, about 150 ticks to reach 3000.
            this.progressBar.setMax(loadingDuration);

            // swallow clicks while the loading overlay is shown
            loadingContainerR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            loadingTimer = new CountDownTimer(loadingDuration, loadingTick) {
                @Override
                public void onTick(long millisUntilFinished) {
                    pStatus += loadingTick;
                    if (pStatus <= loadingDuration && LoadingHelper.this.progressBar != null) {
                        LoadingHelper.this.progressBar.setProgress(pStatus);
                    }
                }

                @Override
                public void onFinish() {
                    hideLoading();
                }
            };
            loadingTimer.start();
        }
    }

    public void hideLoading() {
        // Fills the bar however many ticks actually arrived, since ticks can be late or skipped.
        if (progressBar != null) progressBar.setProgress(loadingDuration);

        if (loadingContainerR != null) {
            loadingContainerR.setOnClickListener(null);
            loadingContainerR.setVisibility(View.GONE);
        }
    }
}
