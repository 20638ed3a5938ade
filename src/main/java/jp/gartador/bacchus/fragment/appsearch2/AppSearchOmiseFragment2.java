/*
 * Builds a shop list screen for the app search. It has a navigation bar whose background and icons
 * are bitmaps decoded from files in storage, an optional category bar, a paged RecyclerView and a
 * floating search button. onCreate must run first, since it stores the activity and reads the TYPE
 * and TYPE_VALUE arguments that onCreateView and the scroll listener use. Each bitmap is rescaled
 * by the activity's getAccelX factor unless that factor is 1, and the heights of the bars add up
 * to the list's top margin. The shop logo arrives later through PalletImageManager, which calls
 * back onImageReady, while onResume sets and onDestroy clears the activity's flagEi.
 */
package jp.gartador.bacchus.fragment.appsearch2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import jp.gartador.bacchus.fragment.appsearch.EndlessRecyclerOnScrollListener;
import jp.gartador.bacchus.fragment.appsearch.SearchDialogFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Shop list fragment for the app search
 */
public class AppSearchOmiseFragment2 extends AbstractCommonFragment implements PalletImageManager.ImageCallback {

    /**
     * The built view is kept here so later onCreateView calls return it instead of inflating
     * again; onDestroy clears it.
     */
    FrameLayout rootView;
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;

    SearchDialogFragment searchDialog;
    private RecyclerView recyclerView;
    private ShopListAdapter3 adapter;

    private final int initialPage = -1;
    private final int initialOffset = -1;

    /**
     * Pixel distance from the top at which the list starts. It is set to the scaled navigation bar
     * height, then raised by the category bar height when that bar is shown.
     */
    int listTopOffset = 0;

    /**
     * Both come from the fragment arguments. searchType decides whether the category bar appears,
     * typeValue is that bar's title, and both are sent again with each load-more request.
     */
    String searchType;
    String typeValue;

    /**
     * Created in onCreateView with this fragment as its callback, so a loaded logo is delivered to
     * onImageReady and drawn into logoView.
     */
    PalletImageManager shopLoader;
    ImageView logoView;

    /**
     * The list object taken from activity.shopCodeAppList. The adapter is built over it, and
     * load-more only notifies the adapter and never replaces the list.
     */
    private List<ShopAppList> shopList = null;

    @Override
    public void onImageReady(Bitmap b, String cacheKey) {
        // Fits the logo inside a square whose side is 0.44 of getTouchX and keeps its aspect
        // ratio. For example, getTouchX 1000 gives a side of 440, and an 880 × 220 logo gets scale
        // min(0.5, 2.0) = 0.5, so it becomes 440 × 110. A null bitmap leaves the current image
        // unchanged.
        if (b != null) {

            // The product is truncated to an int before it is stored as a float, so the side is a
            // whole number of pixels.
            float maxSide = (int) (activity.getTouchX() * 0.44);
            float scale = Math.min(maxSide / b.getWidth(),
                    maxSide / b.getHeight());
            Bitmap scaledLogo = CommonUtils.scaleBitmap(b,
                    b.getWidth() * scale, b.getHeight()
                            * scale);

            logoView.setImageBitmap(scaledLogo);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag names this fragment in the events it sends to the activity. The arguments read below
        // must have been set before the fragment is created.
        tag ="AppSearchOmiseFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        Bundle bundle = this.getArguments();
        searchType = bundle.getString("TYPE");
        typeValue = bundle.getString("TYPE_VALUE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }

        // A view can have only one parent, so the cached view is detached from its old parent
        // before it is handed back; adding it again while still attached would throw.
        if (rootView != null) {
            // 既にあるViewを再利用する
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // Only a cached view is returned as it is; a restored fragment has none yet and builds
        // its view below like a new one.
        if (rootView != null) {
            activity.setHeaderVisible(false);
            return rootView;
        }

        rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop_wagamachi, null);
        rootView.setBackgroundColor(Color.WHITE);

        Bitmap bitmap;

        FragmentActivity pActivity = getActivity();
        shopLoader = new PalletImageManager(pActivity);
        shopLoader.setCallback(this);

        // One dp in pixels, scaled by getAccelX and divided by touchStartY, then truncated to int.
        // For example, density 2.0, getAccelX 1.5 and touchStartY 1 give 3 pixels per unit.
        // Results below one truncate to 0, which zeroes every margin built from this value.
        int unitSize = (int) (TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                * activity.getAccelX() / activity.touchStartY);

        /*
         *
         * Navigation
         *
         */
        FrameLayout frameNavigation = (FrameLayout) rootView.findViewById(
                R.id.frame_navigation);
        // The navigation bar background is read from a path under getUrlCommonCommon, and its
        // scaled height fixes where the list starts.
        String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/nav_bar_bg.png";
        File file = new File(path);
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Images are used as decoded when the factor is exactly 1 and are scaled in both
        // dimensions otherwise.
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(), bitmap.getHeight() * activity.getAccelX());
        }
        listTopOffset = bitmap.getHeight();

        Resources r = getResources();
        BitmapDrawable drawable = new BitmapDrawable(r,bitmap);
        frameNavigation.setBackground(drawable);

        /*
         * <ナビアイコン
         *
         */
        File bgNavIconBack = new File(activity.getExternalFilesDir(null) + "/"
                + getResources().getString(R.string.app_name)
                + "_" + AppConfig.getInstance().getContainerAppId() + "/template/ja/nav_icon_back.png");
        Bitmap navIconBitmap = BitmapFactory.decodeFile(bgNavIconBack.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            navIconBitmap = CommonUtils.scaleBitmap(navIconBitmap, navIconBitmap.getWidth() * activity.getAccelX(), navIconBitmap.getHeight() * activity.getAccelX());
        }

        ImageView navIcon = new ImageView(pActivity);
        navIcon.setImageBitmap(navIconBitmap);
        FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params6.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        params6.leftMargin = 7 * unitSize ;
        navIcon.setLayoutParams(params6);
        navIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back icon and the close icon send the same "back_wagamachi_app" event, so
                // both leave the screen the same way.
                activity.sendEvent(tag, "back_wagamachi_app",null);
            }
        });
        frameNavigation.addView(navIcon);

        logoView = new ImageView(getActivity());
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo box is 0.55 by 0.1 of getTouchX, times touchStartY. For example, getTouchX 1000
        // and touchStartY 1 give 550 × 100, and CENTER_INSIDE keeps the scaled logo within that
        // box.
        FrameLayout.LayoutParams omiseLogoParam = new FrameLayout.LayoutParams(
                (int) ((activity.getTouchX() * 0.55) * activity.touchStartY),
                (int) ((activity.getTouchX() * 0.1) * activity.touchStartY));
        omiseLogoParam.gravity = Gravity.CENTER;

        logoView.setLayoutParams(omiseLogoParam);

        String id = SessionPrefs.getInstance(getContext()).getImageOmise();

        // An id that is null or empty leaves imageId at 0, so no logo is requested. A non-numeric
        // id makes Integer.valueOf throw NumberFormatException.
        int imageId = 0;
        if (id != null && !id.equals("")) {
            imageId = Integer.valueOf(id);
        }

        // Only positive ids are fetched, with "id=" plus the id as the request and the id itself
        // as the cache key.
        if (imageId > 0) {
            shopLoader.loadImage(getActivity(), "id=" + id, id);
        }

        frameNavigation.addView(logoView);

        /*
         * <閉じるアイコン
         *
         */
        File bgNavIconClose = new File(activity.getExternalFilesDir(null) + "/"
                + getResources().getString(R.string.app_name)
                + "_" + AppConfig.getInstance().getContainerAppId() + "/common/ja/omiseapp/nav_icon_close.png");
        Bitmap navIconCloseBitmap = BitmapFactory.decodeFile(bgNavIconClose.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            navIconCloseBitmap = CommonUtils.scaleBitmap(navIconCloseBitmap, navIconCloseBitmap.getWidth() * activity.getAccelX(), navIconCloseBitmap.getHeight() * activity.getAccelX());
        }

        pActivity = getActivity();
        ImageView navIconClose = new ImageView(pActivity);
        navIconClose.setImageBitmap(navIconCloseBitmap);
        FrameLayout.LayoutParams params7 = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params7.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        params7.rightMargin = 7 * unitSize;
        navIconClose.setLayoutParams(params7);
        navIconClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sendEvent(tag, "back_wagamachi_app",null);
            }
        });
        frameNavigation.addView(navIconClose);

        /*
         * <カテゴリ
         *
         */
        if (searchType.equals("industry_category")) {

            FrameLayout frameCategory = (FrameLayout) rootView.findViewById(
                    R.id.frame_category);
            frameCategory.setBackgroundColor(Color.rgb(241,241,241));
            // The navigation bar image is decoded again from the same file, so the category bar's
            // top margin equals the bar height and the category bar sits just below it.
            Bitmap bitmapCategory = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (activity.getAccelX() != 1) {
                bitmapCategory = CommonUtils.scaleBitmap(bitmapCategory, bitmapCategory.getWidth() * activity.getAccelX(), bitmapCategory.getHeight() * activity.getAccelX());
            }

            FrameLayout.LayoutParams frameCategoryParam = new FrameLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, 34 * unitSize);
            frameCategoryParam.topMargin = bitmapCategory.getHeight();
            frameCategory.setLayoutParams(frameCategoryParam);

            pActivity = getActivity();
            TextView txtTitleCategory = new TextView(pActivity);
            txtTitleCategory.setText(typeValue);
            // setTextSize takes scaled pixels, so 12 is multiplied by the same factor as the
            // images.
            txtTitleCategory.setTextSize(12f * activity.getAccelX());
            txtTitleCategory.setTextColor(Color.rgb(34,34,34));
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.CENTER_VERTICAL;
            params2.leftMargin = 10 * unitSize;
            txtTitleCategory.setLayoutParams(params2);
            frameCategory.addView(txtTitleCategory);

            listTopOffset += frameCategoryParam.height;
        }

        /*
         *
         * Recycler View
         *
         */
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        shopList = activity.shopCodeAppList.getList();
        adapter = new ShopListAdapter3(shopList);
        recyclerView.setAdapter(adapter);

        EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int itemTotal, final RecyclerView view) {

                // A new page is requested only when the list model reports a next page above the
                // current one. The request is a "load_more_app_shop" event carrying the type,
                // value and page number.
                int nextPage = activity.shopCodeAppList.getNextPage();
                int calledPage = activity.shopCodeAppList.getCurrentPage();
                // Progress is shown even when no request is sent, because the delayed task below
                // always hides it.
                activity.showProgress(true);

                if(nextPage > calledPage)
                {
                    // load next page
                    Bundle bundleMoreShop = new Bundle();
                    bundleMoreShop.putString("TYPE", searchType);
                    bundleMoreShop.putString("TYPE_VALUE", typeValue);
                    bundleMoreShop.putString("Page", String.valueOf(nextPage));
                    activity.sendEvent(tag, "load_more_app_shop", bundleMoreShop);
                }

                // After a fixed 800 ms delay the adapter is told to redraw and progress is hidden.
                // Posting through the RecyclerView runs that on the UI thread, and the Handler
                // uses the looper of the thread that calls onLoadMore.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                activity.showProgress(false);
                            }
                        });
                    }
                }, 800);

            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        FrameLayout.LayoutParams paramsRecycler = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The margin pushes the list below the navigation bar and, when present, the category bar.
        paramsRecycler.topMargin = listTopOffset;
        recyclerView.setLayoutParams(paramsRecycler);


        /*
         *
         *  Search Icon
         *
         *   */
        String pathIconSearch = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/float_btn_search.png";
        File iconSearch = new File(pathIconSearch);
        Bitmap bitmapSearchIcon = BitmapFactory.decodeFile(iconSearch.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmapSearchIcon = CommonUtils.scaleBitmap(bitmapSearchIcon, bitmapSearchIcon.getWidth() * activity.getAccelX(), bitmapSearchIcon.getHeight() * activity.getAccelX());
        }

        ImageView imgSearch = (ImageView) rootView.findViewById(R.id.img_search);
        imgSearch.setImageBitmap(bitmapSearchIcon);
        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params5.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        params5.rightMargin = 10 * unitSize;
        params5.bottomMargin = 25 * unitSize;
        imgSearch.setLayoutParams(params5);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress is shown first, then a SearchDialogFragment opens with "searchList" as
                // its TYPE_SEARCH argument.
                activity.showProgress(true);
                Bundle bundleSearch = new Bundle();
                String searchListOmise = "searchList";
                bundleSearch.putString("TYPE_SEARCH", searchListOmise);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                searchDialog = SearchDialogFragment.newInstance();
                searchDialog.setArguments(bundleSearch);
                searchDialog.show(ft, "Tag");
            }
        });

        // The activity header is hidden each time a new view is built.
        activity.setHeaderVisible(false);

        return rootView;

    }

    @Override
    public void onDestroy() {
        // Dropping the cached view makes a recreated fragment inflate a fresh one. flagEi, which
        // onResume sets, is cleared here.
        if(rootView != null)
            rootView = null;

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

        // The preference file name joins the configured prefix and the activity's appId with an
        // underscore.
        String PREF_KEY = AppConfig.getInstance().getPrefKey() + "_"
                + activity.appId;
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences(PREF_KEY,
                        Context.MODE_PRIVATE);

        if (activity != null) {
            activity.beaconStopped = false;
            activity.clearBackFlag();
            activity.retryCount = 0;

            // The bottom menu shows icons 3 and 4 while this screen is in front. The footer is
            // hidden only when one exists.
            if (activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setRightIcon(4);
            }
            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(false);
            }
        }

        // flagEi stays true from here until onDestroy.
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
