/*
 * Builds the store app search screen in code rather than from a static layout. onCreateView
 * inflates a base layout once and creates a PalletImageManager with this fragment as its callback.
 * It then starts a thread on this fragment, and its run() posts buildLayout() to the main looper
 * and hides the progress indicator. buildLayout fills the scroll frame with a navigation bar
 * (optional close button and banner), an explanation, a code entry field, genre and all-stores
 * buttons, and a my-list button, scaling most sizes by mainActivity.getAccelX(). The banner
 * arrives later through onImageReady, so bannerView must already exist when the image loader calls
 * back. Search taps become events sent to the activity, and isSearching blocks repeated taps until
 * onResume clears it.
 */
package jp.gartador.bacchus.fragment.appsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so that new Thread(this) can trigger a full rebuild of the screen, both on
 * first creation and from the close button, and implements ImageCallback so the banner image
 * loaded in buildLayout is delivered back here.
 */
public class AppSearchFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {
    /**
     * Cast from getActivity() in onCreate; the fragment writes shared activity state through it,
     * such as backButtonFlag, showCloseButton, myListRequested and retryCount.
     */
    RootActivityImpl mainActivity;

    /**
     * Kept across onCreateView calls so the same view tree is reused instead of re-inflated;
     * cleared in onDestroy.
     */
    RelativeLayout rootView;

    // アプリ内取得データ
    private final int noneId = -1;
    private final int noneCode = -1;

    //****************************
    // 共通
    //****************************
    // 共通:dpからpxに変換するため
    DisplayMetrics metrics;

    // 外部リソース管理
    PalletImageManager imageLoader;

    //****************************
    // ログイン前のトップ画面用
    //****************************
    EditText searchInput;
    /**
     * Vertical offset for the code entry area, set in buildLayout to 32 padding units and then
     * added to that area's top margin.
     */
    int inputTop = 0;
    // ダイアログ(検索リストダイアログ)
    SearchDialogFragment searchListDialog;

    // 検索中フラグ(連打防止用)
    public boolean isSearching = false;

    // 店舗画像
    ImageView bannerView;


    // onActivityCreatedメソッド
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    /**画面構築処理
     */
    @Override
    public void run() {
        // Runs on the worker thread started in onCreateView or by the close button; view work is
        // posted to the main looper because views may only be touched on the UI thread, and any
        // exception raised while posting is swallowed.
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // 画面を構築する
                    buildLayout();

                    // 読み込み中を終了
                    mainActivity.showProgress(false);
                }
            });
        } catch (Exception e) {

        }

    }

    // onCreate（初期化処理）
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ログ出力
        tag = "AppSearchOmiseFragment";

        // activity
        mainActivity = (RootActivityImpl) getActivity();

        // Display metrics are read here so that buildLayout can convert 1dp to pixels when it
        // later computes its padding unit.
        metrics = getActivity().getResources().getDisplayMetrics();
    }

    // onCreateViewメソッド（レイアウトを登録）
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container the fragment supplies no view, so nothing is inflated or built.
        if(container == null) {
            return null;
        }
        // ビューが登録済みか確認
        if (rootView != null) {
            // 登録済みであれば、同一ビューを使い回す
            //親から自分自身を削除
            ViewGroup parent = (ViewGroup)rootView.getParent();
            // A view can have only one parent, so the reused rootView is detached from its old
            // parent before being returned; adding it again without this throws
            // IllegalStateException.
            if(parent!=null){
                parent.removeView(rootView);
            }
        } else {
            // ビューがまだ登録されていなければ、新規で作成

            if (savedInstanceState == null) {

                //メイン画面にセットするlayoutにxmlファイルをセット
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_search_app_omise, null);

                //メイン画面の背景色
                rootView.setBackgroundColor(Color.rgb(242, 240, 235));

                //****************************
                // 共通
                //****************************

                imageLoader = new PalletImageManager(getActivity());
                // The callback must be set before buildLayout calls loadImage, because the banner
                // result only reaches the screen through onImageReady.
                imageLoader.setCallback(this);
                // The build is asynchronous: the rootView returned below is still empty and is
                // filled once the posted buildLayout runs.
                new Thread(this).start();
            }

        }
        // When rootView is null and savedInstanceState is non-null, nothing is inflated and null
        // is returned.
        return rootView;
    }

    // onStartメソッド（フラグメント開始）
    @Override
    public void onStart() {
        super.onStart();
    }

    // onResumeメソッド
    @Override
    public void onResume() {
        super.onResume();
        String prefName = AppConfig.getInstance().getPrefKey() + "_" + mainActivity.appId;
        SharedPreferences settings = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // ボタンを押下可能とする
        isSearching = false;

        // Every activity flag below is only touched when the cast activity exists.
        if (null != mainActivity) {
            mainActivity.beaconStopped = false;  // BluetoothLE再開フラグ

            // 戻るボタンフラグの状態をクリア
            mainActivity.clearBackFlag();

            // Returning to this screen restarts the activity's retry counter from zero.
            mainActivity.retryCount = 0;

            // ヘッダー非表示
            mainActivity.setHeaderVisible(false);

            // ボトムメニューの設定
            if (mainActivity.bottomMenuFragment != null) {
                // The bottom menu takes numeric icon modes; 3 and 4 are the values used for this
                // screen.
                mainActivity.bottomMenuFragment.setLeftIcon(3);  // 左ボタン非表示

                // 店舗検索ボタン抑止処理
                mainActivity.bottomMenuFragment.setRightIcon(4);  // 店舗検索ボタン制御
            }

            // 戻るボタンフラグON
            mainActivity.backButtonFlag = true;

            // The footer is hidden only when a footer fragment has been created.
            if(mainActivity.footerFragment != null){
                mainActivity.setFooterFragmentVisible(false);
            }
        }
    }

    // onPauseメソッド
    @Override
    public void onPause() {
        super.onPause();
    }

    // onStopメソッド
    @Override
    public void onStop() {
        super.onStop();
    }

    // onDestroyViewメソッド
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // onDestroyメソッド
    @Override
    public void onDestroy() {
        // Dropping the cached view means the next onCreateView inflates and builds a fresh one.
        if (rootView != null) {
            rootView = null;
        }

        // 戻るボタンフラグOFF
        mainActivity.backButtonFlag = false;
        super.onDestroy();
    }

    //****************************
    // 画面初期構築
    //****************************
    //画面描画
    private void buildLayout() {
        //背景に共通領域確保
        FrameLayout scrollFrame = (FrameLayout)  ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.search_app_omise_frame);
        // Clearing the frame first lets run() rebuild the whole screen, for example after the
        // close button, without stacking duplicate children.
        scrollFrame.removeAllViews();
        FrameLayout.LayoutParams scrollFrame_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollFrame.setLayoutParams(scrollFrame_lp);

        Context context = getActivity();
        LinearLayout search_contents = new LinearLayout(context);
        search_contents.setOrientation(LinearLayout.VERTICAL);

        // The content column height is taken from mainActivity.getTouchY() and truncated to whole
        // pixels.
        int title_height = (int) mainActivity.getTouchY();

        FrameLayout.LayoutParams search_contents_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, title_height);
        search_contents.setLayoutParams(search_contents_lp);

        // 1dpあたりの余白単位
        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) * mainActivity.getAccelX() / mainActivity.touchStartY);

        // 画像
        String main_img_path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";
        // Images are decoded from local files whose paths join the session's common URL base with
        // a fixed relative name.
        Bitmap nav_bar_bg_bitmap = BitmapFactory.decodeFile(new File(main_img_path).getAbsolutePath());

        // 拡大率が1以外は、アスペクトを維持して再スケーリング
        if(mainActivity.getAccelX() != 1) {
            // Both sides are multiplied by the same factor, so the aspect ratio is kept; e.g. a
            // 640x88 image at getAccelX() 1.5 becomes 960x132.
            nav_bar_bg_bitmap = CommonUtils.scaleBitmap(nav_bar_bg_bitmap, nav_bar_bg_bitmap.getWidth() * mainActivity.getAccelX(), nav_bar_bg_bitmap.getHeight() * mainActivity.getAccelX());
        }

        context = getActivity();
        //ナビゲーションバー・ラベル背景
        FrameLayout navBarTable = new FrameLayout(context);
        // The bar has no fixed height (WRAP_CONTENT) and is sized by its children, with the scaled
        // image drawn as its background.
        navBarTable.setBackground(new BitmapDrawable(getResources(), nav_bar_bg_bitmap)); // ラベルの背景画像
        navBarTable.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

            //ナビゲーションバーの閉じるボタン
        if (mainActivity.showCloseButton) {
            // The close icon is only built while showCloseButton is set; the else-branch of its
            // click handler clears that flag and rebuilds, so the icon then disappears.
            String nav_icon_path = SessionPrefs.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_close.png";
            Bitmap nav_icon_close_bitmap = BitmapFactory.decodeFile(new File(nav_icon_path).getAbsolutePath());

            // 拡大率が1以外は、アスペクトを維持して再スケーリング
            if (mainActivity.getAccelX() != 1) {
                nav_icon_close_bitmap = CommonUtils.scaleBitmap(nav_icon_close_bitmap, nav_icon_close_bitmap.getWidth() * mainActivity.getAccelX(), nav_icon_close_bitmap.getHeight() * mainActivity.getAccelX());
            }

            context = getActivity();
            ImageView navIconClose = new ImageView(context);
            navIconClose.setImageBitmap(nav_icon_close_bitmap);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            navIconClose.setLayoutParams(lp);

            navIconClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection history is stored as a JSON array string and parsed into
                    // ShopAppList entries with Gson.
                    String history = SessionPrefs.getInstance(getContext()).getArrayShop();
                    Gson gson = new Gson();
                    List<ShopAppList> list = gson.fromJson(history, new TypeToken<List<ShopAppList>>() {
                    }.getType());

                    // With at least one history entry the activity receives a page_back event;
                    // with an empty list the screen is rebuilt in place.
                    if (list.size() >= 1) {
                        // 選択履歴1個以上の場合は前の画面へ戻る
                        mainActivity.sendEvent(tag, "page_back", null);
                    } else {
                        // 上記以外は閉じるボタンなしで画面を再構築する
                        if (mainActivity.showCloseButton) {
                            // The flag is cleared before the rebuild starts so that the new
                            // navigation bar is built without the close icon.
                            mainActivity.showCloseButton = false;
                            new Thread(AppSearchFragment.this).start();
                        }
                    }
                }
            });
            navBarTable.addView(navIconClose);
        }


        // バナー画像
        context = getActivity();
        bannerView = new ImageView(context);
        bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The banner box is 55% wide and 10% high of getTouchX() times touchStartY; e.g. 1080 and
        // 1.0 give a 594x108 box, centered in the bar.
        int banner_width  = (int) (mainActivity.getTouchX() * 0.55 * mainActivity.touchStartY);
        int banner_height = (int) (mainActivity.getTouchX() * 0.10 * mainActivity.touchStartY);

        FrameLayout.LayoutParams bannerViewLp = new FrameLayout.LayoutParams(banner_width, banner_height);
        bannerViewLp.gravity = Gravity.CENTER;
        bannerView.setLayoutParams(bannerViewLp);

        // The session holds the store image ID as a string; null or an empty string leave
        // imageOmiseId at 0.
        String omiseId = SessionPrefs.getInstance(getContext()).getImageOmise();
        int imageOmiseId = 0;
        if(null != omiseId){
            if(!omiseId.equals("")){
                // A non-numeric stored value throws NumberFormatException here and stops the
                // build.
                imageOmiseId = Integer.valueOf(omiseId);
            }
        }
        if(imageOmiseId > 0){
            // Only a positive ID requests the banner; loading is asynchronous and the result
            // arrives in onImageReady, leaving bannerView empty until then.
            imageLoader.loadImage(getActivity(), "id=" + omiseId, omiseId);
        }

        navBarTable.addView(bannerView);

        // 画像追加
        search_contents.addView(navBarTable);

        //****************************
        // 処理説明
        //****************************

        //タイトル処理説明背景
        context = getActivity();
        RelativeLayout explainLabel = new RelativeLayout(context);
        explainLabel.setBackgroundColor(Color.WHITE);
        // The explanation panel is as wide as getTouchX() in pixels, truncated to an int.
        int width = (int) mainActivity.getTouchX();
        explainLabel.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        String explain_text = getResources().getString(R.string.app_search_home_explain);
        context = getActivity();
        TextView explainText = new TextView(context);
        explainText.setText(explain_text);
        // setTextSize uses scaled pixels, so 12 here becomes 18 when getAccelX() is 1.5.
        explainText.setTextSize(12 * mainActivity.getAccelX());
        explainText.setTextColor(Color.rgb(0x5f, 0x5f, 0x5f));
        // All spacing is expressed in multiples of padding, the dp-based unit computed above, so
        // 16 units with padding 2 gives 32 pixels on each side.
        explainText.setPadding(16 * padding, 16 * padding, 16 * padding, 16 * padding);

        explainLabel.addView(explainText);
        search_contents.addView(explainLabel);

        //ラベル
        context = getActivity();
        FrameLayout inputLabel = new FrameLayout(context);
        width = (int) mainActivity.getTouchX();
        inputLabel.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        String label_text = getResources().getString(R.string.app_search_label);
        context = getActivity();
        TextView labelText = new TextView(context);
        labelText.setText(label_text);
        labelText.setTextSize(15 * mainActivity.getAccelX());
        labelText.setTypeface(Typeface.DEFAULT_BOLD);
        labelText.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        // Only vertical padding is used; the label is centered horizontally by its layout gravity
        // instead.
        labelText.setPadding(0, 16 * padding, 0, 10 * padding);

        FrameLayout.LayoutParams labelTextView_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelTextView_lp.gravity = Gravity.CENTER_HORIZONTAL;
        labelText.setLayoutParams(labelTextView_lp);
        inputLabel.addView(labelText);

        //****************************
        // 検索入力画面
        //****************************
        inputTop = 32 * padding;

        // This image is read from getUrlCommonCommon(), while the button images further down are
        // read from getUrlCommon().
        String input_code_path = SessionPrefs.getInstance(getContext()).getUrlCommonCommon() + "omiseapp/top_input_code.png";
        Bitmap top_input_code_bitmap = BitmapFactory.decodeFile(new File(input_code_path).getAbsolutePath());
        // 拡大率が1以外は、アスペクトを維持して再スケーリング
        if(mainActivity.getAccelX() != 1) {
            top_input_code_bitmap = CommonUtils.scaleBitmap(top_input_code_bitmap, top_input_code_bitmap.getWidth() * mainActivity.getAccelX(), top_input_code_bitmap.getHeight() * mainActivity.getAccelX());
        }
        BitmapDrawable codeTableBgDrawable = new BitmapDrawable(getResources(), top_input_code_bitmap);

        //入力
        context = getActivity();
        FrameLayout codeTable = new FrameLayout(context);
        codeTable.setBackground(codeTableBgDrawable);

        // The input frame is sized to the scaled background bitmap so the drawable is shown at its
        // own size, not stretched.
        FrameLayout.LayoutParams codeTableLp = new FrameLayout.LayoutParams(
                top_input_code_bitmap.getWidth(),
                top_input_code_bitmap.getHeight()
        );
        codeTableLp.gravity = (Gravity.CENTER_HORIZONTAL);
        // With padding 3, inputTop is 96 and the top margin becomes 96 + 60 = 156 pixels.
        codeTableLp.topMargin = inputTop + (20 * padding);
        codeTableLp.bottomMargin = (20 * padding);
        codeTable.setLayoutParams(codeTableLp);

        //入力エリア
        String input_hint = getResources().getString(R.string.app_search_placeholder);
        context = getActivity();
        searchInput = new EditText(context);
        // 背景画像を消す
        searchInput.setBackground(null);
        // Raises the field above its siblings in the frame; it is the frame's only child.
        searchInput.bringToFront();

        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // テキストサイズ
        searchInput.setTextSize(14 * mainActivity.getAccelX());
        // 左寄せ・縦の中央位置にテキストを表示
        searchInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchInput.setHint(input_hint);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setSingleLine();
        //入力エリア文字色
        searchInput.setHintTextColor(Color.rgb(0xc6, 0xc6, 0xc6));
        //入力可能
        searchInput.setEnabled(true);
        //入力エリアパディング設定
        searchInput.setPadding(16 * padding, 0 * padding, 0, 0);

        searchInput.setMaxLines(1);

        // 入力文字数を15文字に制限する
        InputFilter[] inputFilterArray = new InputFilter[1];
        // The length filter caps the field at 15 characters; typed or pasted text beyond that is
        // cut off.
        inputFilterArray[0] = new InputFilter.LengthFilter(15);
        searchInput.setFilters(inputFilterArray);

        //EditTextの状態でテキストサイズや文字色を変える
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Switches between the smaller hint style (14 scaled) when empty and larger dark
                // text (20 scaled) once anything is typed.
                String input = ((SpannableStringBuilder) searchInput.getText()).toString();
                if(null == input || input.equals("")){
                    searchInput.setTextSize(14 * mainActivity.getAccelX());
                    // テキスト入力なし、空の時は、placeholderを灰色表示
                    searchInput.setHintTextColor(Color.rgb(0xc6, 0xc6, 0xc6));
                } else {
                    searchInput.setTextSize(20 * mainActivity.getAccelX());
                    searchInput.setTextColor(Color.rgb(0x22, 0x22, 0x22));
                }
            }
        });

        //入力エリアの高さ設定
        FrameLayout.LayoutParams codeLp = new FrameLayout.LayoutParams(
                top_input_code_bitmap.getWidth() - (80 * padding),
                top_input_code_bitmap.getHeight()
        );
        // The field is 80 padding units narrower than the background, so with a 900px image and
        // padding 3 it is 660px wide and leaves the right part of the image outside the editable
        // area.
        searchInput.setLayoutParams(codeLp);

        // The tap target for submitting is the surrounding frame, not a separate button.
        codeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 入力値バリデーションチェック
                if (searchInput.getText().toString().trim() == null || searchInput.getText().toString().trim().equals("")) {
                    // 入力値バリデーションチェック
                    String no_input = getResources().getString(R.string.app_search_no_input);
                    // Empty or whitespace-only input shows an error dialog and sends nothing.
                    showError(no_input);
                } else {
                    // 検索ボタンを押下されたときは、連打防止のため押下不可とする
                    if (!isSearching) {
                        mainActivity.showProgress(true);
                        Bundle bundle = new Bundle();
                        // The word sent is the raw field text, not the trimmed value used for the
                        // emptiness check.
                        bundle.putString("SEARCH_WORD", String.valueOf(searchInput.getText()));
                        // After this event isSearching stays true, so further taps do nothing
                        // until onResume resets it.
                        listener.sendEvent(tag, "search_app_omise", bundle);

                        // 押下不可にするフラグ
                        isSearching = true;
                    }
                }
            }
        });
        codeTable.addView(searchInput);
        inputLabel.addView(codeTable);

        // ラベルのフレームを追加
        search_contents.addView(inputLabel);

        //****************************
        // GPSボタン・ジャンルボタン枠
        //****************************
        LinearLayout hontenLinearLayout = new LinearLayout(context);

        // The genre and all-stores buttons sit side by side in one horizontal row.
        hontenLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        hontenLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The button images use the getUrlCommon() base rather than getUrlCommonCommon().
        String top_searchbtn_genre_path = SessionPrefs.getInstance(getContext()).getUrlCommon() + "omiseapp/top_searchbtn_genre.png";
        Bitmap top_searchbtn_genre_bitmap = BitmapFactory.decodeFile(new File(top_searchbtn_genre_path).getAbsolutePath());
        // 拡大率が1以外は、アスペクトを維持して再スケーリング
        if(mainActivity.getAccelX() != 1) {
            top_searchbtn_genre_bitmap = CommonUtils.scaleBitmap(top_searchbtn_genre_bitmap, top_searchbtn_genre_bitmap.getWidth() * mainActivity.getAccelX(), top_searchbtn_genre_bitmap.getHeight() * mainActivity.getAccelX());
        }

        context = getActivity();
        ImageView genreSearchButton = new ImageView(context);
        genreSearchButton.setImageBitmap(top_searchbtn_genre_bitmap);
        genreSearchButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 検索リストダイアログ呼び出し
        genreSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 検索ボタンを押下されたときは、連打防止のため押下不可とする
                if (!isSearching) {
                    // The dialog is shown through the activity's support fragment manager, so it
                    // is attached to the activity rather than nested in this fragment.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                    // 検索種別を渡す
                    Bundle data = new Bundle();
                    data.putString("TYPE_SEARCH", "searchList");

                    // The search type string tells the dialog which mode to open in.
                    searchListDialog = SearchDialogFragment.newInstance();
                    searchListDialog.setArguments(data);
                    searchListDialog.show(ft, "Tag");

                    // 押下不可にするフラグ
                    isSearching = true;
                }

            }
        });

        hontenLinearLayout.addView(genreSearchButton);

        //****************************
        // GPSボタン
        //****************************

        String top_searchbtn_gps_path = SessionPrefs.getInstance(getContext()).getUrlCommon() + "omiseapp/top_searchbtn_gps.png";
        Bitmap top_searchbtn_gps_bitmap = BitmapFactory.decodeFile(new File(top_searchbtn_gps_path).getAbsolutePath());
        // 拡大率が1以外は、アスペクトを維持して再スケーリング
        if(mainActivity.getAccelX() != 1) {
            top_searchbtn_gps_bitmap = CommonUtils.scaleBitmap(top_searchbtn_gps_bitmap, top_searchbtn_gps_bitmap.getWidth() * mainActivity.getAccelX(), top_searchbtn_gps_bitmap.getHeight() * mainActivity.getAccelX());
        }

        context = getActivity();
        ImageView searchAllAppOmise = new ImageView(context);
        searchAllAppOmise.setImageBitmap(top_searchbtn_gps_bitmap);
        searchAllAppOmise.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //全店舗検索
        searchAllAppOmise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This path sends search_all_app_omise and then shows the progress indicator.
                listener.sendEvent(tag, "search_all_app_omise", null);
                mainActivity.showProgress(true);
            }
        });

        hontenLinearLayout.addView(searchAllAppOmise);
        search_contents.addView(hontenLinearLayout);

        // 画像追加
        scrollFrame.addView(search_contents);

        //****************************
        // 下部のマイメニューへのボタン
        //****************************
        context = getActivity();
        LinearLayout doubleLinearLayout = new LinearLayout(context);
        // The local variable is reused for a new params object; the earlier one already applied to
        // scrollFrame is unaffected.
        scrollFrame_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollFrame_lp.gravity = Gravity.BOTTOM;
        doubleLinearLayout.setLayoutParams(scrollFrame_lp);

        String top_btn_mylist_path = SessionPrefs.getInstance(getContext()).getUrlCommon() + "omiseapp/top_btn_mylist.png";
        Bitmap top_btn_mylist_bitmap = BitmapFactory.decodeFile(new File(top_btn_mylist_path).getAbsolutePath());

        // 拡大率が1以外は、アスペクトを維持して再スケーリング
        if(mainActivity.getAccelX() != 1) {
            top_btn_mylist_bitmap = CommonUtils.scaleBitmap(top_btn_mylist_bitmap, top_btn_mylist_bitmap.getWidth() * mainActivity.getAccelX(), top_btn_mylist_bitmap.getHeight() * mainActivity.getAccelX());
        }

        ImageView MyListBtn = new ImageView(getActivity());
        MyListBtn.setImageBitmap(top_btn_mylist_bitmap);

        MyListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity flag is set before the event is logged, so it is already true when
                // the activity sees the logEvent call.
                mainActivity.myListRequested = true;
                listener.logEvent(tag, "move_my_list_shop", null);
            }
        });
        doubleLinearLayout.addView(MyListBtn);
        scrollFrame.addView(doubleLinearLayout);
    }

    //****************************
    // 外部リソース読み込み後の処理
    //****************************
    @Override
    public void onImageReady(Bitmap bitmap, String filePath) {
        //読み終えたイメージをセットする
        if (bitmap != null) {

            //横幅の44%を目安とする
            float targetWidth = (int) (mainActivity.getTouchX() * 0.44);

            //画像の縮小率(枠の大きさ/画像の大きさ)
            float scaleWidth = targetWidth / bitmap.getWidth();
            // Both ratios use targetWidth, fitting the image into a targetWidth-sized square.
            float scaleHeight = targetWidth / bitmap.getHeight();

            //縦横どちらにも枠に収まる為の判定を出力するアルゴリズム
            if (scaleWidth > scaleHeight) {
                // Keeping the smaller ratio makes both sides fit; e.g. touchX 1000 gives 440, and
                // an 800x200 image has ratios 0.55 and 2.2, so 0.55 is kept.
                scaleWidth = scaleHeight;
            }

            // Continuing the example, the 800x200 image is scaled by 0.55 on both sides to 440x110
            // before being placed in bannerView.
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * scaleWidth, bitmap.getHeight() * scaleWidth);

            //画像をセット
            bannerView.setImageBitmap(bitmap);
        }
    }

    //****************************
    // エラーダイアログ
    //****************************
    public void showError(String errMessage) {
        // Title and button labels come from string resources, so the dialog follows the app's
        // locale.
        String title = getResources().getString(R.string.error_title);
        String ok = getResources().getString(R.string.dialog_button_close);
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(errMessage)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Cancelable is turned off on the shown dialog, so back or an outside tap does not dismiss
        // it; only the close button does.
        ad.show().setCancelable(false);
    }
}
