/*
 * Shows a popup shop whose vertical list holds one reward-video row followed by eight skin rows,
 * drawn over an optional background bitmap passed in by the caller. The constructor picks a skin
 * row height from the screen size, and the nested adapter's skin holders apply it. Picking a skin
 * saves its row index to preferences and redraws the list. After half a second it applies a
 * matching Skin to the given Board and closes. The video row asks CMSMain whether a rewarded video
 * is ready, then either shows it and closes or shows a toast. The dialog owns the background
 * bitmap and recycles it on dismiss.
 */
package com.elrovio.customComponents;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.elrovio.Constants;
import com.elrovio.R;
import com.elrovio.helpers.Settings;
import com.elrovio.helpers.SoundManager;
import com.elrovio.helpers.UtilityManager;
import com.elrovio.models.Skin;

import me.grantland.widget.AutofitTextView;

public class ShopDialog extends CustomPopupDialog implements View.OnClickListener {
    ImageView btnClose;
    RecyclerView rvContent;
    double displayInches = 0.0;
    /**
     * Pixel height for every skin row, fixed once in the constructor and read by each
     * ShopSkinItem.
     */
    int shopSkinItemHeight = 0;
    Activity activity;
    /**
     * Stays null when the caller passes null; dismiss recycles it and clears this reference.
     */
    Bitmap backgroundBitmap;
    Board mBoard;

    public ShopDialog(Activity activity, Board board, Bitmap backgroundBitmap) {
        super(activity);
        this.activity = activity;
        if (backgroundBitmap != null)
            this.backgroundBitmap = backgroundBitmap;
        mBoard = board;
        displayInches = UtilityManager.getInstance(getContext()).getScreenInches();
        // Three screen-size bands set the row height. Below 6 inches it is 35 dp, or 40 dp when
        // getScreenHeight is at least 1280. From 6 up to 9 inches it is 60 dp, and from 9 inches
        // up it is 80 dp. For example, a 5.5 inch screen with height 1920 gets 40 dp, converted to
        // pixels.
        if (displayInches < 6)
            shopSkinItemHeight = UtilityManager.getInstance(getContext()).convertDipToPixels(UtilityManager.getInstance(getContext()).getScreenHeight() >= 1280 ? 40 : 35, getContext());
        else if (displayInches >= 6 && displayInches < 9)
            shopSkinItemHeight = UtilityManager.getInstance(getContext()).convertDipToPixels(60, getContext());
        else
            shopSkinItemHeight = UtilityManager.getInstance(getContext()).convertDipToPixels(80, getContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_dialog_layout);

        btnClose = (ImageView) findViewById(R.id.btnClose);
        rvContent = (RecyclerView) findViewById(R.id.rvContent);
        // Adds 5 dp of vertical spacing between rows.
        rvContent.addItemDecoration(new VerticalSpaceItemDecoration(UtilityManager.getInstance(getContext()).convertDipToPixels(5, getContext())));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        rvContent.setLayoutManager(linearLayoutManager);
        // The list's own bounds don't depend on its contents, so adapter changes such as the
        // notifyDataSetChanged after a skin pick don't resize it.
        rvContent.setHasFixedSize(true);
        rvContent.setAdapter(new ShopRecyclerAdapter(activity));

        // Skipped when the bitmap is already recycled, since drawing a recycled bitmap throws.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled())
            findViewById(R.id.rlShopRoot).setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));

        btnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnClose) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The window is dismissed first, and only then is the bitmap that backs its root
        // background recycled.
        if (backgroundBitmap != null) {
            if (!backgroundBitmap.isRecycled())
                backgroundBitmap.recycle();
            // Clearing the field makes a second dismiss skip the recycle.
            backgroundBitmap = null;
        }
    }

    class ShopRecyclerAdapter extends RecyclerView.Adapter<ShopRecyclerAdapter.ItemHolder> {
        Activity activity;
        LayoutInflater layoutInflater;
        int userRankTxtColor, userNameTxtColor, userScoreTxtColor, currentUserTxtColor, currentRankTxtColor, currentScoreTxtColor;
        int itemHeight;
        int currentSelectedSkin;

        public ShopRecyclerAdapter(Activity activity) {
            this.activity = activity;
            layoutInflater = LayoutInflater.from(activity);

            userNameTxtColor = Color.parseColor("#" + Settings.getInstance().getValue("leaderboardCellNameColor"));
            userRankTxtColor = Color.parseColor("#" + Settings.getInstance().getValue("leaderboardCellPlaceColor"));
            userScoreTxtColor = Color.parseColor("#" + Settings.getInstance().getValue("leaderboardCellScoreColor"));

            currentUserTxtColor = Color.parseColor("#" + Settings.getInstance().getValue("leaderboardCurrentUserNameColor"));
            currentRankTxtColor = Color.parseColor("#" + Settings.getInstance().getValue("leaderboardCurrentUserPlaceColor"));
            currentScoreTxtColor = Color.parseColor("#" + Settings.getInstance().getValue("leaderboardCurrentUserScoreColor"));

            // Base row height is 7.2% of screen height. For example, 0.72 × 1920 / 10 = 138.24,
            // which rounds to 138, and the video row then uses 1.3 × 138.
            itemHeight = Math.round(0.72f * UtilityManager.getInstance(activity).getScreenHeight() / 10f);
            // The saved selection is a row position; it defaults to 1, the first skin row, when
            // nothing has been saved.
            currentSelectedSkin = UtilityManager.getInstance(getContext()).getPref().getInt(Constants.CURRENT_SELECTED_SKIN, 1);
        }

        @Override
        public ShopRecyclerAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType comes from getItemViewType, so only position 0 inflates the video layout.
            return viewType == Constants.SHOP_ITEM_SKIN ? new ShopSkinItem(layoutInflater.inflate(R.layout.shop_skin_item, parent, false)) :
                    new ShopVideoItem(layoutInflater.inflate(R.layout.shop_video_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, final int position) {
            // Relies on getItemViewType mapping position 0 to the video type, so each cast matches
            // the holder that onCreateViewHolder built.
            if (position > 0) {
                final ShopSkinItem shopSkinItem = (ShopSkinItem) holder;
                // The background drawable is found by the name skin_inapp_ plus the position, so
                // rows 1 to 8 need drawables skin_inapp_1 through skin_inapp_8. getIdentifier
                // returns 0 when a name is not found.
                shopSkinItem.llShopSkinHolder.setBackgroundResource(getContext().getResources().getIdentifier("skin_inapp_" + position, "drawable", getContext().getPackageName()));
                // Only the row equal to the stored selection shows the selected icon.
                shopSkinItem.btnSelect.setImageResource(currentSelectedSkin == position ? R.drawable.selected_skin : R.drawable.select_skin);

                shopSkinItem.rlShopSkinHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CMSMain.showInterstitialForActionID(getContext(), getContext().getString(R.string.cms_change_skin));
                        SoundManager.getInstance(getContext()).playSounds(R.raw.tap);
                        // The captured final position serves as the selection index, the
                        // preference value and the Skin argument.
                        currentSelectedSkin = position;
                        UtilityManager.getInstance(getContext()).getPref().edit().putInt(Constants.CURRENT_SELECTED_SKIN, currentSelectedSkin).apply();
                        // Rebinds every row, so the previously selected row switches back to the
                        // unselected icon.
                        notifyDataSetChanged();

                        // short delay so the new selection is visible before the dialog closes
                        (new CountDownTimer(500, 100) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                // The board is changed and the dialog closed only when a Board was
                                // passed. Otherwise the new selection is saved but the dialog
                                // stays open.
                                if (mBoard != null) {
                                    Skin skin = new Skin(position);
                                    mBoard.setBoardSkin(skin);
                                    dismiss();
                                }
                            }
                        }).start();
                    }
                });
            } else {
                ShopVideoItem shopVideoItem = (ShopVideoItem) holder;
                shopVideoItem.rlShopVideoHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.getInstance(getContext()).playSounds(R.raw.tap);
                        // Closes only after the video is shown. When no video is ready it shows a
                        // toast and the dialog stays open.
                        if (CMSMain.isADreadyForActionID(activity, getContext().getString(R.string.cms_video))) {
                            CMSMain.showVideoRewardlForActionID(activity, getContext().getString(R.string.cms_video));
                            dismiss();
                        } else
                            Toast.makeText(activity, getContext().getString(R.string.shopDialogWatchVideoError), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        // the first row is the reward video, all others are skins
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? Constants.SHOP_ITEM_WATCH_VIDEO : Constants.SHOP_ITEM_SKIN;
        }

        @Override
        public int getItemCount() {
            // Nine rows in all: position 0 is the video row and positions 1 to 8 are skins.
            return 9;
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            public ItemHolder(View itemView) {
                super(itemView);
            }
        }

        class ShopVideoItem extends ItemHolder {
            RelativeLayout rlShopVideoHolder;
            LinearLayout llShopVideoHolder;
            AutofitTextView txtWatchVideo;

            public ShopVideoItem(View itemView) {
                super(itemView);
                rlShopVideoHolder = (RelativeLayout) itemView.findViewById(R.id.rlShopVideoHolder);
                llShopVideoHolder = (LinearLayout) itemView.findViewById(R.id.llShopVideoHolder);
                txtWatchVideo = (AutofitTextView) itemView.findViewById(R.id.txtWatchVideo);

                // Joins the two message strings with " 1 " and the platform line separator, so the
                // text spans two lines.
                txtWatchVideo.setText(getContext().getString(R.string.shopDialogWatchVideoMsg1) + " 1 " + System.getProperty("line.separator") + getContext().getString(R.string.shopDialogWatchVideoMsg2));
                txtWatchVideo.setTextColor(Color.parseColor("#" + Settings.getInstance().getValue("leaderboardCellNameColor")));
                // The video row is 1.3 times the base height, for example round(138 × 1.3) = 179
                // px.
                rlShopVideoHolder.getLayoutParams().height = Math.round(itemHeight * 1.3f);
            }
        }

        class ShopSkinItem extends ItemHolder {
            RelativeLayout rlShopSkinHolder;
            LinearLayout llShopSkinHolder;
            ImageView btnSelect;

            public ShopSkinItem(View itemView) {
                super(itemView);
                rlShopSkinHolder = (RelativeLayout) itemView.findViewById(R.id.rlShopSkinHolder);
                llShopSkinHolder = (LinearLayout) itemView.findViewById(R.id.llShopSkinHolder);
                btnSelect = (ImageView) itemView.findViewById(R.id.btnSelect);

                // Uses the band height chosen in the dialog's constructor rather than the
                // adapter's itemHeight.
                rlShopSkinHolder.getLayoutParams().height = shopSkinItemHeight;
            }
        }
    }
}
