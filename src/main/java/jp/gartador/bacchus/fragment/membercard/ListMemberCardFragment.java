/*
 * Builds a scrolling screen with three parts: a title image, a horizontally paged carousel of
 * member cards and an add button. The cards are taken from RootActivityImpl.memberCarData.members,
 * and the artwork is PNGs from the activity's cache directory, scaled by getAccelX and sized from
 * getTouchX. onCreate shows a progress indicator, and onCreateView inflates the layout once and
 * starts a worker thread. That thread's run waits 400 ms, then posts initViews to the main thread
 * and hides the progress indicator. The inflated view is cached until onDestroy, and refreshCars
 * rebuilds the pager from the shared card list. showNotification posts a system notification,
 * plays a sound, opens a dialog and records the push id.
 */
package jp.gartador.bacchus.fragment.membercard;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.FixedDurationScroller;
import jp.gartador.bacchus.common.method.GestureViewPager;
import jp.gartador.bacchus.model.MemberCarData;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Zutto-Ride 会員カード一覧を表示するフラグメント
 */
public class ListMemberCardFragment extends AbstractCommonFragment implements
		Runnable, PalletImageManager.ImageCallback {
	RelativeLayout contentView;
	ScrollView scrollView;

	/**
	 * Holds the notification most recently built by showNotification.
	 */
	private Notification notification;
	private NotificationManager notificationManager;
	RootActivityImpl activity;
	Resources resources;
	public GestureViewPager viewPager;
    FixedDurationScroller scroller;
    public MemberCardPagerAdapter adapter;

	/**
	 * Null until initViews points it at the same list object as
	 * RootActivityImpl.memberCarData.members, so refreshCars needs initViews to have run first.
	 */
	public ArrayList<MemberCarData.CarEntry> cars = null;
	
	/**
	 * Replaced by a new player on each showNotification call.
	 */
	private MediaPlayer mediaPlayer = null;

	@SuppressLint("InlinedApi")
	private int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		if (useWhiteIcon) {
			return R.drawable.info_icon_transfer;
		} else {
			return R.drawable.info_icon;
		}
	}

	/**
	 * Must run on the main thread after contentView is inflated and onCreate has set activity.
	 * Each of the three cached PNGs is decoded and its size is read, so every file has to decode.
	 */
	public void initViews() {

		scrollView = (ScrollView) this.contentView
				.findViewById(R.id.scrollView1);
		FrameLayout listCarLayout = (FrameLayout) scrollView.findViewById(R.id.listCar_frame);
		ImageView titleImage = (ImageView) listCarLayout.findViewById(R.id.title);
		viewPager = (GestureViewPager) listCarLayout.findViewById(R.id.viewPager);
		ImageView cardListAddBtnImage = (ImageView) listCarLayout.findViewById(R.id.btn_add_car);
		/** set time scroll change slide **/
		Field mScroller = null;
		try {
			Interpolator sInterpolator = new AccelerateInterpolator();
			// Swaps the pager's internal scroller by reflection so page changes take a fixed
			// duration; the field is androidx ViewPager's "mScroller", so renaming it there
			// makes getDeclaredField throw.
			mScroller = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Context context = viewPager.getContext();
			scroller = new FixedDurationScroller(context, sInterpolator);
			mScroller.set(viewPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {

		}
		// Passes 80 to the scroller that the reflection above installed in the pager.
		scroller.setScrollDuration(80);
		
		// Width matches the scroll view and height wraps the stacked children, so the scroll view
		// can scroll through the whole stack.
		listCarLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		String filename = activity.getCacheDirPath() + "zuttoride/member_bar.png";
        File file = new File(filename);
        Bitmap imageBac = BitmapFactory.decodeFile(file.getAbsolutePath());
		
        // The title bar is rescaled only when the factor is not 1; for example, a 400x100 image
        // with factor 1.5 is passed to scaleBitmap as 600x150.
        if (activity.getAccelX() != 1)
        {
            float _w = imageBac.getWidth() * activity.getAccelX();
            float _h = imageBac.getHeight() * activity.getAccelX();
            imageBac = CommonUtils.scaleBitmap(imageBac, _w, _h);
        }
        titleImage.setImageBitmap(imageBac);
        // getTouchX is the base length for the title width and for every pager and button size and
        // margin below, while the height follows the scaled bitmap.
        int widthTitle = (int) activity.getTouchX();
        int hegitTitle = imageBac.getHeight();
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(widthTitle, hegitTitle);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        titleImage.setLayoutParams(param);

        // datamember card
        String bg_filename = activity.getCacheDirPath() + "zuttoride/member_card_bg.png";
        File bg_file = new File(bg_filename);
        Bitmap member_card_bg = BitmapFactory.decodeFile(bg_file.getAbsolutePath());
        Bitmap member_card_bgFine;
        if (activity.getAccelX() != 1) {
            float _w = member_card_bg.getWidth() * activity.getAccelX();
            float _h = member_card_bg.getHeight() * activity.getAccelX();
            member_card_bgFine = CommonUtils.scaleBitmap(member_card_bg, _w, _h);
        }
        else
            member_card_bgFine = member_card_bg;
        
        cars = RootActivityImpl.memberCarData.members;
        adapter = new MemberCardPagerAdapter(getActivity(), cars);
        viewPager.setAdapter(adapter);
        // Keeps every card page alive, one per car; with an empty list, ViewPager raises a limit
        // below 1 to its default of 1.
        viewPager.setOffscreenPageLimit(cars.size());

        viewPager.initCenterPosition();
        viewPager.setCurrentItemInCenter(viewPager.getCurrentItem());

        // Decides which scroller owns a drag by comparing travel on each axis from the down point
        // against a 30 px threshold. For example, a drag from (100,200) to (110,250) gives moveX
        // 10 and moveY 50, so the drag is treated as vertical.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            int startX, startY;
            int delta = 30;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = (int)event.getRawX();
                        startY = (int)event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int rawX = (int)event.getRawX();
                        int rawY = (int)event.getRawY();

                        int moveX = Math.abs(rawX - startX);
                        int moveY = Math.abs(rawY - startY);

                        // For a vertical drag, the pager's parent may intercept and the scroll
                        // view's parent may not; a horizontal drag reverses this. Moves of 30 px
                        // or less, or equal on both axes, change nothing.
                        if (moveY > moveX && moveY > delta) {
                            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        } else if (moveX > moveY && moveX > delta) {
                            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger clears both requests so the next gesture starts
                        // undecided.
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false leaves the event unconsumed, so the pager's own paging still
                // handles the swipe.
                return false;
            }
        });

        // The pager height is the card background height plus 7% of getTouchX; for example, 500 +
        // 1080*0.07 = 575.6, truncated to 575. The top margin is 13%, giving 140.
        double pagerHeight = member_card_bgFine.getHeight() + activity.getTouchX()*0.07;
        FrameLayout.LayoutParams paramCard = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)pagerHeight);
        double margintTopCard =  activity.getTouchX()*0.13;
        paramCard.topMargin = (int)margintTopCard;
        viewPager.setLayoutParams(paramCard);

        // set addmember
       
        String addbtn_membercar_filename = activity.getCacheDirPath() + "zuttoride/member_card_addbtn.png";
        File addbtn_membercar_file = new File(addbtn_membercar_filename);
        Bitmap addbtn_membercar_image = BitmapFactory.decodeFile(addbtn_membercar_file.getAbsolutePath());
        Bitmap addbtn_membercar_imageFine;
        if (activity.getAccelX() != 1)
        {
            float _w = addbtn_membercar_image.getWidth() * activity.getAccelX();
            float _h = addbtn_membercar_image.getHeight() * activity.getAccelX();

            addbtn_membercar_imageFine = CommonUtils.scaleBitmap(addbtn_membercar_image, _w, _h);
        }
        else
        {
            addbtn_membercar_imageFine = addbtn_membercar_image;
        }
        cardListAddBtnImage.setImageBitmap(addbtn_membercar_imageFine);

        FrameLayout.LayoutParams paramAddBtn = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramAddBtn.gravity = Gravity.CENTER_HORIZONTAL;
        // All children share the FrameLayout, so this margin alone places the button below the
        // pager; with getTouchX at 1080 the top margin is 1533 and the bottom margin is 54.
        double topMarginAddBtn = activity.getTouchX()*1.42;
        paramAddBtn.topMargin = (int)topMarginAddBtn;
        double bottomMarginAddBtn = activity.getTouchX()*0.05;
        paramAddBtn.bottomMargin = (int)bottomMarginAddBtn;
        cardListAddBtnImage.setLayoutParams(paramAddBtn);

        cardListAddBtnImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // ICON_MENU is false here, while refreshCars sends the same event with true when
                // no cars remain.
                args.putBoolean("ICON_MENU", false);
                activity.logEvent(tag,
                        "move_zuttoride_member_login", args);
            }
        });
	}

	/**
	 * The notification, sound, dialog and SessionPrefs flag all happen in one call, in that order,
	 * and the dialog shows even while the app is in the foreground.
	 */
	public void showNotification(int notificationID) {

		String notice = resources.getString(R.string.dialog_notification_title);
		String button = resources.getString(R.string.dialog_button_close);
		String message = resources.getString(R.string.notification_zuttoride);
		String sender = resources.getString(R.string.app_name)
				+ resources.getString(R.string.from);
		String ticker = sender + resources.getString(R.string.dialog_notification_title);

		// PendingIntent作成
		Intent intent = new Intent(getActivity(), RootActivityImpl.class);
		// The flags bring RootActivityImpl to the front and clear activities above it, and the
		// title, button and message extras carry the dialog text.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setType("notification");
		intent.putExtra("title", notice);
		intent.putExtra("button", button);
		intent.putExtra("message", message);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
		// replaces its extras with the latest ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(),
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 通知作成
		Notification.Builder builder = new Notification.Builder(getActivity());
		this.notification = builder.setContentIntent(pendingIntent)
				.setSmallIcon(this.getNotificationIcon()).setTicker(ticker)
				.setContentTitle(sender).setContentText(message)
				.setWhen(System.currentTimeMillis()).setOngoing(false)
				.setAutoCancel(true).build();
		// The pattern alternates wait and vibrate times: 0 ms delay, 100 ms on, 300 ms off, then
		// 1000 ms on.
		this.notification.vibrate = new long[] { 0, 100, 300, 1000 };
		this.notification.defaults |= Notification.DEFAULT_LIGHTS;

		// MediaPlayer.create returns an already prepared player, so start can follow at once.
		this.mediaPlayer = MediaPlayer.create(getActivity(), R.raw.push_sound);
		if (!this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.start();
		}

		notificationManager = (NotificationManager) this.activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is always R.string.app_name, so a new notification replaces the earlier one
		// instead of stacking.
		notificationManager.notify(R.string.app_name, this.notification);

		activity.showAlertDialog(notice, message, button);
		SessionPrefs.getInstance(this.getContext()).setOnPush(notificationID, true);
	}

	@Override
	public void onImageReady(Bitmap image, String url) {
	}

	/**
	 * A non-empty list gets a fresh adapter over the same list, then the pager is re-centred on
	 * its current item. An empty list instead logs the login event and resets the shared member
	 * data.
	 */
	public void refreshCars() {
		if (cars.size() != 0) {
			adapter = new MemberCardPagerAdapter(getActivity(), cars);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItemInCenter(viewPager.getCurrentItem());
		} else {
			Bundle args = new Bundle();
			args.putBoolean("ICON_MENU", true);
			activity.logEvent(tag,
                    "move_zuttoride_member_login", args);
            RootActivityImpl.memberCarData.reset();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Used as the log tag and passed to logEvent.
		tag = "ListMemberCardFragment";
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		// Stays visible until the task that run posts hides it.
		activity.showProgress(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A reused view must first leave its old parent, because a view with a parent cannot be
		// added to the new container. The delayed init is not restarted.
		if (contentView != null) {
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null) {
				parent.removeView(contentView);
			}

			return contentView;
		}

		// Inflation and the delayed init happen whenever there is no cached view, including after
		// a state restore.
		if (contentView == null) {
			contentView = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_list_member_car, null);
			// Light grey background, 238 on each channel.
			contentView.setBackgroundColor(Color.rgb(238, 238, 238));// 0xee

			// Defers initViews by about 400 ms through run instead of building the views inline.
			new Thread(this).start();

		}

		return contentView;
	}

	@Override
	public void onDestroy() {

		// Dropping the cached view makes the next onCreateView inflate anew and schedule initViews
		// again.
		if (contentView != null) {
			contentView.removeAllViews();
			contentView = null;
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
		Log.d(tag, "onResume");

		if (activity != null) {
			activity.clearBackFlag();
			// Sets the activity's retry counter to 2 each time this screen resumes.
			activity.retryCount = 2;

			if (activity.bottomMenuFragment != null) {
				// A non-negative leftNavigation or rightNavigation fills that side of the bottom
				// menu with the given icon and action, at slot 0 for left and 1 for right;
				// otherwise fixed values are used.
				if (leftNavigation >= 0) {
					activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
					activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
				} else {
					/** bottom menu **/
					activity.bottomMenuFragment.setLeftIcon(1);
					activity.bottomMenuFragment.setLeftAction(6);
				}

				if (rightNavigation >= 0) {
					activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
					activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
				} else {
					activity.bottomMenuFragment.setRightIcon(2);
					activity.bottomMenuFragment.setRightAction(2);
				}
			}

			if (activity.footerFragment != null) {
				// Hides the footer while this screen is shown.
				activity.setFooterFragmentVisible(false);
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
			Thread.sleep(400);

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (contentView != null) {
						initViews();
					}
					activity.showProgress(false);
					if (activity != null && activity.bottomMenuFragment != null) {
						activity.setHeaderVisible(true);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
