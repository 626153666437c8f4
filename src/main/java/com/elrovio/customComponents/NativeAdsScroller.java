package com.elrovio.customComponents;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.elrovio.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class NativeAdsScroller extends RelativeLayout
{
	//Fields
	private NativeAdsLinkType nativeAdsLinkType;
	private Activity activity;
	private ArrayList<CMSAd> nativeAds;
	private View viewForRegistration;
	private ProgressBar pbLoading;
	/**
	 * This field is static, so it is shared by every instance. Each constructor resets it, and the
	 * most recent setup call sets it for all instances, including those whose posted runnable has
	 * not run yet.
	 */
	static int registerViewForInteractionResourceID;
	private int nativeItemLayoutResourceID;
	private boolean preloadEnabled = false;
	private DisplayImageOptions options;
	private boolean nativeAdFirstPictureLoaded = false;
	private UILCache uilCache;
	private boolean isStopped = false;
	private boolean isInterstitialDisplayed = false;
	private boolean testEnabled = false;
	private String[] nativeAdsLinkTypesArray;
	private int nativeAdHolderHeight;
	private ScrollView mScrollView;
	private LinearLayout scrollHolder;
	private View nativeAdsScrollerView;
	private int visibleHeight;
	private int slideAnimationDuration = 4000;
	private ImageView imgNativeAd;
	private AutofitTextView txtNativeAdTitle;
	private AutofitTextView txtAdText;
	private RelativeLayout rlAdTextHolder;
	private String adText;
	private AutofitTextView txtNativeAdButtonTitle;
	private RelativeLayout rlMustViewHolder;
	private AnimatorSet scrollingAnimation;
	private int failedImagesInARow; // Images that failed one after another: at the count of ads, stop trying
	public enum NativeAdsLinkType
	{
		ICON, VERTICAL, HORIZONTAL, GIF, CUSTOM_CREATIVE1, CUSTOM_CREATIVE2;
	}

	public enum UILCache
	{
		DISABLE, MEMORY, INTERNAL_STORAGE;
	}

	public NativeAdsScroller(Context context)
	{
		super(context);
		setDefaults();
	}
	public NativeAdsScroller(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if(testEnabled)
		{
			setBackgroundColor(Color.GRAY);
		}

		setDefaults();
	}
	private void setDefaults()
	{
		if(testEnabled)
		{
			testEnabled = !CMSHelperFunctions.checkFromGooglePlay(getContext());
		}
		registerViewForInteractionResourceID = R.id.viewForRegistration;
		adText = "Ad";
	}
	public void setAdText(String text)
	{
		adText = text;
	}

	/**
	 * Setup with defaults
	 */
	public void setup()
	{
		// This passes the current layout id, which is 0 (the default layout) until a setup call
		// has set one.
		setup(UILCache.INTERNAL_STORAGE, NativeAdsLinkType.HORIZONTAL, 0, nativeItemLayoutResourceID, 0, true, 4000, Color.WHITE, Color.WHITE);
	}
	public void setup(int nativeAdTitleColor, int nativeAdTitleButtonColor)
	{
		setup(UILCache.INTERNAL_STORAGE, NativeAdsLinkType.HORIZONTAL, 0, 0, 0, true, 4000, nativeAdTitleColor, nativeAdTitleButtonColor);
	}
	public void setup(int registerViewForInteractionResourceID, int nativeAdTotalHeight, int nativeAdTitleColor, int nativeAdTitleButtonColor)
	{
		setup(UILCache.INTERNAL_STORAGE, NativeAdsLinkType.HORIZONTAL, registerViewForInteractionResourceID, nativeItemLayoutResourceID, nativeAdTotalHeight, true, 4000, nativeAdTitleColor, nativeAdTitleButtonColor);
	}
	public void setup(int registerViewForInteractionResourceID, int nativeAdTotalHeight, int oneSlideAnimationDuration)
	{
		setup(UILCache.INTERNAL_STORAGE, NativeAdsLinkType.HORIZONTAL, registerViewForInteractionResourceID, nativeItemLayoutResourceID, nativeAdTotalHeight, true, oneSlideAnimationDuration, Color.WHITE, Color.WHITE);
	}
	public void setup(int registerViewForInteractionResourceID, int nativeItemLayoutResourceID, int nativeAdTotalHeight, int oneSlideAnimationDuration, int nativeAdTitleColor, int nativeAdTitleButtonColor)
	{
		setup(UILCache.INTERNAL_STORAGE, NativeAdsLinkType.HORIZONTAL, registerViewForInteractionResourceID, nativeItemLayoutResourceID, nativeAdTotalHeight, true, oneSlideAnimationDuration, nativeAdTitleColor, nativeAdTitleButtonColor);
	}

	/**
	 *
	 * @param uilCache - option how to save native ad pictures on device [DISABLE means no caching, MEMORY means keep them in memory cache, INTERNAL_STORAGE means cache them on disk]
	 * @param nativeAdLinkType
	 * @param registerViewForInteractionResourceID - everything that is clickable on NativeAd GUI - must be registered as registerViewForInteractionResourceID, set it to 0 to use the default view
	 * @param nativeItemLayoutResourceID - custom native ad item layout id, 0 or less means the default layout
	 * @param nativeAdTotalHeight - 0 means that you will use 3xParent layout height, any other represents your value of native ad total slide height
	 * @param enablePreload - true means you will enable app engine to preload native ads (reduces threshold when switching views) and false means disabled (saves traffic)
	 * @param slideAnimationDuration - duration of slide animation, values up to 1000 fall back to 4000
	 * @param nativeAdTitleColor - color of native ad title label
	 * @param nativeAdTitleButtonColor - color of native ad button label
	 */
	public void setup(UILCache uilCache, NativeAdsLinkType nativeAdLinkType, int registerViewForInteractionResourceID, int nativeItemLayoutResourceID, final int nativeAdTotalHeight, final boolean enablePreload, int slideAnimationDuration, final int nativeAdTitleColor, final int nativeAdTitleButtonColor)
	{
		// Init universal loader
		if(!ImageLoader.getInstance().isInited())
		{
			// ImageLoader is a process-wide singleton, so only the first setup call configures it.
			// A later call with another UILCache still changes the per-image options below, but
			// not the disk cache set here.
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getContext());
			config.threadPriority(Thread.NORM_PRIORITY);
			config.denyCacheImageMultipleSizesInMemory(); 

			if(uilCache == UILCache.INTERNAL_STORAGE)
			{
				File cacheDir = StorageUtils.getCacheDirectory(getContext(), false);
				File reserveCacheDir = StorageUtils.getCacheDirectory(getContext());
				config.diskCache(new UnlimitedDiskCache(cacheDir, reserveCacheDir, DefaultConfigurationFactory.createFileNameGenerator()));
			}

			if(!CMSHelperFunctions.checkFromGooglePlay(getContext()))
			{
				config.writeDebugLogs(); // Remove for release app
			}

			// Initialize ImageLoader with configuration.
			ImageLoader.getInstance().init(config.build());
		}

		this.preloadEnabled = enablePreload;
		this.uilCache = uilCache;
		this.nativeAdsLinkType = nativeAdLinkType;
		NativeAdsScroller.registerViewForInteractionResourceID = (registerViewForInteractionResourceID == 0 ? R.id.viewForRegistration : registerViewForInteractionResourceID);
		this.nativeItemLayoutResourceID = (nativeItemLayoutResourceID <= 0 ? R.layout.native_ad_item : nativeItemLayoutResourceID);
		// Durations of 1000 or less become 4000. For example, 1000 gives 4000 and 1001 stays 1001.
		this.slideAnimationDuration   = (slideAnimationDuration <= 1000 ? 4000 : slideAnimationDuration);
		// The view stays hidden until showNativeAdsElements shows the first ad.
		this.setVisibility(View.INVISIBLE);

		// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. Disk and memory caching
		// follow the chosen UILCache, and DISABLE turns both off.
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.imageScaleType(preloadEnabled ? ImageScaleType.IN_SAMPLE_INT : ImageScaleType.EXACTLY) 
		.cacheOnDisk((uilCache == UILCache.INTERNAL_STORAGE)) 
		.cacheInMemory((uilCache == UILCache.MEMORY)) 
		.build();

		// Now when layout size is generated - get/set needed properties then
		post(new Runnable()
		{

			@Override
			public void run() 
			{
				// getHeight is only meaningful after layout, which is why this code runs in a
				// posted runnable.
				visibleHeight = getHeight();
				if(nativeAdTotalHeight == 0)
				{
					// With a visible height of 100 px and nativeAdTotalHeight 0, the ad holder is
					// 300 px and the scroll content is 400 px.
					nativeAdHolderHeight = visibleHeight*3;
				}
				else
				{
					nativeAdHolderHeight = nativeAdTotalHeight;
				}
				//Create scroller
				mScrollView = new ScrollView(getContext());
				mScrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,(nativeAdHolderHeight+visibleHeight)));
				//Create linear layout
				scrollHolder = new LinearLayout(getContext());
				scrollHolder.setOrientation(LinearLayout.VERTICAL); 
				scrollHolder.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,(nativeAdHolderHeight+visibleHeight)));
				//Empty space
				View emptySpace = new View(getContext());
				emptySpace.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,visibleHeight));
				if(testEnabled)
				{
					emptySpace.setBackgroundColor(Color.GREEN);
				}

				//Add native Ad view
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The layout is inflated with no parent, so its root layout params are dropped.
				// The params set next decide its height.
				nativeAdsScrollerView = inflater.inflate(nativeItemLayoutResourceID, null);
				nativeAdsScrollerView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, nativeAdHolderHeight));

				scrollHolder.addView(emptySpace);
				scrollHolder.addView(nativeAdsScrollerView);

				//Add linear layout to ScrollView and ScrollView to this
				mScrollView.addView(scrollHolder);
				addView(mScrollView);

				// Get views and initiate params 
				imgNativeAd = (ImageView)nativeAdsScrollerView.findViewById(R.id.imgNativeAd);
				// This reads the static field, so it gets the value last stored by any instance.
				viewForRegistration = nativeAdsScrollerView.findViewById(registerViewForInteractionResourceID);
				// Fall back to the default view if the given resource id is not found in the layout
				if(viewForRegistration == null)
				{
					viewForRegistration = nativeAdsScrollerView.findViewById(R.id.viewForRegistration);
				}
				// The warning appears only when checkFromGooglePlay returns false, and
				// registration still uses the ViewGroup.
				if(viewForRegistration instanceof ViewGroup)
				{
					if(!CMSHelperFunctions.checkFromGooglePlay(getContext()))
					{
						showCustomToastMessage("Greska - u setup() f-ji ne moze biti registrovan view tipa ViewGroup, ili upisi 0 ili registruj neki drugi view");
					}
				}

				// A custom layout must contain both ids as AutofitTextView. A missing one throws
				// when the colors are set below, and a view of another type throws
				// ClassCastException here.
				txtNativeAdButtonTitle = (AutofitTextView)nativeAdsScrollerView.findViewById(R.id.txtNativeAdButtonTitle);
				txtNativeAdTitle = (AutofitTextView) nativeAdsScrollerView.findViewById(R.id.txtNativeAdTitle);

				// Add ad indicator :)
				txtAdText = new AutofitTextView(getContext());
				txtAdText.setTypeface(Typeface.DEFAULT_BOLD);
				// getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from
				// being scaled twice.
				txtAdText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getContext().getResources().getDimension(R.dimen.nativeAdTextTxtSize));
				txtAdText.setTextColor(Color.WHITE);
				// adText is read when this runnable runs, so setAdText must be called before the
				// first layout after setup. Later calls do not update the label.
				txtAdText.setText(adText);
				rlAdTextHolder = new RelativeLayout(getContext());

				// This is 2 dp. For example, at density 3.0 it is 6 px.
				int rlAdTextHolderPadding = convertDipToPixels(2, getContext());
				rlAdTextHolder.setPadding(rlAdTextHolderPadding, 0, rlAdTextHolderPadding, 0);

				RelativeLayout.LayoutParams rlAdTextHolderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlAdTextHolderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rlAdTextHolderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rlAdTextHolder.setLayoutParams(rlAdTextHolderParams);
				// An alpha of 0x88 is 136/255, about 53% opaque black.
				rlAdTextHolder.setBackgroundColor(Color.parseColor("#88000000"));
				rlAdTextHolder.addView(txtAdText);
				addView(rlAdTextHolder);

				// Holder for the view that the ad network requires to be shown with the ad
				rlMustViewHolder = new RelativeLayout(getContext());

				//Text colors
				txtNativeAdButtonTitle.setTextColor(nativeAdTitleButtonColor);
				txtNativeAdTitle.setTextColor(nativeAdTitleColor);

				// Loading progress bar
				pbLoading = (ProgressBar) nativeAdsScrollerView.findViewById(R.id.pgLoading);
				if (pbLoading != null)
				{
					pbLoading.setVisibility(View.INVISIBLE);
				}

				//Now setup stuff
				mScrollView.setHorizontalScrollBarEnabled(false);
				mScrollView.setVerticalScrollBarEnabled(false);
				// Consume all touches so the user cannot scroll manually
				mScrollView.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						return true;
					}
				});

				// Setup scroller animation
				setupScrollingAnimation();
			}
		});

	}
	/**
	 * Method used to refresh native ad data on view
	 * 
	 * @param runningActivity
	 * @param nativeAdsCMSModels
	 */
	public void refreshNativeAds(Activity runningActivity, ArrayList<CMSAd> nativeAdsCMSModels)
	{
		// Do not load ads if the scroller is stopped
		if(!isStopped)
		{
			//Save activity to use in onLoad image string
			activity = runningActivity;

			//If native ads models are available
			if(nativeAdsCMSModels != null && nativeAdsCMSModels.size()>0)
			{

				if(testEnabled)
				{
					Toast.makeText(activity, "RefreshNative", Toast.LENGTH_SHORT).show();
					while(nativeAdsCMSModels.size()>3)
					{
						nativeAdsCMSModels.remove(0);
					}
				}
				nativeAds = nativeAdsCMSModels;

				// Here we start loading if we have internet
				//First check if internet is available
				if(CMSHelperFunctions.isNetworkAvailable(runningActivity))
				{
					// After the runnable that setup() posted, which makes the views
					post(new Runnable()
					{
						@Override
						public void run()
						{
							// setup must have been called before this. Both runnables go to the
							// same message queue, so this one then runs after the views exist.
							loadNativeAdImages();
						}
					});
				}
			}

		}
	}
	/**
	 * Collects the image links of the native ads and starts loading them
	 */
	private void loadNativeAdImages()
	{
		// First check if we have nativeAds loaded
		if (nativeAds != null && nativeAds.size() > 0)
		{
			//First clear existing data
			if (nativeAdsLinkTypesArray != null)
			{
				nativeAdsLinkTypesArray = null;
			}

			// Allocate new data
			nativeAdsLinkTypesArray = new String[nativeAds.size()];
			// The failure count starts again for each new list.
			failedImagesInARow = 0;

			// Fill them with new data depending on wanted nativeAdLinkType
			for (int i = 0; i < nativeAds.size(); i++)
			{
				switch (nativeAdsLinkType)
				{
				case ICON:
					nativeAdsLinkTypesArray[i] = nativeAds.get(i).iconLink();
					break;
				case VERTICAL:
					nativeAdsLinkTypesArray[i] = nativeAds.get(i).splashVericalLink();
					break;
				case HORIZONTAL:
					nativeAdsLinkTypesArray[i] = nativeAds.get(i).splashHorizontalLink();
					break;
				case GIF:
					nativeAdsLinkTypesArray[i] = nativeAds.get(i).gifLink();
					break;
				case CUSTOM_CREATIVE1:
					nativeAdsLinkTypesArray[i] = nativeAds.get(i).customCreative1link();				
					break;
				case CUSTOM_CREATIVE2:
					nativeAdsLinkTypesArray[i] = nativeAds.get(i).customCreative2link();
					break;

				default:
					break;
				}
			}

			// Here we load it
			if(preloadEnabled)
			{
				// With preload on, the first link that loads starts the loop. Without it,
				// animateScroller skips failing images itself.
				tryToLoad(0);
			}
			else
			{
				animateScroller(0);
			}
		}
	}

	private void tryToLoad(final int position)
	{
		ImageLoader.getInstance().loadImage(nativeAdsLinkTypesArray[position], options, new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				// Links are tried in order without wrapping. With 3 links, a failure at index 2,
				// or a lost network, leaves the view hidden.
				if(CMSHelperFunctions.isNetworkAvailable(activity) && position+1 < nativeAdsLinkTypesArray.length)
				{
					tryToLoad((position+1)%nativeAdsLinkTypesArray.length);
				}
				else
				{
					setVisibility(INVISIBLE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				// The flag lets only the first successful preload start the loop. stop() clears it
				// so that a later refresh can start again.
				if(loadedImage != null && !nativeAdFirstPictureLoaded && !isStopped)
				{
					nativeAdFirstPictureLoaded = true;
					animateScroller(position);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{

			}
		});
	}

	private void preloadItem( int indexOfItemToPreload)
	{
		if(nativeAdsLinkTypesArray != null && indexOfItemToPreload < nativeAdsLinkTypesArray.length)
		{
			if(nativeAdsLinkTypesArray[indexOfItemToPreload] != null && !nativeAdsLinkTypesArray[indexOfItemToPreload].equalsIgnoreCase(""))
			{
				// An image is fetched only if it is not already in the chosen cache. With DISABLE
				// neither condition holds, so nothing is preloaded. The empty listener is used
				// because the load only fills the cache.
				if(
						((uilCache == UILCache.MEMORY) && MemoryCacheUtils.findCachedBitmapsForImageUri(nativeAdsLinkTypesArray[indexOfItemToPreload], ImageLoader.getInstance().getMemoryCache())== null) ||
						((uilCache == UILCache.INTERNAL_STORAGE) && DiskCacheUtils.findInCache(nativeAdsLinkTypesArray[indexOfItemToPreload], ImageLoader.getInstance().getDiskCache())== null)
						)
				{
					ImageLoader.getInstance().loadImage(nativeAdsLinkTypesArray[indexOfItemToPreload], options, new ImageLoadingListener()
					{
						@Override
						public void onLoadingStarted(String imageUri, View view)
						{

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason)
						{
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view)
						{
						}
					});
				}
			}
		}

	}
	/**
	 * The scroll positions run from 0 (blank strip fills the window) to nativeAdHolderHeight. With
	 * visibleHeight 100 and holder 300, a cycle is 0→300, 300→100, 100→300, 300→0, and each slide
	 * lasts slideAnimationDuration. The heights are captured here, when setup's runnable runs.
	 */
	private void setupScrollingAnimation()
	{

		// Create animators
		ObjectAnimator nativeFullSlideUp = ObjectAnimator.ofInt(mScrollView, "scrollY", 0, nativeAdHolderHeight);
		nativeFullSlideUp.setDuration(slideAnimationDuration);
		// With only an end value, the start is read from scrollY when this animator begins, which
		// the previous slide left at nativeAdHolderHeight. visibleSlideUp likewise starts from
		// visibleHeight.
		ObjectAnimator visibleSlideDown = ObjectAnimator.ofInt(mScrollView, "scrollY", visibleHeight);
		visibleSlideDown.setDuration(slideAnimationDuration);
		ObjectAnimator visibleSlideUp = ObjectAnimator.ofInt(mScrollView, "scrollY", nativeAdHolderHeight);
		visibleSlideUp.setDuration(slideAnimationDuration);
		ObjectAnimator nativeFullSlideDown = ObjectAnimator.ofInt(mScrollView, "scrollY", nativeAdHolderHeight, 0);
		nativeFullSlideDown.setDuration(slideAnimationDuration);

		// Create animation
		scrollingAnimation = new AnimatorSet();
		scrollingAnimation.play(nativeFullSlideUp).before(visibleSlideDown);
		scrollingAnimation.play(visibleSlideDown).before(visibleSlideUp);
		scrollingAnimation.play(visibleSlideUp).before(nativeFullSlideDown);
		// The delay applies on every start, so a default cycle takes 4 x 4000 + 500 = 16500 ms.
		scrollingAnimation.setStartDelay(500);
	}

	private void animateScroller(final int position)
	{
		// With no network the view is hidden and the loop ends. Only a later refreshNativeAds
		// starts it again.
		if(!CMSHelperFunctions.isNetworkAvailable(activity))
		{
			setVisibility(INVISIBLE);
		}       
		else
		{
			//Return to initial state
			mScrollView.scrollTo(0, 0);

			//Preload next item if enabled is done with following check
			if(preloadEnabled)
			{
				// This preloads the next link, wrapping around: with 3 links, position 2 preloads
				// 0.
				preloadItem((position+1)%nativeAdsLinkTypesArray.length);
			}

			ImageLoader.getInstance().displayImage(nativeAdsLinkTypesArray[position], imgNativeAd, options, new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					// failedImagesInARow counts consecutive failures across positions. With 3
					// links, the first and second failures move on, and the third stops the loop
					// with the view left as it is.
					if(++failedImagesInARow < nativeAdsLinkTypesArray.length)
					{
						animateScroller((position+1)%nativeAdsLinkTypesArray.length);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					// Show the ad if the image loaded, otherwise move on to the next one
					if(loadedImage != null)
					{
						// A success starts the count again, so the loop stops only when every link
						// fails one after another.
						failedImagesInARow = 0;
						showNativeAdsElements(position);
					}
					else if(++failedImagesInARow < nativeAdsLinkTypesArray.length)
					{
						animateScroller((position+1)%nativeAdsLinkTypesArray.length);
					}

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{

				}
			});
		}


	}

	private String formatTitleText(String nativeAdName)
	{
		if(nativeAdName != null && !nativeAdName.equalsIgnoreCase(""))
		{
			String leftText = "";
			// Split on small part
			if(nativeAdName.length()> 20)
			{
				int maxLettersWantToDisplay = 20;
				leftText = (String) nativeAdName.subSequence(0, maxLettersWantToDisplay) +"\u2026";
			}
			else
			{
				leftText = nativeAdName;
			}
			return leftText;
		}
		else
		{
			return nativeAdName;
		}
	}
	
	private String formatCallToActionText(String callToActionText)
	{
		if(callToActionText != null && !callToActionText.equalsIgnoreCase(""))
		{
			// Split on small part
			String smallNativeAdButtonTitle;
			// Call-to-action text is cut to 25 characters with no ellipsis.
			if(callToActionText.length()> 25)
			{
				smallNativeAdButtonTitle = (String) callToActionText.subSequence(0, 25);
			}
			else
			{
				smallNativeAdButtonTitle = callToActionText;
			}

			return smallNativeAdButtonTitle;
		}
		else
		{
			return callToActionText;
		}
	}
	/**
	 * This method fills and shows the native ad GUI elements for the given position and starts the scrolling animation
	 */
	private void showNativeAdsElements(final int position)
	{
		// Hide the layout's own ad label when the title view is present
		if(nativeAdsScrollerView.findViewById(R.id.txtNativeAdTitle) != null)
		{
			// This branch is always taken once setup has set the title color, so the item layout
			// must also contain a view with id rlAdTextHolder. That is the layout's own view, not
			// the rlAdTextHolder field built in setup.
			nativeAdsScrollerView.findViewById(R.id.rlAdTextHolder).setVisibility(View.GONE);
		}

		// The children so far are the ScrollView and the ad label holder, both added in setup's
		// runnable. Adding rlMustViewHolder only at a count of 2 keeps it from being added again
		// for later ads.
		if(this.getChildCount() == 2)
		{
			this.addView(rlMustViewHolder);
		}
		this.setVisibility(VISIBLE);
		nativeAds.get(position).registerViewForInteraction(activity, viewForRegistration);

		if(!testEnabled)
		{
			txtNativeAdTitle.setText(formatTitleText(nativeAds.get(position).getName()));
			txtNativeAdButtonTitle.setText(formatCallToActionText(nativeAds.get(position).getCallToAction()));
		}
		else
		{
			txtNativeAdTitle.setText(formatTitleText("facebook test ad fdsfsdsffs"));
		}


		// mustIncludeView may return null, and then the label holder is hidden. The holder is
		// emptied first so that it shows only the current ad's view.
		View mustView = nativeAds.get(position).mustIncludeView(getContext());
		if(rlMustViewHolder != null)
		{
			if(rlMustViewHolder.getChildCount()>0)
			{
				rlMustViewHolder.removeAllViews();
			}
			if(mustView != null)
			{
				rlMustViewHolder.addView(mustView);
				if(rlAdTextHolder != null)
				{
					rlAdTextHolder.setVisibility(VISIBLE);
				}
			}
			else
			{
				if(rlAdTextHolder != null)
				{
					rlAdTextHolder.setVisibility(GONE);
				}
			}
		}

		/*
		 * ------------ Here we animate ----- start
		 */

		if(scrollingAnimation != null)
		{
			// The listener is added only when a cycle starts and removes itself in onAnimationEnd,
			// so one listener exists per cycle. It keeps this call's position, so the next ad is
			// position+1, wrapping from the last ad to 0.
			if(!scrollingAnimation.isRunning())
			{
				// Register end of animation to start it again - try to make this listener running only for one time
				scrollingAnimation.addListener(new Animator.AnimatorListener(){
					@Override
					public void onAnimationCancel(Animator animation)
					{
						
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						if(testEnabled)
						{
							Toast.makeText(getContext(), "Kraj animacije", Toast.LENGTH_SHORT).show();
						}
						if(!isStopped)
						{
							animateScroller((position+1)%nativeAdsLinkTypesArray.length);
						}
						scrollingAnimation.removeListener(this);
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationStart(Animator animation)
					{

					}
					
				});
				scrollingAnimation.start();
			}
			else
			{
				// cancel() also calls onAnimationEnd on the listener of the running cycle, which
				// moves on to the ad after that cycle's own position unless stopped. The set is
				// not restarted here.
				scrollingAnimation.cancel();
			}
		}



	}


	/**
	 * Method used to call to block NativeAds while Interstitials are Displayed
	 */
	public void fullScreenADdisplayedForActionID()
	{
		stop();
	}
	/**
	 * Method used to call to allow NativeAds after Interstitials are closed
	 */
	public void fullScreenADclosedForActionID()
	{
		// Like resume(), this only clears the flag. The loop restarts only on the next
		// refreshNativeAds.
		isStopped = false;
	}
	public void resume()
	{
		isStopped = false;
	}
	public void stop()
	{
		// isStopped is set before the animation is cancelled because cancel() calls
		// onAnimationEnd, which starts the next ad unless isStopped is already true.
		isStopped = true;
		nativeAdFirstPictureLoaded = false;
		if(scrollingAnimation!=null)
		{
			scrollingAnimation.cancel();	
		}
		this.setVisibility(INVISIBLE);
		// This drops the current list's images from the chosen cache, so the next run downloads
		// them again.
		clearUILCache();
	}


	private void clearUILCache()
	{
		if(uilCache == UILCache.INTERNAL_STORAGE)
		{
			if(nativeAdsLinkTypesArray != null && nativeAdsLinkTypesArray.length>0)
			{
				for( int i = 0 ; i < nativeAdsLinkTypesArray.length ; i++)
				{
					if(nativeAdsLinkTypesArray[i] != null && !nativeAdsLinkTypesArray[i].equalsIgnoreCase(""))
					{
						DiskCacheUtils.removeFromCache(nativeAdsLinkTypesArray[i], ImageLoader.getInstance().getDiskCache()); 
					}
				}
			}
		}
		else if(uilCache == UILCache.MEMORY)
		{
			if(nativeAdsLinkTypesArray != null && nativeAdsLinkTypesArray.length>0)
			{
				for( int i = 0 ; i < nativeAdsLinkTypesArray.length ; i++)
				{
					if(nativeAdsLinkTypesArray[i] != null && !nativeAdsLinkTypesArray[i].equalsIgnoreCase(""))
					{
						MemoryCacheUtils.removeFromCache(nativeAdsLinkTypesArray[i], ImageLoader.getInstance().getMemoryCache()); 
					}
				}
			}
		}
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density. 
	 * 
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * @param context Context to get resources and device specific display metrics
	 * @return An int value to represent px equivalent to dp depending on device density
	 */
	public int convertDipToPixels(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Adding 0.5 before the cast rounds to the nearest pixel. For example, 2 dp at density
		// 2.75 gives 5.5 + 0.5 = 6 px.
		int px = (int) (dp * metrics.density+0.5f);
		return px;
	}

	private void showCustomToastMessage(String messageToShow)
	{
		showCustomToastMessage(messageToShow, 30,2, true);
	}
	private void showCustomToastMessage(String messageToShow, int textSize, int repeat, boolean gravityCenter)
	{
		final Toast toast = Toast.makeText(getContext(), messageToShow, Toast.LENGTH_LONG);
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		// from Android 11 on a text toast has no view to style
		if(toastLayout != null)
		{
			TextView toastTV = (TextView) toastLayout.getChildAt(0);
			toastTV.setGravity(Gravity.CENTER);
			// setTextSize uses sp here, and a size of 0 falls back to 30.
			toastTV.setTextSize(textSize == 0 ? 30: textSize);
		}
		// gravity center
		if(gravityCenter)
			toast.setGravity(Gravity.CENTER, 0, 0);

		// The toast is shown only twice, however large repeat is: now, and again after (repeat-1)
		// seconds.
		if(repeat>1)
		{
			toast.show();
			new CountDownTimer((repeat-1)*1000, 1000) 
			{   
				public void onTick(long millisUntilFinished) 
				{
				}   
				public void onFinish()
				{  
					toast.show();
				}
			}.start();
		}
		else
		{
			toast.show();
		}
	}


}
