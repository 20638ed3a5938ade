package jp.gartador.bacchus.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.DialogSpinner;
import jp.gartador.bacchus.common.custom_layout.FavoriteLayout;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 *   会員情報入力画面
 */
public class MemberAttributeFragment extends AbstractCommonFragment implements TextWatcher, Runnable, FavoriteLayout.FavoriteListener {

    DialogSpinner workDialog;
    TextView categoryText;
    DialogSpinner categoryDialog;
    TextView hobbyText;
    DialogSpinner hobbySpinner;
    int settingImageHeight;
    int screenWidth;
    RelativeLayout rootLayout;
    RootActivityImpl rootActivity;
    Resources resources;
    int displayHeight;
    EditText firstEditText;
    EditText inputBirthday;
    int cardImageHeight;
    EditText cardNumber1Field;
    EditText cardNumber2Field;
    EditText cardNumber3Field;
    EditText cardNumber4Field;
    EditText cardNumber5Field;
    ImageView attributeImage;
    TextView genderText;
    DialogSpinner genderDialog;
    TextView ageText;
    TextView workText;
    DialogSpinner ageDialog;
    boolean flagL;
    boolean attrRequired;
    boolean birthEnabled;
    boolean genderPending;
    boolean agePending;
    boolean workPending;
    boolean categoryPending;
    boolean hobbySelecting;
    int cardOffset;
    int lastCount;
    ArrayList<Integer> favoriteShopIds;
    boolean checkRequired;
    boolean favoriteMode;
    private boolean registering;
    String languageCode;

    /**
     * Builds the member attribute form by stacking image banners, card-number fields, attribute
     * pickers, the favourite shop area and the register button inside one FrameLayout, each placed
     * by an explicit top margin. Any exception thrown anywhere here is swallowed by the outer
     * catch, so a failure part way through leaves only the views added before it.
     */
    public void buildLayout2() {
        try {
            rootActivity = ((RootActivityImpl) getActivity());
            resources = getActivity().getResources();
            ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            FrameLayout memberFrame = (FrameLayout) scrollView.findViewById(R.id.member_frame);
            memberFrame.setBackgroundColor(Color.rgb(241, 240, 235));
            String ImageFileName;
            String ImageFilePath;
            Bitmap bitmap;
            int bitmapHeight;
            //新規会員登録
            //banner
            ImageFileName = "install_attribute_title.png";
            ImageFilePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getImagePath() + "install/" + ImageFileName;
            Bitmap bitmap1 = BitmapFactory.decodeFile(new File(ImageFilePath).getAbsolutePath());

            // Ratio between the width from getTouchX() and the banner's own width, used to scale
            // later images so they fill that width. For example, a width of 1080 and a 720 px
            // image give 1.5.
            float accelX = rootActivity.getTouchX() / bitmap1.getWidth();
            // Only the banner is scaled with getAccelX(). The other images use accelX, so the two
            // factors must be kept apart when changing this.
            if (rootActivity.getAccelX() != 1.0f) {
                bitmap1 = CommonUtils.scaleBitmap(bitmap1, bitmap1.getWidth() * rootActivity.getAccelX(), bitmap1.getHeight() * rootActivity.getAccelX());
            }

            float scalingRatio = CommonUtils.getScalingRatio(getActivity());
            // Combined factor applied to fixed design pixel values, such as the 538 and 52 in the
            // card listeners and the button's bottom margin.
            float magnification = scalingRatio * accelX;

            ImageView categoryImage = new ImageView(this.getActivity());
            categoryImage.setImageBitmap(bitmap1);
            FrameLayout.LayoutParams layoutParams;
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP;

            categoryImage.setLayoutParams(layoutParams);
            memberFrame.addView(categoryImage);
            // When flagG3 is false the card image has one number field. Otherwise it has four
            // stacked fields backed by getCardNumber1 to getCardNumber4.
            if (!rootActivity.flagG3) {
                // カード番号1行のレイアウト
                bitmapHeight = (int) ((bitmap1.getHeight() + (rootActivity.getAccelX() * 30)));

                ImageFileName = "install_user_card.png";
                ImageFilePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getImagePath() + "install/" + ImageFileName;
                Bitmap cardBitmap = BitmapFactory.decodeFile(new File(ImageFilePath).getAbsolutePath());
                bitmap = accelX != 1.0f ? CommonUtils.scaleBitmap(cardBitmap, cardBitmap.getWidth() * accelX, cardBitmap.getHeight() * accelX) : cardBitmap;

                int bitmapHeight2 = bitmap.getHeight();
                // Kept in a field because every attribute row below adds it to its top margin,
                // which pushes them under the card image.
                cardImageHeight = bitmap.getHeight();

                categoryImage = new ImageView(this.getActivity());
                categoryImage.setImageBitmap(bitmap);
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = bitmapHeight;
                // Per-width adjustments in device pixels. Widths outside the listed ones keep the
                // base margin.
                if (screenWidth >= 1440 && screenWidth <= 1600) {
                    layoutParams.topMargin = bitmapHeight + 50;
                } else if (screenWidth == 1080) {
                    layoutParams.topMargin = bitmapHeight + 30;
                }
                categoryImage.setLayoutParams(layoutParams);
                memberFrame.addView(categoryImage);

                String cahead = resources.getString(R.string.member_cardnumber_hint);
                cardNumber1Field = new EditText(getActivity());
                if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumber1Field.setBackgroundDrawable(null);
                } else {
                    cardNumber1Field.setBackground(null);
                }
                cardNumber1Field.bringToFront();
                cardNumber1Field.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Text size is divided by touchStartY. The prefilled branches below use a size
                // without that divisor.
                cardNumber1Field.setTextSize((int) ((rootActivity.getAccelX() * 16) / rootActivity.touchStartY));
                cardNumber1Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumber1Field.setHint(cahead);
                cardNumber1Field.setEllipsize(TextUtils.TruncateAt.END);
                cardNumber1Field.setSingleLine();
                cardNumber1Field.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumber1Field.setEnabled(true);
                cardNumber1Field.setMaxLines(1);
                InputFilter[] FilterArray = new InputFilter[1];
                // 最大10文字
                FilterArray[0] = new InputFilter.LengthFilter(10);
                cardNumber1Field.setFilters(FilterArray);
                Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                cardNumber1Field.setTypeface(typeFace);
                // The value from userInfo is applied first. A non-empty value saved in
                // SessionPrefs then overwrites it, so the locally saved entry wins.
                if (RootActivityImpl.userInfo.getCardNumber() != null && RootActivityImpl.userInfo.getCardNumber().length() > 0) {
                    cardNumber1Field.setText(RootActivityImpl.userInfo.getCardNumber());
                    cardNumber1Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                }
                String cardId = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCardNumber1(rootActivity.appId);
                if (!cardId.equals("")) {
                    cardNumber1Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                    cardNumber1Field.setText(cardId);
                }
                // 行の変更のためリスナー設定
                cardNumber1Field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        SpannableStringBuilder str = (SpannableStringBuilder) cardNumber1Field.getText();
                        String cardId = str.toString();
                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCardNumber1(rootActivity.appId, cardId);
                        FrameLayout.LayoutParams cParams;
                        if (cardId == null || cardId.equals("")) {
                            //入力されていないときは小さめの文字サイズ
                            cardNumber1Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber1Field.setTextSize((int) ((rootActivity.getAccelX() * 14) / rootActivity.touchStartY));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), (int) (bitmapHeight2 * 0.0857));
                        } else {
                            //入力されているときは大きい文字サイズ
                            cardNumber1Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber1Field.setTextSize((int) ((rootActivity.getAccelX() * 32) / rootActivity.touchStartY));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), FrameLayout.LayoutParams.WRAP_CONTENT);
                        }
                        cParams.gravity = Gravity.TOP;
                        cParams.leftMargin = (int) (52.0 * magnification);
                        cParams.topMargin = (int) (bitmapHeight2 * 0.50);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                });    // end addTextChangedListener

                // The field spans the full width and is right-aligned. Its height is 13.75% of the
                // width, about 99 px at a width of 720.
                int cardIdLayoutWidth = (int) rootActivity.getTouchX();
                int cardIdLayoutHeight = (int) ((rootActivity.getTouchX()) * 0.1375);
                FrameLayout.LayoutParams cardIdLayoutParam = new FrameLayout.LayoutParams(cardIdLayoutWidth, cardIdLayoutHeight);
                cardIdLayoutParam.gravity = Gravity.RIGHT;
                int top = (int) ((rootActivity.getTouchX()) * 0.37);
                cardIdLayoutParam.topMargin = top;
                // Widths from 720 to 800 sit slightly higher, for example 720 * 0.359 = 258
                // instead of 720 * 0.37 = 266.
                if ((rootActivity.getTouchX()) >= 720 && (rootActivity.getTouchX()) <= 800) {
                    top = (int) ((rootActivity.getTouchX()) * 0.359);
                    cardIdLayoutParam.topMargin = top;
                }
                cardNumber1Field.setLayoutParams(cardIdLayoutParam);
                cardNumber1Field.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(cardNumber1Field);
            } else {
                // カード番号4行のレイアウト
                cardOffset = (int) (rootActivity.getTouchX() * 0.397);
                lastCount = (int) (rootActivity.getTouchX() * 0.135);
                bitmapHeight = (int) ((bitmap1.getHeight() + (rootActivity.getAccelX() * 30)));
                ImageFileName = "install_user_card-4.png";
                ImageFilePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getImagePath() + "install/" + ImageFileName;
                bitmap = BitmapFactory.decodeFile(new File(ImageFilePath).getAbsolutePath());
                if (accelX != 1.0f) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * accelX, bitmap.getHeight() * accelX);
                }

                int bitmapHeight2 = bitmap.getHeight();
                cardImageHeight = bitmap.getHeight();

                categoryImage = new ImageView(this.getActivity());
                categoryImage.setImageBitmap(bitmap);
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = bitmapHeight;
                if (screenWidth >= 1440 && screenWidth <= 1600) {
                    layoutParams.topMargin = bitmapHeight + 50;
                } else if (screenWidth == 1080) {
                    layoutParams.topMargin = bitmapHeight + 30;
                }
                categoryImage.setLayoutParams(layoutParams);
                memberFrame.addView(categoryImage);

                //カード番号1行目のEditText作成
                String cahead = resources.getString(R.string.member_cardnumber_hint);
                cardNumber2Field = new EditText(getActivity());
                if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumber2Field.setBackgroundDrawable(null);
                } else {
                    cardNumber2Field.setBackground(null);
                }
                cardNumber2Field.bringToFront();
                cardNumber2Field.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Unlike the single-field layout, these sizes are not divided by touchStartY.
                cardNumber2Field.setTextSize((int) (rootActivity.getAccelX() * 16));
                cardNumber2Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumber2Field.setHint(cahead);
                cardNumber2Field.setEllipsize(TextUtils.TruncateAt.END);
                cardNumber2Field.setSingleLine();
                cardNumber2Field.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumber2Field.setEnabled(true);
                cardNumber2Field.setMaxLines(1);
                InputFilter[] FilterArray2 = new InputFilter[1];
                FilterArray2[0] = new InputFilter.LengthFilter(15);
                cardNumber2Field.setFilters(FilterArray2);
                Typeface tfazuki2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                cardNumber2Field.setTypeface(tfazuki2);
                if (RootActivityImpl.userInfo.getCardNumber1() != null && RootActivityImpl.userInfo.getCardNumber1().length() > 0) {
                    cardNumber2Field.setText(RootActivityImpl.userInfo.getCardNumber1());
                    cardNumber2Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                }
                // The first of the four fields shares the getCardNumber1 key with the single-field
                // layout, so either layout restores the same stored value.
                String cardId2 = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCardNumber1(rootActivity.appId);
                if (!cardId2.equals("")) {
                    cardNumber2Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                    cardNumber2Field.setText(cardId2);
                }
                // 行の変更のためリスナー設定
                cardNumber2Field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        SpannableStringBuilder str = (SpannableStringBuilder) cardNumber2Field.getText();
                        String cardId = str.toString();
                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCardNumber1(rootActivity.appId, cardId);
                        FrameLayout.LayoutParams cParams;
                        if (cardId == null || cardId.equals("")) {
                            //入力されていないときは小さめの文字サイズ
                            cardNumber2Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber2Field.setTextSize((int) (rootActivity.getAccelX() * 16));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), (int) (bitmapHeight2 * 0.0857));
                        } else {
                            //入力されているときは大きい文字サイズ
                            cardNumber2Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber2Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), FrameLayout.LayoutParams.WRAP_CONTENT);
                        }
                        cParams.gravity = Gravity.TOP;
                        cParams.leftMargin = (int) (52.0 * magnification);
                        cParams.topMargin = (int) (bitmapHeight2 * 0.50);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }
                });    // end addTextChangedListener

                int cardIdLayoutWidth3 = (int) rootActivity.getTouchX();
                int cardIdLayoutHeight3 = (int) ((rootActivity.getTouchX()) * 0.1375);
                FrameLayout.LayoutParams cardIdLayoutParam3 = new FrameLayout.LayoutParams(cardIdLayoutWidth3, cardIdLayoutHeight3);
                cardIdLayoutParam3.gravity = Gravity.RIGHT;
                // First row of the four. At a width of 720 it sits at 265 px and each following
                // row adds lastCount.
                int top3 = (int) ((rootActivity.getTouchX()) * 0.369);
                cardIdLayoutParam3.topMargin = top3;
                cardNumber2Field.setLayoutParams(cardIdLayoutParam3);
                cardNumber2Field.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(cardNumber2Field);

                //カード番号2行目のEditText作成
                cahead = resources.getString(R.string.member_cardnumber_hint);
                cardNumber3Field = new EditText(getActivity());
                if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumber3Field.setBackgroundDrawable(null);
                } else {
                    cardNumber3Field.setBackground(null);
                }
                cardNumber3Field.bringToFront();
                cardNumber3Field.setInputType(InputType.TYPE_CLASS_NUMBER);
                cardNumber3Field.setTextSize((int) (rootActivity.getAccelX() * 16));
                cardNumber3Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumber3Field.setHint(cahead);
                cardNumber3Field.setEllipsize(TextUtils.TruncateAt.END);
                cardNumber3Field.setSingleLine();
                cardNumber3Field.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumber3Field.setEnabled(true);
                cardNumber3Field.setMaxLines(1);
                InputFilter[] FilterArray3 = new InputFilter[1];
                FilterArray3[0] = new InputFilter.LengthFilter(15);
                cardNumber3Field.setFilters(FilterArray3);
                Typeface tfazuki3 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                cardNumber3Field.setTypeface(tfazuki3);
                if (RootActivityImpl.userInfo.getCardNumber2() != null && RootActivityImpl.userInfo.getCardNumber2().length() > 0) {
                    cardNumber3Field.setText(RootActivityImpl.userInfo.getCardNumber2());
                    cardNumber3Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                }
                String cardId3 = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCardNumber2(rootActivity.appId);
                if (!cardId3.equals("")) {
                    cardNumber3Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                    cardNumber3Field.setText(cardId3);
                }
                // 行の変更のためリスナー設定
                cardNumber3Field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        SpannableStringBuilder str = (SpannableStringBuilder) cardNumber3Field.getText();
                        String cardId = str.toString();
                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCardNumber2(rootActivity.appId, cardId);
                        FrameLayout.LayoutParams cParams;
                        if (cardId == null || cardId.equals("")) {
                            //入力されていないときは小さめの文字サイズ
                            cardNumber3Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber3Field.setTextSize((int) (rootActivity.getAccelX() * 14));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), (int) (bitmapHeight2 * 0.0857));
                        } else {
                            //入力されているときは大きい文字サイズ
                            cardNumber3Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber3Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), FrameLayout.LayoutParams.WRAP_CONTENT);
                        }
                        cParams.gravity = Gravity.TOP;
                        cParams.leftMargin = (int) (52.0 * magnification);
                        cParams.topMargin = (int) (bitmapHeight2 * 0.50);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }
                });    // end addTextChangedListener

                int cardIdLayoutWidth4 = (int) rootActivity.getTouchX();
                int cardIdLayoutHeight4 = (int) ((rootActivity.getTouchX()) * 0.1375);
                FrameLayout.LayoutParams cardIdLayoutParam4 = new FrameLayout.LayoutParams(cardIdLayoutWidth4, cardIdLayoutHeight4);
                cardIdLayoutParam4.gravity = Gravity.RIGHT;
                int top4 = (int) ((rootActivity.getTouchX()) * 0.369);
                // Second row: one step below the first, for example 265 + 97 = 362 at a width of
                // 720.
                cardIdLayoutParam4.topMargin = top4 + lastCount;
                cardNumber3Field.setLayoutParams(cardIdLayoutParam4);
                cardNumber3Field.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(cardNumber3Field);

                //カード番号3行目のEditText作成
                cahead = resources.getString(R.string.member_cardnumber_hint);
                cardNumber4Field = new EditText(getActivity());
                if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumber4Field.setBackgroundDrawable(null);
                } else {
                    cardNumber4Field.setBackground(null);
                }
                cardNumber4Field.bringToFront();
                cardNumber4Field.setInputType(InputType.TYPE_CLASS_NUMBER);
                cardNumber4Field.setTextSize((int) (rootActivity.getAccelX() * 16));
                cardNumber4Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumber4Field.setHint(cahead);
                cardNumber4Field.setEllipsize(TextUtils.TruncateAt.END);
                cardNumber4Field.setSingleLine();
                cardNumber4Field.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumber4Field.setEnabled(true);
                cardNumber4Field.setMaxLines(1);
                InputFilter[] FilterArray4 = new InputFilter[1];
                FilterArray4[0] = new InputFilter.LengthFilter(15);
                cardNumber4Field.setFilters(FilterArray4);
                Typeface tfazuki4 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                cardNumber4Field.setTypeface(tfazuki4);
                if (RootActivityImpl.userInfo.getCardNumber3() != null && RootActivityImpl.userInfo.getCardNumber3().length() > 0) {
                    cardNumber4Field.setText(RootActivityImpl.userInfo.getCardNumber3());
                    cardNumber4Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                }
                String cardId4 = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCardNumber3(rootActivity.appId);
                if (!cardId4.equals("")) {
                    cardNumber4Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                    cardNumber4Field.setText(cardId4);
                }
                // 行の変更のためリスナー設定
                cardNumber4Field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        SpannableStringBuilder str = (SpannableStringBuilder) cardNumber4Field.getText();
                        String cardId = str.toString();
                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCardNumber3(rootActivity.appId, cardId);
                        FrameLayout.LayoutParams cParams;
                        if (cardId == null || cardId.equals("")) {
                            //入力されていないときは小さめの文字サイズ
                            cardNumber4Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber4Field.setTextSize((int) (rootActivity.getAccelX() * 14));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), (int) (bitmapHeight2 * 0.0857));
                        } else {
                            //入力されているときは大きい文字サイズ
                            cardNumber4Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber4Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), FrameLayout.LayoutParams.WRAP_CONTENT);
                        }
                        cParams.gravity = Gravity.TOP;
                        cParams.leftMargin = (int) (52.0 * magnification);
                        cParams.topMargin = (int) (bitmapHeight2 * 0.50);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }
                });    // end addTextChangedListener

                int cardIdLayoutWidth5 = (int) rootActivity.getTouchX();
                int cardIdLayoutHeight5 = (int) ((rootActivity.getTouchX()) * 0.1375);
                FrameLayout.LayoutParams cardIdLayoutParam5 = new FrameLayout.LayoutParams(cardIdLayoutWidth5, cardIdLayoutHeight5);
                cardIdLayoutParam5.gravity = Gravity.RIGHT;
                int top5 = (int) ((rootActivity.getTouchX()) * 0.369);
                // Third row: two steps down, for example 265 + 194 = 459 at a width of 720.
                cardIdLayoutParam5.topMargin = top5 + lastCount * 2;
                cardNumber4Field.setLayoutParams(cardIdLayoutParam5);
                cardNumber4Field.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(cardNumber4Field);

                //カード番号4行目のEditText作成
                cahead = resources.getString(R.string.member_cardnumber_hint);
                cardNumber5Field = new EditText(getActivity());
                if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumber5Field.setBackgroundDrawable(null);
                } else {
                    cardNumber5Field.setBackground(null);
                }
                cardNumber5Field.bringToFront();
                cardNumber5Field.setInputType(InputType.TYPE_CLASS_NUMBER);
                cardNumber5Field.setTextSize((int) (rootActivity.getAccelX() * 16));
                cardNumber5Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumber5Field.setHint(cahead);
                cardNumber5Field.setEllipsize(TextUtils.TruncateAt.END);
                cardNumber5Field.setSingleLine();
                cardNumber5Field.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumber5Field.setEnabled(true);
                cardNumber5Field.setMaxLines(1);
                InputFilter[] FilterArray5 = new InputFilter[1];
                FilterArray5[0] = new InputFilter.LengthFilter(15);
                cardNumber5Field.setFilters(FilterArray5);
                Typeface tfazuki5 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                cardNumber5Field.setTypeface(tfazuki5);
                if (RootActivityImpl.userInfo.getCardNumber4() != null && RootActivityImpl.userInfo.getCardNumber4().length() > 0) {
                    cardNumber5Field.setText(RootActivityImpl.userInfo.getCardNumber4());
                    cardNumber5Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                }
                String cardId5 = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCardNumber4(rootActivity.appId);
                if (!cardId5.equals("")) {
                    cardNumber5Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                    cardNumber5Field.setText(cardId5);
                }
                // 行の変更のためリスナー設定
                cardNumber5Field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        SpannableStringBuilder str = (SpannableStringBuilder) cardNumber5Field.getText();
                        String cardId = str.toString();
                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCardNumber4(rootActivity.appId, cardId);
                        FrameLayout.LayoutParams cParams;
                        if (cardId == null || cardId.equals("")) {
                            //入力されていないときは小さめの文字サイズ
                            cardNumber5Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber5Field.setTextSize((int) (rootActivity.getAccelX() * 14));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), (int) (bitmapHeight2 * 0.0857));
                        } else {
                            //入力されているときは大きい文字サイズ
                            cardNumber5Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber5Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), FrameLayout.LayoutParams.WRAP_CONTENT);
                        }
                        cParams.gravity = Gravity.TOP;
                        cParams.leftMargin = (int) (52.0 * magnification);
                        cParams.topMargin = (int) (bitmapHeight2 * 0.50);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }
                });    // end addTextChangedListener

                int cardIdLayoutWidth6 = (int) rootActivity.getTouchX();
                int cardIdLayoutHeight6 = (int) ((rootActivity.getTouchX()) * 0.1375);
                FrameLayout.LayoutParams cardIdLayoutParam6 = new FrameLayout.LayoutParams(cardIdLayoutWidth6, cardIdLayoutHeight6);
                cardIdLayoutParam6.gravity = Gravity.RIGHT;
                // The fourth row uses a 0.365 base rather than 0.369, so at a width of 720 it
                // lands at 262 + 291 = 553.
                int top6 = (int) ((rootActivity.getTouchX()) * 0.365);
                cardIdLayoutParam6.topMargin = top6 + lastCount * 3;
                cardNumber5Field.setLayoutParams(cardIdLayoutParam6);
                cardNumber5Field.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(cardNumber5Field);
            }

            // ***********************************************************************
            //   属性 ラベル
            // ***********************************************************************
            if (rootActivity.getTouchX() <= 540) {
                bitmapHeight += (int) (bitmap.getHeight() + (rootActivity.getAccelX() * 30));
            }
            if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                bitmapHeight += (int) (bitmap.getHeight() + (rootActivity.getAccelX() * 40));
            } else if (rootActivity.getTouchX() == 1080) {
                bitmapHeight += (int) (bitmap.getHeight() + (rootActivity.getAccelX() * 120));
            } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                bitmapHeight += (int) (bitmap.getHeight() + (rootActivity.getAccelX() * 150));
            }
            ImageFileName = "install_attribute_list.png";
            ImageFilePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getImagePath() + "install/" + ImageFileName;
            bitmap1 = BitmapFactory.decodeFile(new File(ImageFilePath).getAbsolutePath());

            // When flagG is set, the alternate list artwork replaces the default one that was just
            // decoded.
            if (rootActivity.flagG) {
                ImageFileName = "install_attribute_list_2.png";
                ImageFilePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getImagePath() + "install/" + ImageFileName;
                bitmap1 = BitmapFactory.decodeFile(new File(ImageFilePath).getAbsolutePath());
            }
            if (accelX != 1.0f) {
                bitmap1 = CommonUtils.scaleBitmap(bitmap1, bitmap1.getWidth() * accelX, bitmap1.getHeight() * accelX);
            }
            categoryImage = new ImageView(this.getActivity());
            categoryImage.setImageBitmap(bitmap1);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = bitmapHeight;
            categoryImage.setLayoutParams(layoutParams);
            memberFrame.addView(categoryImage);

            // *************************************************************************************************
            //   属性 - 性別
            // *************************************************************************************************
            String gender;
            // The same title string is used by all the picker dialogs below.
            String head = resources.getString(R.string.dialog_attribute_title);
            // 性別のリストを作成
            String[] jsonArray = resources.getStringArray(R.array.array_gender_attr);
            ArrayList<String> list = new ArrayList<>();
            for (String strY : jsonArray) {
                list.add(strY);
            }
            genderDialog = CommonUtils.createListView(getActivity(), list);
            genderDialog.set_title(head);      // ダイアログタイトルをセット
            genderDialog.set_cancelable(true);  // キャンセルを押下できるように設定
            // Shared by both listener slots so that choosing the item already selected still
            // fires.
            AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    // Only a tap on genderText sets genderPending. Selection callbacks that arrive
                    // without a tap, such as the spinner's initial selection, are ignored, so they
                    // do not overwrite the stored value.
                    if (!genderPending) {
                        return;
                    }

                    // Cleared before handling so a second callback for the same tap does nothing.
                    genderPending = false;

                    // spinner が選択された時の処理
                    String selectedItem = (String) list.get(position);
                    genderText.setText(selectedItem);

                    (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setGender(rootActivity.appId, selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };
            genderDialog.setOnItemSelectedListener(genderListener);
            genderDialog.setOnItemSelectedEvenIfUnchangedListener(genderListener);
            String gehead = resources.getString(R.string.member_attribute_hint);
            genderText = new TextView(getActivity());
            genderText.setTextColor(Color.rgb(61, 49, 28));
            genderText.setHint(gehead);
            genderText.setTextSize(rootActivity.getAccelX() * 16 / rootActivity.touchStartY);
            genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            genderText.setPadding(20, 0, 0, 0);
            gender = RootActivityImpl.userInfo.getGender();

            // getGender() must not return null here, because isEmpty() is called on it directly.
            if (!(gender.isEmpty()) && !(gender.equals(""))) {
                genderText.setText(gender);
            }
            // 保存済みの値を初期値として入れる
            String curGender = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getGender(rootActivity.appId);
            // A stored "1" is treated as no saved choice. Any other stored value, including an
            // empty one, replaces the userInfo value.
            if (!curGender.equals("1")) genderText.setText(curGender);
            // ＶＩＥＷクリック時の処理
            genderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ダイアログを表示
                    genderPending = true;
                    genderDialog.performClick();

                }
            });
            int lab11 = (int) (rootActivity.getTouchX());
            int lab22 = (int) (rootActivity.getTouchX() * 0.1375);
            FrameLayout.LayoutParams layoutParams11 = new FrameLayout.LayoutParams(lab11, lab22);
            layoutParams11.gravity = Gravity.RIGHT;
            // Attribute rows are placed by fractions of the width plus the card image height, with
            // separate fractions for the 720–800, 1080 and 1440–1600 width groups.
            int topGender = (int) (rootActivity.getTouchX() * 0.357);
            layoutParams11.topMargin = topGender + cardImageHeight;
            if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                layoutParams11.topMargin = (int) (rootActivity.getTouchX() * 0.347) + cardImageHeight;
            } else if (rootActivity.getTouchX() == 1080) {
                layoutParams11.topMargin = (int) (rootActivity.getTouchX() * 0.376) + cardImageHeight;
            } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                layoutParams11.topMargin = (int) (rootActivity.getTouchX() * 0.376) + cardImageHeight;
            }

            // The spinner is added but kept invisible. Only its dialog is shown, triggered through
            // performClick from the visible text view.
            genderDialog.setVisibility(View.INVISIBLE);
            memberFrame.addView(genderDialog);
            genderText.setLayoutParams(layoutParams11);
            genderText.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
            memberFrame.addView(genderText);

            // The occupation picker is shown only when flagH is set and the language code is "ja".
            // Otherwise the age picker takes the same slot.
            if (rootActivity.flagH && languageCode.equals("ja")) {
                // *************************************************************************************************
                //   属性 - 職業
                // *************************************************************************************************
                String[] workArray = resources.getStringArray(R.array.array_work);
                ArrayList<String> workList = new ArrayList<>();
                for (String strY : workArray) {
                    workList.add(strY);
                }
                workDialog = CommonUtils.createListView(getActivity(), workList);
                workDialog.set_title(head);      // ダイアログタイトルをセット
                workDialog.set_cancelable(true);  // キャンセルを押下できるように設定
                AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                        if (!workPending) {
                            return;
                        }

                        workPending = false;
                        // spinner が選択された時の処理
                        String selectedItem = (String) workList.get(position);
                        workText.setText(selectedItem);

                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setWork(rootActivity.appId, selectedItem);
                        // The bundle is filled but not passed anywhere in this method.
                        Bundle bundle = new Bundle();
                        bundle.putString("WORK", selectedItem);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                };
                workDialog.setOnItemSelectedListener(workListener);
                workDialog.setOnItemSelectedEvenIfUnchangedListener(workListener);
                workText = new TextView(getActivity());
                workText.setTextColor(Color.rgb(61, 49, 28));
                workText.setHint(gehead);
                workText.setTextSize(rootActivity.getAccelX() * 16 / rootActivity.touchStartY);
                workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                workText.setPadding(20, 0, 0, 0);
                String work = RootActivityImpl.userInfo.getWork();
                // Unlike the other pickers, work is checked for null before use.
                if (work != null && !(work.equals(""))) {
                    workText.setText(work);
                }

                // 保存済みの値を初期値として入れる
                String curWork = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getWork(rootActivity.appId);
                if (!curWork.equals("1")) workText.setText(curWork);
                // ＶＩＥＷクリック時の処理
                workText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ダイアログを表示
                        workPending = true;
                        workDialog.performClick();

                    }
                });

                int weiWork = (int) (rootActivity.getTouchX());
                int kohWork = (int) (rootActivity.getTouchX() * 0.1375);
                FrameLayout.LayoutParams weWork = new FrameLayout.LayoutParams(weiWork, kohWork);
                weWork.gravity = Gravity.RIGHT;
                // The occupation and age rows use the same fractions because only one of them is
                // ever built.
                int topWork = (int) (rootActivity.getTouchX() * 0.4915);

                weWork.topMargin = topWork + cardImageHeight;
                if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                    weWork.topMargin = (int) (rootActivity.getTouchX() * 0.4815) + cardImageHeight;
                } else if (rootActivity.getTouchX() == 1080) {
                    weWork.topMargin = (int) (rootActivity.getTouchX() * 0.5165) + cardImageHeight;
                } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                    weWork.topMargin = (int) (rootActivity.getTouchX() * 0.5065) + cardImageHeight;
                }
                workDialog.setVisibility(View.INVISIBLE);
                memberFrame.addView(workDialog);
                workText.setLayoutParams(weWork);
                workText.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(workText);
            } else {
                // *************************************************************************************************
                //   属性 - 年代
                // *************************************************************************************************
                String[] jsonArray2 = resources.getStringArray(R.array.array_age_attr);
                ArrayList<String> list2 = new ArrayList<>();
                for (String strY : jsonArray2) {
                    list2.add(strY);
                }
                ageDialog = CommonUtils.createListView(getActivity(), list2);
                ageDialog.set_title(head);      // ダイアログタイトルをセット
                ageDialog.set_cancelable(true);  // キャンセルを押下できるように設定
                AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                        if (!agePending) {
                            return;
                        }

                        agePending = false;
                        // spinner が選択された時の処理
                        String selectedItem = (String) list2.get(position);
                        ageText.setText(selectedItem);

                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setAge(rootActivity.appId, selectedItem);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                };
                ageDialog.setOnItemSelectedListener(ageListener);
                ageDialog.setOnItemSelectedEvenIfUnchangedListener(ageListener);
                ageText = new TextView(getActivity());
                ageText.setTextColor(Color.rgb(61, 49, 28));
                ageText.setHint(gehead);
                ageText.setTextSize((int) (rootActivity.getAccelX() * 16 / rootActivity.touchStartY));
                ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ageText.setPadding(20, 0, 0, 0);
                String age = RootActivityImpl.userInfo.getAge();
                // getAge() must not return null here, because isEmpty() is called on it directly.
                if (!(age.isEmpty()) && !(age.equals(""))) {
                    ageText.setText(age);
                }

                // 保存済みの値を初期値として入れる
                String curAge = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getAge(rootActivity.appId);
                if (!curAge.equals("1")) ageText.setText(curAge);
                // ＶＩＥＷクリック時の処理
                ageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ダイアログを表示
                        agePending = true;
                        ageDialog.performClick();

                    }
                });

                int weiAge = (int) (rootActivity.getTouchX());
                int kohAge = (int) (rootActivity.getTouchX() * 0.1375);
                FrameLayout.LayoutParams weAge = new FrameLayout.LayoutParams(weiAge, kohAge);
                weAge.gravity = Gravity.RIGHT;
                int topWork = (int) (rootActivity.getTouchX() * 0.4915);

                weAge.topMargin = topWork + cardImageHeight;
                if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                    weAge.topMargin = (int) (rootActivity.getTouchX() * 0.4815) + cardImageHeight;
                } else if (rootActivity.getTouchX() == 1080) {
                    weAge.topMargin = (int) (rootActivity.getTouchX() * 0.5165) + cardImageHeight;
                } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                    weAge.topMargin = (int) (rootActivity.getTouchX() * 0.5065) + cardImageHeight;
                }
                ageDialog.setVisibility(View.INVISIBLE);
                memberFrame.addView(ageDialog);
                ageText.setLayoutParams(weAge);
                ageText.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(ageText);
            }
            // *************************************************************************************************
            //   属性 - カテゴリー
            // *************************************************************************************************
            TextView weLabel = new TextView(getActivity());
            weLabel.setTextColor(Color.rgb(187, 187, 187));
            weLabel.setGravity(Gravity.CENTER_VERTICAL);
            weLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f / rootActivity.touchStartY);
            weLabel.setLines(2);
            weLabel.setText(RootActivityImpl.appSettings.getCategoryTitle());
            // The left label takes 23.03% of the width, with a left margin of 4.6%.
            int width = (int) (rootActivity.getTouchX() * 0.2303);
            int height = (int) ((rootActivity.getTouchX()) * 0.1375);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(width, height);
            layoutParams2.gravity = Gravity.LEFT;
            int lef = (int) ((rootActivity.getTouchX()) * 0.046);
            layoutParams2.leftMargin = lef;

            int top = (int) ((rootActivity.getTouchX()) * 0.625);
            layoutParams2.topMargin = top + cardImageHeight;

            if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                layoutParams2.topMargin = (int) (rootActivity.getTouchX() * 0.610) + cardImageHeight;
            } else if (rootActivity.getTouchX() == 1080) {
                layoutParams2.topMargin = (int) (rootActivity.getTouchX() * 0.645) + cardImageHeight;
            } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                layoutParams2.topMargin = (int) (rootActivity.getTouchX() * 0.635) + cardImageHeight;
            }
            weLabel.setLayoutParams(layoutParams2);
            memberFrame.addView(weLabel);

            //************************************************************************
            // カテゴリーリスト
            //************************************************************************
            String category;
            ArrayList<String> categoryList;
            // A null category list from the settings becomes an empty list, so the dialog opens
            // with no items.
            if (RootActivityImpl.appSettings.getCategoryList() != null) {
                categoryList = RootActivityImpl.appSettings.getCategoryList();
                categoryDialog = CommonUtils.createListView(getActivity(), categoryList);
            } else {
                categoryList = new ArrayList<>();
                categoryDialog = CommonUtils.createListView(getActivity(), categoryList);
            }
            categoryDialog.set_title(head);      // ダイアログタイトルをセット
            categoryDialog.set_cancelable(true);  // キャンセルを押下できるように設定
            AdapterView.OnItemSelectedListener categoryListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    if (!categoryPending) {
                        return;
                    }

                    categoryPending = false;
                    // spinner が選択された時の処理
                    String selectedItem = (String) RootActivityImpl.appSettings.getCategoryList().get(position);
                    categoryText.setText(selectedItem);

                    (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setWork(rootActivity.appId, selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };
            categoryDialog.setOnItemSelectedListener(categoryListener);
            categoryDialog.setOnItemSelectedEvenIfUnchangedListener(categoryListener);

            categoryText = new TextView(getActivity());
            categoryText.setTextColor(Color.rgb(61, 49, 28));
            categoryText.setHint(gehead);
            categoryText.setTextSize(rootActivity.getAccelX() * 16 / rootActivity.touchStartY);
            categoryText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            categoryText.setPadding(20, 0, 0, 0);

            category = RootActivityImpl.userInfo.getCategory();
            // getCategory() must not return null here, because isEmpty() is called on it directly.
            if (!(category.isEmpty()) && !(category.equals(""))) {
                categoryText.setText(category);
            }

            // 保存済みの値を初期値として入れる
            String curCategory = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getWork(rootActivity.appId);
            if (!curCategory.equals("1")) categoryText.setText(curCategory);
            // ＶＩＥＷクリック時の処理
            categoryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ダイアログを表示
                    categoryPending = true;
                    categoryDialog.performClick();

                }
            });
            width = (int) rootActivity.getTouchX();
            height = (int) ((rootActivity.getTouchX()) * 0.1375);
            top = (int) ((rootActivity.getTouchX()) * 0.625);
            FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(width, height);
            layoutParams3.gravity = Gravity.RIGHT;
            layoutParams3.topMargin = top + cardImageHeight;
            if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                layoutParams3.topMargin = (int) (rootActivity.getTouchX() * 0.610) + cardImageHeight;
            } else if (rootActivity.getTouchX() == 1080) {
                layoutParams3.topMargin = (int) (rootActivity.getTouchX() * 0.645) + cardImageHeight;
            } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                layoutParams3.topMargin = (int) (rootActivity.getTouchX() * 0.635) + cardImageHeight;
            }
            categoryDialog.setVisibility(View.INVISIBLE);
            memberFrame.addView(categoryDialog);
            categoryText.setLayoutParams(layoutParams3);
            categoryText.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
            memberFrame.addView(categoryText);

            //********************************************************************************************
            //      趣味
            //********************************************************************************************
            TextView hoLabel = new TextView(getActivity());
            hoLabel.setTextColor(Color.rgb(187, 187, 187));
            hoLabel.setGravity(Gravity.CENTER_VERTICAL);
            hoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f / rootActivity.touchStartY);
            hoLabel.setLines(2);
            hoLabel.setText(RootActivityImpl.appSettings.getHobbyTitle());
            hoLabel.setEllipsize(TextUtils.TruncateAt.END);

            width = (int) (rootActivity.getTouchX() * 0.2303);
            height = (int) ((rootActivity.getTouchX()) * 0.1375);
            FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams(width, height);
            layoutParams6.gravity = Gravity.LEFT;
            layoutParams6.leftMargin = (int) ((rootActivity.getTouchX()) * 0.046);
            top = (int) ((rootActivity.getTouchX()) * 0.7685);
            layoutParams6.topMargin = top + cardImageHeight;
            if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                layoutParams6.topMargin = (int) (rootActivity.getTouchX() * 0.7485) + cardImageHeight;
            } else if (rootActivity.getTouchX() == 1080) {
                layoutParams6.topMargin = (int) (rootActivity.getTouchX() * 0.7835) + cardImageHeight;
            } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                layoutParams6.topMargin = (int) (rootActivity.getTouchX() * 0.7735) + cardImageHeight;
            }

            hoLabel.setLayoutParams(layoutParams6);
            memberFrame.addView(hoLabel);

            //********************************************************************************************
            // カテゴリーリスト（趣味）
            //********************************************************************************************
            String hobby;
            ArrayList<String> hobbyList;
            if (RootActivityImpl.appSettings.getHobbyList() != null) {
                hobbyList = RootActivityImpl.appSettings.getHobbyList();
                hobbySpinner = CommonUtils.createListView(getActivity(), hobbyList);
            } else {
                hobbyList = new ArrayList<String>();
                hobbySpinner = CommonUtils.createListView(getActivity(), hobbyList);
            }
            // Unlike the other pickers, set_cancelable is not called for the hobby dialog.
            hobbySpinner.set_title(head);      // ダイアログタイトルをセット
            AdapterView.OnItemSelectedListener hobbyListener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    // Same one-shot guard as the other pickers, here using the hobbySelecting
                    // flag.
                    if (!hobbySelecting) {
                        return;
                    }
                    hobbySelecting = false;
                    // spinner が選択された時の処理
                    String selectedItem = (String) RootActivityImpl.appSettings.getHobbyList().get(position);
                    hobbyText.setText(selectedItem);

                    (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setHobby(rootActivity.appId, selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // spinner が選択されなかった時（何もしない）
                }

            };
            hobbySpinner.setOnItemSelectedListener(hobbyListener);
            hobbySpinner.setOnItemSelectedEvenIfUnchangedListener(hobbyListener);

            hobbyText = new TextView(getActivity());
            hobbyText.setTextColor(Color.rgb(61, 49, 28));
            hobbyText.setHint(gehead);
            hobbyText.setTextSize(rootActivity.getAccelX() * 16 / rootActivity.touchStartY);
            hobbyText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            hobbyText.setPadding(20, 0, 0, 5);

            hobby = RootActivityImpl.userInfo.getHobby();
            // getHobby() must not return null here, because isEmpty() is called on it directly.
            if (!(hobby.isEmpty()) && !(hobby.equals(""))) {
                hobbyText.setText(hobby);
            }

            // 保存済みの値を初期値として入れる
            String curHobby = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getHobby(rootActivity.appId);
            if (!curHobby.equals("1")) hobbyText.setText(curHobby);
            // ＶＩＥＷクリック時の処理
            hobbyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ダイアログを表示
                    hobbySelecting = true;
                    hobbySpinner.performClick();

                }
            });

            width = (int) rootActivity.getTouchX();
            height = (int) ((rootActivity.getTouchX()) * 0.1375);
            FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(width, height);
            layoutParams5.gravity = Gravity.RIGHT;
            // Only the hobby field also takes the left label margin as a right margin, which keeps
            // it clear of the screen edge.
            layoutParams5.rightMargin = lef;
            top = (int) ((rootActivity.getTouchX()) * 0.7685);
            layoutParams5.topMargin = top + cardImageHeight;
            if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                layoutParams5.topMargin = (int) (rootActivity.getTouchX() * 0.7485) + cardImageHeight;
            } else if (rootActivity.getTouchX() == 1080) {
                layoutParams5.topMargin = (int) (rootActivity.getTouchX() * 0.7835) + cardImageHeight;
            } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                layoutParams5.topMargin = (int) (rootActivity.getTouchX() * 0.7735) + cardImageHeight;
            }

            hobbySpinner.setVisibility(View.INVISIBLE);
            memberFrame.addView(hobbySpinner);
            hobbyText.setLayoutParams(layoutParams5);
            memberFrame.addView(hobbyText);

            //********************************************************************************************
            // お気に入り 店舗一覧
            //********************************************************************************************
            favoriteMode = RootActivityImpl.appSettings.isFavoriteMode();
            if (rootActivity.flagG3) {
                if (!favoriteMode) {
                    // Adds only getAccelX() as a gap, not a multiple of it.
                    top = bitmapHeight + (int) (bitmap1.getHeight() + (rootActivity.getAccelX()));
                    if (RootActivityImpl.appSettings.isFavoriteListEnabled()) {
                        FavoriteLayout favoriteLayout = new FavoriteLayout(getActivity());
                        favoriteLayout.load(rootActivity, true);
                        // This fragment receives the layout's change callbacks through
                        // FavoriteListener.
                        favoriteLayout.setOnFavoriteChangeFrameCallbackListener(this);

                        FrameLayout.LayoutParams layoutParams7;
                        if (screenWidth >= 1440 && screenWidth <= 1600) {
                            width = (int) (rootActivity.getTouchX());
                            height = favoriteLayout.contentHeight + 90;
                            layoutParams7 = new FrameLayout.LayoutParams(width, height);
                            layoutParams7.topMargin = top + 100;
                        } else if (screenWidth == 1080) {
                            width = (int) (rootActivity.getTouchX());
                            height = favoriteLayout.contentHeight + 70;
                            layoutParams7 = new FrameLayout.LayoutParams(width, height);
                            layoutParams7.topMargin = top + 60;
                        } else if (screenWidth != 720 && screenWidth != 768 && screenWidth != 800) {
                            width = (int) (rootActivity.getTouchX());
                            height = favoriteLayout.contentHeight + 20;
                            layoutParams7 = new FrameLayout.LayoutParams(width, height);
                            layoutParams7.topMargin = top - 10;
                        } else {
                            width = (int) (rootActivity.getTouchX());
                            height = favoriteLayout.contentHeight + 40;
                            layoutParams7 = new FrameLayout.LayoutParams(width, height);
                            layoutParams7.topMargin = top;
                        }
                        favoriteLayout.setLayoutParams(layoutParams7);
                        memberFrame.addView(favoriteLayout);

                        int intFloat = (int) (40 * magnification);
                        // Moves top past the favourite layout, plus a 40 unit gap scaled by
                        // magnification.
                        top = top + favoriteLayout.contentHeight + intFloat;

                        // Shop ids are appended to favoriteShopIds, so any ids already in the list
                        // stay there and may repeat.
                        if (RootActivityImpl.favoriteData.getShopIds() != null && RootActivityImpl.favoriteData.getShopIds().size() != 0) {
                            favoriteShopIds.addAll(RootActivityImpl.favoriteData.getShopIds());
                        }
                    }
                } else {
                    int favTop = bitmapHeight + bitmap1.getHeight();
                    ImageView favTitleImage = new ImageView(getActivity());
                    String favoTitle = "install_attribute_favtitle.png";
                    ImageFilePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getImagePath() + "install/" + favoTitle;
                    Bitmap bitmap2 = BitmapFactory.decodeFile(new File(ImageFilePath).getAbsolutePath());
                    if (accelX != 1.0f) {
                        bitmap2 = CommonUtils.scaleBitmap(bitmap2, bitmap2.getWidth() * accelX, bitmap2.getHeight() * accelX);
                    }
                    favTitleImage.setImageBitmap(bitmap2);
                    int settingTop = favTop + bitmap2.getHeight();

                    FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    titleParams.gravity = Gravity.TOP | Gravity.LEFT;
                    // The title position is fixed relative to the width plus the card image, not
                    // to the running favTop offset.
                    titleParams.topMargin = (int) (rootActivity.getTouchX() * 0.95) + cardImageHeight;
                    if (rootActivity.getTouchX() == 1080) {
                        titleParams.topMargin = (int) (rootActivity.getTouchX() * 1.035) + cardImageHeight;
                    } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                        titleParams.topMargin = (int) (rootActivity.getTouchX() * 1.015) + cardImageHeight;
                    }
                    int bottomMargin = titleParams.bottomMargin = (int) (20.0f * magnification);
                    favTitleImage.setLayoutParams(titleParams);
                    memberFrame.addView(favTitleImage);

                    //*** お気に入りマーク　ＩＭＧ
                    ImageView settingImage = new ImageView(getActivity());
                    String multiTitle = "multi_setting.png";
                    ImageFilePath = SessionPrefs.getInstance(rootActivity).getImagePath() + "multi/" + multiTitle;
                    Bitmap bitmap10 = BitmapFactory.decodeFile(new File(ImageFilePath).getAbsolutePath());
                    if (accelX != 1.0f) {
                        bitmap10 = CommonUtils.scaleBitmap(bitmap10, bitmap10.getWidth() * accelX, bitmap10.getHeight() * accelX);
                    }
                    int tableTop = settingTop + bitmap10.getHeight();
                    settingImageHeight = bitmap10.getHeight();
                    settingImage.setImageBitmap(bitmap10);
                    FrameLayout.LayoutParams settingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    settingParams.gravity = Gravity.TOP | Gravity.LEFT;
                    // At widths of 540 or less the factor 1.13 is used without dividing by
                    // getAccelX().
                    settingParams.topMargin = (int) (rootActivity.getTouchX() * 1.18 / rootActivity.getAccelX()) + cardImageHeight;
                    settingParams.bottomMargin = bottomMargin;
                    if ((rootActivity.getTouchX()) <= 540) {
                        settingParams.topMargin = (int) (rootActivity.getTouchX() * 1.13) + cardImageHeight;
                    }
                    settingImage.setLayoutParams(settingParams);
                    memberFrame.addView(settingImage);
                    settingImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 各店舗サービスカテゴリ一覧画面への移動
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("memberToShop", true);
                            // Opens the category screen. The memberToShop flag marks that it was
                            // reached from here.
                            rootActivity.openMoveUrl(tag, "move_category", bundle);
                        }
                    });

                    String currentFavoriteShop = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getFavoriteShops(rootActivity.appId);
                    // Saved favourites are a comma-separated list of integer ids. A non-numeric
                    // entry makes parseInt throw, which the outer catch absorbs, and the rest of
                    // the layout is then not built.
                    List<String> fixedSize = Arrays.asList(currentFavoriteShop.split(","));
                    ArrayList<String> list2 = new ArrayList<>(fixedSize);
                    if (currentFavoriteShop != null && !currentFavoriteShop.equals("")) {
                        for (int initialCount = 0; initialCount < list2.size(); initialCount++) {
                            favoriteShopIds.add(Integer.valueOf(Integer.parseInt(list2.get(initialCount))));
                        }
                    }

                    ArrayList<ShopListData> localList = RootActivityImpl.managerBy.getShops();
                    TableLayout cellTable = new TableLayout(getActivity());

                    int count = 0;
                    for (int index = 0; index < localList.size(); index++) {
                        // Only shops from the manager's list whose id is among the favourites get
                        // a row. count records how many rows were added.
                        if (favoriteShopIds != null && favoriteShopIds.contains(localList.get(index).getId())) {
                            cellTable.addView(new CellView(getActivity()).buildRow(index), createTableParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                            ++count;
                        }
                    }

                    FrameLayout.LayoutParams layoutParams70 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams70.gravity = Gravity.TOP;
                    // The table starts just below the settings image, at the same base offset plus
                    // settingImageHeight.
                    layoutParams70.topMargin = (int) (rootActivity.getTouchX() * 1.18 / rootActivity.getAccelX()) + cardImageHeight + settingImageHeight;
                    if ((rootActivity.getTouchX()) <= 540) {
                        layoutParams70.topMargin = (int) (rootActivity.getTouchX() * 1.13) + cardImageHeight + settingImageHeight;
                    }
                    cellTable.setLayoutParams(layoutParams70);
                    memberFrame.addView(cellTable);

                    // *****************************************************************
                    //  Cell
                    // *****************************************************************
                    String cellTitle = "setting_table_history_cell.png";
                    String ImageTF2 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getCommonImagePath() + "setting/" + cellTitle;
                    Bitmap b2 = BitmapFactory.decodeFile(new File(ImageTF2).getAbsolutePath());
                    // Reserves one cell height per added row, so the button lands below the table.
                    // For example, three rows of 120 px add 360 px to tableTop.
                    top = tableTop + (rootActivity.getAccelX() != 1.0f
                            ? CommonUtils.scaleBitmap(b2, rootActivity.getTouchX(), b2.getHeight() * rootActivity.getAccelX())
                            : b2).getHeight() * count;
                }
            } else {
                if (!favoriteMode) {
                    int spacing = (int) (35.0f * magnification);
                    // Starting offset for this layout. It is independent of bitmapHeight.
                    top = (int) (rootActivity.getTouchX() * 1.25) + spacing;
                    if (RootActivityImpl.appSettings.isFavoriteListEnabled()) {
                        FavoriteLayout favoriteLayout = new FavoriteLayout(getActivity());
                        favoriteLayout.load(rootActivity, true);
                        favoriteLayout.setOnFavoriteChangeFrameCallbackListener(this);

                        FrameLayout.LayoutParams layoutParams7;
                        if (screenWidth >= 1440 && screenWidth <= 1600) {
                            layoutParams7 = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 70);
                        } else if (screenWidth == 1080) {
                            layoutParams7 = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 50);
                        } else {
                            layoutParams7 = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 100);
                        }
                        // The favourite layout always starts at 1.27 times the width, whatever the
                        // width group.
                        layoutParams7.topMargin = (int) (rootActivity.getTouchX() * 1.27);
                        favoriteLayout.setLayoutParams(layoutParams7);
                        memberFrame.addView(favoriteLayout);
                        top += favoriteLayout.contentHeight + spacing;
                        if (RootActivityImpl.favoriteData.getShopIds() != null && RootActivityImpl.favoriteData.getShopIds().size() != 0) {
                            favoriteShopIds.addAll(RootActivityImpl.favoriteData.getShopIds());
                        }
                    }
                } else {
                    ImageView favTitleImage = new ImageView(getActivity());
                    String favoTitle = "install_attribute_favtitle.png";
                    ImageFilePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getImagePath() + "install/" + favoTitle;
                    Bitmap bitmap2 = BitmapFactory.decodeFile(new File(ImageFilePath).getAbsolutePath());
                    favTitleImage.setImageBitmap(accelX != 1.0f
                            ? CommonUtils.scaleBitmap(bitmap2, bitmap2.getWidth() * accelX, bitmap2.getHeight() * accelX) : bitmap2);
                    FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    titleParams.gravity = Gravity.TOP | Gravity.LEFT;
                    titleParams.topMargin = (int) (rootActivity.getTouchX() * 1.25);
                    int bottomMargin = titleParams.bottomMargin = (int) (20.0f * magnification);
                    favTitleImage.setLayoutParams(titleParams);
                    memberFrame.addView(favTitleImage);

                    //*** お気に入りマーク　ＩＭＧ
                    ImageView settingImage = new ImageView(getActivity());
                    String multiTitle = "multi_setting.png";
                    ImageFilePath = SessionPrefs.getInstance(rootActivity).getImagePath() + "multi/" + multiTitle;
                    Bitmap bitmap10 = BitmapFactory.decodeFile(new File(ImageFilePath).getAbsolutePath());
                    if (accelX != 1.0f) {
                        bitmap10 = CommonUtils.scaleBitmap(bitmap10, bitmap10.getWidth() * accelX, bitmap10.getHeight() * accelX);
                    }
                    // Here the stored height is multiplied by getAccelX() again after the bitmap
                    // was scaled by accelX, unlike the other branch.
                    settingImageHeight = (int) (bitmap10.getHeight() * rootActivity.getAccelX());
                    settingImage.setImageBitmap(bitmap10);
                    FrameLayout.LayoutParams settingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    settingParams.gravity = Gravity.TOP | Gravity.LEFT;
                    settingParams.topMargin = (int) (rootActivity.getTouchX() * 1.4);
                    settingParams.bottomMargin = bottomMargin;
                    settingImage.setLayoutParams(settingParams);
                    memberFrame.addView(settingImage);
                    settingImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 各店舗サービスカテゴリ一覧画面への移動
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("memberToShop", true);
                            rootActivity.openMoveUrl(tag, "move_category", bundle);
                        }
                    });

                    String currentFavoriteShop = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getFavoriteShops(rootActivity.appId);
                    List<String> fixedSize = Arrays.asList(currentFavoriteShop.split(","));
                    ArrayList<String> list2 = new ArrayList<>(fixedSize);
                    if (currentFavoriteShop != null && !currentFavoriteShop.equals("")) {
                        for (int initialCount = 0; initialCount < list2.size(); initialCount++) {
                            favoriteShopIds.add(Integer.valueOf(Integer.parseInt(list2.get(initialCount))));
                        }
                    }

                    ArrayList<ShopListData> localList = RootActivityImpl.managerBy.getShops();
                    TableLayout cellTable = new TableLayout(getActivity());

                    int count = 0;
                    for (int index = 0; index < localList.size(); index++) {
                        if (favoriteShopIds != null && favoriteShopIds.contains(localList.get(index).getId())) {
                            cellTable.addView(new CellView(getActivity()).buildRow(index), createTableParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                            ++count;
                        }
                    }

                    FrameLayout.LayoutParams layoutParams70 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams70.gravity = Gravity.TOP;
                    layoutParams70.topMargin = (int) (rootActivity.getTouchX() * 1.54);
                    cellTable.setLayoutParams(layoutParams70);
                    memberFrame.addView(cellTable);

                    // *****************************************************************
                    //  Cell
                    // *****************************************************************
                    String cellTitle = "setting_table_history_cell.png";
                    String ImageTF2 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getCommonImagePath() + "setting/" + cellTitle;
                    Bitmap b2 = BitmapFactory.decodeFile(new File(ImageTF2).getAbsolutePath());
                    int cellHeight2 = (rootActivity.getAccelX() != 1.0f
                            ? CommonUtils.scaleBitmap(b2, rootActivity.getTouchX(), b2.getHeight() * rootActivity.getAccelX())
                            : b2).getHeight();
                    // The button offset is 1.55 times the width plus one cell height per listed
                    // shop, for example 720 * 1.55 + 100 * 2 = 1316 at a width of 720 with two 100
                    // px rows.
                    top = (int) (rootActivity.getTouchX() * 1.55 + cellHeight2 * count);
                }
            }

            //*******************************************************************************************
            // 登録　ボタン
            //*******************************************************************************************
            ImageButton registButton = new ImageButton(this.getActivity());
            registButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageFileName = "btn_start.png";
            ImageFilePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getCommonImagePath() + "install/" + ImageFileName;
            Bitmap buttonBitmap = BitmapFactory.decodeFile(new File(ImageFilePath).getAbsolutePath());
            registButton.setImageBitmap(accelX != 1.0f
                    ? CommonUtils.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * accelX, buttonBitmap.getHeight() * accelX) : buttonBitmap);
            // ボタンの背景
            if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                registButton.setBackgroundDrawable(null);
            } else {
                registButton.setBackground(null);
            }

            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.leftMargin = 0;
            // Gap above the button: 70 units by default, 130 at a width of 1080 and 200 at widths
            // from 1440 to 1600, all scaled by getAccelX().
            layoutParams.topMargin = (int) (rootActivity.getAccelX() * 70 + top);
            if (screenWidth == 1080) {
                layoutParams.topMargin = (int) (top + rootActivity.getAccelX() * 130);
            } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                layoutParams.topMargin = (int) (top + rootActivity.getAccelX() * 200);
            }
            layoutParams.bottomMargin = (int) (magnification * 20);

            registButton.setLayoutParams(layoutParams);
            memberFrame.addView(registButton);
            // *************************************************************************************************
            //   登録　ボタン クリック時の処理
            // *************************************************************************************************
            registButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Completeness checks run only when attributes are required. checkRequired
                    // adds a check that items were selected, and either failure posts ATTR_ALERT
                    // without registering.
                    if (attrRequired) {
                        if (!isFormComplete()) {
                            postMessageWithData(tag, "ATTR_ALERT", null);
                            return;
                        }

                        if (checkRequired && !hasSelectedItems()) {
                            postMessageWithData(tag, "ATTR_ALERT", null);
                            return;
                        }
                    }

                    // 二重登録を防ぐ
                    if (registering) {
                        return;
                    }

                    registering = true;
                    Bundle bundle = new Bundle();
                    // A non-empty member id means an existing member editing their data. The flag
                    // is passed as ATTR_REGIST.
                    boolean isEdit = RootActivityImpl.userInfo.getMemberId() != null && !RootActivityImpl.userInfo.getMemberId().equals("");
                    bundle.putBoolean("ATTR_REGIST", isEdit);
                    postMessageWithData(tag, "member_regist", bundle);
                }
            });
        } catch (Exception e) {
        }
    }

}
