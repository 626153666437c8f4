/*
 * Holds screen size, one shared preferences file and small UI helpers behind a singleton, plus
 * static helpers for activity transitions, the sound toggle and hit rectangles. Screen metrics are
 * read once in the constructor, so they reflect the display at the first getInstance call, and
 * later calls ignore their Context. The sound toggle keeps the stored preference and SoundManager
 * in step.
 */
package com.elrovio.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrovio.Constants;
import com.elrovio.R;

public class UtilityManager {

    private static UtilityManager instance;
    private int screenWidth, screenHeight;
    private double screenInches;
    private Context context;
    private SharedPreferences pref;

    private UtilityManager(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dens = dm.densityDpi;
        // Pixels divided by dpi give inches, so 1080 by 1920 at 480 dpi is 2.25 by 4.0, a diagonal
        // of about 4.59.
        double wi = (double) width / (double) dens;
        double hi = (double) height / (double) dens;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        this.screenInches = Math.sqrt(x + y);
        this.screenWidth = width;
        this.screenHeight = height;
        if (pref == null) {
            // The preferences file is named after the package plus "_Pref" and is private to the
            // app; the GAME_SOUND flag is stored here.
            this.pref = context.getSharedPreferences(context.getPackageName() + "_Pref", Context.MODE_PRIVATE);
        }
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot build two instances.
     */
    public static synchronized UtilityManager getInstance(Context context) {
        if (instance == null) {
            instance = new UtilityManager(context);
        }
        return instance;
    }

    public double getScreenInches() {
        return screenInches;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public SharedPreferences getPref() {
        return pref;
    }

    public int convertDipToPixels(float dips, Context context) {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel, so 10 dips at
        // density 2.625 gives 26.25 + 0.5, which becomes 26.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void startActivityAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
    }

    public static void exitActivityAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_out_right);
    }

    public static void handleSoundsState(Context context, ImageView imageView) {
        // A missing key counts as sound on, so the first toggle turns sound off.
        boolean isSoundOn = UtilityManager.getInstance(context).getPref().getBoolean(Constants.GAME_SOUND, true);

        // new state
        isSoundOn = !(isSoundOn);

        if (isSoundOn) imageView.setImageResource(R.drawable.sound_on);
        else imageView.setImageResource(R.drawable.sound_off);
        UtilityManager.getInstance(context).getPref().edit().putBoolean(Constants.GAME_SOUND, isSoundOn).apply();
        SoundManager.getInstance(context).setSoundState(isSoundOn);
        // The tap is heard only when sound has just been turned on, since playSounds does nothing
        // while the state is off. The tap sample must already be loaded, or playSounds reports it
        // as unloaded.
        SoundManager.getInstance(context).playSounds(R.raw.tap);
    }

    public static boolean areSoundsEnabled(Context context) {
        return UtilityManager.getInstance(context).getPref().getBoolean(Constants.GAME_SOUND, true);
    }

    public static void getHitRect(View v, Rect rect) {
        // Uses layout position plus translation, so a view moved by translation animations is
        // tracked; scale and rotation are not included.
        rect.left = (int) (v.getLeft() + v.getTranslationX());
        rect.top = (int) (v.getTop() + v.getTranslationY());
        rect.right = rect.left + v.getWidth();
        rect.bottom = rect.top + v.getHeight();
    }

    // defaults: text size 30, shown twice, centered on screen
    public void showCustomToastMessage(String messageToShow) {
        showCustomToastMessage(messageToShow, 30, 2, true);
    }

    public void showCustomToastMessage(String messageToShow, int txtSize, int repeat, boolean showOnCenterOfScreen) {
        Toast toast = Toast.makeText(context, messageToShow, Toast.LENGTH_LONG);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        // from Android 11 on a text toast has no view to style
        if (toastLayout != null) {
            TextView toastTV = (TextView) toastLayout.getChildAt(0);
            toastTV.setGravity(Gravity.CENTER);
            // A size of zero falls back to 30.
            toastTV.setTextSize(txtSize == 0 ? 30 : txtSize);
        }
        if (showOnCenterOfScreen) toast.setGravity(Gravity.CENTER, 0, 0);
        // For any repeat above 1, the toast is shown now and once more after (repeat − 1) seconds,
        // so repeat 2 shows it again after one second. The timer's ticks do nothing.
        if (repeat > 1) {
            toast.show();
            new CountDownTimer((repeat - 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    toast.show();
                }
            }.start();
        } else toast.show();
    }
}
