/*
 * Shows one recipe package read from the database by the id in its arguments: its caption, its
 * description, up to four thumbnails and the buttons for getting it. Tapping a thumbnail shows an
 * overlay copy that grows from the thumbnail's rectangle to the full display width. setAnimation
 * moves it by interpolating between the two rectangles in the anim fields, either driven by an
 * ObjectAnimator on the "Animation" property or set at once. A successful share or purchase swaps
 * the caption for a congratulation text and hides the buttons. The back button returns to the
 * fragment chosen by backId.
 */
package com.zennerex.BonAppetit.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.activity.SharingActivity;
import com.zennerex.BonAppetit.api.model.PackageModel;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.util.InApUtils;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.util.inap.IabHelper;
import com.zennerex.BonAppetit.util.inap.IabResult;
import com.zennerex.BonAppetit.util.inap.Purchase;
import com.zennerex.BonAppetit.view.RecipePackBkgndLayout;
import com.zennerex.BonAppetit.view.SpinnerImageView;

import java.util.ArrayList;

/**
 * This fragment used for getting Recipe Package
 */
public class RecipePackFragment extends MainFragment implements FragmentSaver {
    /**
     * Static, so the list outlives this instance; it is loaded again for this package each time
     * the view is created.
     */
    private static ArrayList<String> imageUrls;
    /**
     * Argument keys. The congratulation flag also lives in the arguments bundle, so it survives
     * the view being created again for this instance.
     */
    private static final String PACKAGE_ID = "PACKAGE_ID";
    private static final String IS_CONGRATULATIONS = "IS_CONGRATULATIONS";
    /**
     * Key for the id of the fragment to return to
     */
    private static final String BACK_ID = "BACK_ID";
    /**
     * Null when the database returns no package for the id. onCreateView checks this and only then
     * wires the tweet and buy buttons, whose handlers use it without a check.
     */
    private PackageModel packageModel;
    /**
     * Overlay animation endpoints in pixels, relative to rootView. The 1 values are the tapped
     * thumbnail's left, top, width and height, and the 2 values are the full-width target. animX2
     * is always 0, and animY2 is worked out once from image1's top.
     */
    int animW1, animH1, animW2, animH2, animX1, animX2, animY1, animY2;
    /**
     * Last progress passed to setAnimation, 0 for the thumbnail and 1 for full width. getAnimation
     * returns it as the start value for a single-value ObjectAnimator.
     */
    private float varAnimation;
    private ImageView animationImage;
    private Context context;
    private View rootView;
    private TextView caption;
    /**
     * Id of the fragment to return to
     */
    private int backId;

    /**
     * packageId must not be null, since putLong unboxes it. A new instance always starts with the
     * congratulation flag off.
     */
    public static RecipePackFragment getInstance(Long packageId, int backId) {
        Bundle args = new Bundle();
        args.putLong(PACKAGE_ID, packageId);
        setIsCongratulation(args, false);
        args.putInt(BACK_ID, backId);

        RecipePackFragment fragment = new RecipePackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RecipePackFragment() {
        setWithBottomBar(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        Long packageId = args.getLong(PACKAGE_ID);
        // Loaded once per instance; the view code below tolerates a null result.
        packageModel = DbAdapter.getPackage(getActivity(), packageId);
        backId = args.getInt(BACK_ID);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Needs a non-null container. This context is used by the image loader, the database calls
        // and the congratulation text.
        context = container.getContext();
        rootView = inflater.inflate(R.layout.recipe_pack_layout, container, false);
        //TopBar
        this.initTopbar();
        ((RecipePackBkgndLayout) rootView.findViewById(R.id.bottom_layout)).setMode(false);
        //init caption
        caption = (TextView) rootView.findViewById(R.id.caption_textview);
        caption.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "noteworthy.ttf"));
        if (packageModel != null) {
            caption.setText(packageModel.getName());
            //set recipe package text
            TextView textView = (TextView) rootView.findViewById(R.id.recipe_pack_text);
            textView.setText(packageModel.getDescription());
        }
        //init images
        animationImage = (ImageView) rootView.findViewById(R.id.animation_image);
        animationImage.setOnClickListener(onAnimationImageClick);
        SpinnerImageView imageView1 = (SpinnerImageView) rootView.findViewById(R.id.image1);
        imageView1.setOnClickListener(onImageClick);
        SpinnerImageView imageView2 = (SpinnerImageView) rootView.findViewById(R.id.image2);
        imageView2.setOnClickListener(onImageClick);
        SpinnerImageView imageView3 = (SpinnerImageView) rootView.findViewById(R.id.image3);
        imageView3.setOnClickListener(onImageClick);
        SpinnerImageView imageView4 = (SpinnerImageView) rootView.findViewById(R.id.image4);
        imageView4.setOnClickListener(onImageClick);

        // Set height of image frames with dynamic height depend on display width
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                // Frame height is 7/24 of the display width, so a display 720 px wide gives
                // round(720 × 7 / 24) = 210 px. Posting to the main thread queue makes this run
                // after onCreateView returns, when the frames are part of rootView.
                int height = Math.round(Utils.getDisplayWidth(context) * 7f / 24f);
                setImageHeight(R.id.image_frame1, height);
                setImageHeight(R.id.image_frame2, height);
                setImageHeight(R.id.image_frame3, height);
                setImageHeight(R.id.image_frame4, height);
            }
        });

        //setup buy/twite button
        if (packageModel != null) {
            // Purchase type 0 shows only the buy layout, and any other value shows the
            // tweet-and-buy layout. Both buy buttons share onBuyClick.
            boolean isTweetAndBuy = packageModel.getPurchaseType() != 0;

            View twitAndBuyLayout = rootView.findViewById(R.id.recipe_pack_twitbuy_layout);
            twitAndBuyLayout.setVisibility(isTweetAndBuy ? View.VISIBLE : View.GONE);
            twitAndBuyLayout.findViewById(R.id.recipe_pack_tweet_button).setOnClickListener(onTwitClick);
            twitAndBuyLayout.findViewById(R.id.recipe_pack_buy_button).setOnClickListener(onBuyClick);

            View buyLayout = rootView.findViewById(R.id.recipe_pack_buy_layout);
            buyLayout.setVisibility(isTweetAndBuy ? View.GONE : View.VISIBLE);
            buyLayout.findViewById(R.id.recipe_pack_buy_button).setOnClickListener(onBuyClick);


            //mark the package as shown
            if (!packageModel.isShowed()) {
                // The database is written only the first time the package is shown.
                packageModel.setIsShowed(true);
                DbAdapter.updatePackageIsShowed(context, packageModel);
            }
        }
        //Set congratulations text
        if (getIsCongratulation(getArguments())) {
            setCongratulationView();
        }
        // imageUrls is replaced on every view creation. It becomes an empty list when there is no
        // package or no images, so the size checks below never see null.
        imageUrls = packageModel != null ? DbAdapter.getPackageImgs(context, packageModel.getId()) : null;
        if (imageUrls == null) imageUrls = new ArrayList<String>();
        //download image
        if (imageUrls.size() > 0) {
            this.loadImageToImageView(imageUrls.get(0), imageView1);
        }
        if (imageUrls.size() > 1) {
            this.loadImageToImageView(imageUrls.get(1), imageView2);
        }
        if (imageUrls.size() > 2) {
            this.loadImageToImageView(imageUrls.get(2), imageView3);
        }
        if (imageUrls.size() > 3) {
            this.loadImageToImageView(imageUrls.get(3), imageView4);
        }
        return rootView;
    }

    private void loadImageToImageView(String imageUrl, SpinnerImageView imageView) {
        ImageLoader.getInstance(context).loadBitmap(imageUrl, imageView, 1);
    }

    /**
     * Set image height
     *
     * @param imageFrameId Id of view, which containing the image
     * @param height       new height
     */
    private void setImageHeight(int imageFrameId, int height) {
        // The frame's parent must be a LinearLayout, or the cast of its layout params throws
        // ClassCastException.
        View view = rootView.findViewById(imageFrameId);
        LinearLayout.LayoutParams frameparams = (LinearLayout.LayoutParams) view.getLayoutParams();
        frameparams.height = height;
        view.setLayoutParams(frameparams);
    }

    private void initTopbar() {
        //init topbar
        TopBar topBar = ((MainActivity) getActivity()).getTopBar();
        topBar.clearAll();
        topBar.setCaption(R.string.recipe_pack_caption);
        topBar.addBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A backId that matches none of these cases leaves the back button with no effect.
                switch (backId) {
                    case RecipeFragment.SEARCH:
                        // Search Recipe
                        ((MainActivity) getActivity()).setActiveFragment(SearchRecipeFragment.class.getName(), false);
                        break;
                    case RecipeFragment.MAIN:
                        // Recipes List
                        ((MainActivity) getActivity()).setActiveFragment(RecipesListFragment.class.getName(), false);
                        break;
                    case RecipeFragment.MAIN_SEARCH:
                        // Search Main
                        ((MainActivity) getActivity()).setActiveFragment(SearchMainFragment.class.getName(), false);
                        break;
                    case RecipeFragment.BEST_RECIPES:
                        // Best Recipes
                        ((MainActivity) getActivity()).setActiveFragment(BestRecipesFragment.class.getName(), false);
                        break;
                    case RecipeFragment.SHOP:
                        // Shop
                        ((MainActivity) getActivity()).setActiveFragment(ShopFragment.class.getName(), false);
                        break;
                }
            }
        });
    }

    private static int getProgress(int start, int end, float bridge) {
        // Linear interpolation rounded to whole pixels: start 100, end 720 and bridge 0.5 give
        // round(620 × 0.5 + 100) = 410.
        return Math.round((end - start) * bridge + start);
    }

    //region Setter and Getter
    public float getAnimation() {
        return varAnimation;
    }

    public void setAnimation(float bridge) {
        varAnimation = bridge;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) animationImage.getLayoutParams();
        assert params != null;
        // The overlay is moved through its left and top margins and resized, all from the same
        // progress. Its parent must be a FrameLayout.
        params.setMargins(getProgress(animX1, animX2, bridge), getProgress(animY1, animY2, bridge), 0, 0);
        params.width = getProgress(animW1, animW2, bridge);
        params.height = getProgress(animH1, animH2, bridge);
        animationImage.setLayoutParams(params);
    }
    //endregion Setter and Getter


    //region Listeners
    private View.OnClickListener onImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SpinnerImageView spinnerImageView = (SpinnerImageView) v;
            int[] location = new int[]{0, 0};
            spinnerImageView.getLocationOnScreen(location);
            animX1 = location[0];
            animY1 = location[1];
            rootView.getLocationOnScreen(location);
            // Subtracting rootView's screen position gives coordinates relative to rootView. A
            // thumbnail at (30, 400) in a root at (0, 100) gives animX1 30 and animY1 300.
            animX1 -= location[0];
            animY1 -= location[1];

            animX2 = 0;
            // 0 means not yet measured, so after the first tap the target top is cached. It is
            // image1's top, the top of the image block.
            if (animY2 == 0) {
                rootView.findViewById(R.id.image1).getLocationOnScreen(location);
                animY2 = location[1];
                rootView.getLocationOnScreen(location);
                animY2 -= location[1];
            }

            animW1 = spinnerImageView.getWidth();
            animH1 = spinnerImageView.getHeight();
            // A thumbnail that is not yet laid out has width 0, and the tap is ignored; this also
            // keeps the division below from dividing by zero.
            if (animW1 > 0) {
                animW2 = Utils.getDisplayWidth(context);
                // Keeps the aspect ratio: a 200 × 150 thumbnail on a 720 px display grows to 720 ×
                // 540.
                animH2 = Math.round(1f * animW2 * animH1 / animW1);
                animationImage.setImageDrawable(spinnerImageView.getDrawable());
                animationImage.setVisibility(View.VISIBLE);
                if(Utils.isAndroid3_0()) {
                    // The animator has only an end value and reads its start from getAnimation, so
                    // progress is reset to 0 first. The change lasts 200 ms, while the other
                    // branch jumps straight to the end.
                    varAnimation = 0f;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(RecipePackFragment.this, "Animation", 1f);
                    animator.setDuration(200);
                    animator.start();
                }else{
                    setAnimation(1f);
                }
            }
        }
    };
    private View.OnClickListener onAnimationImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(Utils.isAndroid3_0()) {
                // The same animation runs in reverse, from 1 back to 0, and the listener hides the
                // overlay when it ends.
                varAnimation = 1f;
                ObjectAnimator animator = ObjectAnimator.ofFloat(RecipePackFragment.this, "Animation", 0f);
                animator.setDuration(200);
                animator.start();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animationImage.setVisibility(View.GONE);
                        animation.removeAllListeners();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }else{
                // Without the animator, the overlay shrinks and hides at once.
                setAnimation(0f);
                animationImage.setVisibility(View.GONE);
            }
        }
    };
    private View.OnClickListener onTwitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharingActivity.show(getActivity(), packageModel.getPostingImageUrl(), new SharingActivity.OnSharingSuccessListener() {
                @Override
                public void onSuccess() {
                    // Storing the flag in the arguments keeps the congratulation view if this
                    // fragment's view is created again.
                    setIsCongratulation(getArguments(), true);
                    DbAdapter.dropPackageInRecipes(context, packageModel.getId());
                    setCongratulationView();
                }
            });
        }
    };
    private View.OnClickListener onBuyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Utils.log("Purchase finished: " + result + ", purchase: " + purchase);

                    // A failed purchase only logs and leaves the buttons in place. A successful
                    // one changes the same views as setCongratulationView, but it neither sets the
                    // argument flag nor writes to the database.
                    if (result.isFailure()) {
                        Utils.log("Error purchasing: " + result);
                        return;
                    } else {
                        caption.setText(getCongratulationText());
                        rootView.findViewById(R.id.buttons_text_layout).setVisibility(View.GONE);
                        Utils.log("Purchase successful.");
                    }
                }
            };

            InApUtils.purchase(
                    (MainActivity) RecipePackFragment.this.getActivity(),
                    packageModel.getCost(),
                    mPurchaseFinishedListener
            );
        }
    };
    //endregion Listeners

    //region Congratulation
    private String getCongratulationText() {
        String text = context.getString(R.string.sharing_congrat_text);
        // Each "_" in the resource text becomes the quoted package name, so a text "Get _ now"
        // with the name Soups reads Get "Soups" now.
        return text.replace("_", "\"" + packageModel.getName() + "\"");
    }

    private void setCongratulationView() {
        caption.setText(getCongratulationText());
        rootView.findViewById(R.id.buttons_text_layout).setVisibility(View.GONE);
    }
    //endregion Congratulation

    private static boolean getIsCongratulation(Bundle args) {
        // The flag is read from the given bundle, and a missing key reads as false.
        return args.getBoolean(IS_CONGRATULATIONS);
    }

    private static void setIsCongratulation(Bundle args, boolean value) {
        args.putBoolean(IS_CONGRATULATIONS, value);
    }

    @Override
    public Bundle saveCurrentState() {
        // Returns null, since the package id, back id and congratulation flag are already kept in
        // the arguments.
        return null;
    }
}
