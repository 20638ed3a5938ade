/*
 * Shows the co-op member pages in one layout that is refilled in code: either a login form or the
 * my page with two history buttons and a card number form. All network work goes through a
 * CtcController, which reports back through the CtcResultListener callbacks here; a result
 * starting with "STATUS_CODE:" counts as a failure. A successful login replaces the form with the
 * my page. The first history tap fetches the use amounts and shows the dialog when they arrive,
 * and later taps reuse the cached reply.
 */
package jp.gartador.bacchus.fragment.ctc;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;

///////////////////////////////////////////
//  生協 会員登録・マイページ             //
///////////////////////////////////////////
/**
 * The co-op member login and my page. "isRegist" true (the tutorial's last page) always starts
 * with the login form, which registers this device for the member; otherwise the my page shows
 * at once when credentials are stored. The my page shows the monthly store and delivery use
 * (MypageHistoryDialog) and links a member card number.
 */
public class RegistrationFragment extends AbstractCommonFragment implements CtcController.CtcResultListener {

    private RootActivityImpl rootActivity;
    private View pageView = null;
    private LinearLayout pageLayout;
    private CtcController controller;

    // ログイン画面から始めるか
    private boolean registMode = false;
    // ctc_amount の応答 (store/delivery)
    private String amountJson = null;
    // 応答を待っている履歴ダイアログの種別 (-1: なし)
    private int pendingDialogType = -1;

    private EditText loginIdInput;
    private EditText passwordInput;
    private EditText cardInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "CTCRegistrationFragment";
        rootActivity = (RootActivityImpl) getActivity();
        if (getArguments() != null) {
            registMode = getArguments().getBoolean("isRegist", false);
        }
        // The controller is given this fragment as its result listener, so every request made
        // through it comes back in the on...Result callbacks below.
        controller = new CtcController(rootActivity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view built earlier is detached from its old parent and reused, so the page built last,
        // for example the my page after a login, is kept.
        if (this.pageView != null) {
            ViewGroup parent = (ViewGroup) this.pageView.getParent();
            if (parent != null) {
                parent.removeView(this.pageView);
            }
            return pageView;
        }
        if (savedInstanceState == null) {
            this.pageView = inflater.inflate(R.layout.fragment_ctc_tutorialpage, null);
            pageLayout = (LinearLayout) this.pageView.findViewById(R.id.ctc_tutorialpage_layout);
            pageLayout.setBackgroundColor(Color.rgb(248, 241, 230));

            if (!registMode && controller.isLoggedIn()) {
                buildMyPage();
            } else {
                buildLoginForm();
            }
        }
        return this.pageView;
    }

    /**
     * Turns dp into whole pixels, rounded down: dp(20) is 40 pixels at density 2 and 30 at density
     * 1.5.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, rootActivity.getResources().getDisplayMetrics());
    }

    private TextView addLabel(String text) {
        TextView label = new TextView(getActivity());
        label.setText(text);
        label.setTextColor(Color.rgb(34, 34, 34));
        label.setTextSize(14 * rootActivity.getAccelX());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(20), dp(15), dp(20), 0);
        label.setLayoutParams(params);
        // Each helper appends to the end of pageLayout, so the order of the calls is the order on
        // screen.
        pageLayout.addView(label);
        return label;
    }

    private EditText addInput(int inputType) {
        EditText input = new EditText(getActivity());
        input.setSingleLine();
        input.setInputType(inputType);
        input.setBackgroundColor(Color.WHITE);
        input.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(20), dp(5), dp(20), 0);
        input.setLayoutParams(params);
        pageLayout.addView(input);
        return input;
    }

    private Button addButton(String text, View.OnClickListener onClick) {
        Button button = new Button(getActivity());
        button.setText(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(20), dp(15), dp(20), 0);
        button.setLayoutParams(params);
        button.setOnClickListener(onClick);
        pageLayout.addView(button);
        return button;
    }

    /**
     * 生協の会員IDとパスワードでログインする
     */
    private void buildLoginForm() {
        // Clearing first lets either form replace the other without the rows piling up.
        pageLayout.removeAllViews();
        addLabel("会員ID");
        loginIdInput = addInput(InputType.TYPE_CLASS_TEXT);
        addLabel("パスワード");
        // The password variation needs the text class flag as well, which is why the two are
        // combined.
        passwordInput = addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addButton("ログイン", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.login(loginIdInput.getText().toString(), passwordInput.getText().toString());
            }
        });
    }

    /**
     * 利用履歴とカード番号登録
     */
    private void buildMyPage() {
        pageLayout.removeAllViews();
        addButton("店舗のご利用履歴", historyListener(0));
        addButton("宅配のご利用履歴", historyListener(1));
        addLabel("組合員カード番号");
        cardInput = addInput(InputType.TYPE_CLASS_NUMBER);
        addButton("カード番号を登録", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.lookupCard(cardInput.getText().toString());
            }
        });
    }

    /**
     * Type 0 is the store history and 1 the delivery history; the type travels as DialogType to
     * MypageHistoryDialog.
     */
    private View.OnClickListener historyListener(final int dialogType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amountJson == null) {
                    // 初回は利用額を取得してから表示する
                    pendingDialogType = dialogType;
                    // Only the last tapped type is kept, so two taps before the reply arrives open
                    // one dialog, for the second type.
                    controller.requestSetup();
                } else {
                    showHistory(dialogType);
                }
            }
        };
    }

    private void showHistory(int dialogType) {
        MypageHistoryDialog dialog = new MypageHistoryDialog();
        Bundle args = new Bundle();
        args.putInt("DialogType", dialogType);
        dialog.setArguments(args);
        dialog.setData(amountJson);
        dialog.show(getActivity().getSupportFragmentManager(), "CTCMypageHistoryDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rootActivity != null) {
            rootActivity.clearBackFlag();
        }
    }

    @Override
    public void onLoginResult(String value) {
        // An error was already shown by the controller.
        if (!value.startsWith("STATUS_CODE:") && pageLayout != null) {
            buildMyPage();
        }
    }

    @Override
    public void onSetupResult(String value) {
        if (!value.startsWith("STATUS_CODE:")) {
            amountJson = value;
            // A reply that came without a tap waiting is only cached.
            if (pendingDialogType >= 0) {
                showHistory(pendingDialogType);
            }
        }
        // Reset on failure too, so a later reply does not open a dialog the user no longer
        // expects.
        pendingDialogType = -1;
    }

    @Override
    public void onCardResult(String value) {
        // On success a confirmation dialog is shown; a failed lookup shows nothing here.
        if (!value.startsWith("STATUS_CODE:")) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("カード番号を登録しました")
                    .setPositiveButton(getResources().getString(R.string.dialog_button_close), null)
                    .show();
        }
    }

    @Override
    public void onRegisterResult(String value) {
    }

    @Override
    public void onDetailResult(String value) {
    }

    @Override
    public void onUserInfoResult(String value) {
    }
}
