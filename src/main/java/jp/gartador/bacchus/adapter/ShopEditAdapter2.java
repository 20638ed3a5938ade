/*
 * Lists ShopAppList entries for editing. Each row shows the app name, a minus icon that swipes the
 * row open to a delete button, and a handle that starts a drag. onBindViewHolder sizes every part
 * of the row from cellUnit and loads the icons from the wagamachi folder under the path
 * SessionPrefs returns, scaling them by getAccelX. Drags swap entries in the shared list and pass
 * it to the CategoryListListener; a confirmed delete calls removeInstallTag, removes the row and
 * passes the shorter list on. The context field is assigned only in onCreateViewHolder, which
 * always runs before the binds whose delete handlers read it.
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
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.callback.CategoryListListener;
import jp.gartador.bacchus.callback.ViewHolderListener;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopAppList;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Same row layout as the app edit list, but for ShopAppList entries. Here every delete asks for
 * confirmation and the removal is reported to wagamachiEditShopFragment.
 */
public class ShopEditAdapter2 extends RecyclerSwipeAdapter implements ItemTouchHelperAdapter {

	/**
	 * This is the caller's own list instance, so the swaps and removals made here also change it
	 * for the caller.
	 */
	private List<ShopAppList> shops;
	private Context context;
	private ViewHolderListener touchHelper;
	private CategoryListListener orderSaver;
    RootActivityImpl activity;
	DisplayMetrics metrics;
	/**
	 * Pixel size of one layout unit, recomputed on every bind; row height, delete width and all
	 * margins are multiples of it.
	 */
	int cellUnit;

	public ShopEditAdapter2(List<ShopAppList> shops, Context context, ViewHolderListener touchHelper, CategoryListListener saver) {
		this.shops = shops;
		this.touchHelper = touchHelper;
		this.orderSaver = saver;
		this.activity = (RootActivityImpl) context;
		this.metrics = context.getResources().getDisplayMetrics();
	}

	/**
	 * Views of one row, looked up once at creation; the drag callbacks shade the row light grey
	 * while it moves and clear it afterwards.
	 */
	public static class ShopEditViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {
		public final SwipeLayout swipeLayout;
		public final FrameLayout editRow;
		public final FrameLayout deleteFrame;
		public final TextView deleteText;
		public final ImageView minusIcon;
		public final FrameLayout textFrame;
		public final TextView shopName;
		public final ImageView handle;
		public final FrameLayout divider;

		public ShopEditViewHolder(View itemView) {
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
	 * Does nothing, so rows leave the list only through the confirmed delete.
	 */
	@Override
	public void onItemDismiss(int position) {
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe_layout;
	}

	@Override
	public ShopEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.row_shop_edit, parent, false);
		view.setBackgroundColor(Color.WHITE);
		// This is the first and only assignment of context, which the delete dialog needs;
		// activity is refreshed from the parent as well.
		context = parent.getContext();
        activity = (RootActivityImpl) context;
		return new ShopEditViewHolder(view);
	}

	@Override
	public void onItemMove(int fromPosition, int toPosition) {
		// The swap happens before the save so the listener receives the new order; notifyItemMoved
		// moves the row without rebinding it.
		Collections.swap(shops, fromPosition, toPosition);
		orderSaver.onOrderChanged(shops);
		notifyItemMoved(fromPosition, toPosition);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder rvH, int position) {
		final ShopEditViewHolder holder = (ShopEditViewHolder) rvH;
		final ShopAppList app = shops.get(position);
		// One dp in pixels divided by activity.touchStartY, then truncated. With 1dp = 2px and
		// touchStartY 1 this gives 2, so the row is 132px high. A quotient below 1 truncates to 0.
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
	 	String uri = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/edit_icon_minus.png";
		File file = new File(uri);
		Bitmap bmImg = BitmapFactory.decodeFile(file.getAbsolutePath());
		if(activity.getAccelX() != 1.0f){
			bmImg = CommonUtils.scaleBitmap(bmImg, bmImg.getWidth() * activity.getAccelX(), bmImg.getHeight() * activity.getAccelX());
		}
		holder.minusIcon.setImageBitmap(bmImg);
		FrameLayout.LayoutParams minusLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		minusLp.gravity = Gravity.CENTER_VERTICAL;
		minusLp.leftMargin = cellUnit * 10;
		holder.minusIcon.setLayoutParams(minusLp);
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
		// The left margin clears the scaled minus icon: 26 units plus its width, e.g. 26*2 + 30 =
		// 82px.
		textFrameLp.leftMargin = (cellUnit * 26) + bmImg.getWidth();
		holder.textFrame.setLayoutParams(textFrameLp);

		// The name uses 12sp and the delete label 14sp, both multiplied by getAccelX.
		holder.shopName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 * activity.getAccelX());
		holder.shopName.setTypeface(Typeface.DEFAULT_BOLD);
		holder.shopName.setText(app.getAppName());
		holder.shopName.setMaxLines(1);
		holder.shopName.setEllipsize(TextUtils.TruncateAt.END);
		holder.shopName.setTextColor(Color.rgb(34, 34, 34));
		FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		holder.shopName.setLayoutParams(textLp);

		// 変更ボタン
		uri = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/edit_icon_change.png";
		file = new File(uri);
		Bitmap bmChangeImg = BitmapFactory.decodeFile(file.getAbsolutePath());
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
		// The delete frame gets one fixed colour whatever the activity's container flags are, and
		// the delete label always stays visible.
		holder.deleteFrame.setBackgroundColor(Color.rgb(243, 118, 0));
		holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The member number is looked up by the entry's id, the same id that is later
				// passed to removeInstallTag.
				String userId = SessionPrefs.getInstance(context).getUserId(String.valueOf(app.getId()));
				String dialogTitle = context.getResources().getString(R.string.dialog_confirm_title);
				String dialogMessage = context.getResources().getString(R.string.app_delete_attention) + "\nAPP :" + app.getAppName() + "\nモバイル会員番号 :" + userId;
				String dialogPositiveButtonLabel = context.getResources().getString(R.string.dialog_button_yes);
				String dialogNegativeButtonLabel = context.getResources().getString(R.string.dialog_button_cancel);
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setTitle(dialogTitle)
						.setMessage(dialogMessage)
						.setPositiveButton(dialogPositiveButtonLabel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								activity.removeInstallTag(app.getShopCode(),String.valueOf(app.getId()));
								// The position is taken at click time with getAdapterPosition,
								// because earlier removals or moves may have shifted this row
								// since it was bound.
								removeItem(holder.getAdapterPosition());
								activity.wagamachiEditShopFragment.setShopList(shops);
							}
						})
						.setNegativeButton(dialogNegativeButtonLabel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						})
						.show();
				// The dialog is made non-cancelable after show, so only its buttons close it. The
				// message view is found only once show has built the dialog.
				dialog.setCancelable(false);
				TextView dialogMessageView = (TextView) dialog.findViewById(android.R.id.message);
				dialogMessageView.setGravity(Gravity.CENTER);
			}
		});
		// 削除テキスト
		holder.deleteText.setText("削除");
		holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
		holder.deleteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * activity.getAccelX());
		FrameLayout.LayoutParams textDeleteLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		textDeleteLp.gravity = Gravity.CENTER;
		holder.deleteText.setLayoutParams(textDeleteLp);
		// 下線
		FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
		lineLp.gravity = Gravity.BOTTOM;
		holder.divider.setLayoutParams(lineLp);
		holder.divider.setBackgroundColor(Color.rgb(184, 184, 184));
		// スワイプ範囲
		FrameLayout.LayoutParams swLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		holder.swipeLayout.setLayoutParams(swLp);
		// Lets the swipe library's item manager track this row's open or closed state by position
		// across recycling.
		mItemManger.bindView(holder.itemView, position);
	}

	@Override
	public int getItemCount() {
		return shops.size();
	}

	/**
	 * Removes the entry, then rebinds from position to the end. For example, with four rows,
	 * removing index 2 leaves three and notifies the range (2, 3).
	 */
	public void removeItem(int position) {
		shops.remove(position);
		notifyItemRemoved(position);
		notifyItemRangeChanged(position, shops.size());
	}

}
