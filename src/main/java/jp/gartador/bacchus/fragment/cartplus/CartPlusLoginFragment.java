/*
 * Shows a login card image with mail and password fields laid over it, plus a login button that
 * passes both values to the activity. onCreateView inflates the root once and starts a thread
 * whose run() builds the card on the main thread after a delay. onCreate shows progress and run
 * hides it once the card is built.
 */
package jp.gartador.bacchus.fragment.cartplus;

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

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Cart Plus (Cart Joy) member login: mail address and password. The activity logs in with them
 * (GET_CART_PLUS_REQUEST_START) and then shows the Cart Plus member card.
 */
public class CartPlusLoginFragment extends AbstractCommonFragment implements Runnable {
	RootActivityImpl activity;
	RelativeLayout rootLayout;

	EditText mailInput;
	EditText passwordInput;

	// The activity request that logs in with the entered values
	protected String loginRequest = "GET_CART_PLUS_REQUEST_START";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "CartPlusLoginFragment";
		activity = (RootActivityImpl) getActivity();
		activity.showProgress(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the cached root, detached from its old parent, without building it again.
		if (null != rootLayout) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (null != parent) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point, null);
			rootLayout.setBackgroundColor(Color.parseColor("#f2f0eb"));
			new Thread(this).start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		if (rootLayout != null) {
			// Removes the built children before dropping the root, so a later onCreateView
			// inflates afresh.
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			activity.clearBackFlag();
		}
	}

	@Override
	public void run() {
		try {
			// Waits 400 ms off the main thread, then builds the card and shows the header on the
			// main thread.
			Thread.sleep(400);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					buildLayout();
					activity.showProgress(false);
					activity.setHeaderVisible(true);
				}
			});
		} catch (Exception e) {
		}
	}

	private Bitmap loadImage(String name) {
		File img = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/" + name);
		Bitmap bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
		// Each side is multiplied by getAccelX(); scaling is skipped at exactly 1.
		if (activity.getAccelX() != 1) {
			bitmap = CommonUtils.scaleBitmap(bitmap, activity.getAccelX() * bitmap.getWidth(), activity.getAccelX() * bitmap.getHeight());
		}
		return bitmap;
	}

	/**
	 * Size and position are fractions of getTouchX() and getTouchY(). With getTouchX() at 1080 the
	 * field is 594 by 162 pixels, and a top of 0.1875 places the mail field 202 pixels down.
	 */
	private EditText addInput(FrameLayout loginFrame, float top, int inputType) {
		EditText input = new EditText(this.getActivity());
		input.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		input.setTextSize((int) (activity.getAccelX() * 22));
		input.setMaxLines(1);
		input.setInputType(inputType);
		input.setTextColor(Color.parseColor("#000000"));
		input.setBackground(null);
		// Placed over the matching field of the login card image.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.55), (int) (activity.getTouchX() * 0.15));
		param.gravity = Gravity.TOP | Gravity.RIGHT;
		param.topMargin = (int) (activity.getTouchX() * top);
		param.rightMargin = (int) (activity.getTouchY() * 0.08);
		input.setLayoutParams(param);
		loginFrame.addView(input);
		return input;
	}

	private void buildLayout() {
		// rootLayout is null when the fragment was destroyed during the delay; nothing is built
		// then.
		if (rootLayout == null) {
			return;
		}
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		LinearLayout pointFrame = scrollView.findViewById(R.id.point_frame);
		FrameLayout loginFrame = new FrameLayout(this.getActivity());

		//login card
		Bitmap bitmap = loadImage("point_login_card.png");
		ImageView loginCard = new ImageView(this.getActivity());
		loginCard.setImageBitmap(bitmap);
		loginCard.setLayoutParams(new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
		loginFrame.addView(loginCard);

		mailInput = addInput(loginFrame, 0.1875f, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		passwordInput = addInput(loginFrame, 0.34791666f, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		//login button
		bitmap = loadImage("point_login_btn.png");
		ImageView loginButton = new ImageView(this.getActivity());
		loginButton.setImageBitmap(bitmap);
		FrameLayout.LayoutParams loginButtonParam = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
		loginButtonParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Places the button below both fields at 0.53 × getTouchX(), for example 572 pixels for
		// 1080.
		loginButtonParam.topMargin = (int) (activity.getTouchX() * 0.53);
		loginButton.setLayoutParams(loginButtonParam);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The password travels under the name_kana key the activity reads.
				Bundle bundle = new Bundle();
				// Values are read at tap time, so the latest typed text is what gets sent.
				bundle.putString("mail_address", String.valueOf(mailInput.getText()));
				bundle.putString("name_kana", String.valueOf(passwordInput.getText()));
				activity.showProgress(true);
				activity.dispatchRequest(loginRequest, null, bundle);
			}
		});
		loginFrame.addView(loginButton);

		pointFrame.addView(loginFrame);
	}
}
