/*
 * Builds a shop-search screen with a title image above a row holding a list button on the left and
 * a map button on the right, all scaled to the screen width. onCreate clears the member's
 * chosen-shop flag and shows progress. onCreateView inflates the layout once and starts a worker
 * thread; its run waits 400 ms and then, on the UI thread, calls buildSearchLayout, hides progress
 * and records the screen. The list button starts a GET_SHOP request through the activity, and the
 * map button logs a move_search_map event with search parameters. onResume sets the bottom menu
 * and shows the navigation footer.
 */
package jp.gartador.bacchus.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MainSearchShopFragment extends AbstractCommonFragment implements Runnable {

    RootActivityImpl activity;
    Resources resources;
    RelativeLayout rootView;
    private final int defaultHeight = -1;
    private final int defaultWidth = -1;
    /**
     * Screen name passed to trackFirebaseScreen whenever onCreateView does not reuse an existing
     * view.
     */
    private String title = "店舗検索";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "MainSearchShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        activity.memberChoseShop = false;
        activity.showProgress(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A retained rootView is reused. It is first detached from its old parent, because a view
        // can have only one parent, and is then returned without tracking the screen again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);//すでに追加されている場合はaddViewで追加できないのでここでremoveしておく
            }
            return rootView;
        }

        if (savedInstanceState == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_main_search_shop, null);
            rootView.setBackgroundColor(Color.rgb(237, 237, 237));
            Thread thread = new Thread(this);
            thread.start();
        }

        if (activity != null) {
            activity.trackFirebaseScreen(title);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            //戻る無効
            activity.clearBackFlag();
            // This screen sets the retry count to 10; the guide screen sets 1.
            activity.retryCount = 10;

            if (activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(0);
                activity.bottomMenuFragment.setLeftAction(0);
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }

            if (activity.footerFragment != null) {
                // The footer shows the SEARCH navigation with no navigation button passed.
                activity.showNavigationFooter("SEARCH,", (NavigationButton) null);
                activity.setFooterFragmentVisible(true);
            }
        }
    }

    private void buildSearchLayout() {
        float ratio = activity.getAccelY() * activity.getAccelX();
        ScrollView sv1 = (ScrollView) rootView.findViewById(R.id.scrollView1);
        LinearLayout ll = (LinearLayout) sv1.findViewById(R.id.main_search_frame);

        Bitmap titleSource = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_search_text.png").getAbsolutePath());

        // Width-fit factor: with touchX 1080 and a 540-wide image, this gives 2.0. A missing image
        // leaves titleSource null and the factor at 1, so the buttons are still built, unscaled.
        float fitRatio = titleSource == null ? 1 : activity.getTouchX() / titleSource.getWidth();
        Bitmap resizedBitmap0;
        // Scaling is skipped only when the factor is exactly 1, which includes the case where the
        // title image is missing.
        if (fitRatio != 1) {
            resizedBitmap0 = CommonUtils.scaleBitmap(titleSource, titleSource.getWidth() * (fitRatio),
                    titleSource.getHeight() * (fitRatio));
        } else {
            resizedBitmap0 = titleSource;
        }

        ImageView iv0 = new ImageView(getActivity());
        iv0.setImageBitmap(resizedBitmap0);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.gravity = Gravity.TOP;
        iv0.setLayoutParams(titleParams);
        ll.addView(iv0);

        FrameLayout fl = new FrameLayout(getActivity());
        // The button row is exactly one screen width wide (touchX cast to int), so Gravity.LEFT
        // and Gravity.RIGHT push the two buttons to opposite edges.
        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams((int) activity.getTouchX(), FrameLayout.LayoutParams.WRAP_CONTENT);
        fl.setLayoutParams(flParams);

        Bitmap bmListButton = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_searchbtn_list.png").getAbsolutePath());
        Bitmap resizedBitmapListButton;
        // The buttons use the title's factor rather than one based on their own width, so they
        // keep the same size relative to the title.
        if (fitRatio != 1) {
            resizedBitmapListButton = CommonUtils.scaleBitmap(bmListButton, bmListButton.getWidth() * (fitRatio),
                    bmListButton.getHeight() * (fitRatio));
        } else {
            resizedBitmapListButton = bmListButton;
        }

        ImageView ivListButton = new ImageView(getActivity());
        ivListButton.setImageBitmap(resizedBitmapListButton);
        FrameLayout.LayoutParams ivParamsListButton = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        ivParamsListButton.gravity = Gravity.LEFT;
        ivListButton.setLayoutParams(ivParamsListButton);
        fl.addView(ivListButton);
        ivListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Progress is shown first, then GET_SHOP is requested with the activity and no
                // further parameters.
                activity.showProgress(true);
                activity.apiRequester.startRequest("GET_SHOP", activity, null, null);
            }
        });

        Bitmap bmMapButton = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_searchbtn_map.png").getAbsolutePath());
        Bitmap resizedBitmapMapButton;
        if (fitRatio != 1) {
            resizedBitmapMapButton = CommonUtils.scaleBitmap(bmMapButton, bmMapButton.getWidth() * (fitRatio),
                    bmMapButton.getHeight() * (fitRatio));
        } else {
            resizedBitmapMapButton = bmMapButton;
        }
        ImageView ivMapButton = new ImageView(getActivity());
        ivMapButton.setImageBitmap(resizedBitmapMapButton);
        FrameLayout.LayoutParams ivParamsMapButton = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        ivParamsMapButton.gravity = Gravity.RIGHT;
        ivMapButton.setLayoutParams(ivParamsMapButton);
        fl.addView(ivMapButton);
        ivMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The flags memberToShop and CategoryToShop, both false, and TYPE_SEARCH set to
                // search_map travel with the event, which goes through the listener under this
                // fragment's tag.
                Bundle b = new Bundle();
                b.putBoolean("memberToShop", false);
                b.putBoolean("CategoryToShop", false);
                b.putString("TYPE_SEARCH", "search_map");
                listener.logEvent(tag, "move_search_map", b);
            }
        });

        ll.addView(fl);
    }

    @Override
    public void run() {
        try {
            // If any exception is thrown here, including an interrupted sleep, it is printed and
            // nothing is posted, so the progress indicator stays shown.
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            //	これ以降の処理をUIスレッドに依頼
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips building if the view was destroyed or the fragment detached during the
                    // 400 ms delay; the progress indicator is then left as it is.
                    if (rootView == null || getActivity() == null) {
                        return;
                    }
                    buildSearchLayout();
                    activity.showProgress(false);
                    activity.trackScreen(getActivity().getString(R.string.ga_setting));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
