/*
 * Shows an online leaderboard fetched through an EllaVia worker, with a loading dialog up and the
 * board hidden until data arrives. onCreate registers a guest, and onRegisterFinish either fetches
 * scores, when a user name is already stored in preferences, or opens the change-name dialog. The
 * dialog reports through onUserNameChanged, which asks the worker to rename;
 * onChangeUsernameFinish then stores the name and fetches scores. onGetScoreFinish pads the result
 * with spacer rows, binds the recycler adapter and, after a short delay, scrolls toward the local
 * user's row. A failed step shows a toast and finishes the activity, and the shared cancel flag
 * stops late callbacks from acting once the user has backed out.
 */
package com.elrovio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.elrovio.customComponents.ChangeNameDialog;
import com.elrovio.customComponents.IOnUserNameChanged;
import com.elrovio.customComponents.SmoothScrollLinearLayoutManager;
import com.elrovio.helpers.Settings;
import com.elrovio.helpers.SoundManager;
import com.elrovio.helpers.UtilityManager;
import com.ellavia.EllaVia;
import com.ellavia.models.WBGCUser;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class LeaderBoardActivity extends CMSActivity implements EllaVia.EllaViaInterface, View.OnClickListener, IOnUserNameChanged{

	/**
	 * Shown while a worker request runs; cancelling it with the back key closes the whole
	 * activity.
	 */
	ProgressDialog loading;
	/**
	 * Set only by the loading dialog's cancel listener; the score, submit and rename callbacks do
	 * nothing once it is true, so a late reply neither rebuilds the list nor shows a toast.
	 */
	boolean loadingDialogIsCancelled = false;
	
	EllaVia wbgcWorker;
	WBGCUser localUser; //holder for local user
	ArrayList<WBGCUser> localArrayList; //holderfor filtered highscores
	
	ImageView btnChangeName, btnClose;

	RecyclerView rvContent;

	RelativeLayout rlLeaderBoardHolder;
	
	//holder for change name dialog
	ChangeNameDialog changeNameDialog;
	
	/**
	 * Static, so it can be set before the activity starts; the rename and cancel events from the
	 * dialog are forwarded to it when it is non-null.
	 */
	static public IOnUserNameChanged onUserNameChangedListener; //lissten for changes from outside
	
	RelativeLayout rlItemsHolder;
	/**
	 * Holds the offset last passed to smoothScrollToPosition; a later fetch that computes the same
	 * offset jumps there without animation.
	 */
	int lastUserPositionInList = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leaderboard);
		
		loading = new ProgressDialog(this);		
		loading.setMessage(getString(R.string.txtLoading));
		
		btnChangeName = (ImageView) findViewById(R.id.btnChangeName);	
		rvContent  = (RecyclerView) findViewById(R.id.rvContent);
		rlLeaderBoardHolder = (RelativeLayout) findViewById(R.id.rlLeaderBoardHolder);
		rlItemsHolder = (RelativeLayout) findViewById(R.id.rlItemsHolder);
		btnClose = (ImageView) findViewById(R.id.btnClose);
		
		// The listener is set before registerGuest so the registration reply reaches
		// onRegisterFinish.
		wbgcWorker = new EllaVia(this);
		wbgcWorker.setListener(this);
		
		wbgcWorker.registerGuest(getString(R.string.identityId));
		
		// The board stays invisible until onGetScoreFinish has bound the scores.
		if(!isFinishing()){
			loading.show();
			rlLeaderBoardHolder.setVisibility(View.INVISIBLE);
		}
		
		
		
		
		//apply blured bckgrnd
		if(UIApplication.blurredBdgImage != null && !UIApplication.blurredBdgImage.isRecycled()){
			// A recycled bitmap cannot be drawn, so the blurred background is applied only when it
			// exists and is still live.
			findViewById(R.id.rlLeaderBordRoot).setBackgroundDrawable(new BitmapDrawable(UIApplication.blurredBdgImage));
		}
		
		//add listeners
		btnChangeName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadChangeNameDialog();
			}
		});
		
		// Outside touches are ignored; only the back key cancels, which triggers the listener
		// below.
		loading.setCanceledOnTouchOutside(false);
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				loadingDialogIsCancelled = true;
				LeaderBoardActivity.this.finish();
			}
		});
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.popup);
				LeaderBoardActivity.this.finish();
			}
		});
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The pop sound plays only when a user name is already stored.
		String userName = UtilityManager.getInstance(this).getPref().getString(Constants.REGISTERED_USER,null);
		if(userName != null){
			SoundManager.getInstance(this).playSounds(R.raw.popup);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Same rule as onStart: sound only for a user who already has a stored name.
		super.onBackPressed();
		//play sound
		String userName = UtilityManager.getInstance(this).getPref().getString(Constants.REGISTERED_USER,null);
		if(userName != null){
			SoundManager.getInstance(this).playSounds(R.raw.popup);
		}
	}
	
	
	private void loadChangeNameDialog(){
		// The loading dialog is hidden first so the name dialog is not left under it; the name
		// dialog is built once, reused, and not shown again while already up.
		if(loading != null && loading.isShowing()) loading.dismiss();
		
		if(changeNameDialog == null)
			changeNameDialog = new ChangeNameDialog(this);
		
		if(changeNameDialog != null && !changeNameDialog.isShowing())
			changeNameDialog.show();
	}
	@Override
	public void onClick(View v) {
	}
	
	
	
	/**
	 * Binds each list entry to a row: null entries are invisible spacers, a rank of "-2" becomes a
	 * dots row with no texts, and the local user's row is drawn green with its own text colours.
	 */
	class LeaderBoardRecyclerAdapter extends RecyclerView.Adapter<LeaderBoardRecyclerAdapter.ItemHolder>{

		Activity activity;
		LayoutInflater layoutInflater;
		ArrayList<WBGCUser> listOfItems;
		
		int userNameTxtColor;
		int userRankTxtColor;
		int userScoreTxtColor;
		
		int currentUserTxtColor;
		int currentRankTxtColor;
		int currentScoreTxtColor;
		 
		/**
		 * Sized so ten rows fill 72% of the screen height.
		 */
		int itemHeight; //set dynamicaly height according to screen resolution
		
		public LeaderBoardRecyclerAdapter(Activity activity, ArrayList<WBGCUser> listOfItems) {
			super();
			this.activity = activity;
			this.layoutInflater = LayoutInflater.from(this.activity);
			this.listOfItems = listOfItems;
			
			//preinit the color values
			//settings hold hex color values without the leading #
			userNameTxtColor = Color.parseColor("#"+Settings.getInstance().getValue("leaderboardCellNameColor"));
			userRankTxtColor = Color.parseColor("#"+Settings.getInstance().getValue("leaderboardCellPlaceColor"));
			userScoreTxtColor = Color.parseColor("#"+Settings.getInstance().getValue("leaderboardCellScoreColor"));
			currentUserTxtColor = Color.parseColor("#"+Settings.getInstance().getValue("leaderboardCurrentUserNameColor"));
			currentRankTxtColor = Color.parseColor("#"+Settings.getInstance().getValue("leaderboardCurrentUserPlaceColor"));
			currentScoreTxtColor = Color.parseColor("#"+Settings.getInstance().getValue("leaderboardCurrentUserScoreColor"));
			
			// For a screen 1920 px high: 0.72 × 1920 = 1382.4, / 10 = 138.24, rounded to 138 px
			// per row.
			itemHeight = Math.round((0.72f * UtilityManager.getInstance(activity).getScreenHeight()) / 10f);
		}
		
		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemHolder(layoutInflater.inflate(R.layout.leaderboard_item_layout, parent, false));
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			final WBGCUser item = listOfItems.get(position);
			if(item != null){
				//make instance visible
				holder.rlLeaderBordItemRoot.setVisibility(View.VISIBLE);
				holder.rlLeaderBordItemRoot.setBackgroundResource(0);
				holder.rlLeaderBordItemRoot.getLayoutParams().height = itemHeight;
				holder.imgLeaderBoardDots.setVisibility(View.INVISIBLE);
				holder.txtUserName.setVisibility(View.VISIBLE);
				holder.txtUserPosition.setVisibility(View.VISIBLE);
				holder.txtUserScore.setVisibility(View.VISIBLE);
				
				// getRank must not return null here. A rank of "-2" is drawn at double height with
				// only the dots image; any other rank gets a normal score tab.
				if(!item.getRank().equalsIgnoreCase("-2")){
					holder.rlLeaderBordItemRoot.setBackgroundResource(R.drawable.leaderboard_tab);
					holder.txtUserName.setText(item.getName());
					holder.txtUserPosition.setText(item.getRank());
					holder.txtUserScore.setText(item.getScore());
				
					//reset colors each time since views are recycled
					holder.txtUserPosition.setTextColor(userRankTxtColor);
					holder.txtUserName.setTextColor(userNameTxtColor);
					holder.txtUserScore.setTextColor(userScoreTxtColor);
					
					
					
					
					// The local user's colours and green tab override the defaults set just above.
					if(item.isLocalUser()){
						holder.rlLeaderBordItemRoot.setBackgroundResource(R.drawable.leaderboard_tab_green);
						holder.txtUserPosition.setTextColor(currentRankTxtColor);
						holder.txtUserName.setTextColor(currentUserTxtColor);
						holder.txtUserScore.setTextColor(currentScoreTxtColor);
					}
				}else{
					holder.rlLeaderBordItemRoot.setBackgroundResource(0);
					holder.rlLeaderBordItemRoot.getLayoutParams().height = itemHeight * 2;
					holder.imgLeaderBoardDots.setVisibility(View.VISIBLE);
					holder.txtUserName.setVisibility(View.INVISIBLE);
					holder.txtUserPosition.setVisibility(View.INVISIBLE);
					holder.txtUserScore.setVisibility(View.INVISIBLE);
				}
			}else{
				//hide the placeholder cell
				holder.rlLeaderBordItemRoot.setVisibility(View.INVISIBLE);
				// The leading spacer at index 0 is half a row high, any other spacer a full row;
				// with 138 px rows the top gap is 69 px.
				if(position == 0){
					holder.rlLeaderBordItemRoot.getLayoutParams().height = itemHeight/2;
				}else{
					holder.rlLeaderBordItemRoot.getLayoutParams().height = itemHeight;
				}
			}
		}

		@Override
		public int getItemCount() {
			return listOfItems.size();
		}
		
		class ItemHolder extends RecyclerView.ViewHolder{

			AutofitTextView txtUserPosition, txtUserName, txtUserScore;
			RelativeLayout rlLeaderBordItemRoot;
			ImageView imgLeaderBoardDots;
			
			public ItemHolder(View itemView) {
				super(itemView);
				txtUserPosition = (AutofitTextView) itemView.findViewById(R.id.txtUserPosition);
				txtUserName = (AutofitTextView) itemView.findViewById(R.id.txtUserName);
				txtUserScore = (AutofitTextView) itemView.findViewById(R.id.txtScore);

				rlLeaderBordItemRoot = (RelativeLayout) itemView.findViewById(R.id.rlLeaderBordItemRoot);
				imgLeaderBoardDots = (ImageView) itemView.findViewById(R.id.imgLeaderBoardDots);
				
				// Initial height only; onBindViewHolder sets the height again on every bind.
				rlLeaderBordItemRoot.getLayoutParams().height = itemHeight;
			}
			
		}
	}
	
	
	
	//--------------------------------------helpers for registration-----------------------------
	private void getLeaderboardScore(){
		// Asks for all-time scores of the configured discipline; the reply arrives in
		// onGetScoreFinish.
		if(this.wbgcWorker != null){
			this.wbgcWorker.getScore(getString(R.string.disciplineID), "alltime", getString(R.string.identityId), true);
		}
	}
		
	//-----------------------------webelinx delagates-------------------------------------
	@Override
	public void onRegisterFinish(boolean successfullyRegistered) {
			// Unlike the other callbacks, this one is not gated by the cancel flag.
			if(successfullyRegistered){
				//get user pref to see if already registered user name
				String userName = UtilityManager.getInstance(this).getPref().getString(Constants.REGISTERED_USER,null);
				// A stored name means the user has already chosen one, so scores load at once;
				// otherwise the name dialog comes first and scores load after the rename succeeds.
				if(userName != null){
					if(!isFinishing() && loading != null && !loading.isShowing())
						loading.show();
					//load scores
					getLeaderboardScore();
				}else if(!isFinishing()){
					loadChangeNameDialog();
				}
			}else{
				// Registration failure ends the screen with an error toast.
				if(loading != null && loading.isShowing()) loading.dismiss();
				Toast.makeText(this, getString(R.string.registerUserError),Toast.LENGTH_SHORT).show();
				finish();
			}
	}
	
	
	@Override
	public void onGetScoreFinish(boolean successfullyFetched, ArrayList<WBGCUser> resultList) {
		if(!loadingDialogIsCancelled){
			// An empty result is handled like a failed fetch.
			if(successfullyFetched && resultList != null && resultList.size() > 0){
				// The list is reused and cleared, so a second fetch, such as one after a rename,
				// replaces the rows instead of appending to them.
				if(localArrayList == null){
					localArrayList = new ArrayList<WBGCUser>();
				}else{
					localArrayList.clear();
				}
				
				localArrayList.addAll(resultList);
				//take out the local user entry at the head of the list
				if(localArrayList != null ){
					//try getting local user
					if(localArrayList.size() > 0 && localArrayList.get(0).isLocalUser()){
						localUser = localArrayList.remove(0);
					}
					//pad the list with empty rows at both ends
					localArrayList.add(0, null);
					localArrayList.add(null);


				}
				// A fresh layout manager and adapter are set on each successful fetch; the adapter
				// keeps a reference to localArrayList itself.
				final LinearLayoutManager linearLayoutManager = new SmoothScrollLinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL , false);
				rvContent.setLayoutManager(linearLayoutManager);
				rvContent.setHasFixedSize(true);
				rvContent.setAdapter(new LeaderBoardRecyclerAdapter(this, localArrayList));
				
				rlLeaderBoardHolder.setVisibility(View.VISIBLE);
				
				
				// The 500 ms timer, ticking every 100 ms with empty ticks, only delays the scroll
				// so rows are laid out before visible positions are read.
				new CountDownTimer(500, 100) {
					
					@Override
					public void onTick(long millisUntilFinished) {
					}
					
					@Override
					public void onFinish() {
						if(loading != null && loading.isShowing()) loading.dismiss();
						//scroll after a short delay so the list is laid out
						int scrollTo = getLocalUserPosition();
						if(scrollTo > 0 && linearLayoutManager != null){
							int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
							int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
							// Example: visible rows 0 to 8 give 8/2 + 0 = 4; with the local user
							// at index 20 the offset is 20 − 4 = 16.
							int middleIndex = Math.abs(lastVisiblePosition - firstVisiblePosition)/2 + firstVisiblePosition;
							
							//get difference and set it for smooth scroll
							int offsetIndex = (getLocalUserPosition() - middleIndex); 
							
							//smooth scroll only once -> scroll without animation from now on
							if(lastUserPositionInList != offsetIndex){
								rvContent.smoothScrollToPosition(offsetIndex);
								lastUserPositionInList = offsetIndex;
							}else{
								rvContent.scrollToPosition(offsetIndex);
							}
						}
					}
				}.start();
				
			}else{
				// The message depends on connectivity: the general loading error with a network,
				// the no-internet text without one.
				if(loading != null && loading.isShowing()) loading.dismiss();
				
				//check for local network
				boolean isLocalNetworkAvailable = CMSHelperFunctions.isNetworkAvailable(this);
				
				Toast.makeText(this, isLocalNetworkAvailable ? getString(R.string.loadingLeaderboardError) : getString(R.string.loadingLeaderboardNoInternet),Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	/**
	 * Linear scan that skips null spacers and returns the index of the first entry flagged as the
	 * local user, or -1 when there is none or the list has not been built.
	 */
	private int getLocalUserPosition(){
		int localUserPosition = -1;
		if(localArrayList != null){
			for (int i = 0; i < localArrayList.size(); i++) {
				if(localArrayList.get(i) != null && localArrayList.get(i).isLocalUser()){
					localUserPosition = i;
					break;
				}
			}
		}else{
			return -1;
		}
		return localUserPosition;
	}
	
	@Override
	public void onSubmitScoreFinish(boolean successfullySubmitted,String message) {
		if(!loadingDialogIsCancelled){
			if(successfullySubmitted && wbgcWorker != null){
				getLeaderboardScore();
			}else{
				if(loading != null && loading.isShowing()) loading.dismiss();
				
				boolean isLocalNetworkAvailable = CMSHelperFunctions.isNetworkAvailable(this);
				Toast.makeText(this, isLocalNetworkAvailable ? getString(R.string.loadingLeaderboardError) : getString(R.string.loadingLeaderboardNoInternet),Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	@Override
	public void onChangeUsernameFinish(boolean successfullyChanged) {
		// The worker's current name is stored under REGISTERED_USER, so later registrations skip
		// the name dialog and onStart and onBackPressed play the sound.
		if(!loadingDialogIsCancelled){
			if(successfullyChanged && wbgcWorker != null){
				//store the registered user name
				UtilityManager.getInstance(this).getPref().edit().putString(Constants.REGISTERED_USER,wbgcWorker.getUserName()).apply();
				
				if(!isFinishing() && loading != null && !loading.isShowing())
					loading.show();
				getLeaderboardScore();
			}else{
				if(loading != null && loading.isShowing()) loading.dismiss();
				
				boolean isLocalNetworkAvailable = CMSHelperFunctions.isNetworkAvailable(this);
				Toast.makeText(this, isLocalNetworkAvailable ? getString(R.string.loadingLeaderboardError) : getString(R.string.loadingLeaderboardNoInternet),Toast.LENGTH_SHORT).show();
				finish();
			}
			
		}
	}

	@Override
	public void onUserNameChanged(String newName) {
		// The outside listener is told of the new name before the worker's rename request is sent,
		// so it hears of it whatever the result turns out to be.
		if(onUserNameChangedListener != null) //notify other about changes
			onUserNameChangedListener.onUserNameChanged(newName);
		//change name
		if(this.wbgcWorker != null){
			if(!isFinishing() && loading != null && !loading.isShowing())
				loading.show();
			wbgcWorker.changeUserName(newName);
		}
	}

	@Override
	public void onUserNameChangeCancelled() {
		// With the name dialog dismissed no scores are requested, so the activity closes after
		// notifying the outside listener.
		if(onUserNameChangedListener != null) //notify other about changes
			onUserNameChangedListener.onUserNameChangeCancelled();
		//close this activity
		if(loading != null && loading.isShowing()) loading.dismiss();
		finish();
	}
}
