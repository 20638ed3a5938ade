package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.DialogSpinner;
import jp.gartador.bacchus.common.custom_layout.FavoriteLayout;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * 属性フラグメント
 */

public class MemberAttributeFragment extends AbstractCommonFragment implements TextWatcher, Runnable, FavoriteLayout.FavoriteListener {
    /**
     * Created only on the work branch of an attribute builder, taken when
     * rootActivity.downloadInProgress is true and languageCode is "ja". On every other path the
     * age row is built instead and this stays null, which onDestroy checks before releasing it.
     */
    DialogSpinner workDialog; // 職業Dialog 日本語のみ
    /**
     * Shows the value chosen for the first app-defined property. Each builder fills it from
     * userInfo.getAttr1(), and some then replace that with a stored preference. isFormComplete
     * treats empty text here as an unfinished form whenever the view exists.
     */
    TextView categoryText; // ショップ別カテゴリ
    DialogSpinner categoryDialog; // ショップ別カテゴリDialog
    /**
     * Shows the value chosen for the second app-defined property, whose label comes from
     * getUsersPropertyParam2Name(). isFormComplete treats empty text here as an unfinished form
     * whenever the view exists.
     */
    TextView hobbyText; // ショップ別ジャンル
    DialogSpinner hobbySpinner; // ショップ別ジャンルDialog
    /**
     * Set from Build.MODEL in onCreate on a fresh create. Only the birthday builder reads it, to
     * move the birthday row from 0.55 to 0.56 of getTouchX() for one model string.
     */
    String deviceModel;
    int settingTextSize;
    /**
     * Written by the builders that show the saved-shop table, before any rows are built.
     * CellView.buildRow uses it as the height of every shop row and as the top margin of the
     * divider under the text, so rows built before it is set would have zero height.
     */
    int settingImageHeight; // 設定ボタンの高さ
    /**
     * The install screen's bottom button. It is made unclickable on its first tap, and onDestroy
     * clears its image and background.
     */
    ImageButton closeButton;
    float screenDensity;
    int screenDensityDpi;
    /**
     * Raw widthPixels from the display metrics, set in onCreate. Builders compare it with fixed
     * pixel bands (1440 to 1600, exactly 1080, 720, 768 or 800) to add extra offsets. Any width
     * outside those bands gets the default numbers, for example no extra gap for 900.
     */
    int screenWidth; // スクリーンの幅
    /**
     * Root view inflated from fragment_member. onCreateView uses its null state to tell a first
     * inflation from a view recreation, and every builder looks up scrollView1 and member_frame
     * inside it, so it must be set before a builder runs.
     */
    RelativeLayout rootLayout;
    /**
     * Cast from getActivity() in onCreate and again at the start of each builder. onDestroy sets
     * it to null, and the delayed main-thread callbacks return early on null, so no build runs
     * after the fragment is destroyed.
     */
    RootActivityImpl rootActivity;
    Resources resources;
    /**
     * Height of the scaled card image in the card-number layout. Every attribute row built after
     * the card adds it to its top margin so the rows sit below the card. It stays 0 until that
     * builder runs.
     */
    int cardImageHeight;
    /**
     * Found by id inside the member frame by the install screen and limited to 6 characters. Its
     * text is posted under the TRANSFER key.
     */
    EditText transferCodeInput;
    /**
     * Created by the install screen with a 7-character limit. Its text is posted under the INVITE
     * key.
     */
    EditText inviteCodeInput;
    int displayWidth;
    /**
     * The only card-number field when useFourCardNumbers is false. It accepts up to 10 digits and
     * writes each change to the getCardNumber preference.
     */
    EditText cardNumber1Field;
    /**
     * cardNumber2Field to cardNumber5Field are the four stacked rows used when useFourCardNumbers
     * is true, each limited to 15 digits. They are mirrored to the getCardNumber, getCardNumber2,
     * getCardNumber3 and getCardNumber4 preferences in that order.
     */
    EditText cardNumber2Field;
    EditText cardNumber3Field;
    EditText cardNumber4Field;
    EditText cardNumber5Field;
    /**
     * In the birthday layout it shows the arrow image beside the birthday text. The confirm
     * dialog's Yes button hides it once a birthday has been chosen.
     */
    ImageView attributeImage; // 属性イメージ
    /**
     * Shows the chosen gender. isFormComplete fails while this view exists and its text is empty;
     * hint text does not count as a value.
     */
    TextView genderText; // 性別
    DialogSpinner genderDialog; // 性別Dialog
    /**
     * Built only on the age branch of a builder. When the work row is built instead, this field
     * keeps whatever it held before, which on a first build is null, so isFormComplete then skips
     * the age check.
     */
    TextView ageText; // 年齢
    TextView workText; // 職業 日本語のみ
    DialogSpinner ageDialog; // 年齢Dialog
    private final int noValueCode = -1;
    private final int noIndexCode = -1;

    /**
     * Read from appSettings in onCreate. Both paths of onCreateView use it to give the root layout
     * a white background when true and a red one when false.
     */
    boolean memberEnabled = false;

    boolean attrRequired = false; // trueなら必須属性をチェック

    /**
     * Gates the birthday date picker callback. The birthday builder sets it to true. Where the
     * picker has the custom No button, that button sets it to false, so the next onDateSet call
     * only sets it back to true and shows no confirmation.
     */
    boolean birthEnabled = false;

    /**
     * Each pending flag below is set to true by its TextView's click handler just before the
     * hidden spinner is triggered. The first selection callback clears it, so selection events
     * that were not started by a tap are ignored, and one tap applies at most one choice.
     */
    boolean genderPending = false; // 性別選択可能
    boolean agePending = false; // 年齢選択可能
    boolean workPending = false; // 職業選択可能
    boolean categoryPending = false; // ショップ別カテゴリ選択可能
    boolean hobbySelecting = false; // ショップ別ジャンル選択可能

    /**
     * Zero-padded parts of the last date picked in the birthday picker: the year to 4 digits, the
     * month to 2 digits from 01 to 12, and the day to 2 digits. They are joined with slashes when
     * saved to userInfo.
     */
    String birthYear = "";
    String birthMonth = "";
    String birthDay = "";
    /**
     * The birthday confirmation dialog. While it is non-null, onDateSet ignores new picks. The No
     * button sets it back to null so another date can be confirmed. The Yes button leaves it set,
     * so a birthday can be confirmed only once per screen.
     */
    AlertDialog alertDialog = null;
    int cardOffset = 0;
    /**
     * Vertical step between the four card-number rows, set to 0.135 of getTouchX(). For a
     * getTouchX() of 720 that is 97 pixels, so the rows start 97 pixels apart.
     */
    int rowSpacing = 0;

    /**
     * Filled from stored comma-separated ids and from favoriteShopData when a builder adds a
     * FavoriteLayout, and edited by onFavoriteChanged. hasSelectedItems reads it, and the
     * saved-shop table shows each shop whose id it contains.
     */
    ArrayList<Integer> selectedIds = new ArrayList<>(); // 選択済みカテゴリID
    /**
     * Ids that favoriteShopData listed but that were unfavorited on this screen, each held at most
     * once. Favoriting the shop again removes it. In this class only onFavoriteChanged and
     * onDestroy use it.
     */
    ArrayList<Integer> pendingIds = new ArrayList<>();

    boolean checkRequired = false; // trueならカテゴリ選択を必須にする
    /**
     * Taken from the MEMBER_ID argument in onCreate. run() builds the install screen for 0 or 2,
     * an attribute form for 3, and the member card for any other value. onResume also picks the
     * header icons by whether it equals 1.
     */
    int screenMode = 0;
    /**
     * Copied from rootActivity in onCreate. run() compares it with "3" to choose the birthday
     * layout.
     */
    String appId;
    /**
     * Mirrors isFavoriteShopCategoryEnabled(). run() and the card-number builder both set it. The
     * rebuild path in onCreateView reads it to choose the favorite-category builder, so that path
     * uses the value from the last build.
     */
    boolean favoriteMode = false;
    private boolean registering = false; // 登録処理の二重実行防止

    /**
     * Language stored in SessionPrefs for this appId and read on every onCreate. Together with
     * rootActivity.downloadInProgress, the value "ja" makes the builders show the work row instead
     * of the age row.
     */
    String languageCode = "";
    String displayText = "";
    String dialogTitle = "";

    /**
     * Empty public constructor, which the platform needs to recreate fragments. All setup happens
     * in onCreate and onCreateView.
     */
    public MemberAttributeFragment() {
    }

    /**
     * Returns table layout params that fill the parent in both directions. Each saved-shop row is
     * added to its TableLayout with these.
     */
    private TableLayout.LayoutParams createTableParams(int width, int height) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * カテゴリが選択されているか
     */
    private boolean hasSelectedItems() {
        // True only when the list exists and holds at least one id. The start buttons call this
        // when checkRequired asks for a favorite shop. After onDestroy the list is null, and this
        // returns false rather than throwing.
        ArrayList<Integer> list = selectedIds;
        return list != null && list.size() != 0;
    }

    /**
     * 属性入力画面を構築する
     */
    private void buildFavoriteAttributeViews() {
        // All building runs inside one try block whose catch does nothing. A missing image file, a
        // null userInfo value or a malformed stored id stops the build partway and leaves the
        // views added so far on screen.
        try {
            // Read again on each build, because onDestroy clears both fields and a rebuild can run
            // after a new onCreate.
            rootActivity = (RootActivityImpl) this.getActivity();
            resources = getActivity().getResources();
            
            String path, fname;
            Bitmap attributeTitlePhoto, attributeListPhoto;

            // FrameLayとScrollViewを取得
            ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            // Every view below is placed in this FrameLayout by gravity and top margin. The order
            // in which views are added only decides which one draws on top when they overlap.
            FrameLayout memberFrame = (FrameLayout) scrollView.findViewById(R.id.member_frame);

            // 属性ページの背景色を設定
            memberFrame.setBackgroundColor(Color.rgb(241,240,235));
            /////////////////////////////////////////////////////////////////
            // 属性タイトルイメージを設定
            /////////////////////////////////////////////////////////////////
            path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon();
            // Image paths are file names appended to the getUrlCommon() folder. If a file is
            // missing, decodeFile returns null and the next getWidth() call throws into the catch.
            fname = "install/install_attribute_title.png";
            attributeTitlePhoto = BitmapFactory.decodeFile(new File(path + fname).getAbsolutePath());
            
            // 属性タイトルイメージを画面幅に合わせて拡縮
            float fitRatio = rootActivity.getTouchX() / attributeTitlePhoto.getWidth();
            if (fitRatio != 1) {
                // 画像の幅を変更
                attributeTitlePhoto = CommonUtils.scaleBitmap(attributeTitlePhoto, attributeTitlePhoto.getWidth() * fitRatio, attributeTitlePhoto.getHeight() * fitRatio);
            }
            // Combines the platform scaling ratio from CommonUtils with fitRatio. It sizes the
            // shared bottom margin and the divider height further down.
            float attributeTitleRatio = CommonUtils.getScalingRatio(getActivity()) * fitRatio; // 属性タイトル画像の拡大率
            
            // 属性タイトルイメージを作成
            ImageView attributeTitle = new ImageView(getActivity());
            attributeTitle.setImageBitmap(attributeTitlePhoto);

            // attributeTitleレイアウトパラメータづくり
            FrameLayout.LayoutParams attributeTitleLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            attributeTitleLP.gravity = Gravity.TOP; //上へ

            attributeTitle.setLayoutParams(attributeTitleLP);
            memberFrame.addView(attributeTitle);
            /////////////////////////////////////////////////////////////////
            // 属性リストイメージを設定(枠線)
            /////////////////////////////////////////////////////////////////
            int margin_top = (int) (attributeTitlePhoto.getHeight() + (rootActivity.getAccelX()* 30));

            // 属性リストイメージを作成
            path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon();
            fname = "install/install_attribute_list.png";
            attributeListPhoto = BitmapFactory.decodeFile(new File(path+fname).getAbsolutePath());

            if (fitRatio != 1) {
                // 画像の幅を変更
                attributeListPhoto = CommonUtils.scaleBitmap(attributeListPhoto, attributeListPhoto.getWidth()*fitRatio, attributeListPhoto.getHeight()*fitRatio);
            }

            // 属性リストイメージを作成
            ImageView attributeList = new ImageView(getActivity());
            attributeList.setImageBitmap(attributeListPhoto);

            // attributeListレイアウトパラメータづくり
            FrameLayout.LayoutParams attributeListLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            attributeListLP.topMargin = margin_top;

            // Two width bands get extra space above the list image: 1440 to 1600 adds 70 and
            // exactly 1080 adds 50. All other widths keep the computed margin.
            if (screenWidth>=1440 && screenWidth<=1600) {
                margin_top += 70;
                attributeListLP.topMargin = margin_top;
            }
            else if ( screenWidth==1080) {
                margin_top += 50;
                attributeListLP.topMargin = margin_top;
            }

            // レイアウトパラメータ設定
            attributeList.setLayoutParams(attributeListLP);
            memberFrame.addView(attributeList);

            /////////////////////////////////////////////////////////////////
            // リスト内テキストの共通部分を設定
            /////////////////////////////////////////////////////////////////
            
            // スピナーのリストを設定する
            String title = resources.getString(R.string.dialog_attribute_title);
            
            // 性別：スピナー内容を設定
            String[] arrayGenderItems = resources.getStringArray(R.array.array_gender_attr);
            // リスト化
            final ArrayList<String> items = new ArrayList<String>();
            // Copies the resource array into the list that both the spinner and its listener
            // index, so a position always maps to the text that was shown.
            for(String item :arrayGenderItems)
                items.add(item);
            // 選択肢一覧を取得する
            genderDialog = CommonUtils.createListView(getActivity(), items);
            genderDialog.setTitle(title);
            
            //性別のイベントを追加
            AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
                // Returns at once unless a tap on genderText armed the flag, and clears the flag
                // before acting. The chosen text is shown and also stored per appId, so a rebuild
                // after onCreateView restores it.
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    
                    // スピナーが開いていない時
                    if(!genderPending) return;
                    genderPending = false;
                    String selectedItem =items.get(position);
                    genderText.setText(selectedItem);
                    
                    SessionPrefs.getInstance(rootActivity.getApplicationContext()).setGender(rootActivity.appId, selectedItem);
                    
                }
                
                public void onNothingSelected(AdapterView<?> parent) {
                
                }
            };
            // The same listener is registered through both selection hooks of the DialogSpinner,
            // and the pending flag keeps it to one action per tap.
            genderDialog.setOnItemSelectedListener(selectionListener);
            genderDialog.setOnItemSelectedEvenIfUnchangedListener(selectionListener);
            
            // hint
            String hint = resources.getString(R.string.member_attribute_hint);
            
            //性別テキストを作成
            genderText = new TextView(getActivity());
            //文字色を指定
            genderText.setTextColor(Color.rgb(61,49,28));
            genderText.setHint(hint);
            //サイズを指定
            genderText.setTextSize((rootActivity.getAccelX() * 16) / rootActivity.touchStartY);
            //右寄せ指定               上下有効
            genderText.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
            // This left padding is replaced further down by a right-only padding, after the layout
            // params are set.
            genderText.setPadding(20, 0, 0, 0);
            
            // TextViewに登録済みの値を設定
            String user_gender = RootActivityImpl.userInfo.getGender();
            if(!user_gender.isEmpty() && !user_gender.equals(""))
                genderText.setText(user_gender);
            
            // A stored preference other than the "1" marker that onCreateView writes on a first
            // inflation replaces the account value. A pick made before a rebuild therefore wins
            // over userInfo.
            String savedGender = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getGender(rootActivity.appId);
            // 設定済みの場合
            if (!savedGender.equals("1")) {
                genderText.setText(savedGender);
            }
            
            // Tapping the visible text arms the pending flag and then triggers the hidden spinner
            // with performClick, so the listener above accepts the next selection.
            genderText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    genderPending = true;
                    genderDialog.performClick();
                }
            });
            
            // genderTextのレイアウトパラメータづくり
            FrameLayout.LayoutParams genderLP = new FrameLayout.LayoutParams(
                    (int)rootActivity.getTouchX(), // 幅
                    (int)(rootActivity.getTouchX() * 0.1375)); // 高さ
            genderLP.gravity = Gravity.RIGHT; //右上へ

            // Row tops are fractions of getTouchX(), with small changes for set bands. At 720 the
            // 720–800 band applies, giving 720 × 0.347 = 249.84, which is truncated to 249.
            genderLP.topMargin = (int)(rootActivity.getTouchX() * 0.357);
            
            if(rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <=800)
                genderLP.topMargin = (int)(rootActivity.getTouchX() * 0.347);
            else if(rootActivity.getTouchX() ==1080)
                genderLP.topMargin = (int)(rootActivity.getTouchX() * 0.376);
            else if(rootActivity.getTouchX() >=1440 && rootActivity.getTouchX() <=1600)
                genderLP.topMargin = (int)(rootActivity.getTouchX() * 0.376);

            // The spinner is added to the frame but stays invisible. Users reach it only through
            // the TextView's click handler.
            genderDialog.setVisibility(View.INVISIBLE);
            memberFrame.addView(genderDialog);

            // レイアウトパラメータ設定
            genderText.setLayoutParams(genderLP);
            // A right padding of 0.046 of getTouchX() keeps the right-aligned text off the edge.
            // At 720 that is 33 pixels.
            genderText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);
            memberFrame.addView(genderText);

            /**
             * 2段目
             * 1.日本語の場合：職業
             * 2.その他：年齢
             */
            String[] arrayAgeItems ;
            final ArrayList<String> itemsAge ;
            
            // The second row shows work only when downloadInProgress is true and the stored
            // language is "ja"; otherwise it shows age. A single call never creates both
            // workDialog and ageDialog.
            if (rootActivity.downloadInProgress && languageCode.equals("ja")) {
                // 日本語の場合
                arrayAgeItems = resources.getStringArray(R.array.array_work);
                itemsAge = new ArrayList<String>();
                for(String item :arrayAgeItems)
                    itemsAge.add(item);
                //選択肢一覧を取得する
                workDialog = CommonUtils.createListView(getActivity(), itemsAge);
                workDialog.setTitle(title);
                workDialog.setCancelable(true);
                
                // Unlike the gender and age rows of this builder, the work choice is only shown in
                // workText and is not written to SessionPrefs.
                selectionListener = new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // スピナーが開いていない時
                        if(!workPending) return;
                        workPending = false;
                        
                        String selectedItem =itemsAge.get(position);
                        workText.setText(selectedItem);
                        
                        Bundle bundle = new Bundle();
                        bundle.putString("WORK", selectedItem);
                    }
                    
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
                workDialog.setOnItemSelectedListener(selectionListener);
                workDialog.setOnItemSelectedEvenIfUnchangedListener(selectionListener);
                
                workText = new TextView(getActivity());
                //文字色を指定
                workText.setTextColor(Color.rgb(61,49,28));
                workText.setHint(hint);
                //サイズを指定
                workText.setTextSize((rootActivity.getAccelX() * 16) / rootActivity.touchStartY);
                //右寄せ指定               上下有効
                workText.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
                workText.setPadding(20, 0, 0, 0);
                
                // getWork() is the only userInfo value in this builder that is null-checked before
                // use.
                String user_work = RootActivityImpl.userInfo.getWork();
                if(user_work != null && !user_work.equals(""))
                    workText.setText(user_work);
                workText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        workPending = true;
                        workDialog.performClick();
                    }
                });
                
                // workTextのレイアウトパラメータづくり
                FrameLayout.LayoutParams workLP = new FrameLayout.LayoutParams(
                        (int)rootActivity.getTouchX(), // 幅
                        (int)(rootActivity.getTouchX() * 0.1375)); // 高さ
                workLP.gravity = Gravity.RIGHT; //右上へ
                
                // The work row sits at 0.4915 of getTouchX() by default. For exactly 1080 it uses
                // 0.5165, which gives 557.
                workLP.topMargin = (int)(rootActivity.getTouchX() * 0.4915);
                
                if(rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <=800)
                    workLP.topMargin = (int)(rootActivity.getTouchX() * 0.48150);
                else if(rootActivity.getTouchX() ==1080)
                    workLP.topMargin = (int)(rootActivity.getTouchX() * 0.5165);
                else if(rootActivity.getTouchX() >=1440 && rootActivity.getTouchX() <=1600)
                    workLP.topMargin = (int)(rootActivity.getTouchX() * 0.50650);
                
                workDialog.setVisibility(View.INVISIBLE);
                
                memberFrame.addView(workDialog);
                
                // レイアウトパラメータ設定
                workText.setLayoutParams(workLP);
                workText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);
                memberFrame.addView(workText);
                
            } else {
                // Age branch: built whenever the work condition above is false, using the age
                // resource array.
                arrayAgeItems = resources.getStringArray(R.array.array_age_attr);
                itemsAge =	new ArrayList<String>();
                for(String item : arrayAgeItems)
                    itemsAge.add(item);
                //選択肢一覧を取得する
                ageDialog = CommonUtils.createListView(getActivity(), itemsAge);
                
                ageDialog.setTitle(title);
                
                selectionListener = new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // スピナーが開いていない時
                        if(!agePending) return;
                        agePending = false;
                        
                        String selectedItem =itemsAge.get(position);
                        ageText.setText(selectedItem);
                        // The age choice is stored per appId, like gender, and read back below
                        // with getAge.
                        SessionPrefs.getInstance(rootActivity.getApplicationContext()).setAge(rootActivity.appId, selectedItem);
                    }
                    
                    public void onNothingSelected(AdapterView<?> parent) {
                        
                    }
                };
                ageDialog.setOnItemSelectedListener(selectionListener);
                ageDialog.setOnItemSelectedEvenIfUnchangedListener(selectionListener);
                
                ageText = new TextView(getActivity());
                // 文字色を指定
                ageText.setTextColor(Color.rgb(61,49,28));
                ageText.setHint(hint);
                // サイズを指定
                ageText.setTextSize((rootActivity.getAccelX() * 16) / rootActivity.touchStartY);
                ageText.setTextSize((rootActivity.getAccelX() * 16) / rootActivity.touchStartY);
                
                // 右寄せ指定              上下有効
                ageText.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
                ageText.setPadding(20, 0, 0, 0);
                
                // TextViewに登録済みの値を設定
                String user_age = RootActivityImpl.userInfo.getAge();
                if(!user_age.isEmpty() && !user_age.equals(""))
                    ageText.setText(user_age);
                
                // As with gender, any stored age other than the "1" marker replaces the userInfo
                // value.
                String user_age_setting = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getAge(rootActivity.appId);
                // 設定済みの場合
                if (!user_age_setting.equals("1")) {
                    ageText.setText(user_age_setting);
                }
                
                ageText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        agePending = true;
                        ageDialog.performClick();
                    }
                });
                
                // ageTextのレイアウトパラメータづくり
                FrameLayout.LayoutParams ageLP = new FrameLayout.LayoutParams(
                        (int)rootActivity.getTouchX(), // 幅
                        (int)(rootActivity.getTouchX() * 0.1375)); // 高さ
                ageLP.gravity = Gravity.RIGHT; //右上へ
                ageLP.topMargin = (int)(rootActivity.getTouchX() * 0.4915);
                
                if(rootActivity.getTouchX()>=720 && rootActivity.getTouchX()<=800)
                    ageLP.topMargin = (int)(rootActivity.getTouchX() * 0.4815);
                else if(rootActivity.getTouchX()==1080)
                    ageLP.topMargin = (int)(rootActivity.getTouchX() * 0.5165);
                else if(rootActivity.getTouchX()>=1440 && rootActivity.getTouchX()<=1600)
                    ageLP.topMargin = (int)(rootActivity.getTouchX() * 0.5065);

                ageDialog.setVisibility(View.INVISIBLE);
                memberFrame.addView(ageDialog);

                // レイアウトパラメータ設定
                ageText.setLayoutParams(ageLP);
                ageText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);
                memberFrame.addView(ageText);
            }
            
            ////////////////////////////////////////////////////////////////
            // カテゴリテキストを作成
            ////////////////////////////////////////////////////////////////
            
            TextView categoryTitle = new TextView(getActivity());
            // 文字色を指定
            categoryTitle.setTextColor(Color.rgb(187,187,187));
            categoryTitle.setGravity(Gravity.CENTER_VERTICAL);
            // Labels use COMPLEX_UNIT_DIP with 16 divided by touchStartY, while the value rows use
            // the getAccelX() formula in the default unit.
            categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.0f/rootActivity.touchStartY);
            categoryTitle.setLines(2);
            // Label text is the name that the app settings give to property 1, shown on at most
            // two lines.
            categoryTitle.setText(RootActivityImpl.appSettings.getUsersPropertyParam1Name());

            // categoryTitleのレイアウトパラメータづくり
            FrameLayout.LayoutParams cateTitleLP = new FrameLayout.LayoutParams(
                    (int)(rootActivity.getTouchX() * 0.2303), // 幅
                    (int)(rootActivity.getTouchX() * 0.1375)); // 高さ
            cateTitleLP.gravity = Gravity.LEFT; //左に
            cateTitleLP.leftMargin = (int)(rootActivity.getTouchX() * 0.046);

            cateTitleLP.topMargin = (int)(rootActivity.getTouchX() * 0.6250);
            if(rootActivity.getTouchX()>=720 && rootActivity.getTouchX()<=800)
                cateTitleLP.topMargin = (int)(rootActivity.getTouchX() * 0.6100);
            else if(rootActivity.getTouchX()==1080)
                cateTitleLP.topMargin = (int)(rootActivity.getTouchX() * 0.645);
            else if(rootActivity.getTouchX()>=1440 && rootActivity.getTouchX()<=1600)
                cateTitleLP.topMargin = (int)(rootActivity.getTouchX() * 0.6350);

            categoryTitle.setLayoutParams(cateTitleLP);
            memberFrame.addView(categoryTitle);
            
            // スピナーの一覧を取得する
            if (RootActivityImpl.appSettings.getUsersPropertyParam1Values() != null)
                categoryDialog = CommonUtils.createListView(getActivity(), RootActivityImpl.appSettings.getUsersPropertyParam1Values());
            else
                categoryDialog = CommonUtils.createListView(getActivity(), new ArrayList<String>());
            categoryDialog.setTitle(title);
            
            selectionListener = new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // スピナーが開いていない時
                    if(!categoryPending) return;
                    categoryPending = false;
                    
                    // Looks the choice up by position in the settings list the spinner was built
                    // from. It stores it under the work preference key, which getWork reads back
                    // just below, so the value survives a rebuild.
                    String selectedItem = RootActivityImpl.appSettings.getUsersPropertyParam1Values().get(position);
                    categoryText.setText(selectedItem);
                    SessionPrefs.getInstance(rootActivity.getApplicationContext()).setWork(rootActivity.appId, selectedItem);
                }
                
                public void onNothingSelected(AdapterView<?> parent) {
                    
                }
            };
            categoryDialog.setOnItemSelectedListener(selectionListener);
            categoryDialog.setOnItemSelectedEvenIfUnchangedListener(selectionListener);
            
            categoryText = new TextView(getActivity());
            // 文字色を指定
            categoryText.setTextColor(Color.rgb(61,49,28));
            categoryText.setHint(hint);
            // サイズを指定
            categoryText.setTextSize((rootActivity.getAccelX() * 16) / rootActivity.touchStartY);
            // 右寄せ指定              上下有効
            categoryText.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
            categoryText.setPadding(20, 0, 0, 0);
            
            // TextViewに登録済みの値を設定
            String user_category = RootActivityImpl.userInfo.getAttr1();
            if(!user_category.isEmpty() && !user_category.equals(""))
                categoryText.setText(user_category);
            
            // Read with getWork to match the key that the category listener writes in this
            // builder.
            String user_category_setting = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getWork(rootActivity.appId);

            // 設定済みの場合
            if (!user_category_setting.equals("1")) {
                categoryText.setText(user_category_setting);
            }
            
            categoryText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    categoryPending = true;
                    categoryDialog.performClick();
                }
            });
            
            // categoryTextのレイアウトパラメータづくり
            FrameLayout.LayoutParams categoryLP = new FrameLayout.LayoutParams(
                    (int)rootActivity.getTouchX(), // 幅
                    (int)(rootActivity.getTouchX() * 0.1375)); // 高さ
            categoryLP.gravity = Gravity.RIGHT; //右上へ

            // The category row defaults to 0.625 of getTouchX(); at 720 the 720–800 band gives
            // 0.61, which is 439.
            categoryLP.topMargin = (int)(rootActivity.getTouchX() * 0.625);
            
            if(rootActivity.getTouchX()>=720 && rootActivity.getTouchX()<=800)
                categoryLP.topMargin = (int)(rootActivity.getTouchX() * 0.61);
            else if(rootActivity.getTouchX()==1080)
                categoryLP.topMargin = (int)(rootActivity.getTouchX() * 0.645);
            else if(rootActivity.getTouchX()>=1440 && rootActivity.getTouchX()<=1600)
                categoryLP.topMargin = (int)(rootActivity.getTouchX() * 0.6350);

            categoryDialog.setVisibility(View.INVISIBLE);
            memberFrame.addView(categoryDialog);

            // レイアウトパラメータ設定
            categoryText.setLayoutParams(categoryLP);
            categoryText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);
            memberFrame.addView(categoryText);
            
            ////////////////////////////////////////////////////////////////
            // ジャンルテキストを作成
            ////////////////////////////////////////////////////////////////
            
            TextView hobbyTitle = new TextView(getActivity());
            
            // 文字色を指定
            hobbyTitle.setTextColor(Color.rgb(187, 187, 187));
            hobbyTitle.setGravity(Gravity.CENTER_VERTICAL);
            hobbyTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.0f/ rootActivity.touchStartY);
            hobbyTitle.setLines(2);
            
            // The property 2 label may use two lines and is cut off with an ellipsis at the end if
            // it is longer.
            hobbyTitle.setText(RootActivityImpl.appSettings.getUsersPropertyParam2Name());
            hobbyTitle.setEllipsize(TextUtils.TruncateAt.END);
            
            // hobbyTitleのレイアウトパラメータづくり
            FrameLayout.LayoutParams hobbyTitleLP = new FrameLayout.LayoutParams(
                    (int)(rootActivity.getTouchX() * 0.2303), // 幅
                    (int)(rootActivity.getTouchX() * 0.1375)); // 高さ
            hobbyTitleLP.gravity = Gravity.LEFT; //左に
            hobbyTitleLP.leftMargin = (int)(rootActivity.getTouchX() * 0.046);

            hobbyTitleLP.topMargin = (int)(rootActivity.getTouchX() * 0.7685);
            
            if(rootActivity.getTouchX()>=720 && rootActivity.getTouchX()<=800)
                hobbyTitleLP.topMargin = (int)(rootActivity.getTouchX() * 0.7485);
            else if(rootActivity.getTouchX()==1080)
                hobbyTitleLP.topMargin = (int)(rootActivity.getTouchX() * 0.7835);
            else if(rootActivity.getTouchX()>=1440 && rootActivity.getTouchX()<=1600)
                hobbyTitleLP.topMargin = (int)(rootActivity.getTouchX() * 0.7735);
            
            // レイアウトパラメータ設定
            hobbyTitle.setLayoutParams(hobbyTitleLP);
            memberFrame.addView(hobbyTitle);

            if (RootActivityImpl.appSettings.getUsersPropertyParam2Values() != null)
                hobbySpinner = CommonUtils.createListView(getActivity(),RootActivityImpl.appSettings.getUsersPropertyParam2Values());
            else
                hobbySpinner = CommonUtils.createListView(getActivity(), new ArrayList<String>());
            hobbySpinner.setTitle(title);
            
            selectionListener = new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    
                    //スピナーが開いていない時
                    if(!hobbySelecting) return;
                    hobbySelecting = false;
                    
                    // Looks the choice up in the property 2 list and stores it under the address
                    // key, which getAddress reads back below.
                    String selectedItem = RootActivityImpl.appSettings.getUsersPropertyParam2Values().get(position);
                    hobbyText.setText(selectedItem);
                    
                    SessionPrefs.getInstance(rootActivity.getApplicationContext()).setAddress(rootActivity.appId, selectedItem);
                    
                }
                
                public void onNothingSelected(AdapterView<?> parent) {
                    
                }
            };
            hobbySpinner.setOnItemSelectedListener(selectionListener);
            hobbySpinner.setOnItemSelectedEvenIfUnchangedListener(selectionListener);
            
            hobbyText = new TextView(getActivity());
            
            // 文字色を指定
            hobbyText.setTextColor(Color.rgb(61, 49, 28));
            hobbyText.setHint(hint);
            // サイズを指定
            hobbyText.setTextSize((rootActivity.getAccelX() * 16) / rootActivity.touchStartY);
            // 右寄せ指定              上下有効
            hobbyText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            hobbyText.setPadding(20, 0, 0, 5);
            // TextViewに登録済みの値を設定
            
            String user_address = RootActivityImpl.userInfo.getAddress();
            if (!user_address.isEmpty() && !user_address.equals("")) {
                hobbyText.setText(user_address);
            }
            // Any stored value other than the "1" marker replaces the userInfo address shown in
            // the hobby row.
            String user_address_setting = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getAddress(rootActivity.appId);
            // 設定済みの場合
            if (!user_address_setting.equals("1")) {
                hobbyText.setText(user_address_setting);
            }
            hobbyText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hobbySelecting = true;
                    hobbySpinner.performClick();
                }
            });
            
            // hobbyTextのレイアウトパラメータづくり
            FrameLayout.LayoutParams hobbyLayoutParam = new FrameLayout.LayoutParams(
                    (int)(rootActivity.getTouchX() * 0.547), // 幅
                    (int)(rootActivity.getTouchX() * 0.1375)); // 高さ
            hobbyLayoutParam.gravity = Gravity.RIGHT; // 右上へ
            hobbyLayoutParam.rightMargin = (int)(rootActivity.getTouchX() * 0.046);
            
            hobbyLayoutParam.topMargin = (int)(rootActivity.getTouchX() * 0.7685);
            if(rootActivity.getTouchX()>=720 && rootActivity.getTouchX()<=800)
                hobbyLayoutParam.topMargin = (int)(rootActivity.getTouchX() * 0.7485);
            else if(rootActivity.getTouchX()==1080)
                hobbyLayoutParam.topMargin = (int)(rootActivity.getTouchX() * 0.7835);
            else if(rootActivity.getTouchX()>=1440 && rootActivity.getTouchX()<=1600)
                hobbyLayoutParam.topMargin = (int)(rootActivity.getTouchX() * 0.7735);
            
            // レイアウトパラメータ設定
            hobbySpinner.setVisibility(View.INVISIBLE);
            memberFrame.addView(hobbySpinner);
            hobbyText.setLayoutParams(hobbyLayoutParam);

            // ジャンル欄は右マージンを持つため、右パディングはカテゴリ欄に設定される
            categoryText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);

            memberFrame.addView(hobbyText);
            
            /////////////////////////////////////////////////////////////////
            // お気に入りタイトルイメージを設定
            /////////////////////////////////////////////////////////////////
            ImageView favoriteTitle = new ImageView(getActivity());
            path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon();
            fname = "install/install_attribute_favtitle.png";
            // The favorites title is scaled inline with fitRatio and placed at the top left, below
            // the attribute list.
            Bitmap favoriteTitlePhoto = BitmapFactory.decodeFile(new File(path + fname).getAbsolutePath());
            favoriteTitle.setImageBitmap(fitRatio != 1 ? CommonUtils.scaleBitmap(favoriteTitlePhoto, favoriteTitlePhoto.getWidth() * fitRatio, favoriteTitlePhoto.getHeight() * fitRatio) : favoriteTitlePhoto);
            FrameLayout.LayoutParams favoriteTitleLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            favoriteTitleLP.gravity = Gravity.TOP | Gravity.LEFT; // 左上へ
            // From here on the tops are plain fractions of getTouchX(): title 0.98, settings icon
            // 1.13, divider 1.2684 and table 1.27. At 720 these are 705, 813, 913 and 914.
            favoriteTitleLP.topMargin = (int)(rootActivity.getTouchX() * 0.98);
            // One bottom margin, 20 × attributeTitleRatio, is shared by the favorites title, the
            // settings icon and the start button.
            int bottomMargin = (int)(20 * attributeTitleRatio);
            favoriteTitleLP.bottomMargin = bottomMargin;
            favoriteTitle.setLayoutParams(favoriteTitleLP);
            memberFrame.addView(favoriteTitle);
            
            /////////////////////////////////////////////////////////////////
            // お気に入り設定ボタンを設定
            /////////////////////////////////////////////////////////////////
            ImageView settingImage = new ImageView(getActivity());
            path = SessionPrefs.getInstance(rootActivity).getUrlCommon();
            fname = "multi/multi_setting.png";
            Bitmap settingPhoto = BitmapFactory.decodeFile(new File(path + fname).getAbsolutePath());
            if (fitRatio != 1) {
                // 画像の幅を変更
                settingPhoto = CommonUtils.scaleBitmap(settingPhoto, settingPhoto.getWidth() * fitRatio, settingPhoto.getHeight() * fitRatio);
            }
            // Stored as the scaled icon height times getAccelX(). CellView uses it as the row
            // height of the saved-shop table.
            settingImageHeight = (int)(settingPhoto.getHeight() * rootActivity.getAccelX());
            settingImage.setImageBitmap(settingPhoto);
            FrameLayout.LayoutParams settingLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            settingLP.gravity = Gravity.TOP | Gravity.LEFT; // 左上へ
            settingLP.topMargin = (int)(rootActivity.getTouchX() * 1.13);
            settingLP.bottomMargin = bottomMargin;
            settingImage.setLayoutParams(settingLP);
            memberFrame.addView(settingImage);
            
            // 区切り線を設定
            path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon();
            fname = "common/common_line.png";
            Bitmap linePhoto = BitmapFactory.decodeFile(new File(path + fname).getAbsolutePath());
            // The divider is stretched to the full getTouchX() width, with its height multiplied
            // by getAccelX(). When getAccelX() is 1 the decoded image is used as it is.
            Bitmap scaledLine = rootActivity.getAccelX() != 1 ? CommonUtils.scaleBitmap(linePhoto, rootActivity.getTouchX(), linePhoto.getHeight() * rootActivity.getAccelX()) : linePhoto;
            ImageView lineImage = new ImageView(getActivity());
            lineImage.setImageBitmap(scaledLine);
            lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams lineLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int)(3 * attributeTitleRatio));
            lineLP.gravity = Gravity.TOP | Gravity.LEFT; // 左上へ
            lineLP.topMargin = (int)(rootActivity.getTouchX() * 1.2684);
            lineImage.setLayoutParams(lineLP);
            memberFrame.addView(lineImage);
            
            // カテゴリ設定画面へ移動
            settingImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("memberToShop", true);
                    rootActivity.logEvent(tag, "move_category", bundle);
                }
            });
            
            // 保存済みのカテゴリIDを読み込む(カンマ区切り)
            String categoryIds = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
            List<String> idList = Arrays.asList(categoryIds.split(","));
            List<String> idItems = new ArrayList<String>(idList);
            if (categoryIds != null && !categoryIds.equals("")) {
                for (int index = 0; index < idItems.size(); index++) {
                    selectedIds.add(Integer.valueOf(Integer.parseInt(idItems.get(index))));
                }
            }
            rootActivity.footerFragment.selectAll();
            
            TableLayout tableLayout = new TableLayout(getActivity());
            FrameLayout.LayoutParams tableLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            tableLP.gravity = Gravity.TOP;
            // The table is placed at 1.27 of getTouchX(), just below the divider.
            tableLP.topMargin = (int)(rootActivity.getTouchX() * 1.27);
            tableLayout.setLayoutParams(tableLP);
            memberFrame.addView(tableLayout);
            
            path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon();
            fname = "setting/setting_table_history_cell.png";
            Bitmap cellBMap = BitmapFactory.decodeFile(new File(path+fname).getAbsolutePath());

            // 背景イメージを画面幅に合わせて拡縮
            int historyHeight = (rootActivity.getAccelX() != 1 ? CommonUtils.scaleBitmap(cellBMap, rootActivity.getTouchX(),
                    cellBMap.getHeight() * rootActivity.getAccelX()) : cellBMap).getHeight();
            
            int mainTop = (int)(rootActivity.getTouchX() * 1.275 + historyHeight * 0);
            
            /////////////////////////////////////////////////////////////////
            // 開始ボタンを作成
            /////////////////////////////////////////////////////////////////
            ImageButton startButton = new ImageButton(getActivity()); //開始ボタン
            startButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon();
            fname = "install/btn_start.png";
            Bitmap startBitmap = BitmapFactory.decodeFile(new File(path+fname).getAbsolutePath());
            startButton.setImageBitmap(fitRatio != 1 ? CommonUtils.scaleBitmap(startBitmap, startBitmap.getWidth() * fitRatio, startBitmap.getHeight() * fitRatio) : startBitmap);
            
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
            // Clearing the background removes the button's default frame and leaves only the
            // image.
            if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                startButton.setBackgroundDrawable(null);
            } else {
                startButton.setBackground(null);
            }
            
            FrameLayout.LayoutParams startButtonLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            startButtonLP.gravity = Gravity.TOP | Gravity.LEFT;
            startButtonLP.leftMargin = 0;
            startButtonLP.topMargin = mainTop;
            if (screenWidth >= 1440 && screenWidth <= 1600 || screenWidth == 1080 || screenWidth == 720 || screenWidth == 768 || screenWidth == 800) {
                startButtonLP.topMargin = mainTop;
            }
            // Shares the favorites bottom margin, which leaves space under the last view of the
            // scroll content.
            startButtonLP.bottomMargin = bottomMargin;
            startButton.setLayoutParams(startButtonLP);
            memberFrame.addView(startButton);
            
            // The registration request is posted only after the required checks pass. A failed
            // check leaves registering false, so the user can fill in the missing values and tap
            // again.
            startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new NetworkClient(rootActivity);
                    // 必須属性のチェック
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
                    if (registering) {
                        return;
                    }
                    registering = true;
                    Bundle bundle = new Bundle();
                    // ATTR_REGIST reports whether userInfo already holds a non-empty user id.
                    bundle.putBoolean("ATTR_REGIST",
                            RootActivityImpl.userInfo.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals(""));
                    postMessageWithData(tag, "member_regist", bundle);
                }
            });
            
        } catch (Exception e) {
            // 画面構築に失敗した場合は中断する
        }
        
    }


	/**
	 * Returns false as soon as one of the gender, age, category or hobby TextViews exists and
	 * shows empty text. A view that was never built (null) is not checked, and workText is not
	 * among the views checked. Only getText() is compared, so a visible hint counts as empty.
	 */
	private  boolean isFormComplete(){

		if(cardNumber1Field!=null){
			SpannableStringBuilder cardNumberText = (SpannableStringBuilder) cardNumber1Field.getText();
			String name = cardNumberText.toString();

		}
		if(genderText!=null){
			if(genderText==null||genderText.getText().toString().equals("")){
				return false;
			}
		}

		if(ageText!=null){
			if(ageText==null||ageText.getText().toString().equals("")){
				return false;
			}
		}


		if(categoryText!=null){

			if(categoryText==null||categoryText.getText().toString().equals("")){
				return false;
			}
		}


		if(hobbyText!=null){

			if(hobbyText==null||hobbyText.getText().toString().equals("")){
				return false;
			}
		}


		return true;
	}


	/**
	 * Builds the install screen used for screenMode 0 and 2. It shows a background image, a
	 * transfer code field found in the inflated layout, an invite code field created here, and a
	 * bottom button that posts both codes in a "member_regist" message. Field positions are
	 * fractions of the scaled background height, so they follow the image rather than the screen.
	 */
	public void buildInstallScreen(){
		FrameLayout rl;

		// As in the other builders, the catch below does nothing, so a failure leaves the screen
		// partly built.
		try{
			rootActivity = (RootActivityImpl)getActivity();
			resources=getActivity().getResources();
			ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
			FrameLayout memberFrame = (FrameLayout)scrollView.findViewById(R.id.member_frame);


			Bitmap temp;
			String urlCommon = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon();
			// The default background path. Mode 2 replaces it just below before anything is scaled
			// or shown.
			String backgroundPath = urlCommon+"install/install.png";


			File file = new File(backgroundPath );
			Bitmap installImage = BitmapFactory.decodeFile(file.getAbsolutePath());
			temp = installImage;
			// When pendingValue is 2 the attribute background replaces the install image. Only
			// the image chosen here is scaled and shown.
			if(screenMode==2){
				backgroundPath = urlCommon+"install/install_attribute_1.png";
				file = new File(backgroundPath );
				temp = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
			// Scales the chosen background to the getTouchX() width. For example, 1440 against a
			// 720-pixel image gives 2. Scaling is skipped when the ratio is exactly 1.
			float ratio = rootActivity.getTouchX()/temp.getWidth();
			if(ratio!=1.0f){
				temp = CommonUtils.scaleBitmap(temp, (float)temp.getWidth()*ratio, (float)temp.getHeight()*ratio);
			}

			// Combines the platform scaling ratio with ratio. The code fields are 538 × ratio2
			// wide, so with ratio2 of 1 they are 538 pixels wide.
			float ratio2 = CommonUtils.getScalingRatio(getActivity()) * ratio;








			Context c = getActivity();
			rl = memberFrame;
			ImageView iv= new ImageView(c);
			iv.setImageBitmap(temp);
			// The background is added first and with no layout params of its own, so the fields
			// added later draw above it.
			rl.addView(iv);




			// Scaled background height. Every code-field position is a fraction of it; a
			// 1200-pixel image puts the empty transfer field at 600 with a height of 102.
			int bitmapHeight = temp.getHeight();

			String defaultStr = resources.getString(R.string.member_transfer_placeholder);

			// The transfer code accepts at most 6 characters through a LengthFilter.
			int maxLength = 6;
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			// This field is looked up inside the member frame rather than created, then restyled
			// and made visible.
			transferCodeInput = (EditText) rl.findViewById(R.id.member_move_text);
			transferCodeInput.setFilters(filterArray);
			transferCodeInput.setVisibility(View.VISIBLE);
			if(Integer.valueOf(Build.VERSION.SDK_INT)<Build.VERSION_CODES.JELLY_BEAN) {
				transferCodeInput.setBackgroundDrawable(null);
			}else {
				transferCodeInput.setBackground(null);
			}

			// Raises the field above the background image that was added before it.
			transferCodeInput.bringToFront();

			transferCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);

			// The empty-state size is getAccelX() × 13, truncated to an int before it is divided
			// by touchStartY.
			transferCodeInput.setTextSize( (int)(rootActivity.getAccelX()*13.f)/rootActivity.touchStartY);

			transferCodeInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			transferCodeInput.setHint(defaultStr);
			transferCodeInput.setEllipsize(TruncateAt.END);
			transferCodeInput.setSingleLine();
			transferCodeInput.setHintTextColor(Color.rgb(187, 187, 187));

			transferCodeInput.setEnabled(true);
			transferCodeInput.setMaxLines(1);


			Typeface font = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Allerta-Regular.ttf");
			transferCodeInput.setTypeface(font);

			transferCodeInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {
						    /* 入力前に呼び出されます */
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
						    /* 入力時に呼び出されます */
				}

				@Override
				public void afterTextChanged(Editable s) {
					FrameLayout.LayoutParams layoutParams ;
				   /* 入力後に呼び出されます */

					SpannableStringBuilder inputText = (SpannableStringBuilder) transferCodeInput.getText();
					String name = inputText.toString();
					if(name!=null&&!name.equals("")){
						transferCodeInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
						transferCodeInput.setTextSize( (int)(rootActivity.getAccelX()*35f)/rootActivity.touchStartY);
						layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
						layoutParams.topMargin = (int)((double)bitmapHeight*0.485);




					}else{
						transferCodeInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						transferCodeInput.setTextSize((int)(rootActivity.getAccelX()*13.f)/rootActivity.touchStartY);
						layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), (int)((double)bitmapHeight*0.0857));
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
						layoutParams.topMargin = (int)((double)bitmapHeight*0.5);

					}
					transferCodeInput.setLayoutParams(layoutParams);
				}
			});

			// Initial params match the empty state of the watcher above: top at half the
			// background height.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), (int)((double)bitmapHeight*0.0857));
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams.topMargin = (int)((double)bitmapHeight*0.5);
			transferCodeInput.setLayoutParams(layoutParams);


			// The invite code accepts at most 7 characters.
			maxLength = 7;
			filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(maxLength);


			inviteCodeInput = new EditText(getActivity());
			inviteCodeInput.setFilters(filterArray);
			inviteCodeInput.setBackground(null);

			inviteCodeInput.setTextSize( (int)(rootActivity.getAccelX()*13.f/rootActivity.touchStartY));

			inviteCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
			inviteCodeInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			inviteCodeInput.setHint(defaultStr);
			inviteCodeInput.setEllipsize(TruncateAt.END);
			inviteCodeInput.setSingleLine();
			InputFilter[] filters = { new InputFilter.LengthFilter(7) };
			inviteCodeInput.setFilters(filters);
			inviteCodeInput.setHintTextColor(Color.rgb(187, 187, 187));
			inviteCodeInput.addTextChangedListener(this);

			inviteCodeInput.setMaxLines(1);


			Typeface font2 = Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf");
			inviteCodeInput.setTypeface(font2);



			// Same switch between empty and filled state as the transfer field, but the top is
			// 0.72 of the background height in both states. The initial params below use 0.73 and
			// a height of 86 × ratio2, so for a 1200-pixel background the first edit moves the
			// field from 876 to 864.
			inviteCodeInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {
						    /* 入力前に呼び出されます */
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
						    /* 入力時に呼び出されます */
				}

				@Override
				public void afterTextChanged(Editable s) {
					   /* 入力後に呼び出されます */
					FrameLayout.LayoutParams layoutParams ;
					SpannableStringBuilder inputText = (SpannableStringBuilder) inviteCodeInput.getText();
					String name = inputText.toString();
					if(name!=null&&!name.equals("")){
						inviteCodeInput.setTextSize( (int)(rootActivity.getAccelX()*35f)/rootActivity.touchStartY);
						layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), ViewGroup.LayoutParams.WRAP_CONTENT);

					}else{
						inviteCodeInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						inviteCodeInput.setTextSize((int)(rootActivity.getAccelX()*13.f)/rootActivity.touchStartY);
						layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), (int)((double)bitmapHeight*0.0857));


					}
					layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					layoutParams.topMargin = (int)((double)bitmapHeight*0.72);
					inviteCodeInput.setLayoutParams(layoutParams);
				}
			});

			// Initial placement of the invite field, slightly below where the watcher later puts
			// it.
			layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), (int)(86.f*ratio2));
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams.topMargin = (int)((double)bitmapHeight*0.73);
			inviteCodeInput.setLayoutParams(layoutParams);

			rl.addView(inviteCodeInput);



			c = getActivity();
			closeButton = new ImageButton(c);
			closeButton.setScaleType(ScaleType.CENTER_CROP);


			Bitmap bmp;

			String file0 ;
			String urlCommonCommon = "";
			// Mode 2 uses the next-button image and every other mode the start image; both come
			// from the getUrlCommonCommon() folder.
			if(screenMode==2){
				urlCommonCommon = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon();

				file0 = urlCommonCommon+"install/btn_next.png";
				file = new File(file0);
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			}else{
				urlCommonCommon = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon();

				file0 = urlCommonCommon+"install/install_start.png";
				file = new File(file0);
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			}



			if(ratio!=1.0f){
				bmp = CommonUtils.scaleBitmap(bmp, (float)bmp.getWidth()*ratio, (float)bmp.getHeight()*ratio);
			}
			closeButton.setImageBitmap(bmp);
			//paddingを無くす
			if(Integer.valueOf(Build.VERSION.SDK_INT)<Build.VERSION_CODES.JELLY_BEAN) {
				closeButton.setBackgroundDrawable(null);
			}else {
				closeButton.setBackground(null);
			}
			layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The button is anchored to the bottom left of the frame, lifted by 38 × ratio2.
			layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			layoutParams.leftMargin = 0;
			layoutParams.bottomMargin  = (int)(38.f*ratio2);
			closeButton.setLayoutParams(layoutParams);

			rl.addView(closeButton);

			closeButton.setOnClickListener(new OnClickListener (){
				@Override
				public void onClick(View v) {

					Bundle bundle = new Bundle();


					// The button is made unclickable on its first tap, before the message is
					// built.
					closeButton.setClickable(false);



					SpannableStringBuilder inputText = (SpannableStringBuilder) transferCodeInput.getText();
					String name = inputText.toString();

					// An empty transfer code is sent as a single space and an empty invite code as
					// "-", so the receiver always finds a non-empty TRANSFER and INVITE value.
					if(name==null||name.equals("")){
						name=" ";
					}

					bundle.putString("TRANSFER", name);

					inputText = (SpannableStringBuilder) inviteCodeInput.getText();
					name = inputText.toString();

					if(name==null||name.equals("")){
						name = "-";
					}

					bundle.putString("INVITE", name);


					// When pendingValue is 2 the button sends on every tap. Otherwise the
					// registering flag allows a single "member_regist" message for the lifetime of
					// this fragment.
					if(screenMode==2){
						// ATTR_SET true marks a post from mode 2; the other modes send false and
						// pass through the registering check first.
						bundle.putBoolean("ATTR_SET", true);
					}else{
						if(registering){
							return;
						}
						registering = true;
						bundle.putBoolean("ATTR_SET", false);
					}
					postMessageWithData(tag, "member_regist", bundle);

				}
			});

		}catch (Exception e) {
		   /* 例外処理 */
		}
	}



	/**
	 * Handles add and remove events from FavoriteLayout. When FAVORITE_REGIST is true, the shop
	 * was favorited: it leaves pendingIds and, unless favoriteShopData already lists it, joins
	 * selectedIds. When false, the shop was removed: if favoriteShopData lists it, it is
	 * remembered in pendingIds, and it is dropped from selectedIds.
	 */
	@Override
	public void onFavoriteChanged(Bundle data){
		boolean isRegistered = data.getBoolean("FAVORITE_REGIST");
		int shopId = data.getInt("FAVORITE_ID");
		int index;
		if(isRegistered){
			if(pendingIds.contains(shopId)){
				// Removal goes through indexOf, because remove(int) on an Integer list would treat
				// the id as a position.
				index = pendingIds.indexOf(shopId);
				pendingIds.remove(index);
			}
			// Ids already listed in favoriteShopData are not added, because the builders copy that
			// whole list into selectedIds when they add the FavoriteLayout.
			if(RootActivityImpl.favoriteShopData.getShopIds()!=null&&RootActivityImpl.favoriteShopData.getShopIds().size()!=0&&
					RootActivityImpl.favoriteShopData.getShopIds().contains(shopId)){
				return;
			}
			// The id is added only when it is not already present, so selectedIds never holds
			// duplicates. An empty list takes the add branch directly.
			if((selectedIds.size()!=0&&!selectedIds.contains(shopId))||selectedIds.size()==0){
				selectedIds.add(shopId);
			}
		}else{
			// When favoriteShopData holds no ids at all, a removal changes nothing, not even
			// selectedIds. For example, an id 5 added by an earlier favorite stays in selectedIds
			// after it is unfavorited.
			if(RootActivityImpl.favoriteShopData.getShopIds()!=null&&RootActivityImpl.favoriteShopData.getShopIds().size()!=0){
				// Only ids that were stored before go into pendingIds, at most once each. A
				// favorite that was never stored is simply dropped from selectedIds below.
				if(RootActivityImpl.favoriteShopData.getShopIds().contains(shopId)&&
						((pendingIds.size()!=0&&!pendingIds.contains(shopId))||pendingIds.size()==0)){
					pendingIds.add(shopId);
				}
				if(selectedIds.contains(shopId)){
					index = selectedIds.indexOf(shopId);
					selectedIds.remove(index);
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Builds every view of the attribute form into the member frame, top to bottom, using
     * fractions of the display width for size and position. It needs rootLayout, languageCode and
     * selectedIds to be set before it runs.
     */
    public void buildAttributeViews(){
        // The catch at the end of this method does nothing, so any exception ends the build
        // partway.
        try{
            rootActivity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();

            ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
            FrameLayout memberFrame = scrollView.findViewById(R.id.member_frame);

            memberFrame.setBackgroundColor(Color.rgb(241, 240, 235));

            String path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png";
            Bitmap imageBitMap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());

            //幅を利用し、乗率をとる
            float fitRatio = rootActivity.getTouchX() / imageBitMap.getWidth();
            if (fitRatio != 1) {
                imageBitMap = CommonUtils.scaleBitmap(imageBitMap, imageBitMap.getWidth() * fitRatio, imageBitMap.getHeight() * fitRatio);
            }

            //スケーリングの処理を行う
            float layoutScale = fitRatio * CommonUtils.getScalingRatio(getActivity());
            ImageView pressImageView = new ImageView(getActivity());
            pressImageView.setImageBitmap(imageBitMap);

            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.TOP;
            pressImageView.setLayoutParams(titleParams);

            memberFrame.addView(pressImageView);

            // The scaled title height, used to place the list image below it.
            int titleHeight = imageBitMap.getHeight();

            String path2 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_list.png";
            Bitmap imageBitMap2 = BitmapFactory.decodeFile(new File(path2).getAbsolutePath());

            if (fitRatio != 1) {
                imageBitMap2 = CommonUtils.scaleBitmap(imageBitMap2, imageBitMap2.getWidth() * fitRatio, imageBitMap2.getHeight() * fitRatio);
            }

            ImageView pressImageView2 = new ImageView(getActivity());
            pressImageView2.setImageBitmap(imageBitMap2);

            FrameLayout.LayoutParams listImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The list image sits 30 × getAccelX() below the title; a 300-pixel title with
            // getAccelX() of 1 gives 330.
            listImageParams.topMargin = (int)(titleHeight + rootActivity.getAccelX() * 30);
            pressImageView2.setLayoutParams(listImageParams);

            memberFrame.addView(pressImageView2);

            String info = resources.getString(R.string.dialog_attribute_title);
            String[] stringArray = resources.getStringArray(R.array.array_gender_attr);

            final ArrayList<String> items = new ArrayList<String>();

            for ( String str : stringArray  ) {
                items.add(str);
            }

            genderDialog = CommonUtils.createListView(getActivity(), items);
            genderDialog.setTitle(info);
            // In this builder the pickers only update their TextViews. Nothing is written to
            // SessionPrefs, and stored values are not read back either.
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (!genderPending) {
                        return;
                    }
                    genderPending = false;

                    String item = items.get(position);

                    genderText.setText(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            genderDialog.setOnItemSelectedListener(listener);
            genderDialog.setOnItemSelectedEvenIfUnchangedListener(listener);

            String hint = resources.getString(R.string.member_attribute_hint);

            genderText = new TextView(getActivity());
            genderText.setTextColor(Color.rgb(61, 49, 28));
            genderText.setHint(hint);
            // Value rows here use COMPLEX_UNIT_DIP with 16 divided by touchStartY, without the
            // getAccelX() factor used by the other builders.
            genderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 / rootActivity.touchStartY);
            genderText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            genderText.setPadding(20, 0, 0, 0);

            String gender = RootActivityImpl.userInfo.getGender();

            // gender is dereferenced directly, so getGender() must return a non-null string; a
            // null ends the build through the catch.
            if(!gender.isEmpty() && !gender.equals("")){
                genderText.setText(gender);
            }

            genderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    genderPending = true;
                    genderDialog.performClick();
                }
            });

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), (int) (rootActivity.getTouchX() *0.1375));

            layoutParams.gravity = Gravity.RIGHT;

                    // Top margin bands for the gender row: 540 or less uses 0.355, 720 to 800 uses
                    // 0.345, and 1080 or more uses 0.325. Widths between the bands, such as 600 or
                    // 900, keep a top margin of 0. At 720 the row sits at 248.
                    if(rootActivity.getTouchX()<=540){
                        layoutParams.topMargin = (int) (rootActivity.getTouchX() * 0.355);
                    }
                    else if(rootActivity.getTouchX()>=720&&rootActivity.getTouchX()<=800){
                        layoutParams.topMargin = (int) (rootActivity.getTouchX() * 0.345);
                    }
                    else if(rootActivity.getTouchX()>=1080){
                        layoutParams.topMargin = (int) (rootActivity.getTouchX() * 0.325);
                    }

                genderDialog.setVisibility(View.INVISIBLE);

                memberFrame.addView(genderDialog);

            genderText.setLayoutParams(layoutParams);
            genderText.setPadding(0, 0, (int) (rootActivity.getTouchX() * 0.046),0 );

            memberFrame.addView(genderText);

            TextView secondAttributeText;

            // The work field is shown instead of age only when downloadInProgress is set and the
            // language is Japanese. Exactly one of the two becomes secondAttributeText and is added to the
            // layout.
            if(rootActivity.downloadInProgress && languageCode.equals("ja")) {

                // Work branch, built only when downloadInProgress is true and the language is
                // "ja".
                stringArray = resources.getStringArray(R.array.array_work);

                final ArrayList<String> workItems = new ArrayList<String>();

                for ( String str : stringArray  ) {
                    workItems.add(str);
                }

                workDialog = CommonUtils.createListView(getActivity(), workItems);
                workDialog.setTitle(info);
                workDialog.setCancelable(true);
                AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (!workPending) {
                            return;
                        }

                        workPending = false;

                        // The choice is shown in workText only; this builder stores nothing for
                        // it.
                        String selectedWork = workItems.get(position);
                        workText.setText(selectedWork);

                        Bundle bundle = new Bundle();
                        bundle.putString("WORK", selectedWork);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };

                workDialog.setOnItemSelectedListener(listener2);
                workDialog.setOnItemSelectedEvenIfUnchangedListener(listener2);
                workText = new TextView(getActivity());
                workText.setTextColor(Color.rgb(61,49,28));
                workText.setHint(hint);
                workText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 / rootActivity.touchStartY);
                workText.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
                workText.setPadding(20, 0, 0,0);

                String work = RootActivityImpl.userInfo.getWork();

                if(work != null && !work.equals("")) {
                    workText.setText(work);
                }

                workText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        workPending = true;
                        workDialog.performClick();
                    }
                });

                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), (int) (rootActivity.getTouchX() *0.1375));
                layoutParams2.gravity = Gravity.RIGHT;

                        // Only the 720–800 band and widths of 1080 or more set a top margin for
                        // the work row; 1080 gives 497. Other widths keep 0.
                        if(rootActivity.getTouchX()>=720&&rootActivity.getTouchX()<=800){
                            layoutParams2.topMargin = (int) (rootActivity.getTouchX() * 0.481);
                        }
                        else if(rootActivity.getTouchX()>=1080){
                            layoutParams2.topMargin = (int) (rootActivity.getTouchX() * 0.461);
                        }

                    workDialog.setVisibility(View.INVISIBLE);

                    memberFrame.addView(workDialog);

                workText.setLayoutParams(layoutParams2);
                workText.setPadding(0, 0, (int) (rootActivity.getTouchX() * 0.046),0 );

                secondAttributeText = workText;
            } else {

                // Age branch, taken whenever the work condition is false.
                stringArray = resources.getStringArray(R.array.array_age_attr);

                final ArrayList<String> items2 = new ArrayList<String>();

                for ( String str : stringArray  ) {
                    items2.add(str);
                }

                ageDialog = CommonUtils.createListView(getActivity(), items2);
                ageDialog.setTitle(info);
                AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (!agePending) {
                            return;
                        }

                        agePending = false;

                        String item = items2.get(position);

                        ageText.setText(item);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };

                ageDialog.setOnItemSelectedListener(listener2);
                ageDialog.setOnItemSelectedEvenIfUnchangedListener(listener2);

                ageText = new TextView(getActivity());
                ageText.setTextColor(Color.rgb(61,49,28));
                ageText.setHint(hint);
                ageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 / rootActivity.touchStartY);
                ageText.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
                ageText.setPadding(20, 0, 0,0);

                String age = RootActivityImpl.userInfo.getAge();

                if(!age.isEmpty() && !age.equals("")) {
                    ageText.setText(age);
                }

                ageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        agePending = true;
                        ageDialog.performClick();
                    }
                });

                FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), (int) (rootActivity.getTouchX() *0.1375));
                layoutParams3.gravity = Gravity.RIGHT;

                    // Unlike the work row, the age row starts from 0.4815, so widths outside both
                    // bands still get a position: 600 gives 288.
                    layoutParams3.topMargin = (int) (rootActivity.getTouchX() * 0.4815);
                    if(rootActivity.getTouchX()>=720&&rootActivity.getTouchX()<=800){
                        layoutParams3.topMargin = (int) (rootActivity.getTouchX() * 0.481);
                    }
                    else if(rootActivity.getTouchX()>=1080){
                        layoutParams3.topMargin = (int) (rootActivity.getTouchX() * 0.461);
                    }

                ageDialog.setVisibility(View.INVISIBLE);

                memberFrame.addView(ageDialog);

                ageText.setLayoutParams(layoutParams3);
                ageText.setPadding(0, 0, (int) (rootActivity.getTouchX() * 0.046),0 );

                secondAttributeText = ageText;
            }

            // The second row is added after the if block, so whichever of work or age was built is
            // added exactly once.
            memberFrame.addView(secondAttributeText);

            TextView categoryTitleView = new TextView(getActivity());
            categoryTitleView.setTextColor(Color.rgb(187,187,187));
            categoryTitleView.setGravity(Gravity.CENTER_VERTICAL);
            // Labels in this builder use the getAccelX() formula in the default unit, the reverse
            // of the value rows here.
            categoryTitleView.setTextSize(16*rootActivity.getAccelX()/rootActivity.touchStartY);
            categoryTitleView.setLines(2);
            categoryTitleView.setText(RootActivityImpl.appSettings.getUsersPropertyParam1Name());

            FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams( (int) (rootActivity.getTouchX() * 0.2303), (int) (rootActivity.getTouchX() *0.1375) );
            layoutParams4.gravity = Gravity.LEFT;
            layoutParams4.leftMargin = (int) (rootActivity.getTouchX() * 0.046);

            // Category tops: 720 to 800 uses 0.615 and 1080 or more uses 0.595. Other widths keep
            // 0. At 720 that is 442.
            if(rootActivity.getTouchX()>=720&&rootActivity.getTouchX()<=800){
                layoutParams4.topMargin = (int) (rootActivity.getTouchX() * 0.615);
            }
            else if(rootActivity.getTouchX()>=1080){
                layoutParams4.topMargin = (int) (rootActivity.getTouchX() * 0.595);
            }

            categoryTitleView.setLayoutParams(layoutParams4);

                memberFrame.addView(categoryTitleView);

            // A null property 1 list falls back to an empty one for the spinner. The listener
            // still reads the settings list directly.
            if(RootActivityImpl.appSettings.getUsersPropertyParam1Values() != null){
                categoryDialog = CommonUtils.createListView(getActivity(), RootActivityImpl.appSettings.getUsersPropertyParam1Values());
            }
            else{
                categoryDialog = CommonUtils.createListView(getActivity(), new ArrayList<String>());
            }

            categoryDialog.setTitle(info);
            AdapterView.OnItemSelectedListener listener3 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (!categoryPending) {
                        return;
                    }

                    categoryPending = false;

                    String item = RootActivityImpl.appSettings.getUsersPropertyParam1Values().get(position);

                    categoryText.setText(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            categoryDialog.setOnItemSelectedListener(listener3);
            categoryDialog.setOnItemSelectedEvenIfUnchangedListener(listener3);
            categoryText = new TextView(getActivity());
            categoryText.setTextColor(Color.rgb(61,49,28));
            categoryText.setHint(hint);
            categoryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 / rootActivity.touchStartY);
            categoryText.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            categoryText.setPadding(20, 0, 0,0);

            String category = RootActivityImpl.userInfo.getAttr1();

            if (!category.isEmpty() && !category.equals("")) {
                categoryText.setText(category);
            }

            categoryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    categoryPending = true;
                    categoryDialog.performClick();
                }
            });

            FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), (int) (rootActivity.getTouchX() *0.1375));
            layoutParams5.gravity = Gravity.RIGHT;

                if(rootActivity.getTouchX()>=720&&rootActivity.getTouchX()<=800){
                    layoutParams5.topMargin = (int) (rootActivity.getTouchX() * 0.615);
                }
                else if(rootActivity.getTouchX()>=1080){
                    layoutParams5.topMargin = (int) (rootActivity.getTouchX() * 0.595);
                }

                categoryDialog.setVisibility(View.INVISIBLE);

                memberFrame.addView(categoryDialog);

            categoryText.setLayoutParams(layoutParams5);
            categoryText.setPadding(0, 0, (int) (rootActivity.getTouchX() * 0.046),0 );

            memberFrame.addView(categoryText);

            TextView hobbyTitleView = new TextView(getActivity());
            hobbyTitleView.setTextColor(Color.rgb(187,187,187));
            hobbyTitleView.setGravity(Gravity.CENTER_VERTICAL);
            hobbyTitleView.setTextSize(16*rootActivity.getAccelX()/rootActivity.touchStartY);
            hobbyTitleView.setLines(2);
            hobbyTitleView.setText(RootActivityImpl.appSettings.getUsersPropertyParam2Name());
            hobbyTitleView.setEllipsize(TextUtils.TruncateAt.END);

            FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams( (int) (rootActivity.getTouchX() * 0.2303), (int) (rootActivity.getTouchX() *0.1375) );
            layoutParams6.gravity = Gravity.LEFT;
            layoutParams6.leftMargin = (int) (rootActivity.getTouchX() * 0.046);
            // Hobby tops: 720 to 800 uses 0.753 and 1080 or more uses 0.733. At 720 that is 542.
            if(rootActivity.getTouchX()>=720&&rootActivity.getTouchX()<=800){
                layoutParams6.topMargin = (int) (rootActivity.getTouchX() * 0.753);
            }
            else if(rootActivity.getTouchX()>=1080){
                layoutParams6.topMargin = (int) (rootActivity.getTouchX() * 0.733);
            }

            hobbyTitleView.setLayoutParams(layoutParams6);

                memberFrame.addView(hobbyTitleView);

            if(RootActivityImpl.appSettings.getUsersPropertyParam2Values() != null){
                hobbySpinner = CommonUtils.createListView(getActivity(), RootActivityImpl.appSettings.getUsersPropertyParam2Values());
            }
            else{
                hobbySpinner = CommonUtils.createListView(getActivity(), new ArrayList<String>());
            }

            hobbySpinner.setTitle(info);
            AdapterView.OnItemSelectedListener listener4 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (!hobbySelecting) {
                        return;
                    }

                    hobbySelecting = false;

                    String item = RootActivityImpl.appSettings.getUsersPropertyParam2Values().get(position);

                    hobbyText.setText(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            hobbySpinner.setOnItemSelectedListener(listener4);
            hobbySpinner.setOnItemSelectedEvenIfUnchangedListener(listener4);

            hobbyText = new TextView(getActivity());
            hobbyText.setTextColor(Color.rgb(61,49,28));
            hobbyText.setHint(hint);
            hobbyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 / rootActivity.touchStartY);
            hobbyText.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            hobbyText.setPadding(20, 0, 0, 5);

            // This builder fills the hobby row from userInfo.getAttr2(), not getAddress() as in
            // the favorite builder.
            String hobby = RootActivityImpl.userInfo.getAttr2();

            if(!hobby.isEmpty() && !hobby.equals("")) {
                hobbyText.setText(hobby);
            }

            hobbyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hobbySelecting = true;
                    hobbySpinner.performClick();
                }
            });

            // The hobby value row is 0.547 of getTouchX() wide with a 0.046 right margin, leaving
            // room for its label.
            FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams( (int) (rootActivity.getTouchX() * 0.547), (int) (rootActivity.getTouchX() *0.1375) );
            layoutParams7.gravity = Gravity.RIGHT;
            layoutParams7.rightMargin = (int) (rootActivity.getTouchX() * 0.046);

            if(rootActivity.getTouchX()>=720&&rootActivity.getTouchX()<=800){
                layoutParams7.topMargin = (int) (rootActivity.getTouchX() * 0.753);
            }
            else if(rootActivity.getTouchX()>=1080){
                layoutParams7.topMargin = (int) (rootActivity.getTouchX() * 0.733);
            }

                hobbySpinner.setVisibility(View.INVISIBLE);

                memberFrame.addView(hobbySpinner);

            hobbyText.setLayoutParams(layoutParams7);
            categoryText.setPadding(0, 0, (int) (rootActivity.getTouchX() * 0.046),0 );

            memberFrame.addView(hobbyText);


            // pos2 tracks where the start button goes: 0.895 of getTouchX() plus a gap of 35 ×
            // layoutScale. At 720 with layoutScale 1 that is 644 + 35 = 679.
            int pos2=(int) (rootActivity.getTouchX() * 0.895)+(int)(35*layoutScale);
            // When favorite shops are enabled, a FavoriteLayout is loaded and this fragment is its
            // listener, so onFavoriteChanged updates selectedIds as the user edits favorites.
            if(RootActivityImpl.appSettings.isFavoriteShopEnabled()) {
                FavoriteLayout favoriteLayout = new FavoriteLayout(getActivity());
                favoriteLayout.load(rootActivity, true);
                favoriteLayout.setOnFavoriteChangeFrameCallbackListener(this);
                FrameLayout.LayoutParams favoriteParams;
                // The favorite block is as tall as its content, plus 70 for the 1440–1600 band, 50
                // for exactly 1080 and 100 for any other width.
                if(screenWidth >= 1440 && screenWidth <= 1600){
                    favoriteParams = new FrameLayout.LayoutParams( (int) rootActivity.getTouchX(), favoriteLayout.contentHeight+70 );
                }
                else if(screenWidth == 1080) {
                    favoriteParams = new FrameLayout.LayoutParams( (int) rootActivity.getTouchX(), favoriteLayout.contentHeight+50 );
                }
                else{
                    favoriteParams = new FrameLayout.LayoutParams( (int) rootActivity.getTouchX(), favoriteLayout.contentHeight+100 );
                }

                // The favorite block's top is 0.895 of getTouchX(), the same base used by pos2.
                favoriteParams.topMargin = (int) (rootActivity.getTouchX() * 0.895);
                favoriteLayout.setLayoutParams(favoriteParams);

                memberFrame.addView(favoriteLayout);

                // pos2 moves down by the block's content height and another gap, so the start
                // button follows the favorite list.
                pos2+=favoriteLayout.contentHeight + (int)(35*layoutScale);

                // Copies the manager's stored selected ids into selectedIds so earlier choices
                // carry over. Nothing is copied when there are none, or when the list is null or
                // empty.
                if(RootActivityImpl.favoriteShopData.getShopIds() != null && RootActivityImpl.favoriteShopData.getShopIds().size() != 0) {
                    selectedIds.addAll(RootActivityImpl.favoriteShopData.getShopIds());
                }
            }

            ImageButton start = new ImageButton(getActivity());
            start.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String path17 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png";
            Bitmap imageBitMap17 = BitmapFactory.decodeFile(new File(path17).getAbsolutePath());

            if (fitRatio != 1) {
                imageBitMap17 = CommonUtils.scaleBitmap(imageBitMap17, imageBitMap17.getWidth() * fitRatio, imageBitMap17.getHeight() * fitRatio);
            }

            start.setImageBitmap(imageBitMap17);


            if ( Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.JELLY_BEAN ) {
                start.setBackground(null);
            } else {
                start.setBackgroundDrawable(null);
            }


            FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            startParams.gravity = Gravity.LEFT | Gravity.TOP;
            startParams.leftMargin = 0;
            // Every width ends up with pos2 as the start button's top.
            startParams.topMargin = pos2;
            if(screenWidth >= 1440 && screenWidth <= 1600){
                startParams.topMargin = pos2;
            }
            else if(screenWidth == 1080) {
                startParams.topMargin = pos2;
            }
            else if(screenWidth == 720) {
                startParams.topMargin = pos2;
            }
            else if(screenWidth == 768) {
                startParams.topMargin = pos2;
            }
            else if(screenWidth == 800) {
                startParams.topMargin = pos2;
            }
            // The bottom margin of 20 × layoutScale leaves space below the button at the end of
            // the scroll content.
            startParams.bottomMargin = (int)(20 * layoutScale);
            start.setLayoutParams(startParams);

            memberFrame.addView(start);

            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    new NetworkClient(rootActivity);
                    // Checks run only when attrRequired is set, and the favorite check only when
                    // checkRequired is also set. A failed check posts ATTR_ALERT and leaves
                    // registering false, so another tap can try again.
                    if( attrRequired ) {
                        if( !isFormComplete() ) {
                            postMessageWithData(tag, "ATTR_ALERT", null);
                            return;
                        }
                        if( checkRequired ) {
                            if( !hasSelectedItems() ) {
                                postMessageWithData(tag, "ATTR_ALERT", null);
                                return;
                            }
                        }
                    }

                        // registering is set before the message is posted and nothing in this
                        // class resets it, so this button posts at most one "member_regist" per
                        // fragment instance.
                        if(!registering){
                            registering = true;
                            Bundle data = new Bundle();

                            boolean hasUserId;

                            if(RootActivityImpl.userInfo.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals("")) {
                                hasUserId = true;
                            } else {
                                hasUserId = false;
                            }

                            data.putBoolean("ATTR_REGIST", hasUserId);
                            postMessageWithData(tag, "member_regist", data);
                        }
                }
            });
        } catch(Exception e){
        }

    }


	/**
	 * Builds the form with a birthday row. It shows the title, user title and birthday images, an
	 * arrow icon, and a birthday text that opens a date picker. Below them come the four attribute
	 * rows at fixed fractions of getTouchX(), an optional FavoriteLayout and the start button.
	 * run() uses it for screenMode 3 when appId is "3" and member mode is enabled, unless a member
	 * card exists. None of its pickers touches SessionPrefs.
	 */
	public void buildBirthdayAttributeLayout() {

		try {
			rootActivity = (RootActivityImpl)getActivity();
			resources = getActivity().getResources();

			ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
			FrameLayout layout_member_area = (FrameLayout)scrollView.findViewById(R.id.member_frame);
			layout_member_area.setBackgroundColor(Color.rgb(0xf1, 0xf0, 0xeb));

			//タイトル画像取得
			String imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png";
			Bitmap bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());

			// 指定幅に画像をリサイズする
			float fitRatio = rootActivity.getTouchX() / bmImage.getWidth();
			if (fitRatio != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * fitRatio, bmImage.getHeight() * fitRatio);
			}

			// fitRatio times the platform scaling ratio; every size constant below is multiplied
			// by it.
			final float layoutScale = CommonUtils.getScalingRatio(getActivity()) * fitRatio;
			// Base sizes in image pixels, multiplied by layoutScale. The birthday box is 400 by
			// 90, the arrow sits 40 from the right and the box 75 from the right. With a
			// layoutScale of 1.5, the box becomes 600 by 135 and its right margin 112.
			final float ARROW_MARGIN = 40.0f;
			final float WIDTH = 400.0f;
			final float HEIGHT = 90.0f;
			final float DROWN_MARGIN = 75.0f;

			ImageView logo = new ImageView(getActivity());
			logo.setImageBitmap(bmImage);
			FrameLayout.LayoutParams logoLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			logoLayout.gravity = Gravity.TOP;
			logo.setLayoutParams(logoLayout);
			layout_member_area.addView(logo);

			//タイトル画像取得
			imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_title.png";
			bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());

			// 指定幅に画像をリサイズする
			if (fitRatio != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * fitRatio, bmImage.getHeight() * fitRatio);
			}

			logo = new ImageView(getActivity());
			logo.setImageBitmap(bmImage);
			FrameLayout.LayoutParams layoutParams;
			layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			// Image tops are fixed fractions of getTouchX(): user title at 0.15, birthday image at
			// 0.35 and arrow at 0.59. At 720 these are 108, 252 and 424.
			layoutParams.topMargin = (int)( rootActivity.getTouchX() * 0.15);
			logo.setLayoutParams(layoutParams);
			layout_member_area.addView(logo);

			imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_bday.png";
			bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());

			// 指定幅に画像をリサイズする
			if (fitRatio != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * fitRatio, bmImage.getHeight() * fitRatio);
			}

			logo = new ImageView(getActivity());
			logo.setImageBitmap(bmImage);
			FrameLayout.LayoutParams layoutParams2;
			layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			layoutParams2.topMargin = (int)( rootActivity.getTouchX() * 0.35 );
			logo.setLayoutParams(layoutParams2);
			layout_member_area.addView(logo);

			imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_arrow.png";
			bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());

			// 指定幅に画像をリサイズする
			if (rootActivity.getAccelX() != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * rootActivity.getAccelX(), bmImage.getHeight() * rootActivity.getAccelX());
			}

			attributeImage  = new ImageView(getActivity());
			attributeImage.setImageBitmap(bmImage);
			int w = bmImage.getWidth();  // 画像の幅
			int h = bmImage.getHeight(); // 画像の高さ

			FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(w, h);
			arrowParams.gravity = Gravity.TOP;
			arrowParams.topMargin = (int)( rootActivity.getTouchX() * 0.59 );
			arrowParams.rightMargin = (int)(ARROW_MARGIN * layoutScale);
			// The second gravity assignment replaces the first, so the arrow is anchored to the
			// right and moved down only by its top margin.
			arrowParams.gravity = Gravity.RIGHT;
			attributeImage.setLayoutParams(arrowParams);
			layout_member_area.addView(attributeImage);

			String hintText = resources.getString(R.string.birthday_hint);
			TextView inputBirthday = new TextView(getActivity());
			inputBirthday.setLines(1);
			inputBirthday.setMaxLines(1);
			inputBirthday.setHint(hintText);
			int ver = Integer.valueOf(Build.VERSION.SDK_INT);
			if (ver < Build.VERSION_CODES.JELLY_BEAN) {
				inputBirthday.setBackgroundDrawable(null);
			} else {
				inputBirthday.setBackground(null);
			}
			// The birthday text starts at getAccelX() × 12 divided by touchStartY, truncated to an
			// int. The Yes button later switches it to 30 dip bold.
			inputBirthday.setTextSize( (int)(12.0f * rootActivity.getAccelX() / rootActivity.touchStartY));
			inputBirthday.setGravity(Gravity.RIGHT);
			inputBirthday.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			// Armed here so that the first date picked leads to the confirmation dialog.
			birthEnabled = true;
			FrameLayout.LayoutParams inputBirthdayLayout = new FrameLayout.LayoutParams( (int)(WIDTH*layoutScale), (int)(HEIGHT*layoutScale) );
			inputBirthdayLayout.gravity = Gravity.TOP;
			inputBirthdayLayout.topMargin = (int)( rootActivity.getTouchX() * 0.55 );
			// One device model string moves the box from 0.55 to 0.56 of getTouchX(); the Yes
			// handler repeats the same check so the row does not move after confirming.
			if (deviceModel.contains("Google Nexus 6")) {
				inputBirthdayLayout.topMargin = (int)( rootActivity.getTouchX() * 0.56 );
			}
			inputBirthdayLayout.gravity = Gravity.RIGHT;
			inputBirthdayLayout.rightMargin = (int)(DROWN_MARGIN * layoutScale);
			inputBirthday.setLayoutParams(inputBirthdayLayout);
			inputBirthday.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final TextView birthdayText = (TextView)view;
                    // The picker opens on the current year and month, with the day set to one past
                    // today's date.
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DATE) + 1;
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int dayOfMonth) {
                        	// A pick is acted on only when the gate is armed and no confirmation
                        	// dialog is pending. Otherwise the gate is re-armed and the pick is
                        	// dropped.
                        	if ( birthEnabled && alertDialog == null ) {
								// The year is padded to four digits, so 990 becomes "0990".
								birthYear = String.format("%1$04d", selectedYear);
								// birthMonth holds the month here (1 to 12, zero-padded), because
								// DatePicker months are 0-based. For example, a selectedMonth of 0 is
								// stored as "01".
								birthMonth = String.format("%1$02d", selectedMonth + 1);
								// The day is padded to two digits, so 7 becomes "07".
								birthDay = String.format("%1$02d", dayOfMonth);

								String strDialogTitle = resources.getString( R.string.dialog_confirm_title );
								String strAttention = resources.getString( R.string.setting_birthday_attention );
								String strYes = resources.getString( R.string.dialog_button_yes );
								String strNo = resources.getString( R.string.dialog_button_no );
								// The confirmation uses the shared Yes and No strings. The dialog
								// is kept in alertDialog, which blocks further picks while it is
								// set.
								alertDialog = new AlertDialog.Builder( getActivity() )
								.setTitle( strDialogTitle )
								.setMessage( strAttention )
								.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface di, int whichButton) {
										// After confirming, the text turns black, bold and 30 dip,
										// and its right margin shrinks from 75 to 55 scaled
										// pixels, since the arrow beside it is hidden.
										birthdayText.setTextColor(Color.BLACK);
										birthdayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
										birthdayText.setTypeface(null, Typeface.BOLD);
										FrameLayout.LayoutParams birthdayParams = new FrameLayout.LayoutParams( (int)(WIDTH*layoutScale), (int)(HEIGHT*layoutScale) );
										birthdayParams.gravity = Gravity.RIGHT;
										birthdayParams.topMargin = (int)( rootActivity.getTouchX() * 0.55);
										if (deviceModel.contains("Google Nexus 6")) {
											birthdayParams.topMargin = (int)( rootActivity.getTouchX() * 0.56);
										}
										birthdayParams.rightMargin = (int)(55.0f*layoutScale);
										birthdayText.setLayoutParams(birthdayParams);
										attributeImage.setVisibility(View.INVISIBLE);
										// userInfo always receives the year/month/day form,
										// whatever order is shown on screen.
										RootActivityImpl.userInfo.setBirthday( birthYear + "/" + birthMonth + "/" + birthDay );
										Bundle bundle = new Bundle();
										// The Bundle key is the fragment's tag itself, and the
										// value is the same year/month/day string.
										bundle.putString(tag, birthYear + "/" + birthMonth + "/" + birthDay);
										// Display order follows the default locale string. Strings
										// containing "ja", or exactly "zh_TW" or "yo", give
										// 1990/03/07; strings containing "th" or "vi" give
										// 07/03/1990; all others give 03/07/1990. For example,
										// "ja_JP" matches the first case.
										if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) { //Replace by YYYY/MM/DD
											birthdayText.setText(birthYear + "/" + birthMonth + "/" + birthDay);
										} else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) { //Replace by DD/MM/YYYY
											birthdayText.setText(birthDay + "/" + birthMonth + "/" + birthYear);
										} else { //Replace by MM/DD/YYYY
											birthdayText.setText(birthMonth + "/" + birthDay + "/" + birthYear);
										}

										// Disabling the text blocks any further picker, so the
										// birthday is sent at most once.
										birthdayText.setEnabled(false);
										// Uses the base class's listener to send a
										// setting_regist_birth event carrying the date.
										listener.sendEvent(tag, "setting_regist_birth", bundle);
									}
								})
								.setNegativeButton(strNo, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which){
										// Clearing the dialog reference lets the next pick show a
										// new confirmation.
										alertDialog = null;
									}
								})
								.show();
								// Made non-cancelable after it is shown, so only Yes or No closes
								// it.
								alertDialog.setCancelable(false);
							} else {
								birthEnabled = true;
							}
                        }
                    }, year, month, day);
                    int ver = Integer.valueOf(Build.VERSION.SDK_INT);
                    // Only above JELLY_BEAN does the picker get this custom No button. It disarms
                    // the gate, so the onDateSet call that may follow is ignored.
                    if (ver > Build.VERSION_CODES.JELLY_BEAN) {
                        String str_no = resources.getString( R.string.dialog_button_no );
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, str_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
								birthEnabled = false;
                            }
                        });
                    }
					// The picker itself cannot be dismissed by back or an outside tap.
					dialog.setCancelable(false);
                    dialog.show();
                }
            });
			layout_member_area.addView(inputBirthday);

			imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_attribute.png";
			bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());

			// 指定幅に画像をリサイズする
			if (fitRatio != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * fitRatio, bmImage.getHeight() * fitRatio);
			}

			logo  = new ImageView(getActivity());
			logo.setImageBitmap(bmImage);
			FrameLayout.LayoutParams layoutParams3;
			layoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			// The attribute list image and the gender row share the top at 0.725 of getTouchX().
			// Age follows at 0.860, category at 0.995 and hobby at 1.13; at 720 these are 522,
			// 619, 716 and 813.
			layoutParams3.topMargin = (int)( rootActivity.getTouchX() * 0.725 );
			logo.setLayoutParams(layoutParams3);
			layout_member_area.addView(logo);


			// 性別選択用ダイアログ
			String strTitle = resources.getString( R.string.dialog_attribute_title );

			final String[] genderItems = resources.getStringArray(R.array.array_gender_attr);
			// Copies the gender array into the list that the listener indexes, so positions match
			// the shown choices.
			final ArrayList<String> list = new ArrayList<>();
			for (String val : genderItems) {
				list.add(val);
			}
			genderDialog = CommonUtils.createListView(getActivity(), list);
			genderDialog.setTitle(strTitle);
			//ダイアログ選択イベントの取得
			AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(genderPending == false) return;
					genderPending = false;
					// 選択項目が変化したときの処理
					final String item = list.get(position);
					genderText.setText(item);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// 選択が無くなったときの処理
				}
			};
			genderDialog.setOnItemSelectedListener(listener);
			genderDialog.setOnItemSelectedEvenIfUnchangedListener(listener);

			//表示テキスト追加
			hintText = resources.getString(R.string.member_attribute_hint);
			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			genderText.setHint(hintText);
			genderText.setTextSize(rootActivity.getAccelX() * 16.0f / rootActivity.touchStartY);
			genderText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			genderText.setPadding(20, 0, 0, 0);

			String userValue = RootActivityImpl.userInfo.getGender();
			if (!userValue.isEmpty() && !userValue.equals("")) {
				genderText.setText(userValue);
			}

			genderText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					genderPending = true;
					genderDialog.performClick();
				}
			});

			FrameLayout.LayoutParams valueTextParams = new FrameLayout.LayoutParams(
					(int)rootActivity.getTouchX(),
					(int)(rootActivity.getTouchX() * 0.1375));
			valueTextParams.gravity = Gravity.RIGHT;
			valueTextParams.topMargin = (int)(rootActivity.getTouchX()*0.725);
			genderDialog.setVisibility(View.INVISIBLE);
			layout_member_area.addView(genderDialog);

			genderText.setLayoutParams(valueTextParams);
			genderText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);

			layout_member_area.addView(genderText);


			// 年齢表示領域用ダイアログ
            final String[] ageItems = resources.getStringArray(R.array.array_age_attr);
            // A mutable copy of the age array, indexed by the listener below.
            final ArrayList<String> list2 = new ArrayList<String>(Arrays.asList(ageItems));
			ageDialog = CommonUtils.createListView(getActivity(), list2);
			ageDialog.setTitle(strTitle);
			//ダイアログ選択イベントの取得
			AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(agePending == false) return;
					agePending = false;
					// 選択項目が変化したときの処理
					final String item = list2.get(position);
					ageText.setText(item);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// 選択が無くなったときの処理
				}
			};
			ageDialog.setOnItemSelectedListener(listener2);
			ageDialog.setOnItemSelectedEvenIfUnchangedListener(listener2);

			//表示テキスト追加
			ageText = new TextView(getActivity());
			ageText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			ageText.setHint(hintText);
			ageText.setTextSize(rootActivity.getAccelX() * 16.0f / rootActivity.touchStartY);
			ageText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			ageText.setPadding(20, 0, 0, 0);
			userValue = RootActivityImpl.userInfo.getAge();
			if (!userValue.isEmpty() && !userValue.equals("")) {
				ageText.setText(userValue);
			}

			ageText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					agePending = true;
					ageDialog.performClick();//選択ダイアログを表示する
				}
			});

			FrameLayout.LayoutParams ageTextParams = new FrameLayout.LayoutParams(
					(int)rootActivity.getTouchX(),
					(int)(rootActivity.getTouchX() * 0.1375));
			ageTextParams.gravity = Gravity.RIGHT;
			ageTextParams.topMargin = (int)(rootActivity.getTouchX()*0.860);
			ageDialog.setVisibility(View.INVISIBLE);
			layout_member_area.addView(ageDialog);

			ageText.setLayoutParams(ageTextParams);
			ageText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);

			layout_member_area.addView(ageText);

			TextView lblCategory = new TextView(getActivity());
			lblCategory.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			lblCategory.setGravity(Gravity.CENTER_VERTICAL);
			lblCategory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f / rootActivity.touchStartY);
			lblCategory.setLines(2);
			lblCategory.setText( RootActivityImpl.appSettings.getUsersPropertyParam1Name() );
			FrameLayout.LayoutParams LabelParams = new FrameLayout.LayoutParams(
					(int)(rootActivity.getTouchX() * 0.2303),
					(int)(rootActivity.getTouchX() * 0.1375));
			LabelParams.gravity = Gravity.LEFT;
			LabelParams.leftMargin = (int)(rootActivity.getTouchX() * 0.046);
			LabelParams.topMargin = (int)(rootActivity.getTouchX() * 0.995);
			lblCategory.setLayoutParams(LabelParams);
			layout_member_area.addView(lblCategory);

			// A null property 1 list falls back to an empty one for the spinner. The listener
			// still reads the settings list directly by position.
			final ArrayList<String> list3 = RootActivityImpl.appSettings.getUsersPropertyParam1Values() != null ? RootActivityImpl.appSettings.getUsersPropertyParam1Values() : new ArrayList<String>();
			categoryDialog = CommonUtils.createListView(getActivity(), list3);
			categoryDialog.setTitle(strTitle);
			AdapterView.OnItemSelectedListener listener3 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(categoryPending == false) return;
					categoryPending = false;
					// 選択項目が変化したときの処理
					final String item = RootActivityImpl.appSettings.getUsersPropertyParam1Values().get(position);
					categoryText.setText(item);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// 選択が無くなったときの処理
				}
			};
			categoryDialog.setOnItemSelectedListener(listener3);
			categoryDialog.setOnItemSelectedEvenIfUnchangedListener(listener3);

			//表示テキスト追加
			categoryText = new TextView(getActivity());
			categoryText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			categoryText.setHint(hintText);
			categoryText.setTextSize(rootActivity.getAccelX() * 16.0f / rootActivity.touchStartY);
			categoryText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			categoryText.setPadding(20, 0, 0, 0);

			// userValue is reused for each row; each getter is dereferenced without a null check.
			userValue = RootActivityImpl.userInfo.getAttr1();
			if (!userValue.isEmpty() && !userValue.equals("")) {
				categoryText.setText(userValue);
			}

			categoryText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					categoryPending = true;
					categoryDialog.performClick();
				}
			});

			valueTextParams = new FrameLayout.LayoutParams(
					(int)rootActivity.getTouchX(),
					(int)(rootActivity.getTouchX() * 0.1375));
			valueTextParams.gravity = Gravity.RIGHT;
			valueTextParams.topMargin = (int)(rootActivity.getTouchX() * 0.995);
			categoryDialog.setVisibility(View.INVISIBLE);
			layout_member_area.addView(categoryDialog);

			categoryText.setLayoutParams(valueTextParams);
			categoryText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);
			layout_member_area.addView(categoryText);

			TextView lblHobby = new TextView(getActivity());
			lblHobby.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			lblHobby.setGravity(Gravity.CENTER_VERTICAL);
			lblHobby.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f / rootActivity.touchStartY);
			lblHobby.setLines(2);
			lblHobby.setText( RootActivityImpl.appSettings.getUsersPropertyParam2Name() );
			lblHobby.setEllipsize(TextUtils.TruncateAt.END);
			LabelParams = new FrameLayout.LayoutParams(
					(int)(rootActivity.getTouchX() * 0.2303),
					(int)(rootActivity.getTouchX() * 0.1375));
			LabelParams.gravity = Gravity.LEFT;
			LabelParams.leftMargin = (int)(rootActivity.getTouchX() * 0.046);
			LabelParams.topMargin = (int)(rootActivity.getTouchX() * 1.13);
			lblHobby.setLayoutParams(LabelParams);
			layout_member_area.addView(lblHobby);


			// 複数選択用スピナーダイアログ
			final ArrayList<String> list4 = RootActivityImpl.appSettings.getUsersPropertyParam2Values() != null ? RootActivityImpl.appSettings.getUsersPropertyParam2Values() : new ArrayList<String>();
			hobbySpinner = CommonUtils.createListView(getActivity(), list4);
			hobbySpinner.setTitle(strTitle);
			//ダイアログ選択イベントの取得
			AdapterView.OnItemSelectedListener listener4 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(hobbySelecting == false) return;
					hobbySelecting = false;
					// 選択項目が変化したときの処理
					final String item = RootActivityImpl.appSettings.getUsersPropertyParam2Values().get(position);
					hobbyText.setText(item);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// 選択が無くなったときの処理
				}
			};
			hobbySpinner.setOnItemSelectedListener(listener4);
			hobbySpinner.setOnItemSelectedEvenIfUnchangedListener(listener4);

			//表示テキスト追加
			hobbyText = new TextView(getActivity());
			hobbyText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			hobbyText.setHint(hintText);
			hobbyText.setTextSize(rootActivity.getAccelX() * 16.0f / rootActivity.touchStartY);
			hobbyText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			hobbyText.setPadding(20, 0, 0, 5);
			userValue = RootActivityImpl.userInfo.getAttr2();
			if (!userValue.isEmpty() && !userValue.equals("")) {
				hobbyText.setText(userValue);
			}

			hobbyText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					hobbySelecting = true;
					hobbySpinner.performClick();//選択ダイアログを表示する
				}
			});

			valueTextParams = new FrameLayout.LayoutParams(
					(int)(rootActivity.getTouchX() * 0.547),
					(int)(rootActivity.getTouchX() * 0.1375));
			valueTextParams.gravity = Gravity.RIGHT;
			valueTextParams.topMargin = (int)(rootActivity.getTouchX() * 1.13);
			hobbySpinner.setVisibility(View.INVISIBLE);
			layout_member_area.addView(hobbySpinner);

			hobbyText.setLayoutParams(valueTextParams);
			hobbyText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);
			layout_member_area.addView(hobbyText);

			////Recommend Layout////
			int recommendMargin = (int)(layoutScale*35.0f);
			// Base top for the start button: 0.895 of getTouchX() plus 35 × layoutScale. At 720
			// with layoutScale 1 that is 679.
			int contentLayoutTopMargin = (int)(rootActivity.getTouchX() * 0.895) + recommendMargin; 	// + recommend layout margin
			// おすすめお気に入り表示
			if (RootActivityImpl.appSettings.isFavoriteShopEnabled()) {
				FavoriteLayout favoriteLayout = new FavoriteLayout(getActivity());
				favoriteLayout.load(rootActivity, true);
				favoriteLayout.setOnFavoriteChangeFrameCallbackListener(this);

				FrameLayout.LayoutParams layoutParam;
				// The favorite block height adds 50 for both the 1440–1600 band and exactly 1080,
				// and 100 for any other width.
				if (screenWidth >= 1440 && screenWidth <= 1600) {
					layoutParam = new FrameLayout.LayoutParams(
							(int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 50);
				} else if (screenWidth == 1080) {
					layoutParam = new FrameLayout.LayoutParams(
							(int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 50);
				} else {
					layoutParam = new FrameLayout.LayoutParams(
							(int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 100);
				}
				// The favorite block starts at 1.175 of getTouchX() plus 55 × layoutScale; at 720
				// with layoutScale 1 that is 901.
				layoutParam.topMargin = (int) (rootActivity.getTouchX() * 1.175) + (int) (layoutScale * 55.0f);
				favoriteLayout.setLayoutParams(layoutParam);
				layout_member_area.addView(favoriteLayout);
				// The start button's base moves down by the block's content height and another 35
				// × layoutScale gap.
				contentLayoutTopMargin += favoriteLayout.contentHeight + recommendMargin; 	// content layout margin

				if (RootActivityImpl.favoriteShopData.getShopIds() != null && RootActivityImpl.favoriteShopData.getShopIds().size() != 0) {
					// Copies the stored favorite ids into selectedIds, so hasSelectedItems sees
					// favorites that were chosen earlier.
					selectedIds.addAll(RootActivityImpl.favoriteShopData.getShopIds());
				}
			}

			////Start Button////
			ImageButton startButton = new ImageButton(getActivity());
			startButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

			imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png";
			bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());
			//// 指定幅に画像をリサイズする
			if (fitRatio != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * fitRatio, bmImage.getHeight() * fitRatio);
			}

			startButton.setImageBitmap(bmImage);

			ver = Integer.valueOf(Build.VERSION.SDK_INT);
			if (ver < Build.VERSION_CODES.JELLY_BEAN) {
				startButton.setBackgroundDrawable(null);
			} else {
				startButton.setBackground(null);
			}

			FrameLayout.LayoutParams startButtonLayout  = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			startButtonLayout.gravity = Gravity.LEFT | Gravity.TOP;
			startButtonLayout.leftMargin = 0;
			// The start button sits 0.355 of getTouchX() below the base. At 720 with no favorite
			// block, that is (int)(679 + 255.6) = 934.
			startButtonLayout.topMargin = (int)(contentLayoutTopMargin + rootActivity.getTouchX() * 0.355);
			startButtonLayout.bottomMargin = (int)(rootActivity.getTouchX() * 0.04);
			startButton.setLayoutParams(startButtonLayout);

			layout_member_area.addView(startButton);
			startButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					//required parameter setting
					if (attrRequired) {
						// 値の検証
						if (!isFormComplete()) {
							// MemberAttributeFragment.this is needed because tag would otherwise
							// resolve inside the anonymous listener.
							postMessageWithData(MemberAttributeFragment.this.tag, "ATTR_ALERT", null);
							return;
						}
						if (checkRequired) {
							if (!hasSelectedItems()) {
								postMessageWithData(MemberAttributeFragment.this.tag, "ATTR_ALERT", null);
								return;
							}
						}
					}
					// As in the other builders, registering allows one "member_regist" post per
					// fragment instance; failed checks return before it is set.
					if (!registering) {
						registering = true;
						Bundle bundle = new Bundle();
						// リクエスト表示判定フラグ
						if ( RootActivityImpl.userInfo.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals("")) {
							bundle.putBoolean("ATTR_REGIST", true);
						} else {
							bundle.putBoolean("ATTR_REGIST", false);
						}
						postMessageWithData(MemberAttributeFragment.this.tag, "member_regist", bundle);
					}
				}
			});
		}catch (Exception e) {
			// Any exception ends the build here with no message, leaving the views added so far.
			return;
		}
	}

    /**
     * Builds the attribute form for users with a member card. A title banner and a card image come
     * first, with one card-number field or four stacked fields depending on useFourCardNumbers.
     * The attribute list, the four attribute rows offset by cardImageHeight and a favorites area
     * follow, then the register button. Every picker and card field writes its value to
     * SessionPrefs per appId, and stored values are shown over the userInfo values when present. A
     * running total in bitmapHeight and top places each block below the previous one.
     */
    public void buildCardNumberAttributeLayout() {
        try {
            rootActivity = ((RootActivityImpl) getActivity());
            resources = getActivity().getResources();
            ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            FrameLayout memberFrame = (FrameLayout) scrollView.findViewById(R.id.member_frame);
            memberFrame.setBackgroundColor(Color.rgb(241, 240, 235));
            String ImageFileName;
            String imagePath;
            Bitmap bitmap;
            int bitmapHeight;
            //新規会員登録
            //banner
            ImageFileName = "install_attribute_title.png";
            imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/" + ImageFileName;
            Bitmap bitmap1 = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());

            // fitRatio is measured against the unscaled banner width, before the banner is scaled.
            float fitRatio = rootActivity.getTouchX() / bitmap1.getWidth();
            // Only the banner is scaled with getAccelX(). The other images use fitRatio, so the two
            // factors must be kept apart when changing this.
            if (rootActivity.getAccelX() != 1.0f) {
                bitmap1 = CommonUtils.scaleBitmap(bitmap1, bitmap1.getWidth() * rootActivity.getAccelX(), bitmap1.getHeight() * rootActivity.getAccelX());
            }

            float scalingRatio = CommonUtils.getScalingRatio(getActivity());
            // The platform scaling ratio times fitRatio. It sizes card-field widths, the favorite
            // gap and the button's bottom margin.
            float magnification = scalingRatio * fitRatio;

            ImageView imageView = new ImageView(this.getActivity());
            imageView.setImageBitmap(bitmap1);
            FrameLayout.LayoutParams layoutParams;
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP;

            imageView.setLayoutParams(layoutParams);
            memberFrame.addView(imageView);
            // When useFourCardNumbers is false the card image has one number field. Otherwise it has four
            // stacked fields backed by getCardNumber to getCardNumber4.
            if (!rootActivity.useFourCardNumbers) {
                // カード番号1行のレイアウト
                bitmapHeight = (int) ((bitmap1.getHeight() + (rootActivity.getAccelX() * 30)));

                ImageFileName = "install_user_card.png";
                imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/" + ImageFileName;
                Bitmap cardBitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
                // The card image is scaled by fitRatio, or used as decoded when the ratio is
                // exactly 1.
                bitmap = fitRatio != 1.0f ? CommonUtils.scaleBitmap(cardBitmap, cardBitmap.getWidth() * fitRatio, cardBitmap.getHeight() * fitRatio) : cardBitmap;

                int cardBitmapHeight = bitmap.getHeight();
                // Kept in the field so every attribute row later in this method can add it to its
                // top margin.
                cardImageHeight = bitmap.getHeight();

                imageView = new ImageView(this.getActivity());
                imageView.setImageBitmap(bitmap);
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = bitmapHeight;
                // The card image gets 50 extra pixels of top margin for the 1440–1600 band and 30
                // for exactly 1080.
                if (screenWidth >= 1440 && screenWidth <= 1600) {
                    layoutParams.topMargin = bitmapHeight + 50;
                } else if (screenWidth == 1080) {
                    layoutParams.topMargin = bitmapHeight + 30;
                }
                imageView.setLayoutParams(layoutParams);
                memberFrame.addView(imageView);

                String cardNumberHint = resources.getString(R.string.member_cardnumber_hint);
                cardNumber1Field = new EditText(getActivity());
                if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumber1Field.setBackgroundDrawable(null);
                } else {
                    cardNumber1Field.setBackground(null);
                }
                // Raises the field above the card image it overlaps.
                cardNumber1Field.bringToFront();
                cardNumber1Field.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The empty-state size is getAccelX() × 16 divided by touchStartY, truncated to an
                // int.
                cardNumber1Field.setTextSize((int) ((rootActivity.getAccelX() * 16) / rootActivity.touchStartY));
                cardNumber1Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumber1Field.setHint(cardNumberHint);
                cardNumber1Field.setEllipsize(TextUtils.TruncateAt.END);
                cardNumber1Field.setSingleLine();
                cardNumber1Field.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumber1Field.setEnabled(true);
                cardNumber1Field.setMaxLines(1);
                InputFilter[] FilterArray = new InputFilter[1];
                // 最大10文字
                FilterArray[0] = new InputFilter.LengthFilter(10);
                cardNumber1Field.setFilters(FilterArray);
                Typeface cardNumber1Font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                cardNumber1Field.setTypeface(cardNumber1Font);
                // The userInfo card number is shown first. A non-empty stored number then replaces
                // it, so digits typed before a rebuild win.
                if (RootActivityImpl.userInfo.getCardNumber() != null && RootActivityImpl.userInfo.getCardNumber().length() > 0) {
                    cardNumber1Field.setText(RootActivityImpl.userInfo.getCardNumber());
                    cardNumber1Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                }
                String savedCardNumber1 = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCardNumber(rootActivity.appId);
                if (!savedCardNumber1.equals("")) {
                    cardNumber1Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                    cardNumber1Field.setText(savedCardNumber1);
                }
                // 行の変更のためリスナー設定
                cardNumber1Field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Each edit is written to the getCardNumber preference at once, so a
                        // rebuild restores what was typed; onCreateView clears the value to "" on
                        // a first inflation.
                        SpannableStringBuilder str = (SpannableStringBuilder) cardNumber1Field.getText();
                        String cardId = str.toString();
                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCardNumber(rootActivity.appId, cardId);
                        FrameLayout.LayoutParams cParams;
                        if (cardId == null || cardId.equals("")) {
                            //入力されていないときは小さめの文字サイズ
                            cardNumber1Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber1Field.setTextSize((int) ((rootActivity.getAccelX() * 14) / rootActivity.touchStartY));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), (int) (cardBitmapHeight * 0.0857));
                        } else {
                            //入力されているときは大きい文字サイズ
                            cardNumber1Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber1Field.setTextSize((int) ((rootActivity.getAccelX() * 32) / rootActivity.touchStartY));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), FrameLayout.LayoutParams.WRAP_CONTENT);
                        }
                        cParams.gravity = Gravity.TOP;
                        cParams.leftMargin = (int) (52.0 * magnification);
                        cParams.topMargin = (int) (cardBitmapHeight * 0.50);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                });    // end addTextChangedListener

                // The single field spans the full getTouchX() width and is 0.1375 of it tall. Its
                // top is 0.37 of getTouchX(), or 0.359 in the 720–800 band, which gives 258 at
                // 720.
                int cardNumber1Width = (int) rootActivity.getTouchX();
                int cardNumber1Height = (int) ((rootActivity.getTouchX()) * 0.1375);
                FrameLayout.LayoutParams cardIdLayoutParam = new FrameLayout.LayoutParams(cardNumber1Width, cardNumber1Height);
                cardIdLayoutParam.gravity = Gravity.RIGHT;
                int top = (int) ((rootActivity.getTouchX()) * 0.37);
                cardIdLayoutParam.topMargin = top;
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
                rowSpacing = (int) (rootActivity.getTouchX() * 0.135);
                bitmapHeight = (int) ((bitmap1.getHeight() + (rootActivity.getAccelX() * 30)));
                ImageFileName = "install_user_card-4.png";
                imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/" + ImageFileName;
                bitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
                if (fitRatio != 1.0f) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * fitRatio, bitmap.getHeight() * fitRatio);
                }

                int cardBitmapHeight = bitmap.getHeight();
                cardImageHeight = bitmap.getHeight();

                imageView = new ImageView(this.getActivity());
                imageView.setImageBitmap(bitmap);
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = bitmapHeight;
                if (screenWidth >= 1440 && screenWidth <= 1600) {
                    layoutParams.topMargin = bitmapHeight + 50;
                } else if (screenWidth == 1080) {
                    layoutParams.topMargin = bitmapHeight + 30;
                }
                imageView.setLayoutParams(layoutParams);
                memberFrame.addView(imageView);

                //カード番号1行目のEditText作成
                String cardNumberHint = resources.getString(R.string.member_cardnumber_hint);
                cardNumber2Field = new EditText(getActivity());
                if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumber2Field.setBackgroundDrawable(null);
                } else {
                    cardNumber2Field.setBackground(null);
                }
                cardNumber2Field.bringToFront();
                cardNumber2Field.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The four-row fields size their text from getAccelX() alone, without the
                // touchStartY divisor the single field uses.
                cardNumber2Field.setTextSize((int) (rootActivity.getAccelX() * 16));
                cardNumber2Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumber2Field.setHint(cardNumberHint);
                cardNumber2Field.setEllipsize(TextUtils.TruncateAt.END);
                cardNumber2Field.setSingleLine();
                cardNumber2Field.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumber2Field.setEnabled(true);
                cardNumber2Field.setMaxLines(1);
                InputFilter[] FilterArray2 = new InputFilter[1];
                FilterArray2[0] = new InputFilter.LengthFilter(15);
                cardNumber2Field.setFilters(FilterArray2);
                Typeface cardNumber2Font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                cardNumber2Field.setTypeface(cardNumber2Font);
                // The first of the four rows shows userInfo.getCardNumber1(), then any stored
                // getCardNumber value replaces it.
                if (RootActivityImpl.userInfo.getCardNumber1() != null && RootActivityImpl.userInfo.getCardNumber1().length() > 0) {
                    cardNumber2Field.setText(RootActivityImpl.userInfo.getCardNumber1());
                    cardNumber2Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                }
                // The first of the four fields shares the getCardNumber key with the single-field
                // layout, so either layout restores the same stored value.
                String savedCardNumber2 = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCardNumber(rootActivity.appId);
                if (!savedCardNumber2.equals("")) {
                    cardNumber2Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                    cardNumber2Field.setText(savedCardNumber2);
                }
                // 行の変更のためリスナー設定
                cardNumber2Field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Writes each edit of the first row to the getCardNumber preference.
                        SpannableStringBuilder str = (SpannableStringBuilder) cardNumber2Field.getText();
                        String cardId = str.toString();
                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCardNumber(rootActivity.appId, cardId);
                        FrameLayout.LayoutParams cParams;
                        if (cardId == null || cardId.equals("")) {
                            //入力されていないときは小さめの文字サイズ
                            cardNumber2Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber2Field.setTextSize((int) (rootActivity.getAccelX() * 16));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), (int) (cardBitmapHeight * 0.0857));
                        } else {
                            //入力されているときは大きい文字サイズ
                            cardNumber2Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber2Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), FrameLayout.LayoutParams.WRAP_CONTENT);
                        }
                        cParams.gravity = Gravity.TOP;
                        cParams.leftMargin = (int) (52.0 * magnification);
                        cParams.topMargin = (int) (cardBitmapHeight * 0.50);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }
                });    // end addTextChangedListener

                int cardNumber2Width = (int) rootActivity.getTouchX();
                int cardNumber2Height = (int) ((rootActivity.getTouchX()) * 0.1375);
                FrameLayout.LayoutParams cardIdLayoutParam3 = new FrameLayout.LayoutParams(cardNumber2Width, cardNumber2Height);
                cardIdLayoutParam3.gravity = Gravity.RIGHT;
                // First row of the four. At a width of 720 it sits at 265 px and each following
                // row adds rowSpacing.
                int top3 = (int) ((rootActivity.getTouchX()) * 0.369);
                cardIdLayoutParam3.topMargin = top3;
                cardNumber2Field.setLayoutParams(cardIdLayoutParam3);
                cardNumber2Field.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(cardNumber2Field);

                //カード番号2行目のEditText作成
                cardNumberHint = resources.getString(R.string.member_cardnumber_hint);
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
                cardNumber3Field.setHint(cardNumberHint);
                cardNumber3Field.setEllipsize(TextUtils.TruncateAt.END);
                cardNumber3Field.setSingleLine();
                cardNumber3Field.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumber3Field.setEnabled(true);
                cardNumber3Field.setMaxLines(1);
                InputFilter[] FilterArray3 = new InputFilter[1];
                FilterArray3[0] = new InputFilter.LengthFilter(15);
                cardNumber3Field.setFilters(FilterArray3);
                Typeface cardNumber3Font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                cardNumber3Field.setTypeface(cardNumber3Font);
                if (RootActivityImpl.userInfo.getCardNumber2() != null && RootActivityImpl.userInfo.getCardNumber2().length() > 0) {
                    cardNumber3Field.setText(RootActivityImpl.userInfo.getCardNumber2());
                    cardNumber3Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                }
                // The second row reads and writes the getCardNumber2 preference, one key behind
                // its field number.
                String savedCardNumber3 = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCardNumber2(rootActivity.appId);
                if (!savedCardNumber3.equals("")) {
                    cardNumber3Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                    cardNumber3Field.setText(savedCardNumber3);
                }
                // 行の変更のためリスナー設定
                cardNumber3Field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Writes each edit of the second row to the getCardNumber2 preference.
                        SpannableStringBuilder str = (SpannableStringBuilder) cardNumber3Field.getText();
                        String cardId = str.toString();
                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCardNumber2(rootActivity.appId, cardId);
                        FrameLayout.LayoutParams cParams;
                        if (cardId == null || cardId.equals("")) {
                            //入力されていないときは小さめの文字サイズ
                            cardNumber3Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber3Field.setTextSize((int) (rootActivity.getAccelX() * 14));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), (int) (cardBitmapHeight * 0.0857));
                        } else {
                            //入力されているときは大きい文字サイズ
                            cardNumber3Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber3Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), FrameLayout.LayoutParams.WRAP_CONTENT);
                        }
                        cParams.gravity = Gravity.TOP;
                        cParams.leftMargin = (int) (52.0 * magnification);
                        cParams.topMargin = (int) (cardBitmapHeight * 0.50);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }
                });    // end addTextChangedListener

                int cardNumber3Width = (int) rootActivity.getTouchX();
                int cardNumber3Height = (int) ((rootActivity.getTouchX()) * 0.1375);
                FrameLayout.LayoutParams cardIdLayoutParam4 = new FrameLayout.LayoutParams(cardNumber3Width, cardNumber3Height);
                cardIdLayoutParam4.gravity = Gravity.RIGHT;
                int top4 = (int) ((rootActivity.getTouchX()) * 0.369);
                // Each later row adds one more rowSpacing. At 720 the rows start at 265, 362 and
                // 459.
                cardIdLayoutParam4.topMargin = top4 + rowSpacing;
                cardNumber3Field.setLayoutParams(cardIdLayoutParam4);
                cardNumber3Field.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(cardNumber3Field);

                //カード番号3行目のEditText作成
                cardNumberHint = resources.getString(R.string.member_cardnumber_hint);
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
                cardNumber4Field.setHint(cardNumberHint);
                cardNumber4Field.setEllipsize(TextUtils.TruncateAt.END);
                cardNumber4Field.setSingleLine();
                cardNumber4Field.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumber4Field.setEnabled(true);
                cardNumber4Field.setMaxLines(1);
                InputFilter[] FilterArray4 = new InputFilter[1];
                FilterArray4[0] = new InputFilter.LengthFilter(15);
                cardNumber4Field.setFilters(FilterArray4);
                Typeface cardNumber4Font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                cardNumber4Field.setTypeface(cardNumber4Font);
                if (RootActivityImpl.userInfo.getCardNumber3() != null && RootActivityImpl.userInfo.getCardNumber3().length() > 0) {
                    cardNumber4Field.setText(RootActivityImpl.userInfo.getCardNumber3());
                    cardNumber4Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                }
                String savedCardNumber4 = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCardNumber3(rootActivity.appId);
                if (!savedCardNumber4.equals("")) {
                    cardNumber4Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                    cardNumber4Field.setText(savedCardNumber4);
                }
                // 行の変更のためリスナー設定
                cardNumber4Field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Writes each edit of the third row to the getCardNumber3 preference.
                        SpannableStringBuilder str = (SpannableStringBuilder) cardNumber4Field.getText();
                        String cardId = str.toString();
                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCardNumber3(rootActivity.appId, cardId);
                        FrameLayout.LayoutParams cParams;
                        if (cardId == null || cardId.equals("")) {
                            //入力されていないときは小さめの文字サイズ
                            cardNumber4Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber4Field.setTextSize((int) (rootActivity.getAccelX() * 14));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), (int) (cardBitmapHeight * 0.0857));
                        } else {
                            //入力されているときは大きい文字サイズ
                            cardNumber4Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber4Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), FrameLayout.LayoutParams.WRAP_CONTENT);
                        }
                        cParams.gravity = Gravity.TOP;
                        cParams.leftMargin = (int) (52.0 * magnification);
                        cParams.topMargin = (int) (cardBitmapHeight * 0.50);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }
                });    // end addTextChangedListener

                int cardNumber4Width = (int) rootActivity.getTouchX();
                int cardNumber4Height = (int) ((rootActivity.getTouchX()) * 0.1375);
                FrameLayout.LayoutParams cardIdLayoutParam5 = new FrameLayout.LayoutParams(cardNumber4Width, cardNumber4Height);
                cardIdLayoutParam5.gravity = Gravity.RIGHT;
                int top5 = (int) ((rootActivity.getTouchX()) * 0.369);
                cardIdLayoutParam5.topMargin = top5 + rowSpacing * 2;
                cardNumber4Field.setLayoutParams(cardIdLayoutParam5);
                cardNumber4Field.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(cardNumber4Field);

                //カード番号4行目のEditText作成
                cardNumberHint = resources.getString(R.string.member_cardnumber_hint);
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
                cardNumber5Field.setHint(cardNumberHint);
                cardNumber5Field.setEllipsize(TextUtils.TruncateAt.END);
                cardNumber5Field.setSingleLine();
                cardNumber5Field.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumber5Field.setEnabled(true);
                cardNumber5Field.setMaxLines(1);
                InputFilter[] FilterArray5 = new InputFilter[1];
                FilterArray5[0] = new InputFilter.LengthFilter(15);
                cardNumber5Field.setFilters(FilterArray5);
                Typeface cardNumber5Font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                cardNumber5Field.setTypeface(cardNumber5Font);
                if (RootActivityImpl.userInfo.getCardNumber4() != null && RootActivityImpl.userInfo.getCardNumber4().length() > 0) {
                    cardNumber5Field.setText(RootActivityImpl.userInfo.getCardNumber4());
                    cardNumber5Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                }
                String savedCardNumber5 = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCardNumber4(rootActivity.appId);
                if (!savedCardNumber5.equals("")) {
                    cardNumber5Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                    cardNumber5Field.setText(savedCardNumber5);
                }
                // 行の変更のためリスナー設定
                cardNumber5Field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Writes each edit of the fourth row to the getCardNumber4 preference.
                        SpannableStringBuilder str = (SpannableStringBuilder) cardNumber5Field.getText();
                        String cardId = str.toString();
                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCardNumber4(rootActivity.appId, cardId);
                        FrameLayout.LayoutParams cParams;
                        if (cardId == null || cardId.equals("")) {
                            //入力されていないときは小さめの文字サイズ
                            cardNumber5Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber5Field.setTextSize((int) (rootActivity.getAccelX() * 14));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), (int) (cardBitmapHeight * 0.0857));
                        } else {
                            //入力されているときは大きい文字サイズ
                            cardNumber5Field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumber5Field.setTextSize((int) (rootActivity.getAccelX() * 32));
                            cParams = new FrameLayout.LayoutParams((int) (538 * magnification), FrameLayout.LayoutParams.WRAP_CONTENT);
                        }
                        cParams.gravity = Gravity.TOP;
                        cParams.leftMargin = (int) (52.0 * magnification);
                        cParams.topMargin = (int) (cardBitmapHeight * 0.50);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }
                });    // end addTextChangedListener

                int cardNumber5Width = (int) rootActivity.getTouchX();
                int cardNumber5Height = (int) ((rootActivity.getTouchX()) * 0.1375);
                FrameLayout.LayoutParams cardIdLayoutParam6 = new FrameLayout.LayoutParams(cardNumber5Width, cardNumber5Height);
                cardIdLayoutParam6.gravity = Gravity.RIGHT;
                // The fourth row starts from 0.365 rather than 0.369. At 720 that is 262 + 3 × 97
                // = 553.
                int top6 = (int) ((rootActivity.getTouchX()) * 0.365);
                cardIdLayoutParam6.topMargin = top6 + rowSpacing * 3;
                cardNumber5Field.setLayoutParams(cardIdLayoutParam6);
                cardNumber5Field.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(cardNumber5Field);
            }

            // ***********************************************************************
            //   属性 ラベル
            // ***********************************************************************
            if (rootActivity.getTouchX() <= 540) {
                // bitmapHeight grows by the card height plus a band-specific gap: 30 × getAccelX()
                // for 540 or less, 40 for 720 to 800, 120 for 1080 and 150 for 1440 to 1600. Other
                // widths add nothing. A 230 start with a 400-pixel card at 720 gives 670.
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
            imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/" + ImageFileName;
            bitmap1 = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());

            // isMeacaApp swaps in a second attribute-list image, scaled by fitRatio like the
            // first.
            if (rootActivity.isMeacaApp) {
                ImageFileName = "install_attribute_list_2.png";
                imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/" + ImageFileName;
                bitmap1 = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
            }
            if (fitRatio != 1.0f) {
                bitmap1 = CommonUtils.scaleBitmap(bitmap1, bitmap1.getWidth() * fitRatio, bitmap1.getHeight() * fitRatio);
            }
            imageView = new ImageView(this.getActivity());
            imageView.setImageBitmap(bitmap1);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The attribute list image sits at the running bitmapHeight, below the card.
            layoutParams.topMargin = bitmapHeight;
            imageView.setLayoutParams(layoutParams);
            memberFrame.addView(imageView);

            // *************************************************************************************************
            //   属性 - 性別
            // *************************************************************************************************
            String gender;
            String head = resources.getString(R.string.dialog_attribute_title);
            // 性別のリストを作成
            String[] genderItems = resources.getStringArray(R.array.array_gender_attr);
            ArrayList<String> list = new ArrayList<>();
            for (String item : genderItems) {
                list.add(item);
            }
            genderDialog = CommonUtils.createListView(getActivity(), list);
            genderDialog.setTitle(head);      // ダイアログタイトルをセット
            // The gender picker can be cancelled without choosing anything.
            genderDialog.setCancelable(true);  // キャンセルを押下できるように設定
            AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    if (!genderPending) {
                        return;
                    }

                    genderPending = false;

                    // spinner が選択された時の処理
                    String selectedItem = list.get(position);
                    genderText.setText(selectedItem);

                    (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setGender(rootActivity.appId, selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };
            genderDialog.setOnItemSelectedListener(genderListener);
            genderDialog.setOnItemSelectedEvenIfUnchangedListener(genderListener);
            String attributeHint = resources.getString(R.string.member_attribute_hint);
            genderText = new TextView(getActivity());
            genderText.setTextColor(Color.rgb(61, 49, 28));
            genderText.setHint(attributeHint);
            genderText.setTextSize(rootActivity.getAccelX() * 16 / rootActivity.touchStartY);
            genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            genderText.setPadding(20, 0, 0, 0);
            gender = RootActivityImpl.userInfo.getGender();

            if (!(gender.isEmpty()) && !(gender.equals(""))) {
                genderText.setText(gender);
            }
            // 保存済みの値を初期値として入れる
            String curGender = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getGender(rootActivity.appId);
            // "1" is the marker onCreateView writes for no choice, so only a real stored gender
            // replaces the account value.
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
            int genderWidth = (int) (rootActivity.getTouchX());
            int genderHeight = (int) (rootActivity.getTouchX() * 0.1375);
            FrameLayout.LayoutParams layoutParams11 = new FrameLayout.LayoutParams(genderWidth, genderHeight);
            layoutParams11.gravity = Gravity.RIGHT;
            int topGender = (int) (rootActivity.getTouchX() * 0.357);
            // Gender rows use the same fractions as the favorite builder, shifted down by the card
            // height. At 720 with a 400-pixel card that is 249 + 400 = 649.
            layoutParams11.topMargin = topGender + cardImageHeight;
            if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                layoutParams11.topMargin = (int) (rootActivity.getTouchX() * 0.347) + cardImageHeight;
            } else if (rootActivity.getTouchX() == 1080) {
                layoutParams11.topMargin = (int) (rootActivity.getTouchX() * 0.376) + cardImageHeight;
            } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                layoutParams11.topMargin = (int) (rootActivity.getTouchX() * 0.376) + cardImageHeight;
            }

            genderDialog.setVisibility(View.INVISIBLE);
            memberFrame.addView(genderDialog);
            genderText.setLayoutParams(layoutParams11);
            genderText.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
            memberFrame.addView(genderText);

            // The occupation picker is shown only when downloadInProgress is set and the language
            // code is "ja". Otherwise the age picker takes the same slot.
            if (rootActivity.downloadInProgress && languageCode.equals("ja")) {
                // *************************************************************************************************
                //   属性 - 職業
                // *************************************************************************************************
                String[] workArray = resources.getStringArray(R.array.array_work);
                ArrayList<String> workList = new ArrayList<>();
                for (String item : workArray) {
                    workList.add(item);
                }
                workDialog = CommonUtils.createListView(getActivity(), workList);
                workDialog.setTitle(head);      // ダイアログタイトルをセット
                workDialog.setCancelable(true);  // キャンセルを押下できるように設定
                AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                        if (!workPending) {
                            return;
                        }

                        workPending = false;
                        // spinner が選択された時の処理
                        String selectedItem = workList.get(position);
                        workText.setText(selectedItem);

                        (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setWork(rootActivity.appId, selectedItem);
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
                workText.setHint(attributeHint);
                workText.setTextSize(rootActivity.getAccelX() * 16 / rootActivity.touchStartY);
                workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                workText.setPadding(20, 0, 0, 0);
                String work = RootActivityImpl.userInfo.getWork();
                if (work != null && !(work.equals(""))) {
                    workText.setText(work);
                }

                // 保存済みの値を初期値として入れる
                String curWork = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getWork(rootActivity.appId);
                // A stored work value other than "1" replaces the one from userInfo.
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

                int workWidth = (int) (rootActivity.getTouchX());
                int workHeight = (int) (rootActivity.getTouchX() * 0.1375);
                FrameLayout.LayoutParams workParams = new FrameLayout.LayoutParams(workWidth, workHeight);
                workParams.gravity = Gravity.RIGHT;
                int topWork = (int) (rootActivity.getTouchX() * 0.4915);

                workParams.topMargin = topWork + cardImageHeight;
                if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                    // The work row uses the same band fractions as the age row, plus
                    // cardImageHeight.
                    workParams.topMargin = (int) (rootActivity.getTouchX() * 0.4815) + cardImageHeight;
                } else if (rootActivity.getTouchX() == 1080) {
                    workParams.topMargin = (int) (rootActivity.getTouchX() * 0.5165) + cardImageHeight;
                } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                    workParams.topMargin = (int) (rootActivity.getTouchX() * 0.5065) + cardImageHeight;
                }
                workDialog.setVisibility(View.INVISIBLE);
                memberFrame.addView(workDialog);
                workText.setLayoutParams(workParams);
                workText.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(workText);
            } else {
                // *************************************************************************************************
                //   属性 - 年代
                // *************************************************************************************************
                String[] ageItems = resources.getStringArray(R.array.array_age_attr);
                ArrayList<String> list2 = new ArrayList<>();
                for (String item : ageItems) {
                    list2.add(item);
                }
                ageDialog = CommonUtils.createListView(getActivity(), list2);
                ageDialog.setTitle(head);      // ダイアログタイトルをセット
                ageDialog.setCancelable(true);  // キャンセルを押下できるように設定
                AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                        if (!agePending) {
                            return;
                        }

                        agePending = false;
                        // spinner が選択された時の処理
                        String selectedItem = list2.get(position);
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
                ageText.setHint(attributeHint);
                // The age text size is truncated to an int, unlike the other value rows in this
                // method.
                ageText.setTextSize((int) (rootActivity.getAccelX() * 16 / rootActivity.touchStartY));
                ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ageText.setPadding(20, 0, 0, 0);
                String age = RootActivityImpl.userInfo.getAge();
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

                int ageWidth = (int) (rootActivity.getTouchX());
                int ageHeight = (int) (rootActivity.getTouchX() * 0.1375);
                FrameLayout.LayoutParams ageParams = new FrameLayout.LayoutParams(ageWidth, ageHeight);
                ageParams.gravity = Gravity.RIGHT;
                int topAge = (int) (rootActivity.getTouchX() * 0.4915);

                ageParams.topMargin = topAge + cardImageHeight;
                if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                    ageParams.topMargin = (int) (rootActivity.getTouchX() * 0.4815) + cardImageHeight;
                } else if (rootActivity.getTouchX() == 1080) {
                    ageParams.topMargin = (int) (rootActivity.getTouchX() * 0.5165) + cardImageHeight;
                } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                    ageParams.topMargin = (int) (rootActivity.getTouchX() * 0.5065) + cardImageHeight;
                }
                ageDialog.setVisibility(View.INVISIBLE);
                memberFrame.addView(ageDialog);
                ageText.setLayoutParams(ageParams);
                ageText.setPadding(0, 0, (int) ((rootActivity.getTouchX()) * 0.046), 0);
                memberFrame.addView(ageText);
            }
            // *************************************************************************************************
            //   属性 - カテゴリー
            // *************************************************************************************************
            TextView categoryLabel = new TextView(getActivity());
            categoryLabel.setTextColor(Color.rgb(187, 187, 187));
            categoryLabel.setGravity(Gravity.CENTER_VERTICAL);
            categoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f / rootActivity.touchStartY);
            categoryLabel.setLines(2);
            categoryLabel.setText(RootActivityImpl.appSettings.getUsersPropertyParam1Name());
            int width = (int) (rootActivity.getTouchX() * 0.2303);
            int height = (int) ((rootActivity.getTouchX()) * 0.1375);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(width, height);
            layoutParams2.gravity = Gravity.LEFT;
            int labelLeftMargin = (int) ((rootActivity.getTouchX()) * 0.046);
            layoutParams2.leftMargin = labelLeftMargin;

            int top = (int) ((rootActivity.getTouchX()) * 0.625);
            // Category label and value rows share the same top: 0.625 of getTouchX() plus the card
            // height, with the same band changes.
            layoutParams2.topMargin = top + cardImageHeight;

            if (rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <= 800) {
                layoutParams2.topMargin = (int) (rootActivity.getTouchX() * 0.610) + cardImageHeight;
            } else if (rootActivity.getTouchX() == 1080) {
                layoutParams2.topMargin = (int) (rootActivity.getTouchX() * 0.645) + cardImageHeight;
            } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                layoutParams2.topMargin = (int) (rootActivity.getTouchX() * 0.635) + cardImageHeight;
            }
            categoryLabel.setLayoutParams(layoutParams2);
            memberFrame.addView(categoryLabel);

            //************************************************************************
            // カテゴリーリスト
            //************************************************************************
            String category;
            ArrayList<String> categoryList;
            if (RootActivityImpl.appSettings.getUsersPropertyParam1Values() != null) {
                categoryList = RootActivityImpl.appSettings.getUsersPropertyParam1Values();
                categoryDialog = CommonUtils.createListView(getActivity(), categoryList);
            } else {
                categoryList = new ArrayList<>();
                categoryDialog = CommonUtils.createListView(getActivity(), categoryList);
            }
            categoryDialog.setTitle(head);      // ダイアログタイトルをセット
            categoryDialog.setCancelable(true);  // キャンセルを押下できるように設定
            AdapterView.OnItemSelectedListener categoryListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    if (!categoryPending) {
                        return;
                    }

                    categoryPending = false;
                    // spinner が選択された時の処理
                    String selectedItem = RootActivityImpl.appSettings.getUsersPropertyParam1Values().get(position);
                    categoryText.setText(selectedItem);

                    (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setCategory(rootActivity.appId, selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };
            categoryDialog.setOnItemSelectedListener(categoryListener);
            categoryDialog.setOnItemSelectedEvenIfUnchangedListener(categoryListener);

            categoryText = new TextView(getActivity());
            categoryText.setTextColor(Color.rgb(61, 49, 28));
            categoryText.setHint(attributeHint);
            categoryText.setTextSize(rootActivity.getAccelX() * 16 / rootActivity.touchStartY);
            categoryText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            categoryText.setPadding(20, 0, 0, 0);

            category = RootActivityImpl.userInfo.getAttr1();
            // getAttr1() must not return null here, because isEmpty() is called on it directly.
            if (!(category.isEmpty()) && !(category.equals(""))) {
                categoryText.setText(category);
            }

            // 保存済みの値を初期値として入れる
            String curCategory = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getCategory(rootActivity.appId);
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
            TextView hobbyLabel = new TextView(getActivity());
            hobbyLabel.setTextColor(Color.rgb(187, 187, 187));
            hobbyLabel.setGravity(Gravity.CENTER_VERTICAL);
            hobbyLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f / rootActivity.touchStartY);
            hobbyLabel.setLines(2);
            hobbyLabel.setText(RootActivityImpl.appSettings.getUsersPropertyParam2Name());
            hobbyLabel.setEllipsize(TextUtils.TruncateAt.END);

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

            hobbyLabel.setLayoutParams(layoutParams6);
            memberFrame.addView(hobbyLabel);

            //********************************************************************************************
            // カテゴリーリスト（趣味）
            //********************************************************************************************
            String hobby;
            ArrayList<String> hobbyList;
            if (RootActivityImpl.appSettings.getUsersPropertyParam2Values() != null) {
                hobbyList = RootActivityImpl.appSettings.getUsersPropertyParam2Values();
                hobbySpinner = CommonUtils.createListView(getActivity(), hobbyList);
            } else {
                hobbyList = new ArrayList<String>();
                hobbySpinner = CommonUtils.createListView(getActivity(), hobbyList);
            }
            // Unlike the other pickers, setCancelable is not called for the hobby dialog.
            hobbySpinner.setTitle(head);      // ダイアログタイトルをセット
            AdapterView.OnItemSelectedListener hobbyListener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    if (!hobbySelecting) {
                        return;
                    }
                    hobbySelecting = false;
                    // spinner が選択された時の処理
                    String selectedItem = RootActivityImpl.appSettings.getUsersPropertyParam2Values().get(position);
                    hobbyText.setText(selectedItem);

                    (SessionPrefs.getInstance(rootActivity.getApplicationContext())).setAddress(rootActivity.appId, selectedItem);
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
            hobbyText.setHint(attributeHint);
            hobbyText.setTextSize(rootActivity.getAccelX() * 16 / rootActivity.touchStartY);
            hobbyText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            hobbyText.setPadding(20, 0, 0, 5);

            hobby = RootActivityImpl.userInfo.getAttr2();
            // getAttr2() must not return null here, because isEmpty() is called on it directly.
            if (!(hobby.isEmpty()) && !(hobby.equals(""))) {
                hobbyText.setText(hobby);
            }

            // 保存済みの値を初期値として入れる
            String curHobby = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getAddress(rootActivity.appId);
            // A stored hobby value other than "1" replaces the one from userInfo.getAttr2().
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
            // The hobby value row takes the label's left inset as its right margin.
            layoutParams5.rightMargin = labelLeftMargin;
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
            favoriteMode = RootActivityImpl.appSettings.isFavoriteShopCategoryEnabled();
            if (rootActivity.useFourCardNumbers) {
                if (!favoriteMode) {
                    // With four card rows and no favorite category mode, the next block starts
                    // below the attribute list image: a running height of 670 and a 500-pixel list
                    // with getAccelX() of 1 give 1171.
                    top = bitmapHeight + (int) (bitmap1.getHeight() + (rootActivity.getAccelX()));
                    if (RootActivityImpl.appSettings.isFavoriteShopEnabled()) {
                        FavoriteLayout favoriteLayout = new FavoriteLayout(getActivity());
                        favoriteLayout.load(rootActivity, true);
                        favoriteLayout.setOnFavoriteChangeFrameCallbackListener(this);

                        FrameLayout.LayoutParams layoutParams7;
                        // Favorite block sizing by width: 1440–1600 adds 90 in height and 100 in
                        // offset, exactly 1080 adds 70 and 60, widths other than 720, 768 and 800
                        // add 20 and start 10 higher, and those three add 40 with no offset.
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

                        // The gap after the favorite block, 40 × magnification, is added to top so
                        // the register button follows the block.
                        int favoriteGap = (int) (40 * magnification);
                        top = top + favoriteLayout.contentHeight + favoriteGap;

                        // Shop ids are appended to selectedIds, so any ids already in the list
                        // stay there and may repeat.
                        if (RootActivityImpl.favoriteShopData.getShopIds() != null && RootActivityImpl.favoriteShopData.getShopIds().size() != 0) {
                            selectedIds.addAll(RootActivityImpl.favoriteShopData.getShopIds());
                        }
                    }
                } else {
                    // favTop is only used to derive settingTop and tableTop, which feed the
                    // register button's position.
                    int favTop = bitmapHeight + bitmap1.getHeight();
                    ImageView favTitleImage = new ImageView(getActivity());
                    String favoriteTitleFile = "install_attribute_favtitle.png";
                    imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/" + favoriteTitleFile;
                    Bitmap bitmap2 = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
                    if (fitRatio != 1.0f) {
                        bitmap2 = CommonUtils.scaleBitmap(bitmap2, bitmap2.getWidth() * fitRatio, bitmap2.getHeight() * fitRatio);
                    }
                    favTitleImage.setImageBitmap(bitmap2);
                    // settingTop adds the favorites title height to favTop.
                    int settingTop = favTop + bitmap2.getHeight();

                    FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    titleParams.gravity = Gravity.TOP | Gravity.LEFT;
                    // The favorites title sits at 0.95 of getTouchX() plus the card height, or
                    // 1.035 for exactly 1080 and 1.015 for 1440 to 1600.
                    titleParams.topMargin = (int) (rootActivity.getTouchX() * 0.95) + cardImageHeight;
                    if (rootActivity.getTouchX() == 1080) {
                        titleParams.topMargin = (int) (rootActivity.getTouchX() * 1.035) + cardImageHeight;
                    } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
                        titleParams.topMargin = (int) (rootActivity.getTouchX() * 1.015) + cardImageHeight;
                    }
                    // The chained assignment sets the title's bottom margin and keeps the same
                    // value for the settings icon.
                    int bottomMargin = titleParams.bottomMargin = (int) (20.0f * magnification);
                    favTitleImage.setLayoutParams(titleParams);
                    memberFrame.addView(favTitleImage);

                    //*** お気に入りマーク　ＩＭＧ
                    ImageView settingImage = new ImageView(getActivity());
                    String settingFile = "multi_setting.png";
                    imagePath = SessionPrefs.getInstance(rootActivity).getUrlCommon() + "multi/" + settingFile;
                    Bitmap bitmap10 = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
                    if (fitRatio != 1.0f) {
                        bitmap10 = CommonUtils.scaleBitmap(bitmap10, bitmap10.getWidth() * fitRatio, bitmap10.getHeight() * fitRatio);
                    }
                    // tableTop adds the icon height, so top below ends up after the icon and all
                    // table rows.
                    int tableTop = settingTop + bitmap10.getHeight();
                    // Here settingImageHeight is the scaled icon height without the getAccelX()
                    // factor used on the other favorite path.
                    settingImageHeight = bitmap10.getHeight();
                    settingImage.setImageBitmap(bitmap10);
                    FrameLayout.LayoutParams settingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    settingParams.gravity = Gravity.TOP | Gravity.LEFT;
                    // The icon top is 1.18 of getTouchX() divided by getAccelX(), plus the card
                    // height; widths of 540 or less use 1.13 instead.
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
                            // As in the favorite builder, the icon only logs a move_category event
                            // with memberToShop set.
                            rootActivity.logEvent(tag, "move_category", bundle);
                        }
                    });

                    String currentFavoriteShop = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getShopId(rootActivity.appId);
                    // Stored shop ids are comma-separated text, for example "12,7" gives 12 and 7.
                    // The empty check avoids parsing the single empty element that splitting ""
                    // returns; a non-numeric part throws into the catch.
                    List<String> savedIds = Arrays.asList(currentFavoriteShop.split(","));
                    ArrayList<String> list2 = new ArrayList<>(savedIds);
                    if (currentFavoriteShop != null && !currentFavoriteShop.equals("")) {
                        for (int idIndex = 0; idIndex < list2.size(); idIndex++) {
                            selectedIds.add(Integer.valueOf(Integer.parseInt(list2.get(idIndex))));
                        }
                    }

                    ArrayList<ShopListData> localList = RootActivityImpl.shopListData.getShops();
                    TableLayout cellTable = new TableLayout(getActivity());

                    int count = 0;
                    // Walks every shop in shopListData and adds a CellView for each one whose id
                    // is in selectedIds, passing the shop's index so buildRow can read its name.
                    // count records how many rows were added; ids that match no shop add nothing.
                    for (int index = 0; index < localList.size(); index++) {
                        if (selectedIds != null && selectedIds.contains(localList.get(index).getId())) {
                            cellTable.addView(new CellView(getActivity()).buildRow(index), createTableParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                            ++count;
                        }
                    }

                    FrameLayout.LayoutParams layoutParams70 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams70.gravity = Gravity.TOP;
                    // The table sits directly below the settings icon, using the same formula plus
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
                    String cellImagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/" + cellTitle;
                    Bitmap b2 = BitmapFactory.decodeFile(new File(cellImagePath).getAbsolutePath());
                    // top ends up below the table: tableTop plus one cell height per row. With a
                    // tableTop of 1300, a 90-pixel cell and 3 rows, that is 1570.
                    top = tableTop + (rootActivity.getAccelX() != 1.0f
                            ? CommonUtils.scaleBitmap(b2, rootActivity.getTouchX(), b2.getHeight() * rootActivity.getAccelX())
                            : b2).getHeight() * count;
                }
            } else {
                if (!favoriteMode) {
                    // With one card field and no favorite category mode, the next block starts at
                    // 1.25 of getTouchX() plus a gap of 35 × magnification.
                    int spacing = (int) (35.0f * magnification);
                    top = (int) (rootActivity.getTouchX() * 1.25) + spacing;
                    if (RootActivityImpl.appSettings.isFavoriteShopEnabled()) {
                        FavoriteLayout favoriteLayout = new FavoriteLayout(getActivity());
                        favoriteLayout.load(rootActivity, true);
                        favoriteLayout.setOnFavoriteChangeFrameCallbackListener(this);

                        FrameLayout.LayoutParams layoutParams7;
                        if (screenWidth >= 1440 && screenWidth <= 1600) {
                            layoutParams7 = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 70);
                        } else if (screenWidth == 1080) {
                            layoutParams7 = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 50);
                        } else {
                            // Favorite block height adds 70 for the 1440–1600 band, 50 for exactly
                            // 1080 and 100 otherwise.
                            layoutParams7 = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 100);
                        }
                        // The favorite block starts at 1.27 of getTouchX(), while top moves down
                        // by its content height and another gap.
                        layoutParams7.topMargin = (int) (rootActivity.getTouchX() * 1.27);
                        favoriteLayout.setLayoutParams(layoutParams7);
                        memberFrame.addView(favoriteLayout);
                        top += favoriteLayout.contentHeight + spacing;
                        if (RootActivityImpl.favoriteShopData.getShopIds() != null && RootActivityImpl.favoriteShopData.getShopIds().size() != 0) {
                            selectedIds.addAll(RootActivityImpl.favoriteShopData.getShopIds());
                        }
                    }
                } else {
                    ImageView favTitleImage = new ImageView(getActivity());
                    String favoriteTitleFile = "install_attribute_favtitle.png";
                    imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/" + favoriteTitleFile;
                    Bitmap bitmap2 = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
                    favTitleImage.setImageBitmap(fitRatio != 1.0f
                            ? CommonUtils.scaleBitmap(bitmap2, bitmap2.getWidth() * fitRatio, bitmap2.getHeight() * fitRatio) : bitmap2);
                    FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    titleParams.gravity = Gravity.TOP | Gravity.LEFT;
                    titleParams.topMargin = (int) (rootActivity.getTouchX() * 1.25);
                    int bottomMargin = titleParams.bottomMargin = (int) (20.0f * magnification);
                    favTitleImage.setLayoutParams(titleParams);
                    memberFrame.addView(favTitleImage);

                    //*** お気に入りマーク　ＩＭＧ
                    ImageView settingImage = new ImageView(getActivity());
                    String settingFile = "multi_setting.png";
                    imagePath = SessionPrefs.getInstance(rootActivity).getUrlCommon() + "multi/" + settingFile;
                    Bitmap bitmap10 = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
                    if (fitRatio != 1.0f) {
                        bitmap10 = CommonUtils.scaleBitmap(bitmap10, bitmap10.getWidth() * fitRatio, bitmap10.getHeight() * fitRatio);
                    }
                    // On this path settingImageHeight includes the getAccelX() factor, giving the
                    // shop rows their height.
                    settingImageHeight = (int) (bitmap10.getHeight() * rootActivity.getAccelX());
                    settingImage.setImageBitmap(bitmap10);
                    FrameLayout.LayoutParams settingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    settingParams.gravity = Gravity.TOP | Gravity.LEFT;
                    // Fixed tops on this path: title at 1.25, icon at 1.4 and table at 1.54 of
                    // getTouchX(). At 720 these are 900, 1008 and 1108.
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
                            rootActivity.logEvent(tag, "move_category", bundle);
                        }
                    });

                    // Parses stored shop ids the same way as the four-row path, appending them to
                    // selectedIds.
                    String currentFavoriteShop = (SessionPrefs.getInstance(rootActivity.getApplicationContext())).getShopId(rootActivity.appId);
                    List<String> savedIds = Arrays.asList(currentFavoriteShop.split(","));
                    ArrayList<String> list2 = new ArrayList<>(savedIds);
                    if (currentFavoriteShop != null && !currentFavoriteShop.equals("")) {
                        for (int idIndex = 0; idIndex < list2.size(); idIndex++) {
                            selectedIds.add(Integer.valueOf(Integer.parseInt(list2.get(idIndex))));
                        }
                    }

                    ArrayList<ShopListData> localList = RootActivityImpl.shopListData.getShops();
                    TableLayout cellTable = new TableLayout(getActivity());

                    int count = 0;
                    for (int index = 0; index < localList.size(); index++) {
                        if (selectedIds != null && selectedIds.contains(localList.get(index).getId())) {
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
                    String cellImagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/" + cellTitle;
                    Bitmap b2 = BitmapFactory.decodeFile(new File(cellImagePath).getAbsolutePath());
                    int cellHeight = (rootActivity.getAccelX() != 1.0f
                            ? CommonUtils.scaleBitmap(b2, rootActivity.getTouchX(), b2.getHeight() * rootActivity.getAccelX())
                            : b2).getHeight();
                    // top lands below the table: 1.55 of getTouchX() plus one cell per row. At 720
                    // with three 90-pixel rows, (int)(1116 + 270) = 1386.
                    top = (int) (rootActivity.getTouchX() * 1.55 + cellHeight * count);
                }
            }

            //*******************************************************************************************
            // 登録　ボタン
            //*******************************************************************************************
            ImageButton registButton = new ImageButton(this.getActivity());
            registButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageFileName = "btn_start.png";
            imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/" + ImageFileName;
            Bitmap buttonBitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
            // The register button image is scaled by fitRatio, or used as decoded when the ratio
            // is exactly 1.
            registButton.setImageBitmap(fitRatio != 1.0f
                    ? CommonUtils.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * fitRatio, buttonBitmap.getHeight() * fitRatio) : buttonBitmap);
            // ボタンの背景
            if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                registButton.setBackgroundDrawable(null);
            } else {
                registButton.setBackground(null);
            }

            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.leftMargin = 0;
            // The button sits 70 × getAccelX() below top, or 130 for exactly 1080 and 200 for 1440
            // to 1600. With a top of 1386 at 720 and getAccelX() of 1, that is 1456.
            layoutParams.topMargin = (int) (rootActivity.getAccelX() * 70 + top);
            if (screenWidth == 1080) {
                layoutParams.topMargin = (int) (top + rootActivity.getAccelX() * 130);
            } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                layoutParams.topMargin = (int) (top + rootActivity.getAccelX() * 200);
            }
            // The bottom margin of 20 × magnification leaves space below the button at the end of
            // the scroll content.
            layoutParams.bottomMargin = (int) (magnification * 20);

            registButton.setLayoutParams(layoutParams);
            memberFrame.addView(registButton);
            // *************************************************************************************************
            //   登録　ボタン クリック時の処理
            // *************************************************************************************************
            registButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checks run only when attrRequired is set. A failure posts ATTR_ALERT and
                    // returns before registering is set, so the user can complete the form and tap
                    // again.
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
                    // isEdit is true when userInfo already has a non-empty user id, and it is
                    // posted as ATTR_REGIST.
                    boolean isEdit = RootActivityImpl.userInfo.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals("");
                    bundle.putBoolean("ATTR_REGIST", isEdit);
                    postMessageWithData(tag, "member_regist", bundle);
                }
            });
        } catch (Exception e) {
        }
    }



		//メンバーカード表示
	public void buildMemberCard () {

		// scale is getAccelY() times getAccelX(); it sets the member number's left margin to 70 ×
		// scale.
		float scale = rootActivity.getAccelY() * rootActivity.getAccelX();

		ScrollView rootScrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);

		FrameLayout framelayout = (FrameLayout)rootScrollView.findViewById(R.id.member_frame);
		framelayout.setBackgroundColor(Color.parseColor("#c6150a"));

		String imagePath = "";
		// The stamp type picks both the card image and the frame background. The red background
		// set above stays for any rank the checks below do not name.
		String rankStr = RootActivityImpl.userInfo.getStampType();

			//先に設定しておく　ランクに応じてPNG画像を変える
		imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member.png";
		// With a member card, the member_card_* images are used; without one, the member_* images.
		// The background colors per rank are the same in both families.
		if(rootActivity.memberCardCreated) {

			if(!rankStr.equals("bronze")) {
				if (rankStr.equals("silver")) {
					imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_silver.png";
					framelayout.setBackgroundColor(Color.parseColor("#979899"));
				} else if (rankStr.equals("gold")) {
					imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_gold.png";
					framelayout.setBackgroundColor(Color.parseColor("#836233"));
				} else if (rankStr.equals("platinum")) {
					imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_platinum.png";
					framelayout.setBackgroundColor(Color.parseColor("#292828"));
				} else {
					// With a card and an unnamed rank, the plain member_card.png is shown on the
					// red background.
					imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card.png";
				}
			}else{
					imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_bronze.png";
					framelayout.setBackgroundColor(Color.parseColor("#8b5b3e"));
			}
		}else{

			if (!rankStr.equals("bronze")) {
				if (rankStr.equals("silver")) {
					imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_silver.png";
					framelayout.setBackgroundColor(Color.parseColor("#979899"));
				} else if (rankStr.equals("gold")) {
					imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_gold.png";
					framelayout.setBackgroundColor(Color.parseColor("#836233"));
				} else if (rankStr.equals("platinum")) {
					imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_platinum.png";
					framelayout.setBackgroundColor(Color.parseColor("#292828"));
				}
			}else{
				imagePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_bronze.png";
				framelayout.setBackgroundColor(Color.parseColor("#8b5b3e"));
			}
		}

		// The card image is scaled by getAccelX() alone, not by a width ratio.
		Bitmap bitmap =  BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
		if(rootActivity.getAccelX() != 1.0f) {
			bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(), bitmap.getHeight() * rootActivity.getAccelX());
		}

		final ImageView imageView = new ImageView(getActivity());
		imageView.setImageBitmap(bitmap);
		framelayout.addView(imageView);

		//会員番号表示
		final TextView memberIdText = new TextView(getActivity());
		memberIdText.setInputType(InputType.TYPE_CLASS_TEXT);
		memberIdText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
		// The number size is getAccelX() × 70 divided by touchStartY, truncated to an int.
		memberIdText.setTextSize((int) (rootActivity.getAccelX() * 70 / rootActivity.touchStartY));
		memberIdText.setTextColor(Color.BLACK);
		memberIdText.setGravity(Gravity.CENTER);
		// The user number is zero-padded to seven digits, so 42 is shown as "0000042".
		String memberNumber = String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber());
		memberIdText.setText(memberNumber);

		FrameLayout.LayoutParams layoutParams;

		layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
				);

	    // The number is centered horizontally and anchored to the frame's bottom edge.
	    layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		// Its bottom margin is a fraction of the scaled card height: 0.235 by default, 0.240 for
		// exactly 1080 and 0.245 for 1440 to 1600. A 1000-pixel card gives 235.
		layoutParams.bottomMargin = (int)(bitmap.getHeight() * 0.235 ) ;
		if(rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
			layoutParams.bottomMargin = (int)(bitmap.getHeight() * 0.245 ) ;
		}else if(rootActivity.getTouchX() == 1080) {
			layoutParams.bottomMargin = (int)(bitmap.getHeight() * 0.240 ) ;
		}
		layoutParams.leftMargin = (int)(70*scale);
	    memberIdText.setLayoutParams(layoutParams);

		framelayout.addView(memberIdText);
	}

	/**
	 * Sets the tag used by every posted message. On a fresh create only, it clears two
	 * rootActivity flags, hides the footer, sets the header icons and shows the progress indicator
	 * that run() later hides. It also copies the settings, the MEMBER_ID argument, display metrics
	 * and device model into fields. The language and dialog title are read on every create.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "MemberFragment";
		// A restored fragment skips this block and keeps its field values as they are.
		if(savedInstanceState == null) {
			//RootActivityImplを取得する
			rootActivity = (RootActivityImpl)getActivity();
			// フラグ初期化
			rootActivity.qmarkFlag = false;
			rootActivity.hamburgerFlag = false;
			resources = getActivity().getResources();

			// メイン画面を消去
			if(rootActivity.footerFragment != null){
				rootActivity.footerFragment.selectAll();
				rootActivity.setFooterFragmentVisible(false);
			}
			//BackPressレベルリセット
			rootActivity.retryCount = 1;

			// ヘッダー設定
			if(rootActivity.bottomMenuFragment != null){
				int rightIcon;
				// Header icons: with screenMode 1 the left icon is 1 when a member card exists and
				// 0 otherwise, and the right icon is 2; any other mode uses 3 and 4.
				if(this.screenMode == 1){
					if (rootActivity.memberCardCreated) {
						rootActivity.bottomMenuFragment.setLeftIcon(1);
						rootActivity.bottomMenuFragment.setLeftAction(1);
					} else {
						rootActivity.bottomMenuFragment.setLeftIcon(0);
						rootActivity.bottomMenuFragment.setLeftAction(0);
					}
					rightIcon = 2;
				}else{
					rootActivity.bottomMenuFragment.setLeftIcon(3);
					rootActivity.bottomMenuFragment.setLeftAction(3);
					rightIcon = 4;
				}
				rootActivity.bottomMenuFragment.setRightIcon(rightIcon);
				rootActivity.bottomMenuFragment.setRightAction(rightIcon);
			}

			// The progress indicator stays visible until run() has built the screen.
			rootActivity.showProgress(true);

			memberEnabled = RootActivityImpl.appSettings.isMemberEnabled();
			attrRequired = RootActivityImpl.appSettings.isUsersPropertyRequired();
			checkRequired = RootActivityImpl.appSettings.isCheckRequired();
			// Bundle.getInt returns 0 when MEMBER_ID is absent, and run() builds the install
			// screen for 0.
			this.screenMode = getArguments().getInt("MEMBER_ID");
			this.screenDensity = getResources().getDisplayMetrics().density;
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			this.screenDensityDpi = displayMetrics.densityDpi;
			// widthPixels is the raw pixel width that the builders compare with fixed bands.
			this.screenWidth = displayMetrics.widthPixels;
			this.appId = rootActivity.appId;
			this.deviceModel = Build.MODEL;
		}
		//タイトル
		this.languageCode = SessionPrefs.getInstance(rootActivity).getLanguage(rootActivity.appId);
		this.dialogTitle = resources.getString(R.string.dialog_attribute_title);
		this.displayText = rootActivity.appId;
	}

	/**
	 * Has two paths. When rootLayout already exists, the view is being recreated: the old root is
	 * detached and emptied, a new one is inflated, and the matching attribute builder runs after
	 * 100 ms. Otherwise, on a fresh create, the root is inflated, stored attribute choices are
	 * reset, and run() is started on a worker thread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// This path runs when the platform asks for the view again while this fragment instance is
		// still alive.
		if(rootLayout != null) {
			final ViewGroup vg =(ViewGroup) rootLayout.getParent();
			if (vg != null) {
				// The old root is removed from its parent so the newly inflated one can be
				// returned in its place.
				vg.removeView(rootLayout);
			}
			rootLayout.removeAllViews();
			rootLayout = null;
			// Cleared so the builder's appends do not stack on ids from the last build; stored
			// preferences are not reset on this path, so earlier picks come back.
			this.selectedIds.clear();

			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member, null);

			if (memberEnabled) {
				rootLayout.setBackgroundColor(Color.WHITE);
			} else {
				rootLayout.setBackgroundColor(Color.rgb(198, 21, 11));
			}

			// 少し待ってから画面を作り直す
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(100);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// onDestroy sets rootActivity to null, so a rebuild posted after
								// destruction does nothing.
								if (rootActivity == null) {
									return;
								}
								// The rebuild picks the same screens as run() for pendingValue 3,
								// except that the appId "3" case is left out.
								if (rootActivity.memberCardCreated) {
									buildCardNumberAttributeLayout();
								} else if (favoriteMode) {
									buildFavoriteAttributeViews();
								} else {
									buildAttributeViews();
								}
								if (rootActivity != null && rootActivity.bottomMenuFragment != null) {
									rootActivity.setFooterVisible(true);
								}
							}
						});
					} catch (Exception e) {}
				}
			}).start();
			// Returns the empty root at once; the builder fills member_frame when the posted
			// Runnable runs.
			return rootLayout;
		} else {
			if (savedInstanceState == null) {

				rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member, null);

				// Resets every stored attribute to the "1" marker and every card number to "", so
				// the builders show account values until the user picks again.
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setGender(rootActivity.appId, "1");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setAge(rootActivity.appId, "1");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setWork(rootActivity.appId, "1");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setCategory(rootActivity.appId, "1");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setAddress(rootActivity.appId, "1");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setCardNumber(rootActivity.appId,"");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setCardNumber2(rootActivity.appId,"");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setCardNumber3(rootActivity.appId,"");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setCardNumber4(rootActivity.appId,"");

				if (memberEnabled) {
					rootLayout.setBackgroundColor(Color.WHITE);
				} else {
					rootLayout.setBackgroundColor(Color.rgb(198, 21, 11));
				}

				// The fragment itself is the Runnable, so this thread runs run() below.
				Thread thread = new Thread(this);
				thread.start();
			}
		}
		return rootLayout;
	}

	/**
	 * Drops views, listeners and lists so the fragment holds no view references after destruction.
	 * Setting rootActivity to null also stops any build that is still waiting on the main looper.
	 */
	@Override
	public void onDestroy() {
		if(rootLayout != null) {
			// The root is emptied before rootActivity is cleared, so its children are detached
			// even if a build is still pending.
			rootLayout.setBackground(null);
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		rootActivity = null;
		resources = null;

		if( transferCodeInput != null ){
			transferCodeInput.setBackgroundDrawable(null);
			transferCodeInput.setBackground(null);
			transferCodeInput.addTextChangedListener(null);
			transferCodeInput = null;
		}

		if( inviteCodeInput != null ){
			inviteCodeInput.setBackgroundDrawable(null);
			inviteCodeInput.setBackground(null);
			inviteCodeInput.addTextChangedListener(null);
			inviteCodeInput = null;
		}

		if (cardNumber1Field != null) {
			cardNumber1Field.setBackgroundDrawable(null);
			cardNumber1Field.setBackground(null);
			cardNumber1Field.addTextChangedListener(null);
			cardNumber1Field = null;
		}
		if (cardNumber2Field != null) {
			cardNumber2Field.setBackgroundDrawable(null);
			cardNumber2Field.setBackground(null);
			cardNumber2Field.addTextChangedListener(null);
			cardNumber2Field = null;
		}
		if (cardNumber3Field != null) {
			cardNumber3Field.setBackgroundDrawable(null);
			cardNumber3Field.setBackground(null);
			cardNumber3Field.addTextChangedListener(null);
			cardNumber3Field = null;
		}
		if (cardNumber4Field != null) {
			cardNumber4Field.setBackgroundDrawable(null);
			cardNumber4Field.setBackground(null);
			cardNumber4Field.addTextChangedListener(null);
			cardNumber4Field = null;
		}
		if (cardNumber5Field != null) {
			cardNumber5Field.setBackgroundDrawable(null);
			cardNumber5Field.setBackground(null);
			cardNumber5Field.addTextChangedListener(null);
			cardNumber5Field = null;
		}

		if(attributeImage != null) {
			attributeImage.setImageDrawable(null);
			attributeImage.setBackgroundDrawable(null);
			attributeImage = null;
		}

		if (genderText != null) {
			genderText.setBackground(null);
			genderText.setOnClickListener(null);
			genderText = null;
		}

		// Each spinner loses both selection listeners before release is called on it.
		if (genderDialog != null) {
			genderDialog.setOnItemSelectedListener(null);
			genderDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			genderDialog.release();
			genderDialog = null;
		}

		if (ageText != null) {
			ageText.setBackground(null);
			ageText.setOnClickListener(null);
			ageText = null;
		}

		if (workText != null) {
			workText.setBackground(null);
			workText.setOnClickListener(null);
			workText = null;
		}

		if (ageDialog != null) {
			ageDialog.setOnItemSelectedListener(null);
			ageDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			ageDialog.release();
			ageDialog = null;
		}

		if (workDialog != null) {
			workDialog.setOnItemSelectedListener(null);
			workDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			workDialog.release();
			workDialog = null;
		}

		if (categoryText != null) {
			categoryText.setBackground(null);
			categoryText.setOnClickListener(null);
			categoryText = null;
		}

		if (categoryDialog != null) {
			categoryDialog.setOnItemSelectedListener(null);
			categoryDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			categoryDialog.release();
			categoryDialog = null;
		}

		if (hobbyText != null) {
			hobbyText.setBackground(null);
			hobbyText.setOnClickListener(null);
			hobbyText = null;
		}

		if (hobbySpinner != null) {
			hobbySpinner.setOnItemSelectedListener(null);
			hobbySpinner.setOnItemSelectedEvenIfUnchangedListener(null);
			hobbySpinner.release();
			hobbySpinner = null;
		}

		if (alertDialog != null) {
			alertDialog = null;
		}

		// After this the id lists are null; hasSelectedItems then returns false.
		if (this.selectedIds != null) {
			this.selectedIds.clear();
			this.selectedIds = null;
		}
		if (this.pendingIds != null) {
			this.pendingIds.clear();
			this.pendingIds = null;
		}

		if(closeButton != null) {
			closeButton.setImageDrawable(null);
			closeButton.setBackgroundDrawable(null);
			closeButton = null;
		}

		super.onDestroy();
	}

	/**
	 * Reapplies the header icons when the screen returns. A non-negative leftNavigation or
	 * rightNavigation from the base class sets that side's icon directly; otherwise the same
	 * screenMode rules as onCreate apply. It also resets retryCount to 1 and hides the footer
	 * again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// rootActivity is null after onDestroy or when onCreate skipped its setup, and then
		// nothing here runs.
		if (rootActivity != null) {
			this.rootActivity.clearBackFlag();

			//BackPressレベルリセット
			rootActivity.retryCount = 1;

			// ヘッダー設定   タップで戻った場合
			if(rootActivity.bottomMenuFragment != null){
				//左側
				if(leftNavigation >= 0){
					// The second argument selects the side: 0 for the left icon here and 1 for the
					// right below.
					rootActivity.bottomMenuFragment.setSideIcon(leftNavigation,0);
					rootActivity.bottomMenuFragment.setSideAction(leftNavigation,0);
				}else {
					if (this.screenMode == 1) {
						if (rootActivity.memberCardCreated) {
							rootActivity.bottomMenuFragment.setLeftIcon(1);
							rootActivity.bottomMenuFragment.setLeftAction(1);
						} else {
							rootActivity.bottomMenuFragment.setLeftIcon(0);
							rootActivity.bottomMenuFragment.setLeftAction(0);
						}
					} else {
						rootActivity.bottomMenuFragment.setLeftIcon(3);
						rootActivity.bottomMenuFragment.setLeftAction(3);
					}
				}
				// 右側
				if(rightNavigation >= 0){
					rootActivity.bottomMenuFragment.setSideIcon(rightNavigation,1);
					rootActivity.bottomMenuFragment.setSideAction(rightNavigation,1);
				}else {
					int rightIcon;
					// With screenMode 1 the right icon is 2, otherwise 4, matching onCreate.
					if (this.screenMode == 1) {
						rightIcon = 2;
					} else {
						rightIcon = 4;
					}
					rootActivity.bottomMenuFragment.setRightIcon(rightIcon);
					rootActivity.bottomMenuFragment.setRightAction(rightIcon);
				}
			}

			// メイン画面を消去
			if(rootActivity.footerFragment != null){
				rootActivity.footerFragment.selectAll();
				rootActivity.setFooterFragmentVisible(false);
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * This runs on a worker thread: it sleeps, then does all view work on the main looper, and
	 * finally hides the progress indicator shown in onCreate; nothing is done if the fragment
	 * was destroyed during the wait. Any exception, including an
	 * interrupt, is swallowed silently.
	 */
	@Override
	public void run()
	{
		try{
			// A 400 ms pause before building; the rebuild path in onCreateView waits only 100 ms.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
                    if (rootActivity == null) {
                        return;
                    }
                    boolean memberFlag = false;
					// Read again here, so a change in appSettings since onCreate is used for this
					// build.
					memberFlag = RootActivityImpl.appSettings.isMemberEnabled();
					favoriteMode = RootActivityImpl.appSettings.isFavoriteShopCategoryEnabled();

					// 0 and 2 share the install screen, which itself varies by mode. 3 picks an
					// attribute form, and any other value shows the member card.
					if(screenMode == 0 || screenMode == 2){
						buildInstallScreen();
					}else if(screenMode == 3) {
						// For mode 3 the order decides: a member card gives the card-number form,
						// then appId "3" with member mode the birthday form, then favorite
						// category mode, and otherwise the plain form.
						if (rootActivity.memberCardCreated) {
							buildCardNumberAttributeLayout();
						} else if (appId.equals("3") && memberFlag) {
							buildBirthdayAttributeLayout();
						} else if (favoriteMode) {
							buildFavoriteAttributeViews();
						} else {
							buildAttributeViews();
						}
					} else{
						// Only the member card screen reports a screen view, using the ga_member
						// string.
						rootActivity.trackScreen(getActivity().getString(R.string.ga_member));
						buildMemberCard();
					}
					// Hides the progress shown in onCreate once the chosen builder returns.
					rootActivity.showProgress(false);

				}
			});
		}catch(Exception e){}
	}

	/**
	 * A table row that shows one shop name with a divider line under it. buildRow fills the row
	 * and returns the same CellView, so each instance is built once and added to the saved-shop
	 * table.
	 */
	public class CellView extends TableRow {

		Bitmap lineBitmap = null;

		public CellView(Context context) {
			super(context);
		}

		public TableRow buildRow(int i) {
			// scale is getAccelY() times getAccelX(); it sets the text padding and the divider
			// height.
			float scale = rootActivity.getAccelY() * rootActivity.getAccelX();

			FrameLayout frameLayout = new FrameLayout(getActivity());

			TextView configText = new TextView(getActivity());
			// The text box spans the full getTouchX() width and is settingImageHeight tall, so
			// rows are empty bars if that field is still 0.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)rootActivity.getTouchX(), settingImageHeight);
			// The left padding is 0.045 of getTouchX(), which is 32 at 720; top and bottom padding
			// is 10 × scale.
			int left = (int)(rootActivity.getTouchX()*0.045);
			int top = (int) (10 * scale);

			configText.setEllipsize(TextUtils.TruncateAt.END);
			configText.setLayoutParams(layoutParams);
			configText.setSingleLine();

			configText.setBackgroundColor(Color.parseColor("#FFFFFF"));
			configText.setGravity(Gravity.CENTER_VERTICAL);
			configText.setPadding(left, top, (int)(15*scale), top);
			configText.setTextColor(Color.rgb(187,187,187));
			configText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

			// i must be a valid index into shopListData; the builders pass the index of the loop
			// over that same list.
			List<ShopListData> shopList = RootActivityImpl.shopListData.getShops();
			configText.setText(shopList.get(i).getName());
			frameLayout.addView(configText);

			String linePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png";
			// The divider image is decoded again for every row, then stretched to the getTouchX()
			// width when getAccelX() is not 1.
			lineBitmap = BitmapFactory.decodeFile(new File(linePath).getAbsolutePath());
			if(rootActivity.getAccelX() != 1.0f) {
				lineBitmap = CommonUtils.scaleBitmap(lineBitmap, rootActivity.getTouchX(), lineBitmap.getHeight() * rootActivity.getAccelX());
			}
			ImageView lineImage = new ImageView(getActivity());
			lineImage.setImageBitmap(lineBitmap);
			lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					(int)(3 * scale)
			);
			lineParams.gravity = Gravity.LEFT | Gravity.TOP;
			// The divider's top margin equals the text height, so it sits right under the shop
			// name.
			lineParams.topMargin = settingImageHeight;
			lineImage.setLayoutParams(lineParams);
			frameLayout.addView(lineImage);

			// The frame holding the text and divider becomes this row's only child.
			addView(frameLayout);
			return this;
		}
	}

}
