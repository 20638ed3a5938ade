/*
 * Shows a dialog of prepaid balances: a logo image with the total amount drawn over it, a band
 * image, then three rows (basic, bonus, coupon) separated by dotted images, and a close button in
 * the top-right corner. onCreate makes the Dialog itself, sets its content layout, calls
 * buildViews and then bindBalance(null). onCreateDialog hands back that same dialog. bindBalance
 * keeps the last non-null JSON and fills the rows and total only once the views exist, so data
 * passed before onCreate is stored and then shown by the onCreate call. Images are read from local
 * files and scaled by the activity's accelX factor, which also scales most margins.
 */
package jp.gartador.bacchus.fragment.futurepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////////
//  現在のフューチャーペイ残高ダイアログ //
///////////////////////////////////////////
public class FuturepayBalanceDialog extends DialogFragment {
    /**
     *  解像度
     */
    Resources resources;
    /**
     * Display metrics for dp-to-pixel conversion. They are set in onCreate before buildViews,
     * which needs them, and BalanceRowView reads them as well.
     */
    private DisplayMetrics dm;

    private String logTag = "FuturepayBalanceDialog";

    /**
     * Set in onCreate; supplies getAccelX, getTouchX and string resources, also to the inner row
     * class.
     */
    private RootActivityImpl activity;

    /**
     * Made in onCreate and returned as-is from onCreateDialog; buildViews finds its views inside
     * this dialog's content.
     */
    private Dialog dialog;
    private FrameLayout frameLayout;
    private LinearLayout baseLayout;

    /**
     * Reassigned to each image view in turn (logo, band, dotted lines), so after buildViews it
     * refers to the last dotted image.
     */
    private ImageView imageLogo;
    /**
     * Large total-amount text laid over the logo image.
     */
    private TextView textBalance;

    /**
     * Built in buildViews; bindBalance returns early while any row is still null.
     */
    private BalanceRowView rowAccount;
    private BalanceRowView rowBonus;
    private BalanceRowView rowCoupon;

    /**
     * Last non-null payload. It must hold objects "basic", "bonus" and "coupon", each with
     * optional "balance" and "expiration" fields.
     */
    private JSONObject balanceJson = null;

    /**
     * Needs setContentView done and activity and dm set, which onCreate does first. It adds the
     * logo wrapper, band, account row, dotted line, bonus row, dotted line and coupon row to
     * baseLayout in that order, and the close button to frameLayout. A second call would append
     * everything again.
     */
    public void buildViews(){
        frameLayout = (FrameLayout) this.dialog.findViewById(R.id.futurepay_dialog_frame);

        baseLayout = (LinearLayout) this.dialog.findViewById(R.id.futurepay_dialog_layout);
        baseLayout.setBackgroundResource(R.drawable.frame_border);  // 枠線

        // ロゴと残高を重ねるフレーム
        FrameLayout layWrapper = new FrameLayout(getActivity());

        // フューチャーペイ残高
        String strFileName = SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/orix/login-popup_balance.png";
        File fileLogoPath = new File(strFileName);
        Bitmap bmLogo = BitmapFactory.decodeFile(fileLogoPath.getAbsolutePath());
        // If the logo file is missing, bmLogo is null. The scaling here is then skipped, and the
        // layout params below that read its size fall back to wrap content.
        if(bmLogo != null && activity.getAccelX() != 1) bmLogo = CommonUtils.scaleBitmap(bmLogo, bmLogo.getWidth()*activity.getAccelX(), bmLogo.getHeight()*activity.getAccelX());

        this.imageLogo = new ImageView(getActivity());
        imageLogo.setImageBitmap(bmLogo);

        // Margins are dp times density times accelX, truncated, e.g. 15 dp at density 2 and accelX
        // 1.5 gives 45 px.
        int px_layWrapper_margin_top = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 15, this.dm)*this.activity.getAccelX());
        int px_layWrapper_margin_left = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, this.dm)*this.activity.getAccelX());
        int px_layWrapper_margin_right = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, this.dm)*this.activity.getAccelX());
        int px_layWrapper_margin_bottom = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, this.dm)*this.activity.getAccelX());

        // The logo view is sized exactly to the bitmap after scaling, or wraps content when there
        // is none.
        FrameLayout.LayoutParams layParamsLogo = new FrameLayout.LayoutParams(
                bmLogo != null ? bmLogo.getWidth() : LayoutParams.WRAP_CONTENT,
                bmLogo != null ? bmLogo.getHeight() : LayoutParams.WRAP_CONTENT );
        layParamsLogo.gravity           = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        layParamsLogo.topMargin         = px_layWrapper_margin_top;
        layParamsLogo.leftMargin        = px_layWrapper_margin_left;
        layParamsLogo.rightMargin       = px_layWrapper_margin_right;
        layParamsLogo.bottomMargin      = px_layWrapper_margin_bottom;

        imageLogo.setLayoutParams(layParamsLogo);

        layWrapper.addView(imageLogo);

        //合計残高
        textBalance = new TextView(getActivity());
        textBalance.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        textBalance.setTextColor(Color.BLACK);
        Typeface typefaceOSP = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        textBalance.setTypeface(typefaceOSP);
        // setTextSize(float) takes sp, so the size is 70 sp times accelX, e.g. 105 sp at accelX
        // 1.5.
        textBalance.setTextSize((70*activity.getAccelX()));
        textBalance.setText("0");

        int px_tittle_margin_left  = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, this.dm)*this.activity.getAccelX());
        int px_tittle_margin_right = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, this.dm)*this.activity.getAccelX());
        int px_tittle_margin_bottom= (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, this.dm)*this.activity.getAccelX());

        // The total's box is placed over part of the logo: 70% of its width and 75% of its height,
        // pushed down 40% and right 3%. For a 600x200 logo that is a 420x150 box at top 80 and
        // left 18, with the text right-aligned in it.
        FrameLayout.LayoutParams layoutParamsTitle
                = new FrameLayout.LayoutParams(
                bmLogo != null ? (int)(bmLogo.getWidth() * 0.70) : LayoutParams.WRAP_CONTENT,
                bmLogo != null ? (int)(bmLogo.getHeight() * 0.75) : LayoutParams.WRAP_CONTENT);
        layoutParamsTitle.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        layoutParamsTitle.topMargin= bmLogo != null ? (int) (bmLogo.getHeight() * 0.40) : 0;
        layoutParamsTitle.leftMargin= bmLogo != null ? (int) (bmLogo.getWidth() * 0.03) : 0;
        layoutParamsTitle.bottomMargin  = px_tittle_margin_bottom;

        textBalance.setLayoutParams( layoutParamsTitle );

        layWrapper.addView(textBalance);

        baseLayout.addView(layWrapper);

        // OBI
        strFileName = SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/orix/login-popup_obi.png";
        File fileObi = new File(strFileName);
        Bitmap bmObi = BitmapFactory.decodeFile(fileObi.getAbsolutePath());
        if(activity.getAccelX() != 1) bmObi = CommonUtils.scaleBitmap(bmObi, bmObi.getWidth()*activity.getAccelX(), bmObi.getHeight()*activity.getAccelX());

        this.imageLogo = new ImageView(getActivity());
        imageLogo.setImageBitmap(bmObi);

        // The band view takes the scaled bitmap's exact size, with the same side and bottom
        // margins as the total text.
        LinearLayout.LayoutParams layParamsObi = new LinearLayout.LayoutParams(
                bmObi.getWidth(),
                bmObi.getHeight() );
        layParamsObi.gravity           = Gravity.CENTER_HORIZONTAL;
        layParamsObi.leftMargin        = px_tittle_margin_left;
        layParamsObi.rightMargin       = px_tittle_margin_right;
        layParamsObi.bottomMargin      = px_tittle_margin_bottom;

        imageLogo.setLayoutParams(layParamsObi);

        baseLayout.addView(imageLogo);

        // buildRowViews must run before bindRow, which writes into the text views it makes.
        rowAccount = new BalanceRowView(getActivity());
        rowAccount.buildRowViews();

        int rowAccount_margin_top = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, this.dm)*this.activity.getAccelX());
        int rowAccount_margin_bottom = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, this.dm)*this.activity.getAccelX());

        LinearLayout.LayoutParams layoutParamsAccount
                = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParamsAccount.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsAccount.topMargin = rowAccount_margin_top;
        layoutParamsAccount.bottomMargin = rowAccount_margin_bottom;

        rowAccount.setLayoutParams( layoutParamsAccount );

        baseLayout.addView(rowAccount);

        // POINT DASHED
        strFileName = SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/orix/login-popup_dotted.png";
        fileLogoPath = new File(strFileName);
        bmLogo = BitmapFactory.decodeFile(fileLogoPath.getAbsolutePath());
        // The same dotted file is decoded again for each separator, so each separator has its own
        // bitmap and view.
        if(activity.getAccelX() != 1) bmLogo = CommonUtils.scaleBitmap(bmLogo, bmLogo.getWidth()*activity.getAccelX(), bmLogo.getHeight()*activity.getAccelX());

        this.imageLogo = new ImageView(getActivity());
        imageLogo.setImageBitmap(bmLogo);

        LinearLayout.LayoutParams layParamsLogoDashed = new LinearLayout.LayoutParams(
                bmLogo.getWidth(),
                bmLogo.getHeight() );
        layParamsLogoDashed.gravity           = Gravity.CENTER_HORIZONTAL;

        imageLogo.setLayoutParams(layParamsLogoDashed);

        baseLayout.addView(imageLogo);

        rowBonus = new BalanceRowView(getActivity());
        rowBonus.buildRowViews();

        int rowBonus_margin_top = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, this.dm)*this.activity.getAccelX());
        int rowBonus_margin_bottom = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, this.dm)*this.activity.getAccelX());

        LinearLayout.LayoutParams layoutParamsBonus
                = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParamsBonus.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsBonus.topMargin = rowBonus_margin_top;
        layoutParamsBonus.bottomMargin = rowBonus_margin_bottom;

        rowBonus.setLayoutParams( layoutParamsBonus );

        baseLayout.addView(rowBonus);

        // POINT DASHED
        strFileName = SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/orix/login-popup_dotted.png";
        fileLogoPath = new File(strFileName);
        bmLogo = BitmapFactory.decodeFile(fileLogoPath.getAbsolutePath());
        if(activity.getAccelX() != 1) bmLogo = CommonUtils.scaleBitmap(bmLogo, bmLogo.getWidth()*activity.getAccelX(), bmLogo.getHeight()*activity.getAccelX());

        this.imageLogo = new ImageView(getActivity());
        imageLogo.setImageBitmap(bmLogo);

        LinearLayout.LayoutParams layParamsLogoDashed2 = new LinearLayout.LayoutParams(
                bmLogo.getWidth(),
                bmLogo.getHeight() );
        layParamsLogoDashed2.gravity           = Gravity.CENTER_HORIZONTAL;

        imageLogo.setLayoutParams(layParamsLogoDashed2);

        baseLayout.addView(imageLogo);

        rowCoupon = new BalanceRowView(getActivity());
        rowCoupon.buildRowViews();

        int rowCoupon_margin_top = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, this.dm)*this.activity.getAccelX());
        // The coupon row has a 25 dp bottom margin, not 3 dp, which leaves space under the last
        // row before the card edge.
        int rowCoupon_margin_bottom = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 25, this.dm)*this.activity.getAccelX());

        LinearLayout.LayoutParams layoutParamsCoupon
                = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParamsCoupon.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsCoupon.topMargin = rowCoupon_margin_top;
        layoutParamsCoupon.bottomMargin = rowCoupon_margin_bottom;

        rowCoupon.setLayoutParams( layoutParamsCoupon );

        baseLayout.addView(rowCoupon);

        // 閉じるボタン
        String strClosePng = SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "/beacon/pop_close.png";
        File fileClosePath = new File(strClosePng);
        Bitmap bmClose = BitmapFactory.decodeFile(fileClosePath.getAbsolutePath());
        if(activity.getAccelX() != 1) bmClose = CommonUtils.scaleBitmap(bmClose, bmClose.getWidth()*activity.getAccelX(), bmClose.getHeight()*activity.getAccelX());

        ImageButton btnClose = new ImageButton(getActivity());
        // Clearing the background drops the default button frame, so only the bitmap is drawn.
        btnClose.setBackground(null);
        btnClose.setImageBitmap(bmClose);
        btnClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FuturepayBalanceDialog.this.dismiss();
                    }
                }
        );

        int px_btnClose_width = bmClose.getWidth();
        // The height is the image height plus 10 raw pixels, not scaled by density or accelX.
        int px_btnClose_height = bmClose.getHeight()+10;

        FrameLayout.LayoutParams layParamsClose = new FrameLayout.LayoutParams(px_btnClose_width, px_btnClose_height);
        // With only RIGHT gravity, FrameLayout places the button at the top-right of the frame.
        layParamsClose.gravity = Gravity.RIGHT;
        btnClose.setLayoutParams(layParamsClose);

        frameLayout.addView(btnClose);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The card is inset on every side by a quarter of the close button's width, e.g. 80 px
        // gives 20 px. That leaves the button over the card's top-right corner.
        int px_margin = bmClose.getWidth()/4; // 閉じるボタン幅の4分の1

        layoutParams.setMargins(px_margin, px_margin, px_margin, px_margin);
        baseLayout.setLayoutParams(layoutParams);
    }

    /**
     * Passing null re-renders the stored payload. A non-null argument replaces it even if the
     * views are not built yet.
     */
    public void bindBalance(JSONObject _balanceJson){
        try {
            if(_balanceJson != null){
                this.balanceJson = _balanceJson;
            }
            if(this.balanceJson == null){
                return;
            }

            // Until buildViews has run, the data is only stored; the bindBalance(null) in onCreate
            // shows it later.
            if(     rowAccount == null
                    ||  rowBonus == null
                    || rowCoupon == null
                    || textBalance == null ) return;

            //基本残高
            JSONObject objAccount = this.balanceJson.getJSONObject("basic");
            String strAccountTittle = this.activity.getResources().getString(R.string.future_pay_balance_account);
            rowAccount.bindRow( objAccount, strAccountTittle );

            //ボーナス残高
            JSONObject objBonus = this.balanceJson.getJSONObject("bonus");
            String strBonusTittle = this.activity.getResources().getString(R.string.future_pay_balance_bonus);
            rowBonus.bindRow( objBonus, strBonusTittle );

            //クーポン残高
            JSONObject objCoupon = this.balanceJson.getJSONObject("coupon");
            String strCouponTittle = this.activity.getResources().getString(R.string.future_pay_balance_coupon);
            rowCoupon.bindRow( objCoupon, strCouponTittle );

            //全体残高
            int totalBalance = 0;
            if(!objAccount.isNull("balance")){
                int accountBalance = Integer.valueOf(objAccount.getString("balance"));
                totalBalance += accountBalance;
            }
            if(!objBonus.isNull("balance")){
                int bonusBalance = Integer.valueOf(objBonus.getString("balance"));
                totalBalance += bonusBalance;
            }
            if(!objCoupon.isNull("balance")){
                int couponBalance = Integer.valueOf(objCoupon.getString("balance"));
                totalBalance += couponBalance;
            }

            // "%,d" uses the default locale's digit grouping, e.g. 12345 becomes "12,345".
            textBalance.setText(String.format("%,d", totalBalance));

        }
        catch (JSONException e) {
            //残高JSONパース例外
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment calls onCreate before onCreateDialog, so the dialog is already built
        // here.
        return this.dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity and dm must be set before buildViews, which reads both.
        this.activity = (RootActivityImpl)getActivity();
        this.resources = getActivity().getResources();
        this.dm = getActivity().getResources().getDisplayMetrics();
        this.dialog = new Dialog(getActivity());

        // タイトルバーを消す
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // A transparent window background means only the bordered layout and the close button are
        // visible.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // カスタムレイアウトを指定
        this.dialog.setContentView( R.layout.fragment_futurepay_dialog );

        buildViews();

        // Shows any payload passed to bindBalance before the views existed.
        bindBalance(null);
    }

    /**
     * A horizontal row of three weight-1 text views: title, amount and expiry. It is an inner
     * class, so it reads the dialog's dm and activity, which onCreate must set before
     * buildRowViews runs.
     */
    private class BalanceRowView extends LinearLayout {

        private TextView titleText;
        private TextView moneyText;
        private TextView limitText;

        public BalanceRowView(Activity activity) {
            super(activity);
        }

        public void buildRowViews(){
            this.setOrientation(LinearLayout.HORIZONTAL);

            int px_textTitle_paddingLeft = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, dm)*activity.getAccelX());

            titleText = new TextView(getActivity());
            titleText.setTextColor(Color.BLACK);
            titleText.setPadding(px_textTitle_paddingLeft,0,0,0);
            titleText.setGravity(Gravity.LEFT);

            int frame_margin_left = (int)(activity.getTouchX() *0.05);

            LinearLayout.LayoutParams layParamsTitle = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            // The left margin is 5% of activity.getTouchX(), e.g. 1080 gives 54 px.
            layParamsTitle.leftMargin = (int) (activity.getTouchX() * 0.05);
            titleText.setLayoutParams(layParamsTitle);

            this.addView(titleText);

            // 所有金額エリア
            moneyText = new TextView(getActivity());
            moneyText.setTextColor(Color.BLACK);
            moneyText.setGravity(Gravity.RIGHT);

            int px_textBalance_margin_left = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 15, dm)*activity.getAccelX());
            int px_textBalance_margin_right = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 12, dm)*activity.getAccelX());

            LinearLayout.LayoutParams layParamsMoney = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            layParamsMoney.leftMargin = px_textBalance_margin_left;
            layParamsMoney.rightMargin = px_textBalance_margin_right;

            moneyText.setLayoutParams(layParamsMoney);
            this.addView(moneyText);

            // 付与期限
            limitText = new TextView(getActivity());
            limitText.setTextColor(Color.BLACK);
            limitText.setGravity(Gravity.RIGHT);

            int textLimit_margin_right = (int)(activity.getTouchX() *0.05);

            LinearLayout.LayoutParams layParamsLimit = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            layParamsLimit.rightMargin = textLimit_margin_right;

            limitText.setLayoutParams(layParamsLimit);
            this.addView(limitText);
        }

        /**
         * Sets the title, then the amount with the currency suffix, then the expiry text built
         * from a format resource.
         */
        public void bindRow( JSONObject rowJson, String title ){
            try {
                titleText.setText(title);

                String strCurrency = activity.getResources().getString(R.string.future_pay_balance_currency);

                // With a null or missing balance the amount text is not changed, so it stays empty
                // on a first bind. A value of "12345" shows as "12,345" plus the currency string.
                if(!rowJson.isNull("balance")){
                    int intBalance = Integer.valueOf(rowJson.getString("balance"));
                    moneyText.setText(String.format("%,d",intBalance)+strCurrency);
                }

                String strTitleDate = activity.getResources().getString(R.string.future_pay_emoney_expired_format);

                if(!rowJson.isNull("expiration")){
                    // The expiration is split at "-", and its three parts replace YYYY, MM and DD
                    // in that order.
                    String[] strDates = rowJson.getString("expiration").split("-");
                    strTitleDate = strTitleDate.replace("YYYY",strDates[0]);
                    strTitleDate = strTitleDate.replace("MM",strDates[1]);
                    strTitleDate = strTitleDate.replace("DD",strDates[2]);
                }
                else{
                    // With no expiration, each of the three placeholders becomes "-".
                    strTitleDate = strTitleDate.replace("YYYY","-");
                    strTitleDate = strTitleDate.replace("MM","-");
                    strTitleDate = strTitleDate.replace("DD","-");
                }
                limitText.setText(strTitleDate);

            }
            catch (JSONException e) {
                //JSONパース例外
            }
        }
    }
}
