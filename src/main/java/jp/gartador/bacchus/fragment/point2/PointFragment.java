/*
 * Shows the member's point or membership card screen: a card image, a tappable barcode and,
 * depending on the app type, a set of image buttons, all added in order to a scrolling
 * LinearLayout. onCreate caches the host activity and settings, onCreateView inflates the root
 * layout once and starts this class as a thread, and run() waits briefly and then posts
 * setupLayout() to the main thread if the point info result code is "200". cardType, set by
 * setPointCardImage or setMembersCardImage from the member rank, decides which button rows are
 * visible. A pull-to-refresh asks the activity to fetch new info and sets isRefreshScheduled;
 * updateViews() then redraws the card, texts and row visibility from the same rank rules and
 * clears the flag.
 */
package jp.gartador.bacchus.fragment.point2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.DrawableResolver;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so onCreateView can hand this instance to a new Thread; the ImageCallback
 * method is implemented with an empty body.
 */
public class PointFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {
    /**
     * Host activity, cast in onCreate; it supplies the app settings, the point info, the scale
     * factors and the fetch calls used throughout.
     */
    RootActivityImpl mainActivity;
    Resources resources;

    RelativeLayout rootView;

    LinearLayout contentLayout;
    SwipeRefreshLayout refreshLayout;


    public boolean isReady = false;


    /**
     * Drawable id of the card picture, written by setPointCardImage or setMembersCardImage and
     * decoded by both setupLayout and updateViews.
     */
    int imageResId;
    /**
     * Class id taken from cartPlusPointInfo, replaced by "1" when null or empty; ranks "4" and "6"
     * switch the overlaid card texts to black.
     */
    String memberRank = "";
    /**
     * A new dialog instance is created on each tap of the barcode row.
     */
    BarcodeDialogFragment cartPlusDialog;

    /**
     * Set to true by the delayed refresh task so repeated swipes fetch only once; run() skips
     * setupLayout while it is true, and updateViews resets it to false.
     */
    public boolean isRefreshScheduled = false;

    /**
     * Card row views are kept as fields so updateViews can change the image and texts without
     * rebuilding the layout.
     */
    FrameLayout cardContainer;
    ImageView cardImageView;
    TextView cardNameText;
    TextView cardNumberText;

    /**
     * Row frames kept so updateViews can toggle them; they are assigned only when the app type is
     * "3", and stampFrame only when stamps are enabled.
     */
    FrameLayout ownerFrame;
    FrameLayout beforeChangeFrame;
    FrameLayout useFrame;
    FrameLayout stampFrame;
    FrameLayout lscFrame;

    /**
     * actionButton is reassigned for every button built in setupLayout, so afterwards it refers
     * only to the last one created.
     */
    ImageView ownerButton;
    ImageView settingsButton;
    ImageView actionButton;

    /**
     * Either "A" or "B"; "B" is set only for point card ranks "2" to "10", and it decides which of
     * the owner/use and stamp/lsc rows are shown.
     */
    String cardType = "A";

    /**
     * Read from loadedAppSettings in onCreate and used in setupLayout to pick the barcode format
     * unless the activity is active.
     */
    String barcodeType;

    /**
     * Returns a black-on-white bitmap for the contents, or null when the contents are null or the
     * writer rejects them with an IllegalArgumentException, such as contents the chosen format
     * cannot encode; a WriterException is passed on to the caller.
     */
    private Bitmap encodeBarcode(String contents, BarcodeFormat format, int width, int height) throws WriterException {

        if (contents == null) {
            return null;
        }

        // バーコード文字コードタイプ
        String charset = getBarcodeEncoding(contents);

        // The hint map stays null when every character is at most 0xFF, so a character set hint is
        // sent only for wider text.
        Map<EncodeHintType, Object> hints = null;
        if (charset != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;

        try {
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // Sizes come from the matrix rather than the requested width and height, because the
        // writer may return a matrix of a different size.
        int resultWidth = result.getWidth();
        int resultHeight = result.getHeight();
        int[] pixels = new int[resultWidth * resultHeight];

        for (int y = 0; y < resultHeight; y++) {
            int offset = y * resultWidth;
            for (int x = 0; x < resultWidth; x++) {
                // Pixels are stored row by row, so with a width of 1450 the module at x=3, y=2
                // goes to index 2*1450+3 = 2903; set modules are opaque black and unset ones
                // opaque white.
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        // ARGB_8888 matches the packed int colours in the array, and setPixels uses the row width
        // as its stride.
        Bitmap bitmap = Bitmap.createBitmap(resultWidth, resultHeight,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, resultWidth, 0, 0, resultWidth,
                resultHeight);

        return bitmap;
    }

    /**
     * Scans the input and stops at the first character above 0xFF, returning "UTF-8"; for example
     * "12345" gives null while any kana character gives "UTF-8".
     */
    private static String getBarcodeEncoding(CharSequence inputString) {

        String result = null;

        for (int i = 0; i < inputString.length(); i++) {
            if (inputString.charAt(i) > 0xFF) {
                result = "UTF-8";
                break;
            }
        }

        return result;
    }

    /**
     * Builds the whole screen into contentLayout on the main thread, so it needs mainActivity,
     * resources, barcodeType and cardImageResolver from onCreate and rootView from onCreateView.
     * Rows are appended in order: card, divider, barcode, divider, then either the app type "3"
     * button rows or the optional info banner for app type "2", and finally the refresh listener.
     */
    private void setupLayout() {
        // 端末の種類によるViewサイズ・位置調整倍率
        float x_scale = mainActivity.getAccelX();
        float y_scale = mainActivity.getAccelY();

        // The content container is looked up through the refresh layout and its scroll view, so
        // later rows scroll under the pull-to-refresh gesture.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_point_cart);
        ScrollView scrollView = (ScrollView) refreshLayout.findViewById(R.id.scrollView1);
        contentLayout = (LinearLayout) scrollView.findViewById(R.id.point_frame);

        FragmentActivity activity;
        FrameLayout.LayoutParams param;

        // カード画像一行
        activity = getActivity();
        cardContainer = new FrameLayout(activity);
        cardContainer.setBackgroundColor(Color.parseColor("#ffffff"));

        // The rank is read again here because onDestroyView clears it.
        memberRank = mainActivity.cartPlusPointInfo.getClassId();

        if (memberRank == null || memberRank.equals("")) {
            memberRank = "1";
        }

        // Only app types "3" and "2" choose a card picture; for any other type imageResId keeps
        // whatever it held before.
        if (mainActivity.appSettings.getAppType().equals("3")) {

            setPointCardImage(memberRank);

        } else if (mainActivity.appSettings.getAppType().equals("2")) {

            setMembersCardImage(memberRank);
        }

        Bitmap bitmap;

        // inScaled false decodes resources at their stored pixel size, so the only resizing
        // applied is the getAccelX factor below.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        bitmap = BitmapFactory.decodeResource(resources, imageResId, options);

        activity = getActivity();
        cardImageView = new ImageView(activity);

        // When the decode gives null, the view gets no image but is sized to the members_card_01
        // drawable, leaving a white block of that size in the card row.
        if (bitmap != null) {
            if (mainActivity.getAccelX() != 1) {
                // Width and height are multiplied by the same factor: a 600x380 picture with a
                // factor of 1.5 becomes 900x570, and the layout params then use the scaled size.
                bitmap = CommonUtils.scaleBitmap(
                        bitmap,
                        bitmap.getWidth() * mainActivity.getAccelX(),
                        bitmap.getHeight() * mainActivity.getAccelX()
                );
            }

            cardImageView.setImageBitmap(bitmap);

            param = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            param.gravity = Gravity.CENTER_HORIZONTAL;
            cardImageView.setLayoutParams(param);

        } else {

            Bitmap bitmap1;

            bitmap1 = BitmapFactory.decodeResource(resources, R.drawable.members_card_01, options);

            param = new FrameLayout.LayoutParams(
                    bitmap1.getWidth(), bitmap1.getHeight());
            param.gravity = Gravity.CENTER_HORIZONTAL;
            cardImageView.setLayoutParams(param);

            cardContainer.setBackgroundColor(Color.rgb(255, 255, 255));

        }

        cardContainer.addView(cardImageView);

        contentLayout.addView(cardContainer);

        // For app type "3" the card number and name are overlaid on the picture inside the same
        // FrameLayout, so their margins place them on the card face.
        if (mainActivity.appSettings.getAppType().equals("3")) {

            activity = getActivity();
            cardNumberText = new TextView(activity);
            cardNumberText.bringToFront();
            cardNumberText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            // The size is truncated to an int, so a scale of 1.5 gives 55*1.5 = 82.5, set as 82.
            cardNumberText.setTextSize((int) (55 * x_scale));
            cardNumberText.setMaxLines(1);

            // A first mobile number longer than five characters is shown as empty text; five
            // characters or fewer are shown as they are.
            if (mainActivity.cartPlusPointInfo.getFirstMobileNumber().length() > 5) {
                cardNumberText.setText("");
            } else {
                cardNumberText.setText(mainActivity.cartPlusPointInfo.getFirstMobileNumber());
            }

            cardNumberText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            cardNumberText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            if (memberRank.equals("4") || memberRank.equals("6")) {
                cardNumberText.setTextColor(Color.rgb(0, 0, 0));
            } else {
                cardNumberText.setTextColor(Color.rgb(255, 255, 255));
            }

            cardNumberText.setBackground(null);

            FrameLayout.LayoutParams lp;

            // The text box is 55% of getTouchX() wide and 15% high, anchored top-right; with 1080
            // this is 594x162, with a right margin of 151.
            lp = new FrameLayout.LayoutParams(
                    (int) ((int) mainActivity.getTouchX() * 0.55),
                    (int) (mainActivity.getTouchX() * 0.15));
            lp.gravity = Gravity.RIGHT | Gravity.TOP;

            // Only a getTouchX() of exactly 1440 uses 0.36 for the top margin (518); any other
            // value uses 0.35, for example 378 at 1080.
            if (mainActivity.getTouchX() == 1440) {
                lp.topMargin = (int) (mainActivity.getTouchX() * 0.36);
            } else {
                lp.topMargin = (int) (mainActivity.getTouchX() * 0.35);
            }

            lp.rightMargin = (int) (mainActivity.getTouchX() * 0.14);

            cardNumberText.setLayoutParams(lp);

            cardContainer.addView(cardNumberText);

            activity = getActivity();
            cardNameText = new TextView(activity);
            cardNameText.bringToFront();
            cardNameText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            cardNameText.setText(mainActivity.cartPlusPointInfo.getCardName());
            cardNameText.setMaxLines(1);
            cardNameText.setTextSize((int) (14 * x_scale));
            cardNameText.setTypeface(Typeface.SANS_SERIF);

            if (memberRank.equals("4") || memberRank.equals("6")) {
                cardNameText.setTextColor(Color.rgb(0, 0, 0));
            } else {
                cardNameText.setTextColor(Color.rgb(255, 255, 255));
            }

            cardNameText.setBackground(null);

            // The name box has the same size but sits lower and further right: at 1080 the top
            // margin is 550 and the right margin 86.
            lp = new FrameLayout.LayoutParams(
                    (int) ((int) mainActivity.getTouchX() * 0.55),
                    (int) (mainActivity.getTouchX() * 0.15));
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.rightMargin = (int) (mainActivity.getTouchX() * 0.08);
            lp.topMargin = (int) (mainActivity.getTouchX() * 0.51);

            cardNameText.setLayoutParams(lp);

            cardContainer.addView(cardNameText);

        }

        // スペース
        activity = getActivity();
        // A one-pixel grey divider spanning the full getTouchX() width.
        FrameLayout space_frame = new FrameLayout(activity);
        int space_h =(int) mainActivity.getTouchX();
        param = new FrameLayout.LayoutParams(space_h, 1);
        space_frame.setBackgroundColor(Color.parseColor("#c8c7cc"));
        space_frame.setLayoutParams(param);
        contentLayout.addView(space_frame);

        activity = getActivity();
        // Barcode row, a quarter of getTouchX() tall, so the barcode image below has spare space
        // around it.
        FrameLayout frame2 = new FrameLayout(activity);
        param = new FrameLayout.LayoutParams(
                (int) mainActivity.getTouchX(),
                (int) (mainActivity.getTouchX() * 0.25));
        frame2.setLayoutParams(param);
        frame2.setBackgroundColor(Color.WHITE);

        // バーコードのタイプで作成するフォーマットを分ける
        String barcodeDate = "";

        // Barcode contents are the prefix with all spaces removed followed by the member id; a
        // prefix "12 34" and id "5678" give "12345678".
        barcodeDate = mainActivity.appSettings.getBarcodePrefix().replaceAll(" ", "");
        barcodeDate += mainActivity.cartPlusPointInfo.getMemberId();

        activity = getActivity();
        ImageView imageview = new ImageView(activity);

        try {
            Bitmap barcodeBitmap;

            BarcodeFormat barcodeFormat = null;

            // While the activity is active the format is EAN-13 whatever barcodeType says.
            if (mainActivity.isActive) {

                barcodeFormat = BarcodeFormat.EAN_13;

            } else {

                // Codes "0" to "3" map to CODE_128, EAN_13, CODABAR and CODE_39; any other string
                // falls back to CODE_128.
                switch (barcodeType) {
                    case "0":
                        barcodeFormat = BarcodeFormat.CODE_128;
                        break;

                    case "1":
                        barcodeFormat = BarcodeFormat.EAN_13;
                        break;

                    case "2":
                        // Only the CODABAR case adds start and stop characters; the other formats
                        // receive the contents unchanged.
                        barcodeDate = normalize(barcodeDate);
                        barcodeFormat = BarcodeFormat.CODABAR;
                        break;

                    case "3":
                        barcodeFormat = BarcodeFormat.CODE_39;
                        break;

                    default:
                        barcodeFormat = BarcodeFormat.CODE_128;
                        break;
                }
            }

            // If the chosen format returns null, the same contents are tried once more as
            // CODE_128; when that also gives null the image view is left empty.
            barcodeBitmap = encodeBarcode(barcodeDate, barcodeFormat, 1450, 250);

            if (barcodeBitmap == null) {

                barcodeBitmap = encodeBarcode(barcodeDate, BarcodeFormat.CODE_128, 1450, 250);

            }

            imageview.setImageBitmap(barcodeBitmap);

        } catch (WriterException e) {
            // 生成に失敗した場合はバーコードを表示しない
        }

        // The bitmap is fitted into a view getTouchX() wide and 15% of it high, centred inside the
        // taller row.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) mainActivity.getTouchX(), (int) (mainActivity.getTouchX() * 0.15));
        params.gravity = Gravity.CENTER;
        imageview.setLayoutParams(params);
        frame2.addView(imageview);
        // Any tap on the barcode row shows the barcode dialog with TYPE set to "CART_PLUS_SYSTEM".
        frame2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                cartPlusDialog = BarcodeDialogFragment.newInstance();

                Bundle bundle = new Bundle();
                bundle.putString("TYPE", "CART_PLUS_SYSTEM");
                cartPlusDialog.setArguments(bundle);
                cartPlusDialog.show(fragmentTransaction, "Tag");

            }
        });

        contentLayout.addView(frame2);

        activity = getActivity();
        FrameLayout frame3 = new FrameLayout(activity);
        int space_h2 =(int) mainActivity.getTouchX();
        param = new FrameLayout.LayoutParams(space_h2, 1);
        frame3.setBackgroundColor(Color.parseColor("#c8c7cc"));
        frame3.setLayoutParams(param);
        contentLayout.addView(frame3);

        // App type "3" adds the owner row, the use/about row, the before-change row, the
        // stamp/coupon row when stamps are enabled, and the lsc/after-maintenance row.
        if (mainActivity.appSettings.getAppType().equals("3")) {

            activity = getActivity();
            ownerFrame = new FrameLayout(activity);

            Bitmap owner_bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_owner, options);

            if (mainActivity.getAccelX() != 1) {
                owner_bitmap = CommonUtils.scaleBitmap(
                        owner_bitmap,
                        owner_bitmap.getWidth() * mainActivity.getAccelX(),
                        owner_bitmap.getHeight() * mainActivity.getAccelX()
                );
            }

            activity = getActivity();
            ownerButton = new ImageView(activity);
            ownerButton.setImageBitmap(owner_bitmap);

            param = new FrameLayout.LayoutParams(owner_bitmap.getWidth(), owner_bitmap.getHeight());
            param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // Vertical margins of 4% of getTouchX() around each button, matching the other rows.
            param.topMargin = (int) (mainActivity.getTouchX() * 0.04);
            param.bottomMargin = (int) (mainActivity.getTouchX() * 0.04);
            ownerButton.setLayoutParams(param);

            ownerFrame.addView(ownerButton);

            contentLayout.addView(ownerFrame);

            // With a non-empty owner URL the tap sends that URL as MOVE_URL under the "move_web"
            // event; otherwise the tap removes the stored token for this app id and logs
            // "move_login_cart_plus".
            if (mainActivity.loadedAppSettings.ownerUrl != null && !mainActivity.loadedAppSettings.ownerUrl.equals("")) {

                ownerButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("MOVE_URL", mainActivity.loadedAppSettings.ownerUrl);
                        PointFragment.this.listener.logEvent(PointFragment.this.tag, "move_web", bundle);

                    }
                });

            } else {

                ownerButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SessionPrefs.getInstance(getContext()).removeTokenCartPlus(mainActivity.appId);
                        mainActivity.logEvent(tag, "move_login_cart_plus", null);

                    }
                });

            }

            // 利用ボタン
            activity = getActivity();
            // This row holds two buttons in one frame, "use" on the left and "about" on the right,
            // each 4.5% of getTouchX() from its side.
            useFrame = new FrameLayout(activity);

            Bitmap use_bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_use, options);

            if (mainActivity.getAccelX() != 1) {
                use_bitmap = CommonUtils.scaleBitmap(
                        use_bitmap,
                        use_bitmap.getWidth() * mainActivity.getAccelX(),
                        use_bitmap.getHeight() * mainActivity.getAccelX()
                );
            }

            activity = getActivity();
            actionButton = new ImageView(activity);
            actionButton.setImageBitmap(use_bitmap);

            param = new FrameLayout.LayoutParams(use_bitmap.getWidth(), use_bitmap.getHeight());
            param.gravity = Gravity.LEFT | Gravity.TOP;
            param.topMargin = (int) (mainActivity.getTouchX() * 0.04);
            param.leftMargin = (int) (mainActivity.getTouchX() * 0.045);
            param.bottomMargin = (int) (mainActivity.getTouchX() * 0.04);
            actionButton.setLayoutParams(param);

            useFrame.addView(actionButton);

            contentLayout.addView(useFrame);

            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", mainActivity.loadedAppSettings.useUrl);
                    PointFragment.this.listener.logEvent(PointFragment.this.tag, "move_web", bundle);

                }
            });

            Bitmap about_bitmap;
            about_bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_about_j, options);

            if (mainActivity.getAccelX() != 1) {
                about_bitmap = CommonUtils.scaleBitmap(
                        about_bitmap,
                        about_bitmap.getWidth() * mainActivity.getAccelX(),
                        about_bitmap.getHeight() * mainActivity.getAccelX()
                );
            }

            activity = getActivity();
            actionButton = new ImageView(activity);
            actionButton.setImageBitmap(about_bitmap);

            param = new FrameLayout.LayoutParams(about_bitmap.getWidth(), about_bitmap.getHeight());
            param.gravity = Gravity.RIGHT | Gravity.TOP;
            param.topMargin = (int) (mainActivity.getTouchX() * 0.04);
            param.rightMargin = (int) (mainActivity.getTouchX() * 0.045);
            param.bottomMargin = (int) (mainActivity.getTouchX() * 0.04);
            actionButton.setLayoutParams(param);

            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", mainActivity.loadedAppSettings.aboutUrl);
                    PointFragment.this.listener.logEvent(PointFragment.this.tag, "move_web", bundle);

                }
            });

            useFrame.addView(actionButton);

            // Type "A" shows the use/about row and hides the owner row, type "B" the reverse;
            // updateViews repeats this rule and both places must stay in line.
            if (cardType.equalsIgnoreCase("A")) {
                ownerFrame.setVisibility(View.GONE);
                useFrame.setVisibility(View.VISIBLE);
            } else {
                ownerFrame.setVisibility(View.VISIBLE);
                useFrame.setVisibility(View.GONE);
            }

            FrameLayout frame4;

            activity = getActivity();
            frame4 = new FrameLayout(activity);

            Bitmap settings_bitmap;
            settings_bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_before_change, options);

            if (mainActivity.getAccelX() != 1) {
                settings_bitmap = CommonUtils.scaleBitmap(
                        settings_bitmap,
                        settings_bitmap.getWidth() * mainActivity.getAccelX(),
                        settings_bitmap.getHeight() * mainActivity.getAccelX()
                );
            }

            activity = getActivity();
            settingsButton = new ImageView(activity);
            settingsButton.setImageBitmap(settings_bitmap);

            param = new FrameLayout.LayoutParams(settings_bitmap.getWidth(), settings_bitmap.getHeight());
            param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

            // The extra bottom padding is needed only for type "A" without stamps, because then
            // neither the stamp row nor the lsc row is visible, and those rows otherwise supply
            // the bottom margin of 20% of getTouchX().
            if (cardType.equalsIgnoreCase("A")) {
                if (!mainActivity.loadedAppSettings.stampEnabled) {
                    frame4.setPadding(0, 0, 0, (int) (mainActivity.getTouchX() * 0.2));
                }
            } else {
                frame4.setPadding(0, 0, 0, 0);
            }

            settingsButton.setLayoutParams(param);

            frame4.addView(settingsButton);

            contentLayout.addView(frame4);
            // Kept so updateViews can change this row's bottom padding when the card type changes.
            beforeChangeFrame = frame4;

            settingsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //設定画面へ遷移
                    mainActivity.logEvent(tag, "move_settingtrans", null);
                }
            });


            // The stamp/coupon row exists only when stamps are enabled, and every later use of
            // stampFrame is guarded by the same flag.
            if (mainActivity.loadedAppSettings.stampEnabled) {
                FrameLayout frame5;

                activity = getActivity();
                frame5 = new FrameLayout(activity);

                Bitmap stamp_bitmap;
                stamp_bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_stamp, options);

                if (mainActivity.getAccelX() != 1) {
                    stamp_bitmap = CommonUtils.scaleBitmap(
                            stamp_bitmap,
                            stamp_bitmap.getWidth() * mainActivity.getAccelX(),
                            stamp_bitmap.getHeight() * mainActivity.getAccelX()
                    );
                }

                activity = getActivity();
                actionButton = new ImageView(activity);
                actionButton.setImageBitmap(stamp_bitmap);

                param = new FrameLayout.LayoutParams(stamp_bitmap.getWidth(), stamp_bitmap.getHeight());
                param.gravity = Gravity.LEFT | Gravity.TOP;
                param.topMargin = (int) (mainActivity.getTouchX() * 0.04);
                param.leftMargin = (int) (mainActivity.getTouchX() * 0.045);
                // The 20% bottom margin leaves room below the last visible row.
                param.bottomMargin = (int) (mainActivity.getTouchX() * 0.2);
                actionButton.setLayoutParams(param);

                frame5.addView(actionButton);

                actionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mainActivity.logEvent(tag, "move_stamp_cart_plus", null);

                    }
                });

                Bitmap coupon_bitmap;
                coupon_bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_coupon, options);

                if (mainActivity.getAccelX() != 1) {
                    coupon_bitmap = CommonUtils.scaleBitmap(
                            coupon_bitmap,
                            coupon_bitmap.getWidth() * mainActivity.getAccelX(),
                            coupon_bitmap.getHeight() * mainActivity.getAccelX()
                    );
                }

                activity = getActivity();
                actionButton = new ImageView(activity);
                actionButton.setImageBitmap(coupon_bitmap);

                param = new FrameLayout.LayoutParams(coupon_bitmap.getWidth(), coupon_bitmap.getHeight());
                param.gravity = Gravity.RIGHT | Gravity.TOP;
                param.topMargin = (int) (mainActivity.getTouchX() * 0.04);
                param.rightMargin = (int) (mainActivity.getTouchX() * 0.045);
                param.bottomMargin = (int) (mainActivity.getTouchX() * 0.2);
                actionButton.setLayoutParams(param);

                frame5.addView(actionButton);

                contentLayout.addView(frame5);
                stampFrame = frame5;

                actionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //クーポン画面へ遷移
                        mainActivity.logEvent(tag, "move_coupon", null);

                    }
                });

            }

            // The lsc row is always built for app type "3": lsc on the left and after-maintenance
            // on the right, each opening its own URL from loadedAppSettings.
            FrameLayout frame6;

            activity = getActivity();
            frame6 = new FrameLayout(activity);

            Bitmap lsc_bitmap;
            lsc_bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_lsc, options);

            if (mainActivity.getAccelX() != 1) {
                lsc_bitmap = CommonUtils.scaleBitmap(
                        lsc_bitmap,
                        lsc_bitmap.getWidth() * mainActivity.getAccelX(),
                        lsc_bitmap.getHeight() * mainActivity.getAccelX()
                );
            }

            activity = getActivity();
            actionButton = new ImageView(activity);
            actionButton.setImageBitmap(lsc_bitmap);

            param = new FrameLayout.LayoutParams(lsc_bitmap.getWidth(), lsc_bitmap.getHeight());
            param.gravity = Gravity.LEFT | Gravity.TOP;
            param.topMargin = (int) (mainActivity.getTouchX() * 0.04);
            param.leftMargin = (int) (mainActivity.getTouchX() * 0.045);
            param.bottomMargin = (int) (mainActivity.getTouchX() * 0.2);
            actionButton.setLayoutParams(param);

            frame6.addView(actionButton);

            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", mainActivity.loadedAppSettings.lscUrl);
                    PointFragment.this.listener.logEvent(PointFragment.this.tag, "move_web", bundle);

                }
            });

            Bitmap after_bitmap;
            after_bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_after_mainte, options);

            if (mainActivity.getAccelX() != 1) {
                after_bitmap = CommonUtils.scaleBitmap(
                        after_bitmap,
                        after_bitmap.getWidth() * mainActivity.getAccelX(),
                        after_bitmap.getHeight() * mainActivity.getAccelX()
                );
            }

            activity = getActivity();
            actionButton = new ImageView(activity);
            actionButton.setImageBitmap(after_bitmap);

            param = new FrameLayout.LayoutParams(after_bitmap.getWidth(), after_bitmap.getHeight());
            param.gravity = Gravity.RIGHT | Gravity.TOP;
            param.topMargin = (int) (mainActivity.getTouchX() * 0.04);
            param.rightMargin = (int) (mainActivity.getTouchX() * 0.045);
            param.bottomMargin = (int) (mainActivity.getTouchX() * 0.2);
            actionButton.setLayoutParams(param);

            frame6.addView(actionButton);

            contentLayout.addView(frame6);
            lscFrame = frame6;

            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", mainActivity.loadedAppSettings.afterMaintenanceUrl);
                    PointFragment.this.listener.logEvent(PointFragment.this.tag, "move_web", bundle);

                }
            });

            // Type "A" hides the lsc row and shows the stamp row if it exists; type "B" shows lsc
            // and hides stamps, so at most one of these rows is visible.
            if (cardType.equalsIgnoreCase("A")) {
                lscFrame.setVisibility(View.GONE);
                if (mainActivity.loadedAppSettings.stampEnabled) {
                    stampFrame.setVisibility(View.VISIBLE);
                }
            } else {
                lscFrame.setVisibility(View.VISIBLE);
                if (mainActivity.loadedAppSettings.stampEnabled) {
                    stampFrame.setVisibility(View.GONE);
                }
            }

        } else if (mainActivity.appSettings.getAppType().equals("2") && mainActivity.appSettings.infoButtonEnabled) {

            // [メンバーズカート]バナーの表示
            activity = getActivity();
            FrameLayout members_frame = new FrameLayout(activity);
            String members_shop_file_name = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommon() + "point/members-card_info_btn.png";

            File imageFile = new File(members_shop_file_name);

            if (imageFile.exists()) {

                Bitmap info_bitmap;
                info_bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

                if (mainActivity.getAccelX() != 1) {
                    info_bitmap = CommonUtils.scaleBitmap(
                            info_bitmap,
                            info_bitmap.getWidth() * mainActivity.getAccelX(),
                            info_bitmap.getHeight() * mainActivity.getAccelX()
                    );
                }


                activity = getActivity();
                ImageView info_imageview = new ImageView(activity);
                info_imageview.setImageBitmap(info_bitmap);

                param = new FrameLayout.LayoutParams(info_bitmap.getWidth(), info_bitmap.getHeight());
                param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                param.topMargin = (int) (mainActivity.getTouchX() * 0.04);
                info_imageview.setLayoutParams(param);

                members_frame.addView(info_imageview);

                contentLayout.addView(members_frame);

                info_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL is read at tap time; a null or empty URL makes the tap do
                        // nothing, otherwise the bundle also carries ACCESS "1".
                        String url = mainActivity.appSettings.getInfoUrl();

                        if (!TextUtils.isEmpty(url)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", url);
                            bundle.putString("ACCESS", "1");
                            listener.logEvent(tag, "move_web", bundle);
                        }
                    }
                });

            }
        }

        // Each swipe waits 2000 ms and then fetches only if no fetch is pending: app type "3"
        // calls fetchCartPlusInfo and any other type fetchCartJoyInfo; the flag stays set until
        // updateViews clears it.
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isRefreshScheduled) {
                            isRefreshScheduled = true;
                            if (mainActivity.appSettings.getAppType().equals("3")) {
                                mainActivity.fetchCartPlusInfo();
                            } else {
                                mainActivity.fetchCartJoyInfo();
                            }
                        }
                    }
                }, 2000);
            }
        });
    }

    /**
     * Ranks "2" to "10" each select their own card picture and type "B"; any other value,
     * including the default "1", selects the standard picture and type "A". For example, rank "7"
     * gives type "B".
     */
    private void setPointCardImage(String rank) {
        switch (rank) {
            case "2":
                imageResId = R.drawable.point_card_amcj;
                cardType = "B";
                break;
            case "3":
                imageResId = R.drawable.point_card_cozy_cyo;
                cardType = "B";
                break;
            case "4":
                imageResId = R.drawable.point_card_cozy_fu;
                cardType = "B";
                break;
            case "5":
                imageResId = R.drawable.point_card_cozy;
                cardType = "B";
                break;
            case "6":
                imageResId = R.drawable.point_card_interdeco;
                cardType = "B";
                break;
            case "7":
                imageResId = R.drawable.point_card_inzone_m;
                cardType = "B";
                break;
            case "8":
                imageResId = R.drawable.point_card_inzone;
                cardType = "B";
                break;
            case "9":
                imageResId = R.drawable.point_card_johnson;
                cardType = "B";
                break;
            case "10":
                imageResId = R.drawable.point_card_naturie;
                cardType = "B";
                break;
            default:
                imageResId = R.drawable.point_card_jpoint;
                cardType = "A";
                break;
        }
    }

    /**
     * Builds a two-digit drawable name and resolves it by name, for example "3" gives
     * "members_card_03", "12" gives "members_card_12" and "007" gives "members_card_07". Null,
     * empty or "0" use members_card_01, a non-numeric rank throws NumberFormatException, and every
     * path sets type "A".
     */
    private void setMembersCardImage(String rank) {
        String resName = "members_card_01";
        if (rank != null && !rank.equals("") && !rank.equals("0")) {
            int rankNum = Integer.parseInt(rank);

            resName = "members_card_" + rankNum;
            if (rankNum < 10) {
                resName = "members_card_0" + rankNum;
            }

            imageResId = cardImageResolver.getDrawableId(resName);
        } else {
            imageResId = R.drawable.members_card_01;
        }
        cardType = "A";
    }

    /**
     * Adds "A" at the end when the last character is not A to D, then adds "A" at the front when
     * the first is not; "12345" becomes "A12345A" while "A123B" is returned unchanged.
     */
    private String normalize(String str) {
        // CODABARは先頭にスタート文字、末尾にストップ文字として[A-D]が必要
        String regex = "^[A-D]$";
        if (!str.substring(str.length() - 1).matches(regex)) {
            str = str + "A";
        }
        if (!str.substring(0, 1).matches(regex)) {
            str = "A" + str;
        }
        return str;
    }


    /**
     * Created in onCreate from the fragment context and used only to turn members card names into
     * drawable ids.
     */
    DrawableResolver cardImageResolver;

    /**
     * Refreshes the built screen from the latest point info: re-reads the rank, reruns the picture
     * mapping, reloads the card bitmap, updates the number and name texts and reapplies the row
     * visibility rules. For app type "3" it uses the frames built by setupLayout directly, so it
     * expects setupLayout to have run first.
     */
    public void updateViews() {
        memberRank = mainActivity.cartPlusPointInfo.getClassId();

        if (memberRank == null || memberRank.equals("")) {
            memberRank = "1";
        }

        if (mainActivity.appSettings.getAppType().equals("3")) {

            setPointCardImage(memberRank);

        } else if (mainActivity.appSettings.getAppType().equals("2")) {

            setMembersCardImage(memberRank);
        }
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        // Unlike setupLayout there is no fallback picture here; a failed decode leaves the card
        // view with a null image.
        bitmap = BitmapFactory.decodeResource(resources, imageResId, options);
        if (bitmap != null && mainActivity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(
                    bitmap,
                    bitmap.getWidth() * mainActivity.getAccelX(),
                    bitmap.getHeight() * mainActivity.getAccelX()
            );
        }

        if (cardImageView != null)
            cardImageView.setImageBitmap(bitmap);

        if (mainActivity.appSettings.getAppType().equals("3")) {

            if (cardNumberText != null) {
                if (mainActivity.cartPlusPointInfo.getFirstMobileNumber().length() > 5) {
                    cardNumberText.setText("");
                } else {
                    cardNumberText.setText(mainActivity.cartPlusPointInfo.getFirstMobileNumber());
                }
            }
            if (memberRank.equals("4") || memberRank.equals("6")) {
                cardNumberText.setTextColor(Color.rgb(0, 0, 0));
            } else {
                cardNumberText.setTextColor(Color.rgb(255, 255, 255));
            }

            if (cardNameText != null) {
                cardNameText.setText(mainActivity.cartPlusPointInfo.getCardName());
            }

            if (memberRank.equals("4") || memberRank.equals("6")) {
                cardNameText.setTextColor(Color.rgb(0, 0, 0));
            } else {
                cardNameText.setTextColor(Color.rgb(255, 255, 255));
            }

            if (mainActivity.appSettings.getAppType().equals("3")) {
                if (cardType.equalsIgnoreCase("A")) {
                    if (!mainActivity.loadedAppSettings.stampEnabled) {
                        beforeChangeFrame.setPadding(0, 0, 0, (int) (mainActivity.getTouchX() * 0.2));
                    }
                } else {
                    beforeChangeFrame.setPadding(0, 0, 0, 0);
                }
            }

            // The same visibility rules as in setupLayout, so a rank change between types "A" and
            // "B" swaps the owner/use and stamp/lsc rows without rebuilding.
            if (cardType.equalsIgnoreCase("A")) {
                ownerFrame.setVisibility(View.GONE);
                useFrame.setVisibility(View.VISIBLE);
            } else {
                ownerFrame.setVisibility(View.VISIBLE);
                useFrame.setVisibility(View.GONE);
            }

            if (cardType.equalsIgnoreCase("A")) {
                lscFrame.setVisibility(View.GONE);
                if (mainActivity.loadedAppSettings.stampEnabled) {
                    stampFrame.setVisibility(View.VISIBLE);
                }
            } else {
                lscFrame.setVisibility(View.VISIBLE);
                if (mainActivity.loadedAppSettings.stampEnabled) {
                    stampFrame.setVisibility(View.GONE);
                }
            }

        }

        // Stops the refresh spinner and clears the pending flag so the next swipe can fetch again.
        refreshLayout.setRefreshing(false);
        isRefreshScheduled = false;
    }

    /**
     * Image-ready notifications are not acted on by this screen.
     */
    @Override
    public void onImageReady(Bitmap bitmap, String key) {
    }

    /**
     * Prepares the state setupLayout reads later: the tag, the activity and its resources, the
     * barcode type and the drawable resolver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        tag = "PointFragment";


        mainActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The progress indicator is turned off only in run() after setupLayout succeeds; when the
        // result code is not "200" it is left on and the header is shown instead.
        mainActivity.showProgress(true);

        barcodeType = mainActivity.loadedAppSettings.getBarcodeType();

        cardImageResolver = new DrawableResolver(getContext());
    }

    /**
     * Returns the retained root view when there is one, detaching it from its old parent first,
     * because Android does not allow adding a view that already has a parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // The layout is inflated and the build thread started only when no view is retained,
        // including after the fragment is recreated from a saved state.
        if (rootView == null) {

            // Inflate the layout for this fragment
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_details_cart_plus, null);

            // The building thread starts right after inflation; the actual rows are added later on
            // the main thread by run().
            rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));
            new Thread(this).start();
        }

        return rootView;
    }

    /**
     * Empties and drops the root view so a new instance inflates and builds the layout again.
     */
    @Override
    public void onDestroy() {
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the rank so the next build or update reads it again from cartPlusPointInfo.
        memberRank = "";
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Every time the screen resumes it resets the back flag, sets retryCount to 2 and configures
     * the bottom menu: a non-negative leftNavigation or rightNavigation fills slot 0 or 1 with
     * that side icon and action, otherwise the defaults 0 and 2 are used.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mainActivity != null) {
            mainActivity.clearBackFlag();
            mainActivity.retryCount = 2;
            if (mainActivity.bottomMenuFragment != null) {
                if (leftNavigation >= 0) {
                    mainActivity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    mainActivity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    mainActivity.bottomMenuFragment.setLeftIcon(0);
                    mainActivity.bottomMenuFragment.setLeftAction(0);
                }

                if (rightNavigation >= 0) {
                    mainActivity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    mainActivity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    mainActivity.bottomMenuFragment.setRightIcon(2);
                    mainActivity.bottomMenuFragment.setRightAction(2);
                }
            }

            // When a footer exists, every footer item is selected and the footer is made visible.
            if (mainActivity.footerFragment != null) {
                mainActivity.footerFragment.selectAll();
                mainActivity.setFooterFragmentVisible(true);
            }
        }

    }

    @Override
    public void onStart() {

        super.onStart();
    }

    /**
     * Runs on the worker thread started in onCreateView: after 400 ms it posts to the main looper,
     * because views may only be changed on the UI thread. An interruption during the sleep is
     * swallowed and nothing is posted.
     */
    @Override
    public void run() {

        try {

            Thread.sleep(400);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the wait; with no activity the
                    // posted block does nothing.
                    if (getActivity() == null) {
                        return;
                    }
                    // Only a "200" result builds the layout, and only while no refresh is pending;
                    // any other code just shows the header when the bottom menu exists.
                    if (mainActivity.cartPlusPointInfo.resultCode.equals("200")) {
                        if (!isRefreshScheduled) {
                            setupLayout();
                            mainActivity.showProgress(false);
                        }
                    } else {
                        if (mainActivity != null && mainActivity.bottomMenuFragment != null) {
                            mainActivity.setHeaderVisible(true);
                        }
                    }
                }
            });

        } catch (Exception e) {
        }
    }
}
