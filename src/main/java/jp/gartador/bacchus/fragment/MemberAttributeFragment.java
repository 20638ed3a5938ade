package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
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
import jp.gartador.bacchus.network.api.NetworkClient;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * 属性フラグメント
 */

public class MemberAttributeFragment extends AbstractCommonFragment implements TextWatcher, Runnable, FavoriteLayout.FavoriteListener {
    DialogSpinner workDialog; // 職業Dialog 日本語のみ
    TextView categoryText; // ショップ別カテゴリ
    DialogSpinner categoryDialog; // ショップ別カテゴリDialog
    TextView hobbyText; // ショップ別ジャンル
    DialogSpinner hobbySpinner; // ショップ別ジャンルDialog
    String deviceModel;
    int settingImageHeight; // 設定ボタンの高さ
    ImageButton startButton;
    float screenDensity;
    int screenDensityDpi;
    int screenWidth; // スクリーンの幅
    RelativeLayout rootLayout;
    RootActivityImpl rootActivity;
    Resources resources;
    int cardImageHeight;
    EditText firstEditText;
    EditText inputBirthday;
    int displayWidth;
    EditText cardNumber1Field;
    EditText cardNumber2Field;
    EditText cardNumber3Field;
    EditText cardNumber4Field;
    EditText cardNumber5Field;
    ImageView attributeImage; // 属性イメージ
    TextView genderText; // 性別
    DialogSpinner genderDialog; // 性別Dialog
    TextView ageText; // 年齢
    TextView workText; // 職業 日本語のみ
    DialogSpinner ageDialog; // 年齢Dialog
    private final int noValueCode = -1;
    private final int noIndexCode = -1;

    boolean loginFlag = false;

    boolean attrRequired = false; // trueなら必須属性をチェック

    boolean birthEnabled = false;

    boolean genderPending = false; // 性別選択可能
    boolean agePending = false; // 年齢選択可能
    boolean workPending = false; // 職業選択可能
    boolean categoryPending = false; // ショップ別カテゴリ選択可能
    boolean hobbySelecting = false; // ショップ別ジャンル選択可能

    String birthYear = "";
    String ageValue = "";
    String birthDay = "";
    AlertDialog alertDialog = null;
    int cardOffset1 = 0;
    int lastCount = 0;

    ArrayList<Integer> selectedIds = new ArrayList<>(); // 選択済みカテゴリID
    ArrayList<Integer> sortIds = new ArrayList<>();

    boolean checkRequired = false; // trueならカテゴリ選択を必須にする
    String pendingValue = null;
    boolean favoriteMode = false;
    private boolean registStarted = false; // 登録処理の二重実行防止

    String languageCode = "";
    String displayText = "";
    String dialogTitle = "";

    public MemberAttributeFragment() {
    }

    /**
     * Both dimensions are always MATCH_PARENT, whatever width and height are passed.
     */
    private TableLayout.LayoutParams createTableLayoutParams(int width, int height) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * カテゴリが選択されているか
     */
    private boolean hasSelectedCategories() {
        // True only for a non-null, non-empty list of selected category IDs.
        ArrayList<Integer> list = selectedIds;
        return list != null && list.size() != 0;
    }

    /**
     * 属性入力画面を構築する
     */
    private void buildAttributeViews2() {
        // Any exception while building, such as a missing image file that decodes to null, stops
        // the build silently. Views added before that point stay on screen.
        try {
            rootActivity = (RootActivityImpl) this.getActivity();
            resources = getActivity().getResources();
            
            String path, fname;
            Bitmap attributeTitlePhoto, attributeListPhoto;

            // FrameLayとScrollViewを取得
            ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            FrameLayout memberFrame = (FrameLayout) scrollView.findViewById(R.id.member_frame);

            // 属性ページの背景色を設定
            memberFrame.setBackgroundColor(Color.rgb(241,240,235));
            /////////////////////////////////////////////////////////////////
            // 属性タイトルイメージを設定
            /////////////////////////////////////////////////////////////////
            path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon();
            fname = "install/install_attribute_title.png";
            // Image paths are the common URL prefix joined directly to the file name, with no
            // separator added.
            attributeTitlePhoto = BitmapFactory.decodeFile(new File(path + fname).getAbsolutePath());
            
            // 属性タイトルイメージを画面幅に合わせて拡縮
            float tratio = rootActivity.getTouchX() / attributeTitlePhoto.getWidth();
            if (tratio != 1) {
                // 画像の幅を変更
                attributeTitlePhoto = CommonUtils.scaleBitmap(attributeTitlePhoto, attributeTitlePhoto.getWidth() * tratio, attributeTitlePhoto.getHeight() * tratio);
            }
            // Combines the device scaling ratio with tratio. It sizes the bottom margins (20 ×
            // ratio) and the divider height (3 × ratio).
            float attributeTitleRatio = CommonUtils.getScalingRatio(getActivity()) * tratio; // 属性タイトル画像の拡大率
            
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

            if (tratio != 1) {
                // 画像の幅を変更
                attributeListPhoto = CommonUtils.scaleBitmap(attributeListPhoto, attributeListPhoto.getWidth()*tratio, attributeListPhoto.getHeight()*tratio);
            }

            // 属性リストイメージを作成
            ImageView attributeList = new ImageView(getActivity());
            attributeList.setImageBitmap(attributeListPhoto);

            // attributeListレイアウトパラメータづくり
            FrameLayout.LayoutParams attributeListLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            attributeListLP.topMargin = margin_top;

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
            for(String item :arrayGenderItems)
                items.add(item);
            // 選択肢一覧を取得する
            genderDialog = CommonUtils.createListView(getActivity(), items);
            genderDialog.set_title(title);
            
            //性別のイベントを追加
            AdapterView.OnItemSelectedListener onItessection = new AdapterView.OnItemSelectedListener() {
                // Selection listeners also fire when the list is set up or when the same item is
                // picked again. Only a tap on genderText sets genderPending, so other calls are
                // ignored. The flag is cleared before acting, so one tap saves at most one value.
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    
                    // スピナーが開いていない時
                    if(!genderPending) return;
                    genderPending = false;
                    String work_text =items.get(position);
                    genderText.setText(work_text);
                    
                    SessionPrefs.getInstance(rootActivity.getApplicationContext()).setGender(rootActivity.appId, work_text);
                    
                }
                
                public void onNothingSelected(AdapterView<?> parent) {
                
                }
            };
            genderDialog.setOnItemSelectedListener(onItessection);
            // The same listener is also registered for re-selecting the current item, so picking
            // an already-selected entry still updates the text and the stored value.
            genderDialog.setOnItemSelectedEvenIfUnchangedListener(onItessection);
            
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
            genderText.setPadding(20, 0, 0, 0);
            
            // TextViewに登録済みの値を設定
            String user_gender = RootActivityImpl.userInfo.getGender();
            if(!user_gender.isEmpty() && !user_gender.equals(""))
                genderText.setText(user_gender);
            
            // A stored value of "1" means nothing has been chosen yet. Any other stored value
            // overrides the gender taken from userInfo.
            String user_setting = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getGender(rootActivity.appId);
            // 設定済みの場合
            if (!user_setting.equals("1")) {
                genderText.setText(user_setting);
            }
            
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

            // The default top is 0.357 × touchX. Widths 720–800 use 0.347 and widths 1080 and
            // 1440–1600 use 0.376, so at 1080 the row sits at 406 px. These must stay aligned with
            // the list image rows.
            genderLP.topMargin = (int)(rootActivity.getTouchX() * 0.357);
            
            if(rootActivity.getTouchX() >= 720 && rootActivity.getTouchX() <=800)
                genderLP.topMargin = (int)(rootActivity.getTouchX() * 0.347);
            else if(rootActivity.getTouchX() ==1080)
                genderLP.topMargin = (int)(rootActivity.getTouchX() * 0.376);
            else if(rootActivity.getTouchX() >=1440 && rootActivity.getTouchX() <=1600)
                genderLP.topMargin = (int)(rootActivity.getTouchX() * 0.376);

            // The spinner is added so performClick can open its list, but it stays invisible; the
            // TextView is the visible, tappable control.
            genderDialog.setVisibility(View.INVISIBLE);
            memberFrame.addView(genderDialog);

            // レイアウトパラメータ設定
            genderText.setLayoutParams(genderLP);
            genderText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);
            memberFrame.addView(genderText);

            /**
             * 2段目
             * 1.日本語の場合：職業
             * 2.その他：年齢
             */
            String[] arrayAgeItems ;
            final ArrayList<String> itemsAge ;
            
            // The second row is the occupation list only while downloadInProgress is true and the
            // language is "ja". In every other case it is the age list, and workDialog and
            // workText are never created.
            if (rootActivity.downloadInProgress && languageCode.equals("ja")) {
                // 日本語の場合
                arrayAgeItems = resources.getStringArray(R.array.array_work);
                itemsAge = new ArrayList<String>();
                for(String item :arrayAgeItems)
                    itemsAge.add(item);
                //選択肢一覧を取得する
                workDialog = CommonUtils.createListView(getActivity(), itemsAge);
                workDialog.set_title(title);
                workDialog.set_cancelable(true);
                
                onItessection = new AdapterView.OnItemSelectedListener() {
                    // Uses the same pattern as gender: only a tap on workText sets workPending.
                    // Unlike the other rows, the occupation choice is shown but not written to
                    // SessionPrefs here.
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // スピナーが開いていない時
                        if(!workPending) return;
                        workPending = false;
                        
                        String work_text =itemsAge.get(position);
                        workText.setText(work_text);
                        
                        Bundle bundle = new Bundle();
                        bundle.putString("WORK", work_text);
                    }
                    
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
                workDialog.setOnItemSelectedListener(onItessection);
                workDialog.setOnItemSelectedEvenIfUnchangedListener(onItessection);
                
                workText = new TextView(getActivity());
                //文字色を指定
                workText.setTextColor(Color.rgb(61,49,28));
                workText.setHint(hint);
                //サイズを指定
                workText.setTextSize((rootActivity.getAccelX() * 16) / rootActivity.touchStartY);
                //右寄せ指定               上下有効
                workText.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
                workText.setPadding(20, 0, 0, 0);
                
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
                
                // Default 0.4915 × touchX, with per-width overrides. The age row below uses the
                // same numbers, so either row lands in the same slot.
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
                arrayAgeItems = resources.getStringArray(R.array.array_age_attr);
                itemsAge =	new ArrayList<String>();
                for(String item : arrayAgeItems)
                    itemsAge.add(item);
                //選択肢一覧を取得する
                ageDialog = CommonUtils.createListView(getActivity(), itemsAge);
                
                ageDialog.set_title(title);
                
                onItessection = new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // スピナーが開いていない時
                        if(!agePending) return;
                        agePending = false;
                        
                        String work_text =itemsAge.get(position);
                        ageText.setText(work_text);
                        SessionPrefs.getInstance(rootActivity.getApplicationContext()).setAge(rootActivity.appId, work_text);
                    }
                    
                    public void onNothingSelected(AdapterView<?> parent) {
                        
                    }
                };
                ageDialog.setOnItemSelectedListener(onItessection);
                ageDialog.setOnItemSelectedEvenIfUnchangedListener(onItessection);
                
                ageText = new TextView(getActivity());
                // 文字色を指定
                ageText.setTextColor(Color.rgb(61,49,28));
                ageText.setHint(hint);
                // サイズを指定
                ageText.setTextSize((rootActivity.getAccelX() * 16) / rootActivity.touchStartY);
                // Text size is set with the same formula as the other value fields.
                ageText.setTextSize((rootActivity.getAccelX() * 16) / rootActivity.touchStartY);
                
                // 右寄せ指定              上下有効
                ageText.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
                ageText.setPadding(20, 0, 0, 0);
                
                // TextViewに登録済みの値を設定
                String user_age = RootActivityImpl.userInfo.getAge();
                if(!user_age.isEmpty() && !user_age.equals(""))
                    ageText.setText(user_age);
                
                // As with gender, "1" means no stored age; any other stored value replaces the one
                // from userInfo.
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
            categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.0f/rootActivity.touchStartY);
            categoryTitle.setLines(2);
            categoryTitle.setText(RootActivityImpl.appSettings.getCategoryTitle());

            // categoryTitleのレイアウトパラメータづくり
            FrameLayout.LayoutParams cateTitleLP = new FrameLayout.LayoutParams(
                    (int)(rootActivity.getTouchX() * 0.2303), // 幅
                    (int)(rootActivity.getTouchX() * 0.1375)); // 高さ
            cateTitleLP.gravity = Gravity.LEFT; //左に
            cateTitleLP.leftMargin = (int)(rootActivity.getTouchX() * 0.046);

            // The category label and category value share these top margins (0.625 by default,
            // 0.61 for 720–800, 0.645 for 1080, 0.635 for 1440–1600) so they stay on one line.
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
            if (RootActivityImpl.appSettings.getCategoryItems() != null)
                categoryDialog = CommonUtils.createListView(getActivity(), RootActivityImpl.appSettings.getCategoryItems());
            else
                categoryDialog = CommonUtils.createListView(getActivity(), new ArrayList<String>());
            categoryDialog.set_title(title);
            
            onItessection = new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // スピナーが開いていない時
                    if(!categoryPending) return;
                    categoryPending = false;
                    
                    String work_text = RootActivityImpl.appSettings.getCategoryItems().get(position);
                    categoryText.setText(work_text);
                    // The category choice is saved with setWork and read back with getWork below,
                    // not under a category key.
                    SessionPrefs.getInstance(rootActivity.getApplicationContext()).setWork(rootActivity.appId, work_text);
                }
                
                public void onNothingSelected(AdapterView<?> parent) {
                    
                }
            };
            categoryDialog.setOnItemSelectedListener(onItessection);
            categoryDialog.setOnItemSelectedEvenIfUnchangedListener(onItessection);
            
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
            String user_category = RootActivityImpl.userInfo.getCategory();
            if(!user_category.isEmpty() && !user_category.equals(""))
                categoryText.setText(user_category);
            
            // The category text is read back from the key that setWork writes, so both sides must
            // keep using the same pair.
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
            
            hobbyTitle.setText(RootActivityImpl.appSettings.getGenreTitle());
            hobbyTitle.setEllipsize(TextUtils.TruncateAt.END);
            
            // hobbyTitleのレイアウトパラメータづくり
            FrameLayout.LayoutParams hobbyTitleLP = new FrameLayout.LayoutParams(
                    (int)(rootActivity.getTouchX() * 0.2303), // 幅
                    (int)(rootActivity.getTouchX() * 0.1375)); // 高さ
            hobbyTitleLP.gravity = Gravity.LEFT; //左に
            hobbyTitleLP.leftMargin = (int)(rootActivity.getTouchX() * 0.046);

            // The genre label and value share these margins (0.7685 by default) to stay on one
            // line.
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

            // With no genre items configured, the spinner gets an empty list instead of null.
            if (RootActivityImpl.appSettings.getGenreItems() != null)
                hobbySpinner = CommonUtils.createListView(getActivity(),RootActivityImpl.appSettings.getGenreItems());
            else
                hobbySpinner = CommonUtils.createListView(getActivity(), new ArrayList<String>());
            hobbySpinner.set_title(title);
            
            onItessection = new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    
                    //スピナーが開いていない時
                    if(!hobbySelecting) return;
                    hobbySelecting = false;
                    
                    String work_text = RootActivityImpl.appSettings.getGenreItems().get(position);
                    hobbyText.setText(work_text);
                    
                    // The genre choice is saved with setAddress and read back with getAddress;
                    // userInfo.getAddress seeds the initial text.
                    SessionPrefs.getInstance(rootActivity.getApplicationContext()).setAddress(rootActivity.appId, work_text);
                    
                }
                
                public void onNothingSelected(AdapterView<?> parent) {
                    
                }
            };
            hobbySpinner.setOnItemSelectedListener(onItessection);
            hobbySpinner.setOnItemSelectedEvenIfUnchangedListener(onItessection);
            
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
            // "1" means no stored genre; any other stored value wins over userInfo.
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
            Bitmap favoriteTitlePhoto = BitmapFactory.decodeFile(new File(path + fname).getAbsolutePath());
            favoriteTitle.setImageBitmap(tratio != 1 ? CommonUtils.scaleBitmap(favoriteTitlePhoto, favoriteTitlePhoto.getWidth() * tratio, favoriteTitlePhoto.getHeight() * tratio) : favoriteTitlePhoto);
            FrameLayout.LayoutParams favoriteTitleLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            favoriteTitleLP.gravity = Gravity.TOP | Gravity.LEFT; // 左上へ
            favoriteTitleLP.topMargin = (int)(rootActivity.getTouchX() * 0.98);
            // The same bottom margin is reused for the setting button and the start button.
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
            if (tratio != 1) {
                // 画像の幅を変更
                settingPhoto = CommonUtils.scaleBitmap(settingPhoto, settingPhoto.getWidth() * tratio, settingPhoto.getHeight() * tratio);
            }
            // Stores the setting button's scaled height multiplied by accelX in the field for use
            // outside this method.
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
            // The divider is stretched to touchX wide when accelX is not 1. Its displayed height
            // is fixed by lineLP at 3 × attributeTitleRatio with FIT_XY.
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
                // Opens the category settings screen. memberToShop marks that it was opened from
                // this screen.
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("memberToShop", true);
                    rootActivity.sendMessage(fragmentTag, "move_category", bundle);
                }
            });
            
            // 保存済みのカテゴリIDを読み込む(カンマ区切り)
            String categoryIds = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getCategoryIds(rootActivity.appId);
            List<String> idList = Arrays.asList(categoryIds.split(","));
            List<String> idItems = new ArrayList<String>(idList);
            // Splitting "" yields one empty element, so an empty string must be skipped here. A
            // non-numeric entry makes parseInt throw, which ends the whole build in the catch
            // below.
            if (categoryIds != null && !categoryIds.equals("")) {
                for (int index = 0; index < idItems.size(); index++) {
                    selectedIds.add(Integer.valueOf(Integer.parseInt(idItems.get(index))));
                }
            }
            RootActivityImpl.shopCategories.refresh();
            
            TableLayout tableLayout = new TableLayout(getActivity());
            FrameLayout.LayoutParams tableLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            tableLP.gravity = Gravity.TOP;
            tableLP.topMargin = (int)(rootActivity.getTouchX() * 1.27);
            tableLayout.setLayoutParams(tableLP);
            memberFrame.addView(tableLayout);
            
            path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon();
            fname = "setting/setting_table_history_cell.png";
            Bitmap cellBMap = BitmapFactory.decodeFile(new File(path+fname).getAbsolutePath());

            // 背景イメージを画面幅に合わせて拡縮
            int historyHeight = (rootActivity.getAccelX() != 1 ? CommonUtils.scaleBitmap(cellBMap, rootActivity.getTouchX(),
                    cellBMap.getHeight() * rootActivity.getAccelX()) : cellBMap).getHeight();
            
            // The historyHeight term is multiplied by 0, so the start button top is 1.275 ×
            // touchX, about 1377 px at width 1080.
            int mainTop = (int)(rootActivity.getTouchX() * 1.275 + historyHeight * 0);
            
            /////////////////////////////////////////////////////////////////
            // 開始ボタンを作成
            /////////////////////////////////////////////////////////////////
            ImageButton instartBtn = new ImageButton(getActivity()); //開始ボタン
            instartBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
            path = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon();
            fname = "install/btn_start.png";
            Bitmap btnStart = BitmapFactory.decodeFile(new File(path+fname).getAbsolutePath());
            instartBtn.setImageBitmap(tratio != 1 ? CommonUtils.scaleBitmap(btnStart, btnStart.getWidth() * tratio, btnStart.getHeight() * tratio) : btnStart);
            
            // setBackground exists only from API 16, so older versions clear the background
            // through setBackgroundDrawable.
            if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
                instartBtn.setBackgroundDrawable(null);
            } else {
                instartBtn.setBackground(null);
            }
            
            FrameLayout.LayoutParams btnstartLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            btnstartLP.gravity = Gravity.TOP | Gravity.LEFT;
            btnstartLP.leftMargin = 0;
            btnstartLP.topMargin = mainTop;
            // Listed widths get the same top margin as all others.
            if (screenWidth >= 1440 && screenWidth <= 1600 || screenWidth == 1080 || screenWidth == 720 || screenWidth == 768 || screenWidth == 800) {
                btnstartLP.topMargin = mainTop;
            }
            btnstartLP.bottomMargin = bottomMargin;
            instartBtn.setLayoutParams(btnstartLP);
            memberFrame.addView(instartBtn);
            
            // The registration request is posted only after the required checks pass. A failed
            // check leaves registStarted false, so the user can fill in the missing values and tap
            // again.
            instartBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new NetworkClient(rootActivity);
                    // 必須属性のチェック
                    if (attrRequired) {
                        if (!hasRequiredAttributes()) {
                            postMessageWithData(fragmentTag, "ATTR_ALERT", null);
                            return;
                        }
                        if (checkRequired && !hasSelectedCategories()) {
                            postMessageWithData(fragmentTag, "ATTR_ALERT", null);
                            return;
                        }
                    }
                    // Once registration has started, later taps are ignored for the life of this
                    // fragment, so "member_regist" is posted at most once.
                    if (registStarted) {
                        return;
                    }
                    registStarted = true;
                    Bundle bundle = new Bundle();
                    // ATTR_REGIST is true only when the user already has a non-empty user ID; a
                    // null or empty ID gives false.
                    bundle.putBoolean("ATTR_REGIST",
                            RootActivityImpl.userInfo.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals(""));
                    postMessageWithData(fragmentTag, "member_regist", bundle);
                }
            });
            
        } catch (Exception e) {
            // 画面構築に失敗した場合は中断する
        }
        
    }
}
