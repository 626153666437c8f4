/*
 * Shows CMS native ads in a looping pager, with an optional logo page in front, and pages through
 * them on a timer. setup() configures the shared Universal Image Loader singleton, the layout
 * manager, the image options and a touch listener. It must be called before refreshNativeAds().
 * refreshNativeAds() installs the ads, builds one image URL per ad for the chosen link type and
 * tries to load images in order until one succeeds. That first success calls animatePager(), which
 * shows the pager and starts a Handler loop that advances one page every changeItemTime ms. A
 * touch ends the loop, and stop() cancels it and evicts the ads' images from the cache.
 */
package com.elrovio.customComponents;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.elrovio.R;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;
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

/**
 * When the logo is included, nativeAds item 0 is a placeholder CMSAd for the logo page, and every
 * URL index in nativeAdsLinkTypesArray is one less than the matching adapter position.
 */
public class NativeAdsPager extends LoopRecyclerViewPager {
    private NativeAdsLinkType nativeAdsLinkType;
    /**
     * Self-reposting auto-advance task; null means no loop has been built, and animatePager only
     * builds one while it is null.
     */
    private Runnable animateCallback;
    /**
     * Created lazily in animatePager on the calling thread's looper; the touch listener sets it to
     * null so the running task stops reposting itself.
     */
    private Handler animateLoopHandler;
    /**
     * One image URL per real ad, excluding the logo placeholder, filled by loadNativeAdImages for
     * the current link type.
     */
    private String[] nativeAdsLinkTypesArray;
    /**
     * Holds milliseconds once setup has run; setDefaults stores 6 until setup overwrites it.
     */
    private int changeItemTime;
    private int registerViewForInteractionResourceID;
    private int logoResourceID;
    private int nativeAdTitleColor;
    private int nativeAdTitleButtonColor;
    private int nativeItemLayoutResourceID;
    private int logoItemLayoutResourceID;
    private int fadeInDuration;
    /**
     * Lets only the first successfully loaded image start animatePager; stop() resets it so a
     * later refresh can start the loop again.
     */
    private boolean nativeAdFirstPictureLoaded;
    /**
     * Set by any touch; while true, animatePager will not build a new auto-advance task.
     */
    private boolean userSwipedItem;
    private boolean includeLogoItem;
    /**
     * Makes fadeInItem animate only once per refreshNativeAds call.
     */
    private boolean firstItemAlreadyAnimated;
    private boolean preloadEnabled;
    /**
     * While true, refreshNativeAds ignores incoming ads.
     */
    private boolean isStopped;
    private boolean fadeInFirstItem;
    private String adText;

    private DisplayImageOptions options;
    /**
     * The adapter reads this list directly, and its size is the item count, including the logo
     * placeholder.
     */
    private ArrayList<CMSAd> nativeAds;
    private OnTouchListener onTouchListener;
    private UILCache uilCache;

    public NativeAdsPager(Context context) {
        super(context);
        setDefaults();
    }

    public NativeAdsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaults();
    }

    /**
     * Overridden so small adapters jump instead of animating: with 1 or 2 items it calls
     * scrollToPosition, with 3 or more it smooth-scrolls, and with a null or empty adapter it does
     * nothing.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        if (getAdapter() != null && getAdapter().getItemCount() > 0) {
            if (getAdapter().getItemCount() > 2) {
                super.smoothScrollToPosition(position);
            } else {
                super.scrollToPosition(position);
            }
        }
    }

    /**
     * Shared by both constructors; the short setup overloads pass the layout and registration-view
     * fields back in, so these defaults flow into the full setup.
     */
    private void setDefaults() {
        nativeAdFirstPictureLoaded = false;
        userSwipedItem = false;
        includeLogoItem = false;
        firstItemAlreadyAnimated = false;
        fadeInFirstItem = true;
        uilCache = UILCache.INTERNAL_STORAGE;
        nativeAdsLinkType = NativeAdsLinkType.HORIZONTAL;
        changeItemTime = 6;
        nativeItemLayoutResourceID = R.layout.native_ad_item;
        preloadEnabled = true;
        registerViewForInteractionResourceID = R.id.viewForRegistration;
        adText = "Ad";
    }

    public void setAdText(String adText) {
        this.adText = adText;
    }

    /**
     * Order matters inside this method: preloadEnabled must be computed before options, because it
     * picks the image scale type. The logo placeholder is added last, after the list is known to
     * exist.
     */
    public void setup(UILCache uilCacheParam, NativeAdsLinkType nativeAdLinkType, int nativeItemLayoutResourceIDParam, ScrollDirection scrollDiection, int registerViewForInteractionResourceIDParam, int logoResourceIDParam, boolean enablePreload, boolean fadeIn, int changeItemTimeInSecondsParam, float triggerOffset, float flingFactor, boolean singlePageFling, int nativeAdTitleColorParam, int nativeAdTitleButtonColorParam) {
        // The loader is a process-wide singleton, so only the first setup call configures it; a
        // later call with a different cache mode changes only the per-request options below.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getContext());
            config.threadPriority(Thread.NORM_PRIORITY);
            config.denyCacheImageMultipleSizesInMemory();

            // A disk cache is installed only for INTERNAL_STORAGE, with the app cache directory as
            // primary and the directory from the one-argument getCacheDirectory as reserve.
            if (uilCacheParam == UILCache.INTERNAL_STORAGE) {
                File cacheDir = StorageUtils.getCacheDirectory(getContext(), false);
                File reserveCacheDir = StorageUtils.getCacheDirectory(getContext());
                config.diskCache(new UnlimitedDiskCache(cacheDir, reserveCacheDir, DefaultConfigurationFactory.createFileNameGenerator()));
            }

            // Debug logging is enabled whenever checkFromGooglePlay returns false.
            if (!CMSHelperFunctions.checkFromGooglePlay(getContext())) {
                config.writeDebugLogs();
            }

            ImageLoader.getInstance().init(config.build());
        }

        uilCache = uilCacheParam;
        nativeAdsLinkType = nativeAdLinkType;
        // Passing 0 selects the built-in native_ad_item layout; the registration-view id below
        // uses the same 0 fallback.
        nativeItemLayoutResourceID = nativeItemLayoutResourceIDParam == 0 ? R.layout.native_ad_item : nativeItemLayoutResourceIDParam;
        // A non-zero logo resource turns on the leading logo page.
        includeLogoItem = logoResourceIDParam != 0;
        logoResourceID = logoResourceIDParam;
        logoItemLayoutResourceID = R.layout.native_logo_item;
        registerViewForInteractionResourceID = registerViewForInteractionResourceIDParam == 0 ? R.id.viewForRegistration : registerViewForInteractionResourceIDParam;
        fadeInFirstItem = fadeIn;
        // Seconds become milliseconds, for example 6 becomes 6000.
        changeItemTime = changeItemTimeInSecondsParam * 1000;
        fadeInDuration = 300;
        // Preloading needs at least 2000 ms between pages: a 1-second interval gives 1000 and
        // disables it even when enablePreload is true.
        preloadEnabled = changeItemTime >= 2000 && enablePreload;
        nativeAdTitleButtonColor = nativeAdTitleButtonColorParam;
        nativeAdTitleColor = nativeAdTitleColorParam;

        final LinearLayoutManager layout = new LinearLayoutManager(getContext(), scrollDiection == ScrollDirection.VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL, false);
        // With no ads yet, or 2 or fewer, the trigger offset and fling factor become effectively
        // zero; the list size is read only here, so later refreshes do not revisit these values.
        setTriggerOffset((nativeAds == null || nativeAds.size() <= 2) ? 0.00000001f : triggerOffset);
        setFlingFactor((nativeAds == null || nativeAds.size() <= 2) ? 0.00000001f : flingFactor);
        setLayoutManager(layout);
        setSinglePageFling(singlePageFling);
        setHasFixedSize(true);
        // Without a logo, the pager stays invisible until animatePager shows it after the first
        // image loads.
        setVisibility(includeLogoItem ? View.VISIBLE : View.INVISIBLE);

        // Any touch marks a user swipe, cancels the pending advance and drops the handler so the
        // task cannot repost. It returns false so the pager still handles the gesture itself.
        onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userSwipedItem = true;

                if (animateLoopHandler != null) {
                    animateLoopHandler.removeCallbacks(animateCallback);
                }
                animateLoopHandler = null;

                return false;
            }
        };

        // RGB_565 halves the bitmap memory of ARGB_8888. Caching goes to disk or to memory to
        // match uilCache, and DISABLE turns both off.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(preloadEnabled ? ImageScaleType.IN_SAMPLE_INT : ImageScaleType.EXACTLY)
                .cacheOnDisk(uilCache == UILCache.INTERNAL_STORAGE)
                .cacheInMemory(uilCache == UILCache.MEMORY)
                .build();

        // The logo page is shown right away: a placeholder ad is added at index 0 and an adapter
        // is created before any ads arrive. getContext() must be an Activity here, or the cast
        // throws ClassCastException.
        if (includeLogoItem) {
            if (nativeAds == null) {
                nativeAds = new ArrayList<>();
            }

            nativeAds.add(new CMSAd());
            setAdapter(new NativeAdsAdapter((Activity) getContext()));
        }
    }

    /**
     * Uses internal-storage caching, preloading, fade-in, 6 seconds per page, 0.1 trigger offset
     * and fling factor, and text colors of -1, which is opaque white as an ARGB int.
     */
    public void setup(NativeAdsLinkType nativeAdLinkType, ScrollDirection scrollDiection, int logoResourceIDParam) {
        setup(UILCache.INTERNAL_STORAGE, nativeAdLinkType, nativeItemLayoutResourceID, scrollDiection, registerViewForInteractionResourceID, logoResourceIDParam, true, true, 6, 0.1f, 0.1f, false, -1, -1);
    }

    /**
     * Same defaults as the overload above, except that preloading is chosen by the caller.
     */
    public void setup(NativeAdsLinkType nativeAdLinkType, ScrollDirection scrollDiection, int logoResourceIDParam, boolean enablePreload) {
        setup(UILCache.INTERNAL_STORAGE, nativeAdLinkType, nativeItemLayoutResourceID, scrollDiection, registerViewForInteractionResourceID, logoResourceIDParam, enablePreload, true, 6, 0.1f, 0.1f, false, -1, -1);
    }

    /**
     * Fixes horizontal links and horizontal scrolling and keeps the other defaults, while letting
     * the caller choose the registration view, the logo and both text colors.
     */
    public void setup(int registerViewForInteractionResourceIDParam, int logoResourceIDParam, int nativeAdTitleColorParam, int nativeAdTitleButtonColorParam) {
        setup(UILCache.INTERNAL_STORAGE, NativeAdsLinkType.HORIZONTAL, nativeItemLayoutResourceID, ScrollDirection.HORIZONTAL, registerViewForInteractionResourceIDParam, logoResourceIDParam, true, true, 6, 0.1f, 0.1f, false, nativeAdTitleColorParam, nativeAdTitleButtonColorParam);
    }

    /**
     * Passes logo 0, so this variant never shows a logo page.
     */
    public void setup(int nativeAdTitleColorParam, int nativeAdTitleButtonColorParam) {
        setup(UILCache.INTERNAL_STORAGE, NativeAdsLinkType.HORIZONTAL, nativeItemLayoutResourceID, ScrollDirection.HORIZONTAL, registerViewForInteractionResourceID, 0, true, true, 6, 0.1f, 0.1f, false, nativeAdTitleColorParam, nativeAdTitleButtonColorParam);
    }

    /**
     * Null or empty input leaves the current ads unchanged, and so does any call made while
     * stopped.
     */
    public void refreshNativeAds(Activity activity, ArrayList<CMSAd> nativeAds) {
        if (isStopped || nativeAds == null || nativeAds.size() <= 0) {
            return;
        }

        // Everything after the placeholder is replaced: for example [logo, a, b] refreshed with
        // [c] becomes [logo, c].
        if (includeLogoItem) {
            while (this.nativeAds.size() > 1) {
                this.nativeAds.remove(0);
            }

            this.nativeAds.addAll(nativeAds);
        } else {
            // Without a logo, the caller's own list object becomes the adapter's data.
            this.nativeAds = nativeAds;
        }

        loadNativeAdImages(activity);

        firstItemAlreadyAnimated = false;
        isStopped = false;
        // Reattaches the touch listener that stop() removed.
        setOnTouchListener(onTouchListener);
    }

    /**
     * Maps ads to URLs by skipping the logo slot: with a logo and 4 items, i runs from 1 to 3 and
     * fills URL indices 0 to 2 of a 3-element array.
     */
    private void loadNativeAdImages(Activity activity) {
        if (nativeAds == null || nativeAds.size() <= 0) {
            return;
        }

        int logoAddedItem = 0;

        if (includeLogoItem) {
            ++logoAddedItem;
        }

        nativeAdsLinkTypesArray = new String[includeLogoItem ? nativeAds.size() - 1 : nativeAds.size()];

        for (int i = logoAddedItem; i < nativeAds.size(); ++i) {
            int nativeAdsLinkTypesArrayIndex = includeLogoItem ? i - 1 : i;

            switch (nativeAdsLinkType) {
                case ICON:
                    nativeAdsLinkTypesArray[nativeAdsLinkTypesArrayIndex] = nativeAds.get(i).iconLink();
                    break;
                case VERTICAL:
                    nativeAdsLinkTypesArray[nativeAdsLinkTypesArrayIndex] = nativeAds.get(i).splashVericalLink();
                    break;
                case HORIZONTAL:
                    nativeAdsLinkTypesArray[nativeAdsLinkTypesArrayIndex] = nativeAds.get(i).splashHorizontalLink();
                    break;
                case GIF:
                    nativeAdsLinkTypesArray[nativeAdsLinkTypesArrayIndex] = nativeAds.get(i).gifLink();
                    break;
                case CUSTOM_CREATIVE1:
                    nativeAdsLinkTypesArray[nativeAdsLinkTypesArrayIndex] = nativeAds.get(i).customCreative1link();
                    break;
                case CUSTOM_CREATIVE2:
                    nativeAdsLinkTypesArray[nativeAdsLinkTypesArrayIndex] = nativeAds.get(i).customCreative2link();
                    break;
            }
        }

        // Without a logo, setup created no adapter, so one is made here with the caller's
        // activity.
        if (getAdapter() == null) {
            setAdapter(new NativeAdsAdapter(activity));
        }

        getAdapter().notifyDataSetChanged();

        // Loading always starts with the first ad's URL; later ones are tried only if it fails.
        tryToLoadFirstNativeAd(0);
    }

    /**
     * Loads an image only into the cache, with no target view. After a failure or a null bitmap,
     * it moves to the next index only when the network is up and that index exists, so it never
     * wraps. For example, with 3 URLs a failure at index 2 ends the attempts. Once
     * nativeAdFirstPictureLoaded is true, later successes do nothing, so the loop is not restarted
     * until stop() resets the flag.
     */
    private void tryToLoadFirstNativeAd(final int position) {
        ImageLoader.getInstance().loadImage(nativeAdsLinkTypesArray[position], options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                if (CMSHelperFunctions.isNetworkAvailable(getContext()) && position + 1 < nativeAdsLinkTypesArray.length) {
                    tryToLoadFirstNativeAd((position + 1) % nativeAdsLinkTypesArray.length);
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (!nativeAdFirstPictureLoaded && bitmap != null) {
                    nativeAdFirstPictureLoaded = true;

                    if (getAdapter() != null && getAdapter().getItemCount() > 0) {
                        // The adapter check protects against an image that finishes loading after
                        // the adapter has been emptied.
                        animatePager(position);
                    }
                } else if (bitmap == null && CMSHelperFunctions.isNetworkAvailable(getContext()) && position + 1 < nativeAdsLinkTypesArray.length) {
                    tryToLoadFirstNativeAd((position + 1) % nativeAdsLinkTypesArray.length);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    /**
     * Warms the cache for one URL index and discards the result; missing, empty or out-of-range
     * indices are ignored.
     */
    private void preloadItem(int indexOfItemToPreload) {
        if (nativeAdsLinkTypesArray == null || indexOfItemToPreload >= nativeAdsLinkTypesArray.length || nativeAdsLinkTypesArray[indexOfItemToPreload] == null || nativeAdsLinkTypesArray[indexOfItemToPreload].equalsIgnoreCase("")) {
            return;
        }

        // Only preload when the active cache does not already hold the image
        if (!(uilCache == UILCache.MEMORY && MemoryCacheUtils.findCachedBitmapsForImageUri(nativeAdsLinkTypesArray[indexOfItemToPreload], ImageLoader.getInstance().getMemoryCache()) == null ||
                uilCache == UILCache.INTERNAL_STORAGE && DiskCacheUtils.findInCache(nativeAdsLinkTypesArray[indexOfItemToPreload], ImageLoader.getInstance().getDiskCache()) == null)) {
            // In DISABLE mode both cache tests are false, so this returns and no preloading ever
            // happens.
            return;
        }

        // The listener is empty because the load is wanted only for the cache entry the options
        // write.
        ImageLoader.getInstance().loadImage(nativeAdsLinkTypesArray[indexOfItemToPreload], options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    /**
     * A full-screen ad triggers the full stop(), which cancels the loop and evicts images.
     */
    public void fullScreenADdisplayedForActionID() {
        stop();
    }

    /**
     * Only clears the flag; the loop does not come back until the next successful
     * refreshNativeAds.
     */
    public void fullScreenADclosedForActionID() {
        isStopped = false;
    }

    /**
     * Same as the method above: it clears the flag, and a later refreshNativeAds restarts paging.
     */
    public void resume() {
        isStopped = false;
    }

    /**
     * The handler is kept but its task is set to null, so the next animatePager builds a new task
     * on the same handler. nativeAdFirstPictureLoaded is cleared so the next first image can start
     * paging again.
     */
    public void stop() {
        isStopped = true;

        nativeAdFirstPictureLoaded = false;
        userSwipedItem = false;

        if (animateLoopHandler != null) {
            animateLoopHandler.removeCallbacks(animateCallback);
        }
        animateCallback = null;

        // A pager with a logo stays visible, so the logo page remains on screen while stopped.
        if (!includeLogoItem) {
            setVisibility(INVISIBLE);
        }

        setOnTouchListener(null);

        clearUILCache();
    }

    /**
     * Evicts every non-empty current URL from whichever cache the mode uses; DISABLE evicts
     * nothing. The URL array itself is kept.
     */
    private void clearUILCache() {
        if (uilCache == UILCache.INTERNAL_STORAGE) {
            if (nativeAdsLinkTypesArray != null && nativeAdsLinkTypesArray.length > 0) {
                for (int i = 0; i < nativeAdsLinkTypesArray.length; ++i) {
                    if (nativeAdsLinkTypesArray[i] != null && !nativeAdsLinkTypesArray[i].equalsIgnoreCase("")) {
                        DiskCacheUtils.removeFromCache(nativeAdsLinkTypesArray[i], ImageLoader.getInstance().getDiskCache());
                    }
                }
            }
        } else if (uilCache == UILCache.MEMORY) {
            if (nativeAdsLinkTypesArray != null && nativeAdsLinkTypesArray.length > 0) {
                for (int i = 0; i < nativeAdsLinkTypesArray.length; ++i) {
                    if (nativeAdsLinkTypesArray[i] != null && !nativeAdsLinkTypesArray[i].equalsIgnoreCase("")) {
                        MemoryCacheUtils.removeFromCache(nativeAdsLinkTypesArray[i], ImageLoader.getInstance().getMemoryCache());
                    }
                }
            }
        }
    }

    /**
     * position is a URL index. With a logo, the first loaded image at URL 0 with 4 items scrolls
     * to adapter item 1 and preloads URL 1, the next ad. Without a logo and with 3 items, it
     * scrolls to item 0 and also preloads URL 1.
     */
    private void animatePager(int position) {
        if (getAdapter() == null || getAdapter().getItemCount() <= 0) {
            return;
        }

        if (includeLogoItem) {
            scrollToPosition((position + 1) % nativeAds.size());

            if (preloadEnabled && getAdapter().getItemCount() > 1) {
                preloadItem((position + 1) % nativeAds.size());
            }
        } else {
            scrollToPosition(position);

            if (preloadEnabled && getAdapter().getItemCount() > 1) {
                preloadItem((position + 1) % nativeAds.size());
            }
        }

        setVisibility(View.VISIBLE);

        // Sets alpha to 1 with no animation, so the pager is opaque whatever its earlier alpha.
        animate().alpha(1f).setDuration(0).start();

        // A handler that the touch listener dropped is recreated here, so a later first image can
        // start a new loop.
        if (animateLoopHandler == null) {
            animateLoopHandler = new Handler();
        }

        // Builds the task only once, and never after the user has touched the pager.
        if (animateCallback == null && !userSwipedItem) {
            animateCallback = new Runnable() {
                @Override
                public void run() {
                    if (getAdapter() != null && getAdapter().getItemCount() > 0) {
                        // Advances one page with wraparound: 3 items at position 2 go to 0.
                        smoothScrollToPosition((getActualCurrentPosition() + 1) % getAdapter().getItemCount());

                        if (preloadEnabled && getAdapter().getItemCount() > 1) {
                            // Targets the adapter item two past the position returned here; the
                            // offset differs by one because URL indices trail adapter positions
                            // when the logo holds item 0. Indices past the URL array are dropped
                            // by preloadItem's check.
                            preloadItem((getActualCurrentPosition() + (includeLogoItem ? 1 : 2)) % getAdapter().getItemCount());
                        }

                        // Reposting depends on the handler surviving, so one touch ends the loop.
                        if (animateLoopHandler != null) {
                            animateLoopHandler.postDelayed(this, changeItemTime);
                        }
                    }
                }
            };

            if (animateLoopHandler != null) {
                animateLoopHandler.postDelayed(animateCallback, changeItemTime);
            }
        }
    }

    /**
     * Chooses which CMSAd link loadNativeAdImages reads for each ad.
     */
    public enum NativeAdsLinkType {ICON, VERTICAL, HORIZONTAL, GIF, CUSTOM_CREATIVE1, CUSTOM_CREATIVE2}

    public enum ScrollDirection {VERTICAL, HORIZONTAL}

    /**
     * Decides whether images are cached in memory, on disk or not at all, and which cache
     * preloadItem checks and clearUILCache empties.
     */
    public enum UILCache {DISABLE, MEMORY, INTERNAL_STORAGE}

    /**
     * The ordinals are the adapter's view types: LOGO is 0 and NATIVE_AD is 1.
     */
    public enum ItemType {LOGO, NATIVE_AD}

    @SuppressWarnings("ResourceType")
    class NativeAdsAdapter extends RecyclerView.Adapter<NativeAdsAdapter.ItemHolder> {
        Activity activity;

        public NativeAdsAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemViewType(int position) {
            // With a logo, only position 0 is the logo type; without one, every position is an ad.
            return includeLogoItem ? position > 0 ? ItemType.NATIVE_AD.ordinal() : ItemType.LOGO.ordinal() : ItemType.NATIVE_AD.ordinal();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            // Any type above LOGO's ordinal gets the ad layout; type 0 gets the logo layout.
            return type > ItemType.LOGO.ordinal()
                    ? new NativeAdItemHolder(LayoutInflater.from(getContext()).inflate(nativeItemLayoutResourceID, viewGroup, false))
                    : new LogoItemHolder(LayoutInflater.from(getContext()).inflate(logoItemLayoutResourceID, viewGroup, false));
        }

        private String formatTitleText(String titleText) {
            // Cuts titles over 20 characters and adds an ellipsis: a 25-character name becomes its
            // first 20 characters plus "…". Null, empty and short titles pass through unchanged.
            return titleText != null && !titleText.equalsIgnoreCase("") && titleText.length() > 20 ? titleText.subSequence(0, 20) + "…" : titleText;
        }

        private String formatCallToActionText(String callToActionText) {
            // Cuts call-to-action text to 25 characters with no ellipsis; null and empty values
            // pass through.
            return callToActionText != null && !callToActionText.equalsIgnoreCase("") && callToActionText.length() > 25 ? callToActionText.subSequence(0, 25).toString() : callToActionText;
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, int position) {
            if (!includeLogoItem || position > 0) {
                final NativeAdItemHolder nativeAdItemHolder = (NativeAdItemHolder) holder;
                nativeAdItemHolder.txtNativeAdTitle.setText(formatTitleText(nativeAds.get(position).getName()));
                nativeAdItemHolder.txtNativeAdButtonTitle.setText(formatCallToActionText(nativeAds.get(position).getCallToAction()));
                // Hides the content and shows the spinner until this item's image arrives, so a
                // recycled holder does not show the previous ad.
                nativeAdItemHolder.llNativeItemRoot.setVisibility(INVISIBLE);
                nativeAdItemHolder.pbLoading.setVisibility(VISIBLE);

                // With a logo, position 1 reads URL 0.
                ImageLoader.getInstance().displayImage(includeLogoItem ? nativeAdsLinkTypesArray[position - 1] : nativeAdsLinkTypesArray[position], nativeAdItemHolder.imgNativeAd, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (nativeAdItemHolder != null && nativeAdItemHolder.pbLoading != null) {
                            nativeAdItemHolder.pbLoading.setVisibility(VISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        // Only a non-null bitmap reveals the item; a failed load leaves the
                        // spinner showing.
                        if (bitmap != null && nativeAdItemHolder != null && nativeAdItemHolder.pbLoading != null && nativeAdItemHolder.llNativeItemRoot != null) {
                            nativeAdItemHolder.pbLoading.setVisibility(INVISIBLE);
                            nativeAdItemHolder.llNativeItemRoot.setVisibility(VISIBLE);

                            // fadeInItem animates only the first item revealed after a refresh.
                            if (fadeInFirstItem) {
                                fadeInItem(nativeAdItemHolder.llNativeItemRoot);
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });

                // Hands the registration view and the activity to the ad on every bind.
                nativeAds.get(position).registerViewForInteraction(activity, nativeAdItemHolder.viewForRegistration);

                // Recycled holders may still hold the previous ad's view, so the container is
                // emptied first. The ad label is shown only when this ad supplies a view, and it
                // is untouched when the layout has no such container.
                View mustView = nativeAds.get(position).mustIncludeView(getContext());

                if (nativeAdItemHolder.rlMustViewHolder != null) {
                    if (nativeAdItemHolder.rlMustViewHolder.getChildCount() > 0) {
                        nativeAdItemHolder.rlMustViewHolder.removeAllViews();
                    }

                    if (mustView != null) {
                        nativeAdItemHolder.rlMustViewHolder.addView(mustView);
                        nativeAdItemHolder.rlAdTextHolder.setVisibility(View.VISIBLE);
                    } else {
                        nativeAdItemHolder.rlAdTextHolder.setVisibility(View.GONE);
                    }
                }
            } else {
                LogoItemHolder logoItemHolder = (LogoItemHolder) holder;

                if (logoItemHolder != null) {
                    // Uses the logo resource fixed in setup.
                    logoItemHolder.imgLogo.setImageResource(logoResourceID);

                    if (fadeInFirstItem) {
                        fadeInItem(logoItemHolder.imgLogo);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts the logo placeholder too, so the page count is ads plus one when a logo is
            // included.
            return nativeAds.size();
        }

        /**
         * Runs once per refresh and animates alpha from 0 to 1 over fadeInDuration, which is 300
         * ms after setup; later calls leave the view as it is.
         */
        private void fadeInItem(View itemToFade) {
            if (!firstItemAlreadyAnimated) {
                firstItemAlreadyAnimated = true;

                ObjectAnimator.ofFloat(itemToFade, View.ALPHA, 0, 1).setDuration(fadeInDuration).start();
            }
        }

        /**
         * Common base type, so one adapter can serve both the logo holder and the ad holder.
         */
        class ItemHolder extends RecyclerView.ViewHolder {

            public ItemHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Looks up its views once per holder and applies the pager's text colors and label text
         * then, so changes made after holders exist reach only newly created holders.
         */
        class NativeAdItemHolder extends ItemHolder {
            ImageView imgNativeAd;
            View viewForRegistration;
            AutofitTextView txtNativeAdButtonTitle;
            AutofitTextView txtNativeAdTitle;
            AutofitTextView txtAdText;
            RelativeLayout rlMustViewHolder;
            RelativeLayout rlAdTextHolder;
            LinearLayout llNativeItemRoot;
            ProgressBar pbLoading;

            public NativeAdItemHolder(View view) {
                super(view);

                imgNativeAd = (ImageView) view.findViewById(R.id.imgNativeAd);
                viewForRegistration = view.findViewById(registerViewForInteractionResourceID);
                // If the configured id is not in the layout, it falls back to the built-in
                // viewForRegistration id.
                viewForRegistration = (viewForRegistration != null) ? viewForRegistration : view.findViewById(R.id.viewForRegistration);

                // A ViewGroup as the registration view triggers a warning toast, shown only when
                // checkFromGooglePlay returns false.
                if (viewForRegistration instanceof ViewGroup) {
                    if (!CMSHelperFunctions.checkFromGooglePlay(getContext())) {
                        showCustomToastMessage("Greska - u setup() f-ji ne moze biti registrovan view tipa ViewGroup, ili upisi 0 ili registruj neki drugi view");
                    }
                }

                txtNativeAdButtonTitle = (AutofitTextView) view.findViewById(R.id.txtNativeAdButtonTitle);
                txtNativeAdTitle = (AutofitTextView) view.findViewById(R.id.txtNativeAdTitle);
                txtAdText = (AutofitTextView) view.findViewById(R.id.txtAdText);
                rlMustViewHolder = (RelativeLayout) view.findViewById(R.id.rlMustViewHolder);
                rlAdTextHolder = (RelativeLayout) view.findViewById(R.id.rlAdTextHolder);
                llNativeItemRoot = (LinearLayout) view.findViewById(R.id.llNativeItemRoot);
                txtNativeAdButtonTitle.setTextColor(nativeAdTitleButtonColor);
                txtNativeAdTitle.setTextColor(nativeAdTitleColor);
                pbLoading = (ProgressBar) view.findViewById(R.id.pgLoading);
                txtAdText.setText(adText);
            }
        }

        /**
         * Holds only the logo image, which is filled from logoResourceID in onBindViewHolder.
         */
        class LogoItemHolder extends ItemHolder {
            ImageView imgLogo;

            public LogoItemHolder(View view) {
                super(view);

                imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
            }
        }
    }

    // Debugging
    private void showCustomToastMessage(String messageToShow) {
        // Defaults: 30 sp text, two showings, centered on screen.
        showCustomToastMessage(messageToShow, 30, 2, true);
    }

    /**
     * Shows the toast at once and, when repeat is above 1, once more after (repeat - 1) seconds.
     * For example, repeat 2 shows it again after 1000 ms, and repeat 5 still shows it only twice,
     * the second time after 4000 ms. A txtSize of 0 means 30.
     */
    private void showCustomToastMessage(String messageToShow, int txtSize, int repeat, boolean showOnCenterOfScreen) {
        final Toast toast = Toast.makeText(getContext(), messageToShow, Toast.LENGTH_LONG);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        // from Android 11 on a text toast has no view to style
        if (toastLayout != null) {
            // Assumes the toast view's first child is its TextView.
            TextView toastTV = (TextView) toastLayout.getChildAt(0);
            toastTV.setGravity(Gravity.CENTER);
            toastTV.setTextSize(txtSize == 0 ? 30f : txtSize);
        }

        if (showOnCenterOfScreen) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        if (repeat > 1) {
            toast.show(); // Show the First toast

            new CountDownTimer((repeat - 1) * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    toast.show();
                }
            }.start();
        } else {
            toast.show();
        }
    }
}
