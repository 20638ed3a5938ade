/*
 * Shows one or two how-to images for a settings detail screen, chosen by the SETTING_ID fragment
 * argument. onCreate must store that argument before onCreateView runs, because the image choice
 * depends on it. The images are decoded from local files under the SessionPrefs common path and
 * scaled by getAccelX. They are stacked in a FrameLayout inside the inflated layout's ScrollView.
 * onResume sets up the activity's bottom menu, header and footer. onDestroy empties and drops the
 * layout so that a later onCreateView builds it again.
 */
package jp.gartador.bacchus.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class SettingDetailFragment extends AbstractCommonFragment {

    RelativeLayout rootLayout;
    int settingId = 0;
    RootActivityImpl activity;

    Resources resources;

    /**
     * A settingId of 0 selects howto_reserve.png and any other value selects howto_timeline.png;
     * only 1 also adds howto_timeline2.png underneath. If the first image can't be decoded, the
     * method returns before the second one is tried.
     */
    private void loadDetailImages() {
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.setting_detail_frame);

        // 画像読み込み
        String imgUrl = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/howto_timeline.png";

        if (settingId == 0) {
            imgUrl = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/howto_reserve.png";
        }
        File bmpFile = new File(imgUrl);
        // decodeFile returns null if the image is missing; nothing is shown then.
        Bitmap bmpImage = BitmapFactory.decodeFile(bmpFile.getAbsolutePath());
        if (bmpImage == null) {
            return;
        }
        // Scaling is skipped at a factor of exactly 1; otherwise both sides are multiplied, e.g.
        // 600x1000 at 1.5 becomes 900x1500.
        if(activity.getAccelX() != 1) {
            bmpImage = CommonUtils.scaleBitmap(bmpImage, bmpImage.getWidth()*activity.getAccelX(), bmpImage.getHeight()*activity.getAccelX());
        }
        ImageView howtoImageView;

        howtoImageView = new ImageView(getActivity());
        howtoImageView.setImageBitmap(bmpImage);
        howtoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams paramsIcon = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        howtoImageView.setLayoutParams(paramsIcon);
        frameLayout.addView(howtoImageView);

        // Taken after scaling, so it is the height as displayed, e.g. 1500 in the case above.
        int bottomHeight = bmpImage.getHeight();

        if (settingId == 1) {
            imgUrl = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/howto_timeline2.png";
            bmpFile = new File(imgUrl);
            Bitmap bmp2 = BitmapFactory.decodeFile(bmpFile.getAbsolutePath());

            if (bmp2 != null && activity.getAccelX() != 1) {
                bmp2 = CommonUtils.scaleBitmap(bmp2, bmp2.getWidth() * activity.getAccelX(), bmp2.getHeight() * activity.getAccelX());
            }
            ImageView imageView2 = new ImageView(getActivity());
            imageView2.setImageBitmap(bmp2);

            FrameLayout.LayoutParams paramsIcon2 = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );

            // FrameLayout places every child at the top-left, so a top margin equal to the first
            // image's height puts the second image directly below it (a margin of 1500 in the
            // example).
            paramsIcon2.topMargin = bottomHeight;
            imageView2.setLayoutParams(paramsIcon2);
            frameLayout.addView(imageView2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "SettingDetailFragment";

        // フラグメントの引数を取り出す
        Bundle extras = getArguments();
        // Bundle.getInt returns 0 for a missing key, so leaving out SETTING_ID shows the reserve
        // image.
        settingId = extras.getInt("SETTING_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //状態復元時以外、またはレイアウト未生成時はレイアウトを生成する
        if(savedInstanceState == null || rootLayout == null) {
            // The layout and its images are built only when there is no retained rootLayout or no
            // saved state. A reused rootLayout already holds its images, so loadDetailImages is
            // not run a second time.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_detail, null);
            rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
            // Setting activity here is what allows onResume to configure the menus afterwards.
            activity = (RootActivityImpl) getActivity();
            //バックフラグをクリアする
            activity.clearBackFlag();

            resources = getActivity().getResources();

            loadDetailImages();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Removing the children and clearing rootLayout means the next onCreateView inflates the
        // layout and loads the images again.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // activity is set in onCreateView when the layout is built.
        if (activity != null) {
            //バックフラグをクリアする
            activity.clearBackFlag();

            // Sets fixed icon and action codes on both sides of the bottom menu each time the
            // screen resumes.
            if(activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(1);
                activity.bottomMenuFragment.setLeftAction(1);
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }

            if (activity != null && activity.bottomMenuFragment != null) {
                activity.setHeaderVisible(true);
            }

            // The footer is hidden only when a footer fragment exists.
            if(activity.footerFragment != null) {
                activity.setFooterFragmentVisible(false);
            }

        }
    }

}
