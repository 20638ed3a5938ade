/*
 * Builds one page of a two-page tutorial: a tutorial image read from a local file, then a row of
 * two pager dots in which the dot for the current page uses the "on" image. onCreate restores the
 * activity and index when the system has made the page again. onCreateView inflates the layout
 * once, sets tutorialLayout and then calls buildPage, which adds its views to that layout. Later
 * onCreateView calls detach the cached pageView from its old parent and return it, so each
 * instance builds its page only once.
 */
package jp.gartador.bacchus.fragment.ctc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

///////////////////////////////////////////
//  チュートリアルページ                 //
///////////////////////////////////////////
public class TutorialPageFragment extends Fragment {
    /**
     * Host activity cast to RootActivityImpl; it supplies the getAccelX scale factor and the
     * resources. The constructor sets it, or onCreate does for a page the system made again.
     */
    private RootActivityImpl activity;
    /**
     * Container that buildPage adds to. It is null until onCreateView looks it up, so buildPage
     * may run only after that lookup.
     */
    private LinearLayout tutorialLayout;

    /**
     * Picks the tutorial_<n>.png file and which pager dot is lit: 1 lights the first dot, and any
     * other value lights the second. It also offsets the root view id.
     */
    private int pageIndex = 0;
    /**
     * Cached root view, reused each time the fragment's view is created again.
     */
    private View pageView = null;
    
    /**
     * The page index and activity are stored here and read later by onCreateView, which passes
     * them to buildPage. The index is kept in the arguments too, for an instance the system
     * makes again.
     */
    public TutorialPageFragment(FragmentActivity activity, int pageIndex) {
        super();

        // Throws ClassCastException if the host is not a RootActivityImpl.
        this.activity = (RootActivityImpl) activity;
        this.pageIndex = pageIndex;
        Bundle args = new Bundle();
        // onCreate reads the index back under this same key.
        args.putInt("PAGE_INDEX", pageIndex);
        setArguments(args);
    }

    /**
     * For the system, which makes the page again (e.g. after rotation) and restores its arguments.
     */
    public TutorialPageFragment() {
        super();
    }

    /**
     * Appends the page image and then the pager row to tutorialLayout, in that order, so the image
     * sits above the dots. Each call appends again. The image path is getUrlCommon() +
     * "coopdeli/tutorial_" + index, e.g. index 2 gives ".../coopdeli/tutorial_2.png". The pager
     * images come from getUrlCommonCommon() instead.
     */
    public void buildPage(FragmentActivity activity, int pageIndex){
        this.activity = (RootActivityImpl) activity;
        
        // チュートリアルの画像を読み出し
        File fileTutorial = new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/tutorial_" + String.valueOf(pageIndex) + ".png");
        // decodeFile returns null when the file is absent or can't be decoded. The ImageView then
        // shows nothing, and the scaling on the next line is done only for a decoded bitmap when
        // accelX is not 1.
        Bitmap bmTutorial = BitmapFactory.decodeFile(fileTutorial.getAbsolutePath());
        // The bitmap is resized to its size times accelX, e.g. a 400x300 image with accelX 1.5
        // becomes 600x450.
        if(bmTutorial != null && this.activity.getAccelX() != 1) bmTutorial = CommonUtils.scaleBitmap(bmTutorial, bmTutorial.getWidth()*this.activity.getAccelX(), bmTutorial.getHeight()*this.activity.getAccelX());

        ImageView ivTutorial = new ImageView(activity);
        ivTutorial.setImageBitmap(bmTutorial);

        // ImageViewのパラメータ
        int tutorial_margin_top = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 15, this.activity.getResources().getDisplayMetrics());

        LinearLayout.LayoutParams layoutParamsTutorial
                = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsTutorial.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsTutorial.topMargin = tutorial_margin_top;

        ivTutorial.setLayoutParams(layoutParamsTutorial);

        // リニアレイアウトに追加
        tutorialLayout.addView(ivTutorial);

        // ページ送り
        LinearLayout pager_outer_layout = new LinearLayout(getActivity());
        pager_outer_layout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView ivPager;
        LinearLayout.LayoutParams layoutParamsPager;

        // Only two dots are ever drawn: page 1 gets on-then-off, and every other index gets
        // off-then-on.
        if(pageIndex == 1){
            // 一番目のページが有効
            File filePageOn = new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/tutorial_pager_on.png");
            Bitmap bmPageOn = BitmapFactory.decodeFile(filePageOn.getAbsolutePath());
            if(bmPageOn != null && this.activity.getAccelX() != 1) bmPageOn = CommonUtils.scaleBitmap(bmPageOn, bmPageOn.getWidth()*this.activity.getAccelX(), bmPageOn.getHeight()*this.activity.getAccelX());

            ImageView ivOnPage = new ImageView(activity);
            ivOnPage.setImageBitmap(bmPageOn);
            pager_outer_layout.addView(ivOnPage);

            // 二番目のページが無効
            File filePageOff = new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/tutorial_pager_off.png");
            Bitmap bmPageOff = BitmapFactory.decodeFile(filePageOff.getAbsolutePath());
            if(bmPageOff != null && this.activity.getAccelX() != 1) bmPageOff = CommonUtils.scaleBitmap(bmPageOff, bmPageOff.getWidth()*this.activity.getAccelX(), bmPageOff.getHeight()*this.activity.getAccelX());

            ivPager = new ImageView(activity);
            ivPager.setImageBitmap(bmPageOff);

            // ImageViewのパラメータ
            int pager_margin_left = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, this.activity.getResources().getDisplayMetrics());

            layoutParamsPager = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParamsPager.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsPager.leftMargin = pager_margin_left;

            ivPager.setLayoutParams(layoutParamsPager );
        }
        else{
            // 一番目のページが無効
            File filePageOff = new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/tutorial_pager_off.png");
            Bitmap bmPageOff = BitmapFactory.decodeFile(filePageOff.getAbsolutePath());
            if(bmPageOff != null && this.activity.getAccelX() != 1) bmPageOff = CommonUtils.scaleBitmap(bmPageOff, bmPageOff.getWidth()*this.activity.getAccelX(), bmPageOff.getHeight()*this.activity.getAccelX());

            ImageView ivOffPage = new ImageView(activity);
            ivOffPage.setImageBitmap(bmPageOff);
            pager_outer_layout.addView(ivOffPage);

            // 二番目のページが有効
            File filePageOn = new File(SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/tutorial_pager_on.png");
            Bitmap bmPageOn = BitmapFactory.decodeFile(filePageOn.getAbsolutePath());
            if(bmPageOn != null && this.activity.getAccelX() != 1) bmPageOn = CommonUtils.scaleBitmap(bmPageOn, bmPageOn.getWidth()*this.activity.getAccelX(), bmPageOn.getHeight()*this.activity.getAccelX());

            ivPager = new ImageView(activity);
            ivPager.setImageBitmap(bmPageOn);

            // ImageViewのパラメータ
            int pager_margin_left = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, this.activity.getResources().getDisplayMetrics());

            layoutParamsPager = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParamsPager.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsPager.leftMargin = pager_margin_left;

            ivPager.setLayoutParams(layoutParamsPager );
        }

        // The second dot is added last; both branches assign it, each with its left-margin params.
        pager_outer_layout.addView(ivPager);

        // ImageViewのパラメータ
        int pager_margin_top = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, this.activity.getResources().getDisplayMetrics());
        // The pager row has 10 dp above it, under the image, and 22 dp below it.
        int pager_margin_bottom = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 22, this.activity.getResources().getDisplayMetrics());

        LinearLayout.LayoutParams layoutParamsOuter
                = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsOuter.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsOuter.topMargin     = pager_margin_top;
        layoutParamsOuter.bottomMargin  = pager_margin_bottom;

        pager_outer_layout.setLayoutParams(layoutParamsOuter);

        // リニアレイアウトに追加
        tutorialLayout.addView(pager_outer_layout);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page made again by the system takes its index from the arguments and its activity
        // from the host.
        if (activity == null) {
            activity = (RootActivityImpl) getActivity();
            pageIndex = getArguments().getInt("PAGE_INDEX");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent. The cached view may still be attached to the container
        // from an earlier view creation, so it is removed before being handed back for the
        // fragment manager to attach again.
        if(this.pageView != null){
            ViewGroup parent = (ViewGroup) this.pageView.getParent();
            if(parent != null){
                parent.removeView(this.pageView);
            }
            return pageView;
        }

        // No view is cached, so it is inflated and built, on a fresh create and on a restore with
        // saved state alike.
        if(this.pageView == null) {

            // Inflated with a null root, so the fragment manager attaches it to the container
            // later.
            this.pageView = inflater.inflate(R.layout.fragment_ctc_tutorialpage, null);
            // Each page's root gets its own id, e.g. page 1 gets 1001 and page 2 gets 1002.
            this.pageView.setId(pageIndex+1000);

            tutorialLayout = (LinearLayout) this.pageView.findViewById(R.id.ctc_tutorialpage_layout);
            tutorialLayout.setBackgroundColor(Color.rgb(248, 241, 230) );

            // Uses the stored activity and index, set by the constructor or restored in onCreate.
            buildPage(activity, pageIndex);
        }

        return this.pageView;
     }
}
