/*
 * Backs an editable RecyclerView list of ShopRecord rows, where each row can be swiped open to
 * show a delete area and dragged by its right-hand handle to reorder. onCreateViewHolder inflates
 * row_shop_edit through createRow, which also stores the Context and activity. bindRow then sizes
 * every child view in code from itemUnit, loads two icon PNGs from the activity's common
 * directory, and wires the click and touch listeners. Reordering goes through onItemMove, which
 * swaps entries in the shared items list and hands that same list to the ShopListListener. A
 * delete either removes the row at once or asks first, then updates the activity, this adapter and
 * the edit fragment, in that order.
 */
package jp.gartador.bacchus.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.callback.ShopListListener;
import jp.gartador.bacchus.callback.ViewHolderListener;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Adapter for showing shop_data in RecyclerView
 */
public class AppEditAdapter extends com.daimajia.swipe.adapters.RecyclerSwipeAdapter implements ItemTouchHelperAdapter {

    //アイコンを編集モードで、保存ルートディレクトリ
    private static final String PATH_EDIT = "omiseapp/";
    /**
     * File names appended to activity.getCommonDirPath() plus PATH_EDIT in bindRow; the minus icon
     * opens the swipe and the change icon is the drag handle.
     */
    private static final String ICON_MINUS_NAME = "edit_icon_minus.png";
    private static final String ICON_CHANGE_NAME = "edit_icon_change.png";

    /**
     * Set only in createRow, not in the constructor; the delete dialog reads it, which works
     * because RecyclerView creates a holder before it binds one.
     */
    private Context context;

    /**
     * Held by reference, not copied: onItemMove and removeItem change this list in place, and the
     * same object is passed to the saver and to the fragment, so all of them see each change.
     */
    private List<ShopRecord> items;

    //並べ替えドラッグ開始のリスナー
    private ViewHolderListener dragListener;

    //並べ替え後のリストを渡すリスナー
    private ShopListListener saver;

    /**
     * The constructor casts the given Context, so it must be a RootActivityImpl or construction
     * throws ClassCastException; createRow later replaces it with the parent view's context.
     */
    RootActivityImpl activity;

    //1dpを求める
    DisplayMetrics displayMetrics;
    //1dp相当の単位（整数値）
    int itemUnit;

    /**
     * Display metrics are read once here and reused by every bindRow call to work out itemUnit.
     */
    public AppEditAdapter(List<ShopRecord> shopApps, Context context,
                          ViewHolderListener dragListener, ShopListListener saver) {
        this.items = shopApps;
        this.dragListener = dragListener;
        this.saver = saver;
        this.activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }


    // 同じアプリIDで別の店舗コードの項目が他にあるか
    private boolean isDuplicate(String shopCode, int appId) {
        // Example: items (A,5) and (B,5), deleting A: B has app id 5 and a different code, so this
        // returns true; with only (A,5) it returns false and the caller shows the dialog.
        for (ShopRecord r : items) {
            if (r.getAppId() == appId && !r.getShopCode().equals(shopCode)) {
                return true;
            }
        }

        return false;
    }


    /**
     * The swipe library finds each row's SwipeLayout by this id; every position uses the same
     * layout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        //swipe_layout分設定
        return R.id.swipe_layout;
    }

    /**
     * RecyclerViewのlayoutを作成する
     */
    public AppEditAdapter.ViewHolder createRow(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_shop_edit, parent, false);
        view.setBackgroundColor(Color.WHITE);

        // Store Context for future use
        context = parent.getContext();
        this.activity = (RootActivityImpl) context;
        return new ViewHolder(view);
    }

    /**
     * ItemTouchHelperAdapterインタフェースメソッド
     *
     * @param fromPosition Adapterのデータ移動元位置
     * @param toPosition   Adapterのデータ移動先位置
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries rather than removing and reinserting, and changes the list before
        // notifyItemMoved so the data already matches when RecyclerView animates the move.
        Collections.swap(this.items, fromPosition, toPosition);
        // The saver gets the live list after every single swap, not only when the drag ends.
        saver.onOrderChanged(this.items);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Left empty: rows are deleted only through the delete frame, never by dismissal.
     */
    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public int getItemCount() {
        // Return the size of the items list (invoked by the layout manager)
        return this.items.size();
    }


    /**
     * Caches the row's child views so bindRow does no lookups; as an ItemStateListener it tints
     * the row while it is dragged.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {

        //スイープレイアウト定義
        public final SwipeLayout swipeLayout;
        //行枠の対応
        public final FrameLayout rowFrame;
        //削除ボタン枠
        public final FrameLayout deleteFrame;
        //削除ボタンの文字
        public final TextView deleteText;
        //マイナスアイコン
        public final ImageView minusIcon;
        //名前表示枠
        public final FrameLayout textFrame;
        //名前の文字列
        public final TextView nameText;
        //並べ替えハンドルアイコン
        public final ImageView handleIcon;
        //区切り線の対応
        public final FrameLayout divider;

        /**
         * Each id must exist in row_shop_edit with the cast view type, or the constructor throws.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            this.rowFrame = (FrameLayout) itemView.findViewById(R.id.frame_row_edit_shop);
            this.deleteFrame = (FrameLayout) itemView.findViewById(R.id.frame_delete);
            this.deleteText = (TextView) itemView.findViewById(R.id.text_delete);
            this.minusIcon = (ImageView) itemView.findViewById(R.id.img_icon_minus);
            this.textFrame = (FrameLayout) itemView.findViewById(R.id.frame_text);
            this.nameText = (TextView) itemView.findViewById(R.id.text_shop_name);
            this.handleIcon = (ImageView) itemView.findViewById(R.id.handle);
            this.divider = (FrameLayout) itemView.findViewById(R.id.line);
        }

        /**
         * ItemStateListenerのコールバック
         */
        @Override
        public void onDragStart() {
            // Light gray marks the row being dragged.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        /**
         * ItemStateListenerのコールバック
         */
        @Override
        public void onDragEnd() {
            // The row ends transparent, not the white set in createRow.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns this adapter's ViewHolder.
        bindRow((AppEditAdapter.ViewHolder) holder, position);
    }

    public void bindRow(ViewHolder holder, int position) {

        // Captured as final so the listeners below act on the record bound now, even if the
        // position later shifts.
        final ShopRecord shop = this.items.get(position);

        //pxを求めて、1dp相当の単位を求める
        itemUnit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.touchStartY);

        //行枠の設定
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , itemUnit * 66);
        // itemUnit, set just above, is the px value of 1dp divided by activity.touchStartY and cut
        // down to an int: 3.0 / 1.5 gives 2, so this row is 132 px tall, while 2.9 would also give
        // 2.
        holder.rowFrame.setLayoutParams(frameParams);
        // Tapping the row body closes an open swipe.
        holder.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close();
            }
        });

        String fileFullPath = activity.getCommonDirPath() + PATH_EDIT + ICON_MINUS_NAME;
        Bitmap bitmap = BitmapFactory.decodeFile(new File(fileFullPath).getAbsolutePath());
        // Scales by getAccelX() only when it differs from 1; a factor of 2 turns a 40x40 icon into
        // 80x80.
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap, activity.getAccelX() * bitmap.getWidth(), activity.getAccelX() * bitmap.getHeight());
        }
        holder.minusIcon.setImageBitmap(bitmap);
        //アイコン２枚付ける
        FrameLayout.LayoutParams minusIconParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        minusIconParams.gravity = Gravity.CENTER_VERTICAL;
        minusIconParams.leftMargin = itemUnit * 10;
        holder.minusIcon.setLayoutParams(minusIconParams);
        holder.minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the minus icon opens the swipe and shows the delete frame.
                holder.swipeLayout.open();
            }
        });

        //文字列部分の設定
        FrameLayout.LayoutParams textFrParams = new FrameLayout.LayoutParams(
                (int) (activity.getTouchX() * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        textFrParams.gravity = Gravity.CENTER_VERTICAL;
        // The name starts after the icon: with itemUnit 2 and a 40 px icon the margin is 52 + 40 =
        // 92 px, leaving a 32 px gap after the icon, which ends at 60 px.
        textFrParams.leftMargin = itemUnit * 26 + bitmap.getWidth();
        holder.textFrame.setLayoutParams(textFrParams);

        // setTextSize(float) uses sp, so this is 12 sp times the scale factor.
        holder.nameText.setTextSize(activity.getAccelX() * 12);
        holder.nameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.nameText.setText(shop.getShopName());
        // One line only; a long name is cut with an ellipsis at the end.
        holder.nameText.setMaxLines(1);
        holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.nameText.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams txtNameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.nameText.setLayoutParams(txtNameParams);

        //右側のアイコンを設定
        String fileFullPath2 = activity.getCommonDirPath() + PATH_EDIT + ICON_CHANGE_NAME;
        Bitmap bitmap2 = BitmapFactory.decodeFile(new File(fileFullPath2).getAbsolutePath());
        if (activity.getAccelX() != 1){
            bitmap2= CommonUtils.scaleBitmap(bitmap2,activity.getAccelX()*bitmap2.getWidth(), activity.getAccelX()*bitmap2.getHeight());
        }
        holder.handleIcon.setImageBitmap(bitmap2);
        FrameLayout.LayoutParams handleIconParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the drag handle to the right edge, centred vertically.
        handleIconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        handleIconParams.rightMargin = itemUnit * 10;
        handleIconParams.leftMargin = itemUnit * 10;
        holder.handleIcon.setLayoutParams(handleIconParams);
        holder.handleIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN starts the drag, so a press on the handle is enough, with no
                // long press.
                if (androidx.core.view.MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragListener.onItemSelected(holder);
                }
                // Returning false leaves the event unconsumed, so it still reaches the view's own
                // handling.
                return false;
            }
        });

        //裏の削除枠設定
        FrameLayout.LayoutParams deleteFrParams = new FrameLayout.LayoutParams(
                itemUnit * 70, ViewGroup.LayoutParams.MATCH_PARENT);
        // The delete area is 70 units wide, 140 px when itemUnit is 2.
        holder.deleteFrame.setLayoutParams(deleteFrParams);
        holder.deleteFrame.setBackgroundColor(Color.rgb(237, 2, 2));
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When another row shares the app id under a different shop code, the row is
                // removed without asking; otherwise the user must confirm.
                if (isDuplicate(shop.getShopCode(), shop.getAppId())) {
                    // Shop code and app id are turned into strings by appending "".
                    activity.removeItemById(shop.getShopCode()+"", shop.getAppId()+"");
                    // Reads the holder's position at click time, because earlier deletions may
                    // have moved it since bindRow ran.
                    removeItem(holder.getAdapterPosition());
                    // Passes the list after the removal, so the fragment gets the updated
                    // contents.
                    activity.appleCarEditShopFragment.setItems(items);
                } else {
                    //削除ダイアログ実現のの設定
                    String appUserId = SessionPrefs.getInstance(context).getUserId(shop.getAppId() + "");
                    String title = context.getResources().getString(R.string.dialog_confirm_title);
                    String msgTxt = context.getResources().getString(R.string.app_delete_attention);
                    // The message is the warning text followed by the shop name and the member
                    // number saved for this app id.
                    msgTxt = msgTxt + "\nAPP :" + shop.getShopName();
                    msgTxt = msgTxt + "\nモバイル会員番号 :" + appUserId;
                    String positiveButton = context.getResources().getString(R.string.dialog_button_yes);
                    String negativeButton = context.getResources().getString(R.string.dialog_button_cancel);

                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(msgTxt)
                            .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same three steps, in the same order, as the branch without a
                                    // dialog.
                                    activity.removeItemById(shop.getShopCode()+"", shop.getAppId()+"");
                                    removeItem(holder.getAdapterPosition());
                                    activity.appleCarEditShopFragment.setItems(items);
                                }
                            })
                            .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    // Set after show(): back and outside taps then no longer close it, so only the
                    // two buttons do.
                    dialog.setCancelable(false);
                    // The message view exists only once show() has built the dialog, which is why
                    // this follows it.
                    TextView text = (TextView) dialog.findViewById(android.R.id.message);
                    text.setGravity(Gravity.CENTER);
                }
            }
        });

        // The label text and the white colour are fixed; only the size follows the scale factor.
        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        holder.deleteText.setTextSize(activity.getAccelX() * 12);
        FrameLayout.LayoutParams delTextParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        delTextParams.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(delTextParams);

        //下線の設定 line
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , 1);
        // A 1 px line at the bottom edge, not scaled by itemUnit.
        lineParams.gravity = Gravity.BOTTOM;
        holder.divider.setLayoutParams(lineParams);
        holder.divider.setBackgroundColor(Color.rgb(184, 184, 184));


        FrameLayout.LayoutParams swipeLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(swipeLayoutParams);

        // Registers the row with the swipe library's item manager for this position, which tracks
        // which rows are open when views are recycled.
        this.mItemManger.bindView(holder.itemView, position);
    }


    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position onward so their views follow the shifted
        // positions.
        notifyItemRangeChanged(position, items.size());
    }

}
