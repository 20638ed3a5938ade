package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.FavoriteLayout;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Screen where the member types two short values, one up to 6 and one up to 7 characters, over a
 * background image and then submits them through the "member_regist" message. It also keeps two id
 * lists for favorites that have been toggled but not yet stored.
 */
public class MemberAttributeFragment extends AbstractCommonFragment implements TextWatcher, Runnable,  FavoriteLayout.FavoriteListener{
	RelativeLayout rootLayout;
	EditText inputBirthday;
	ImageButton closeButton;
	RootActivityImpl rootActivity;
	TextView hobbyText ;
	TextView categoryText;
	TextView genderText ;
	TextView ageText;
	int displayHeight;
	private boolean registering;
	ArrayList<Integer> registeredIds , pendingIds;
	EditText cardNumber1Field ;
	EditText firstEditText;
	Resources resources;



	/**
	 * Each text view that exists must be non-empty for the form to count as complete. Views that
	 * are null are skipped, and the card number field is never checked.
	 */
	private  boolean isFormComplete(){

		if(cardNumber1Field!=null){
			SpannableStringBuilder nameStr = (SpannableStringBuilder) cardNumber1Field.getText();
			String name = nameStr.toString();

		}
		if(genderText!=null){
			if(genderText==null||genderText.getText().toString().equals("")){
				return false;
			}
		}

		if(ageText!=null){
			if(ageText==null||ageText.getText().toString().equals("")){
				return false;
			}
		}


		if(categoryText!=null){

			if(categoryText==null||categoryText.getText().toString().equals("")){
				return false;
			}
		}


		if(hobbyText!=null){

			if(hobbyText==null||hobbyText.getText().toString().equals("")){
				return false;
			}
		}


		return true;
	}


	public void buildInstallScreen(){
		FrameLayout rl;

		try{
			rootActivity = (RootActivityImpl)getActivity();
			resources=getActivity().getResources();
			ScrollView sv = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
			FrameLayout bv = (FrameLayout)sv.findViewById(R.id.member_frame);


			Bitmap temp;
			String selectedInstallPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getImagePath();
			String bkFile = selectedInstallPath+"install/install.png";


			File file = new File(bkFile );
			Bitmap orig = BitmapFactory.decodeFile(file.getAbsolutePath());
			temp = orig;
			// When displayHeight is 2 the attribute background replaces the install image. Only
			// the image chosen here is scaled and shown.
			if(displayHeight==2){
				bkFile = selectedInstallPath+"install/install_attribute_1.png";
				file = new File(bkFile );
				temp = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
			// The ratio scales the background to the width returned by getTouchX(). For example,
			// 540 over a 1080-pixel image gives 0.5, which halves both sides. The same ratio is
			// applied later to the button image so the two stay in proportion.
			float ratio = rootActivity.getTouchX()/temp.getWidth();
			if(ratio!=1.0f){
				temp = CommonUtils.scaleBitmap(temp, (float)temp.getWidth()*ratio, (float)temp.getHeight()*ratio);
			}

			// ratio2 turns design-pixel constants such as 538 and 86 into on-screen sizes. It
			// combines the device scaling ratio with the background ratio computed above.
			float ratio2 = CommonUtils.getScalingRatio(getActivity()) * ratio;








			Context c = getActivity();
			rl = bv;
			ImageView iv= new ImageView(c);
			iv.setImageBitmap(temp);
			rl.addView(iv);




			// Vertical offsets below are fractions of the scaled background height. For example,
			// with a 1000-pixel height, 0.5 puts the first field at 500 and 0.0857 gives it a
			// height of 85.
			int bitmapHeight = temp.getHeight();

			String defaultStr = resources.getString(R.string.member_transfer_placeholder);

			int maxLength = 6;
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			firstEditText = (EditText) rl.findViewById(R.id.member_move_text);
			firstEditText.setFilters(filterArray);
			firstEditText.setVisibility(View.VISIBLE);
			if(Integer.valueOf(Build.VERSION.SDK_INT)<16) {
				firstEditText.setBackgroundDrawable(null);
			}else {
				firstEditText.setBackground(null);
			}

			firstEditText.bringToFront();

			firstEditText.setInputType(InputType.TYPE_CLASS_TEXT);

			// Text size comes from getAccelX() divided by touchStartY. The same formula is used
			// with 13 for the hint state and 35 once text has been entered.
			firstEditText.setTextSize( (int)(rootActivity.getAccelX()*13.f)/rootActivity.touchStartY);

			firstEditText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			firstEditText.setHint(defaultStr);
			firstEditText.setEllipsize(TruncateAt.END);
			firstEditText.setSingleLine();
			firstEditText.setHintTextColor(Color.rgb(187, 187, 187));

			firstEditText.setEnabled(true);
			firstEditText.setMaxLines(1);


			Typeface font = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Allerta-Regular.ttf");
			firstEditText.setTypeface(font);

			firstEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {
						    /* 入力前に呼び出されます */
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
						    /* 入力時に呼び出されます */
				}

				@Override
				public void afterTextChanged(Editable s) {
					FrameLayout.LayoutParams layoutParams ;
				   /* 入力後に呼び出されます */

					SpannableStringBuilder nameStr = (SpannableStringBuilder) firstEditText.getText();
					String name = nameStr.toString();
					// While the field holds text it grows to wrap the larger font and sits
					// slightly higher, at 0.485 of the height. When it is empty it returns to the
					// fixed height at 0.5.
					if(name!=null&&!name.equals("")){
						firstEditText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
						firstEditText.setTextSize( (int)(rootActivity.getAccelX()*35f)/rootActivity.touchStartY);
						layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
						layoutParams.topMargin = (int)((double)bitmapHeight*0.485);




					}else{
						firstEditText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						firstEditText.setTextSize((int)(rootActivity.getAccelX()*13.f)/rootActivity.touchStartY);
						layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), (int)((double)bitmapHeight*0.0857));
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
						layoutParams.topMargin = (int)((double)bitmapHeight*0.5);

					}
					firstEditText.setLayoutParams(layoutParams);
				}
			});

			// These are the starting layout values, and they match the empty-text branch of the
			// watcher above.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), (int)((double)bitmapHeight*0.0857));
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams.topMargin = (int)((double)bitmapHeight*0.5);
			firstEditText.setLayoutParams(layoutParams);


			maxLength = 7;
			filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(maxLength);


			inputBirthday = new EditText(getActivity());
			inputBirthday.setFilters(filterArray);
			inputBirthday.setBackground(null);

			inputBirthday.setTextSize( (int)(rootActivity.getAccelX()*13.f/rootActivity.touchStartY));

			inputBirthday.setInputType(InputType.TYPE_CLASS_TEXT);
			inputBirthday.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			inputBirthday.setHint(defaultStr);
			inputBirthday.setEllipsize(TruncateAt.END);
			inputBirthday.setSingleLine();
			// This filter replaces the 7-character filter set just above, so the limit stays at 7.
			InputFilter[] filters = { new InputFilter.LengthFilter(7) };
			inputBirthday.setFilters(filters);
			inputBirthday.setHintTextColor(Color.rgb(187, 187, 187));
			// This fragment is also registered as a text watcher, but its own afterTextChanged
			// does nothing.
			inputBirthday.addTextChangedListener(this);

			inputBirthday.setMaxLines(1);


			Typeface font2 = Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf");
			inputBirthday.setTypeface(font2);



			inputBirthday.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {
						    /* 入力前に呼び出されます */
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
						    /* 入力時に呼び出されます */
				}

				@Override
				public void afterTextChanged(Editable s) {
					   /* 入力後に呼び出されます */
					FrameLayout.LayoutParams layoutParams ;
					SpannableStringBuilder nameStr = (SpannableStringBuilder) inputBirthday.getText();
					String name = nameStr.toString();
					// Unlike the first field, this one keeps its gravity and a top margin of 0.72
					// in both states. Its starting margin below is 0.73 with a height of 86 times
					// ratio2, so the first edit moves it slightly.
					if(name!=null&&!name.equals("")){
						inputBirthday.setTextSize( (int)(rootActivity.getAccelX()*35f)/rootActivity.touchStartY);
						layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), ViewGroup.LayoutParams.WRAP_CONTENT);

					}else{
						inputBirthday.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						inputBirthday.setTextSize((int)(rootActivity.getAccelX()*13.f)/rootActivity.touchStartY);
						layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), (int)((double)bitmapHeight*0.0857));


					}
					layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					layoutParams.topMargin = (int)((double)bitmapHeight*0.72);
					inputBirthday.setLayoutParams(layoutParams);
				}
			});

			layoutParams = new FrameLayout.LayoutParams((int)(538.f*ratio2), (int)(86.f*ratio2));
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams.topMargin = (int)((double)bitmapHeight*0.73);
			inputBirthday.setLayoutParams(layoutParams);

			rl.addView(inputBirthday);



			Context c2 = getActivity();
			c = c2;
			closeButton = new ImageButton(c);
			closeButton.setScaleType(ScaleType.CENTER_CROP);


			Bitmap bmp;

			String file0 ;
			String selectedPath = "";
			if(displayHeight==2){
				selectedPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getButtonImagePath();

				file0 = selectedPath+"install/btn_next.png";
				file = new File(file0);
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			}else{
				selectedPath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getButtonImagePath();

				file0 = selectedPath+"install/install_start.png";
				file = new File(file0);
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			}



			if(ratio!=1.0f){
				bmp = CommonUtils.scaleBitmap(bmp, (float)bmp.getWidth()*ratio, (float)bmp.getHeight()*ratio);
			}
			closeButton.setImageBitmap(bmp);
			//paddingを無くす
			if(Integer.valueOf(Build.VERSION.SDK_INT)<16) {
				closeButton.setBackgroundDrawable(null);
			}else {
				closeButton.setBackground(null);
			}
			// The button is anchored to the lower left, lifted 38 design pixels above the bottom
			// after scaling.
			layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			layoutParams.leftMargin = 0;
			layoutParams.bottomMargin  = (int)(38.f*ratio2);
			closeButton.setLayoutParams(layoutParams);

			rl.addView(closeButton);

			closeButton.setOnClickListener(new OnClickListener (){
				@Override
				public void onClick(View v) {

					Bundle bundle = new Bundle();


					// The button is made unclickable before the message is posted. That and the
					// registering flag together block repeated taps.
					closeButton.setClickable(false);



					SpannableStringBuilder nameStr = (SpannableStringBuilder) firstEditText.getText();
					String name = nameStr.toString();

					// Empty input is replaced by a single space so the bundle never carries an
					// empty string for TRANSFER.
					if(name==null||name.equals("")){
						name=" ";
					}

					bundle.putString("TRANSFER", name);

					nameStr = (SpannableStringBuilder) inputBirthday.getText();
					name = nameStr.toString();

					// An empty second field is sent as "-" instead.
					if(name==null||name.equals("")){
						name = "-";
					}

					bundle.putString("INVITE", name);


					// When displayHeight is 2 the button sends on every tap. Otherwise the
					// registering flag allows a single "member_regist" message for the lifetime of
					// this fragment.
					if(displayHeight==2){
						bundle.putBoolean("ATTR_SET", true);
					}else{
						if(registering){
							return;
						}
						registering = true;
						bundle.putBoolean("ATTR_SET", false);
					}
					postMessageWithData(tag, "member_regist", bundle);

				}
			});

		}catch (Exception e) {
		   /* 例外処理 */
		}
	}



	@Override
	public void onFavoriteChanged(Bundle data){
		boolean bFavorite = data.getBoolean("FAVORITE_REGIST");
		int regid = data.getInt("FAVORITE_ID");
		int index;
		if(bFavorite){
			// Turning a favorite back on cancels any earlier pending removal of the same id before
			// anything else is checked.
			if(pendingIds.contains(regid)){
				index = pendingIds.indexOf(regid);
				pendingIds.remove(index);
			}
			// Ids already in the manager's favorites are not queued again for registration.
			// Because this returns early, the removal above from pendingIds still takes effect.
			if(RootActivityImpl.managerBz.getFavoriteIds()!=null&&RootActivityImpl.managerBz.getFavoriteIds().size()!=0&&
					RootActivityImpl.managerBz.getFavoriteIds().contains(regid)){
				return;
			}
			// The id is added only when it is not already present, so registeredIds never holds
			// duplicates. An empty list takes the add branch directly.
			if((registeredIds.size()!=0&&!registeredIds.contains(regid))||registeredIds.size()==0){
				registeredIds.add(regid);
			}
		}else{
			// Removals are tracked only when the manager already holds favorites. With a null or
			// empty list, switching a favorite off changes neither list.
			if(RootActivityImpl.managerBz.getFavoriteIds()!=null&&RootActivityImpl.managerBz.getFavoriteIds().size()!=0){
				// Only ids that were stored before go into pendingIds, at most once each. A
				// favorite that was never stored is simply dropped from registeredIds below.
				if(RootActivityImpl.managerBz.getFavoriteIds().contains(regid)&&
						((pendingIds.size()!=0&&!pendingIds.contains(regid))||pendingIds.size()==0)){
					pendingIds.add(regid);
				}
				if(registeredIds.contains(regid)){
					index = registeredIds.indexOf(regid);
					registeredIds.remove(index);
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

}
