/*
 * Shows a grid of seven shop images read from files under the common path from SessionPrefs, with
 * a title image chosen by choiceId. onCreate reads CHOICE_ID from the arguments and marks the
 * activity busy. onCreateView inflates the layout once and starts a thread on this Runnable, which
 * waits 400 ms and then posts setupViews and the busy-state reset to the main thread. Each grid
 * button is tagged "1" to "7" by position. On click it plays an animation, and when that ends the
 * listener looks up the matching activity field and passes it to listener.logEvent.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

// 画像一覧画面のFragment
public class ChoiceFragment  extends AbstractCommonFragment implements Runnable{
	/**
	 * Inflated once and reused by onCreateView; onDestroy nulls it, and the task posted by run
	 * checks it before calling setupViews.
	 */
	RelativeLayout				rootLayout;
	/**
	 * Assigned only in onCreate on a fresh start (no saved state); otherwise it stays null, and
	 * onResume then skips all of its work.
	 */
	RootActivityImpl			activity;
	Resources resources;
	
	/**
	 * Filled by setupViews and read directly by ChoiceAdapter; the adapter's item count is this
	 * list's size.
	 */
	private List<String> imagePaths = new ArrayList<String>();
	/**
	 * Taken from the CHOICE_ID argument; 1 selects the access title and branchClickListener, and
	 * any other value selects the event title and webClickListener.
	 */
	int choiceId=0;

	/**
	 * Touches views, so it must run on the main thread; it is only reached through the Runnable
	 * that run posts to the main looper.
	 */
	private void setupViews(){

		File file;
		
		if(choiceId==1){
			file = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/choose_access_title.png");
		}else{
			file = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/choose_event_title.png");
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		// Scales only when the factor differs from 1.0; for example, a factor of 1.5 turns a
		// 200x100 title into 300x150.
		if(activity.getAccelX()!=1.0f){
			bitmap = CommonUtils.scaleBitmap(bitmap,activity.getAccelX()*bitmap.getWidth(),activity.getAccelX()*bitmap.getHeight());
		}
		
		ImageView imageView1;
		imageView1 = (ImageView)rootLayout.findViewById(R.id.imageView1);
		imageView1.setImageBitmap(bitmap);
		imageView1.setVisibility(View.VISIBLE);
		
		
		file = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/choose_store_txt.png");
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if(activity.getAccelX()!=1.0f){
			bitmap = CommonUtils.scaleBitmap(bitmap,activity.getAccelX()*bitmap.getWidth(),activity.getAccelX()*bitmap.getHeight());
		}
		
		ImageView imageView2;
		imageView2 = (ImageView)rootLayout.findViewById(R.id.imageView2);
		imageView2.setImageBitmap(bitmap);
		
		GridView gridView;
		gridView = (GridView)rootLayout.findViewById(R.id.gridView1);
		// setBackground exists only from API 16 (JELLY_BEAN), so older devices use
		// setBackgroundDrawable.
		if( (Integer)android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			gridView.setBackground(null);
		}else{
			gridView.setBackgroundDrawable(null);
		}

		// The order matters: position i shows choose_shop_0(i+1), which lines up with the button
		// tag "i+1" that getView sets.
		imagePaths.add(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/choose_shop_01.png");
		imagePaths.add(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/choose_shop_02.png");
		imagePaths.add(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/choose_shop_03.png");
		imagePaths.add(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/choose_shop_04.png");
		imagePaths.add(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/choose_shop_05.png");
		imagePaths.add(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/choose_shop_06.png");
		imagePaths.add(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/choose_shop_07.png");
		// The adapter ignores its extra constructor arguments and reads imagePaths from the
		// enclosing fragment.
		gridView.setAdapter(new ChoiceAdapter(this.getActivity(), R.layout.grid_layout, imagePaths));

		// A weight of 1.0 with MATCH_PARENT lets the grid take the remaining space inside its
		// LinearLayout parent.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT,
			1.0f);
		gridView.setLayoutParams(layoutParams);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Passed as the first argument to listener.logEvent by both click listeners.
		tag = "GridFragment";
		
		// On restore none of this runs, so activity, resources and choiceId keep their defaults,
		// and no progress is shown.
		if (savedInstanceState == null) {
			
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			activity.busyFlag = true;
			activity.showProgress(true);
			Bundle arguments = this.getArguments();
			// A missing CHOICE_ID key yields Bundle's default of 0, which selects event mode.
			this.choiceId = arguments.getInt("CHOICE_ID");

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Reusing the view keeps the built grid; it must be detached first because a view can have
		// only one parent.
		if(this.rootLayout != null){
			// すでに作成済みの場合は親から切り離して返却する
			ViewGroup parent = (ViewGroup)this.rootLayout.getParent();
			if(parent != null){
				parent.removeView(this.rootLayout);
			}
			return this.rootLayout;
		}
		
		// The worker thread starts only when a new layout is inflated, so setupViews runs once per
		// inflated layout.
		if (savedInstanceState == null) {

			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_choice,null);
			rootLayout.setBackgroundColor(Color.rgb(231,231,231));

			// 非同期処理実行領域
			Thread th = new Thread(this);
			th.start();
		}
		return this.rootLayout;
	}

	@Override
	public void onDestroy() {
		// Nulling rootLayout here makes a still-pending posted task skip setupViews.
		if(rootLayout!=null){
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}
	@Override
	public void onResume() {
		
		super.onResume();
		if(activity != null){

			activity.clearBackFlag();
			// リトライカウントをセットする
			activity.retryCount = 3;

			// 下部メニューを初期状態に戻す
			if (activity.bottomMenuFragment != null){

				// A non-negative leftNavigation or rightNavigation from the base class picks a
				// side icon and action by that index; otherwise fixed defaults 0 (left) and 2
				// (right) are used.
				if(leftNavigation >= 0){
					activity.bottomMenuFragment.setSideIcon(leftNavigation,0);
					activity.bottomMenuFragment.setSideAction(leftNavigation,0);
				}else{
					activity.bottomMenuFragment.setLeftIcon(0);
					activity.bottomMenuFragment.setLeftAction(0);
				}
				if(rightNavigation >= 0){
					activity.bottomMenuFragment.setSideIcon(rightNavigation,1);
					activity.bottomMenuFragment.setSideAction(rightNavigation,1);
				}else{
					activity.bottomMenuFragment.setRightIcon(2);
					activity.bottomMenuFragment.setRightAction(2);
				}
			}
			// Runs only when a footer exists: all footer items are selected and the footer is
			// shown.
			if (activity.footerFragment != null){
				activity.footerFragment.selectAll();
				activity.setFooterFragmentVisible(true);
			}
		}
	}

	@Override
	public void run(){

		try {
			// The delay runs on the worker thread; any exception, including an interrupt, is
			// swallowed by the catch, and then nothing is posted.
			Thread.sleep(400);
			// The UI work goes to the main looper because views and the progress indicator may
			// only be changed on the UI thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable(){
				@Override
				public void run() {
					// A null rootLayout means onDestroy has already run, so there are no views to
					// fill, but the busy state is still cleared.
					if(rootLayout != null){
						setupViews();
					}
					// 応答待ち状態を解除する
					activity.busyFlag = false;
					activity.showProgress(false);

					if(activity != null){
						if (activity.bottomMenuFragment != null) {
							activity.setHeaderVisible(true);
						}
					}
				}
			});
		}catch(Exception e){
			;;
		}
	}

	/**
	 * Items are identified only by position; getItem and getItemId return fixed values, and
	 * getView reads imagePaths and choiceId from the fragment.
	 */
	class ChoiceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
 
        public ChoiceAdapter(Context context, int textViewResourceId,
                List<String> objects) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
 
        @Override
        public int getCount() {
            return imagePaths.size();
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
            ItemHolder holder;
    		try {
            		String imagePath = imagePaths.get(position);
 
            // A recycled view already holds its button and listener, so only the image and tag
            // below are refreshed.
            if (convertView != null) {
            	// 既にViewが構築済みの場合はholderを取得
            	holder = (ItemHolder) convertView.getTag();
            }else {
            	// Margins scale by the product of both factors; for example, 1.5 × 1.2 = 1.8 gives
            	// top and bottom margins of 18 px and a side margin of 9 px.
            	float scale = activity.getAccelX() * activity.getAccelY();
            
                // Inflate
                convertView = inflater.inflate(R.layout.timeline_layout, null);
                holder = new ItemHolder();
                holder.frame = (FrameLayout) convertView
                        .findViewById(R.id.timeline_detail_frame);

                // The button is built in code and appended to the inflated root, which must
                // therefore be a ViewGroup; its listener is fixed once per created view by
                // choiceId.
                holder.button = new ImageButton(getActivity());
                if(choiceId==1){
                    holder.button.setOnClickListener(branchClickListener);
                }else{
                    holder.button.setOnClickListener(webClickListener);
                }

        		if((Integer)android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
        			holder.button.setBackgroundDrawable(null);
        		}else{
        			holder.button.setBackground(null);
        		}

        		holder.button.setScaleType(ImageView.ScaleType.FIT_XY);			// imageviewに指定したサイズで強制的に引き延ばす
           		// The width is 45% of getTouchX and the height is 0.76 of the width; for example,
           		// 1080 gives 486 by 369 pixels after the int casts.
           		double buttonWidth = ChoiceFragment.this.activity.getTouchX()* 0.45;
        		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)buttonWidth,(int)(buttonWidth*0.76));
                params.gravity =  Gravity.CENTER;
                params.topMargin = params.bottomMargin = (int) (10 * scale);
                // Even positions get a left margin and odd positions get a right margin, both 5
                // scaled pixels.
                if( (position%2) == 0){
                	params.leftMargin  = (int) (5 * scale);
                }else{
                	params.rightMargin = (int) (5 * scale);
                }
                holder.button.setLayoutParams(params);
                ((ViewGroup) convertView).addView(holder.button);
                // Storing the holder lets recycled views skip inflation and lookups.
                convertView.setTag(holder);	// holderをViewに記憶
            }

            // ここからViewの実際の設定
    		Bitmap bitmap = null;
    		File file;
    		file = new File(imagePath);
    		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
    		
    		// When decodeFile cannot read the file, bitmap is null and the drawable has no image.
    		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
    		if((Integer)android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
    			holder.button.setBackgroundDrawable(bd);
    		}else{
    			holder.button.setBackground(bd);
    		}
    		// Both branches set the same tag, position + 1 as a string, which the listeners
    		// compare against "1" to "7"; positions above 6 keep whatever tag the recycled button
    		// had.
    		switch(position){
    		case 0:
        		if(choiceId==1){
            		holder.button.setTag("1");
        		}else{
            		holder.button.setTag("1");
        		}
    			break;
    		case 1:
        		if(choiceId==1){
            		holder.button.setTag("2");
        		}else{
            		holder.button.setTag("2");
        		}
    			break;
    		case 2:
        		if(choiceId==1){
            		holder.button.setTag("3");
        		}else{
            		holder.button.setTag("3");
        		}
    			break;
    		case 3:
        		if(choiceId==1){
            		holder.button.setTag("4");
        		}else{
            		holder.button.setTag("4");
        		}
    			break;
    		case 4:
        		if(choiceId==1){
            		holder.button.setTag("5");
        		}else{
            		holder.button.setTag("5");
        		}
    			break;
    		case 5:
        		if(choiceId==1){
            		holder.button.setTag("6");
        		}else{
            		holder.button.setTag("6");
        		}
    			break;
    		case 6:
        		if(choiceId==1){
            		holder.button.setTag("7");
        		}else{
            		holder.button.setTag("7");
        		}
    			break;
    		}
    	} catch (Exception e) {
    		;;
    				}
     
            return convertView;
        }
	}

    /**
     * Stored as the cell view's tag; the button is the one added in code.
     */
    class ItemHolder {									// GridView 1セル
        FrameLayout frame;
        ImageButton button;
    }

	/**
	 * The tapped button animates first, and the logging is deferred until the animation ends.
	 */
	private View.OnClickListener webClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// アニメーションの準備
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
			animation.setAnimationListener(new Animation.AnimationListener() {@Override
			public void onAnimationEnd(Animation animation) {

				// Each tag maps to one of the activity's eventChoiceUrl fields; an unknown tag
				// leaves url null, and nothing is logged.
				String url = null;
				 if(view.getTag().equals("1")){
					url = activity.eventChoiceUrl1;
				}else if(view.getTag().equals("2")){
					url = activity.eventChoiceUrl2;
				}else if(view.getTag().equals("3")){
					url = activity.eventChoiceUrl3;
				}else if(view.getTag().equals("4")){
					url = activity.eventChoiceUrl4;
				}else if(view.getTag().equals("5")){
					url = activity.eventChoiceUrl5;
				}else if(view.getTag().equals("6")){
					url = activity.eventChoiceUrl6;
				}else if(view.getTag().equals("7")){
					url = activity.eventChoiceUrl7;
				}

				// Null or empty URLs are skipped; otherwise ACCESS "1" and MOVE_URL are sent with
				// the action "move_web".
				if(url != null && url.length() != 0) {
					Bundle params = new Bundle();
					params.putString("ACCESS", "1");
					params.putString("MOVE_URL", url);
					listener.logEvent(tag, "move_web", params);
				}
			}@Override
			public void onAnimationRepeat(Animation animation) {}@Override
			public void onAnimationStart(Animation animation) {
			}});
			view.startAnimation(animation);
		}
	};
	private View.OnClickListener branchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// アニメーションの準備
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
			animation.setAnimationListener(new Animation.AnimationListener() {@Override
			public void onAnimationEnd(Animation animation) {
								// The same tag mapping as the web listener, but it reads
								// accessChoiceInfoId fields and also records the image number.
								Bundle bundle = new Bundle();
                String url = null;
                int accessImageNumber;
				if(view.getTag().equals("1")){
										accessImageNumber = 1;
					url = activity.accessChoiceInfoId1;
				}else if(view.getTag().equals("2")){
										accessImageNumber = 2;
					url = activity.accessChoiceInfoId2;
				}else if(view.getTag().equals("3")){
										accessImageNumber = 3;
					url = activity.accessChoiceInfoId3;
				}else if(view.getTag().equals("4")){
										accessImageNumber = 4;
					url = activity.accessChoiceInfoId4;
				}else if(view.getTag().equals("5")){
										accessImageNumber = 5;
					url = activity.accessChoiceInfoId5;
				}else if(view.getTag().equals("6")){
										accessImageNumber = 6;
					url = activity.accessChoiceInfoId6;
				}else if(view.getTag().equals("7")){
										accessImageNumber = 7;
					url = activity.accessChoiceInfoId7;
				}else{
                                        // 0 marks an unknown tag, which keeps ACCESS_IMG out of
                                        // the bundle.
                                        accessImageNumber = 0;
				}

                //アクセス画像情報登録
				if(accessImageNumber != 0){
					bundle.putInt("ACCESS_IMG", accessImageNumber);
				}

				if(url != null && url.length() != 0) {
					// The id must be decimal text; for example, "12" yields INFO_ID 12, while
					// non-numeric text makes Integer.valueOf throw NumberFormatException.
					bundle.putInt("INFO_ID", Integer.valueOf(url));
					// Logging happens only when an id exists, so a bundle holding only ACCESS_IMG
					// is never sent.
					listener.logEvent(tag, "move_access_branch",bundle);
				}
			}@Override
			public void onAnimationRepeat(Animation animation) {}@Override
			public void onAnimationStart(Animation animation) {
			}});
			view.startAnimation(animation);
		}
	};
}
