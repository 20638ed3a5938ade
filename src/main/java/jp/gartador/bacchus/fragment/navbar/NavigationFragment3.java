/*
 * Places a navigation bar over the layout of its parent fragment and acts as the
 * PalletImageManager image callback for its own logo request. buildLayout decodes a background
 * image from the shared common folder, sizes and centers an empty logo view, requests the logo
 * when a positive id is stored, and only then runs the parent's buildLayout. onImageReady scales
 * the returned bitmap into that logo view. onCreateView sets up app folders for the container app
 * id and stored language first. onResume hides the header and footer and resets the bottom menu
 * each time the fragment resumes.
 */
package jp.gartador.bacchus.fragment.navbar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.fragment.membercard.RoadServiceMapFragment;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class NavigationFragment3 extends RoadServiceMapFragment implements PalletImageManager.ImageCallback{
    protected ImageView navImage;
    protected PalletImageManager imageLoader;


    @Override
    public void buildLayout() {

        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.frameNavigation);

        // The background is read from the shared common folder; decodeFile returns null when the
        // file is missing, and the scaling below is skipped in that case.
        String navBarBgPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";
        Bitmap img_back = BitmapFactory.decodeFile(new File(navBarBgPath).getAbsolutePath());
        // Scaling happens only for a decoded image with a getAccelX other than 1; for example,
        // 640x88 at 1.5 gives 960x132.
        if (img_back != null && activity.getAccelX() != 1) {
            img_back = CommonUtils.scaleBitmap(img_back, img_back.getWidth() * activity.getAccelX(), img_back.getHeight() * activity.getAccelX());
        }
        android.content.res.Resources res = getResources();

        // This runs even if img_back is null because the file was not found, so the frame
        // background is always replaced.
        BitmapDrawable bmd = new BitmapDrawable(res, img_back);
        frameLayout.setBackground(bmd);

        navImage = new ImageView(getActivity());
        navImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Width is touchX*0.55*touchStartY and height touchX*0.1*touchStartY, so touchX 1080 with
        // touchStartY 1 gives 594 by 108; CENTER_INSIDE keeps the logo's proportions.
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams((int) (activity.getTouchX()*0.55*activity.touchStartY),
                (int)(activity.getTouchX()*0.1*activity.touchStartY));
        fParams.gravity = Gravity.CENTER;
        navImage.setLayoutParams(fParams);

        imageLoader = new PalletImageManager(getActivity());
        imageLoader.setCallback(this);

        // ivImgRes stays 0 for a null or empty stored id, and only a positive id is requested, as
        // "id=" plus the id with the id as resource name.
        int ivImgRes = 0;
        String imgRes = SessionPrefs.getInstance(getContext()).getImageOmise();
        if (imgRes != null && !imgRes.equals("")) {
            ivImgRes = Integer.parseInt(imgRes);
        }

        if (ivImgRes>0) {
            imageLoader.loadImage(getActivity(), "id=" + imgRes, imgRes);
        }
        frameLayout.addView(navImage);

        // The parent's buildLayout runs only after navImage has been added to frameNavigation.
        super.buildLayout();
    }

    /**
     * Called through the ImageCallback this class implements. It fits the bitmap into a
     * touchX*0.44 square using the smaller ratio, so the proportions hold and small images are
     * enlarged. With touchX 1080 the side is 475, and a 950x500 image becomes 475x250. A null
     * bitmap changes nothing.
     */
    @Override
    public void onImageReady(Bitmap bitmap, String resourceName) {
        // Scale the loaded image to fit the navigation bar
        if (bitmap != null) {
            int targetSide = (int) (activity.getTouchX() * 0.44);

            float ratio = Math.min((float) targetSide / bitmap.getWidth(), (float) targetSide / bitmap.getHeight());
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
            navImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Hides the header only if a bottom menu fragment exists, and the footer only if a footer
     * fragment exists.
     */
    public void clearPendingFlags() {
        if (activity.bottomMenuFragment != null) {
            activity.setHeaderVisible(false);
        }
        if (activity.footerFragment != null) {
            activity.setFooterFragmentVisible(false);
        }
    }

    /**
     * Sets both icons to 5 and the left and right actions to 1 and 7, and has no effect without a
     * bottom menu fragment.
     */
    public void configureNavigation() {
        if (activity.bottomMenuFragment != null) {
            activity.bottomMenuFragment.setLeftIcon(5);
            activity.bottomMenuFragment.setLeftAction(1);
            activity.bottomMenuFragment.setRightIcon(5);
            activity.bottomMenuFragment.setRightAction(7);
        }
    }

    /**
     * This and the onCreate, onDestroy, onDestroyView, onDetach and onStart overrides only
     * delegate to the parent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The app folders for this app id and its stored language are initialised before
        // super.onCreateView creates the view.
        final String appId = AppConfig.getInstance().getContainerAppId();
        String lang = SessionPrefs.getInstance(getContext()).getLanguage(appId);
        activity.initAppFolders(appId, lang);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * These run after super.onResume, so the bar state set here wins on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        clearPendingFlags();
        configureNavigation();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
