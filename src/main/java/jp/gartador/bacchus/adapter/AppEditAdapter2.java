/*
 * Shows an editable list of DemoShopRecord rows in a RecyclerView, where each row can be swiped
 * open to reveal a delete button and dragged by a handle to reorder. onBindViewHolder sizes every
 * part of the row from cellUnit, loads and scales the icon bitmaps from files under the path
 * SessionPrefs returns, and wires up the clicks and touches. Reordering swaps entries in the
 * shared list and hands it to the TagListListener. Deleting tells RootActivityImpl, drops the row
 * through removeItem and passes the shortened list to omiseSearchEditShopFragment. The context
 * field is set only in onCreateViewHolder, and the RecyclerView always runs that before any bind
 * whose handlers read it.
 */
package jp.gartador.bacchus.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.callback.TagListListener;
import jp.gartador.bacchus.callback.ViewHolderListener;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;

public class AppEditAdapter2 extends RecyclerSwipeAdapter implements ItemTouchHelperAdapter {

	/**
	 * This is the caller's own list instance, not a copy, so the swaps and removals made here also
	 * change it for the caller.
	 */
	private List<DemoShopRecord> apps;
	private Context context;
	private ViewHolderListener touchHelper;
	private TagListListener orderSaver;
    RootActivityImpl activity;
	DisplayMetrics metrics;
	/**
	 * Pixel size of one layout unit, recomputed on every bind; row height, delete width and all
	 * margins are multiples of it.
	 */
	int cellUnit;

	public AppEditAdapter2(List<DemoShopRecord> apps, Context context, ViewHolderListener touchHelper, TagListListener saver) {
		this.apps = apps;
		this.touchHelper = touchHelper;
		this.orderSaver = saver;
		this.activity = (RootActivityImpl) context;
		this.metrics = context.getResources().getDisplayMetrics();
	}

	/**
	 * Holds the views of one row_shop_edit row, looked up once when the holder is created; the
	 * drag callbacks shade the row light grey while it is dragged and make it transparent again
	 * afterwards.
	 */
	public static class AppEditViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {



		public final SwipeLayout swipeLayout;
		public final FrameLayout editRow;
		public final FrameLayout deleteFrame;
		public final TextView deleteText;
		public final ImageView minusIcon;
		public final FrameLayout textFrame;
		public final TextView shopName;
		public final ImageView handle;
		public final FrameLayout divider;

		public AppEditViewHolder(View itemView) {
			super(itemView);
			swipeLayout = (SwipeLayout) (itemView.findViewById(R.id.swipe_layout));
			editRow = (FrameLayout) itemView.findViewById(R.id.frame_row_edit_shop);
			deleteFrame = (FrameLayout) itemView.findViewById(R.id.frame_delete);
			deleteText = (TextView) itemView.findViewById(R.id.text_delete);
			minusIcon = (ImageView) itemView.findViewById(R.id.img_icon_minus);
			textFrame = (FrameLayout) itemView.findViewById(R.id.frame_text);
			shopName = (TextView) itemView.findViewById(R.id.text_shop_name);
			handle = (ImageView) itemView.findViewById(R.id.handle);
			divider = (FrameLayout) itemView.findViewById(R.id.line);
		}

		@Override
		public void onDragStart() {
			itemView.setBackgroundColor(Color.LTGRAY);
		}

		@Override
		public void onDragEnd() {
			itemView.setBackgroundColor(Color.TRANSPARENT);
		}

	}

	/**
	 * Returns true when another entry has the same appId but a different shopCode, as with entries
	 * (A,1) and (B,1) when deleting A. In that case the delete click skips the confirmation
	 * dialog. An entry with both the same code and the same id, including the row itself, does not
	 * count, and an empty list gives false.
	 */
	private boolean hasConflict(String shopCode, int appId) {
		// 同じapp_idで別のshopCodeを持つ項目がリストにあるか確認
		for (DemoShopRecord item : apps) {
			if (item.getAppId() == appId) {
				if (!item.getShopCode().equals(shopCode)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing, so rows leave the list only through the delete button's handler.
	 */
	@Override
	public void onItemDismiss(int position) {
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe_layout;
	}

	@Override
	public AppEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.row_shop_edit, parent, false);
		view.setBackgroundColor(Color.WHITE);
		// This is the only place context is assigned, since the constructor leaves it unset;
		// activity is also refreshed from the parent here.
		context = parent.getContext();
        activity = (RootActivityImpl) context;
		return new AppEditViewHolder(view);
	}

	@Override
	public void onItemMove(int fromPosition, int toPosition) {
		// The swap comes before the save so the listener receives the list in its new order;
		// notifyItemMoved then moves the row without rebinding it.
		Collections.swap(apps, fromPosition, toPosition);
		orderSaver.onOrderChanged(apps);
		notifyItemMoved(fromPosition, toPosition);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder rvH, int position) {
		final AppEditViewHolder holder = (AppEditViewHolder) rvH;
		final DemoShopRecord shop = apps.get(position);
		// One dp in pixels divided by activity.touchStartY, then truncated. With 1dp = 3px and
		// touchStartY 1.5 this gives 2, so the row is 132px high and the delete frame is 140px
		// wide. A quotient below 1 truncates to 0.
		cellUnit = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.touchStartY);
		//背景
		int w = ViewGroup.LayoutParams.MATCH_PARENT;
		int h = 66* cellUnit;
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, h);
		holder.editRow.setLayoutParams(flp);
		holder.editRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.swipeLayout.close();
			}
		});
		// 減らすボタン
		String uri = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/edit_icon_minus.png";
		File file = new File(uri);
        if(activity.isOfuroSearchContainer){
            uri = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/edit_icon_minus.png";
            file = new File(uri);
        }
		Bitmap bmImg = BitmapFactory.decodeFile(file.getAbsolutePath());
		// The bitmap is scaled by getAccelX in both directions whenever that factor is not exactly
		// 1.0; the scaled width then feeds the name's left margin below.
		if(activity.getAccelX() != 1.0f){
			bmImg = CommonUtils.scaleBitmap(bmImg, bmImg.getWidth() * activity.getAccelX(), bmImg.getHeight() * activity.getAccelX());
		}
		holder.minusIcon.setImageBitmap(bmImg);
		FrameLayout.LayoutParams minusLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		minusLp.gravity = Gravity.CENTER_VERTICAL;
		minusLp.leftMargin = cellUnit * 10;
		holder.minusIcon.setLayoutParams(minusLp);
		// Tapping the minus icon opens the swipe layout to show delete, while tapping the row body
		// closes it again.
		holder.minusIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.swipeLayout.open();
			}
		});

		// ショップ名
		int mw = (int)(activity.getTouchX() * 0.75);
		FrameLayout.LayoutParams textFrameLp = new FrameLayout.LayoutParams(mw, FrameLayout.LayoutParams.WRAP_CONTENT);
		textFrameLp.gravity = (Gravity.CENTER_VERTICAL);
		// The left margin clears the minus icon: 26 units plus the icon width, e.g. 26*2 + 40 =
		// 92px.
		textFrameLp.leftMargin = (cellUnit * 26) + bmImg.getWidth();
		holder.textFrame.setLayoutParams(textFrameLp);

		holder.shopName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * activity.getAccelX());
		holder.shopName.setTypeface(Typeface.DEFAULT_BOLD);
		holder.shopName.setText(shop.getShopName());
		holder.shopName.setMaxLines(1);
		holder.shopName.setEllipsize(TextUtils.TruncateAt.END);
		holder.shopName.setTextColor(Color.rgb(34, 34, 34));
		FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		holder.shopName.setLayoutParams(textLp);

		// 変更ボタン
		uri = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/edit_icon_change.png";
		File changeFile = new File(uri);
        if(activity.isOfuroSearchContainer){
            uri = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/edit_icon_change.png";
            changeFile = new File(uri);
        }

		Bitmap bmChangeImg = BitmapFactory.decodeFile(changeFile.getAbsolutePath());
		if(activity.getAccelX() != 1.0f){
			bmChangeImg = CommonUtils.scaleBitmap(bmChangeImg, bmChangeImg.getWidth() * activity.getAccelX(), bmChangeImg.getHeight() * activity.getAccelX());
		}
		holder.handle.setImageBitmap(bmChangeImg);
		FrameLayout.LayoutParams handleLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		handleLp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		handleLp.rightMargin = cellUnit * 10;
		handleLp.leftMargin = cellUnit * 10;
		holder.handle.setLayoutParams(handleLp);
		// On ACTION_DOWN the handle asks touchHelper to start dragging this holder. Returning
		// false leaves the event unconsumed.
		holder.handle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (androidx.core.view.MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
					touchHelper.onItemSelected(holder);
				}
				return false;
			}
		});
		// 削除ボタン
		w = 70 * cellUnit;
		h = ViewGroup.LayoutParams.MATCH_PARENT;
		flp = new FrameLayout.LayoutParams(w, h);
		holder.deleteFrame.setLayoutParams(flp);
		// The delete background is chosen in priority order. isOmiseSearchContainer gives one solid colour, isOfuroSearchContainer
		// gives another, and otherwise a bitmap is used, but only when isBikeShopSearchContainer is set.
		// With none of these set, the frame keeps whatever background it already has.
		if(activity.isOmiseSearchContainer) {
			holder.deleteFrame.setBackgroundColor(Color.rgb(233, 101, 87));
		}else if(activity.isOfuroSearchContainer){
			holder.deleteFrame.setBackgroundColor(Color.rgb(242, 31, 2));
		}else{
			if(activity.isBikeShopSearchContainer){
				uri = SessionPrefs.getInstance(context).getUrlCommon() + "omiseapp/edit_btn_delete.png";
				Bitmap bmSwipeImage;
				file = new File(uri);
				bmSwipeImage = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (activity.getAccelX() != 1.0f) {
					bmSwipeImage = CommonUtils.scaleBitmap(bmSwipeImage, bmSwipeImage.getWidth() * activity.getAccelX(), bmSwipeImage.getHeight() * activity.getAccelX());
				}
				holder.deleteFrame.setBackground(new BitmapDrawable(context.getResources(), bmSwipeImage));
			}
		}
		holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The conflict case removes the row at once; otherwise a dialog showing the shop
				// name and the member number stored for this appId asks first.
				if (hasConflict(shop.getShopCode(), shop.getAppId())) {
					activity.removeOmiseSearchShop(String.valueOf(shop.getShopCode()),String.valueOf(shop.getAppId()));
					// The position is read with getAdapterPosition at click time, not the
					// bind-time position, because earlier removals or moves may have shifted the
					// row.
					removeItem(holder.getAdapterPosition());
					activity.omiseSearchEditShopFragment.setItems(apps);
				} else {
					String userId = SessionPrefs.getInstance(context).getUserId(String.valueOf(shop.getAppId()));
					String dialogTitle = context.getResources().getString(R.string.dialog_confirm_title);
					String dialogMessage = context.getResources().getString(R.string.app_delete_attention) + "\nAPP :" + shop.getShopName() + "\nモバイル会員番号 :" + userId;
					String dialogPositiveButtonLabel = context.getResources().getString(R.string.dialog_button_yes);
					String dialogNegativeButtonLabel = context.getResources().getString(R.string.dialog_button_cancel);
					AlertDialog dialog = new AlertDialog.Builder(context)
							.setTitle(dialogTitle)
							.setMessage(dialogMessage)
							.setPositiveButton(dialogPositiveButtonLabel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									activity.removeOmiseSearchShop(String.valueOf(shop.getShopCode()),String.valueOf(shop.getAppId()));
									removeItem(holder.getAdapterPosition());
									activity.omiseSearchEditShopFragment.setItems(apps);
								}
							})
							.setNegativeButton(dialogNegativeButtonLabel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							})
							.show();
					// The dialog is made non-cancelable after show, so only its two buttons close
					// it. The message view is looked up only after show because it exists once the
					// dialog is built.
					dialog.setCancelable(false);
					TextView dialogMessageView = (TextView) dialog.findViewById(android.R.id.message);
					dialogMessageView.setGravity(Gravity.CENTER);
				}
			}
		}); // 削除テキスト
		holder.deleteText.setText("削除");
		holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
		holder.deleteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 * activity.getAccelX());
		FrameLayout.LayoutParams textDeleteLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		textDeleteLp.gravity = Gravity.CENTER;
		holder.deleteText.setLayoutParams(textDeleteLp);
		// With isBikeShopSearchContainer set, the delete image stands in for the text label, so the text is
		// hidden. Nothing makes the text visible again on rebind.
		if(activity.isBikeShopSearchContainer){
			holder.deleteText.setVisibility(View.INVISIBLE);
		}
		// 下線
		FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
		lineLp.gravity = Gravity.BOTTOM;
		holder.divider.setLayoutParams(lineLp);
		holder.divider.setBackgroundColor(Color.rgb(184, 184, 184));
		// スワイプ範囲
		FrameLayout.LayoutParams swLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		holder.swipeLayout.setLayoutParams(swLp);
		// Lets the swipe library's item manager track this row's open or closed state by position,
		// so a recycled view does not keep another row's state.
		mItemManger.bindView(holder.itemView, position);
	}

	@Override
	public int getItemCount() {
		return apps.size();
	}

	/**
	 * Removes the entry, then rebinds from position to the end. For example, with five rows,
	 * removing index 1 leaves four and notifies the range (1, 4).
	 */
	public void removeItem(int position) {
		apps.remove(position);
		notifyItemRemoved(position);
		notifyItemRangeChanged(position, apps.size());
	}

}
