/*
 * Builds the member-registration top screen: a welcome image above up to three RegistrationButton
 * rows (register, plus transfer and invite when the app settings allow them). onCreate caches the
 * activity, display metrics and the two visibility flags, and onCreateView inflates and caches the
 * root layout, then starts a thread on this Runnable whose run posts addButtons back to the main
 * looper. Each button click first disables every button, then dispatches by its action code,
 * mostly by posting a "member_regist" message or logging an event. resetButtonsClickable
 * re-enables the buttons on dialog cancel, on the offline error and in onPause, and onResume
 * resets shared state on the activity.
 */
package jp.gartador.bacchus.fragment.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so that onCreateView can start a thread on the fragment itself; run only
 * posts the UI build back to the main thread.
 */
public class RegistrationTopFragment extends AbstractCommonFragment implements Runnable {
    /**
     * Cached root view; once set, later onCreateView calls reuse it, so the buttons are built only
     * once per fragment instance.
     */
    RelativeLayout contentView;

    boolean showTransfer = true; //引継ぎ使用状況で表示制御
    boolean showIntroduce = true; //招待使用状況で表示制御

    /**
     * transferButton and introduceButton stay null when their flag is false, which is why every
     * use of them is null-checked.
     */
    RegistrationButton registerButton;
    RegistrationButton transferButton;
    RegistrationButton introduceButton;

    /**
     * Replaced each time the invite dialog opens; the positive-button handler reads whichever
     * instance is current.
     */
    EditText inviteInput;

    /**
     * Set in onCreate by casting getActivity(), so the host must be a RootActivityImpl.
     */
    RootActivityImpl activity;

    DisplayMetrics displayMetrics;

    //会員登録画面のボタン
    public class RegistrationButton extends FrameLayout {
        public RegistrationButton(Context context) {
            super(context);
        }

        /**
         * The cancel button re-enables all buttons, while send posts the typed code and leaves
         * them disabled. setCancelable(false) blocks back-press and outside-touch dismissal, so
         * the dialog closes only through one of its two buttons.
         */
        private void showInviteDialog() {
            inviteInput = new EditText(getActivity());
            // Number-only input keeps the soft keyboard numeric for the invite code.
            inviteInput.setInputType(InputType.TYPE_CLASS_NUMBER);

            //ダイヤログのタイトル
            String title =
                    getContext().getResources().getString(R.string.dialog_introduce_title);
            //OKボタンのラベル
            String okLabel =
                    getContext().getResources().getString(R.string.dialog_button_send);
            //キャンセルボタンのラベル
            String cancelLabel =
                    getContext().getResources().getString(R.string.dialog_button_cancel);

            //ダイヤログ作成
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setView(inviteInput)
                    .setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetButtonsClickable();
                        }
                    })
                    .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String code = CommonUtils.getTextString(inviteInput);
                            Bundle bundle = new Bundle();
                            // The code entered travels under the key "INVITE" in the same
                            // "member_regist" message used by the register button.
                            bundle.putString("INVITE", code);
                            //招待コードチェック
                            postMessageWithData(tag, "member_regist", bundle);
                        }
                    });

            AlertDialog dialog = builder.show();
            dialog.setCancelable(false);
        }

        /**
         * Builds a two-line bold label (red main text, grey sub text) with an arrow image pinned
         * to the right edge.
         */
        public void setLabels(String main, String sub) {
            setBackgroundResource(R.drawable.favorite_table_bg);

            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView basic = new TextView(getContext());
            basic.setTypeface(null, Typeface.BOLD);
            basic.setTextColor(Color.rgb(239, 59, 50));
            // Text sizes scale with getAccelX and are truncated to int: at a factor of 1.5 the
            // sizes are 18 and 12, and at 1.3 the main size is 15 (15.6 truncated).
            basic.setTextSize((int) (12 * activity.getAccelX()));
            basic.setText(main);
            ll.addView(basic);
            TextView add = new TextView(getContext());
            add.setTypeface(null, Typeface.BOLD);
            add.setTextColor(Color.rgb(121, 121, 121));
            add.setTextSize((int) (8 * activity.getAccelX()));
            add.setText(sub);
            ll.addView(add);
            // Margins are given in dp and converted to pixels for the current density, e.g. 10dp
            // becomes 20px at density 2.0.
            int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int ml = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            int mb = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = mt;
            params.leftMargin = ml;
            params.bottomMargin = mb;
            ll.setLayoutParams(params);
            addView(ll);

            //ボタンの右端に出す矢印画像
            Bitmap arrow = BitmapFactory.decodeFile((new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png")).getAbsolutePath());
            // The bitmap is rescaled only when the factor differs from 1, e.g. a 20x20 image at
            // 1.5 becomes 30x30.
            if (activity.getAccelX() != 1) {
                arrow = CommonUtils.scaleBitmap(arrow, arrow.getWidth() * activity.getAccelX(), arrow.getHeight() * activity.getAccelX());
            }
            ImageView iv = new ImageView(getActivity());
            iv.setImageBitmap(arrow);
            int mr = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Right and vertically centred, the arrow overlays the label's right end inside the
            // FrameLayout.
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            params.rightMargin = mr;
            iv.setLayoutParams(params);
            addView(iv);
        }

        /**
         * Action codes: 0 is register, 1 is transfer, 2 is invite code.
         */
        public void setAction(final int action) {
            // All buttons are disabled before anything is dispatched, so a double tap cannot start
            // two flows. resetButtonsClickable (on cancel, on the offline error or in onPause)
            // re-enables them.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerButton.setClickable(false);
                    if (transferButton != null) {
                        transferButton.setClickable(false);
                    }
                    if (introduceButton != null) {
                        introduceButton.setClickable(false);
                    }
                    switch (action) {
                        case 0:
                            //自動発行会員
                            if (!activity.autoMemberIssued && !activity.memberRegistered && !RootActivityImpl.userInfo.isMember()) {
                                //ネットサービス接続不可
                                if (!CommonUtils.isNetworkConnected(getContext())) {
                                    //ダイヤログのタイトル
                                    String title =
                                            getContext().getResources().getString(R.string.dialog_error_title);
                                    //メッセージ
                                    String msg =
                                            getContext().getResources().getString(R.string.communication_can_not_performed);
                                    //ダイヤログのOKボタンラベル
                                    String ok =
                                            getContext().getResources().getString(R.string.dialog_button_close);
                                    //ダイヤログ表示
                                    activity.showAlertDialog(title, msg, ok);
                                    // The buttons are re-enabled so that the user can retry.
                                    resetButtonsClickable();
                                    return;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("ATTR_REGIST", false);
                                postMessageWithData(tag, "member_regist", bundle);
                                return;
                            }
                            // Otherwise the first of linkCompleted, autoMemberSet and linkFailed
                            // that holds posts the same message with an empty bundle;
                            // autoMemberSet additionally sets reRegisterRequested first.
                            if (activity.linkCompleted) {
                                Bundle bundle = new Bundle();
                                postMessageWithData(tag, "member_regist", bundle);
                                return;
                            }
                            else if (activity.autoMemberSet) {
                                activity.reRegisterRequested = true;
                                Bundle bundle = new Bundle();
                                postMessageWithData(tag, "member_regist", bundle);
                                return;
                            }
                            else if (activity.linkFailed) {
                                Bundle bundle = new Bundle();
                                postMessageWithData(tag, "member_regist", bundle);
                                return;
                            }
                            // Reached only when none of the registration flags apply; only the
                            // event is logged here, and the buttons stay disabled until
                            // resetButtonsClickable runs, e.g. in onPause.
                            listener.logEvent(tag, "move_registration", null);
                            break;
                        case 1:
                            //引き継ぎボタン
                            listener.logEvent(tag, "move_transfer", null);
                            break;
                        case 2:
                            //招待コード
                            showInviteDialog();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Null checks cover the flag-hidden buttons and calls made before addButtons has run, such as
     * onPause before the posted build executes.
     */
    public void resetButtonsClickable() {
        if (registerButton != null) registerButton.setClickable(true);
        if (transferButton != null) transferButton.setClickable(true);
        if (introduceButton != null) introduceButton.setClickable(true);
    }

    /**
     * Runs on the main thread via run; it needs contentView inflated and activity and
     * displayMetrics set, which onCreate and onCreateView guarantee. Views are appended in order:
     * welcome image, register, transfer, invite.
     */
    private void addButtons() {
        LinearLayout top = (LinearLayout) contentView.findViewById(R.id.registrationView);

        int marginY =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);

        //ウェルカム画像
        Bitmap bitmap;
        // The welcome image is read from local storage under the same common prefix as the arrow
        // image.
        File file = new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "install/install_welcome.png");
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        // 画面の横幅ぴったりにfitするよう拡大縮小
        bitmap = (activity.getAccelX() != 1) ? CommonUtils.scaleBitmap(bitmap,
                bitmap.getWidth() *
                        activity.getAccelX(),
                bitmap.getHeight() *
                        activity.getAccelX()) : bitmap;
        ImageView iv = new ImageView(getActivity());
        iv.setImageBitmap(bitmap);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 30dp of space above and below the welcome image.
        params.topMargin = marginY;
        params.bottomMargin = marginY;
        iv.setLayoutParams(params);

        top.addView(iv);

        String buttonMain;
        String buttonSub;

        //自動発行ボタン
        buttonMain = getResources().getString(R.string.registration_register_btn_main);
        buttonSub = getResources().getString(R.string.registration_register_btn_sub);
        registerButton = new RegistrationButton(getActivity());
        registerButton.setAction(0);
        registerButton.setLabels(buttonMain, buttonSub);

        int marginYButton =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = marginY;
        registerButton.setLayoutParams(params);
        top.addView(registerButton);

        //引き継ぎはフラグで表示可否判定
        if (showTransfer) {
            buttonMain = getResources().getString(R.string.registration_transfer_btn_main);
            buttonSub = getResources().getString(R.string.registration_transfer_btn_sub);
            transferButton = new RegistrationButton(getActivity());
            transferButton.setAction(1);
            transferButton.setLabels(buttonMain, buttonSub);

            params.topMargin = marginYButton;
            transferButton.setLayoutParams(params);
            top.addView(transferButton);
        }

        //招待はフラグで表示可否判定
        if (showIntroduce) {
            buttonMain = getResources().getString(R.string.registration_introduce_btn_main);
            buttonSub = getResources().getString(R.string.registration_introduce_btn_sub);
            introduceButton = new RegistrationButton(getActivity());
            introduceButton.setAction(2);
            introduceButton.setLabels(buttonMain, buttonSub);

            params.bottomMargin = marginYButton;
            introduceButton.setLayoutParams(params);
            top.addView(introduceButton);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // tag must be set here, before any button can post or log with it.
        super.onCreate(savedInstanceState);
        tag = "RegistrationTopFragment";
        activity = (RootActivityImpl) getActivity();

        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Flags are read before onCreateView starts the build, so addButtons always sees their
        // final values.
        if (!RootActivityImpl.appSettings.isTransferEnabled()) {
            showTransfer = false;
        }
        if (!RootActivityImpl.appSettings.isIntroductionEnabled()) {
            showIntroduce = false;
        }
    }

    /**
     * A null container yields no view. A cached view is detached from its old parent before reuse,
     * because adding a view that still has a parent throws IllegalStateException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null)
                parent.removeView(contentView);
            return contentView;
        }
        // Without a cached view, the view is built here, whether or not there is saved state.
        if (contentView == null) {
            // Inflated with a null root, so the view has no parent until the fragment container
            // attaches it.
            contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_registration_top, null);
            contentView.setBackgroundColor(Color.rgb(242, 240, 235));
            // The buttons are not present when this method returns; they appear once the posted
            // addButtons runs on the main thread.
            new Thread(this).start();
        }
        return contentView;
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
    public void onPause() {
        super.onPause();
        // Re-enabling on pause ensures the buttons respond again when the user comes back after a
        // flow left them disabled.
        resetButtonsClickable();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen is shown it resets activity state: beacon and back flags, the send
        // retry counter, the bottom menu, the footer and the reload flags.
        if (activity != null) {
            activity.beaconStopped = false;
            activity.clearBackFlag();
            activity.retryCount = 0;   //送信回数リセット
            if (activity.bottomMenuFragment != null) {
                // Both buttons are hidden first. The alternate mode then shows the left button
                // (icon 1, action 5) and leaves the right one hidden.
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);
                if (activity.alternateMenuMode) {
                    activity.bottomMenuFragment.setLeftIcon(1);
                    activity.bottomMenuFragment.setLeftAction(5);
                }
            }
            // The footer is hidden only when a footer fragment exists.
            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(false);
            }
            // The shop-search modes mark the activity for a reload.
            if (activity.isOmiseSearchContainer || activity.isOfuroSearchContainer || activity.isBikeShopSearchContainer) {
                activity.reloadRequired = true;
            }
            // A pending profile update also forces a reload.
            if (activity.profileUpdated) {
                activity.reloadRequired = true;
            }
            // Tells the activity that this top screen is now the one shown.
            activity.topScreenShown = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Executed on the worker thread started in onCreateView; it does no work itself and only hands
     * the view building to the main looper, since views must be changed on the UI thread.
     */
    @Override
    public void run() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addButtons();
                    // After the buttons are added, the progress indicator is hidden and the screen
                    // is tracked under the ga_top string; the header is shown only when a bottom
                    // menu fragment exists.
                    activity.showProgress(false);
                    activity.trackScreen(getActivity().getString(R.string.ga_top));
                    if (activity != null && activity.bottomMenuFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
