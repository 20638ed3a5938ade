/*
 * Shows the settings screen that lists open-source licences. onCreate turns on the progress
 * indicator, and the first onCreateView inflates and caches the layout and then starts run on a
 * worker thread. run only posts a task to the main thread. That task adds a header image, then
 * builds the licence block, then hides the progress. The order matters because addHeaderImage
 * stores the image height in headerImageHeight, and buildFaqContent uses that height as the
 * licence block's top margin. buildLicenseViews makes one group per licence folder: the library
 * names as labels, followed by the text of the assets file at folder/license.
 */
package jp.gartador.bacchus.fragment.setting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so that onCreateView can start this fragment's run on a new Thread.
 */
public class SettingTableFragment extends AbstractCommonFragment implements Runnable{

    //本体
    private RootActivityImpl activity;

    //全体のコンテントビュー
    private RelativeLayout contentView;

    //上部の画像に重なった場合に使用
    private int headerImageHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "SettingTableFragment";
        // The host must be a RootActivityImpl or this cast throws. Its sizing values and progress
        // control are used throughout.
        activity = (RootActivityImpl) getActivity();
        //プログレスバーの表示
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // 2回目以降の表示
        if (contentView != null) {
            // The cached view is detached from its previous parent before reuse, because a view
            // can have only one parent.
            ViewGroup Vg = (ViewGroup) contentView.getParent();
            if (Vg != null) {
                Vg.removeView(contentView);
            }
            return contentView;
        }

        // 初回表示
        if (contentView == null) {

            //インフレート
            LayoutInflater inflater2 = getActivity()
                    .getLayoutInflater();
            contentView = (RelativeLayout) inflater2.inflate(R.layout.fragment_setting_table,
                    null);
            //バックグラウンドカラーの設定
            contentView.setBackgroundColor(Color.parseColor("#f3f0ea"));

            //コンテンツ生成スレッド生成、起動
            Thread thread = new Thread(this);
            // The thread only posts to the main thread and returns; all view work happens in the
            // posted task.
            thread.start();
        }

        return contentView;
    }

    /**
     * コンテンツの生成処理
     */


    public void run() {
        //コンテンツの生成処理
        try {
            // View creation must run on the UI thread, so the Handler is bound to the main Looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    //ヘッダー画像の追加処理
                    addHeaderImage();
                    //ライセンスコンテンツの生成
                    buildFaqContent();
                    //プログレスバーの消去
                    activity.showProgress(false);
                }
            });
        } catch (Exception e) {
            //処理なし
        }
    }
    //上部のテーブル画像の追加処理
    private void addHeaderImage() {
        //ファイル読込
        File file = new File(SessionPrefs.getInstance
                (activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_header_img.png");
        //ファイル読込
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Scaling runs only when getAccelX differs from 1. A factor of 2.0 asks for a 300x100
        // image to be resized to 600x200.
        if (activity.getAccelX() != 1) {
            //拡大縮小
            bitmap = CommonUtils.scaleBitmap(bitmap, activity.getAccelX() * bitmap.getWidth(),
                    activity.getAccelX() * bitmap.getHeight());
        }
        //イメージビューにセット
        ImageView imageView = new ImageView(getActivity());
        // The image is added straight to the RelativeLayout root, not inside the scroll view, so
        // it stays fixed while the licence text scrolls.
        imageView.setImageBitmap(bitmap);
        //ビューに追加
        contentView.addView(imageView);

        // Read after scaling, so the licence block's top margin matches the displayed image, for
        // example 200 px.
        headerImageHeight = bitmap.getHeight();
    }

    //ライセンスコンテンツの生成処理
    private void buildFaqContent() {
        // The licence block goes into a frame inside the scroll view, while the title is added to
        // the root alongside the header image.
        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.setting_table_frame);
        //縮小率の計算
        float multiplier = activity.getAccelY() * activity.getAccelX();
        String titleString = getActivity().getResources().getString(R.string.app_license);

        //タイトルバーを生成、追加
        // インスタンス生成
        TextView titleText = new TextView(getActivity());
        titleText.setTextColor(Color.parseColor("#41413F"));
        titleText.setTextSize(activity.getAccelX() * 15);
        titleText.setTypeface(null, Typeface.BOLD);

        // テキストの設定
        titleText.setText(titleString);

        // レイアウトに追加
        RelativeLayout.LayoutParams treeLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        treeLp.topMargin = (int) (25 * multiplier);
        treeLp.leftMargin = (int) (22 * multiplier);

        titleText.setLayoutParams(treeLp);
        contentView.addView(titleText);

        LinearLayout licenseLayout = new LinearLayout(getActivity());
        licenseLayout.setOrientation(LinearLayout.VERTICAL);
        // An IOException from either group is swallowed. If the first group fails, the second is
        // never tried and the block shows fewer groups.
        try{
            // The first three names share the text in the apache folder. The zxing name appears
            // again in its own group, followed by the zxing folder's text.
            String[] libraryNames = {"Zip4j", "zxing", "zxing-android-embedded"};
            LinearLayout layout = buildLicenseViews(libraryNames, "apache");
            licenseLayout.addView(layout);
            layout = buildLicenseViews(new String[]{"zxing"}, "zxing");
            licenseLayout.addView(layout);
        }catch(IOException ex){
        }

        FrameLayout.LayoutParams licenseLp = new FrameLayout.LayoutParams(
                (int) (activity.getTouchX() * 0.90),
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // The top margin equals the header image height, so the licence block starts below the
        // image.
        licenseLp.topMargin = headerImageHeight;
        // Space left at the bottom, scaled: 150 times a multiplier of 1.8 gives 270 px.
        licenseLp.bottomMargin = (int) (150 * multiplier);
        licenseLp.gravity = Gravity.CENTER_HORIZONTAL;
        licenseLayout.setLayoutParams(licenseLp);
        licenseLayout.setBackgroundColor(Color.TRANSPARENT);
        //追加
        frameLayout.addView(licenseLayout);
    }

    /**
     * Returns a vertical layout holding one label per name, then the licence text if it is not
     * empty. An IOException from opening or reading the asset propagates to the caller.
     */
    private LinearLayout buildLicenseViews(String[] libraryNames, String licenseFolder) throws IOException {
        String titleString;
        TextView licenseText;
        //縮小率の計算
        float multiplier = activity.getAccelY() * activity.getAccelX();
        LinearLayout licenseLayout = new LinearLayout(getActivity());
        licenseLayout.setOrientation(LinearLayout.VERTICAL);
        // Only the first name label gets a top margin; the labels after it stack directly below.
        boolean bFirst = true;
        for(String libraryName : libraryNames){
            titleString = libraryName;
            licenseText = new TextView(getActivity());
            // テキストの設定
            licenseText.setText(titleString);
            licenseText.setTextColor(Color.parseColor("#5B5B5A"));
            licenseText.setBackgroundColor(Color.TRANSPARENT);

            // レイアウトに追加
            LinearLayout.LayoutParams licenseTextLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            if(bFirst) {
                licenseTextLp.topMargin = (int) (20 * multiplier);
                bFirst = false;
            }

            licenseText.setLayoutParams(licenseTextLp);

            //追加
            licenseLayout.addView(licenseText);
        }
        //ライセンスの追加
        InputStream is = null;
        InputStreamReader ir = null;
        try {

            is = getActivity().getAssets().open(licenseFolder + "/license");

            ir = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            char[] cBuffer = new char[1024];
            int nRead = 0;
            // read returns -1 at end of stream. Each pass appends only the nRead characters
            // actually filled.
            while((nRead = ir.read(cBuffer)) >= 0){
                sb.append(cBuffer, 0, nRead);
            }

            // An empty licence file adds no text view, so the group holds only the name labels.
            if(sb.length() > 0){
                licenseText = new TextView(getActivity());
                licenseText.setBackgroundResource(R.drawable.frame_border);
                licenseText.setText(sb.toString());
                licenseText.setTextColor(Color.parseColor("#5B5B5A"));
                licenseText.setBackgroundColor(Color.WHITE);
                int padding = (int)(10 * multiplier);
                // The padding is the same scaled value on three sides and zero at the bottom: 10
                // times 1.8 gives 18 px.
                licenseText.setPadding(padding, padding, padding, 0);
                // レイアウトに追加
                LinearLayout.LayoutParams licenseTextLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                licenseTextLp.topMargin = (int) (30 * multiplier);
                licenseText.setLayoutParams(licenseTextLp);

                //追加
                licenseLayout.addView(licenseText);
            }
        } finally{
            // Both the stream and the reader are closed whether reading succeeded or threw.
            if(null != is)is.close();
            if(null != ir)ir.close();
        }
        return licenseLayout;
    }
}
