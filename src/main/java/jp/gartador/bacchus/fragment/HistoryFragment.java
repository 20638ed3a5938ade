/*
 * Shows a monthly visit-history calendar: a 6×7 grid of day cells, markers for reservations and
 * timeline entries, a selection highlight, and a label for the next upcoming reservation.
 * onCreateView inflates the layout and starts this fragment as a background Runnable; run() waits,
 * then on the main thread calls initViews, updateCalendar and updateMarkers in that order, because
 * the later two need the views the first one builds. All methods share the displayed month in
 * calendar, the dayCells list and the selected and today cell coordinates. Taps on the grid call
 * selectDay, which looks up the matching reservation and timeline IDs in RootActivityImpl's static
 * lists. The buttons pass those IDs on through listener.logEvent.
 */
package jp.gartador.bacchus.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;


import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ReserveInfo;
import jp.gartador.bacchus.model.TimelineList;
import jp.gartador.bacchus.storage.SessionPrefs;

public class HistoryFragment extends AbstractCommonFragment implements Runnable {

	RootActivityImpl rootActivity;
	RelativeLayout rootLayout;
	ImageView backgroundView;
	/**
	 * Holds the month being displayed; updateCalendar pins it to day 1, so later month steps
	 * cannot overflow into another month.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * Exactly 42 cells once initViews has run, indexed as column + row * 7; onDestroy sets it to
	 * null and run() recreates it.
	 */
	ArrayList<TextView> dayCells = new ArrayList<>();

	TextView monthTitle;
	ImageView todayMarker;
	ImageView selectionMarker;
	/**
	 * Selected cell coordinates in the grid; -1 in both means nothing is selected.
	 */
	int selectedColumn = -1;
	int selectedRow = -1;
	/**
	 * Position of today's cell, or -1 when today is not in the displayed month; updateCalendar
	 * resets and sets these.
	 */
	int todayRow = -1;
	int todayColumn = -1;
	/**
	 * IDs found by selectDay for the selected date; -1 means no match, and both are reset before
	 * every lookup.
	 */
	int reserveId = -1;
	int timelineId = -1;
	Resources resources;

	TextView dateText;
	TextView timeText;
	TextView noteText;

	ImageView reserveLabel;

	/**
	 * Same product of getAccelY() and getAccelX() that initViews and the touch handler compute
	 * locally as layoutScale; addMarker and updateMarkers use it for vertical marker offsets.
	 */
	float scale;

	private String title = "来店履歴";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.tag = "HistoryFragment";
		this.rootActivity = (RootActivityImpl) this.getActivity();
		resources = getActivity().getResources();

		// Needs rootActivity, so it must come after the cast above; onCreate runs before
		// onCreateView, so scale is ready before any marker is placed.
		scale = rootActivity.getAccelY() * rootActivity.getAccelX();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// When the view is recreated while the fragment still holds its layout, it is detached
		// from its old parent and reused; only the selection marker, calendar, markers and label
		// are refreshed once they have been built, without building the views again.
		if (this.rootLayout != null) {
			// A view can have only one parent, so the retained layout has to be removed from its
			// old container before it is returned again.
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}

			// selectionMarker is only non-null after initViews has run on the main thread; before
			// that there is nothing to refresh.
			if (this.selectionMarker != null) {
				this.selectionMarker.setVisibility(ImageView.INVISIBLE);
				updateCalendar();
				updateMarkers();

				updateReserveLabel();
			}

			return this.rootLayout;
		}


		// The layout is built here; views are filled in later on the main thread
		// by run().
		if (this.rootLayout == null) {
			// Inflated with a null parent, so the fragment owns this layout and can return the
			// same instance on later onCreateView calls.
			this.rootLayout = (RelativeLayout) this.getActivity()
					.getLayoutInflater()
					.inflate(R.layout.fragment_history, null);
			this.rootLayout.setBackgroundColor(Color.WHITE);

			// Runs this fragment's run() on a new thread; the views themselves are created only
			// inside the task that run() posts to the main looper.
			new Thread(this).start();
		}

		if (this.rootActivity != null) {
			this.rootActivity.trackFirebaseScreen(this.title);
		}

		return this.rootLayout;
	}

	@Override
	public void onDestroy() {
		// dayCells is set to null here; the posted task in run() only hides the progress once the
		// layout is gone.
		if (this.dayCells != null) {
			// dayCells becomes null here, which is why run() recreates the list before calling
			// initViews.
			this.dayCells.clear();
			this.dayCells = null;
		}

		if (this.rootLayout != null) {
			this.rootLayout.removeAllViews();
			this.rootLayout = null;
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

		// Each time the screen resumes it resets the activity's back flag and retry count and
		// configures the bottom menu and footer for this screen.
		if (this.rootActivity != null) {
			this.rootActivity.clearBackFlag();

			this.rootActivity.retryCount = 3;

			if ( this.rootActivity.bottomMenuFragment != null ) {
				// leftNavigation and rightNavigation come from the base class; a value of 0 or
				// more selects a side icon and action for position 0 (left) or 1 (right),
				// otherwise the default left or right icon is used.
				if ( leftNavigation >= 0 ) {
					this.rootActivity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
					this.rootActivity.bottomMenuFragment.setSideAction(leftNavigation, 0);
				} else {
					this.rootActivity.bottomMenuFragment.setLeftIcon(0);
					this.rootActivity.bottomMenuFragment.setLeftAction(0);
				}
				if ( rightNavigation >= 0 ) {
					this.rootActivity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
					this.rootActivity.bottomMenuFragment.setSideAction(rightNavigation, 1);
				} else {
					this.rootActivity.bottomMenuFragment.setRightIcon(1);
					this.rootActivity.bottomMenuFragment.setRightAction(1);
				}
			}

			// The footer is only shown when the activity already has a footer fragment.
			if ( this.rootActivity.footerFragment != null ) {
				this.rootActivity.showNavigationFooter("HISTORY,", (NavigationButton) null );
				this.rootActivity.setFooterFragmentVisible(true);
			}
		}
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	public void showNextDay() {
		try {
			int year;
			int month;
			int date;
			// With a selected cell, the date comes from that cell's text and the displayed month;
			// without one, today's date is used.
			if (selectedColumn != -1 && selectedRow != -1) {
				year = this.calendar.get(Calendar.YEAR);

				month = this.calendar
						.get(Calendar.MONTH) + 1;

				// A cell's text is always a plain day number written by updateCalendar, so it
				// parses directly; any exception here is swallowed by the surrounding catch.
				date = Integer.valueOf((String) dayCells.get(selectedColumn + (selectedRow * 7)).getText());
				// Cells in row 0 with a day above 20 belong to the previous month; when January
				// (MONTH 0) is shown, month becomes 0 + 12 = 12 and the year drops by one.
				if (date >20 && selectedRow == 0){
					month = this.calendar
							.get(Calendar.MONTH);
					if (month == 0){
						month = this.calendar
								.get(Calendar.MONTH) + 12;
						year = this.calendar.get(Calendar.YEAR) - 1;
					}
				} else if (date < 15 && selectedRow > 3){
					month = this.calendar
							.get(Calendar.MONTH) + 2;
					if (month == 13){
						month = this.calendar
								.get(Calendar.MONTH) - 10;
						year = this.calendar.get(Calendar.YEAR) + 1;
					}
				}
			}else{
				Calendar cal = Calendar.getInstance();
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH) + 1;
				date = cal.get(Calendar.DAY_OF_MONTH);
			}

			// 日付の並びはロケールに合わせる
			String strStartDate;
			// Uses the same locale groups as showDetail: year/month/day for ja, zh_TW and yo;
			// day/month/year for th and vi; month/day/year otherwise.
			if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
					|| Locale.getDefault().toString().equals("yo")) {
				strStartDate = String.valueOf(year) + "/"
						+ String.valueOf(month) + "/" + String.valueOf(date);
			} else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
				strStartDate = String.valueOf(date) + "/"
						+ String.valueOf(month) + "/" + String.valueOf(year);
			} else {
				strStartDate = String.valueOf(month) + "/"
						+ String.valueOf(date) + "/" + String.valueOf(year);
			}

			// 来店履歴詳細画面へ推移
			Bundle param2 = new Bundle();
			param2.putString("TIMELINE_DATE", strStartDate);
			param2.putInt("TIMELINE_ID", timelineId);
			param2.putInt("TIMELINE_DATE_DETAIL", 0);
			// The date string and timelineId go to the listener under the event name
			// move_timeline; TIMELINE_DATE_DETAIL is always 0 here.
			listener.logEvent(this.tag, "move_timeline", param2);
		} catch (Exception e) {
		}
	}

	// 選択した日の予約IDとタイムラインIDを探す
	private void selectDay(int column, int row) {
		// The IDs are cleared first, so a date without any match leaves both at -1.
		reserveId = -1;
		timelineId = -1;
		this.selectedColumn = column;
		this.selectedRow = row;
		// Before initViews the list is empty and the lookup is skipped, leaving only the
		// coordinates stored.
		if (dayCells != null && dayCells.size() != 0) {
			String text = (String) dayCells.get(column + row * 7).getText();
			int date = Integer.parseInt(text);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			// Same adjacent-month correction as showNextDay: row 0 with a day above 20 is the
			// previous month, and rows 4 and 5 with a day below 15 are the next month, with the
			// year carried at January and December.
			if (date > 20 && row == 0) {
				month = calendar.get(Calendar.MONTH);
				if (month == 0) {
					month = 12;
					year = calendar.get(Calendar.YEAR) - 1;
				}
			} else if (date < 15 && row > 3) {
				month = calendar.get(Calendar.MONTH) + 2;
				if (month == 13) {
					month = 1;
					year = calendar.get(Calendar.YEAR) + 1;
				}
			}

			// Takes the first reservation in list order, skipping flagged items, whose reserve
			// date has the same year, month and day as the cell.
			if (RootActivityImpl.reserveInfo.getItems() != null
					&& !RootActivityImpl.reserveInfo.getItems().isEmpty()
					&& RootActivityImpl.reserveInfo.getItems().size() != 0) {
				for (ReserveInfo.ReserveItem item : RootActivityImpl.reserveInfo.getItems()) {
					if (item.isFlag()) {
						continue;
					}
					// Formatting as yyyy/MM/dd and splitting on "/" yields three numeric parts;
					// Integer.valueOf drops leading zeros, so "05" compares equal to 5.
					String[] reserveDateParts = new SimpleDateFormat("yyyy/MM/dd").format(item.getReserveDate()).split("/");
					if (Integer.valueOf(reserveDateParts[0]).intValue() != year
							|| Integer.valueOf(reserveDateParts[1]).intValue() != month
							|| Integer.valueOf(reserveDateParts[2]) != Integer.valueOf(text)) {
						continue;
					}
					reserveId = item.getId();
					break;
				}
			}

			// Timeline items whose content equals this install text, or whose image1Id is -1, are
			// never selectable.
			String strInstall = resources.getString(R.string.timeline_install_txt);
			if (RootActivityImpl.timelineList.getItems() != null
					&& !RootActivityImpl.timelineList.getItems().isEmpty()
					&& RootActivityImpl.timelineList.getItems().size() != 0) {
				for (TimelineList.TimelineItem item : RootActivityImpl.timelineList.getItems()) {
					if (item.getImage1Id() == -1 || item.getContent().equals(strInstall)) {
						continue;
					}
					String[] visitDateParts = new SimpleDateFormat("yyyy/MM/dd").format(item.getReserveDate()).split("/");
					if (Integer.valueOf(visitDateParts[0]).intValue() != year
							|| Integer.valueOf(visitDateParts[1]).intValue() != month
							|| Integer.valueOf(text) != Integer.valueOf(visitDateParts[2])) {
						continue;
					}
					timelineId = item.getId();
					// Returns on the first timeline match; it is the last step of the method, so
					// returning here only stops the loop.
					return;
				}
			}
		}
	}

	// 予約（星）またはタイムライン（丸）のマーカーを追加する
	private void addMarker(int index, boolean isReserve) {
		// Markers go into the same history_frame as the day cells, so they can be positioned with
		// the same cell geometry.
		FrameLayout frame = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1))
				.findViewById(R.id.history_frame);

		// A star image marks a reservation and a circle marks a timeline entry; both are read from
		// files under getUrlCommonCommon().
		File markerFile = isReserve
				? new File(SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_icon_star.png")
				: new File(SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_icon_circle.png");
		Bitmap bitmap = BitmapFactory.decodeFile(markerFile.getAbsolutePath());

		// Bitmaps are rescaled only when getAccelX() is not 1.0; the target is the same square
		// size, getTouchX() / 32, used for the layout params below.
		if (rootActivity.getAccelX() != 1.0f) {
			bitmap = CommonUtils.scaleBitmap(bitmap,
					(double) (int) (rootActivity.getTouchX() / 32),
					(double) (int) (rootActivity.getTouchX() / 32));
		}

		ImageView marker = new ImageView(getActivity());
		marker.setImageBitmap(bitmap);

		FrameLayout.LayoutParams p;
		if (isReserve) {
			// The tag "reserve_N" or "timeline_N", where N is the grid index, is how updateMarkers
			// later finds this view again to show, hide or move it instead of adding a duplicate.
			marker.setTag("reserve_" + String.valueOf(index));
			p = new FrameLayout.LayoutParams(
					(int) (rootActivity.getTouchX() / 32),
					(int) (rootActivity.getTouchX() / 32));
		} else {
			marker.setTag("timeline_" + String.valueOf(index));
			p = new FrameLayout.LayoutParams(
					(int) (rootActivity.getTouchX() / 32),
					(int) (rootActivity.getTouchX() / 32));
		}
		p.gravity = Gravity.TOP;
		// Row offset: the row is index / 7, times the cell size getTouchX() / 7, plus 0.58 of a
		// cell, below a top offset of 150 * scale; index 12 lies in row 1.
		p.topMargin = (int) (scale * 150 + (index / 7) * (int) (rootActivity.getTouchX() / 7) + (int) (rootActivity.getTouchX() / 7) * 0.58);
		// Column offset: index % 7 cells plus one pixel per column, matching the day cells'
		// leftMargin in initViews, then 0.40 of a cell to the right; index 12 is column 5.
		p.leftMargin = (int) (((int) (rootActivity.getTouchX() / 7)) * (index % 7) + (index % 7) + (int) (rootActivity.getTouchX() / 7) * 0.40);
		marker.setLayoutParams(p);
		marker.setVisibility(ImageView.VISIBLE);

		frame.addView(marker);
	}

	private void initViews() {

		FrameLayout frame = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1))
				.findViewById(R.id.history_frame);

		// The background and the bottom buttons are read from getUrlCommon(), while the arrows,
		// today and selection images come from getUrlCommonCommon().
		String backgroundPath = SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+ "history/calendar_background.png";
		File backgroundFile = new File(backgroundPath);

		Bitmap bitmap = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());

		float scaleX = 1.0f;

		// scaleX stays 1.0 unless getAccelX() differs from 1.0; every image below is scaled by the
		// same factor.
		if (rootActivity.getAccelX() != 1.0f) {
			scaleX = rootActivity.getAccelX();
			bitmap = CommonUtils.scaleBitmap(bitmap,
					bitmap.getWidth() * scaleX, bitmap.getHeight()
							* scaleX);
		}
		// Every fixed offset below is multiplied by this factor, so 640 * layoutScale for the
		// right arrow grows and shrinks with the images.
		float layoutScale = rootActivity.getAccelY() * rootActivity.getAccelX();

		backgroundView = new ImageView(this.getActivity());
		backgroundView.setImageBitmap(bitmap);

		// The background view is sized to the scaled bitmap, so its touch coordinates line up with
		// the grid math in the touch listener.
		FrameLayout.LayoutParams rel = new FrameLayout.LayoutParams(
				bitmap.getWidth(), bitmap.getHeight());
		backgroundView.setLayoutParams(rel);

		frame.addView(backgroundView);

		monthTitle = new TextView(this.getActivity());
		monthTitle.setTextSize(20 * rootActivity.getAccelX());
		monthTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		monthTitle.setTextColor(Color.rgb(114,105,58));

		FrameLayout.LayoutParams txParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		txParams.gravity = Gravity.TOP;
		txParams.topMargin = (int)(18 * layoutScale);

		monthTitle.setLayoutParams(txParams);
		frame.addView(monthTitle);

		String prevArrowPath = SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_arrow_left.png";
		File prevArrowFile = new File(prevArrowPath);
		Bitmap bitmap2 = BitmapFactory.decodeFile(prevArrowFile.getAbsolutePath());

		if (rootActivity.getAccelX() != 1.0f) {
			bitmap2 = CommonUtils.scaleBitmap(bitmap2,
					bitmap2.getWidth() * scaleX, bitmap2.getHeight()
							* scaleX);
		}

		ImageButton button2 = new ImageButton(this.getActivity());
		button2.setImageBitmap(bitmap2);
		// setBackground exists only from JELLY_BEAN (API 16), so older versions clear the button
		// background through setBackgroundDrawable.
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			button2.setBackgroundDrawable(null);
		} else {
			button2.setBackground(null);
		}

		// lp
		FrameLayout.LayoutParams lpPrev = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lpPrev.gravity = Gravity.TOP;
		lpPrev.topMargin = (int)(10 * layoutScale);

		button2.setLayoutParams(lpPrev);

		// The arrows change the month through showPreviousMonth and showNextMonth, which also
		// clear the selection and refresh the markers.
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousMonth();
			}
		});
		frame.addView(button2);

		String nextArrowPath = SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_arrow_right.png";
		File nextArrowFile = new File(nextArrowPath);
		Bitmap bitmap3 = BitmapFactory.decodeFile(nextArrowFile.getAbsolutePath());

		if (rootActivity.getAccelX() != 1.0f) {
			bitmap3 = CommonUtils.scaleBitmap(bitmap3,
					bitmap3.getWidth() * scaleX, bitmap3.getHeight()
							* scaleX);
		}

		ImageButton button3 = new ImageButton(this.getActivity());
		button3.setImageBitmap(bitmap3);
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			button3.setBackgroundDrawable(null);
		} else {
			button3.setBackground(null);
		}

		// lp
		FrameLayout.LayoutParams lpNext = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lpNext.gravity = Gravity.TOP;
		lpNext.topMargin = (int)(10 * layoutScale);
		lpNext.leftMargin = (int)(640 * layoutScale);

		button3.setLayoutParams(lpNext);

		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextMonth();
			}
		});
		frame.addView(button3);

		String todayPath = SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_today.png";
		File todayFile = new File(todayPath);
		Bitmap bitmap4 = BitmapFactory
				.decodeFile(todayFile.getAbsolutePath());

		if (rootActivity.getAccelX() != 1.0f) {
			bitmap4 = CommonUtils.scaleBitmap(bitmap4,
					bitmap4.getWidth() * scaleX, bitmap4.getHeight()
							* scaleX);
		}

		// Layout params for the today marker are set later, in updateCalendar, once today's cell
		// is known.
		todayMarker = new ImageView(this.getActivity());
		todayMarker.setImageBitmap(bitmap4);
		frame.addView(todayMarker);

		String selectionPath = SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_on.png";
		File selectionFile = new File(selectionPath);
		Bitmap bitmap5 = BitmapFactory
				.decodeFile(selectionFile.getAbsolutePath());

		if (rootActivity.getAccelX() != 1.0f) {
			bitmap5 = CommonUtils.scaleBitmap(bitmap5,
					bitmap5.getWidth() * scaleX, bitmap5.getHeight()
							* scaleX);
		}

		selectionMarker = new ImageView(this.getActivity());
		selectionMarker.setImageBitmap(bitmap5);

		// The selection marker is one cell square; the touch listener moves it by replacing these
		// params.
		FrameLayout.LayoutParams rel2 = new FrameLayout.LayoutParams(
				(int) (this.rootActivity.getTouchX() / 7), (int) (this.rootActivity.getTouchX() / 7));
		rel2.gravity = Gravity.TOP;
		rel2.topMargin = (int) (2 * layoutScale);
		selectionMarker.setLayoutParams(rel2);
		selectionMarker.setVisibility(ImageView.INVISIBLE);

		frame.addView(selectionMarker);

		// Taps on the background image are mapped to a grid cell, which then becomes the
		// selection.
		backgroundView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int cellX;
				int cellY;
				float layoutScale = rootActivity.getAccelY() * rootActivity.getAccelX();
				// タッチ位置に選択マーカーを移動させる。

				cellX = (int) (event.getX() / (rootActivity.getTouchX() / 7));

				// The grid starts 125 * layoutScale below the top, and each row is getTouchX() / 7
				// high.
				cellY = (int) ((event.getY() - 125 * layoutScale) / (rootActivity.getTouchX() / 7));
				// Only rows 0 to 5 exist; taps below the sixth row or above the grid are ignored.
				if (cellY >5){
					int previousColumn = selectedColumn;
					int previousRow = selectedRow;
					return false;
				} else if (cellY < 0){
					int previousColumn = selectedColumn;
					int previousRow = selectedRow;
					return false;
				} else if (event.getY() - 125 * layoutScale < 0 ){
					int previousColumn = selectedColumn;
					int previousRow = selectedRow;
					return false;
				}

				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
						(int) (rootActivity.getTouchX() / 7),
						(int) (rootActivity.getTouchX() / 7));
				p.gravity = Gravity.TOP;
				// The marker offsets use a 103.5 * layoutScale cell pitch starting at 140.5 *
				// layoutScale, the same values used for the today marker in updateCalendar.
				p.topMargin = (int) (140.5 * layoutScale + cellY * 103.5
						* layoutScale);
				p.leftMargin = (int) (cellX * 103.5 * layoutScale);
				selectionMarker.setLayoutParams(p);

				// With no selection, -1 + (-1 * 7) = -8 fails this range check, so no earlier cell
				// gets recoloured.
				if (selectedColumn + (selectedRow * 7) < 42
						&& selectedColumn + (selectedRow * 7) >= 0) {
					TextView previousCell = dayCells.get(selectedColumn
							+ (selectedRow * 7));
					String previousDay = previousCell.getText().toString();
					// Restores the colour of the previous cell: white for today, light grey for
					// cells in other months (low numbers in rows 4 and 5, high numbers in rows 0
					// and 1), and the theme colour otherwise.
					if (todayColumn == selectedColumn
							&& todayRow == selectedRow) {

						previousCell.setTextColor(Color.WHITE);
					} else if ((selectedRow >= 4 && Integer.valueOf(previousDay) <= 14) || (selectedRow < 2 && Integer.valueOf(previousDay) > 14)){
						previousCell.setTextColor(Color.LTGRAY);
					}else {
						previousCell.setTextColor(Color.rgb(114,105,58));
					}
				}

				// Tapping the already selected cell clears the selection and both IDs.
				if (cellX == selectedColumn && cellY == selectedRow) {
					selectionMarker.setVisibility(ImageView.INVISIBLE);
					selectedColumn = -1;
					selectedRow = -1;
					reserveId = -1;
					timelineId = -1;
					return false;
				}

				// Row-major index of the tapped cell, e.g. column 3 of row 2 is 3 + 14 = 17.
				int tag = cellX + (cellY * 7);
				if (tag >= dayCells.size()) {
					selectionMarker.setVisibility(ImageView.INVISIBLE);
					return false;
				}
				if (tag < 0) {
					selectionMarker.setVisibility(ImageView.INVISIBLE);
					return false;
				}

				// The new cell turns white and the marker shows before selectDay looks up its
				// reservation and timeline IDs.
				TextView selectedCell = dayCells.get(tag);
				selectedCell.setTextColor(Color.WHITE);

				selectionMarker.setVisibility(ImageView.VISIBLE);

				selectDay(cellX, cellY);

				// Every branch returns false, so this listener never reports the touch as
				// consumed.
				return false;
			}

		});

		// A non-empty list is replaced with a fresh one, so cells from an earlier build are not
		// mixed with the 42 built below.
		if (dayCells.size() != 0) {
			dayCells.clear();
			dayCells = new ArrayList<TextView>();
		}

		// Builds 42 cells, six rows of seven, added to the frame in index order, so
		// dayCells.get(i) is the cell at row i / 7 and column i % 7.
		for (int index = 0; index < 42; index++) {
			final TextView textView = new TextView(getActivity());
			textView.setTextSize(20 * rootActivity.getAccelX());
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setTextColor(Color.rgb(114,104,58));

			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
					(int) (rootActivity.getTouchX() / 7), (int) (rootActivity.getTouchX() / 7));
			p.gravity = Gravity.TOP;
			// Day text starts 156 * layoutScale down, and each row adds one cell height,
			// getTouchX() / 7.
			p.topMargin = (int) ((156 * layoutScale) + (index / 7)
					* (int) (rootActivity.getTouchX() / 7));
			// The extra + (index % 7) adds one pixel per column, the same spacing addMarker uses.
			p.leftMargin = (int) (rootActivity.getTouchX() / 7) * (index % 7)
					+ (index % 7);
			textView.setLayoutParams(p);

			frame.addView(textView);

			dayCells.add(textView);
		}

		// 予約ボタン
		String reserveButtonPath = SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon() + "history/reserve_button.png";
		File file12 = new File(reserveButtonPath);
		Bitmap bitmap12 = BitmapFactory.decodeFile(file12.getAbsolutePath());

		if (rootActivity.getAccelX() != 1.0f) {
			bitmap12 = CommonUtils.scaleBitmap(bitmap12,
					bitmap12.getWidth() * scaleX, bitmap12.getHeight()
							* scaleX);
		}

		ImageButton button12 = new ImageButton(this.getActivity());
		button12.setImageBitmap(bitmap12);
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			button12.setBackgroundDrawable(null);
		} else {
			button12.setBackground(null);
		}

		// lp
		FrameLayout.LayoutParams lp_12 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp_12.gravity = Gravity.TOP;
		lp_12.topMargin = (int)(770 * layoutScale);
		lp_12.leftMargin = (int)(17 * layoutScale);
		button12.setLayoutParams(lp_12);
		button12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds an unpadded year/month/day string in the same way as showNextDay but
				// always in that order regardless of locale, then passes it with reserveId.
				String RESERVE_DATE = null;
				int year;
				int month;
				int date;
				if (selectedColumn != -1 && selectedRow != -1) {
					year = calendar.get(Calendar.YEAR);

					month = calendar
							.get(Calendar.MONTH) + 1;

					date = Integer.valueOf((String) dayCells.get(selectedColumn + (selectedRow * 7)).getText());
					if (date >20 && selectedRow == 0){
						month = calendar
								.get(Calendar.MONTH);
						if (month == 0){
							month = calendar
									.get(Calendar.MONTH) + 12;
							year = calendar.get(Calendar.YEAR) - 1;
						}
					} else if (date < 15 && selectedRow > 3){
						month = calendar
								.get(Calendar.MONTH) + 2;
						if (month == 13){
							month = calendar
									.get(Calendar.MONTH) - 10;
							year = calendar.get(Calendar.YEAR) + 1;
						}
					}
				}else{
					Calendar cal = Calendar.getInstance();
					year = cal.get(Calendar.YEAR);
					month = cal.get(Calendar.MONTH) + 1;
					date = cal.get(Calendar.DAY_OF_MONTH);
				}

				RESERVE_DATE = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(date);

				Bundle param = new Bundle();
				param.putString("RESERVE_DATE", RESERVE_DATE);
				param.putInt("RESERVE_ID", reserveId);
				// Inside this listener, tag is the fragment's tag string set in onCreate, not the
				// local int of the touch handler.
				listener.logEvent(tag, "move_reserve",param);
			}
		});

		frame.addView(button12);

		// タイムライン
		String timelineButtonPath = SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon() + "history/timeline_button.png";
		File file13 = new File(timelineButtonPath);

		Bitmap bitmap13 = BitmapFactory.decodeFile(file13.getAbsolutePath());

		if (rootActivity.getAccelX() != 1.0f) {
			bitmap13 = CommonUtils.scaleBitmap(bitmap13,
					bitmap13.getWidth() * scaleX, bitmap13.getHeight()
							* scaleX);
		}

		ImageButton button13 = new ImageButton(this.getActivity());
		button13.setImageBitmap(bitmap13);
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			button13.setBackgroundDrawable(null);
		} else {
			button13.setBackground(null);
		}
		button13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Asks the activity to fetch the timeline feature before logging
				// move_timeline_detail with no parameters.
				rootActivity.fetchMemberFeature("timeline");
				listener.logEvent(tag, "move_timeline_detail",null);
			}
		});

		// lp
		FrameLayout.LayoutParams lp_13 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp_13.gravity = Gravity.TOP;
		lp_13.topMargin = (int)(770 * layoutScale);
		lp_13.leftMargin = (int)(350 * layoutScale);
		button13.setLayoutParams(lp_13);

		frame.addView(button13);

		String reserveFramePath = SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon() + "history/reserve_frame.png";
		File file14 = new File(reserveFramePath);

		Bitmap bitmap14 = BitmapFactory.decodeFile(file14.getAbsolutePath());

		if (rootActivity.getAccelX() != 1.0f) {
			bitmap14 = CommonUtils.scaleBitmap(bitmap14,
					bitmap14.getWidth() * scaleX, bitmap14.getHeight()
							* scaleX);
		}

		ImageView view14 = new ImageView(this.getActivity());
		view14.setImageBitmap(bitmap14);
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			view14.setBackgroundDrawable(null);
		} else {
			view14.setBackground(null);
		}

		// lp
		FrameLayout.LayoutParams lp_14 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp_14.gravity = Gravity.TOP;
		lp_14.topMargin = (int)(874 * layoutScale);
		lp_14.leftMargin = (int)(32 * layoutScale);
		lp_14.bottomMargin = (int)(160 * layoutScale);
		view14.setLayoutParams(lp_14);

		frame.addView(view14);

		dateText = new TextView(this.getActivity());
		dateText.setTextSize(16 * rootActivity.getAccelX());
		dateText.setGravity(Gravity.RIGHT);
		dateText.setTextColor(Color.rgb(74,65,48));
		dateText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

		// The date text is right-aligned in a box getTouchX() * 0.59 - 58 * layoutScale wide, so
		// dates of different lengths end at the same point.
		FrameLayout.LayoutParams txParams15 = new FrameLayout.LayoutParams(
				(int)(this.rootActivity.getTouchX() * 0.59 - 58 * layoutScale),
				FrameLayout.LayoutParams.WRAP_CONTENT);
		txParams15.gravity = Gravity.TOP;
		txParams15.topMargin =  (int)(945 * layoutScale);
		// The ja, zh_TW and yo group starts the date further left (20 instead of 50 *
		// layoutScale).
		txParams15.leftMargin =  (int)((!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("zh_TW") &&!Locale.getDefault().toString().equals("yo")) ? 50 * layoutScale : 20 * layoutScale);

		dateText.setLayoutParams(txParams15);
		frame.addView(dateText);

		timeText = new TextView(this.getActivity());
		timeText.setTextSize(16 * rootActivity.getAccelX());
		timeText.setGravity(Gravity.LEFT);
		timeText.setTextColor(Color.BLACK);
		// This text is only a placeholder; showDetail replaces it with the reservation's start and
		// end times.
		timeText.setText("8:00 ～ 12:00");

		FrameLayout.LayoutParams txParams16 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		txParams16.gravity = Gravity.TOP;
		txParams16.topMargin = (int)(945 * layoutScale);
		txParams16.leftMargin = (int)(((!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().contains("zh_TW") && !Locale.getDefault().toString().equals("yo"))?440:410) * layoutScale);

		timeText.setLayoutParams(txParams16);
		frame.addView(timeText);

		noteText = new TextView(this.getActivity());
		noteText.setTextSize(13 * rootActivity.getAccelX());
		noteText.setGravity(Gravity.CENTER_HORIZONTAL);
		noteText.setTextColor(Color.parseColor("#aaaaaa"));
		noteText.setEllipsize(TextUtils.TruncateAt.END);
		noteText.setSingleLine();

		// A fixed 580 by 50 box with single-line, end-ellipsized text, so long reservation notes
		// are cut off.
		FrameLayout.LayoutParams txParams17 = new FrameLayout.LayoutParams((int)(580 * layoutScale), (int)(50 * layoutScale));
		txParams17.gravity = Gravity.CENTER_HORIZONTAL;
		txParams17.topMargin = (int)(991 * layoutScale);

		noteText.setLayoutParams(txParams17);
		frame.addView(noteText);

		String reserveLabelPath = SessionPrefs.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon() + "history/reserve_label.png";
		File file18 = new File(reserveLabelPath);

		Bitmap bitmap18 = BitmapFactory.decodeFile(file18.getAbsolutePath());

		if (rootActivity.getAccelX() != 1.0f) {
			bitmap18 = CommonUtils.scaleBitmap(bitmap18,
					bitmap18.getWidth() * scaleX, bitmap18.getHeight()
							* scaleX);
		}

		reserveLabel = new ImageView(this.getActivity());
		reserveLabel.setImageBitmap(bitmap18);
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			reserveLabel.setBackgroundDrawable(null);
		} else {
			reserveLabel.setBackground(null);
		}

		// lp
		FrameLayout.LayoutParams lp_18 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp_18.gravity = Gravity.TOP;
		lp_18.topMargin = (int)(966 * layoutScale);
		lp_18.leftMargin = (int)(130 * layoutScale);
		reserveLabel.setLayoutParams(lp_18);

		frame.addView(reserveLabel);
		// Needs dateText, timeText, noteText and reserveLabel, so it must come after all of them
		// are created.
		updateReserveLabel();
	}

	private void updateCalendar() {

		// Cleared first, so a month without today leaves todayRow and todayColumn at -1 and the
		// marker hidden.
		todayRow = -1;
		todayColumn = -1;
		todayMarker.setVisibility(ImageView.INVISIBLE);

		this.calendar.set(Calendar.DAY_OF_MONTH, 1);

		Calendar previousMonth = Calendar.getInstance();
		// Calendar is lenient, so a month of -1 rolls back to December of the previous year; max
		// becomes that month's day count, e.g. 31 when January is shown.
		previousMonth.set(this.calendar.get(Calendar.YEAR),
				this.calendar.get(Calendar.MONTH) - 1, 1);
		int max = previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

		Calendar today = Calendar.getInstance();
		int todayDate = -1;

		// todayDate stays -1 unless the displayed month is the current month, so no cell matches
		// in other months.
		if (this.calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& this.calendar.get(Calendar.MONTH) == today
				.get(Calendar.MONTH)) {

			todayDate = today.get(Calendar.DAY_OF_MONTH);
		}

		String monthTitleText = "";
		// The else branch below is the exact opposite of this condition, so one of the two formats
		// is always used: "%d年 %d月" or the locale's full month name followed by the year.
		if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("yo")){
			monthTitleText = String.format("%d年 %d月",
					this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH) + 1);
		}else if(!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("yo"))
			monthTitleText = new SimpleDateFormat("MMMM").format(this.calendar.getTime()) +String.format(" %d", this.calendar.get(Calendar.YEAR));
		monthTitle.setText(monthTitleText);
		int monthDays = this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		final int firstWeekday = this.calendar.get(Calendar.DAY_OF_WEEK);

		// DAY_OF_WEEK runs from 1 (Sunday), so day starts at 1 - firstWeekday; a month starting on
		// Wednesday (4) starts at -3.
		int day = -firstWeekday + 1 ;
		String.format("lastmax %d day %d",max, day) ;

		int num = dayCells.size();
		for (int i = 0; i < num; i++) {
			final TextView textView = dayCells.get(i);
			int nextDay = day + 1;
			// Leading cells show the end of the previous month: with day -3 and max 30, cells 0 to
			// 2 show 28, 29 and 30, and cell 3 (day 0, nextDay 1) shows the 1st.
			if (day < 0) {
				textView.setText(String.valueOf(max + nextDay));
				textView.setTextColor(Color.parseColor( "#aaaaaa" ));
			}else if (nextDay <= monthDays) {
				// Today gets the today marker, white text and stored coordinates.
				if (nextDay == todayDate) {
					todayMarker.setVisibility(ImageView.VISIBLE);
					// number equals the loop index i, because day grows by one per cell from 1 -
					// firstWeekday; with a Wednesday start, the 10th sits at 9 + 3 = 12, row 1,
					// column 5.
					int number = day + firstWeekday - 1;
					int row = number / 7;
					int column = number % 7;

					todayRow = row;
					todayColumn = column;

					float layoutScale = rootActivity.getAccelY() * rootActivity.getAccelX();
					FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
							(int) (rootActivity.getTouchX() / 7),
							(int) (rootActivity.getTouchX() / 7));
					p.gravity = Gravity.TOP;
					p.topMargin = (int) (140.5 * layoutScale + row * 103.5
							* layoutScale);
					p.leftMargin = (int) (column * 103.5 * layoutScale);
					todayMarker.setLayoutParams(p);

					textView.setText(String.valueOf(nextDay));
					textView.setTextColor(Color.WHITE);
					if ( selectedColumn == -1 && selectedRow == -1 ) {
						selectDay(column, row);
					}
				} else {
					textView.setText(String.valueOf(nextDay));
					textView.setTextColor(Color.rgb(114,105,58));
				}
			} else {
				// Cells past the month's last day wrap to 1, 2, ... of the next month by
				// subtracting monthDays.
				textView.setText(String.valueOf(-monthDays + nextDay));
				textView.setTextColor(Color.parseColor( "#aaaaaa" ));
			}
			// day is carried from cell to cell, so each cell's number is one more than the last.
			day = nextDay;
		}


		// If today is in this month, it becomes the selection and its IDs are looked up.
		if(todayColumn != -1 && todayRow != -1){
			selectDay(todayColumn, todayRow);
		}
	}

	private void showPreviousMonth() {
		selectedColumn = -1;
		selectedRow = -1;
		reserveId = -1;
		timelineId = -1;
		selectionMarker.setVisibility(ImageView.INVISIBLE);
		// Lenient Calendar rolls the year when the month goes below 0 or above 11; day 1 is
		// already set, so the step never skips a month.
		this.calendar.set(Calendar.MONTH, this.calendar.get(Calendar.MONTH) - 1);
		updateCalendar();

		updateMarkers();
	}

	private void showNextMonth() {
		selectedColumn = -1;
		selectedRow = -1;
		reserveId = -1;
		timelineId = -1;
		selectionMarker.setVisibility(ImageView.INVISIBLE);
		this.calendar.set(Calendar.MONTH, this.calendar.get(Calendar.MONTH) + 1);
		updateCalendar();

		updateMarkers();
	}

	/**
	 * Hides every existing marker, shows or creates markers for items in the displayed month, then
	 * arranges cells that have both kinds of marker.
	 */
	private void updateMarkers() {
		FrameLayout frame = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1))
				.findViewById(R.id.history_frame);

		// Markers are kept and hidden rather than removed, so addMarker is called only for slots
		// that have never had a marker of that kind.
		for (int i = 0; i < 42; i++) {
			ImageView view = (ImageView) frame.findViewWithTag("reserve_"
					+ String.valueOf(i));
			if (view != null) {
				view.setVisibility(ImageView.INVISIBLE);
			}

			ImageView view2 = (ImageView) frame.findViewWithTag("timeline_"
					+ String.valueOf(i));
			if (view2 != null) {
				view2.setVisibility(ImageView.INVISIBLE);
			}
		}

		// 来店予約日付（yyyy/MM/dd）のスロットにマーカーを表示する。
		if (RootActivityImpl.reserveInfo.getItems() != null
				&& RootActivityImpl.reserveInfo.getItems().size() != 0) {
			for (ReserveInfo.ReserveItem item : RootActivityImpl.reserveInfo.getItems()) {
				// Reservations are skipped when flagged, without a start time, or with content of
				// a single space.
				if(item.isFlag()){
					continue;
				}
				if ( item.getStartTime() == null ) {
					continue;
				}
				String strContent = item.getContent();
				if(strContent.equals(" ") == true){
					continue;
				}
				// 来店日時
				String itemMonth = new SimpleDateFormat("yyyy/MM").format(item.getStartTime());
				// Zero-padded "yyyy/MM" of the displayed month, comparable as a string with the
				// item's formatted start month.
				String shownMonth = String.format("%1$02d", calendar.get(Calendar.YEAR))
						+  "/" + String.format("%1$02d", calendar.get(Calendar.MONTH)+1);
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy/MM/dd");
				String itemDate = dateFormat.format(item
						.getStartTime());
				String[] itemDateParts = itemDate.split("/");


				if(shownMonth.equals(itemMonth)){
					// 月初日の曜日からスロット位置を求める
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					// updateCalendar already left the calendar on day 1, so this is the first
					// day's weekday, 0 for Sunday; the slot is that plus the day minus 1, matching
					// where updateCalendar writes that number.
					int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
					ImageView view2 = (ImageView) frame.findViewWithTag("reserve_"
							+ String.valueOf(day + Integer.valueOf(itemDateParts[2]) - 1));
					if (view2 != null) {
						view2.setVisibility(ImageView.VISIBLE);
					} else {
						addMarker(day + Integer.valueOf(itemDateParts[2]) - 1, true);
					}
				}
			}
		}

		// タイムライン表示スロット情報取得
		if (RootActivityImpl.timelineList.getItems() != null
				&& RootActivityImpl.timelineList.getItems().size() != 0) {
			// Timeline items are skipped when they have no reserve date, content equal to this
			// install message, or an image1Id of -1.
			String strInstall = resources
					.getString(R.string.install_mes);
			for (TimelineList.TimelineItem item : RootActivityImpl.timelineList.getItems()) {

				if ( item.getReserveDate() == null ) {
					continue;
				}
				String content = item.getContent();
				if (content.equals(strInstall)) {
					continue;
				}
				if (item.getImage1Id() == -1) {
					continue;
				}

				String itemMonth = new SimpleDateFormat("yyyy/MM").format(item.getReserveDate());
				String shownMonth = String.format("%1$02d", calendar.get(Calendar.YEAR))
						+  "/" + String.format("%1$02d", calendar.get(Calendar.MONTH)+1);
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy/MM/dd");
				String itemDate = dateFormat.format(item
						.getReserveDate());
				String[] itemDateParts = itemDate.split("/");


				if(shownMonth.equals(itemMonth)){
					// 月初日の曜日からスロット位置を求める
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
					ImageView view2 = (ImageView) frame.findViewWithTag("timeline_"
							+ String.valueOf(day + Integer.valueOf(itemDateParts[2]) - 1));
					if (view2 != null) {
						view2.setVisibility(ImageView.VISIBLE);
					} else {
						addMarker(day + Integer.valueOf(itemDateParts[2]) - 1, false);
					}
				}
			}
		}
		// Only slots that have both a reservation and a timeline view are rearranged here; slots
		// with one kind keep the placement from addMarker.
		for (int i = 0; i < 42; i++) {
			ImageView view = (ImageView) frame.findViewWithTag("reserve_"
					+ String.valueOf(i));
			ImageView view2 = (ImageView) frame.findViewWithTag("timeline_"
					+ String.valueOf(i));
			if (view != null && view2 != null){

				// When both are visible, the star moves left to 0.20 of a cell and 3 pixels lower
				// (153 * scale), and the circle grows to getTouchX() / 22 and moves right to 0.60,
				// so the two sit side by side.
				if(view.getVisibility() == ImageView.VISIBLE && view2.getVisibility() == ImageView.VISIBLE){
					FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
							(int) (rootActivity.getTouchX() / 32),
							(int) (rootActivity.getTouchX() / 32));
					p.gravity = Gravity.TOP;
					p.topMargin = (int) (153 * scale + (i / 7) * (int) (rootActivity.getTouchX() / 7) + (int) (rootActivity.getTouchX() / 7) * 0.58);
					p.leftMargin = (int) ( ((int) (rootActivity.getTouchX() / 7)) * (i % 7) + (i % 7) + (int) (rootActivity.getTouchX() / 7) * 0.20);
					view.setLayoutParams(p);

					FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(
							(int) (rootActivity.getTouchX() / 22),
							(int) (rootActivity.getTouchX() / 22));
					p2.gravity = Gravity.TOP;
					p2.topMargin = (int) (150 * scale + (i / 7) * (int) (rootActivity.getTouchX() / 7) + (int) (rootActivity.getTouchX() / 7) * 0.58);
					p2.leftMargin = (int) ( ((int) (rootActivity.getTouchX() / 7)) * (i % 7) + (i % 7) + (int) (rootActivity.getTouchX() / 7) * 0.60);
					view2.setLayoutParams(p2);
				}else{
					// Otherwise both return to the shared centred spot at 0.40 of a cell, the same
					// spot addMarker uses.
					FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
							(int) (rootActivity.getTouchX() / 32),
							(int) (rootActivity.getTouchX() / 32));
					p.gravity = Gravity.TOP;
					p.topMargin = (int) (150 * scale + (i / 7) * (int) (rootActivity.getTouchX() / 7) + (int) (rootActivity.getTouchX() / 7) * 0.58);
					p.leftMargin = (int) ( ((int) (rootActivity.getTouchX() / 7)) * (i % 7) + (i % 7) + (int) (rootActivity.getTouchX() / 7) * 0.40);
					view.setLayoutParams(p);
					view2.setLayoutParams(p);
				}
			}

		}
	}

	// 来店ラベルの表示・非表示
	private void updateReserveLabel() {
		// Everything is hidden first; showDetail then shows either the reservation details or the
		// label.
		dateText.setVisibility(TextView.INVISIBLE);
		timeText.setVisibility(TextView.INVISIBLE);
		noteText.setVisibility(TextView.INVISIBLE);
		reserveLabel.setVisibility(ImageView.INVISIBLE);

		boolean isReserve = false;

		Calendar today;
		today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH)+ 1;
		int day = today.get(Calendar.DATE);

		// 今日以降で最初の来店予約を表示する。
		if (RootActivityImpl.reserveInfo.getItems() != null
				&& RootActivityImpl.reserveInfo.getItems().isEmpty() == false
				&& RootActivityImpl.reserveInfo.getItems().size() != 0) {

			// Takes the first reservation in list order, skipping flagged items and those with
			// content of a single space, whose reserve date is today or later.
			for (ReserveInfo.ReserveItem item : RootActivityImpl.reserveInfo.getItems()) {

				if(item.isFlag()){
					continue;
				}
				String strContent = item.getContent();
				if(strContent.equals(" ") == true){
					continue;
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy/MM/dd");
				String reserveDateText = dateFormat.format(item
						.getReserveDate());
				String[] reserveDateParts = reserveDateText
						.split("/");
				// && binds tighter than ||, so this reads: a later year, or the same year with a
				// later month, or the same month with a day equal to or after today's; in the same
				// year, a reservation in an earlier month fails.
				if (year < Integer.valueOf(reserveDateParts[0])
						|| year <= Integer.valueOf(reserveDateParts[0])
						&& (month < Integer.valueOf(reserveDateParts[1])
						|| month <= Integer.valueOf(reserveDateParts[1])
						&& day <= Integer.valueOf(reserveDateParts[2]))) {
					showDetail(item.getContent(), item.getStartTime(), item.getEndTime()); // 来店日時
					isReserve = true;
					break;
				}
			}
		}

		// With no upcoming reservation, showDetail(null, null, null) shows only the reservation
		// label.
		if (!isReserve) {
			showDetail(null, null, null);

		}

	}

	private void showDetail(String msg, Date startDate, Date endDate) {
		dateText.setVisibility(TextView.INVISIBLE);
		timeText.setVisibility(TextView.INVISIBLE);
		noteText.setVisibility(TextView.INVISIBLE);
		reserveLabel.setVisibility(ImageView.INVISIBLE);

		// Details are shown only when there is a start date and msg is not a single space;
		// otherwise the reservation label is shown instead.
		if (startDate != null && !msg.equals(" ")) {
			dateText.setVisibility(TextView.VISIBLE);
			timeText.setVisibility(TextView.VISIBLE);
			noteText.setVisibility(TextView.VISIBLE);

			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTimeInMillis(startDate.getTime());
			int dayOfWeek = startCalendar.get(Calendar.DAY_OF_WEEK);
			String weekdayName = CommonUtils.getWeekdayName(getActivity(), dayOfWeek);

			SimpleDateFormat simpleTime= new SimpleDateFormat("HH:mm");
			String strStartTime = simpleTime.format(startDate);
			String strEndTime = "";
			// Without an end date, the time reads "HH:mm ～ " with nothing after the separator.
			if ( endDate != null ) {
				strEndTime = simpleTime.format(endDate);
			}

			// 年月日の単位を取得
			String strYear = resources.getString(R.string.date_year);
			String strMonth = resources.getString(R.string.date_month);
			String strDay = resources.getString(R.string.date_day);

			// 日本語、中国（台湾）、ヨルバ語の場合には年月日の単位付きで表示
			SimpleDateFormat simpleDate;
			// ja, zh_TW and yo use yyyy, MM and dd with the unit strings from resources; th and vi
			// use dd/MM/yyyy; all other locales use MM/dd/yyyy.
			if(Locale.getDefault().toString().contains("ja")==true || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
				simpleDate = new SimpleDateFormat("yyyy"+strYear+"MM"+strMonth+"dd"+strDay);
			}
			// タイ語、ベトナム語の場合にはdd/MM/yyyyを表示
			else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
				simpleDate = new SimpleDateFormat("dd/MM/yyyy");
			}else{
				simpleDate = new SimpleDateFormat("MM/dd/yyyy");
			}

			String strTargetDate = simpleDate.format(startDate);

			dateText.setText(strTargetDate + "(" + weekdayName + ")");

			timeText.setText(strStartTime + " ～ " + strEndTime);

			// An empty message leaves noteText's text unchanged while it is still made visible.
			if (msg.isEmpty() == false && !msg.equals("")) {
				noteText.setText(msg);
			}
		} else {
			reserveLabel.setVisibility(ImageView.VISIBLE);

		}

	}

	@Override
	public void run() {
		try {
			// Runs on the background thread started in onCreateView; any exception, including an
			// interrupt during this wait, is caught and nothing is posted.
			Thread.sleep(400);

			// All view work is posted to the main looper, because views can only be created and
			// changed on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// If onDestroy has already cleared rootLayout, or the fragment has no
					// activity, only the progress indicator is hidden.
					if (rootLayout == null || getActivity() == null) {
						rootActivity.showProgress(false);
						return;
					}
					if (dayCells == null) {
						dayCells = new ArrayList<TextView>();
					}

					// This order matters: initViews creates the cells and markers, updateCalendar
					// fills the cells and sets the month and today, and updateMarkers uses that
					// month to place markers.
					initViews();
					updateCalendar();
					updateMarkers();

					// The progress indicator is hidden and the screen tracked only after the
					// calendar has been drawn.
					rootActivity.showProgress(false);
					rootActivity.trackScreen(getActivity().getString(R.string.ga_history));
					if (rootActivity != null && rootActivity.bottomMenuFragment != null) {
						rootActivity.setHeaderVisible(true);
					}
				}
			});
		} catch (Exception e) {
		}
	}
}
