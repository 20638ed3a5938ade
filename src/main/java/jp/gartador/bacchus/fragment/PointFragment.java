/*
 * Builds a points screen with a login card (mail and name-kana inputs plus a login button), a
 * barcode of the user's ID, and image buttons that open web pages. onCreate shows the progress
 * indicator and reads the barcode type. onCreateView inflates the layout once, caches it in
 * rootLayout and starts run() on a new thread. run() waits, then posts buildLayout to the main
 * thread and hides the indicator. Later onCreateView calls reuse the cached root until onDestroy
 * clears it. Button images are decoded from files under SessionPrefs' common URL and scaled by
 * activity.getAccelX().
 */
package jp.gartador.bacchus.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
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

import androidx.fragment.app.FragmentTransaction;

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
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so the fragment itself is the body of the delayed-build thread; the
 * ImageCallback method onImageReady is left empty.
 */
public class PointFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {
	RootActivityImpl activity;
	LinearLayout pointFrame;
    FrameLayout loginFrame;

	ImageView aboutButton;
	ImageView newUserButton;
    ImageView loginCard;
    ImageView loginButton;

    RelativeLayout rootLayout;

    EditText mailInput;
    EditText nameKanaInput;

    Resources resources;

	/**
	 * Holds the setting string "0" to "3" that buildLayout maps to a barcode format; any other
	 * value falls through to CODE_128.
	 */
	String barcodeType;

	String pendingText = "";

	BarcodePopupFragment pointDialog;
	/**
	 * Only guards the barcode click against opening a second popup; this class sets it to true and
	 * never back, and the field is public.
	 */
	public boolean dialogShown = false;

    /**
     * Screen name passed to trackFirebaseScreen every time onCreateView runs.
     */
    private String pointTitle = "ポイント";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        this.tag = "PointFragment";

		// Progress is switched on here and switched off only in the runnable that run() posts
		// after buildLayout.
		activity = (RootActivityImpl) getActivity();
        resources = this.getActivity().getResources();
		activity.showProgress(true);

		//CodeBar種別
		barcodeType = RootActivityImpl.appSettings.getBarcodeType();
	}

    @Override
    public void onImageReady(Bitmap bitmap, String path) {
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The cached view must be detached from its previous parent before being returned, because
		// an Android View can have only one parent and re-adding an attached view throws.
		if (null != rootLayout) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (null != parent) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}

		// The layout is inflated and built whenever no cached view exists.
		if (rootLayout == null) {
			// Inflated with a null root, so the container's layout params are not applied at this
			// point.
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point, null);
            rootLayout.setBackgroundColor(Color.parseColor("#f2f0eb"));
			// Building is deferred to run(); the view returned below is still empty until the
			// posted buildLayout fills it.
			new Thread(this).start();
		}

		if (activity != null) {
            activity.trackFirebaseScreen(this.pointTitle);
        }

		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Nulling the cache makes the next onCreateView rebuild from scratch and makes a
		// still-pending posted build return early.
		if (rootLayout != null) {
			rootLayout.removeAllViews();
            rootLayout = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if(activity != null) {
			activity.clearBackFlag();
			// Sets the retry counter on the activity each time the screen resumes.
			activity.retryCount = 2;

			if(activity.bottomMenuFragment != null) {
				// leftNavigation and rightNavigation come from the base class; a value of 0 or
				// more selects a side icon and action, while a negative value falls back to fixed
				// ids 0 on the left and 2 on the right.
				if (leftNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                } else {
                    activity.bottomMenuFragment.setLeftIcon(0);
                    activity.bottomMenuFragment.setLeftAction(0);
                }

                if (rightNavigation >= 0) {
                    activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                } else {
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                }
			}

			if(activity.footerFragment != null) {
                activity.showNavigationFooter("POINT,",null);
                activity.setFooterFragmentVisible(true);
			}

		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void run() {
		try {
			// Sleeps 400 ms on the background thread, then posts to the main looper because views
			// may only be changed on the UI thread; if an exception is thrown here it is swallowed
			// and nothing is posted.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
					// The fragment may have been destroyed during the delay, in which case
					// rootLayout is null and nothing is built.
					if (rootLayout == null) {
						return;
					}
					buildLayout();

					// インジケータ非表示
					activity.showProgress(false);
					if(activity != null && activity.bottomMenuFragment != null) {
						activity.setHeaderVisible(true);
					}
				}
			});

		} catch (Exception e) {
		}
	}

	private void buildLayout() {

		// Product of the two scale factors, used only for the bottom margins of the last row of
		// buttons (150 times this value).
		float displayRatio = activity.getAccelY() * activity.getAccelX();

		ScrollView pointScrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		pointFrame = pointScrollView.findViewById(R.id.point_frame);

		File img = null;
		Bitmap bitmap = null;
		int width = 0;
		int height = 0;

		// One FrameLayout stacks the card image, both inputs and the login button, so the inputs
		// sit over the card purely by margins.
		loginFrame = new FrameLayout(this.getActivity());

        //login card
        String loginCardURL = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_login_card.png";
        img = new File(loginCardURL);
        bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap, activity.getAccelX() * bitmap.getWidth(), activity.getAccelX() * bitmap.getHeight());
        }
        loginCard = new ImageView(this.getActivity());
        loginCard.setImageBitmap(bitmap);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        FrameLayout.LayoutParams loginCardParam = new FrameLayout.LayoutParams(width, height);
        loginCard.setLayoutParams(loginCardParam);
        loginFrame.addView(loginCard);

        //mail address input
        mailInput = new EditText(this.getActivity());
        mailInput.bringToFront();
        mailInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        mailInput.setTextSize((int)(activity.getAccelX() * 22));
        mailInput.setMaxLines(1);
        mailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mailInput.setTextColor(Color.parseColor("#000000"));
        mailInput.setBackground(null);
        // With getTouchX() = 1080 the field is 594 wide and 162 high, and the top margin below is
        // 202, so the mail row spans 202 to 364 from the card's top.
        FrameLayout.LayoutParams mailInputParam = new FrameLayout.LayoutParams((int)((int) activity.getTouchX() * 0.55), (int)(activity.getTouchX() * 0.15));
        mailInputParam.gravity = Gravity.TOP | Gravity.RIGHT;
        mailInputParam.topMargin = (int)(activity.getTouchX() * 0.1875);
        mailInputParam.rightMargin = (int)(activity.getTouchY() * 0.08);
        mailInput.setLayoutParams(mailInputParam);
        loginFrame.addView(mailInput);

        //name kana input
        nameKanaInput = new EditText(this.getActivity());
        nameKanaInput.bringToFront();
        nameKanaInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        nameKanaInput.setMaxLines(1);
        nameKanaInput.setTextSize((int)(activity.getAccelX() * 22));
        nameKanaInput.setTextColor(Color.parseColor("#000000"));
        nameKanaInput.setBackground(null);
        FrameLayout.LayoutParams nameKanaInputParam = new FrameLayout.LayoutParams((int)((int) activity.getTouchX() * 0.55), (int)(activity.getTouchX() * 0.15));
        nameKanaInputParam.gravity = Gravity.TOP | Gravity.RIGHT;
        // With getTouchX() = 1080 this margin is 375, putting the kana row at 375 to 537, just
        // below the mail row.
        nameKanaInputParam.topMargin = (int)(activity.getTouchX() * 0.34791666);
        nameKanaInputParam.rightMargin = (int)(activity.getTouchY() * 0.08);
        nameKanaInput.setLayoutParams(nameKanaInputParam);
        loginFrame.addView(nameKanaInput);

        //login button
        String loginBtnURL = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_login_btn.png";
        img = new File(loginBtnURL);
        bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap, activity.getAccelX() * bitmap.getWidth(), activity.getAccelX() * bitmap.getHeight());
        }
        loginButton = new ImageView(this.getActivity());
        loginButton.setImageBitmap(bitmap);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        FrameLayout.LayoutParams loginButtonParam = new FrameLayout.LayoutParams(width, height);
        loginButtonParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // With getTouchX() = 1080 the button starts at 572, below the kana row.
        loginButtonParam.topMargin = (int)(activity.getTouchX() * 0.53);
        loginButton.setLayoutParams(loginButtonParam);
        loginFrame.addView(loginButton);

        pointFrame.addView(loginFrame);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The inputs are read at click time, so the bundle carries whatever is typed when
                // the button is pressed.
                Bundle bundle = new Bundle();
                bundle.putString("mail_address", String.valueOf(mailInput.getText()));
                bundle.putString("name_kana", String.valueOf(nameKanaInput.getText()));

                activity.showProgress(true);

                // The request name and bundle go to the activity's dispatcher; this class does not
                // hide the progress it shows just above.
                activity.dispatchRequest("GET_POINT_REQUEST_START", null, bundle);
            }
        });

        FrameLayout grayBar = new FrameLayout(this.getActivity());
        // One-pixel full-width separator; the same pattern is repeated after the barcode.
        FrameLayout.LayoutParams grayBarParam = new FrameLayout.LayoutParams((int)(activity.getTouchX() * 1), 1);
        grayBar.setBackgroundColor(Color.parseColor("#c8c7cc"));
        grayBar.setLayoutParams(grayBarParam);
        pointFrame.addView(grayBar);

		FrameLayout barcodeFrame = new FrameLayout(this.getActivity());
		// The frame is 0.25 × getTouchX() tall while the barcode image inside is 0.15 ×
		// getTouchX() and centred, which leaves white margins above and below.
		barcodeFrame.setLayoutParams(new FrameLayout.LayoutParams((int)(activity.getTouchX() * 1), (int)(activity.getTouchX() * 0.25)));
		barcodeFrame.setBackgroundColor(Color.WHITE);

		//ポイントカード表示
		String textbarcode = RootActivityImpl.appSettings.getBarcodePrefix().replaceAll(" ", "");
		textbarcode = textbarcode + RootActivityImpl.userInfo.getUserId();

		ImageView barcodeImage = new ImageView(this.getActivity());

		try{
			Bitmap b = null;
			BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;

			// When the activity's isActive flag is set, EAN_13 is used regardless of barcodeType.
			if ((activity.isActive)) {

				barcodeFormat = BarcodeFormat.EAN_13;

			} else {

				// Because default is grouped with case "0", unknown type strings produce CODE_128.
				switch(barcodeType) {
					default:
					case "0":
						barcodeFormat = BarcodeFormat.CODE_128;
						break;
					case "1":
						barcodeFormat = BarcodeFormat.EAN_13;
						break;
					case "2":
						barcodeFormat = BarcodeFormat.CODABAR;
						// Codabar needs start and stop characters, so the text is wrapped before
						// encoding.
						textbarcode = addCodabarGuards(textbarcode);
						break;
					case "3":
						barcodeFormat = BarcodeFormat.CODE_39;
						break;
				}
			}

			// Encoded at 1450 by 250 pixels; the ImageView scales the result into its own bounds.
			b = encodeBarcode(textbarcode, barcodeFormat, 1450, 250);

			// fall back to CODE_128 when the chosen format cannot encode the text
			if (b == null) {
				b = encodeBarcode(textbarcode, BarcodeFormat.CODE_128, 1450, 250);
			}
			// A WriterException from either encoding attempt skips this line, leaving the barcode
			// image empty without an error shown.
			barcodeImage.setImageBitmap(b);
		} catch (WriterException e) {

		}

		FrameLayout.LayoutParams param2 = null;
		param2 = new FrameLayout.LayoutParams((int)(activity.getTouchX() * 1), (int)(activity.getTouchX() * 0.15));
		param2.gravity = Gravity.CENTER;
		barcodeImage.setLayoutParams(param2);

		barcodeFrame.addView(barcodeImage);

		barcodeFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!dialogShown) {
					// Each click while no popup is shown creates a fresh BarcodePopupFragment and
					// shows it on a new transaction.
					FragmentTransaction transtion = getActivity().getSupportFragmentManager().beginTransaction();
					pointDialog = BarcodePopupFragment.newInstance();
					Bundle args = new Bundle();
					// The popup reads this TYPE argument to know it was opened from the points
					// screen.
					args.putString("TYPE","POINT_SYSTEM");
					pointDialog.setArguments(args);
					pointDialog.show(transtion, "Tag");
					dialogShown = true;
				}
			}
		});

		pointFrame.addView(barcodeFrame);

		FrameLayout grayBar2 = new FrameLayout(this.getActivity());
		FrameLayout.LayoutParams grayBarParam2 = new FrameLayout.LayoutParams((int)(activity.getTouchX() * 1), 1);
		grayBar2.setBackgroundColor(Color.parseColor("#c8c7cc"));
		grayBar2.setLayoutParams(grayBarParam2);
		pointFrame.addView(grayBar2);

		FrameLayout newFrame = new FrameLayout(this.getActivity());

		//new user action bar
        String newUserURL = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_new-user.png";
        img = new File(newUserURL);
        bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
        if (activity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap, activity.getAccelX() * bitmap.getWidth(), activity.getAccelX() * bitmap.getHeight());
        }
        newUserButton = new ImageView(this.getActivity());
        newUserButton.setImageBitmap(bitmap);
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        FrameLayout.LayoutParams param3 = null;
        param3 = new FrameLayout.LayoutParams(width, height);
        param3.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Centred horizontally with a small top gap below the barcode separator.
        param3.topMargin = (int)(activity.getTouchX() * 0.05);
        newUserButton.setLayoutParams(param3);

        newFrame.addView(newUserButton);
        pointFrame.addView(newFrame);

        newUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				// The activity's URL for new users is handed to the listener as a "move_web"
				// event, with ACCESS set to "1".
				bundle.putString("MOVE_URL", activity.pointNewUserUrl);
				bundle.putString("ACCESS","1");
				listener.logEvent(tag, "move_web", bundle);
			}
		});

		// Holds two buttons in one row: the about button anchored right and the history button
		// anchored left.
		FrameLayout lastFrame = new FrameLayout(this.getActivity());

		//point action bar

		String aboutURL = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_about.png";
		img = new File(aboutURL);
		bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
		if (activity.getAccelX() != 1) {
			bitmap = CommonUtils.scaleBitmap(bitmap, activity.getAccelX() * bitmap.getWidth(), activity.getAccelX() * bitmap.getHeight());
		}
		aboutButton = new ImageView(this.getActivity());
		aboutButton.setImageBitmap(bitmap);
		width = bitmap.getWidth();
		height = bitmap.getHeight();

		FrameLayout.LayoutParams param4_b = null;
		param4_b = new FrameLayout.LayoutParams(width, height);
		param4_b.gravity = Gravity.RIGHT | Gravity.TOP;
		param4_b.topMargin = (int)(activity.getTouchX() * 0.03);
		param4_b.rightMargin = (int)(activity.getTouchX() * 0.045);
		// Bottom margin scales with displayRatio, for example a ratio of 1.2 gives 180 pixels of
		// space under the row.
		param4_b.bottomMargin = (int)(displayRatio * 150);
		aboutButton.setLayoutParams(param4_b);

		lastFrame.addView(aboutButton);
		pointFrame.addView(lastFrame);

		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString("MOVE_URL", activity.pointCardAboutUrl);
				bundle.putString("ACCESS","1");
				listener.logEvent(tag, "move_web", bundle);
			}
		});

		String historyURL = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_history.png";
		img = new File(historyURL);
		bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
		if (activity.getAccelX() != 1) {
			bitmap = CommonUtils.scaleBitmap(bitmap, activity.getAccelX() * bitmap.getWidth(), activity.getAccelX() * bitmap.getHeight());
		}
		// The history button reuses the aboutButton field, so after this block the field refers to
		// the history image, not the about image.
		aboutButton = new ImageView(this.getActivity());
		aboutButton.setImageBitmap(bitmap);
		width = bitmap.getWidth();
		height = bitmap.getHeight();

		FrameLayout.LayoutParams param4_a = null;
		param4_a = new FrameLayout.LayoutParams(width, height);
		param4_a.gravity = Gravity.LEFT | Gravity.TOP;
		param4_a.topMargin = (int)(activity.getTouchX() * 0.03);
		param4_a.leftMargin = (int)(activity.getTouchX() * 0.045);
		param4_a.bottomMargin = (int)(displayRatio * 150);
		aboutButton.setLayoutParams(param4_a);

		lastFrame.addView(aboutButton);

		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				// Unlike the other two web buttons, this bundle carries no ACCESS entry.
				bundle.putString("MOVE_URL", activity.pointCardHistoryUrl);
				listener.logEvent(tag, "move_web", bundle);
			}
		});

	}

	/**
	 * Returns null when contents is null or when the writer throws IllegalArgumentException for
	 * the format, which lets the caller retry with CODE_128; WriterException is passed on to the
	 * caller.
	 */
	private Bitmap encodeBarcode(String contents, BarcodeFormat format, int imgWidth, int imgHeight) throws WriterException {
		String contentsToEncode = contents;
		if (contentsToEncode == null) {
			return null;
		}
		Map<EncodeHintType,Object> hints = null;
		// The character-set hint is added only for non-Latin-1 text; otherwise hints stay null and
		// the writer uses its default.
		String encoding = guessAppropriateEncoding(contentsToEncode);
		if (encoding != null) {
			hints = new EnumMap<>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			result = writer.encode(contentsToEncode, format, imgWidth, imgHeight, hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}
		// The bitmap takes the matrix's own dimensions, read back here rather than assumed from
		// the requested size.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Row-major layout: pixel (x, y) goes to index y × width + x, matching setPixels with
			// stride width.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	// UTF-8 when any character lies outside Latin-1, otherwise the default
	private static String guessAppropriateEncoding(CharSequence contents) {
		// Stops at the first character above 0xFF, for example "カ" returns "UTF-8" while
		// "12345678" returns null.
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

	/**
	 * Adds an "A" at each end that does not already hold an uppercase A to D, for example
	 * "12345678" becomes "A12345678A" and "A123" becomes "A123A"; the text must be non-empty or
	 * substring throws.
	 */
	private String addCodabarGuards(String text) {

		boolean hasEndGuard = text.substring(text.length() - 1).matches("^[A-D]$");
		boolean hasStartGuard = text.substring(0, 1).matches("^[A-D]$");

		if (!hasEndGuard) {
			text = text + "A";
		}

		if (!hasStartGuard) {
			text = "A" + text;
		}

		return text;
	}
}
