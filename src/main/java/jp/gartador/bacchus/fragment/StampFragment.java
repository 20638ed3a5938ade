/*
 * Builds and refreshes a stamp-card screen: a background image scaled by the activity's accelX, a
 * grid of earned stamp images with date labels, a count bar, optional QR and NFC buttons and an
 * explanation area, all appended to a scrolling container. A background thread started by
 * onCreateView (run) waits 800 ms, then on the main thread rebuilds the views with buildStampView
 * and calls loadStamp for each earned slot, while applyStampLayout supplies the grid coordinates,
 * capacity and scale that loadStamp and updateStampBitmap share. Stamp images not yet in
 * FileStorage are requested from PalletImageManager; onImageReady stores what arrives and
 * updateStampBitmap finds the empty placeholder views by their "STAMP_i" and "STAMP_TEXT_i" tags
 * to fill and animate them. The animation on the last slot posts a completion message. Results
 * from necView, NFCReadDialog and the EchossManager initialisation come back as dialogs, toasts or
 * events sent to the activity.
 */
package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.stamp12cm.echosdk.EchossLayout;
import com.stamp12cm.echosdk.EchossManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.filestore.FileStorage;
import jp.gartador.bacchus.fragment.necstamp.NECStampView;
import jp.gartador.bacchus.fragment.nfc.NFCReadDialog;
import jp.gartador.bacchus.fragment.qr.QrCodeParser;
import jp.gartador.bacchus.model.BeaconDataManager;
import jp.gartador.bacchus.model.AppSettings;
import jp.gartador.bacchus.model.StampCardData;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so that new Thread(this) runs the delayed rebuild in run(); the three
 * callback interfaces route stamp-view, NFC-read and image-download results back into this
 * fragment.
 */
public class StampFragment extends AbstractCommonFragment implements Runnable, NECStampView.StampCallback, NFCReadDialog.ReadListener, PalletImageManager.ImageCallback {

	/**
	 * Set once in onCreate from getTouchX, truncated to int.
	 */
	int baseUnit;
	RootActivityImpl rootActivity;	// activity自体のデータ
	Resources resources;
	LinearLayout stampContainer;

	RelativeLayout rootLayout;			// このフラグメントのレイアウト
	SwipeRefreshLayout swipeLayout;		// スワイプ用レイアウト
	FrameLayout stampLayer = null;		// スタンプ背景配置用レイアウト
	TextView countView;					// 番号表示
	TextView explainText = null;		// スタンプの説明文
	LinearLayout extraLayout = null;
	ImageView qrButton = null;			// QRコードリーダーボタン配置用
	ImageView nfcButton = null;			// NFCリードボタン配置用
	ImageView explainImage;					// スタンプの説明ロゴ画像
	TextView titleView;

	LinearLayout countBar;				// スタンプ数右寄せ用
	TextView countText;					// スタンプ数テキスト表示
	/**
	 * Stamp type whose background and layout were last applied; refreshStampsForType compares the
	 * current type against it to decide whether changeStampType must run again.
	 */
	String stampType = null;	// スタンプのタイプ
	/**
	 * Vertical shift added to stamp rows for any type other than "regular": buildStampView and
	 * changeStampType derive it from getTouchX, and it is 0 for "regular" or an empty type.
	 */
	double topOffset;			// 上側オフセット
	/**
	 * Sheet value looked up for the current type; applyStampLayout rewrites it to "5×5" when it is
	 * null or empty.
	 */
	String layoutKey;
	/**
	 * Number of slots in the current layout; every loading loop stops at this index, and the slot
	 * at stampCapacity-1 is the one whose animation triggers the completion message.
	 */
	int stampCapacity;	// スタンプ枠数
	/**
	 * Size of stamp bitmaps relative to the normal stamp image, applied together with accelX when
	 * stamps are scaled.
	 */
	double scale;
	double cellSize;
	/**
	 * Fractions of the stamp bitmap's width and height that offset the date label from the stamp's
	 * top-left corner.
	 */
	double imageMarginX = 0.0;
	double imageMarginY = 0.0;
	/**
	 * Base pixel positions of grid columns and rows; slot i is drawn at columnX[i % columns] and
	 * rowY[i / columns], each multiplied by accelX * getAccelY. Both stay null until a layout has
	 * been applied.
	 */
	double[] columnX;
	double[] rowY;

	NECStampView necView;

	private NFCReadDialog nfcDialog;

	/** 画面サイズ */
	private float displayWidth = 0;

	// 既にリクエスト済みの画像IDを追跡するリスト
	ArrayList<String> loadedStampIds = new ArrayList<>();
	// 前回読み込み済みのスタンプ数
	int lastStampCount = 0;

	/**
	 * Downloads stamp images and reports them through onImageReady; released and nulled in
	 * onDestroy.
	 */
	PalletImageManager imageLoader;

	/**
	 * Screen name passed to trackFirebaseScreen each time the view is created.
	 */
	private String screenTitle = "チケット";

	// スタンプ読込
	private boolean loadStamp(int i,boolean animation){

		// Picks the bitmap for slot i from the record's author string, adds an ImageView tagged
		// "STAMP_i" and a date TextView tagged "STAMP_TEXT_i" to stampLayer, and animates when
		// asked. It returns true only when the animation runs on the last slot. When the image is
		// not cached yet, the ImageView is added empty and the date hidden, and updateStampBitmap
		// completes both once the download arrives. The layout is applied here first if no grid
		// has been set yet.
		if(columnX==null || rowY==null){
			applyCurrentLayout();
		}
		// Example with five columns: i = 7 gives col 2 and row 1. Callers keep i below
		// stampCapacity so that row stays inside rowY.
		int nGridCols = columnX.length;  // 横のスタンプ数
		int col = i % nGridCols;         // 横位置
		int row = i / nGridCols;         // 縦の段

		Bitmap bitmap;

		File imageFile;

		// The "install" and "introduce" authors use fixed images under stamp/ in the
		// getUrlCommonCommon directory and never download anything.
		if (rootActivity.stampCardData.getAuthor(i).equals("install")) {
			// appinstall用スタンプ
			imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_install.png");
			bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		} else if (rootActivity.stampCardData.getAuthor(i).equals("introduce")) {
			// アプリ紹介用
			imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_friends.png");
			bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		} else if (rootActivity.stampCardData.getAuthor(i).startsWith("beacon")) {
			// ビーコンスタンプ
			if(FileStorage.readBitmap(getActivity(), rootActivity.stampCardData.getAuthor(i)) != null){
				// Beacon images are cached under the author string itself, for example "beacon.3",
				// which is the same name onImageReady writes for a beacon download.
				bitmap = FileStorage.readBitmap(getActivity(), rootActivity.stampCardData.getAuthor(i));
				// 取得できなかった場合はnomal画像を使う
				if (bitmap == null) {
					imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
					bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				}
			} else {
				// Not cached yet, so the image id is looked up from the beacon entries; a result
				// of -1 or 0 falls through to the normal image.
				int nStampId = findBeaconStampId(rootActivity.stampCardData.getAuthor(i));

				if(nStampId>0){
					// Only the first slot that needs a given image id starts a download.
					if (!loadedStampIds.contains(String.valueOf(nStampId))) {
						loadedStampIds.add(String.valueOf(nStampId));
						int number = 1;
						// Example: author "beacon.3" splits into "beacon" and "3", so the request
						// key is "3"; onImageReady then writes the bitmap as "beacon." + "3",
						// which matches this author on the next load. Integer.valueOf throws
						// NumberFormatException if that part is not a number.
						String settingKey = rootActivity.stampCardData.getAuthor(i);
						String parts[] = settingKey.split("\\.");
						number = Integer.valueOf(parts[1]);

						// stamp画像を読み込む
						imageLoader.loadImage(getActivity(),"id="+String.valueOf(nStampId),String.valueOf(number));
					}
					// A null bitmap leaves an empty placeholder view that updateStampBitmap fills
					// later.
					bitmap = null;
				}else{
					// No beacon entry matches this id, so the slot shows the normal stamp image.
					imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
					bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				}
			}
		}else if(rootActivity.stampCardData.getAuthor(i).equals("StampPlus")){
			// NECStamp画像
			// ダウンロード済みか確認
			if(FileStorage.readBitmap(getActivity(), rootActivity.stampCardData.getAuthor(i)) != null){
				// The StampPlus image is cached under the name "StampPlus"; when it is missing,
				// the download uses the image id from getNecStampImage and the key "StampPlus", so
				// onImageReady stores it under the same name.
				bitmap = FileStorage.readBitmap(getActivity(), rootActivity.stampCardData.getAuthor(i));
				// 取得できなかった場合はnomal画像を使う
				if (bitmap == null) {
					imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
					bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				}
			} else {
				int nStampId = rootActivity.appSettings.getNecStampImage();
				if(nStampId>0){
					// stamp画像を読み込む
					if (!loadedStampIds.contains(String.valueOf(nStampId))) {
						loadedStampIds.add(String.valueOf(nStampId));
						imageLoader.loadImage(getActivity(),"id="+String.valueOf(nStampId),"StampPlus");
					}
					bitmap = null;
				} else {
					imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
					bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				}
			}
		} else if (rootActivity.stampCardData.getAuthor(i).startsWith("qr") || rootActivity.stampCardData.getAuthor(i).equals("QR")) {
			// QRコード用スタンプ（qr で始まる形式と QR 形式の両方に対応）
			StampCardData.StampRecord decodedStamp = rootActivity.stampCardData.getRecord(i);

			// This is the image id of the matching QR stamp, not the record's own stamp id, and
			// the cache name "qr," + id is built from it.
			int nStampId = findStampNumber(rootActivity.stampCardData.getAuthor(i), i);

			// A cached copy may exist under either the author string or the "qr," + image id name;
			// either one is enough to skip the download.
			if(FileStorage.readBitmap(getActivity(), rootActivity.stampCardData.getAuthor(i)) != null || FileStorage.readBitmap(getActivity(), "qr,"+String.valueOf(nStampId)) != null){

				// ビットマップをキャッシュから読み出す
				if(decodedStamp.getStampId() > 0){
					bitmap = FileStorage.readBitmap(getActivity(), "qr,"+String.valueOf(nStampId));
				} else {
					bitmap = FileStorage.readBitmap(getActivity(), rootActivity.stampCardData.getAuthor(i));
				}
				// 取得できなかった場合はnomal画像を使う
				if (bitmap == null) {
					imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
					bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				}
			} else {
				if(nStampId>0){
					// stamp画像を読み込む
					if (!loadedStampIds.contains(String.valueOf(nStampId))) {
						// The download key is "qr," + image id; updateStampBitmap later matches
						// that key against each slot through findStampNumber, so every slot that
						// maps to the same image is filled at once.
						loadedStampIds.add(String.valueOf(nStampId));
						if(!rootActivity.stampCardData.getAuthor(i).equals("QR")){
							String settingKey = rootActivity.stampCardData.getAuthor(i);
							String parts[] = settingKey.split(",");
						}

						// stamp画像を読み込む
						imageLoader.loadImage(getActivity(),"id="+String.valueOf(nStampId),"qr,"+"" +String.valueOf(nStampId));
					}
					// 一旦ここで処理をぬける（画像データが取得できたらupdateStampBitmapが改めて呼ばれる）
					bitmap = null;
				} else {
					imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
					bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				}
			}
		} else {
			// デフォルト画像を読み込む
			imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
			bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		}

		// スタンプ画像を通常画像のサイズに合わせて拡縮
		if(bitmap!=null && (rootActivity.getAccelX()!=1.0||scale!=1.0)){
			// Stamps are resized relative to the normal image, not to their own size. Example:
			// normal image 200×200, accelX 1.5 and scale 0.5 give 150×150. Nothing is resized when
			// both factors are exactly 1.0.
			imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
			Bitmap normalImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

			bitmap = CommonUtils.scaleBitmap(bitmap, normalImage.getWidth() * rootActivity.getAccelX() * scale, normalImage.getHeight() * rootActivity.getAccelX() * scale);
		}

		// 座標指定
		float accelX = rootActivity.getAccelX();
		// Grid positions use accelX * getAccelY, while text sizes use accelX alone.
		float accelY = rootActivity.getAccelX() * rootActivity.getAccelY();
		ImageView stamp = new ImageView(getActivity());
		stamp.setBackgroundColor(Color.TRANSPARENT);
		// The tags are the only link to these views: updateStampBitmap, removeStampViews and run
		// all find slots with findViewWithTag.
		stamp.setTag("STAMP_"+String.valueOf(i));
		if (bitmap != null) {
			stamp.setImageBitmap(bitmap);
		}
		// 位置指定
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP;

		params.leftMargin = (int) (columnX[col] * accelY);
		// Example: rowY 237, accelY 1.2 and topOffset 40 give a top margin of 324.
		params.topMargin = (int) (rowY[row] * accelY + topOffset);

		stamp.setLayoutParams(params); // レイアウトに追加
		stampLayer.addView(stamp);

		StampCardData.StampRecord decodedStamp = rootActivity.stampCardData.getRecord(i);

		// テキスト
		TextView stampDate = new TextView(getActivity());
		stampDate.setTag("STAMP_TEXT_"+String.valueOf(i));
		// The typeface is read from assets again on every call.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),"fonts/MrDafoe-Regular.ttf");

		stampDate.setTypeface(font);
		stampDate.setTextColor(Color.rgb(63, 63, 63));
		// The size is truncated to a whole number before being set, e.g. 13 * 1.5 / 1.0 = 19.5
		// becomes 19.
		stampDate.setTextSize((int)(13*accelX/rootActivity.touchStartY));

		stampDate.setText(decodedStamp.getDate());

		// The label's position depends on the bitmap's size, so without a bitmap it cannot be
		// placed yet; it stays invisible until updateStampBitmap gives it layout params and shows
		// it.
		if(bitmap!=null){
			// 位置指定
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);

			params2.gravity = Gravity.TOP;
			// Example: columnX 180, accelY 1.0, bitmap width 100 and imageMarginX 0.3 give 180 +
			// 30 + 10 = 220.
			params2.leftMargin = (int) (columnX[col] * accelY + (int)(bitmap.getWidth()*imageMarginX) + 10);
			params2.topMargin = (int) (rowY[row] * accelY + (int)(bitmap.getHeight()*imageMarginY) + (int)topOffset);

			stampDate.setLayoutParams(params2);
		} else {
			// イメージ未取得時は非表示
			stampDate.setVisibility(View.INVISIBLE);
		}
		stampLayer.addView(stampDate);

		// Callers treat true as a pending completion animation and keep swipe-to-refresh disabled.
		if(animation){
			return startStampAnimation(stamp, i);
		}else{
			return false;
		}
	}

	/**
	 * Returns the QR image id for an author code, or -1 when the code has no "." or "," and is not
	 * "QR", or when no QR stamp has the parsed id. Any author can be passed in, so a beacon code
	 * such as "beacon.3" is also parsed and looked up in the QR list.
	 */
	private int findStampNumber(String code, int i){
		if(code.indexOf(".") == -1 && code.indexOf(",") == -1 && !code.equals("QR"))
		{
			return -1;
		}
		int stampId = 0;
		// A plain "QR" author carries no id in the string, so the stamp id comes from record i.
		if(code.equals("QR")){
			StampCardData.StampRecord recStamp = rootActivity.stampCardData.getRecord(i);
			stampId = recStamp.getStampId();
		}else{
			// Commas are turned into dots so that both separators split the same way. Example:
			// "qr,12" becomes "qr.12", giving stamp id 12; a QrStamp with id 12 and image id 8
			// then returns 8. A part that is not a number makes Integer.valueOf throw
			// NumberFormatException.
			String dottedKey = code.replace(",", ".");
			String parts[] = dottedKey.split("\\.");
			stampId = Integer.valueOf(parts[1]);			// スタンプID
		}

		// QRスタンプ一覧から該当する画像IDを検索
		List<AppSettings.QrStamp> registry = rootActivity.appSettings.getQrStamps();
		// The first QrStamp with a matching id wins; later duplicates are never reached.
		for(AppSettings.QrStamp rec : registry){
			if(rec.getId() == stampId){
				return rec.getImageId();
			}
		}
		return -1;
	}

	/**
	 * Maps a beacon author such as "beacon.3" to the image file id of the first beacon entry whose
	 * id is 3, or returns -1 when there is no dot or no match. Only the part after the first dot
	 * is parsed.
	 */
	private int findBeaconStampId(String code) {
		if(code.indexOf(".") == -1){
			return -1;
		}

		int stampId = Integer.valueOf(code.split("\\.")[1]);	// スタンプID
		List<BeaconDataManager.BeaconEntry> beaconList = rootActivity.beaconDataManager.getBeaconEntries();
		for(BeaconDataManager.BeaconEntry bd : beaconList){
			if(stampId == bd.getId()){
				return bd.getSettings().getImageFilesId();
			}
		}
		return -1;
	}

	/**
	 * 保存されたレイアウトパターンから各パラメータを適用する
	 */
	private void applyStampLayout(String recipe){
		// Reads the sheet value for the given type and sets capacity, scale, label margins and
		// grid coordinates from a fixed table. A non-empty key that matches no entry leaves every
		// field at its previous values.
		layoutKey = rootActivity.stampCardData.getSheetValue(recipe);
		// Null, empty and "5×5" all select the 5-column, 5-row default, and layoutKey is rewritten
		// to "5×5" so later code sees one spelling.
		if(layoutKey == null || layoutKey.isEmpty() || layoutKey.equals("") || layoutKey.equals("5×5")){
			// Capacity equals columns times rows here: 5 × 5 = 25 slots, indices 0 to 24.
			stampCapacity = 25;	// 5列×5段
			imageMarginX = 0.3;
			imageMarginY = 0.75;
			scale        = 0.5;
			layoutKey    = "5×5";
			columnX      = new double[]{55,180,310,435,560};
			rowY = new double[]{133,237,341,445,549};
		} else if(layoutKey.equals("3×1")){
			stampCapacity = 3;
			// Float literals such as 1.05f widen to double, so scale holds about 1.0499999523
			// instead of exactly 1.05.
			scale         = 1.05f;
			imageMarginX  = 0.55;
			imageMarginY  = 0.9;
			columnX       = new double[]{50,260,470};
			rowY          = new double[]{135};
		} else if(layoutKey.equals("3×2")){
			stampCapacity = 6;
			scale         = 1.05f;
			imageMarginX  = 0.55;
			imageMarginY  = 0.9;
			columnX       = new double[]{50,260,470};
			rowY          = new double[]{135,350};
		} else if(layoutKey.equals("3×3")){
			stampCapacity = 9;
			scale         = 0.80f;
			cellSize      = 16;
			imageMarginX  = 0.55;
			imageMarginY  = 0.8;
			columnX       = new double[]{70,281,492};
			rowY          = new double[]{130,285,440};
		} else if(layoutKey.equals("4×4")){
			stampCapacity = 16;
			scale			 = 0.65f;
			imageMarginX 	= 0.45;
			imageMarginY 	= 0.85;
			columnX			= new double[] {55,215,375,535};
			rowY 			= new double[] {135,270,410,547};
		} else if(layoutKey.equals("3＋2")){
			// Keys are matched exactly, including the full-width "＋" and the "×" sign. Here 3
			// columns and 2 rows give 5 slots, so the second row holds only slots 3 and 4.
			stampCapacity = 5;
			scale			 = 1.05f;
			imageMarginX 	= 0.55;
			imageMarginY 	= 0.9;
			columnX			= new double[] {50,260,470};
			rowY 			= new double[] {135,350};
		} else if(layoutKey.equals("5×2")){
			stampCapacity = 10;
			scale         = 0.75;
			imageMarginX  = 0.45;
			imageMarginY  = 0.85;
			columnX       = new double[]{50,205,365,525};
			rowY          = new double[]{135,295,455};
		} else if(layoutKey.equals("5×4")){
			stampCapacity = 20;
			scale			 = 0.5;
			imageMarginX	 = 0.3;
			imageMarginY	 = 0.75;
			columnX			= new double[] {55,180,310,435,560};
			rowY 			= new double[] {133,237,340,443};
		}  else if(layoutKey.equals("5×6")){
			stampCapacity = 30;
			scale			 = 0.5;
			imageMarginX 	= 0.3;
			imageMarginY 	= 0.75;
			columnX			= new double[] {55,180,310,435,560};
			rowY 			= new double[] {133,237,341,445,549,653};
		} else if(layoutKey.equals("5×8")){
			stampCapacity = 40;
			scale			 = 0.5;
			imageMarginX 	= 0.3;
			imageMarginY 	= 0.75;
			columnX			= new double[] {55,180,310,435,560};
			rowY 			= new double[] {133,237,341,445,549,653,757,861};
		} else if(layoutKey.equals("5×10")){
			stampCapacity = 50;
			scale			 = 0.5;
			imageMarginX 	= 0.3;
			imageMarginY 	= 0.75;
			columnX			= new double[] {55,180,310,435,560};
			rowY 			= new double[] {133,237,341,445,549,653,757,861,965,1069};
		} else if(layoutKey.equals("5×20")){
			// The 20 rows sit 104 px apart from a base of 133, ending at 2109 before accelY is
			// applied.
			stampCapacity = 100;
			scale			 = 0.5;
			imageMarginX 	= 0.3;
			imageMarginY 	= 0.75;
			columnX			= new double[] {55,180,310,435,560};
			rowY 			= new double[] {133,237,341,445,549,653,757,861,965,1069,1173,1277,1381,1485,1589,1693,1797,1901,2005,2109};

		} else if(layoutKey.equals("4×3＋1")){
			// Thirteen slots on a 4-column grid: slots 0 to 11 fill three rows, and slot 12 lands
			// alone at column 0 of the fourth row.
			stampCapacity = 13;
			scale			 = 0.65f;
			imageMarginX 	= 0.45;
			imageMarginY 	= 0.85;
			columnX			= new double[] {55,215,375,535};
			rowY 			= new double[] {135,270,410,545};
		}
	}

	/**
	 * 現在のスタンプタイプに応じたレイアウトを適用するショートカット
	 */
	private void applyCurrentLayout(){
		// Used as a lazy initialiser wherever columnX or rowY is still null, and in onCreateView
		// before the first load.
		applyStampLayout(rootActivity.userInfo.getStampType());
	}

	/**
	 * Does nothing until buildStampView has created explainText; refreshStampsForType calls it
	 * only when isRankupMultiple is set.
	 */
	private void updateExplainText(){
		if(explainText != null){
			explainText.setText(rootActivity.stampCardData.getExplain(rootActivity.userInfo.getStampType()));
		}
	}

	/**
	 * スタンプ追加アニメーションを実行する
	 * @param image　アニメーションをかけるViewオブジェクト
	 * @param index スタンプ番号
	 * @return 最後の枠でアニメーション完了を待つ場合はtrue
	 */
	private boolean startStampAnimation(ImageView image, int index){
		// アニメーションさせる
		Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
		// Only the last slot gets a listener, so finishing the card reports completion once that
		// animation ends; every other slot just plays the same animation. When
		// rootActivity.isSanAiOilApp is set, the user number padded to seven digits (1234 becomes
		// "0001234") is posted with a request message; otherwise "complete_stamp" is posted.
		if(index == stampCapacity-1){
			myAnim.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(rootActivity.isSanAiOilApp){
						Bundle params = new Bundle();
						params.putString("mobile_number", String.format("%1$07d", rootActivity.userInfo.getUserNumber()));
						postMessageWithData("", "request_sanaioil_api_user_stamp", params);
					}else{
						postMessage(tag, "complete_stamp");
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			// Returning true tells callers that the completion message is still pending.
			image.startAnimation(myAnim);
			return true;
		}else{
			image.startAnimation(myAnim);
			return false;
		}
	}

	/**
	 * 画像取得のコールバック
	 * @param	bitmap ビットマップ
	 */
	@Override
	public void onImageReady(Bitmap bitmap, String key){
		// The loader reports "maintenance" through the key; it is forwarded as an event and no
		// slot is touched.
		if(key.equals("maintenance")){
			rootActivity.sendEvent(this.tag, "maintenance", null);
		} else {
			// A failed download is shown with the normal stamp image, which is not written to
			// storage.
			if(bitmap == null){
				// 取得できなかったのでデフォルトの画像を読み込ませる
				File imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
				bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			} else {
				// 取得したビットマップをキーとともにストレージに書き込む
 				if(key.equals("StampPlus") || key.startsWith("qr,") || key.startsWith("QR")){
					FileStorage.writeBitmap(getActivity(), key, bitmap);
				} else {
					FileStorage.writeBitmap(getActivity(),"beacon."+key, bitmap);
				}
			}

			// 拡大縮小
			Bitmap scaledBitmap = bitmap;
			// Same scaling rule as loadStamp, so late images match the size of images that were
			// already cached.
			if(rootActivity.getAccelX()!=1.0||scale!=1.0){
				File imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
				Bitmap normalImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				scaledBitmap = CommonUtils.scaleBitmap(bitmap, normalImage.getWidth() * rootActivity.getAccelX() * scale, normalImage.getHeight() * rootActivity.getAccelX() * scale);
			} else {
				scaledBitmap = bitmap;
			}
			// スタンプ更新（beacon/QR/NECStamp 共通）
			updateStampBitmap(scaledBitmap, key);
		}
	}

	/**
	 * Runs on the main looper so the view changes happen on the UI thread. It walks the loaded
	 * slots up to stampCapacity and updates each slot whose author equals "beacon." + key or the
	 * key itself, or whose "qr," + findStampNumber value equals the key. Example: key "qr,8"
	 * matches author "qr,12" when QR stamp 12 has image id 8, and every slot sharing that image is
	 * filled.
	 */
	private void updateStampBitmap(final Bitmap scaledBitmap, final String key){
		// UIスレッドで対象のImageViewを特定して更新する
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				float accelY = rootActivity.getAccelX() * rootActivity.getAccelY();
				final int nStamps = rootActivity.stampCardData.getAuthorCount();
				int nTokens = rootActivity.userInfo.getReadStampCount();
				// 該当のstampに対して画像をセット
				for(int i=0;i<nStamps && i<stampCapacity;i++){
					String beaconKey = "beacon." + key;
					String result =rootActivity.stampCardData.getAuthor(i);
					int number = findStampNumber(result, i);
					String qrKey = new String(("qr,")+String.valueOf(number));
					if(result.equals(beaconKey) || result.equals(key) || qrKey.equals(key)){
						// 該当のIDが設定されていれば処理実行
						if(columnX==null || rowY==null){
							applyCurrentLayout();
						}
						int nGridCols = columnX.length;
						int col = i % nGridCols;
						int row = i / nGridCols;
						// The cast expects the placeholder that loadStamp already added under this
						// tag.
						ImageView changingStamp = (ImageView)rootLayout.findViewWithTag("STAMP_"+String.valueOf(i));

						changingStamp.setImageBitmap(scaledBitmap); // スタンプイメージを設定
						// Slots below getReadStampCount are already seen and get no animation;
						// e.g. with 3 read, slots 0 to 2 stay still and slot 3 animates.
						if (i >= nTokens) {
							Animation running = changingStamp.getAnimation();
							if (i == stampCapacity-1 && (running == null || running.hasEnded())) {
								// loadStamp側のリスナー付きアニメーションが終了済み（完了通知済み）のため、ここではアニメーションのみ
								changingStamp.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim));
							} else {
								startStampAnimation(changingStamp, i);
							}
						}

						// レイアウトを設定
						stampType = rootActivity.userInfo.getStampType();
						FrameLayout.LayoutParams params = null;
						params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.TOP;

						// For "regular" the stamp gets a fixed 4 px offset instead of topOffset,
						// so its position here differs slightly from the one loadStamp gave it.
						if("regular".equals(stampType)){
							params.leftMargin = (int)(columnX[col] * accelY + 4);
							params.topMargin = (int)(rowY[row] * accelY + 4);
						}else{
							params.leftMargin = (int)(columnX[col] * accelY);
							params.topMargin =  (int)(rowY[row] * accelY + topOffset);
						}
						changingStamp.setLayoutParams(params);
						changingStamp.invalidate();

						// テキスト表示
						TextView stampDate = (TextView)rootLayout.findViewWithTag("STAMP_TEXT_"+String.valueOf(i));

						// レイアウトを設定
						params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);

						params.gravity = Gravity.TOP;
						if("regular".equals(stampType)){
							// Example: columnX 180, accelY 1.0, width 100 and imageMarginX 0.3
							// give 180 + 30 + 8 = 218 for "regular".
							params.leftMargin = (int) (columnX[col] * accelY + (int)(scaledBitmap.getWidth()*imageMarginX) + 8);
							params.topMargin = (int) (rowY[row] * accelY + (int)(scaledBitmap.getHeight()*imageMarginY) + 4);
						}else{
							params.leftMargin = (int) (columnX[col] * accelY) + (int)(scaledBitmap.getWidth()*imageMarginX);
							params.topMargin = (int) (rowY[row] * accelY + (int)(scaledBitmap.getHeight()*imageMarginY) + topOffset);
						}

						stampDate.setLayoutParams(params);
						// Reverses the INVISIBLE state that loadStamp set while the image was
						// missing.
						stampDate.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * NEC結果受信
	 * @param code
	 * @param saved
	 */
	@Override
	public void onStampResult(final String code, final boolean saved){
		// Dialog strings are fetched up front because several branches below share them.
		String alertTitle = getActivity().getString(R.string.dialog_error_title);
		String alertMessage = getActivity().getString(R.string.dialog_necstamp_authorize_error);
		String OkBtnText = getActivity().getString(R.string.dialog_button_ok);


		// Until the stamp view reports successful registration, every result gets the initialising
		// dialog, whatever the code.
		if(!necReady){
			String initTitle = getActivity().getString(R.string.dialog_confirm_title);
			String initMessage = getActivity().getString(R.string.dialog_necstamp_initializing);
			rootActivity.showAlertDialog(initTitle, initMessage, OkBtnText);
		}else{
			// Every code other than "0000" shows the same authorise-error dialog; "0000" posts
			// "nec_stamp_add" with the saved flag under the key "RESULT".
			if(code.equals("A001")){
				rootActivity.showAlertDialog(alertTitle, alertMessage, OkBtnText);
			}else if(code.equals("A002")){
				rootActivity.showAlertDialog(alertTitle, alertMessage, OkBtnText);
			} else if(!code.equals("0000")){
				rootActivity.showAlertDialog(alertTitle, alertMessage, OkBtnText);
			} else {
				Bundle args = new Bundle();
				args.putBoolean(RESULT,saved);
				postMessageWithData(this.tag, "nec_stamp_add", args);
			}
		}
	}

	/**
	 * 現在のスタンプタイプでスタンプを再表示する
	 */
	public void refreshStamps(boolean force){
		// A null or empty stamp type is treated as "regular".
		String currentStampType = rootActivity.userInfo.getStampType();
		if(currentStampType==null || currentStampType.length()==0){
			currentStampType = "regular";
		}
		this.refreshStampsForType(force, currentStampType);
	}

	/**
	 * 指定のタイプでスタンプ取得時用の画像を表示
	 */
	public void refreshStampsForType(boolean force, String currentStampType){
		// Holds only the last loadStamp result, which is true only when the last slot's completion
		// animation was started.
		boolean bImgLoading = false;

		// Swipe-to-refresh stays off while slots load and is turned back on below only when no
		// completion animation is pending.
		if(swipeLayout!=null){
			swipeLayout.setEnabled(false);
		}

		// スタンプタイプが変わった場合は背景とレイアウトを差し替える
		if(stampType == null || !stampType.equals(currentStampType)){
			stampType = currentStampType;
			changeStampType(currentStampType);
		} else {
			this.updateCountText();
		}

		int nStamps = rootActivity.stampCardData.getAuthorCount();
		int nTokens = rootActivity.userInfo.getReadStampCount();
		// A forced refresh loads every slot from 0; otherwise it starts at lastStampCount, e.g. 4
		// drawn earlier and 6 now loads slots 4 and 5. Either way loading stops at stampCapacity.
		if(force){
			// スタンプを全画像ともリロード
			for(int i=0;i<nStamps;i++){
				if(i>=stampCapacity) break;	// 枠数を超える分は読み込まない
				bImgLoading = loadStamp(i,true);
			}
		} else {
			for(int i=lastStampCount;i<nStamps;i++){
				if(i>=stampCapacity) break;	// 枠数を超える分は読み込まない
				bImgLoading = loadStamp(i,true);
			}
		}

		// スタンプ数に変動があれば未読数を更新
		if(nStamps != nTokens){
			postMessage(tag,"unread_stamp_update");
		}

		// 読み込み済みのスタンプ数を記録
		lastStampCount = nStamps;

		if(!bImgLoading){
			// セットする画像が全部キャッシュ済だった場合
			if(swipeLayout!=null){
				swipeLayout.setEnabled(true);		// この時点で操作を有効化
			}
		}

		if (rootActivity.appSettings.isRankupMultiple()) {
			updateExplainText();
		}
	}

	/**
	 * スタンプのViewをすべて削除
	 */
	public void removeStampViews(){
		// Looks up each slot's image and date views by tag and asks stampContainer to remove them;
		// the date view is only removed when the image view exists.
		for(int i=0;i<stampCapacity;i++){
			ImageView changingStamp = (ImageView) rootLayout.findViewWithTag("STAMP_"+String.valueOf(i));

			TextView stampDate = (TextView)rootLayout.findViewWithTag("STAMP_TEXT_"+String.valueOf(i));
			if(changingStamp!=null){
				stampContainer.removeView(changingStamp);
				stampContainer.removeView(stampDate);
			}
		}
	}

	/**
	 * スタンプタイプに応じて背景とレイアウトを差し替える
	 */
	public void changeStampType(String recipe){
		// スタンプの背景差し替え
		String filepath = rootActivity.stampCardData.getBaseImage(recipe); // 背景画像のパス
		// The grid is applied before the background so that stampCapacity and the coordinates
		// match the new type.
		applyStampLayout(recipe);

		// 背景を差し替え
		File image = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + filepath);
		Bitmap stampBg = BitmapFactory.decodeFile(image.getAbsolutePath());
		// The background is scaled by accelX only when accelX is not exactly 1.
		if(rootActivity.getAccelX() != 1){
			stampBg = CommonUtils.scaleBitmap(stampBg, stampBg.getWidth() * rootActivity.getAccelX(), stampBg.getHeight() * rootActivity.getAccelX());
		}

		int w = stampBg.getWidth();
		int h = stampBg.getHeight();

		BitmapDrawable drawable = new BitmapDrawable(getResources(), stampBg);
		float accelX = rootActivity.getAccelX();
		float accelY = rootActivity.getAccelX() * rootActivity.getAccelY();	// 縦長に対応
		stampLayer.setBackground(drawable);

		// 説明文も更新
		explainText.setText(rootActivity.stampCardData.getExplain(recipe));

		// Requires explainText to exist already, so this must run after buildStampView. Only
		// non-"regular" types get a topOffset, derived from getTouchX.
		if(recipe != null && recipe.length() != 0 && !recipe.equals("regular")){
			topOffset = (int) (rootActivity.getTouchX() * 0.093);
		}else{
			topOffset = 0;	// 初期値
		}
	}

	/***********************************************************************************************
	 * NEC系アクション
	 ***********************************************************************************************/
	private static final String RESULT = "RESULT";
	/**
	 * Set from startStamping in onCreateView and from onRegistrationResult; onStampResult refuses
	 * to add stamps while it is false.
	 */
	private boolean necReady = false;

	/**
	 * NEC初期化を受信
	 * @param success
	 */
	@Override
	public void onRegistrationResult(boolean success){

		// A failed registration keeps necReady false and shows the init-error dialog.
		necReady = success;
		// 初期化に失敗した場合はエラーを表示
		if(!necReady){
			String alertTitle = getActivity().getString(R.string.dialog_error_title);
			String alertMessage = getActivity().getString(R.string.dialog_necstamp_init_error);
			String OkBtnText = getActivity().getString(R.string.dialog_button_ok);
			rootActivity.showAlertDialog(alertTitle, alertMessage, OkBtnText);
		}
	}

	// スタンプ枚数更新
	public void updateCountText(){
		// Requires countText, which buildStampView creates.
		this.countText.setText(rootActivity.loadedAppSettings.getCouponCount());
	}

	/***********************************************************************************************
	 * NFCアクション
	 ***********************************************************************************************/

	/**
	 * NFCリード結果をhandle
	 * @param qrcode
	 */
	@Override
	public void onReadResult(final String qrcode){

		// The raw NFC payload goes through the same QR parser, and the result is sent as
		// "QRCODE_ID" with the "nfc_stamp" event; the progress indicator is shown before the event
		// is sent.
		String qrParam = QrCodeParser.parse(getActivity(), qrcode);
		Bundle params = new Bundle();
		params.putString("QRCODE_ID", qrParam);

		// NFCコードをスタンプ用コードとして処理する
		rootActivity.showProgress(true);
		listener.sendEvent("NFCStamp","nfc_stamp",params);
	}

    public void showNfcDialog(){
		// Removes any existing "NFCDialog" fragment in the same transaction, so only one dialog is
		// shown, then adds the transaction to the back stack before passing it to nfcDialog.
		FragmentManager nfcFm = getFragmentManager();
		if(nfcFm!=null){
			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			Fragment prev = nfcFm.findFragmentByTag("NFCDialog");
			if (prev != null) {
				transaction.remove(prev);
			}
			transaction.addToBackStack(null);

			nfcDialog.showDialog(transaction);
		}

	}

	@Override
	public void onNfcDisabled(){
		// Closes the read dialog first; the positive button opens the system NFC settings with
		// request code 4951, which onActivityResult checks on return.
		if(nfcDialog!=null){
			nfcDialog.dismiss();
		}
		String alertTitle = this.getResources().getString(R.string.dialog_open_setting_title);
		String alertMessage = this.getResources().getString(R.string.dialog_open_setting_message);
		String button1msg = this.getResources().getString(R.string.dialog_open_setting_button_1);
		String button2msg = this.getResources().getString(R.string.dialog_open_setting_button_2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(alertTitle);
		builder.setMessage(alertMessage);
		builder.setPositiveButton(button1msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
				startActivityForResult(intent,4951);
			}
		});
		builder.setNegativeButton(button2msg, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onNfcUnavailable(){
		// Informational only: the positive button has no listener and just closes the dialog.
		if(nfcDialog!=null){
			nfcDialog.dismiss();
		}
		String alertTitle = this.getResources().getString(R.string.dialog_notify_not_nfc_title);
		String alertMessage = this.getResources().getString(R.string.dialog_notify_not_nfc_message);
		String button1msg = this.getResources().getString(R.string.dialog_open_setting_button_1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(alertTitle);
		builder.setMessage(alertMessage);
		builder.setPositiveButton(button1msg, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/***********************************************************************************************
	 * Stamp View生成 + 更新
	 ***********************************************************************************************/

	public void clearStampViews(){
		// Empties the whole scroll container, including stampLayer, the count bar, the buttons and
		// the explanation; the stampLayer and explainText objects stay referenced and are reused
		// by buildStampView.
		if(stampContainer != null) {
			stampContainer.removeAllViews();
		}
	}

	public void restoreCountView(){
		// Empties stampLayer and puts countView back as its only child.
		if(stampLayer != null) {
			stampLayer.removeAllViews();
			if(countView != null){
				stampLayer.addView(countView);
			}
		}
	}

	public void buildStampView(){

		// Needs rootLayout inflated by onCreateView. It appends, in order, the stamp layer, the
		// count bar, the optional QR and NFC buttons, the explanation image and the explanation
		// text to stampContainer, then installs the swipe listener, so callers clear the container
		// first, as run does.
		swipeLayout = (SwipeRefreshLayout) rootLayout.findViewById(R.id.swipeRefreshLayout);

		// スクロールビューのレイアウトを取得
		ScrollView scrollView=(ScrollView)swipeLayout.findViewById(R.id.scrollView1);
		stampContainer=(LinearLayout)scrollView.findViewById(R.id.stamp_linear);


		File imageFile;


		// 現行のスタンプタイプを取得する
		stampType = rootActivity.userInfo.getStampType();
		// The empty-type fallback to "regular" applies only to the background and topOffset; the
		// stampType field keeps the raw value.
		String stampRecipe = rootActivity.userInfo.getStampType();
		if(stampRecipe == null || stampRecipe.isEmpty() || stampRecipe.length() == 0){
			stampRecipe = "regular";		// デフォルトのスタンプタイプをセット
		}
		String imagepath = rootActivity.stampCardData.getBaseImage(stampRecipe); // 背景画像のパス


		int density = getActivity().getResources().getDisplayMetrics().densityDpi;

		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);

		displayWidth = point.x;	// スクリーンサイズを取得


		// 背景画像を読み込む
		imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + imagepath);
		Bitmap stampBg = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

		// Backgrounds and button images are scaled by accelX only when it is not exactly 1.
		if(rootActivity.getAccelX() != 1){
			stampBg = CommonUtils.scaleBitmap(stampBg, stampBg.getWidth() * rootActivity.getAccelX(), stampBg.getHeight() * rootActivity.getAccelX());
		}

		int h = stampBg.getHeight();

		BitmapDrawable drawable = new BitmapDrawable(getResources(), stampBg);
		float accelX = rootActivity.getAccelX();
		float accelY = rootActivity.getAccelX() * rootActivity.getAccelY();	// 縦長に対応

/* ---------------------------------------------------------- *
 * #1 スタンプレイアウト追加
 * ---------------------------------------------------------- */

		// 初期化（既に生成済みのレイアウトは使い回す）
		if(stampLayer==null){
			// The layer is reused across rebuilds, so it keeps its existing children while getting
			// a new background and layout params.
			stampLayer = new FrameLayout(getActivity());
		}
		stampLayer.setBackground(drawable);

		// 位置指定
		LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// Margins and heights here are fractions of getTouchX, e.g. 0.025 × 1080 = 27 px.
		linearLayoutParam.topMargin = (int)(rootActivity.getTouchX() * 0.025);
		stampLayer.setLayoutParams(linearLayoutParam);				// レイアウトに追加
		// The user number is added only when showStampUserNumber is set, and is hidden with GONE
		// for isEuApp.
		if(rootActivity.showStampUserNumber){
		// 番号を表示
		countView = new TextView(getActivity());
		countView.setText(String.format("%1$07d",rootActivity.userInfo.getUserNumber()));
		countView.setTextColor(Color.BLACK);
		countView.setTextSize(16f*accelX/rootActivity.touchStartY);
		// 位置指定
		FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		frameLayoutParam.gravity = Gravity.TOP;

		// Example: accelY 1.2 puts the number 636 px from the left and 32 px from the top of the
		// layer.
		frameLayoutParam.leftMargin = (int)(accelY * 530.0);
		frameLayoutParam.topMargin = (int)(27*accelY);
		countView.setLayoutParams(frameLayoutParam); // レイアウトに追加
		stampLayer.addView(countView);
		if(rootActivity.isEuApp){
			countView.setVisibility(View.GONE);
		}
		}
		stampContainer.addView(stampLayer);

		// スタンプ数の表示
		countBar = new LinearLayout(getActivity());
		countBar.setOrientation(LinearLayout.HORIZONTAL);
		countBar.setBackgroundResource(R.drawable.frame_border_stamp_black); // 黒背景
		// 位置指定
		linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(rootActivity.getTouchX() * 0.1));
		// A horizontal bar aligned to the end edge, with a height of one tenth of getTouchX,
		// holding a bold white label and count on a black frame.
		linearLayoutParam.gravity = Gravity.END;
		linearLayoutParam.rightMargin = (int)(rootActivity.getTouchX() * 0.025);
		linearLayoutParam.topMargin = (int)(10*accelX);
		countBar.setLayoutParams(linearLayoutParam);				// レイアウトに追加

		// 見出し
		TextView countLabel = new TextView(getContext());
		LinearLayout.LayoutParams countLabelParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		countLabelParam.leftMargin = (int) (rootActivity.getTouchX() * 0.02);
		countLabelParam.gravity = Gravity.CENTER;
		// テキスト設定
		countLabel.setLayoutParams(countLabelParam);
		countLabel.setTextSize(14f*accelX/rootActivity.touchStartY);
		countLabel.setTypeface(Typeface.DEFAULT_BOLD);
		countLabel.setTextColor(Color.rgb(255, 255, 255));
		countLabel.setText(getResources().getString(R.string.stamp_count_text) + "  ");
		// レイアウトに追加
		countBar.addView(countLabel);

		// スタンプ集めた数を表示
		this.countText = new TextView(getActivity());
		this.countText.setTextSize(18f*accelX/rootActivity.touchStartY);
		this.countText.setTypeface(Typeface.DEFAULT_BOLD);
		this.countText.setTextColor(Color.rgb(255, 255, 255));
		this.countText.setGravity(Gravity.CENTER_VERTICAL);
		// レイアウト指定
		linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParam.rightMargin = (int)(rootActivity.getTouchX() * 0.02);
		linearLayoutParam.gravity = Gravity.CENTER;
		this.countText.setLayoutParams(linearLayoutParam);
		countBar.addView(this.countText);
		stampContainer.addView(countBar);

		// 実際にスタンプ数をセットする
		this.updateCountText();

/* ---------------------------------------------------------- *
 * #2 QRコード・NFCボタン追加
 * ---------------------------------------------------------- */

			// QRボタン配置
			if(rootActivity.appSettings.isQrStampEnabled() && rootActivity.appSettings.isQrReaderEnabled()){

				qrButton = new ImageView(getActivity());
				File qrfile;

				qrfile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "qr/qrcode_reader_btn.png");

				Bitmap qrImage = BitmapFactory.decodeFile(qrfile.getAbsolutePath());
				if(rootActivity.getAccelX() != 1){
					qrImage = CommonUtils.scaleBitmap(qrImage, qrImage.getWidth() * rootActivity.getAccelX(), qrImage.getHeight() * rootActivity.getAccelX());
				}

				qrButton.setImageBitmap(qrImage);
				qrButton.setBackground(null);
				qrButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				qrButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.logEvent(tag, "move_qrcode",null);
					}
				});
				LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				qrParams.gravity=Gravity.CENTER_HORIZONTAL;
				qrParams.leftMargin=(int)(30*accelX);	// 左余白
				qrParams.rightMargin=(int)(30*accelX);	// 右余白
				qrParams.topMargin=(int)(35*accelX);	// 上余白
				qrButton.setLayoutParams(qrParams);
				stampContainer.addView(qrButton);
			} // QRボタンここまで

		// NFCボタン配置
		if(rootActivity.appSettings.isNfcStampEnabled()){
			nfcButton = new ImageView(getActivity());
			File nfcfile;

			nfcfile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "nfc/nfc_stamp_btn.png");
			Bitmap nfcImage = BitmapFactory.decodeFile(nfcfile.getAbsolutePath());
			if(rootActivity.getAccelX() != 1){
				nfcImage = CommonUtils.scaleBitmap(nfcImage, nfcImage.getWidth() * rootActivity.getAccelX(), nfcImage.getHeight() * rootActivity.getAccelX());
			}

			nfcButton.setImageBitmap(nfcImage);
			nfcButton.setBackground(null);
			nfcButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			nfcButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rootActivity.sendEvent(StampFragment.this.tag,"open_nfc_dialog",null);
				}
			});
			LinearLayout.LayoutParams nfcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			nfcParams.gravity=Gravity.CENTER_HORIZONTAL;
			nfcParams.leftMargin=(int)(30*accelX);	// 左余白
			nfcParams.rightMargin=(int)(30*accelX);	// 右余白
			// The top margin is smaller when a QR button sits above it: with accelX 2, 40 px
			// instead of 70 px.
			nfcParams.topMargin=((rootActivity.appSettings.isQrStampEnabled() && rootActivity.appSettings.isQrReaderEnabled()) ? (int)(20*accelX) : (int)(35*accelX));	// QRボタンがある場合は詰める
			nfcButton.setLayoutParams(nfcParams);
			stampContainer.addView(nfcButton);
		} // NFCボタンここまで

/* ---------------------------------------------------------- *
 * #2.まとめ
 * ---------------------------------------------------------- */

		if (rootActivity.appSettings.isRankupStampEnabled()) {
			// Rank-up cards use their own explanation image; both are read from the getUrlCommon
			// directory.
			imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "stamp/stamp_explain_rankup.png");
		} else {
			imageFile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "stamp/stamp_explain.png");
		}


		Bitmap logo = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		if(rootActivity.getAccelX() != 1){
			logo = CommonUtils.scaleBitmap(logo, logo.getWidth() * rootActivity.getAccelX(), logo.getHeight() * rootActivity.getAccelX());
		}


		explainImage = new ImageView(getActivity());
		explainImage.setImageBitmap(logo);
		LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		explainParams.topMargin = (int)(30 * accelX);
		explainImage.setLayoutParams(explainParams);

		stampContainer.addView(explainImage);

		// スタンプ説明文を表示する領域
		LinearLayout.LayoutParams textParam = null;
		int padding = (int) (rootActivity.getTouchX() * 0.036);	// 枠線からの余白
		// explainText is created only once and reused, since changeStampType and updateExplainText
		// write to it between rebuilds.
		if (explainText == null) {
			explainText = new TextView(getActivity());
		}
		explainText.setBackgroundResource(R.drawable.stamp_explain);
		explainText.setText(rootActivity.stampCardData.getExplain(rootActivity.userInfo.getStampType()));
		explainText.setTextColor(Color.RED);
		explainText.setTextSize(16f * accelX);
		explainText.setPadding(padding, padding, padding, padding);	// 余白

		// レイアウトを設定
		textParam = new LinearLayout.LayoutParams((int)(rootActivity.getTouchX() * 0.901), LinearLayout.LayoutParams.WRAP_CONTENT);
		textParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		textParam.topMargin = (int) (rootActivity.getTouchX() * 0.07);
		textParam.leftMargin = (int) (30 * accelX);
		textParam.rightMargin = (int) (30 * accelX);
		textParam.bottomMargin = (int) (230 * accelX);
		explainText.setLayoutParams(textParam);
		stampContainer.addView(explainText);


		// Same rule as changeStampType: only non-"regular" types get a topOffset, here with a
		// factor of 0.092.
		if(stampRecipe == null || stampRecipe.length() == 0 || stampRecipe.equals("regular")){
			topOffset = 0;
		}else{
			topOffset = (int) (rootActivity.getTouchX() * 0.092);
		}

/* ---------------------------------------------------------- *
 * #3 下部領域
 * ---------------------------------------------------------- */

		// イベントリスナーなどを追加
		swipeLayout.setEnabled(false);
		swipeLayout.setRefreshing(false);
		// After a 2000 ms delay the refresh empties the container, requests stamp data and member
		// features again, and starts a new run thread, which rebuilds the screen 800 ms later.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// リフレッシュ時に実行する処理

				swipeLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						clearStampViews();
						rootActivity.apiRequester.startRequest("STAMP_REQUEST", rootActivity, null, null);
						rootActivity.fetchMemberFeature("stamp");	// member_featureも再取得
						new Thread(StampFragment.this).start();
					}
				}, 2000);
			}
		});

/* ---------------------------------------------------------- *
 * #3.まとめ
 * ---------------------------------------------------------- */

	}

	/***********************************************************************************************
	 * 共通フラグメントメソッド
	 ***********************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets the tag used for every message this fragment posts. The host activity must be a
		// RootActivityImpl or the cast throws ClassCastException.
		super.onCreate(savedInstanceState);

		tag = "StampFragment";
		rootActivity = (RootActivityImpl)getActivity();

		resources = getActivity().getResources();

		// The loader reports back through onImageReady.
		imageLoader = new PalletImageManager(getActivity());	// スタンプ画像取得用
		imageLoader.setCallback(this);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		baseUnit = (int)rootActivity.getTouchX();
		// The NFC dialog is created once here with this fragment as its listener and reused by
		// showNfcDialog.
		nfcDialog = NFCReadDialog.newInstance(this);
	}

	/**
	 * A layout kept from an earlier view creation is reused, but it must first be detached from
	 * its old parent, because Android throws IllegalStateException when a view that still has a
	 * parent is added again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 作成済みのレイアウトがあれば再生成せずに使い回す
		if(rootLayout != null){
			// 前までに作成されていたレイアウトが存在する場合
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			if(parent!= null){
				parent.removeView(rootLayout);
			}
		} else {
			// Layout and NEC setup happen whenever no layout exists yet, including when restored
			// from saved state.
			if(rootLayout == null){
				// Inflated with a null parent; the fragment framework attaches the returned view.
				rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_stamp, null);

				// 背景画像を設定
				File imagefile;

				imagefile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png");
				rootLayout.setBackground(Drawable.createFromPath(imagefile.getAbsolutePath() ));

				// スタンプレイアウトを生成
				applyCurrentLayout();

				// Errors are shown on the stamp view only when the feature is enabled.
				necView = (NECStampView) rootLayout.findViewById(R.id.necView);	// NEC用のレイアウト
				necView.setShowErrors(rootActivity.appSettings.isNecEnabled());

				// NEC初期化を行う
				if(rootActivity.appSettings.isNecEnabled()){
					// The stamp view is initialised with the real display metrics and single
					// touch, and necReady is taken from whether stamping started.
					DisplayMetrics metrics = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// NECスタンプ画面をinit
					((EchossLayout)necView).init(metrics);
					necView.enableMultiTouch(false);
					necView.applyStampingEffect(true);
					necView.ignoreMultitouchZoomAction(false);
					necReady = necView.startStamping(getActivity(), this);
				}
			}
		}

		if(rootActivity != null){
			rootActivity.trackFirebaseScreen(screenTitle);
		}

		// Every view creation starts a new delayed rebuild, whether the layout was just inflated
		// or reused.
		new Thread(this).start();

		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Drops views and references so the destroyed fragment holds nothing; a rebuild posted by
		// run sees rootActivity or rootLayout null and returns early.
		if (rootLayout != null) {
			rootLayout.setBackground(null);
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		if (swipeLayout != null) {
			swipeLayout.setOnRefreshListener(null);
			swipeLayout.removeAllViews();
			swipeLayout = null;
		}
		rootActivity = null;
		resources = null;
		if (stampContainer != null) {
			stampContainer.setBackground(null);
			stampContainer.removeAllViews();
			stampContainer = null;
		}
		// release lets the loader let go of its own resources before the reference is dropped.
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
		if (stampLayer != null) {
			stampLayer.setBackground(null);
			stampLayer.removeAllViews();
			stampLayer = null;
		}
		if (explainImage != null) {
			explainImage.setImageDrawable(null);
			explainImage.setBackground(null);
			explainImage = null;
		}
		if (explainText != null) {
			explainText.setBackground(null);
			explainText = null;
		}
		if (extraLayout != null) {
			extraLayout.setBackground(null);
			extraLayout.removeAllViews();
			extraLayout = null;
		}
		if (qrButton != null) {
			qrButton.setImageDrawable(null);
			qrButton.setBackground(null);
			qrButton = null;
		}
		if (nfcButton != null) {
			nfcButton.setImageDrawable(null);
			nfcButton.setBackground(null);
			nfcButton = null;
		}
		if (titleView != null) {
			titleView.setBackground(null);
			titleView = null;
		}
		if (countBar != null) {
			countBar.setBackground(null);
			countBar.removeAllViews();
			countBar = null;
		}
		if (countText != null) {
			countText.setBackground(null);
			countText = null;
		}
		if (loadedStampIds != null) {
			loadedStampIds.clear();
			loadedStampIds = null;
		}
		if (necView != null) {
			necView = null;
		}
		if (nfcDialog != null) {
			nfcDialog = null;
		}
		if (countView != null) {
			countView.setBackground(null);
			countView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Auto-retry is stopped only while initialisation has not succeeded yet.
		if(!echossReady) {
			EchossManager.stopEchossLibAutoRetry();
		}

		super.onPause();

		if(rootActivity!=null){
			rootActivity.stampScreenActive = false;
		}
	}

	@Override
	public void onResume() {
		// Marks the stamp screen active and refetches member features on every resume; onPause
		// clears the flag.
		super.onResume();
		if(rootActivity!=null){
			rootActivity.clearBackFlag();
			rootActivity.stampScreenActive = true;
			rootActivity.fetchMemberFeature("stamp");	// member_featureも再取得

			rootActivity.retryCount = 2;

			// ボトムメニューのボタン設定
			if(rootActivity.bottomMenuFragment !=null) {
				// 左ボタン
				if(leftNavigation>=0){
					rootActivity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
					rootActivity.bottomMenuFragment.setSideAction(leftNavigation, 0);
				} else {
					rootActivity.bottomMenuFragment.setLeftIcon(0);
					rootActivity.bottomMenuFragment.setLeftAction(0);
				}
				// 右ボタン
				if(rightNavigation>=0){
					rootActivity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
					rootActivity.bottomMenuFragment.setSideAction(rightNavigation, 1);
				} else {
					rootActivity.bottomMenuFragment.setRightIcon(2);
					rootActivity.bottomMenuFragment.setRightAction(2);
				}
			}

			// フッター表示状態を戻す
			if(rootActivity.footerFragment!=null) {
				rootActivity.showNavigationFooter("STAMP,",null);
				rootActivity.setFooterFragmentVisible(true);
			}

			// NEC有効時は権限を確認してからEchosSDKを初期化する
			if(rootActivity.appSettings.isNecEnabled()){
				// Below API 23 permissions are granted at install time, so the SDK can be
				// initialised at once.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					initEchossSdk();
				} else {
					String[] permissions = {"android.permission.READ_PHONE_STATE"};
					// Without the permission: if the system says a rationale is due, it is
					// requested on every resume; otherwise only once per start, and later resumes
					// return early without initialising. With the permission, the SDK is
					// initialised directly.
					if(ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED){
						if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.READ_PHONE_STATE")){
							// 一度許可を却下されたことがある場合は毎回リクエストする
						} else {
							// それ以外は一度だけリクエストする
							if(permissionRequested) return;
							permissionRequested=true;
						}
						ActivityCompat.requestPermissions(getActivity(), permissions, 1002);
					} else {
						// 権限取れていたら処理を実行する
						initEchossSdk();
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode, Intent intent){
		// Request code 4951 comes from the settings button in onNfcDisabled.
		switch (requestCode){
			case 4951:
				// NFC設定画面からの復帰時、NFCが有効ならダイアログを開く
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
				// The 500 ms delay lets the resumed screen settle before the NFC dialog is opened
				// through the activity event.
				if(adapter != null && adapter.isEnabled()){
					Toast.makeText(getActivity(), "NFC was enabled", Toast.LENGTH_SHORT).show();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							rootActivity.sendEvent(tag,"open_nfc_dialog",null);
						}
					}, 500); // ms
				} else {
					Toast.makeText(getActivity(), "NFC was disabled", Toast.LENGTH_SHORT).show();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onStart(){
		super.onStart();
		// Resetting here allows one permission request per start of the fragment.
		permissionRequested = false;
	}

	// 遅延読み込み用スレッドの実装
	@Override
	public void run() {
		// Sleeps on the worker thread, then does all view work on the main looper; any exception,
		// including an interrupt, is swallowed.
		try {
			Thread.sleep(800);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The fragment may have been destroyed during the sleep.
					if(rootActivity == null || rootLayout == null){
						return;
					}
					if(swipeLayout!=null){
						swipeLayout.setEnabled(false);
					}
					rootActivity.showProgress(false);

					// The container is emptied before building because buildStampView only
					// appends.
					clearStampViews();
					buildStampView();

					// If the explanation text or the stamp layer is still missing after the build,
					// the view is built again and the current type is applied through
					// changeStampType.
					if(explainText!=null && stampLayer!=null){
						explainText.setText(rootActivity.stampCardData.getExplain(rootActivity.userInfo.getStampType()));
					} else {
						buildStampView();
						stampType = rootActivity.userInfo.getStampType();
						changeStampType(rootActivity.userInfo.getStampType());
						removeStampViews();
					}

					updateCountText();

					rootActivity.showProgress(false);

					if(getActivity()!=null){
						if(getActivity().getString(R.string.ga_stamp)!=null){
							rootActivity.trackScreen(getActivity().getString(R.string.ga_stamp));
						}
					}

					int nStamps = rootActivity.stampCardData.getAuthorCount();
					// Recorded before loading so that the next non-forced refresh only handles
					// stamps added after this point.
					lastStampCount = nStamps;

					boolean bImgLoading = false;
					int nTokens = rootActivity.userInfo.getReadStampCount();
					// Only slots without a tagged view are loaded. Read slots load without
					// animation except the last slot, which always animates so the completion
					// message fires. Example: capacity 10 with 10 stamps all read leaves slots 0
					// to 8 still and animates slot 9.
					for(int i=0;i<nStamps;i++){
						ImageView stampImg =(ImageView)rootLayout.findViewWithTag("STAMP_"+String.valueOf(i));
						if(stampImg==null){
							// まだ画像がセットされていない場合
							if(i>=stampCapacity) break;
							if(i == stampCapacity-1 || i >= nTokens) {
								bImgLoading = loadStamp(i, true);
							} else {
								// 既読のスタンプはアニメーションなし
								bImgLoading = loadStamp(i,false);
							}
						}
					}

					if(nStamps != nTokens){
						postMessage(tag,"unread_stamp_update");
					}

					// セットする画像が全部キャッシュ済だった場合
					if(!bImgLoading && swipeLayout!=null){
						swipeLayout.setEnabled(true);		// この時点で操作を有効化
					}

					// スワイプリフレッシュ停止
					if(swipeLayout!=null && swipeLayout.isRefreshing()){
						swipeLayout.setRefreshing(false);
					}

					// ヘッダーを表示
					if(rootActivity!=null){
						if(rootActivity.bottomMenuFragment !=null) {
							rootActivity.setHeaderVisible(true);
						}
					}


				}
			});
		}catch (Exception e){}
	}

	/***********************************************************************************************
	 * EchosSDKアクション
	 ***********************************************************************************************/

	/**
	 * Echos SDKを初期化する
	 */
	private void initEchossSdk(){
		// Runs only until initialisation succeeds: OnInit sets echossReady, which also stops
		// onPause from cancelling retries, and a failure shows the error code and message in a
		// toast.
		if(!echossReady) {
			EchossManager.initEchossLibAutoRetry(getActivity(), rootActivity.appSettings.getNecCode(), false, false, new EchossManager.OnEchossManagerListener() {
				@Override
				public void OnInit(String accessCode, String userGroup) {
					echossReady = true;
				}

				@Override
				public void OnInitError(String errorCode, String errorMessage) {
					Toast.makeText(getActivity(), "Failed EchosSDK Initialization!\n[" + errorCode + "] " + errorMessage, Toast.LENGTH_SHORT).show();
				}
			}, 3000);
		}
	}

	/**
	 * Set only from the SDK's OnInit callback.
	 */
	private boolean echossReady = false;
	/**
	 * Reset in onStart, so the permission dialog is not asked for again on every resume within one
	 * start.
	 */
	private boolean permissionRequested = false;
}
