/*
 * Builds the apple-car filtered search screen: a grid of category tiles the user toggles on and
 * off, and a search button that sends the picked categories on as an event. onCreateView inflates
 * the layout and starts a thread running run(), which waits half a second and then, on the main
 * thread, calls loadCategories() and initViews() in that order before hiding the progress spinner.
 * The category list, the grid adapter and the searchPending flag are shared by the click
 * listeners, the adapter and onResume. Every image is read from files under the SessionPrefs base
 * paths and scaled by the activity's getAccelX() factor.
 */
package jp.gartador.bacchus.fragment.applecar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Category grid screen for the apple-car filtered search (the car-shop categories of the shop
 * details). It implements Runnable so that run() can wait off the UI thread and then post the
 * view setup back to the main looper.
 */
public class AppleCarAdvancedFragment extends AbstractCommonFragment implements Runnable{

    protected RootActivityImpl rootActivity;

    /**
     * Rebuilt on each search tap as the 1-based indexes of the selected categories joined by "-",
     * for example "1-3".
     */
    String selectedCategories  = "";
    String[] categoryNames;

    DisplayMetrics displayMetrics;
    LinearLayout rootLayout;
    protected TextView searchLabel;
    ImageView searchButton;
    GridView categoryGrid;
    /**
     * Stays null until loadCategories() runs on the main thread; the item click listener and the
     * search button both read it, so they only work once that load has happened.
     */
    ArrayList<CategoryItem> categoryItems = null;
    /**
     * Holds the same list instance as categoryItems, so a selection toggled there shows in the
     * grid after notifyDataSetChanged().
     */
    CategoryAdapter categoryAdapter = null;

    /**
     * This flag guards the search button against double taps. It is set on click, cleared when
     * nothing is selected or nothing is found, and reset when the screen is shown again.
     */
    public boolean searchPending = false;

    // onCreate
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // This tag is passed as the source name when the search event is sent.
        tag = "AppleCarAdvancedFragment";

        // The activity and display metrics are only kept on a fresh creation; after a state
        // restore they stay null, and initViews() would then fail on them.
        if (savedInstanceState == null) {
            rootActivity = (RootActivityImpl)getActivity();
            displayMetrics = getResources().getDisplayMetrics();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no container there is nowhere to attach the screen, so no view is built.
        if(container == null){
            return null;
        }

        // A layout built earlier is reused: it is first detached from its old parent, because a
        // view can only have one parent, and no new load thread is started.
        if(rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }


        // Inflate the layout for this fragment
        // savedInstanceState が null のときのみ生成する
        if (savedInstanceState == null){

            // Viewを取得
            rootLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.adv_search_fragment, null);
            rootLayout.setBackgroundColor(Color.WHITE);

            // 別スレッドで待ってからViewを生成する
            Thread t = new Thread(this);
            // The thread runs this fragment's run(), which does the category load and the view
            // setup later on the main thread; until then the inflated layout is shown empty.
            t.start();
        }

        // This is null when the state was restored and no layout was kept, in which case the
        // fragment shows no view.
        return rootLayout;
    }

    /**
     * Needs loadCategories() to have run first, since the grid gets categoryAdapter and the button
     * reads categoryItems.
     */
    private void initViews() {

        FrameLayout frameLayout = (FrameLayout)rootLayout.findViewById(R.id.nav);

        //カテゴリーグリッド
        categoryGrid = (GridView)rootLayout.findViewById(R.id.grid_cate);

        //検索ボタン
        searchButton = (ImageView)rootLayout.findViewById(R.id.search);

        int onepx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics) * rootActivity.getAccelX() / rootActivity.touchStartY);

        float scaleY = rootActivity.touchStartY;

        //navバー背景の設定
        // 画像を読み込んでnavイメージをbackgroundに設定
        File navBitmapFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/nav_bar_bg.png");

        // The nav background is read from the getUrlCommonCommon() base path, like the tile and
        // icon images.
        Bitmap navBitmap = BitmapFactory.decodeFile(navBitmapFile.getAbsolutePath());

        // 画面サイズに最適化した画像に変換
        navBitmap = scaleBitmap(navBitmap);

        frameLayout.setBackground(new BitmapDrawable(getResources(), navBitmap));

        //タイトル表示
        searchLabel = new TextView(getActivity());
        // The size is rounded down to a whole number: with getAccelX() at 1.5 the title is 18 sp,
        // at 1.25 it is 15 sp.
        searchLabel.setTextSize((int) (rootActivity.getAccelX() * 12));
        searchLabel.setTextColor(Color.rgb(34, 34, 34));
        searchLabel.setText("絞り込み検索");

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        searchLabel.setLayoutParams(lp);

        frameLayout.addView(searchLabel);

        // Wires the grid to the adapter that loadCategories() built; if that had not run, the
        // adapter would still be null here.
        categoryGrid.setAdapter(categoryAdapter);

        categoryGrid.setOnItemClickListener(itemClickListener);

        searchButton = (ImageView)rootLayout.findViewById(R.id.search);
        // 画像を読み込んで検索ボタンのbackgroundに設定
        File searchBitmapFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"omiseapp/pop_bottom-btn_search.png");

        // Unlike the other images, the search button image is read from the getUrlCommon() base
        // path.
        Bitmap searchBitmap = BitmapFactory.decodeFile(searchBitmapFile.getAbsolutePath());

        // 画面サイズに最適化した画像に変換
        searchBitmap = scaleBitmap(searchBitmap);

        searchButton.setBackground(new BitmapDrawable(getResources(), searchBitmap));

        // 検索ボタンClickListener
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While a search is pending, further taps do nothing; the flag is only cleared
                // here on an empty selection or by onResume(), so after a sent event the button
                // stays blocked until the screen resumes.
                if(!searchPending){

                    searchPending = true;

                    // 初期化中はぐるぐるを表示してクリック抑制 /ハイライト追加
                    rootActivity.showProgress(true);

                    //チェック状態を続けて検索したときに初期化
                    selectedCategories = "";

                    // Each selected item adds its 1-based index and a dash: with items 0 and 2
                    // selected the builder holds "1-3-".
                    StringBuilder selectedCategoryJoinStr = new StringBuilder("");
                    for (int index=0; index<categoryItems.size(); index++) {

                        if(categoryItems.get(index).isSelected()){

                            selectedCategoryJoinStr.append(index+1).append("-");
                        }
                    }

                    if(selectedCategoryJoinStr.length()>0){

                        // Drops the trailing dash, so "1-3-" becomes "1-3".
                        selectedCategories = selectedCategoryJoinStr.toString().substring(0,selectedCategoryJoinStr.length()-1);

                        Bundle bundle = new Bundle();
                        bundle.putString("INDUSTRY_CATEGORY", selectedCategories);

                        // The event goes through the listener inherited from the base fragment;
                        // the spinner shown above is left on for whatever handles the search.
                        listener.sendEvent(tag, "search_app_shop_apple_car",bundle);

                    }else{
                        // 未選択であることをダイアログで通知
                        String msg = getResources().getString(R.string.app_search_no_selected);
                        showError(msg);

                        // Clearing the flag and the spinner lets the user fix the selection and
                        // tap search again.
                        searchPending = false;
                        // 初期化中はぐるぐるを表示-非表示 /ハイライト追加
                        rootActivity.showProgress(false);
                    }
                }
            }
        });

    }

    //カテゴリー選択
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Each tap flips the item's selected state and swaps its tile image between the on and off
        // files, so two taps bring it back to off.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            File gridImgFile;
            // Toggles the item's selection and swaps its background to the on or off image.
            if(!categoryItems.get(position).isSelected()){
                categoryItems.get(position).setSelected(true);
                // 画像を読み込んでイメージを設定

                gridImgFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/pop_btn-genre_on.png");

            }else{
                categoryItems.get(position).setSelected(false);
                // 画像を読み込んでイメージを設定

                gridImgFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/pop_btn-genre_off.png");

            }

            // The tile image is read from disk and scaled again on every tap rather than kept from
            // an earlier load.
            Bitmap gridBitmap = BitmapFactory.decodeFile(gridImgFile.getAbsolutePath());
            gridBitmap = scaleBitmap(gridBitmap);
            categoryItems.get(position).setDisplayIcon(gridBitmap);

            // Redraws the whole grid so the changed tile's new background shows.
            categoryAdapter.notifyDataSetChanged();


        }
    };

    // 引数のBitmapをディスプレイサイズにあわせてscaleしたものを返す
    private Bitmap scaleBitmap(Bitmap bitmap){

        // A factor of exactly 1 returns the bitmap unchanged; otherwise both sides are multiplied,
        // so a 200x100 image with getAccelX() at 1.5 is scaled to 300x150.
        if(rootActivity.getAccelX()!=1){
            int width=bitmap.getWidth();
            int height=bitmap.getHeight();
            float scaleWidth = rootActivity.getAccelX() *width;
            float scaleHeight = rootActivity.getAccelX() *height;
            bitmap = CommonUtils.scaleBitmap(bitmap, scaleWidth, scaleHeight);
        }

        return bitmap;
    }

    // カテゴリの設定
    private void loadCategories() {

        // A new list is built on each call, so a reload drops all earlier selections.
        categoryItems = new ArrayList<CategoryItem>();

        Bitmap gridBitmap;
        Bitmap iconBitmap;
        String name;
        // Never changed in the loop, so every category starts unselected with the off tile image.
        boolean selected = false;

        // The same categories as the apple-car shop details.
        categoryNames = getResources().getStringArray(R.array.array_catelogy);

        // Each item i loads its icon from pop_icon_(i+1).png, so the icon files are numbered from
        // 1 and must exist up to the number of categories.
        for(int i=0; i<categoryNames.length; i++){

            // 画像を読み込んでイメージを設定
            File gridBitmapFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/pop_btn-genre_off.png");

            gridBitmap = BitmapFactory.decodeFile(gridBitmapFile.getAbsolutePath());
            gridBitmap = scaleBitmap(gridBitmap);


            // 画像を読み込んでアイコンイメージを設定
            File iconBitmapFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/pop_icon_"+(i+1)+".png");
            iconBitmap = BitmapFactory.decodeFile(iconBitmapFile.getAbsolutePath());
            iconBitmap = scaleBitmap(iconBitmap);

            name = categoryNames[i];

            CategoryItem item = new CategoryItem(gridBitmap, iconBitmap, name, selected);
            categoryItems.add(item);
        }
        // The adapter takes the list itself and draws each row with the omise_search_category_item
        // layout.
        categoryAdapter = new CategoryAdapter(categoryItems,R.layout.omise_search_category_item);
    }

    //カテゴリーデータのクラス
    private class CategoryItem{

        /**
         * displayIcon is the tile background that switches between the on and off images;
         * iconBitmap is the category's own icon and is set only at load time.
         */
        Bitmap displayIcon;
        Bitmap iconBitmap;
        String name;
        boolean selected;

        public CategoryItem (Bitmap displayIcon,Bitmap iconBitmap,String name,boolean selected){

            this.displayIcon = displayIcon;
            this.iconBitmap = iconBitmap;
            this.name = name;
            this.selected = selected;
        }
        public Bitmap getDisplayIcon() {
            return displayIcon;
        }

        public void setDisplayIcon(Bitmap bitmap){
            this.displayIcon = bitmap;
        }

        public  void setSelected(boolean selected){
            this.selected = selected;
        }

        public Bitmap getIconBitmap() {
            return iconBitmap;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    //カテゴリーアダプター
    private class CategoryAdapter extends BaseAdapter {

        ArrayList<CategoryItem> items;
        int rowLayout;

        public CategoryAdapter(ArrayList<CategoryItem> items, int rowLayout){
            this.items = items;
            this.rowLayout = rowLayout;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows keep their looked-up child views in the tag, so findViewById only runs
            // when a row is first inflated.
            CategoryViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(rootActivity.getApplicationContext()).inflate(rowLayout, null);
                holder = new CategoryViewHolder();
                holder.rowLayout = (FrameLayout)convertView.findViewById(R.id.row_item);
                holder.iconView = (ImageView) convertView.findViewById(R.id.img_icon);
                holder.labelView = (TextView) convertView.findViewById(R.id.content_icon);

                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            // One dp in pixels divided by the activity's touchStartY, rounded down: at density 3
            // and touchStartY 1.5 this is 2, so the "10" margins below come to 20 pixels.
            int onepx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics) / rootActivity.touchStartY);
            convertView.setBackgroundColor(Color.WHITE);

            holder.rowLayout.setBackground(new BitmapDrawable(getResources(), items.get(position).getDisplayIcon()));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT|Gravity.CENTER;
            lp.leftMargin = (onepx * 10);
            holder.iconView.setLayoutParams(lp);
            holder.iconView.setImageBitmap(items.get(position).getIconBitmap());

            //アイコンの左マージン＋アイコンの幅＋余白の幅
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            // Places the label to the right of the icon: icon margin plus icon width plus a gap,
            // for example 20 + 60 + 24 = 104 pixels with onepx 2 and a 60-pixel icon.
            lp.leftMargin = (onepx*10) + (items.get(position).getIconBitmap().getWidth()) + (onepx*12);
            lp.rightMargin = onepx * 10;
            holder.labelView.setLayoutParams(lp);
            holder.labelView.setText(items.get(position).getName());
            holder.labelView.setTextSize((int) (rootActivity.getAccelX() * 11));
            holder.labelView.setTypeface(null, Typeface.NORMAL);
            holder.labelView.setTextColor(Color.rgb(34, 34, 34));

            // 配置した要素のマージン設定
            RelativeLayout.LayoutParams paramsLinearLayout = null;

            // The last position is checked first, so with only two categories position 1 gets the
            // bottom margin and not the top one; only positions 0 and 1 get a top margin.
            if(position ==items.size()-1) {
                //最後のカテゴリ
                paramsLinearLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsLinearLayout.setMargins(0, 0, 0, onepx * 10);
            }else if(position == 0 || position == 1){
                //先頭カテゴリ
                paramsLinearLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsLinearLayout.setMargins(0, onepx * 10, 0, 0);
            }else{
                //余白
                paramsLinearLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }

            holder.rowLayout.setLayoutParams(paramsLinearLayout);

            return convertView;
        }
    }

    private class CategoryViewHolder {

        FrameLayout rowLayout;
        ImageView iconView;
        TextView labelView;
    }

    //エラーのダイアログ
    public void showError(String msg){
        String title = getResources().getString(R.string.error_title);
        String buttonTitle = getResources().getString(R.string.dialog_button_close);

        // The dialog is made non-cancelable after it is shown, so the user can only close it with
        // the button.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show()
                .setCancelable(false);
    }


    @Override
    public void onDestroy() {
        // Dropping the layout makes a main-thread post still pending from run() return early
        // instead of building views for a destroyed screen.
        if(rootLayout != null)
            rootLayout = null;
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        // The footer setup only runs when the activity was kept in onCreate(); the same block
        // clears searchPending, which unblocks the search button whenever the screen comes back.
        if (rootActivity != null) {
            // 各種フラグをクリア
            rootActivity.clearBackFlag();

            //フッターの表示設定
            if (rootActivity.bottomMenuFragment != null) {
                // Icon and action codes 3 and 4 are passed to the bottom menu's left and right
                // sides as they stand.
                rootActivity.bottomMenuFragment.setLeftIcon(3);
                rootActivity.bottomMenuFragment.setLeftAction(3);
                rootActivity.bottomMenuFragment.setRightIcon(4);
                rootActivity.bottomMenuFragment.setRightAction(4);
            }

            // チケットフラグメントを非表示にする
            if(rootActivity.footerFragment!=null){
                rootActivity.setFooterFragmentVisible(false);
            }

            //検索変数初期化
            searchPending = false;
        }
    }

    @Override
    public void run(){
        // 画像読み込みと各種Viewの生成メソッド呼び出し

        // 0.5秒待つ
        try {
            // The half-second wait happens on the worker thread, so the main thread is not
            // blocked.
            Thread.sleep(500);

            // Viewの再描画タイミングをUIスレッドに
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check runs on the main thread when the post executes, skipping setup if
                    // the fragment has been destroyed or detached during the wait.
                    if (rootLayout == null || getActivity() == null) {
                        return;
                    }

                    // The categories must load before initViews(), because it hands the adapter to
                    // the grid.
                    loadCategories();

                    initViews();

                    // 初期化を終了
                    rootActivity.showProgress(false /*非表示にする*/);

                }
            });
        } catch (InterruptedException e) {
            // An interrupt during the wait skips the post entirely, so the grid is never built and
            // the spinner is not hidden here.
            e.printStackTrace();
        }
    }
}
