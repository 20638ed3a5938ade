/*
 * Builds a scrollable shop list screen with a custom navigation bar. onCreateView inflates the
 * layout once and keeps it in contentView, so later calls detach and return the same view. The
 * navigation bar, the list and the floating button take their images from files under a stored
 * base path, with alternate files when activity.isOfuroSearchContainer is set, and each image is
 * scaled by activity.getAccelX() when that is not 1. Taps and scrolling to the end are passed to
 * the activity as named events tagged with this fragment's tag, while the navigating flag drops
 * repeated taps and onResume clears it. onCreate must run before onCreateView, because it sets
 * activity and displayMetrics.
 */
package jp.gartador.bacchus.fragment.shopdetails;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.ShopListAdapter4;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.appsearch.EndlessRecyclerOnScrollListener;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class OmiseSearchShopListFragment extends AbstractCommonFragment implements PalletImageManager.ImageCallback {
    protected FrameLayout contentView; // インフレートしたレイアウトデータ
    protected DisplayMetrics displayMetrics; // 端末の画面解像度を格納
    private RecyclerView recyclerView;
    protected PalletImageManager imageLoader; // 画像取得API
    protected Resources resources;
    protected RootActivityImpl activity;
    protected TextView label; // ラベル
    /**
     * Set by both nav icon taps and cleared in onResume; the back icon also clears it right after
     * sending its event.
     */
    public boolean navigating = false; // ナビゲーションフラグ
    /**
     * Height in pixels of the scaled nav bar background; it becomes the list's top margin so rows
     * start below the bar.
     */
    protected int navBarHeight = 0; // ナビゲーションバーの高さ
    /**
     * Kept as a field so onImageReady can swap in a loaded bitmap for the back icon.
     */
    protected ImageView imageView; // 画像
    /**
     * The same list object is handed to the adapter in createAdapter, so it must be assigned
     * before that call.
     */
    protected List<DemoShopRecord> shops = null;
    protected ShopListAdapter4 adapter;

    // 画像取得成功時の処理
    @Override
    public void onImageReady(Bitmap bitmap, String source) {
        // A null bitmap leaves the current icon unchanged.
        if (bitmap != null) {
            // 縦横比を保ったまま幅の0.44倍に収まるよう縮小する
            double boxWidthDouble = ((double) activity.getTouchX()) * 0.44;
            // The box edge is 0.44 × activity.getTouchX(), truncated. For example, 1000 gives a
            // box of 440.
            int boxWidth = (int) boxWidthDouble;

            // Taking the smaller ratio fits both sides inside the square box. For example, an
            // 880×440 bitmap gives min(0.5, 1.0) = 0.5 and becomes 440×220.
            float scale = Math.min(
                    ((float) boxWidth) / bitmap.getWidth(),
                    ((float) boxWidth) / bitmap.getHeight());

            bitmap = CommonUtils.scaleBitmap(bitmap, (bitmap.getWidth() * scale), (bitmap.getHeight() * scale));
            // This is the imageView field, the back icon built in onCreateView.
            imageView.setImageBitmap(bitmap);
        }
    }

    // 施設リストadapter作成
    public void createAdapter() {
        // Replaces any earlier adapter, and this one only gets attached if recyclerView.setAdapter
        // is called afterwards, as onCreateView does.
        adapter = new ShopListAdapter4(shops);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every event sent to the activity from this fragment carries this tag.
        tag = "OmiseSearchListShopFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so the fragment gets no view.
        if (container == null) {
            return null;
        }

        // A view can have only one parent, so the kept view is detached from its old container
        // before being returned. Otherwise adding it to the new container would throw
        // IllegalStateException. This path skips setHeaderVisible.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }

            return contentView;
        }
        // All building happens whenever no view is kept, including on a restore from saved state.
        if (contentView == null) {

            contentView = (FrameLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_list_shop, container, false);
            contentView.setBackgroundColor(Color.WHITE);

            // Registers this fragment as the callback, so loaded images arrive in onImageReady.
            imageLoader = new PalletImageManager(getActivity());
            imageLoader.setCallback(this);

            // Uses one dip in pixels, times getAccelX(), divided by touchStartY, then truncated.
            // For example, a density of 2, getAccelX 1.5 and touchStartY 3 give 1, so margins
            // below are 7, 10 and 25 pixels. A result under 1 truncates to 0 and removes those
            // margins.
            int screenAdjust = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getAccelX() / activity.touchStartY);

            //ナビゲーションバー作成
            FrameLayout nav = (FrameLayout) contentView.findViewById(R.id.frame_navigation);
            String fName = "omiseapp/nav_bar_bg.png";

            File fileNavBar;
            // The nav images are resolved against getUrlCommonCommon(), while the floating button
            // further down uses getUrlCommon().
            fileNavBar = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + fName);
            //ESモードが入ったら固定でOFURO SEARCHの画像を使用する
            File file = activity.isOfuroSearchContainer ? new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png") : fileNavBar;
            String pass = file.getAbsolutePath();
            Bitmap mBackgroundImg = BitmapFactory.decodeFile(pass);
            if (activity.getAccelX() != 1) {
                mBackgroundImg = CommonUtils.scaleBitmap(mBackgroundImg,
                        mBackgroundImg.getWidth() * activity.getAccelX(),
                        mBackgroundImg.getHeight() * activity.getAccelX());
            }
            // Read after scaling, so the list's top margin matches the bar as drawn.
            navBarHeight = mBackgroundImg.getHeight();
            nav.setBackground(new BitmapDrawable(getResources(), mBackgroundImg));

            //バックボタン処理
            String back = "omiseapp/nav_icon_back.png";

            File file2;
            file2 = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + back);

            //ESモードが入ったら固定でOFURO SEARCHの画像を使用する
            File backFile = activity.isOfuroSearchContainer ? new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_back.png") : file2;

            String pass2 = backFile.getAbsolutePath();
            Bitmap mBackgroundImg2 = BitmapFactory.decodeFile(pass2);
            if (activity.getAccelX() != 1) {
                mBackgroundImg2 = CommonUtils.scaleBitmap(mBackgroundImg2,
                        mBackgroundImg2.getWidth() * activity.getAccelX(),
                        mBackgroundImg2.getHeight() * activity.getAccelX());
            }
            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(mBackgroundImg2);
            FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.gravity = Gravity.CENTER_VERTICAL;
            layoutParams3.leftMargin = screenAdjust * 7;
            imageView.setLayoutParams(layoutParams3);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is cleared again right after sendEvent returns, so it only blocks
                    // taps that arrive while that call is still running.
                    if (navigating) {
                        // duplicate event
                        return;
                    } else {
                        navigating = true;
                    }

                    activity.sendEvent(tag, "back_omise_search_app", null);

                    navigating = false;
                }
            });
            nav.addView(imageView);

            label = new TextView(getActivity());
            FrameLayout.LayoutParams labelLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.gravity = Gravity.CENTER;
            label.setLayoutParams(labelLayoutParams);
            label.setText("\u30ea\u30b9\u30c8\u304b\u3089\u63a2\u3059");
            // Font size scales with getAccelX() and is truncated. For example, 1.5 gives 21.
            label.setTextSize((int) (14 * activity.getAccelX()));

            label.setTextColor(Color.rgb(34, 34, 34));

            nav.addView(label);

            String pin = "omiseapp/nav_icon_access.png";
            File file3;
            file3 = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + pin);

            //ESモードが入ったら固定でOFURO SEARCHの画像を使用する
            File pinFile = activity.isOfuroSearchContainer ? new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_map.png") : file3;

            String pass3 = pinFile.getAbsolutePath();
            Bitmap mBackgroundImg3 = BitmapFactory.decodeFile(pass3);
            if (activity.getAccelX() != 1) {
                mBackgroundImg3 = CommonUtils.scaleBitmap(mBackgroundImg3,
                        mBackgroundImg3.getWidth() * activity.getAccelX(),
                        mBackgroundImg3.getHeight() * activity.getAccelX());
            }
            ImageView imageView2 = new ImageView(getActivity());
            imageView2.setImageBitmap(mBackgroundImg3);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // Mirrors the back icon's left inset, so the two icons sit symmetrically at the bar's
            // edges.
            layoutParams2.rightMargin = layoutParams3.leftMargin;
            imageView2.setLayoutParams(layoutParams2);
            imageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigating) {
                        return;
                    } else {
                        // Unlike the back icon, this handler does not clear the flag itself, so
                        // further nav taps are ignored until onResume resets it.
                        navigating = true;
                    }
                    String sendEventType = "search_all_app_omise_search_map";
                    listener.sendEvent(tag, sendEventType, null);
                    activity.showProgress(true);
                }
            });
            nav.addView(imageView2);
            //リストの作成
            recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            // Read from a static holder on RootActivityImpl, which must already hold data when the
            // view is built.
            shops = RootActivityImpl.omiseSearchShopList.getShopDataOmise2List();

            createAdapter();
            recyclerView.setAdapter(adapter);
            //スクロールで次ページを読み込む
            EndlessRecyclerOnScrollListener onScrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {

                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView) {
                    // Only a page number beyond the holder's current page triggers a request, so
                    // repeated scroll callbacks for a page already loaded send nothing.
                    if (page > RootActivityImpl.omiseSearchShopList.getCurrentPage()) {
                        // request the next page from the activity and refresh the list shortly after
                        Bundle data = new Bundle();
                        data.putInt("PAGE", page);
                        activity.sendEvent(tag, "load_more_app_shop_omise_search", data);
                        // The refresh is posted 10 ms later instead of running inline. The inner
                        // post then puts notifyDataSetChanged on the RecyclerView's queue, outside
                        // the scroll callback that triggered it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }, 10);
                    }
                }
            };
            recyclerView.addOnScrollListener(onScrollListener);
            // リスト位置指定
            FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams4.topMargin = navBarHeight;
            recyclerView.setLayoutParams(layoutParams4);
            //フローティングボタン
            String refineButtonName = "omiseapp/float_btn_refinesearch.png";

            File file4;
            // Resolved against getUrlCommon(), unlike the nav bar images, which use
            // getUrlCommonCommon().
            file4 = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + refineButtonName);
            //ESモードが入ったら固定でOFURO SEARCHの画像を使用する
            File fbFile = activity.isOfuroSearchContainer ? new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/float_btn_refinesearch.png") : file4;

            String pass4 = fbFile.getAbsolutePath();
            Bitmap mBackgroundImg4 = BitmapFactory.decodeFile(pass4);
            if (activity.getAccelX() != 1) {
                mBackgroundImg4 = CommonUtils.scaleBitmap(mBackgroundImg4,
                        mBackgroundImg4.getWidth() * activity.getAccelX(),
                        mBackgroundImg4.getHeight() * activity.getAccelX());
            }
            ImageView imageView4 = (ImageView) contentView.findViewById(R.id.img_search);
            imageView4.setImageBitmap(mBackgroundImg4);
            FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams5.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            // Insets from the right and bottom edges are multiples of screenAdjust, so they scale
            // with the same factor as the nav icon margins.
            layoutParams5.rightMargin = screenAdjust * 10;
            layoutParams5.bottomMargin = screenAdjust * 25;
            imageView4.setLayoutParams(layoutParams5);
            imageView4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses logEvent rather than sendEvent, unlike the other handlers here.
                    activity.logEvent(tag, "move_advanced_search", null);
                }
            });
        }
        // Runs only when the view is newly built, because the reuse path returns earlier.
        activity.setHeaderVisible(false);
        return contentView;
    }

    @Override
    public void onDestroy() {
        if (contentView != null) {
            // Dropping the kept view makes the next instance's onCreateView build everything again
            // instead of reusing stale views.
            contentView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Clears the flag that onResume sets, so it is only true while this screen's view exists.
        activity.flagEZ = false;

        // The fragment manager may already have taken the view out of its container.
        if (contentView != null && contentView.getParent() != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            parent.removeView(contentView);
            // Paints the old container white once the list is removed, so it does not show through
            // as an empty background.
            parent.setBackgroundColor(Color.WHITE);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Restores activity state each time the screen returns to the foreground, including
            // after the map tap showed progress and left navigating set.
            activity.clearBackFlag();
            if (activity.bottomMenuFragment != null) {
                // Sets the bottom menu's left and right slots to icon and action codes 3 and 4.
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);

            }
            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(false);
            }
            if (activity.advancedSearchFragment != null) {
                // Clears the advanced search fragment's searching flag if that fragment exists.
                activity.advancedSearchFragment.searching = false;
            }
            activity.showProgress(false);
            activity.flagEi = true;
            activity.flagEZ = true;

            // Re-enables the nav icons, which a tap may have locked with navigating.
            navigating = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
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
