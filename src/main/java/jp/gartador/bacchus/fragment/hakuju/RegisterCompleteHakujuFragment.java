/*
 * Builds the screen shown after registration finishes, which shows a stored member number and a
 * login image. onCreate turns the progress indicator on, and the first onCreateView inflates and
 * caches the layout and then starts run on a worker thread. run waits 400 ms and then posts one
 * task to the main thread. That task appends a title, three notes, a bordered box holding the ID
 * read from SessionPrefs and a clickable image loaded from storage, and then turns the progress
 * off. onResume sets up the activity's bottom menu and footer, and onDestroy clears the cached
 * view so a pending task can see that it is gone.
 */
package jp.gartador.bacchus.fragment.hakuju;

import android.content.res.Resources;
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

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * The fragment is its own Runnable: onCreateView passes this to a new Thread, so run is the
 * background entry point.
 */
public class RegisterCompleteHakujuFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Cast from getActivity in onCreate, so the host must be a RootActivityImpl or the cast
     * throws. The posted task and onResume both read its sizing values, menus and flags.
     */
    RootActivityImpl activity;
    Resources resources;

    /**
     * Cached root view. It is set once by the first onCreateView, reused after that and nulled in
     * onDestroy. The posted task reads it as its signal to go on or stop.
     */
    RelativeLayout contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "RegisterCompleteHakujuFragment";
        activity = (RootActivityImpl) getActivity();
        // Resources is captured here because the posted task reads strings through this field, not
        // through the fragment.
        resources = getActivity().getResources();
        //プログレスバーの表示
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 2回目以降の表示
        if (contentView != null) {
            // A view may have only one parent, so the cached view is detached from its old
            // container before it is returned for reattachment.
            ViewGroup parent = (ViewGroup) contentView
                    .getParent();

            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }

        // 初回表示
        if (contentView == null) {

            FragmentActivity fragmentActivity = getActivity();

            LayoutInflater layoutInflater = fragmentActivity
                    .getLayoutInflater();

            // With a null root the view is not attached here; the container passed to onCreateView
            // attaches the returned view.
            contentView = (RelativeLayout) layoutInflater.inflate(
                    R.layout.fragment_register_complete_hakuju,
                    null);

            //背景色の設定
            contentView.setBackgroundColor(Color.rgb(242, 246, 248));

            //画像関係などのスレッド生成、起動
            Thread thread = new Thread(this);
            // Content is built only on this first inflation, whenever nothing is cached.
            thread.start();
        }
        // On the first call the view goes back empty of dynamic content; the worker thread fills
        // it about 400 ms later.
        return contentView;
    }

    @Override
    public void onDestroy(){
        // Emptying and nulling the cache frees the views, and it makes a task still posted from
        // run take its early-exit branch.
        if (contentView != null) {
            contentView.removeAllViews();
            contentView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is done if onCreate has not stored a host activity.
        if(activity != null) {
            //アクティビティのバックキーフラグクリア
            activity.clearBackFlag();

            // In this mode the navigation buttons are only hidden and the ticket button flag is
            // set. The button states and footer are left alone.
            if(activity.bottomMenuPushMode){
                //ナビゲーションボタンを隠す
                if(activity.bottomMenuFragment != null) {
                    activity.bottomMenuFragment.hideButtons();
                }

                //プルプルボタンのセット
                activity.ticketButtonSet = true;
            }else{
                //ナビゲーションボタンの設定
                if(activity.bottomMenuFragment != null) {
                    // Fixed buttons for this screen: left icon and action 0, right icon and
                    // action 2.
                    activity.bottomMenuFragment.setLeftIcon(0);
                    activity.bottomMenuFragment.setLeftAction(0);
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }

                //メインメニュー表示中でない場合、以下の処理は実行しない
                if(activity.footerFragment == null) {
                    // Returning here also skips setFooterFragmentVisible(false) below, so the
                    // ticket button is not hidden when there is no main menu.
                    return;
                }

                //フッターを変更
                activity.showNavigationFooter("", (NavigationButton) null);
            }

            //プルプルボタン退避
            activity.setFooterFragmentVisible(false);
        }
    }

    /**
     * スレッド
     */
    public void run() {

        // The try only wraps the sleep and the post. Exceptions thrown inside the posted task
        // happen later on the main thread, outside this block.
        try {

            //処理を遅らせる
            Thread.sleep(400);

            //メインスレッドでコンテンツを生成
            Handler handler = new Handler(Looper.getMainLooper());
            // Views must be created and attached on the main thread, so the work is posted to a
            // Handler bound to the main Looper.
            handler.post(new Runnable() {
                public void run() {

                    // The fragment can be destroyed or detached during the delay. In that case
                    // nothing is built, but the progress indicator is still turned off.
                    if (contentView == null || getActivity() == null) {
                        activity.showProgress(false);
                        return;
                    }

                    //追加先のレイアウト
                    LinearLayout addLinearLayout = (LinearLayout) ((ScrollView) contentView.findViewById(R.id.scroll))
                            .findViewById(R.id.linearRegisterCompleteHakuju);

                    //登録完了メッセージ
                    FragmentActivity fragmentActivity = getActivity();
                    TextView registerCompleteMsgTextView = new TextView(fragmentActivity);
                    registerCompleteMsgTextView.setText(resources.getString(R.string.register_complete_title));
                    // setTextSize(float) takes scaled pixels. The base size is multiplied by
                    // getAccelX, so a factor of 1.5 turns 16 into 24.
                    registerCompleteMsgTextView.setTextSize(activity.getAccelX() * 16);
                    registerCompleteMsgTextView.setTextColor(Color.rgb(33, 174, 230));
                    registerCompleteMsgTextView.setTypeface(Typeface.DEFAULT_BOLD);

                    //レイアウトに追加
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    // Margins are fractions of getTouchX in pixels. With a value of 1080, 0.1
                    // gives a 108 px gap above the title.
                    params.topMargin = (int) (activity.getTouchX() * 0.1);
                    registerCompleteMsgTextView.setLayoutParams(params);
                    addLinearLayout.addView(registerCompleteMsgTextView);

                    TextView notification1= new TextView(fragmentActivity);
                    notification1.setText(resources.getString(R.string.register_complete_note1));
                    notification1.setTextSize(activity.getAccelX() * 14);
                    notification1.setTextColor(Color.rgb(32, 32, 32));

                    //レイアウトに追加
                    params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    // With getTouchX at 1080, 0.08 gives an 86 px gap between the title and the
                    // first note.
                    params.topMargin = (int) (activity.getTouchX() * 0.08);
                    notification1.setLayoutParams(params);
                    addLinearLayout.addView(notification1);

                    TextView notification2= new TextView(fragmentActivity);
                    notification2.setText(resources.getString(R.string.register_complete_note2));
                    notification2.setTextSize(activity.getAccelX() * 14);
                    notification2.setTextColor(Color.rgb(32, 32, 32));

                    //レイアウトに追加
                    params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    // No top margin is set, so the second note sits directly under the first.
                    notification2.setLayoutParams(params);
                    addLinearLayout.addView(notification2);

                    TextView notification3= new TextView(fragmentActivity);
                    notification3.setText(resources.getString(R.string.register_complete_note3));
                    notification3.setTextSize(activity.getAccelX() * 14);
                    notification3.setTextColor(Color.rgb(255, 0, 0));
                    // The width is fixed further down, so setGravity centres the wrapped lines
                    // inside that width rather than the view in its parent.
                    notification3.setGravity(Gravity.CENTER_HORIZONTAL);

                    //レイアウトに追加
                    params = new LinearLayout.LayoutParams((int)(activity.getTouchX() * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.topMargin = (int) (activity.getTouchX() * 0.05);
                    notification3.setLayoutParams(params);
                    addLinearLayout.addView(notification3);

                    FragmentActivity frameActivity = getActivity();
                    //枠線と発行された会員番号の表示を行うViewを生成
                    FrameLayout frameLayout = new FrameLayout(frameActivity);
                    //幅を端末の画面幅に合わせる
                    params = new LinearLayout.LayoutParams((int)(activity.getTouchX() * 0.8), (int)(activity.getTouchX() * 0.15));
                    // The box is 0.8 by 0.15 of getTouchX, which is 864 by 162 px for 1080. It is
                    // centred with a 5% top margin.
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.topMargin = (int) (activity.getTouchX() * 0.05);
                    frameLayout.setLayoutParams(params);
                    //枠線を適用
                    frameLayout.setBackgroundResource(R.drawable.layout_border_hakuju);
                    SessionPrefs prefs = SessionPrefs.getInstance(getContext());

                    // The key joins a fixed prefix with the activity's hakujuIdSuffix, so a suffix
                    // of 1 reads "hakuju_id_1". Whatever the call returns is shown as-is in the
                    // box.
                    String mHakujuIdString = prefs.getHakujuId("hakuju_id_" + activity.hakujuIdSuffix);

                    TextView mHakujuIdTextView = new TextView(frameActivity);
                    mHakujuIdTextView.setText(mHakujuIdString);
                    mHakujuIdTextView.setTextColor(Color.rgb(34, 34, 34));
                    mHakujuIdTextView.setTextSize(activity.getAccelX() * 23);
                    frameLayout.addView(mHakujuIdTextView);
                    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // CENTER places the ID in the middle of the bordered box on both axes.
                    frameParams.gravity = Gravity.CENTER;
                    mHakujuIdTextView.setLayoutParams(frameParams);
                    //レイアウトに追加
                    addLinearLayout.addView(frameLayout);

                    //ログインボタン画像のパス
                    SessionPrefs spfs = SessionPrefs.getInstance(getContext());
                    // The path is plain concatenation, so the value from getUrlCommon must end
                    // with a separator for the file to sit under its hakuju folder.
                    String loginImagePath = spfs.getUrlCommon() + "hakuju/register_btn_login.png";
                    File loginImageSrc = new File(loginImagePath);

                    //画像を読み込む
                    Bitmap loginImage = BitmapFactory.decodeFile(loginImageSrc.getAbsolutePath());

                    //端末に仕様にスケーリング
                    if (activity.getAccelX() != 1.0f && loginImage != null) {

                        // decodeFile returns null when the file is missing or cannot be decoded.
                        // A null bitmap skips scaling and just passes to the ImageView.
                        loginImage = CommonUtils.scaleBitmap(loginImage,
                                activity.getAccelX() * loginImage.getWidth(),
                                activity.getAccelX() * loginImage.getHeight());

                    }

                    // The ImageView takes the decoded bitmap, or null when decoding failed. The
                    // view is WRAP_CONTENT, so it is sized by that image.
                    FragmentActivity loginActivity = getActivity();

                    ImageView loginImageView = new ImageView(loginActivity);
                    loginImageView.setImageBitmap(loginImage);

                    //画像のセット
                    params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.topMargin = (int) (activity.getTouchX() * 0.08);
                    loginImageView.setLayoutParams(params);

                    // The click listener only logs the "move_login_hakuju" event under this
                    // fragment's tag with an empty value; no navigation happens in it.
                    loginImageView.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {

                            activity.logEvent(
                                    tag,
                                    "move_login_hakuju",
                                    (Object) ""
                            );
                        }
                    });
                    // The image is the last view appended. Turning the progress off follows it, so
                    // the indicator stays until every view is in place.
                    addLinearLayout.addView(loginImageView);

                    //プログレスバーの表示OFF
                    activity.showProgress(false);

                }
            });

        } catch(Exception e) {
            //処理なし
        }
    }
}
