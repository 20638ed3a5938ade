/*
 * Builds a member-card registration screen in code, checks a typed or passed-in card number
 * against the configured barcode type by trying to encode it with ZXing, and hands the number on
 * to the host activity. onCreate caches the activity, its resources, the barcode type and the
 * shop-mode flag from RootActivityImpl.appSettings, so it must run before onCreateView calls
 * buildViews. The activity's cartDirty flag picks between two flows. When it is set, the number,
 * the shop id and the shop name are joined with commas and sent as an "insert_membership_number"
 * event. When it is clear, the cards are reloaded and an "update_card_number" message is posted.
 * The typed number lives in activity.lastCategory and the shop name in activity.lastSubCategory,
 * and both are read back to prefill the fields whenever the views are built.
 */
package jp.gartador.bacchus.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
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

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.MenuItem2;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * The fields tag and listener and the method postMessageWithData are not declared here, so they
 * come from AbstractCommonFragment.
 */
public class MemberCardFragment  extends AbstractCommonFragment {

	/**
	 * Cast from getActivity() in onCreate and null before that. Every build, submit and resume
	 * path reads it.
	 */
	RootActivityImpl activity;
	RelativeLayout rootLayout;

	//リソース
	Resources resources;

	//セル幅高さ
	int cellWidth;
	/**
	 * cellWidth and cellHeight come from the scaled cell background bitmap in buildViews and size
	 * every row that is added.
	 */
	int cellHeight;
	/**
	 * Holds -1 when no favourite shop is stored. In shop mode a value of -1 blocks submission, and
	 * otherwise the value is sent as the middle field of the submission.
	 */
	int shopId;
	String shopName ="";
	/**
	 * Set to true when a favourite shop is parsed, then set to false if a card's icon URL text
	 * equals the shop id.
	 */
	boolean shopMissing =true;
	/**
	 * Title of the first card whose icon URL matches the favourite shop id. It stays "" when no
	 * card matches.
	 */
	String shopCode="";
	//入力フォーム
	EditText barcodeInput;
	/**
	 * Stays null unless cartDirty and showShopNameInput are both set when the views are built,
	 * which is why every submit path checks it for null.
	 */
	EditText shopNameInput;
	//ボタン
	public ImageView submitButton;
	//送信中かどうか
	public boolean submitting = false;

	//渡されたbarcode情報
	public String pendingBarcode = "";
	//バーコード種別
	String barcodeType;

	/**
	 * Scratch string reused in turn for each row's label and each field's hint.
	 */
	String hintText;

	/**
	 * Copied from appSettings in onCreate. When it is true, a cart-dirty submission needs shopId
	 * to be something other than -1.
	 */
	boolean hasShopMode = false;

	//店舗列
	FrameLayout shopRow;
	/**
	 * Shows app_name by default and is replaced with the favourite shop's name when one is stored.
	 */
	TextView appNameView;

	/**
	 * Picks the ZXing character set by scanning for any char above 255. For example "A123-45"
	 * gives null, so no hints are passed and the encoder uses its default, while any kana or kanji
	 * gives "UTF-8".
	 */
	private static String findNonLatinCharset(CharSequence s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 255) {
				return "UTF-8";
			}
		}
		return null;
	}

	private void addSpacer(LinearLayout layout, Bitmap lineBmp, boolean thick) {
		ImageView spacer = new ImageView(getActivity());
		spacer.setImageBitmap(lineBmp);
		spacer.setScaleType(ImageView.ScaleType.FIT_XY);
		ViewGroup.MarginLayoutParams lp;
		if (thick) {
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int)(2.0f * activity.getAccelX()));
			llp.topMargin = (int)(0.05 * activity.getTouchX());
			lp = llp;
		} else {
			lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int)(2.0f * activity.getAccelX()));
		}
		spacer.setLayoutParams(lp);
		if (layout != null) {
			layout.addView(spacer);
		}
	}

	/**
	 * Serves as a validity check. It returns false for null contents or when the encoder throws
	 * IllegalArgumentException, while a WriterException propagates to the caller. On success it
	 * paints a black-and-white bitmap that is not stored anywhere, so only the boolean reaches
	 * callers.
	 */
	private boolean renderBarcode(String contents, BarcodeFormat format, int w, int h) throws WriterException {
		if (contents == null) {
			return false;
		}
		Map<EncodeHintType, Object> hints = null;
		String encoding = findNonLatinCharset(contents);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			// w and h are passed to the encoder as requested sizes, and the returned matrix's own
			// width and height are used for the bitmap from here on.
			result = writer.encode(contents, format, w, h, hints);
		} catch (IllegalArgumentException iae) {
			return false;
		}
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// Pixels are stored row by row at index y × width + x. For example, with width
				// 1450 the module at x=3, y=2 lands at index 2903 and is set to opaque black when
				// it is on.
				pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmp != null;
	}

	/**
	 * Submits activity.lastCategory without a button tap. buildViews calls it when no register
	 * button exists but a pendingBarcode was supplied. It applies the same checks as the button's
	 * click handler but does not touch the submitting flag.
	 */
	private void submitMemberNumber() {
		// 未入力または不正な番号の場合
		if (activity.lastCategory.isEmpty() || !validateInput(activity.lastCategory)) {
			activity.showProgress(false);
			activity.showAlertDialog(
					getString(R.string.dialog_error),
					getString(R.string.dialog_member_number_empty_error),
					getString(R.string.title_button_no));
			return;
		}

		activity.showProgress(false);
		if (activity.cartDirty) {
			if (null != shopNameInput)
			{
				// Replaces the field's content with its plain string form before the text is read
				// for the submission.
				SpannableStringBuilder sb = (SpannableStringBuilder) shopNameInput.getText();
				shopNameInput.setText(sb.toString());
			}
			// Both branches send the same payload, and shop mode only adds the requirement that a
			// favourite shop exists. For example, lastCategory "4901234567894", shopId 12 and shop
			// text "Ginza" give "4901234567894,12,Ginza".
			if (this.hasShopMode) {
				if (this.shopId == -1) {
					String errTitle = getResources().getString(R.string.dialog_error_title);
					String errMessage = this.resources.getString(R.string.error_dialog_select_shop);

					String errClose = getResources().getString(R.string.dialog_button_close);
					activity.showAlertDialog(errTitle, errMessage, errClose);
					return;
				}
				activity.showProgress(true);
				String shopText = (null != shopNameInput)
						? shopNameInput.getText().toString()
						: "";
				String submission = activity.lastCategory + "," + this.shopId + "," + shopText;
				activity.sendEvent(tag, "insert_membership_number", submission);
			} else {
				activity.showProgress(true);
				String shopText = (null != shopNameInput)
						? shopNameInput.getText().toString()
						: "";
				String submission = activity.lastCategory + "," + this.shopId + "," + shopText;
				activity.sendEvent(tag, "insert_membership_number", submission);
			}
		} else {
			// Outside the cart-dirty flow nothing is sent directly. The member fragment reloads
			// its cards, and an "update_card_number" message tagged "InputText" is posted.
			activity.showProgress(true);
			activity.memberFragment.reloadCards();
			postMessageWithData(tag, "update_card_number", "InputText");
		}
	}

	/**
	 * Maps barcodeType to a checker: "1" is EAN-13, "2" is Codabar, "3" is Code 39 and "0" accepts
	 * anything. Any other value is rejected. Empty input never gets here, because both callers
	 * test isEmpty() first.
	 */
	private boolean validateInput(String number)
	{
		activity.showProgress(true);
		boolean valid;
		if (this.barcodeType.equals("1")) {
			valid = validateEan13(number);
		} else if (this.barcodeType.equals("2")) {
			valid = validateCodabar(number);
		} else if (this.barcodeType.equals("3")) {
			valid = validateCode39(number);
		} else if (this.barcodeType.equals("0")) {
			valid = true;
		} else {
			valid = false;
		}
		return valid;
	}

	/**
	 * check Codabar
	 * Check if the string is codabar or not
	 * @param input: input string text
	 * @return true if the string is codabar, false if not.
	 */
	private boolean validateCodabar(String input)
	{

		String code = input;
		// The start and stop letters A–D are optional, and a missing one is filled with "A" before
		// encoding. For example "12345" becomes "A12345A", and "B123" becomes "B123A".
		if(code.matches("^([A-D]{0,1})?([-$:/.0-9]+)?([A-D]{0,1})$"))
		{
			try {
				if (!code.substring(code.length() - 1).matches("^[A-D]$")) {
					code = code + "A";
				}
				if (!code.substring(0, 1).matches("^[A-D]$")) {
					code = "A" + code;
				}
				// Codabar, EAN-13 and Code 39 are all encoded at the same 1450 × 250 request size.
				return renderBarcode(code,BarcodeFormat.CODABAR,1450, 250);
			} catch (WriterException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * check EAN_13
	 * Check if the string is EAN_13 or not
	 * @param input: input string text
	 * @return true if the string is EAN_13, false if not.
	 */
	private boolean validateEan13(String input)
	{
		String code = input;
		// Only exactly 13 digits pass the pattern. ZXing's EAN-13 writer also verifies the check
		// digit and throws IllegalArgumentException on a mismatch, which renderBarcode turns into
		// false. For example "4901234567894" passes, while "4901234567895" fails.
		if(code.matches("^[0-9]{13}$")) {
			try {
				return renderBarcode(code,BarcodeFormat.EAN_13,1450, 250);
			}
			catch(WriterException ex)
			{
				ex.printStackTrace();
			}
		}
		return false;
	}

    /**
     * check Code39
     * Check if the string is Code39 or not
     * @param input: input string text
     * @return true if the string is Code39, false if not.
     */
    private boolean validateCode39(String input) {
        // The result of this line is discarded, so spaces and surrounding whitespace stay in
        // input. Any space then fails the pattern below.
        input.trim().replaceAll(" ", "");
        // Accepts 1 to 43 characters from letters, digits and - . $ + % * /. A string that passes
        // still fails if the encoder rejects it.
        if (input.matches("^[a-zA-Z0-9\\-\\.\\$\\+\\%\\*\\/]{1,43}$")) {
			try {
				return renderBarcode(input,BarcodeFormat.CODE_39,1450, 250);
			}
			catch(WriterException ex)
			{
				ex.printStackTrace();
			}
        }
        return false;
    }

	/**
	 * Fills member_scan_frame from top to bottom in this order: header frame, line, optional
	 * camera-scan row, the cart-dirty shop rows, then the submit section. Sizes are fractions of
	 * getTouchX(), bitmaps are scaled by getAccelX(), and text sizes are divided by touchStartY.
	 * When there is no register button but a pendingBarcode exists, it submits and returns before
	 * the submit section is added.
	 */
	public void buildViews(){

		//スクロールビュー
		ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);

		//全体リニアレイアウト
		LinearLayout ll = (LinearLayout) scrollView.findViewById(R.id.member_scan_frame);
		ll.setOrientation(LinearLayout.VERTICAL);
		//border線
		Bitmap lineBmp;
		int width;
		int height;

		//0,フレームレイアウト
		FrameLayout framelayout = new FrameLayout(this.getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int)(0.82 * activity.getTouchX())
		);
		if (activity.cartDirty) {

			// Chooses the header height. When getTouchX() is exactly 1440 the factor is 0.45,
			// giving 648; otherwise it is 0.52, so 1080 gives 561.
			if ( activity.getTouchX()==1440) {
				lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						(int)(0.45  * activity.getTouchX())
				);
			}
			else{
				lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						(int)(0.52  * activity.getTouchX())
				);
			}
		}
		framelayout.setLayoutParams(lp);

		// 1-1,フレームレイアウト1
		//申し込むボタン
		TextView applyBtn = new TextView(getActivity());
		applyBtn.setText(R.string.title_button_yes);
		// The cast here truncates the whole quotient, whereas the row labels below truncate 16 ×
		// getAccelX() before dividing. For example, 14 × 1.5 / 2 = 10.5 becomes 10.
		applyBtn.setTextSize((int)(14f * activity.getAccelX() / activity.touchStartY));
		applyBtn.setTextColor(Color.rgb(63, 63, 63));	//#3f3f3f

		lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP;
		lp.leftMargin = (int)(0.88 * activity.getTouchX());
		lp.topMargin = (int)(0.03 * activity.getTouchX());

		applyBtn.setLayoutParams(lp);

		applyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the top-right text asks the listener to go back a page.
				listener.sendEvent("", "page_back", null);
			}
		});
		framelayout.addView(applyBtn);


		// The card illustration is shown only outside the cart-dirty flow.
		if(!activity.cartDirty)
		{
			// 0,画像1 image2 カード
			String cardPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/card_illust.png";
			File cardFile = new File(cardPath);
			Bitmap cardBmp = BitmapFactory.decodeFile(cardFile.getAbsolutePath());
			//拡大率1以外の場合のイメージ拡大縮小処理
			if (activity.getAccelX() != 1.0f) {
				// Scales both axes by getAccelX(), so a 600 × 300 image at 1.5 becomes 900 × 450.
				// The same pattern is used for every decoded image below.
				cardBmp = CommonUtils.scaleBitmap(cardBmp, cardBmp.getWidth() * activity.getAccelX(), cardBmp.getHeight() * activity.getAccelX());
			}
			//
			ImageView cardImg = new ImageView(getActivity());
			cardImg.setImageBitmap(cardBmp);
			lp = new FrameLayout.LayoutParams(
					cardBmp.getWidth(), cardBmp.getHeight());
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.topMargin = (int)(0.05 * activity.getTouchX());
			cardImg.setLayoutParams(lp);
			framelayout.addView(cardImg);
		}

		//1-2 タイトルと説明文
		FrameLayout textLayout = new FrameLayout(getActivity());

		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(0.35 * activity.getTouchX()));
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		// The text block sits 0.44 × getTouchX() down, below the card illustration. In the
		// cart-dirty flow, which has no illustration, it moves up to 0.15 × getTouchX().
		lp.topMargin =  (int)(0.44 * activity.getTouchX());
		if (activity.cartDirty) {
			lp.topMargin =   (int)(0.15 * activity.getTouchX());
		}
		textLayout.setLayoutParams(lp);

		TextView card_title = new TextView(getActivity());
		card_title.setTextColor(Color.rgb(63, 63, 63));
		card_title.setTypeface(Typeface.DEFAULT_BOLD);
		card_title.setTextSize((int)(20f * activity.getAccelX() / activity.touchStartY));
		card_title.setText(R.string.member_title);
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		card_title.setLayoutParams(lp);

		textLayout.addView(card_title);


		TextView card_content = new TextView(getActivity());
		card_content.setText(R.string.member_content);
		card_content.setTextColor(Color.rgb(94, 93, 92));
		card_content.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()),1);
		card_content.setTextSize((int)(12f * activity.getAccelX() / activity.touchStartY));
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.LEFT;
		if(!activity.cartDirty) {
			lp.leftMargin = (int)(0.02 * activity.getTouchX());
			lp.topMargin = (int)(0.12 * activity.getTouchX());
		}
		// For example, with getTouchX() at 1080 these give left and right margins of 32 and a top
		// margin of 97.
		lp.leftMargin = (int)(0.03*  activity.getTouchX());
		lp.rightMargin = (int)(0.03 * activity.getTouchX());
		lp.topMargin = (int)(0.09 * activity.getTouchX());
		card_content.setLayoutParams(lp);

		textLayout.addView(card_content);

		framelayout.addView(textLayout);

		//フレームレイアウト1をllに追加
		ll.addView(framelayout);

		//line
		lineBmp = BitmapFactory.decodeFile((new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png")).getAbsolutePath());
		//拡大率1以外の場合のイメージ拡大縮小処理
		if (activity.getAccelX() != 1.0f) {
			// Only the width is scaled, to exactly getTouchX(), and the height keeps the bitmap's
			// own value.
			lineBmp = CommonUtils.scaleBitmap(lineBmp, activity.getTouchX(), lineBmp.getHeight());
		}
		addSpacer(ll, lineBmp, false);

		//5,2-1
		Bitmap scanBmp = BitmapFactory.decodeFile((new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png")).getAbsolutePath());
		//拡大率1以外の場合のイメージ拡大縮小処理
		if (activity.getAccelX() != 1.0f) {
			scanBmp = CommonUtils.scaleBitmap(scanBmp, scanBmp.getWidth() * activity.getAccelX(), scanBmp.getHeight() * activity.getAccelX());
		}
		cellWidth = scanBmp.getWidth();
		cellHeight = scanBmp.getHeight();

		// The camera-scan row appears only when showCardScanRow is set. It is followed by a thin divider.
		if (activity.showCardScanRow) {
			FrameLayout scanCell = new FrameLayout(getActivity());
			scanCell.setLayoutParams(new FrameLayout.LayoutParams(cellWidth, cellHeight));
			scanCell.setBackgroundColor(Color.WHITE);

			//セル全体
			scanCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.logEvent(tag, "move_barcode",null);
				}
			});

			hintText = resources.getString(R.string.member_barcode_camenra);

			FragmentActivity scanRowActivity = getActivity();

			TextView barcodeText = new TextView(scanRowActivity);
			barcodeText.setText(hintText);
			// The product is truncated before the division, for example (int)(16 × 1.5) / 2 = 12.
			barcodeText.setTextSize((int) (16.0f * activity.getAccelX()) / activity.touchStartY);
			//バーコードテキスト色
			barcodeText.setTextColor(Color.rgb(63, 63, 63));
			barcodeText.setTypeface(Typeface.DEFAULT_BOLD);
			barcodeText.setGravity(Gravity.CENTER_VERTICAL);
			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			lp1.leftMargin = (int) (0.04 * activity.getTouchX());
			barcodeText.setLayoutParams(lp1);

			scanCell.addView(barcodeText);

			String arrowPath = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png");
			File arrowFile = new File(arrowPath);
			Bitmap arrowBmp = BitmapFactory.decodeFile(arrowFile.getAbsolutePath());
			if (activity.getAccelX() != 1.0f) {
				arrowBmp = CommonUtils.scaleBitmap(arrowBmp, arrowBmp.getWidth() * activity.getAccelX(), arrowBmp.getHeight() * activity.getAccelX());
			}

			scanRowActivity = getActivity();
			ImageView arrowView = new ImageView(scanRowActivity);
			arrowView.setImageBitmap(arrowBmp);

			lp1 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp1.gravity = Gravity.CENTER_VERTICAL |  Gravity.RIGHT;
			lp1.rightMargin = (int) (0.04 * activity.getTouchX());
			arrowView.setLayoutParams(lp1);
			scanCell.addView(arrowView);

			ll.addView(scanCell);
			addSpacer(ll, lineBmp, false);
		}
		if ( activity.cartDirty) {

			// The shop-register row needs both the app setting and shop mode. The same pair of
			// conditions also decides the dividers that follow.
			if ( (RootActivityImpl.appSettings).isShopRegisterEnabled() && hasShopMode) {
				//追加線
				if (activity.showCardScanRow) {
					// A thick divider separates this row from the scan row, but only when the scan
					// row exists.
					addSpacer(ll, lineBmp, true);
				}
				//5-3
				FrameLayout shopCompleteBtn = new FrameLayout(getActivity());
				shopCompleteBtn.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, cellHeight));
				shopCompleteBtn.setBackgroundColor(Color.WHITE);
				shopCompleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the flags as a Bundle with "move_category". memberToShop is false
						// and MemberChoseShop is true.
						Bundle args = new Bundle();
						args.putBoolean("memberToShop", false);
						args.putBoolean("MemberChoseShop", true);
						activity.logEvent(tag,"move_category", args);
					}
				});
				hintText = resources.getString(R.string.member_shop_register);

				FragmentActivity shopRowActivity = getActivity();
				TextView shopCompleteText = new TextView(shopRowActivity);
				shopCompleteText.setGravity(Gravity.CENTER_VERTICAL);
				shopCompleteText.setText(hintText);
				shopCompleteText.setTextSize((int) (16.0f * activity.getAccelX()) / activity.touchStartY);
				//テキスト色
				shopCompleteText.setTextColor(Color.rgb(63, 63, 63));
				shopCompleteText.setTypeface(Typeface.DEFAULT_BOLD);

				FrameLayout.LayoutParams shopTextLp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				shopTextLp.leftMargin = (int) (0.04 * activity.getTouchX());
				shopCompleteText.setLayoutParams(shopTextLp);

				shopCompleteBtn.addView(shopCompleteText);

				String shopArrowPath = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png");
				File shopArrowFile = new File(shopArrowPath);
				Bitmap shopArrowBmp = BitmapFactory.decodeFile(shopArrowFile.getAbsolutePath());
				if (activity.getAccelX() != 1.0f) {
					shopArrowBmp = CommonUtils.scaleBitmap(shopArrowBmp, shopArrowBmp.getWidth() * activity.getAccelX(), shopArrowBmp.getHeight() * activity.getAccelX());
				}

				shopRowActivity = getActivity();
				ImageView shopArrowView = new ImageView(shopRowActivity);
				shopArrowView.setImageBitmap(shopArrowBmp);
				FrameLayout.LayoutParams shopArrowLp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				shopArrowLp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				shopArrowLp.rightMargin = (int) (0.04 * activity.getTouchX());
				shopArrowView.setLayoutParams(shopArrowLp);
				shopCompleteBtn.addView(shopArrowView);

				ll.addView(shopCompleteBtn);


			}
			// The favourite-shop row is always built but starts hidden. It becomes visible below
			// only when a favourite is stored.
			shopRow = new FrameLayout(getActivity());
			LinearLayout.LayoutParams shopRowLp = new LinearLayout.LayoutParams(cellWidth, cellHeight);
			shopRow.setLayoutParams(shopRowLp);
			shopRow.setBackgroundColor(Color.WHITE);
			shopRow.setVisibility(View.GONE);

			int favoriteLineThickness = (int) (2.0f * activity.getAccelX());

			FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					favoriteLineThickness);
			ImageView topLine = new ImageView(getActivity());
			topLine.setImageBitmap(lineBmp);
			topLine.setLayoutParams(lp5);
			topLine.setScaleType(ImageView.ScaleType.FIT_XY);
			shopRow.addView(topLine);

			appNameView = new TextView(getActivity());
			appNameView.setText(resources.getString(R.string.app_name));
			appNameView.setGravity(Gravity.CENTER_VERTICAL);
			appNameView.setTextSize((int) (16.0f * activity.getAccelX()) / activity.touchStartY);
			//テキスト色
			appNameView.setTextColor(Color.rgb(63, 63, 63));
			appNameView.setTypeface(Typeface.DEFAULT_BOLD);
			appNameView.setMaxLines(1);
			FrameLayout.LayoutParams favoriteTextLp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			favoriteTextLp.leftMargin = (int) (0.04 * activity.getTouchX());
			appNameView.setLayoutParams(favoriteTextLp);
			shopRow.addView(appNameView);

			ll.addView(shopRow);


			// The stored favourite is expected as "id,name". For example "12,Ginza" gives shopId
			// 12 and name "Ginza", while "12,Ginza,East" keeps only "Ginza". With no comma, shopId
			// stays -1 and the row stays hidden.
			String favoriteString = SessionPrefs.getInstance(this.getContext()).getFavouriteShop();
			shopId = -1;
			shopName ="";
			if ((favoriteString.length() > 0) && favoriteString.contains(",")) {
				String[] favoriteArray = favoriteString.split(",");
				shopId = Integer.parseInt(favoriteArray[0]);
				shopName = favoriteArray[1];
				shopRow.setVisibility(View.VISIBLE);
				appNameView.setText(shopName);
				shopMissing =true;
				// Looks for the first card whose icon URL text equals the shop id. The loop breaks
				// on the first match, so a later duplicate is ignored.
				for(MenuItem2 menuItem2 : activity.memberFragment.cards){
					if(menuItem2.getIconImageUrl().equals(String.valueOf(shopId)))
					{
						shopMissing =false;
						shopCode = menuItem2.getTitle();
						break;
					}
				}
			} else {

				shopRow.setVisibility(View.GONE);
			}
			if (( RootActivityImpl.appSettings).isShopRegisterEnabled() && hasShopMode) {
				addSpacer(ll, lineBmp, false);
			}
			// The shop-name input row appears only with showShopNameInput. A thick divider goes above it if
			// any row was added before it.
			if (activity.showShopNameInput) {
				// The && binds tighter than ||, so this reads as showCardScanRow or (register
				// enabled and shop mode). The same grouping applies at the closing divider below.
				if (activity.showCardScanRow || (( RootActivityImpl.appSettings).isShopRegisterEnabled() && hasShopMode)) {
					addSpacer(ll, lineBmp, true);
				}
				//shop
				FrameLayout shopNameRow = new FrameLayout(getActivity());
				shopNameRow.setLayoutParams(new LinearLayout.LayoutParams( cellWidth, cellHeight));
				shopNameRow.setBackgroundColor(Color.WHITE);
				hintText = resources.getString(R.string.input_member_shop_name);

				TextView shopNameLabel = new TextView(getActivity());
				shopNameLabel.setText(hintText);
				shopNameLabel.setGravity(Gravity.CENTER_VERTICAL);
				shopNameLabel.setTextSize((int) (16.0f * activity.getAccelX()) / activity.touchStartY);
				//テキスト色
				shopNameLabel.setTextColor(Color.rgb(63, 63, 63));
				shopNameLabel.setTypeface(Typeface.DEFAULT_BOLD);

				FrameLayout.LayoutParams shopNameLabelLp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				shopNameLabelLp.leftMargin = (int) (0.04 * activity.getTouchX());

				shopNameLabel.setLayoutParams(shopNameLabelLp);
				shopNameRow.addView(shopNameLabel);

				shopNameInput = new EditText(getActivity());
				shopNameInput.setBackground(null);
				//フォームのヒント文言
				hintText = resources.getString(R.string.username_not_selected);
				shopNameInput.bringToFront();
				shopNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
				shopNameInput.setGravity(Gravity.RIGHT);
				shopNameInput.setTextSize((int) (16.0f * activity.getAccelX()) / activity.touchStartY);
				shopNameInput.setSingleLine();
				shopNameInput.setHint(hintText);
				//編集可能
				shopNameInput.setEnabled(true);
				shopNameInput.setMaxLines(1);
				// Restores the shop name typed earlier, which is kept on the activity.
				if (!activity.lastSubCategory.equals("")) {
					shopNameInput.setText(activity.lastSubCategory);
				}
				shopNameInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void afterTextChanged(Editable editable) {
						// Each edit copies the plain text into activity.lastSubCategory so it can
						// be restored the next time the views are built.
						SpannableStringBuilder sb;
						String inputText;
						sb = (SpannableStringBuilder) shopNameInput.getText();
						inputText = sb.toString();

						shopNameInput.setTextSize((int) (16.0f * activity.getAccelX()) / activity.touchStartY);
						activity.lastSubCategory = inputText;
					}
				});
				// The field is 0.8 × getTouchX() wide and aligned right, so it overlaps the
				// label's row without covering its left margin.
				width = (int) (0.8 * activity.getTouchX());

				lp = new FrameLayout.LayoutParams(
						width,
						FrameLayout.LayoutParams.MATCH_PARENT
				);
				lp.gravity = Gravity.RIGHT;
				shopNameInput.setLayoutParams(lp);

				shopNameRow.addView(shopNameInput);


				ll.addView(shopNameRow);
				// A closing divider is added only when there was a row above, which matches the
				// rule for the thick divider before the row.
				if (activity.showCardScanRow || ( RootActivityImpl.appSettings).isShopRegisterEnabled() && hasShopMode) {
					addSpacer(ll, lineBmp, false);
				}

			}
		}
		//2,フレームレイアウト
		FrameLayout submitSection = new FrameLayout(getActivity());
		// The submit section is 0.5 × getTouchX() tall, for example 540 at 1080.
		lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int)(0.5*  activity.getTouchX())
		);

		submitSection.setLayoutParams(lp);

		//2-1,フレームレイアウト1
		FrameLayout barcodeFrame = new FrameLayout(getActivity());
		barcodeFrame.setBackgroundResource(R.drawable.layout_border);


		//2-1-1,番号を登録するボタン
		String barcodeButtonPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/card_btn-register.png";
		File barcodeButtonFile = new File(barcodeButtonPath);
		Bitmap barcodeButtonBmp = BitmapFactory.decodeFile(barcodeButtonFile.getAbsolutePath());

		//拡大率1以外の場合のイメージ拡大縮小処理
		if (activity.getAccelX() != 1.0f) {
			barcodeButtonBmp = CommonUtils.scaleBitmap(barcodeButtonBmp, barcodeButtonBmp.getWidth() * activity.getAccelX(), barcodeButtonBmp.getHeight() * activity.getAccelX());
		}

		// The frame is as wide as the register button image and as tall as a cell.
		width = barcodeButtonBmp.getWidth();
		height = scanBmp.getHeight();
		lp = new FrameLayout.LayoutParams(
				width,
				height
		);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.topMargin =  (int)(0.08 * activity.getTouchX());
		barcodeFrame.setLayoutParams(lp);
		//2-1-1-1 テキストボックス
		if ((
				RootActivityImpl.loadedAppSettings).isBarcodeInputEnabled()
				) {
			// This checks loadedAppSettings, a separate object from appSettings, which the shop
			// rows use. When the setting is off, barcodeInput stays null and the submit paths fall
			// back to activity.lastCategory.
			barcodeInput = new EditText(getActivity());

			barcodeInput.setBackground(null);
			//フォームのヒント文言
			hintText = resources.getString(R.string.member_barcode_input);
			barcodeInput.bringToFront();
			barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
			barcodeInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			barcodeInput.setTextSize((int) (16.0f * activity.getAccelX()) / activity.touchStartY);
			barcodeInput.setSingleLine();
			barcodeInput.setHint(hintText);
			//編集可能
			barcodeInput.setEnabled(true);
			barcodeInput.setMaxLines(1);
			// A stored number is shown at the larger size used for non-empty text.
			if (null != activity.lastCategory && !activity.lastCategory.equals("")) {
				barcodeInput.setText(activity.lastCategory);
				barcodeInput.setTextSize((int) (32.0f * activity.getAccelX()) / activity.touchStartY);
			}
			// A passed-in barcode overrides the stored number and is written back to lastCategory
			// so that validation sees it.
			if (null != pendingBarcode && !pendingBarcode.equals("")) {
				barcodeInput.setText(pendingBarcode);
				activity.lastCategory = barcodeInput.getText().toString();
			}
			InputFilter[] filters;
			// For type "0", each inserted chunk must consist entirely of letters, digits, "-", "_"
			// or ".", or the whole chunk is dropped. For example, pasting "AB 12" inserts nothing.
			// Every type is capped at 50 characters.
			if (barcodeType.equals("0")) {
				barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
				InputFilter filter = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						if (source.toString().matches("^[0-9a-zA-Z-_.]+$")) {
							return source;
						} else {
							return "";
						}
					}
				};
				filters = new InputFilter[]{new InputFilter.LengthFilter(50), filter};
			} else {
				filters = new InputFilter[]{new InputFilter.LengthFilter(50)};

			}
			barcodeInput.setFilters(filters);


			barcodeInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
			// The text size switches between 16 units while the field is empty and 32 while it has
			// text.
			barcodeInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					barcodeInput.setTextSize((int) (16.0f * activity.getAccelX()) / activity.touchStartY);
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					barcodeInput.setTextSize((int) (32.0f * activity.getAccelX()) / activity.touchStartY);

				}

				@Override
				public void afterTextChanged(Editable editable) {
					SpannableStringBuilder sb;
					String inputText;
					sb = (SpannableStringBuilder) barcodeInput.getText();
					inputText = sb.toString();

					if (null == inputText || inputText.length() == 0) {
						barcodeInput.setTextSize((int) (16.0f * activity.getAccelX()) / activity.touchStartY);

					}else {
						barcodeInput.setTextSize((int) (32.0f * activity.getAccelX()) / activity.touchStartY);

					}

					// ean13の場合のみ、13桁でpoststartします。
					if (((barcodeType.equals("1")) && (inputText.length() == 13)) || (!barcodeType.equals("1"))) {
						if (!activity.cartDirty) {
							RootActivityImpl.userInfo.setCardNumber(inputText);
						}
					}
					activity.lastCategory = inputText;

				}
			});

			width = scanBmp.getWidth();
			height = scanBmp.getHeight();
			lp = new FrameLayout.LayoutParams(
					width,
					height
			);
			lp.gravity = Gravity.LEFT;
			lp.leftMargin = (int) (0.005 * activity.getTouchX());
			lp.topMargin = (int) (0.01 * activity.getTouchX());
			barcodeInput.setLayoutParams(lp);

			barcodeFrame.addView(barcodeInput);

			submitSection.addView(barcodeFrame);
		}
		//2-1-2,番号を登録する
		if ((
				RootActivityImpl.loadedAppSettings).isRegisterButtonEnabled()) {
			submitButton = new ImageView(getActivity());
			submitButton.setImageBitmap(barcodeButtonBmp);
			width = barcodeButtonBmp.getWidth();
			height = barcodeButtonBmp.getHeight();
			lp = new FrameLayout.LayoutParams(
					width,
					height
			);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			// The button sits lower when the barcode field exists above it: 0.25 × getTouchX()
			// instead of 0.08 × getTouchX().
			lp.topMargin = barcodeInput != null ? (int) (0.25 * activity.getTouchX()) : (int) (0.08 * activity.getTouchX());
			submitButton.setLayoutParams(lp);

			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SpannableStringBuilder sb;
					String inputText;

					// The button is made unclickable on the first tap and is made clickable
					// again on the error returns.
					submitButton.setClickable(false);
					// Applies the same emptiness and barcode-type checks as submitMemberNumber,
					// and restores clickability before returning on failure.
					if (activity.lastCategory.isEmpty() || !validateInput(activity.lastCategory)) {
						submitButton.setClickable(true);
						activity.showProgress(false);
						activity.showAlertDialog(
								getString(R.string.dialog_error),
								getString(R.string.dialog_member_number_empty_error),
								getString(R.string.title_button_no));
						return;
					}
					activity.showProgress(false);
					// The ternary binds to the whole of "cartDirty && !submitting". In that case
					// the field must not be empty; otherwise the stored card number must not be
					// empty. When there is no barcodeInput, activity.lastCategory is used instead.
					if (activity.cartDirty && !submitting ? !((barcodeInput != null ? barcodeInput.getText().toString() : activity.lastCategory).equals("")) : !RootActivityImpl.userInfo.getCardNumber().equals("")) {
						// In the cart-dirty flow, submitting is set before sending, so a later tap
						// while it is still true sends nothing. It is reset to false only on the
						// error returns.
						if (!submitting) {
							if (!activity.cartDirty) {
								activity.showProgress(true);
								activity.memberFragment.reloadCards();
								postMessageWithData(tag, "update_card_number", "InputText");
							} else {
								submitting = true;
								if (null != shopNameInput)
								{
									sb = (SpannableStringBuilder) shopNameInput.getText();
									inputText = sb.toString();
									shopNameInput.setText(inputText);
								}
								if (!hasShopMode) {
									activity.showProgress(true);
									String barcodeText = barcodeInput != null ? barcodeInput.getText().toString() : activity.lastCategory;
									String shopText = (null != shopNameInput) ? shopNameInput.getText().toString() : "";
									// Prefers the live field text over lastCategory. The result is
									// "number,shopId,shopText", with shopId -1 when no favourite
									// is stored.
									String submission = barcodeText + "," + shopId + "," + shopText;
									activity.sendEvent(tag, "insert_membership_number", submission);
								} else {
									if (shopId != -1) {
										activity.showProgress(true);
										String barcodeText = barcodeInput != null ? barcodeInput.getText().toString() : activity.lastCategory;
										String shopText = (null != shopNameInput) ? shopNameInput.getText().toString() : "";
										String submission = barcodeText + "," + shopId + "," + shopText;
										activity.sendEvent(tag, "insert_membership_number", submission);
									} else {
										String errTitle = getResources().getString(R.string.dialog_error_title);
										String errMessage = resources.getString(R.string.error_dialog_select_shop);

										String errClose = getResources().getString(R.string.dialog_button_close);
										activity.showAlertDialog(errTitle, errMessage, errClose);
										submitting = false;
										submitButton.setClickable(true);
										return;
									}

								}

							}
						}
					} else {

						String errTitle = getResources().getString(R.string.dialog_error_title);
						String errMessage = getResources().getString(R.string.dialog_error_input);

						String errClose = getResources().getString(R.string.dialog_button_close);
						activity.showAlertDialog(errTitle, errMessage, errClose);
						submitting = false;
						submitButton.setClickable(true);
						return;
					}
				}

			});

			//ボタンを貼る
			submitSection.addView(submitButton);
		}else{
			// Without a register button, a passed-in barcode is submitted at once, and the method
			// returns before the submit section is attached.
			if (null != pendingBarcode && !pendingBarcode.equals("")) {
				activity.lastCategory = pendingBarcode;
				submitMemberNumber();
				return;
			}
		}
		//2を追加
		ll.addView(submitSection);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "MemberCardNewFragment";
		// Fields are set up on a first creation and whenever they are not yet set, such as after
		// a restore.
		if (savedInstanceState == null || activity == null) {

			activity = (RootActivityImpl) getActivity();
			//リソース
			resources = this.getActivity().getResources();
			//バーコード種別
			barcodeType = RootActivityImpl.appSettings.getBarcodeType();
			// Shop mode and the barcode type are read once here, so a settings change takes effect
			// only when the fields are set up again.
			hasShopMode = (RootActivityImpl.appSettings).isShopModeEnabled();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Views are built on a first creation, and after a restore when this instance has no
		// rootLayout.
		if (savedInstanceState == null || rootLayout == null) {
			// Inflates with no parent, then builds every row in code into the inflated scroll
			// view.
			rootLayout = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_member_scan, null);
			rootLayout.setBackgroundColor(Color.rgb(243,240,235)); // #F3F0EB
			buildViews();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {

		// Drops the view tree so that a later onCreateView on this instance rebuilds it through
		// buildViews.
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Clears the arguments bundle when the view goes away, so values passed in are not reused
		// on a later view.
		if(getArguments() !=null) {
			getArguments().clear();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			// On each resume, the back flag is cleared and memberChoseShop is set. retryCount is
			// reset to 1, the bottom menu gets left icon and action 0 and right icon and action 2,
			// and the footer has everything selected before it is hidden.
			activity.clearBackFlag();
			activity.memberChoseShop = true;
			activity.retryCount=1;

			if (activity.bottomMenuFragment != null) {
				if (activity.bottomMenuFragment != null) {
					activity.bottomMenuFragment.setLeftIcon((0));
					activity.bottomMenuFragment.setLeftAction((0));
					activity.bottomMenuFragment.setRightIcon((2));
					activity.bottomMenuFragment.setRightAction((2));
				}
			}
			if(activity.footerFragment!=null) {
				activity.footerFragment.selectAll();
				activity.setFooterFragmentVisible(false);
			}
		}
	}

}
