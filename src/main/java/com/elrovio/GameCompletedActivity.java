/*
 * Shows the end-of-game screen: the final score, a high-score badge, the player's leaderboard name
 * and rank, banner and native ads, a rate prompt and a button back to a new game. onCreate reads
 * the score from the launching intent, stores a new high score, and either shows the finish
 * interstitial or, when none is ready, shows the rate dialog and badge animation at once;
 * fullScreenADclosedForActionID continues that sequence after the interstitial closes. A
 * connectivity receiver creates the EllaVia worker and registers a guest, after which
 * onRegisterFinish, onChangeUsernameFinish and onSubmitScoreFinish chain through fetchUserData and
 * finally display the name and rank. The activity returns NEW_GAME_RESULT_CODE or
 * FINISH_RESULT_CODE to its caller.
 */
package com.elrovio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.elrovio.customComponents.ChangeNameDialog;
import com.elrovio.customComponents.IOnUserNameChanged;
import com.elrovio.customComponents.NativeAdsPager;
import com.elrovio.customComponents.RaterDialog;
import com.elrovio.helpers.Settings;
import com.elrovio.helpers.SoundManager;
import com.elrovio.helpers.UtilityManager;
import com.ellavia.EllaVia;
import com.ellavia.models.WBGCUser;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

/**
 * This Activity contain the leaderboard and some options to the user
 * on game completion.
 */
public class GameCompletedActivity extends CMSActivity implements View.OnClickListener, EllaVia.EllaViaInterface, IOnUserNameChanged {

    /**
     * Reports whether any network is in the CONNECTED state. From API 21 it walks getAllNetworks
     * and checks each network's NetworkInfo; older releases use the deprecated getAllNetworkInfo
     * array instead. A network that is only connecting does not count, and an empty list gives
     * false. The connectivity receiver uses this to decide whether to create the game-center
     * worker.
     */
    public boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            Network[] networks = connectivityManager.getAllNetworks();
            NetworkInfo networkInfo;
            for (Network mNetwork : networks) {
                networkInfo = connectivityManager.getNetworkInfo(mNetwork);
                if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } else {
            // On the pre-21 path the service and the returned array are each null-checked before
            // any entry is read, and the first connected entry's type name is logged before
            // returning.
            if (connectivityManager != null) {
                //noinspection deprecation
                NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo networkInfo : info) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            Log.d("Network", "NETWORKNAME: " + networkInfo.getTypeName());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * rlAdViewHolder receives the CMS banner and is hidden when the banner goes away;
     * rlScoreHolder is the anchor the high-score badge is positioned against.
     */
    RelativeLayout rlScoreHolder, rlAdViewHolder;
    /**
     * currentScore is the score passed in the launching intent; the four colour ints are parsed
     * once in onCreate from Settings and tint the score, user name, place and spinner.
     */
    int currentScore,finishScoreColor,finishUserNameColor, finishPlaceColor, finishLoaderColor;
    Activity activity;
    //Game display
    ImageView btnNewGame;
    /**
     * Name and place stay hidden behind the spinner until a score submission returns a rank,
     * except for unregistered players, who see the guest placeholder at once.
     */
    AutofitTextView txtScore, txtPlace, txtUserName;
    //Webelinx game center
    EllaVia wbgcWorker;
    /**
     * Visible while the player's rank is pending; the connectivity receiver also reads its
     * visibility to decide whether to retry guest registration.
     */
    ProgressBar spinner;
    //Variables for the new highscore banner to the user
    boolean isFinishing = false;
    /**
     * Set in onCreate when currentScore beats the stored high score; it drives the badge
     * animation, the badge repositioning on layout, and whether fetchUserData submits immediately
     * or after a delay.
     */
    boolean isHighScore = false;
    /**
     * Starts fully transparent and is faded in only by highScoreAnimation.
     */
    ImageView imgHighScore;
    /**
     * Children of the weighted layout whose weights are reassigned once the native ads pager has
     * content.
     */
    View firstEmpty, secondEmpty;
    RelativeLayout rlTitleHolder, rlScoreRankHolder, rlNativeAdsHolder;
    ImageView imgUserNameRankBgd;
    //User register dialog
    ChangeNameDialog changeNameDialog;
    /**
     * Name typed in the change-name dialog while the worker has no user yet; kept so
     * onRegisterFinish can apply it after guest registration succeeds. Empty means no pending
     * name.
     */
    String userName = "";
    NativeAdsPager nativeAdsPager;
    /**
     * Latest native ads list from CMSMain; the pager is handed a clone of it, not this list.
     */
    ArrayList<CMSAd> nativeAds;
    /**
     * Delayed score submission started by fetchUserData; cancelled and dropped in onStop when the
     * activity is finishing.
     */
    CountDownTimer submitScoreTimer;
    /**
     * Receives the connectivity broadcasts registered in onCreate. On each connected event it
     * creates the EllaVia worker once and attaches this activity as its listener, then asks for
     * guest registration when the worker has no user name yet or a rank is still loading (spinner
     * visible), so an attempt lost with the connection is retried. Registration results arrive in
     * onRegisterFinish.
     */
    private final BroadcastReceiver networkChangesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //This should happen on give/remove of network
            if (isConnectedToInternet()) {
                // The connect and disconnect toasts appear only in test mode.
                if (UIApplication.IS_TEST_MODE) {
                    Toast.makeText(context, "Connected", Toast.LENGTH_SHORT).show();
                }
                if (wbgcWorker == null) {
                    wbgcWorker = new EllaVia(GameCompletedActivity.this);
                    //Listen for game center callback only when we have connection
                    wbgcWorker.setListener(GameCompletedActivity.this);
                }
                //If we are not logged in
                if (wbgcWorker.getUserName().equalsIgnoreCase("") || (spinner != null && spinner.getVisibility() == View.VISIBLE)) {
                    //Register the user by the webelinx game center
                    wbgcWorker.registerGuest(getString(R.string.identityId));
                }
            }else{
                //No connection
                if (UIApplication.IS_TEST_MODE) {
                    Toast.makeText(context, "Disconected", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Sets up the screen in a fixed order: network receiver and static name listener, views, ad
     * pager sizing, colours, the interstitial, rate and high-score decision, the rank area and
     * finally the layout listeners. The rate dialog is shown here only when no finish interstitial
     * is ready; otherwise it waits for the interstitial to close.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_completed);
        // Listen for network availability
        IntentFilter networkChangesIntentFilter = new IntentFilter();
        // The connectivity action is registered by its string name; the receiver is unregistered
        // in onDestroy.
        networkChangesIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangesReceiver, networkChangesIntentFilter);
        SoundManager.getInstance(this).playSounds(R.raw.the_end);
        // Static hook so LeaderBoardActivity can report name changes back here; onDestroy clears
        // it only if it still points at this instance.
        LeaderBoardActivity.onUserNameChangedListener = this;
        //Get the current score
        currentScore = getIntent().getIntExtra(Constants.GAME_SCORE, 0);
        //CMS AD views set up
        rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
        //Game completed score view layouts
        rlScoreHolder = (RelativeLayout) findViewById(R.id.rlScoreHolder);
        // Spacer views whose weights are zeroed when native ads appear, giving their room to the
        // content rows.
        firstEmpty = findViewById(R.id.firstEmpty);
        secondEmpty = findViewById(R.id.secondEmpty);
        rlTitleHolder = (RelativeLayout) findViewById(R.id.rlTitleHolder);
        rlScoreRankHolder = (RelativeLayout) findViewById(R.id.rlScoreRankHolder);
        rlNativeAdsHolder = (RelativeLayout)findViewById(R.id.rlNativeAdsHolder);
        //Initialize the controls variables
        spinner = (ProgressBar) findViewById(R.id.pbLodingLeaderboard);
        btnNewGame = (ImageView) findViewById(R.id.btnNewGame);
        btnNewGame.setOnClickListener(this);
        txtUserName = (AutofitTextView) findViewById(R.id.txtUserName);
        txtPlace = (AutofitTextView) findViewById(R.id.txtPlace);
        txtScore = (AutofitTextView) findViewById(R.id.txtScore);
        // Tapping this background opens the leaderboard for registered users or the change-name
        // dialog otherwise, through handleUserRegistration.
        imgUserNameRankBgd = (ImageView) findViewById(R.id.imgUserNameRankBgd);
        imgHighScore = (ImageView) findViewById(R.id.imgHighScore);
        // Hidden until highScoreAnimation fades it in, so the badge does not show for an ordinary
        // score.
        imgHighScore.setAlpha(0f);
        //Apply blur background image
        if (UIApplication.blurredBdgImage != null && !UIApplication.blurredBdgImage.isRecycled()) {
            // The shared blurred snapshot is used only if it exists and has not been recycled;
            // onStop recycles and clears it when this screen finishes.
            findViewById(R.id.rlGameCompletedRoot).setBackgroundDrawable(new BitmapDrawable(UIApplication.blurredBdgImage));
        }
        /*
        If a native ad is present from before, apply it to the view

         */
        nativeAdsPager = (NativeAdsPager) findViewById(R.id.nativeAdsPager);
        if (nativeAdsPager != null) {
            // Pager height is 30% of the screen height and width is four thirds of that; for
            // example a 1920 px screen gives 576 px high and 2304 / 3 = 768 px wide. The integer
            // division runs before Math.round, so the width is already truncated.
            int nativePagerHeight = Math.round(UtilityManager.getInstance(this).getScreenHeight() * 0.3f);
            int nativePagerWidth = Math.round((nativePagerHeight * 4) / 3);
            RelativeLayout.LayoutParams rlNativeAdsPagerParams = new RelativeLayout.LayoutParams(nativePagerWidth, nativePagerHeight);
            rlNativeAdsPagerParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            nativeAdsPager.setLayoutParams(rlNativeAdsPagerParams);
            nativeAdsPager.setup(NativeAdsPager.NativeAdsLinkType.HORIZONTAL, NativeAdsPager.ScrollDirection.HORIZONTAL,0);
            // Refreshes only when a non-empty ad list already exists; later lists arrive through
            // nativeAvaiableForActionID.
            if (nativeAds != null && nativeAds.size() > 0) {
                //noinspection unchecked
                nativeAdsPager.refreshNativeAds(activity, nativeAds);
            }
        }
        //Apply the correct score value
        txtScore.setText("" + currentScore);
        //Apply the correct color set to this activity
        finishScoreColor = Color.parseColor("#"+Settings.getInstance().getValue("finishScoreColor"));
        // Each Settings value must be a hex colour without the leading '#', which is prepended
        // here; Color.parseColor throws IllegalArgumentException for text it cannot parse.
        finishUserNameColor = Color.parseColor("#"+Settings.getInstance().getValue("finishUserNameColor"));
        finishPlaceColor = Color.parseColor("#"+Settings.getInstance().getValue("finishPlaceColor"));
        finishLoaderColor = Color.parseColor("#"+Settings.getInstance().getValue("finishLoaderColor"));
        ((RotateDrawable)spinner.getIndeterminateDrawable()).setColorFilter(finishLoaderColor, PorterDuff.Mode.SRC_IN);
        txtScore.setTextColor(finishScoreColor);
        txtPlace.setTextColor(finishPlaceColor);
        txtUserName.setTextColor(finishUserNameColor);
        imgUserNameRankBgd.setOnClickListener(this);
        //If we don't have interstitial for this activity
        if (!CMSMain.isADreadyForActionID(this, getString(R.string.cms_finish))) {
            // With no finish interstitial ready the rate dialog appears right away; otherwise
            // fullScreenADclosedForActionID shows it after the ad closes.
            showRateDialog();
        }
        //If the user scored any points and beat the high score
        if (currentScore > 0 && currentScore > UtilityManager.getInstance(this).getPref().getInt(Constants.USER_HIGH_SCORE, 0)) {
            // A score of 0 never counts, and a tie does not either because the comparison is
            // strict; for example a stored 1500 and a score of 1500 leave isHighScore false and
            // the preference unchanged.
            isHighScore = true;
            //Save the new highscore
            UtilityManager.getInstance(this).getPref().edit().putInt(Constants.USER_HIGH_SCORE, currentScore).apply();
            //Without an interstitial for this activity show the new highscore animation right away
            if (!CMSMain.isADreadyForActionID(this, getString(R.string.cms_finish))) {
                // Posted to the score holder's queue so the animation runs after layout, when the
                // holder's position and the badge size are known; in the interstitial case the
                // same animation waits for the ad to close.
                rlScoreHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        highScoreAnimation();
                    }
                });
            }else{
                //Show interstitial for this activity
                CMSMain.showInterstitialForActionID(this, getString(R.string.cms_finish));
            }
        }else{
            //Show interstitial for this activity
            CMSMain.showInterstitialForActionID(this, getString(R.string.cms_finish));
        }
        //If we are registered as a user
        if (UtilityManager.getInstance(this).getPref().getString(Constants.REGISTERED_USER, null) != null) {
            // Registered players see the spinner until onSubmitScoreFinish delivers their rank.
            spinner.setVisibility(View.VISIBLE);
        }else{
            //Show the place and username holders
            spinner.setVisibility(View.GONE);
            // Unregistered players get the guest label and a placeholder rank straight away, with
            // no loading state.
            txtUserName.setVisibility(View.VISIBLE);
            txtPlace.setVisibility(View.VISIBLE);
            txtUserName.setText(getString(R.string.guest));
            txtPlace.setText("????");
        }
        if (rlScoreHolder != null) {
            // On every global layout pass, when a new high score was set, keeps the badge
            // vertically centred on the score holder's top edge; the listener is never removed, so
            // later layouts re-apply the Y position. Example: holder top at 300 px and badge
            // height 120 px give Y = 240.
            rlScoreHolder.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        public void onGlobalLayout() {
                            if (isHighScore) {
                                int[] location = new int[2];
                                rlScoreHolder.getLocationOnScreen(location);
                                imgHighScore.setY(location[1] - imgHighScore.getHeight() / 2);
                            }
                        }
                    });
        }
      //In case ads have been already loaded before this activity
        if (nativeAdsPager != null) {
            // Rebalances the layout once the native pager has a real height, at least one ad and a
            // network: spacers drop to weight 0 while title, score and ads rows take 0.25, 0.28
            // and 0.3. The listener removes itself after the first such pass, so later layout
            // changes keep these weights.
            nativeAdsPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (CMSHelperFunctions.isNetworkAvailable(getApplicationContext()) && nativeAdsPager != null) {
                        if (nativeAdsPager.getHeight() > 0 && nativeAdsPager.getAdapter() != null && nativeAdsPager.getAdapter().getItemCount() > 0) {

                            LinearLayout.LayoutParams firstEmptyParams = (LinearLayout.LayoutParams) firstEmpty.getLayoutParams();
                            firstEmptyParams.weight = 0f;
                            LinearLayout.LayoutParams rlTitleParams = (LinearLayout.LayoutParams) rlTitleHolder.getLayoutParams();
                            rlTitleParams.weight = 0.25f;
                            LinearLayout.LayoutParams secondEmptyParams = (LinearLayout.LayoutParams) secondEmpty.getLayoutParams();
                            secondEmptyParams.weight = 0f;
                            LinearLayout.LayoutParams rlScoreRankParams = (LinearLayout.LayoutParams) rlScoreRankHolder.getLayoutParams();
                            rlScoreRankParams.weight = 0.28f;
                            LinearLayout.LayoutParams nativeAdsParams = (LinearLayout.LayoutParams) rlNativeAdsHolder.getLayoutParams();
                            nativeAdsParams.weight = 0.3f;
                            nativeAdsPager.removeOnLayoutChangeListener(this);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        // The pager is resumed before super.onResume and stopped after super.onStop, tying its
        // lifecycle to the activity's visibility.
        if (nativeAdsPager != null) {
            nativeAdsPager.resume();
        }
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (nativeAdsPager != null) {
            nativeAdsPager.stop();
        }
        // Cleanup runs only when the activity is really finishing, not on a plain stop: the
        // pending submission is cancelled, the isFinishing field is set for timer callbacks, and
        // the shared blurred bitmap is recycled and its static reference nulled so no other screen
        // draws a recycled bitmap.
        if (isFinishing()) {
            if (submitScoreTimer != null) {
                submitScoreTimer.cancel();
            }
            submitScoreTimer = null;
            isFinishing = true;
            if (UIApplication.blurredBdgImage != null) {
                if (!UIApplication.blurredBdgImage.isRecycled()) {
                    UIApplication.blurredBdgImage.recycle();
                }
                UIApplication.blurredBdgImage = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back press reports FINISH_RESULT_CODE, distinct from the new-game result sent by the
        // button.
        setResult(Constants.FINISH_RESULT_CODE);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive this activity.
        if (networkChangesReceiver != null) {
            unregisterReceiver(networkChangesReceiver);
        }
        // Clears the static listener only if a newer instance has not already replaced it.
        if (LeaderBoardActivity.onUserNameChangedListener == this) {
            LeaderBoardActivity.onUserNameChangedListener = null;
        }
    }

    @Override
    public void bannerAvaiableForActionID(String actionId) {
        // Only the banner action id is handled; the holder is emptied before adding, so repeated
        // callbacks do not stack banners.
        if (actionId.equalsIgnoreCase(getString(R.string.cms_banner))) {
            ViewGroup bannerView = CMSMain.bannerViewForActionID(this, actionId);
            if (bannerView != null && rlAdViewHolder != null) {
                rlAdViewHolder.setVisibility(View.VISIBLE);
                rlAdViewHolder.removeAllViews();
                rlAdViewHolder.addView(bannerView);
            }
        }
    }

    @Override
    public void bannerUnavaibleForActionID(String actionId) {
        super.bannerUnavaibleForActionID(actionId);
        if (rlAdViewHolder != null) {
            rlAdViewHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void nativeAvaiableForActionID(String actionId) {
        // The pager receives a shallow clone, so its list is separate from nativeAds while the
        // CMSAd objects themselves are shared.
        if (actionId.equalsIgnoreCase(getString(R.string.cms_native)) && nativeAdsPager != null) {
            nativeAds = CMSMain.getNativeAdsForActionID(this, actionId);
            //noinspection unchecked
            nativeAdsPager.refreshNativeAds(this, (ArrayList<CMSAd>) nativeAds.clone());
        }
    }

    @Override
    public void fullScreenADdisplayedForActionID(String actionId) {
        // Tells the pager a full-screen ad opened; the close is forwarded in
        // fullScreenADclosedForActionID.
        if (nativeAdsPager != null) {
            nativeAdsPager.fullScreenADdisplayedForActionID();
        }
    }

    @Override
    public void fullScreenADclosedForActionID(String actionId) {
        super.fullScreenADclosedForActionID(actionId);
        if (nativeAdsPager != null) {
            nativeAdsPager.fullScreenADclosedForActionID();
        }
        // Continues the flow begun in onCreate for the finish interstitial: with a new high score
        // the badge animation starts 500 ms after the ad closes and the rate dialog 600 ms after
        // that, about 1.1 s in total, skipped if the activity is finishing by then; without one
        // the rate dialog shows at once. Other action ids only reach the pager.
        if (actionId.equalsIgnoreCase(getString(R.string.cms_finish))) {
            if (isHighScore) {
                CountDownTimer showHighScoreAnimationTimer = new CountDownTimer(500, 100) {
                    public void onTick(long millisUntilFinished) {

                    }
                    public void onFinish() {
                        //Player have a new highscore
                        highScoreAnimation();
                        CountDownTimer showReaterScreenTimer = new CountDownTimer(600, 100) {
                            public void onTick(long millisUntilFinished) {
                            }
                            public void onFinish() {
                                if (!isFinishing()) {
                                    showRateDialog();
                                }
                            }

                        }.start();
                    }

                }.start();
            } else {
                showRateDialog();
            }
        }
    }

    /**
     * Builds a RaterDialog over the app's shared preferences and the feedback mail string and
     * shows it; called from onCreate when no interstitial is ready, or after the finish
     * interstitial closes.
     */
    private void showRateDialog() {
        // show goole play rate dialog
        RaterDialog raterDialog = new RaterDialog(this, UtilityManager.getInstance(this).getPref(), 0, 20, 4, getString(R.string.feedbackMail));
        raterDialog.show();
    }


    /**
     * Plays the high-score sound, then places the badge and fades and shrinks it in. X is the
     * holder's right edge on screen minus three quarters of the badge width, so the badge
     * overhangs the corner, and Y centres it on the holder's top edge. Example: holder at x 40
     * with width 600 and badge width 200 gives X = 640 - 150 = 490.
     */
    void highScoreAnimation() {
        SoundManager.getInstance(this).playSounds(R.raw.the_end_highscore);
        int[] location = new int[2];
        rlScoreHolder.getLocationInWindow(location);
        int[] location2 = new int[2];
        rlScoreHolder.getLocationOnScreen(location2);
        location2[0] += rlScoreHolder.getWidth();
        imgHighScore.setX(location2[0] - Math.round((imgHighScore.getWidth()*3/4)));
        imgHighScore.setY(location2[1] - imgHighScore.getHeight() / 2);
        //Apply the animation for the image
        AnimatorSet set = new AnimatorSet();
        // Scale goes from 1.6 to 1 over 600 ms while alpha goes from 0 to 1 over 400 ms, so the
        // badge is fully opaque before it finishes shrinking.
        set.playTogether(
                ObjectAnimator.ofFloat(imgHighScore, "scaleX", 1.6f, 1f).setDuration(600),
                ObjectAnimator.ofFloat(imgHighScore, "scaleY", 1.6f, 1f).setDuration(600),
                ObjectAnimator.ofFloat(imgHighScore, "alpha", 0f, 1f).setDuration(400)
        );
        set.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgUserNameRankBgd:
                SoundManager.getInstance(this).playSounds(R.raw.tap);
                handleUserRegistration();
                break;
            case R.id.btnNewGame:
                SoundManager.getInstance(this).playSounds(R.raw.tap);
                // Returns NEW_GAME_RESULT_CODE rather than the back-press result, then finishes
                // with a right-to-left slide transition.
                setResult(Constants.NEW_GAME_RESULT_CODE);
                finish();
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
                break;
        }
    }


    /**
     * Handles the guest registration result. With no stored REGISTERED_USER, a pending typed name
     * is applied through changeUserName, whose callback stores it and fetches the rank; with no
     * pending name nothing further happens and the guest placeholder stays. With a stored name, an
     * empty pending name or one equal to it ignoring case goes straight to fetchUserData, and a
     * different one is renamed first. On failure the spinner stays visible for a registered user
     * whose name is not yet shown.
     */
    @Override
    public void onRegisterFinish(boolean registerSuccess) {
        //If the user register have been successfully completed
        if (registerSuccess) {
            //If the user is not registered yet
            if (UtilityManager.getInstance(this).getPref().getString(Constants.REGISTERED_USER, null) == null) {
                //Apply the user name entered before the registration
                if (wbgcWorker != null && !wbgcWorker.getUserName().equalsIgnoreCase("") && userName != null && !userName.equalsIgnoreCase("")) {
                    wbgcWorker.changeUserName(userName);
                }
            } else
            {
                if ((userName == null || userName.equalsIgnoreCase(""))
                        || UtilityManager.getInstance(this).getPref().getString(Constants.REGISTERED_USER, null).equalsIgnoreCase(userName)) {
                    fetchUserData();
                } else if (wbgcWorker != null && !wbgcWorker.getUserName().equalsIgnoreCase("")) {
                    wbgcWorker.changeUserName(userName);
                }
            }
        }else if (UtilityManager.getInstance(this).getPref().getString(Constants.REGISTERED_USER, null) != null && txtUserName != null && txtUserName.getVisibility() != View.VISIBLE) {
            spinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a network only a toast appears. Registered users go to the leaderboard; others get
     * the change-name dialog, created once, reused, and shown only if not already showing.
     */
    private void handleUserRegistration() {
        if (CMSHelperFunctions.isNetworkAvailable(this)) {
            if (UtilityManager.getInstance(this).getPref().getString(Constants.REGISTERED_USER, null) != null) {
                startActivity(new Intent(this, LeaderBoardActivity.class));
            } else {
                if (changeNameDialog == null) {
                    changeNameDialog = new ChangeNameDialog(this);
                }
                if (changeNameDialog != null && !changeNameDialog.isShowing()) {
                    changeNameDialog.show();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.loadingLeaderboardNoInternet), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Submits a score for ranking only when the stored high score is nonzero. After a new high
     * score the current score, equal to the value just saved, is sent at once; otherwise the
     * stored high score is sent after a 2.5 s timer. It is reached only from worker callbacks, so
     * wbgcWorker is already set, and the rank comes back through onSubmitScoreFinish.
     */
    private void fetchUserData() {
        if (UtilityManager.getInstance(this).getPref().getInt(Constants.USER_HIGH_SCORE, 0) != 0) {
            if (isHighScore) {
                //Submit score with rank
                wbgcWorker.submitScoreWithRank(getString(R.string.disciplineID), String.valueOf(currentScore),false, getString(R.string.identityId));
            } else {
                submitScoreTimer = new CountDownTimer(2500, 100) {
                    public void onTick(long millisUntilFinished) {

                    }
                    public void onFinish() {
                        // Checks the field set in onStop, so nothing is sent once the activity has
                        // started finishing.
                        if (!isFinishing) {
                            //Submit score with rank
                            wbgcWorker.submitScoreWithRank(getString(R.string.disciplineID), String.valueOf(UtilityManager.getInstance(GameCompletedActivity.this).getPref().getInt(Constants.USER_HIGH_SCORE, 0)),false, getString(R.string.identityId));
                        }
                    }

                }.start();
            }
        }
    }

    @Override
    public void onGetScoreFinish(boolean getScoreSuccessfull, ArrayList<WBGCUser> scores) {
        //Nothing
    }

    /**
     * On success replaces the spinner with the stored user name and the returned rank text; a
     * failed submission leaves the rank area as it is.
     */
    @Override
    public void onSubmitScoreFinish(boolean submitScoreSuccessfull, String rank) {
        if (submitScoreSuccessfull && wbgcWorker != null) {
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            txtUserName.setVisibility(View.VISIBLE);
            txtPlace.setVisibility(View.VISIBLE);
            txtUserName.setText(UtilityManager.getInstance(GameCompletedActivity.this).getPref().getString(Constants.REGISTERED_USER, null));
            txtPlace.setText(rank);
        }
    }

    /**
     * A successful rename stores the worker's current user name as REGISTERED_USER, which marks
     * the player registered for later screens, then submits for rank. On failure the spinner shows
     * when a network exists, else a no-internet toast.
     */
    @Override
    public void onChangeUsernameFinish(boolean changeNameSuccessfull) {
        if (changeNameSuccessfull) {
            UtilityManager.getInstance(this).getPref().edit().putString(Constants.REGISTERED_USER, wbgcWorker.getUserName()).apply();
            fetchUserData();
        } else {
            if (CMSHelperFunctions.isNetworkAvailable(this)) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, getString(R.string.loadingLeaderboardNoInternet), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onUserNameChangeCancelled() {
        //Nothing
    }

    /**
     *
     * @param newName - The newly entered user name
     */
    @Override
    public void onUserNameChanged(String newName) {
        // Applies a name typed in the dialog. The rank area switches to the spinner first unless
        // the activity is finishing. If the worker already has a user it is renamed directly;
        // otherwise the name waits in userName while a guest registration runs, and
        // onRegisterFinish applies it. With no worker yet, which means no connected broadcast has
        // arrived, an error toast is shown instead.
        if (CMSHelperFunctions.isNetworkAvailable(this)) {
            if (wbgcWorker != null) {
                if (!isFinishing() && spinner != null) {
                    //Show the spinner
                    txtUserName.setVisibility(View.INVISIBLE);
                    txtPlace.setVisibility(View.INVISIBLE);
                    spinner.setVisibility(View.VISIBLE);
                }
                if (!wbgcWorker.getUserName().equalsIgnoreCase("")) {
                    wbgcWorker.changeUserName(newName);
                } else {
                    userName = newName;
                    //Register the user by the webelinx game center
                    wbgcWorker.registerGuest(getString(R.string.identityId));
                }
            } else {
                Toast.makeText(this, getString(R.string.changeUserNameError), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.loadingLeaderboardNoInternet), Toast.LENGTH_SHORT).show();
        }
    }
}
