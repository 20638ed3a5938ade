/*
 * Builds a road service request form and picks its buttons by whether a signed-in user is found.
 * onCreate shows the progress indicator. onCreateView inflates the root layout and starts a
 * background thread on this Runnable, which waits 400 ms and then posts buildForm to the main
 * thread. onResume sets up the side navigation and footer and sets loggedIn from the tokens stored
 * in SessionPrefs. buildForm reads loggedIn, so the form shows whatever onResume found before the
 * delayed post ran. Images are read from files under the activity's directories, scaled by
 * getAccelX, and sized from getTouchX.
 */
package jp.gartador.bacchus.fragment.membercard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Fragment ロードサービス申込入力
 */
public class RoadServiceInputFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {
    Resources resources;

    /**
     * Host activity, cast in onCreate. onResume, buildForm and the click handlers read sizing
     * values, navigation state and actions from it.
     */
    public RootActivityImpl activity;

    /**
     * Assigned in onCreateView and set to null in onDestroy. The posted build step returns early
     * when it is null, so a fragment destroyed during the 400 ms wait adds no views.
     */
    public RelativeLayout rootView;
    EditText usernameInput;
    /**
     * The phone field. It stays editable in both states, unlike usernameInput, which is locked
     * once a user is signed in.
     */
    public EditText telInput;
    public PalletImageManager imageLoader;
    /**
     * Only onResume writes this field, and it only ever sets it to true. Once a stored token is
     * found it stays true for the life of this instance.
     */
    public boolean loggedIn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also passed as the event tag when the login button logs its event.
        tag = "RoadServiceInputFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // The indicator stays visible until the posted build step calls showProgress(false) after
        // buildForm.
        activity.showProgress(true);
    }

    /**
     * The form is built when there is no saved state or when this instance has no rootView yet, as
     * after a restore; otherwise the current rootView field is returned as it is.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState == null || rootView == null) {
            // Inflated with no parent, so the root is not attached here. The framework attaches
            // the returned view to the container.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_road_service_input, null);
            rootView.setBackgroundColor(Color.rgb(238, 238, 238));

            // Created with this fragment as its callback. The form is then built off the main
            // thread by run(), so the view returned below is still empty when first shown.
            imageLoader = new PalletImageManager(getActivity());
            imageLoader.setCallback(this);

            // UIを組み立て
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing rootView makes a pending build step in run() return without touching views.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    // フラグメント表示
    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.clearBackFlag();
            activity.retryCount = 7;
            // 左・右ボタン表示
            if (activity.bottomMenuFragment != null) {
                // A non-negative leftNavigation picks the icon and action through setSideIcon and
                // setSideAction with side index 0. A negative value falls back to setLeftIcon(1)
                // and setLeftAction(1). The right side below follows the same pattern with index 1
                // and fallback 2.
                if (leftNavigation >= 0)  {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation,0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation,0);
                } else {
                    activity.bottomMenuFragment.setLeftIcon(1);
                    activity.bottomMenuFragment.setLeftAction(1);
                }
                if (rightNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(rightNavigation,1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation,1);
                } else {
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }
            }
            if(null != activity.footerFragment){
                activity.setFooterFragmentVisible(true);
            }
            // The user list is stored comma-separated. For example, "a,b" gives ["a","b"], and an
            // empty list gives one empty entry. The loop stops at the first user whose stored
            // token is non-empty.
            String[] userArray = SessionPrefs.getInstance(getContext()).getArrayUser().split(",");
            for (int index =0; index<userArray.length; index++) {
                if(!SessionPrefs.getInstance(getContext()).getZuttorideToken(userArray[index]).equals("")) {
                    loggedIn = true;
                    break;
                }
            }
        }
    }

    // フラグメント開始
    @Override
    public void onStart() {
        super.onStart();
    }

    // UIを組み立て
    @Override
    public void run() {
        try {
            // The sleep runs on the background thread. The views are then built through a Handler
            // on the main looper, because Android views may only be changed on the main thread.
            Thread.sleep(400);

            // メインスレッドの処理をキューにpostする
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the build when the fragment has been destroyed or detached during the
                    // wait.
                    if (rootView == null || getActivity() == null) {
                        return;
                    }
                    buildForm();
                    activity.showProgress(false);
                    if (activity != null && activity.bottomMenuFragment != null)  {
                        // The header is shown only when isBikeShopSearchContainer is false.
                        if(!activity.isBikeShopSearchContainer) activity.setHeaderVisible(true);
                    }
                }
            });

        } catch (Exception e) {
            // An exception here, such as an interrupted sleep, is only printed. The build step is
            // then never posted, and the progress indicator stays shown.
            e.printStackTrace();
        }
    }

    /**
     * Adds three parts, in order, to the road_service_input_frame layout: a top bar image, a white
     * panel holding the name and phone fields, and a column of buttons. The buttons differ by
     * loggedIn. This method must run on the main thread after rootView is inflated. Each image
     * file is decoded and, when getAccelX is not 1, scaled by that factor in both dimensions. For
     * example, a 300×60 image with a factor of 2 becomes 600×120. Widths come from getTouchX and
     * heights from the scaled bitmap, so an ImageView may be wider than its image and shows it at
     * its default scale type.
     */
    public void buildForm() {

        activity.getAccelY();
        activity.getAccelX();
        Bitmap bmp;

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        LinearLayout rootL = (LinearLayout) scrollView.findViewById(R.id.road_service_input_frame);
        // FrameLayout params are given to this layout because its parent is a ScrollView, which
        // extends FrameLayout. The height wraps its content, so the scroll view can scroll when
        // the form is taller than the screen.
        rootL.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        //ロードサービスバー
        String path = activity.getCacheDirPath() + "zuttoride/roadservice_bar.png";
        // The bar image is read from the cache directory. The field background below is read from
        // getCommonDirPath instead.
        File file = new File(path);
        // 画像をセット
        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        // 画像サイズを調整
        if (activity.getAccelX() != 1) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }
        Context context = getActivity();
        ImageView imgBar = new ImageView(context);
        imgBar.setImageBitmap(bmp);

        // The bar spans the width from getTouchX, while its height is the scaled bitmap height.
        int image_width = (int) activity.getTouchX();
        int image_height = bmp.getHeight();
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(image_width, image_height);
        imgParams.gravity = Gravity.CENTER_HORIZONTAL;
        imgBar.setLayoutParams(imgParams);
        rootL.addView(imgBar);

        /** ロードサービス お客様情報入力 **/
        context = getActivity();
        FrameLayout roadService = new FrameLayout(context);
        roadService.setBackgroundColor(Color.WHITE);
        int margin_w = (int) activity.getTouchX();
        // The panel height is 0.54 × getTouchX, and its children are placed only by top margins of
        // 0.05, 0.17 and 0.33 of the same value. With getTouchX 1000 that gives a 540 px panel,
        // with the title at 50, the name field at 170 and the phone field at 330. Changing one
        // fraction without the others can make the children overlap or be cut off.
        roadService.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(margin_w * 0.54)));

        context = getActivity();
        TextView titleTv = new TextView(context);
        titleTv.setText(R.string.road_title_service_input);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTv.setTextColor(Color.rgb(0, 90, 177));

        FrameLayout.LayoutParams titleTvParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleTvParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleTvParams.topMargin = (int) (activity.getTouchX() * 0.05);
        titleTv.setLayoutParams(titleTvParams);
        roadService.addView(titleTv);
        // 入力項目バックグランド
        path = activity.getCommonDirPath() + "zuttoride/roadservice_input.png";
        file = new File(path);
        // 画像をセット
        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        // 画像サイズを調整
        if (activity.getAccelX() != 1) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }
        Resources resource = getResources();
        // One drawable and one bitmap size serve as the background of both field frames, so the
        // name and phone boxes come out the same size.
        BitmapDrawable imgBg = new BitmapDrawable(resource, bmp);
        context = getActivity();
        FrameLayout usernameFrame = new FrameLayout(context);
        usernameFrame.setBackground(imgBg);
        // Each field frame takes the exact size of the scaled background image, and its EditText
        // fills that frame.
        image_width = bmp.getWidth();
        image_height = bmp.getHeight();
        FrameLayout.LayoutParams usernameParams = new FrameLayout.LayoutParams(image_width, image_height);
        usernameParams.gravity = Gravity.CENTER_HORIZONTAL;
        usernameParams.topMargin = (int) (activity.getTouchX() * 0.17);
        usernameFrame.setLayoutParams(usernameParams);

        context = getActivity();
        usernameInput = new EditText(context);
        usernameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        usernameInput.setHint(R.string.road_service_username);
        usernameInput.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        usernameInput.setHintTextColor(Color.rgb(151, 151, 151));
        usernameInput.setBackground(null);
        usernameInput.setMaxLines(1);
        // When signed in, the name field is disabled and made unfocusable. It is filled with the
        // first member's name from the static memberCarData, or left empty when that list has no
        // members. The text color is set to black explicitly for the disabled field.
        if(loggedIn){
            usernameInput.setEnabled(false);
            usernameInput.setFocusable(false);
            String name = "";
            if(RootActivityImpl.memberCarData.members.size()>0) name = RootActivityImpl.memberCarData.members.get(0).getName();
            usernameInput.setText(name);
            usernameInput.setTextColor(Color.BLACK);
        }
        // On the down event of Enter, this hides the soft keyboard and consumes the key, so no
        // newline is inserted. Every other key, and the up event of Enter, returns false and is
        // handled by the EditText as usual.
        usernameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                //softkey close
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) ;
                                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                SpannableStringBuilder editable = (SpannableStringBuilder) usernameInput.getText();
                                String str = usernameInput.getText().toString();
                                // Writing the field's own text back replaces the editable with a
                                // plain copy of the string, so spans on the old text are not kept.
                                usernameInput.setText(str);
                                return true;
                        }
                }
                return false;
            }
        });

        FrameLayout.LayoutParams usernameInputParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        usernameInputParams.gravity = Gravity.CENTER_VERTICAL;
        // Small offsets inside the background image. For example, getTouchX 1000 gives a top
        // margin of 5 and a left margin of 40.
        usernameInputParams.topMargin = (int) (activity.getTouchX() * 0.005);
        usernameInputParams.leftMargin = (int) (activity.getTouchX() * 0.04);
        usernameInput.setLayoutParams(usernameInputParams);
        usernameFrame.addView(usernameInput);
        roadService.addView(usernameFrame);

        // 入力項目バックグランド
        context = getActivity();
        FrameLayout telFrame = new FrameLayout(context);
        telFrame.setBackground(imgBg);
        image_width = bmp.getWidth();
        image_height = bmp.getHeight();
        FrameLayout.LayoutParams telParams = new FrameLayout.LayoutParams(image_width, image_height);
        telParams.gravity = Gravity.CENTER_HORIZONTAL;
        telParams.topMargin = (int) (activity.getTouchX() * 0.33);
        telFrame.setLayoutParams(telParams);
        context = getActivity();
        telInput = new EditText(context);
        telInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        telInput.setHint(R.string.road_service_tel);
        telInput.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        telInput.setHintTextColor(Color.rgb(151, 151, 151));
        telInput.setBackground(null);
        telInput.setMaxLines(1);
        // Same Enter handling as the name field: hide the keyboard, rewrite the text and consume
        // the key.
        telInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                //softkey close
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) ;
                                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                SpannableStringBuilder editable = (SpannableStringBuilder) telInput.getText();
                                String str = telInput.getText().toString();
                                telInput.setText(str);
                                return true;
                        }
                }
                return false;
            }
        });
        FrameLayout.LayoutParams telInputParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        telInputParams.gravity = Gravity.CENTER_VERTICAL;
        telInputParams.topMargin = (int) (activity.getTouchX() * 0.005);
        telInputParams.leftMargin = (int) (activity.getTouchX() * 0.04);
        telInput.setLayoutParams(telInputParams);
        telFrame.addView(telInput);
        roadService.addView(telFrame);

        // The panel is added after the bar, so it sits directly below it in the vertical root
        // layout.
        rootL.addView(roadService);
        /** ロードサービス お客様情報入力 **/

        context = getActivity();
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The two if blocks test the same loggedIn value. Nothing in this method changes it in
        // between, so exactly one set of buttons is added.
        if(!loggedIn) {
            String path_login_btn_request = activity.getCacheDirPath() + "zuttoride/roadservice_login_btn_request.png";
            Bitmap login_btn_request = BitmapFactory.decodeFile((new File(path_login_btn_request).getAbsolutePath()));
            if (activity.getAccelX() != 1) {
                login_btn_request = CommonUtils.scaleBitmap(login_btn_request, login_btn_request.getWidth() * activity.getAccelX(), login_btn_request.getHeight() * activity.getAccelX());
            }
            context = getActivity();
            ImageView imgView = new ImageView(context);
            imgView.setImageBitmap(login_btn_request);
            // Like the bar, each button is as wide as the getTouchX value and as tall as its
            // scaled image, with a top gap of 0.05 × getTouchX.
            int btn_width = (int) activity.getTouchX();
            int btn_height = login_btn_request.getHeight();
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(btn_width, btn_height);
            btnParams.gravity = Gravity.CENTER_HORIZONTAL;
            btnParams.topMargin = (int) (activity.getTouchX() * 0.05);
            imgView.setLayoutParams(btnParams);

            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Inside this handler, the only effects are setting carListRetry and logging
                    // move_zuttoride_member_login with ICON_MENU false under this fragment's tag.
                    activity.carListRetry = true;
                    Bundle args = new Bundle();

                    args.putBoolean("ICON_MENU", false);
                    activity.logEvent(tag, "move_zuttoride_member_login", args);
                }
            });
            buttonLayout.addView(imgView);
            String path_login_btn_tel = activity.getCacheDirPath() + "zuttoride/roadservice_login_btn_tel.png";
            Bitmap login_btn_tel = BitmapFactory.decodeFile((new File(path_login_btn_tel).getAbsolutePath()));
            if (activity.getAccelX() != 1) {
                login_btn_tel = CommonUtils.scaleBitmap(login_btn_tel, login_btn_tel.getWidth() * activity.getAccelX(), login_btn_tel.getHeight() * activity.getAccelX());
            }
            context = getActivity();
            ImageView imgPhone = new ImageView(context);
            imgPhone.setImageBitmap(login_btn_tel);
            btn_width = (int) activity.getTouchX();
            btn_height = login_btn_tel.getHeight();
            btnParams = new LinearLayout.LayoutParams(btn_width, btn_height);
            btnParams.gravity = Gravity.CENTER_HORIZONTAL;
            btnParams.topMargin = (int) (activity.getTouchX() * 0.05);
            imgPhone.setLayoutParams(btnParams);

            imgPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The phone buttons in both states make the same two calls: showMessage with
                    // SEND_MAIL_ZUTTORIDE, then showCallConfirm with the fixed number string.
                    activity.showMessage("SEND_MAIL_ZUTTORIDE", (String) null);
                    activity.showCallConfirm("0120-000-000");
                }
            });

            buttonLayout.addView(imgPhone);
        }
        // In the signed-in state the column holds a phone button, a caution image and a request
        // button, in that order.
        if(loggedIn){
            String path_request_btn_tel = activity.getCacheDirPath() + "zuttoride/roadservice_input_btn_tel.png";
            Bitmap request_btn_tel = BitmapFactory.decodeFile((new File(path_request_btn_tel).getAbsolutePath()));
            if (activity.getAccelX() != 1) {
                request_btn_tel = CommonUtils.scaleBitmap(request_btn_tel, request_btn_tel.getWidth() * activity.getAccelX(), request_btn_tel.getHeight() * activity.getAccelX());
            }
            context = getActivity();
            ImageView imgPhone = new ImageView(context);
            imgPhone.setImageBitmap(request_btn_tel);
            int btn_width = (int) activity.getTouchX();
            int btn_height = request_btn_tel.getHeight();
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(btn_width, btn_height);
            btnParams.gravity = Gravity.CENTER_HORIZONTAL;
            btnParams.topMargin = (int) (activity.getTouchX() * 0.05);
            imgPhone.setLayoutParams(btnParams);

            imgPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showMessage("SEND_MAIL_ZUTTORIDE", (String) null);
                    activity.showCallConfirm("0120-000-000");
                }
            });

            buttonLayout.addView(imgPhone);

            // The caution image follows the same decode, scale and width rules as the buttons
            // around it.
            String path_caution = activity.getCacheDirPath() + "zuttoride/roadservice_caution.png";
            File file_caution = new File(path_caution);
            // 画像をセット
            Bitmap bmp_caution = BitmapFactory.decodeFile(file_caution.getAbsolutePath());
            // 画像サイズを調整
            if (activity.getAccelX() != 1) {
                bmp_caution = CommonUtils.scaleBitmap(bmp_caution, bmp_caution.getWidth() * activity.getAccelX(), bmp_caution.getHeight() * activity.getAccelX());
            }
            context = getActivity();
            ImageView imgCaution = new ImageView(context);
            imgCaution.setImageBitmap(bmp_caution);

            int caution_width = (int) activity.getTouchX();
            int caution_height = bmp_caution.getHeight();
            LinearLayout.LayoutParams cautionParams = new LinearLayout.LayoutParams(caution_width, caution_height);
            cautionParams.gravity = Gravity.CENTER_HORIZONTAL;
            cautionParams.topMargin =  (int) (activity.getTouchX() * 0.05);
            imgCaution.setLayoutParams(cautionParams);

            buttonLayout.addView(imgCaution);

            String path_request_btn = activity.getCacheDirPath() + "zuttoride/roadservice_input_btn_re.png";
            Bitmap request_btn = BitmapFactory.decodeFile((new File(path_request_btn).getAbsolutePath()));
            if (activity.getAccelX() != 1) {
                request_btn = CommonUtils.scaleBitmap(request_btn, request_btn.getWidth() * activity.getAccelX(), request_btn.getHeight() * activity.getAccelX());
            }
            context = getActivity();
            ImageView imgRequest = new ImageView(context);
            imgRequest.setImageBitmap(request_btn);
            btn_width = (int) activity.getTouchX();
            btn_height = request_btn.getHeight();
            btnParams = new LinearLayout.LayoutParams(btn_width, btn_height);
            btnParams.gravity = Gravity.CENTER_HORIZONTAL;
            // The request button gets larger gaps than the other buttons: 0.23 × getTouchX above
            // and 0.15 × getTouchX below. With 1000 these are 230 and 150.
            btnParams.topMargin = (int) (activity.getTouchX() * 0.23);
            btnParams.bottomMargin = (int) (activity.getTouchX() * 0.15);
            imgRequest.setLayoutParams(btnParams);
            imgRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isBikeShopSearchContainer decides which group of fragments is cleared when the request
                    // is made.
                    if (activity.isBikeShopSearchContainer) {
                        activity.clearBikeshopFragments();
                    }else{
                        activity.clearLoadServiceFragments();
                    }
                }
            });
            buttonLayout.addView(imgRequest);
        }
        // The button column is added last, so it appears below the input panel.
        rootL.addView(buttonLayout);
    }

    @Override
    public void onImageReady(Bitmap bm, String imageName)  {

    }
}
