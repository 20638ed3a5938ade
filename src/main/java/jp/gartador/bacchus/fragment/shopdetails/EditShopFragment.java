/*
 * Lets the user reorder a saved list of shops and store the result. onCreateView builds the view
 * once: a nav bar with a title and a done button, then, when the saved shop JSON is neither "" nor
 * "null", a RecyclerView whose AppEditAdapter2 and ItemTouchHelper share the items list. A row
 * starting a drag reaches onItemSelected, and a new order reaches onOrderChanged, which stores the
 * app ids as JSON. The done button writes items back to SessionPrefs, asks the search fragment to
 * reload and sends a page_back event. flagFb on the activity is set true in onResume and cleared
 * in onDestroyView.
 */
package jp.gartador.bacchus.fragment.shopdetails;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.adapter.AppEditAdapter2;
import jp.gartador.bacchus.callback.ItemTouchCallback;
import jp.gartador.bacchus.callback.TagListListener;
import jp.gartador.bacchus.callback.ViewHolderListener;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * The fragment itself is passed as both callbacks to AppEditAdapter2, so row drags and order
 * changes come back here.
 */
public class EditShopFragment extends AbstractCommonFragment implements TagListListener, ViewHolderListener{

    protected RootActivityImpl rootActivity;
    FrameLayout rootView;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * One dp in pixels, multiplied by getAccelX() and divided by touchStartY; set in onCreateView
     * and used for the done button margin.
     */
    int unitPx;

    protected TextView titleLabel;
    protected TextView doneButton;

    private  RecyclerView recyclerView;
    private ItemTouchHelper mItemTouchHelper;
    private AppEditAdapter2 mAdapter;

    /**
     * Shared with the adapter; the done button serializes whatever this field holds at the moment
     * of the tap.
     */
    public List<DemoShopRecord> items = null;


    //
    // ItemTouchHelper テンプレート
    //

    @Override
    public void onItemSelected(RecyclerView.ViewHolder holder) {
        // Needs mItemTouchHelper, which is created only when onCreateView builds the RecyclerView.
        mItemTouchHelper.startDrag(holder);
    }

    public void setItems(List<DemoShopRecord> items){
        this.items = items;
        // mAdapter is assigned only in onCreateView when the saved JSON is neither "" nor "null",
        // so this must be called after that.
        mAdapter.notifyDataSetChanged();

    }


    @Override
    public void onOrderChanged(List<DemoShopRecord> tags) {

        //JSONのオブジェクトを更新
        List<Integer> appIdList = new ArrayList<Integer>();

        // Reads the field items, not the tags argument; with app ids 7, 3 and 9 in that order,
        // "[7,3,9]" is saved.
        for(DemoShopRecord shop : items){

            appIdList.add(shop.getAppId());
        }

        String sortedAppIdList = new Gson().toJson(appIdList);
        SessionPrefs.getInstance(getContext()).setListSortedDataId(sortedAppIdList);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        tag = "OmiseSearchEditShopFragment";

        // Cached once here; onCreateView and the lifecycle methods read these fields without null
        // checks.
        rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a container nothing is built.
        if(container == null){
            return null;
        }
        // 初期設定済みなら、再利用
        if(rootView != null) {
            // Reuses the built view, detaching it first, because a View can have only one parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }

            return rootView;
        }

        // 初回呼び出し時
        // rootView が未生成のときに生成する（状態復元時も含む）
        if (rootView == null){

            // fragment_edit_shop.xml アプリ画面
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null);
            rootView.setBackgroundColor(Color.WHITE);

            // 1dp相当のピクセル数
            unitPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics) * rootActivity.getAccelX() / rootActivity.touchStartY);


            FrameLayout frameNavigation = (FrameLayout) rootView.findViewById(R.id.frame_navigation);

            // 画像を読み込んでnavイメージをbackgroundに設定
            File navBitmapFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/nav_bar_bg.png");
            // oes用nav画像
            if(rootActivity.isOfuroSearchContainer){
                navBitmapFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/nav_bar_bg.png");
            }

            Bitmap navBitmap = BitmapFactory.decodeFile(navBitmapFile.getAbsolutePath());

            // decodeFile returns null when the file cannot be read; in that case scaling is
            // skipped and the bar height below falls back to WRAP_CONTENT.
            if(navBitmap != null && rootActivity.getAccelX()!=1){
                int width = navBitmap.getWidth();
                int height = navBitmap.getHeight();
                float scaleWidth = rootActivity.getAccelX() * width;
                float scaleHeight = rootActivity.getAccelX() * height;
                navBitmap = CommonUtils.scaleBitmap(navBitmap, scaleWidth, scaleHeight);
            }

            // ナビゲーションバーの高さセット
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, navBitmap != null ? navBitmap.getHeight() : FrameLayout.LayoutParams.WRAP_CONTENT);
            frameNavigation.setLayoutParams(lp);


            frameNavigation.setBackground(new BitmapDrawable(getResources(), navBitmap));

            //編集タイトル設定
            titleLabel = new TextView(getActivity());
            titleLabel.setTextSize((int) (rootActivity.getAccelX() * 14));
            titleLabel.setTextColor(Color.rgb(34, 34, 34));

            titleLabel.setText("編集");

            FrameLayout.LayoutParams lpTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lpTitle.gravity = Gravity.CENTER;
            titleLabel.setLayoutParams(lpTitle);

            frameNavigation.addView(titleLabel);

            //完了ボタン設定
            doneButton = new TextView(getActivity());
            doneButton.setTextSize((int) (rootActivity.getAccelX() * 14));
            doneButton.setTextColor(Color.rgb(233, 101, 87));
            //oes用は赤
            if(rootActivity.isOfuroSearchContainer){
                doneButton.setTextColor(Color.rgb(243, 31, 2));
            }
            doneButton.setText("完了");

            //完了ボタンのレイアウトパラメータセット
            FrameLayout.LayoutParams lpButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lpButton.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            lpButton.rightMargin = unitPx * 12;
            doneButton.setLayoutParams(lpButton);

            SessionPrefs prefs = SessionPrefs.getInstance(getContext());
            // This saved string decides where items come from and whether the list below is built.
            String shopsJson = prefs.getArrayShop();

            // When the saved list is exactly "[]", Gson parses it to an empty list. Any other
            // value takes the shops from cachedDetails instead of the saved JSON.
            if(shopsJson.equals("[]")){
                Type listType = new TypeToken<List<DemoShopRecord>>() {}.getType();
               items = new Gson().fromJson(shopsJson, listType);
            }else{
               items = rootActivity.cachedDetails;
            }

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //新しいShopの情報でsessionを更新
                    String json = new Gson().toJson(items);
                    // Saves the current order, including any drags, as JSON before the search
                    // fragment reloads.
                    SessionPrefs.getInstance(getContext()).setArrayShop(json);

                    if(rootActivity.omiseSearchFragment != null){
                        rootActivity.omiseSearchFragment.reloadShopList();
                    }

                    // Returns to the previous screen through the activity's event handling.
                    rootActivity.sendEvent(tag, "page_back",null);
                }
            });

            // ナビゲーションに完了ボタンを追加
            frameNavigation.addView(doneButton);

            // When the saved value is "" or "null", the RecyclerView, adapter and touch helper are
            // all left unset.
            if(!shopsJson.equals("") && !shopsJson.equals("null")){


                //リストをリサイクラービューで実装
                recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

                //defaultのレイアウトを指定＞縦スクロール
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(mLayoutManager);

                //リストのセッション保存のリストが空の時
                if(shopsJson.equals("[]")){

                    Type listType = new TypeToken<List<DemoShopRecord>>() {}.getType();

                    //DemoShopRecord
                    items = new Gson().fromJson(shopsJson, listType);

                }else{

                    items = rootActivity.cachedDetails;
                }

                mAdapter = new AppEditAdapter2(items, this.getContext(),this, this);

                // ItemTouchCallback wraps the adapter so drag moves reach it; the helper is kept
                // so onItemSelected can start drags directly.
                ItemTouchCallback callback = new ItemTouchCallback(mAdapter);
                mItemTouchHelper  = new ItemTouchHelper(callback);
                mItemTouchHelper.attachToRecyclerView(recyclerView);

                mAdapter.setMode(com.daimajia.swipe.util.Attributes.Mode.Single);

                //recyclerViewにAdapterをセット
                recyclerView.setAdapter(mAdapter);

                // レイアウトのパラメータを設定
                FrameLayout.LayoutParams prms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                // Pushes the list below the nav bar by the bar image's height, matching the height
                // set on the bar above.
                prms.topMargin = navBitmap != null ? navBitmap.getHeight() : 0;
                recyclerView.setLayoutParams(prms);

            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Clearing the view means a later onCreateView builds a fresh one instead of reusing it.
        if(rootView != null)
            rootView = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // 編集フラグをクリア
        rootActivity.flagFb = false;

        // Clears flagFb before the view is torn down, pairing with onResume, which sets it.
        super.onDestroyView();

    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // SharedPreferences オブジェクトを取得
        String shared = AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId;
        getActivity().getSharedPreferences(shared, Context.MODE_PRIVATE);

        // Runs on each return: it resets retry and beacon state, hides the header and footer, sets
        // the bottom menu icons and marks the edit screen through flagFb.
        if(rootActivity != null) {

            // 各種フラグをクリア
            rootActivity.beaconStopped = false;
            rootActivity.clearBackFlag();

            rootActivity.retryCount = 0;

            // ヘッダを非表示
            rootActivity.setHeaderVisible(false);

            rootActivity.bottomMenuFragment.setLeftIcon(3);
            rootActivity.bottomMenuFragment.setRightIcon(4);
            if(rootActivity.footerFragment!=null){
                rootActivity.setFooterFragmentVisible(false);
            }

            // Only the final true value remains; onDestroyView sets it back to false.
            rootActivity.flagFb = false;
            // 編集画面フラグ
            rootActivity.flagFb = true;

            rootActivity.setHeaderVisible(false);

        }
    }

    @Override
    public void onStart() {

        // The header is hidden here and again in onResume, so it is already hidden when the
        // fragment starts.
        super.onStart();

        // ヘッダを非表示
        rootActivity.setHeaderVisible(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
