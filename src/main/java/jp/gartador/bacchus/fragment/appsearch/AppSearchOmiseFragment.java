/*
 * Builds a shop list screen: a header with a back button and a banner loaded through
 * PalletImageManager, an optional category bar, a RecyclerView over the activity's shared shop
 * list, and a floating search button. onCreate reads the TYPE and TYPE_VALUE arguments,
 * onCreateView builds the layout once and caches it in rootView, and onImageReady fills the banner
 * when the requested bitmap arrives. Paging runs through EndlessRecyclerOnScrollListener, which
 * sends a load event to the activity and refreshes the adapter after a delay. onResume sets the
 * activity's flagEi and adjusts its menus, and onDestroy clears flagEi again.
 */
package jp.gartador.bacchus.fragment.appsearch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.ShopListAdapter3;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Acts as the callback for its own PalletImageManager, so the banner bitmap requested in
 * onCreateView comes back through onImageReady.
 */
public class AppSearchOmiseFragment extends AbstractCommonFragment implements PalletImageManager.ImageCallback{
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;

    /**
     * Read from the TYPE and TYPE_VALUE arguments in onCreate; type decides whether the category
     * bar is shown, typeValue is its text, and both are sent again with each load-more event.
     */
    String type;
    String typeValue;

    /**
     * Cached root layout; while it is set, onCreateView returns it instead of rebuilding, and
     * onDestroy clears it.
     */
    FrameLayout rootView;
    SearchDialogFragment searchDialog;
    private RecyclerView recyclerView;
    private ShopListAdapter3 shopAdapter;
    PalletImageManager imageLoader;
    ImageView bannerImage;

    private final int defaultIdA = -1;
    private final int defaultIdB = -1;
    /**
     * Pixel height above the list: the header bitmap height, plus the category bar height when
     * that bar is shown; it becomes the list's top margin.
     */
    int contentOffset = 0;

    private List<ShopAppList> shopItems = null;

    /**
     * Runs when the banner requested in onCreateView arrives; bannerImage already exists by then,
     * because the request is made after the view is created.
     */
    @Override
    public void onImageReady(Bitmap image, String key) {
        // A null bitmap leaves the banner unchanged.
        if (image != null) {
            Bitmap mBitmap = image;
            // The target is a square with a side of touchX times 0.44, truncated to whole pixels;
            // the smaller of the two scale factors is used on both axes, so the bitmap fits inside
            // without distortion. For example, touchX 1080 gives 475, and a 950x190 bitmap has
            // scales 0.5 and 2.5, so both become 0.5 and the result is 475x95.
            float targetSize = (int) (activity.getTouchX() * 0.44);
            float scaleX = targetSize / mBitmap.getWidth();
            float scaleY = targetSize / mBitmap.getHeight();
            if (scaleX < scaleY) {
                scaleY = scaleX;
            } else {
                scaleX = scaleY;
            }
            mBitmap = CommonUtils.scaleBitmap(mBitmap, mBitmap.getWidth() * scaleX, mBitmap.getHeight() * scaleY);
            bannerImage.setImageBitmap(mBitmap);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "AppSearchOmiseFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Arguments must be set before the fragment is created; getArguments would return null and
        // reading TYPE would throw.
        Bundle bundle = getArguments();
        type = bundle.getString("TYPE");
        typeValue = bundle.getString("TYPE_VALUE");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built.
        if(container == null) {
            return null;
        }
        /**
         * インスタンス保持
         * 画面のレイアウトを複数回再構築しない為
         */
        if(this.rootView != null) {
            // The cached view may still belong to the parent from an earlier attach; it is
            // detached first, because Android throws IllegalStateException when a view that
            // already has a parent is added again.
            ViewGroup containerParent = (ViewGroup)this.rootView.getParent();
            if(containerParent != null) {
                containerParent.removeView(this.rootView);
            }
            return this.rootView;
        }
        // The layout is built only when there is no saved state.
        if(savedInstanceState == null) {
            //Viewの定義read
            rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, null);
            rootView.setBackgroundColor(Color.WHITE);

            FragmentActivity act = getActivity();
            imageLoader = new PalletImageManager(act);
            imageLoader.setCallback(this);

            // dp単位の算出
            int dpUnit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.touchStartY);
            // dpUnit above is the pixels per dp divided by activity.touchStartY, truncated to int;
            // with density 3.0 and touchStartY 1.0 it is 3, so the 7 dp back-button margin becomes
            // 21 px, while a quotient below 1 truncates to 0 and removes every dp-based margin.
            FrameLayout frameHeader = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
            // The header background comes from the getUrlCommonCommon folder; on API 24 and up it
            // is scaled by getAccelX unless that factor is 1, and its scaled height starts
            // contentOffset.
            String bgHeaderPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
            bgHeaderPath = bgHeaderPath + "omiseapp/nav_bar_bg.png";
            File fileImg = new File(bgHeaderPath);
            Bitmap mBitmap = BitmapFactory.decodeFile(fileImg.getAbsolutePath());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getAccelX() != 1) {
                mBitmap = CommonUtils.scaleBitmap(mBitmap, mBitmap.getWidth() * activity.getAccelX(), mBitmap.getHeight() * activity.getAccelX());
            }
            contentOffset = mBitmap.getHeight();

            Resources res = getResources();
            Drawable bgDrawable = new BitmapDrawable(res, mBitmap);
            frameHeader.setBackground(bgDrawable);

            //戻るボタン
            String btnBackPath = activity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppConfig.getInstance().getContainerAppId();
            // Back icon path: the external files dir, then the app name and the container app id
            // joined by an underscore, then template/ja. Unlike the header, it is scaled by
            // getAccelX on every API level.
            String btnBack_loc = btnBackPath + "/template/" + "ja" + "/nav_icon_back.png";
            File btnBackImg = new File(btnBack_loc);
            Bitmap mBtnBack = BitmapFactory.decodeFile(btnBackImg.getAbsolutePath());
            if (activity.getAccelX() != 1) {
                mBtnBack = CommonUtils.scaleBitmap(mBtnBack, mBtnBack.getWidth() * activity.getAccelX(), mBtnBack.getHeight() * activity.getAccelX());
            }
            // btnBack
            ImageView btnBack = new ImageView(getActivity()); {
                btnBack.setImageBitmap(mBtnBack);
                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp1.gravity = Gravity.CENTER_VERTICAL;
                lp1.leftMargin = 7 * dpUnit;
                btnBack.setLayoutParams(lp1);
                // Back navigation is left to the activity through the back_omise_app event, tagged
                // with this fragment's tag.
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.sendEvent(tag, "back_omise_app", null);
                    }
                });
                frameHeader.addView(btnBack);
            }

            // banner image
            ImageView targetImage = bannerImage = new ImageView(getActivity()); {
                // The braces are a plain block for grouping; bannerImage and targetImage are the
                // same view.
                bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The banner box is touchX times 0.55 by touchX times 0.1, each multiplied by
                // touchStartY and truncated; touchX 1080 and touchStartY 1.0 give 594x108 px, and
                // CENTER_INSIDE fits the later bitmap into it.
                int menuWidth = (int)(activity.getTouchX() * 0.55 * activity.touchStartY);
                int menuHeight = (int)(activity.getTouchX() * 0.1 * activity.touchStartY);
                FrameLayout.LayoutParams rLayout = new FrameLayout.LayoutParams(menuWidth,menuHeight);
                rLayout.gravity = Gravity.CENTER;
                targetImage.setLayoutParams(rLayout);

                // A null or empty stored id leaves imageId at 0 and no request is made; a
                // non-numeric id makes Integer.valueOf throw NumberFormatException.
                String id_omise = SessionPrefs.getInstance(getContext()).getImageOmise();
                int imageId = 0;
                if (id_omise != null && !id_omise.equals("")) {
                    imageId = Integer.valueOf(id_omise);
                }

                if (imageId > 0) {
                    // Only positive ids are requested; the query is "id=" plus the id, the key is
                    // the id itself, and the result reaches onImageReady.
                    imageLoader.loadImage(getActivity(), "id=" + id_omise, id_omise);
                }
                frameHeader.addView(targetImage);
            }

            // category

            if(type.equals("industry_category")) {
                // The category bar is shown only for the industry_category type. It is placed
                // directly under the header by decoding and scaling the same header image again to
                // get its height.
                FrameLayout frameCategory = (FrameLayout) rootView.findViewById(R.id.frame_category);
                frameCategory.setBackgroundColor(Color.rgb(241,241,241));

                File categoryBgFile = new File(bgHeaderPath);
                Bitmap categoryBgBitmap = BitmapFactory.decodeFile(categoryBgFile.getAbsolutePath());
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getAccelX() != 1) {
                    categoryBgBitmap = CommonUtils.scaleBitmap(categoryBgBitmap, categoryBgBitmap.getWidth() * activity.getAccelX(), categoryBgBitmap.getHeight() * activity.getAccelX());
                }

                // The bar is 34 dp tall in dpUnit steps; with dpUnit 3 and a 150 px header it is
                // 102 px tall, sits 150 px down, and contentOffset grows to 252.
                int categoryHeight= 34 * dpUnit;
                FrameLayout.LayoutParams paramsCategory = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, categoryHeight);
                paramsCategory.topMargin = categoryBgBitmap.getHeight();
                frameCategory.setLayoutParams(paramsCategory);


                TextView txtCate = new TextView(getActivity());
                txtCate.setText(typeValue);
                txtCate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 * activity.getAccelX());
                txtCate.setTextColor(Color.rgb(34, 34, 34));

                FrameLayout.LayoutParams txtCateLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                txtCateLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                txtCateLayoutParams.leftMargin = 10 * dpUnit;
                txtCate.setLayoutParams(txtCateLayoutParams);
                frameCategory.addView(txtCate);
                contentOffset = contentOffset + categoryHeight;
            }

            // shop list
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            // The adapter shares the list held by shopCodeAppList, so items added there appear after
            // notifyDataSetChanged.
            shopItems = RootActivityImpl.shopCodeAppList.getList();
            shopAdapter = new ShopListAdapter3(shopItems);
            recyclerView.setAdapter(shopAdapter);

            // Paging hook: each time the listener decides the end is near, this asks the activity
            // for the next page and schedules an adapter refresh.
            EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {

                @Override
                public void onLoadMore(int page, int total, RecyclerView view) {
                    // The next page and the total come from the shared shopCodeAppList; the
                    // load-more event is sent only when loadPage is greater than countMax, and it
                    // carries TYPE, TYPE_VALUE and Page as a string.
                    int loadPage = RootActivityImpl.shopCodeAppList.getNextPage();
                    int countMax = RootActivityImpl.shopCodeAppList.getTotal();

                    // Progress is shown on every call and hidden by the delayed refresh below,
                    // whether or not an event was sent.
                    activity.showProgress(true);
                    if (loadPage > countMax) {
                        Bundle bundle = new Bundle();
                        bundle.putString("TYPE", type);
                        bundle.putString("TYPE_VALUE", typeValue);
                        bundle.putString("Page", String.valueOf(loadPage));
                        activity.sendEvent(tag, "load_more_app_shop", bundle);
                    }
                    // The Handler binds to the calling thread's looper, which is the UI thread
                    // because scroll callbacks run there. After 800 ms the refresh is posted to
                    // the RecyclerView, so items added to the shared list within that time become
                    // visible.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    shopAdapter.notifyDataSetChanged();
                                    activity.showProgress(false);
                                }
                            });
                        }
                    }, 800);
                }
            };
            recyclerView.addOnScrollListener(scrollListener);

            FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listLayoutParams.topMargin = contentOffset;
            recyclerView.setLayoutParams(listLayoutParams);

            //検索アイコン
            String iconSearch = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon();
            // The search icon comes from the getUrlCommon folder, not getUrlCommonCommon, and it
            // is scaled by getAccelX on every API level.
            iconSearch = iconSearch + "omiseapp/float_btn_search.png";
            File fileBSearch = new File(iconSearch);
            Bitmap mBitmapBSearch = BitmapFactory.decodeFile(fileBSearch.getAbsolutePath());
            if(activity.getAccelX() != 1) {
                mBitmapBSearch = CommonUtils.scaleBitmap(mBitmapBSearch, mBitmapBSearch.getWidth() * activity.getAccelX(), mBitmapBSearch.getHeight() * activity.getAccelX());
            }
            ImageView iconBSearch = rootView.findViewById(R.id.img_search);
            iconBSearch.setImageBitmap(mBitmapBSearch);
            FrameLayout.LayoutParams bannerIconSearchLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bannerIconSearchLayout.gravity = Gravity.BOTTOM|Gravity.RIGHT;
            bannerIconSearchLayout.rightMargin = 10 * dpUnit;
            bannerIconSearchLayout.bottomMargin = 25 * dpUnit;
            iconBSearch.setLayoutParams(bannerIconSearchLayout);
            iconBSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showProgress(true);
                    Bundle dialogArgs = new Bundle();
                    // The dialog receives TYPE_SEARCH=searchList and is shown under the tag "Tag";
                    // each tap makes a new instance and keeps it in searchDialog.
                    dialogArgs.putString("TYPE_SEARCH", "searchList");
                    // Create and show the dialog.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    searchDialog = SearchDialogFragment.newInstance();
                    searchDialog.setArguments(dialogArgs);
                    searchDialog.show(ft, "Tag");
                }
            });
        }
        // Reached on the first build and on the saved-state path, but not when the cached view is
        // returned early.
        activity.setHeaderVisible(false);
        return rootView;
    }


    @Override
    public void onDestroy() {
        // Dropping the cached view makes the next onCreateView build the layout again.
        if(rootView != null) {
            rootView = null;
        }
        // flagEi is cleared here and set again at the end of onResume.
        activity.flagEi = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        String sharedPreferencesName = AppConfig.getInstance().getPrefKey()+"_"+ activity.appId;
        getActivity().getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        // Each return to the foreground resets the activity's beacon flag, back flag and retry
        // counter.
        if(activity != null){
            activity.beaconStopped = false;
            activity.clearBackFlag();
            activity.retryCount = 0;

            // Menu states are only changed when the bottom menu exists; here the actions 3 and
            // 5 are set as well.
            if(activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(5);
                activity.bottomMenuFragment.setRightAction(5);
            }
            if(activity.footerFragment != null){
                activity.setFooterFragmentVisible(false);
            }

        }
        activity.flagEi = true;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
