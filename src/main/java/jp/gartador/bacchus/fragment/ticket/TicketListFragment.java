/*
 * Shows the user's tickets as a paged table of eight rows per page, with previous/next buttons, a
 * page-range label, a QR button, a footer image and, when the activity asks for it, an online-sale
 * button above the table. On first view creation a background thread waits 400 ms and then posts
 * to the main thread, where buildViews lays out the fixed chrome and sendUpdateTicket asks the
 * listener for fresh data. Rows are drawn only by refreshRows, which reads the shared static
 * RootActivityImpl.ticketList and builds one TicketRow per ticket in the current page window. Each
 * TicketRow loads its own thumbnail asynchronously and scales it on a worker thread. The current
 * page is saved in SessionPrefs under the activity's appId on every page change and read back in
 * onResume.
 */
package jp.gartador.bacchus.fragment.ticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.TicketList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

// ============チケット一覧============
public class TicketListFragment extends AbstractCommonFragment
		implements SwipeRefreshLayout.OnRefreshListener ,Runnable{
	//View (スクロール部品 ＋ ページャ) / 背景色
	RelativeLayout rootLayout;
	
	
	//共通機能 /////////
	RootActivityImpl activity;
	/**
	 * Cached in onCreate and used only to convert 2 dip into pixels for the divider line under the
	 * sale button.
	 */
	DisplayMetrics displayMetrics;
	
	//リソース
	Resources resources;

	/**
	 * Zero-based page index; page p shows list indices p*8 through p*8+7, clamped to the list
	 * size.
	 */
	int page;
	TableLayout ticketTable;
	ScrollView scrollView;
	FrameLayout ticketListFrame;

	//ページコントロール
	ImageButton prevButton,nextButton;
	TextView pageInfoText;
	/**
	 * Set in onPause and cleared in onStart; while true, thumbnails that finish loading are
	 * dropped instead of scaled and shown.
	 */
	boolean paused=false;

	private final int sentinelA=-1,sentinelB=-1;
	/**
	 * One-shot flag: refreshRows shows the empty-list dialog only while this is true and clears it
	 * when it does.
	 */
	public boolean showEmptyAlert=false;


	/**
	 * Pulling down calls onRefresh, which requests new data; refreshList stops the spinner once
	 * rows are rebuilt.
	 */
	SwipeRefreshLayout swipeRefresh;

	/**
	 * One table row for a single ticket: thumbnail, info column and arrow, with a stamp overlay
	 * for used or expired tickets. Each row owns its own image loader and acts as the loader's
	 * callback and as the worker Runnable that scales the loaded bitmap.
	 */
	private class TicketRow
			extends TableRow
			implements Runnable,PalletImageManager.ImageCallback{

		/**
		 * Created once per row, so each row's load result comes back to that row's onImageReady.
		 */
		PalletImageManager imageLoader
				=new PalletImageManager(getActivity());

		ImageView thumbnail;
		Bitmap sourceBitmap;
		
		public TicketRow(Context context){
			super(context);
			this.imageLoader.downsample=true;
			this.imageLoader.setCallback(this);
		}

		/**
		 * Builds the stamp overlay; type 0 means used and also draws the date, and any other type
		 * gets the expired stamp with no date. Images are read from the common asset directory in
		 * SessionPrefs, so a missing file leaves the ImageView empty.
		 */
		private FrameLayout buildStamp(int type,Date availabledAt){
			FrameLayout frame=new FrameLayout(getActivity());

			String path="ticket/ticket_hanko_finished.png";
			if(type==0){
				//使用済の場合
				path="ticket/ticket_hanko_finished.png";
			} else {
				//期限が切れている場合
				path="ticket/ticket_hanko_expired.png";
			}
			Bitmap bitmap
					=BitmapFactory.decodeFile(new File(
							SessionPrefs.getInstance(activity.
									getApplicationContext()).getUrlCommon()
									+path).getAbsolutePath());

			ImageView stamp=new ImageView(getActivity());
			stamp.setImageBitmap(bitmap);

			// Same margin on all four sides of the stamp, scaled by getAccelX; at a factor of 1.5
			// this gives 30 px.
			int mar=(int)(20f*activity.getAccelX());
			FrameLayout.LayoutParams stampParam
					=new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT
						,FrameLayout.LayoutParams.WRAP_CONTENT);
			stampParam.setMargins(mar,mar,mar,mar);
			stampParam.gravity=Gravity.CENTER;

			stamp.setLayoutParams(stampParam);

			frame.addView(stamp);

			if(type==0){
				//使用済の場合は日付も表示
				GregorianCalendar gc=new GregorianCalendar();
				// The date comes from the caller; for used tickets it is the creation time of the
				// ticket's last history entry.
				gc.setTime(availabledAt);

				TextView dateText=new TextView(getActivity());
				dateText.setTextColor(Color.rgb(216,41,6));
				dateText.setTextSize(activity.getAccelX()*14f);
				String dateString="";
				// Only the exact default locale "en" gets month. day. year order; every other
				// locale, including en_US, gets year. month. day. Each field is zero-padded to two
				// digits and the year is reduced modulo 100.
				if(Locale.getDefault().toString().equals("en")){
					dateString=String.format("%02d",gc.get(Calendar.MONTH)+1)+". "+
							String.format("%02d",gc.get(Calendar.DAY_OF_MONTH))+". "+
							String.format("%02d",gc.get(Calendar.YEAR)%100);
				} else {
					dateString=String.format("%02d",gc.get(Calendar.YEAR)%100)+". "+
							String.format("%02d",gc.get(Calendar.MONTH)+1)+". "+
							String.format("%02d",gc.get(Calendar.DAY_OF_MONTH));
				}
				dateText.setText(dateString);

				//スタンプ画像の幅を基準に位置を調整
				int imgWidth=bitmap.getWidth();

				FrameLayout.LayoutParams dateParam
						=new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT
								,FrameLayout.LayoutParams.WRAP_CONTENT);
				// The left margin is a quarter of the stamp bitmap's width, which pushes the
				// centred date to the right on the stamp. A stamp 200 px wide gives a 50 px left
				// margin.
				dateParam.setMargins(
						(int)(imgWidth*0.25)
						,mar,mar,mar);
				dateParam.gravity=Gravity.CENTER;

				dateText.setLayoutParams(dateParam);

				frame.addView(dateText);
			}

			return frame;
		}

		/**
		 * Fills this row for the ticket at list index crow and returns the row itself, so
		 * refreshRows can add it straight to the table. If the list holds null at that index, the
		 * row is returned with no children.
		 */
		private TableRow buildRow(final int crow){
			final TicketList.Ticket ticket
					=RootActivityImpl.ticketList.getTickets().get(crow);
			if(ticket==null) return this;
			
			// All widths are fractions of getTouchX. For a value of 720 this gives a 14 px margin,
			// a 202 px square thumbnail and a 388 px info column.
			int mar=(int)(activity.getTouchX()*0.02);
			Context ctx=getActivity();

			this.thumbnail=new ImageView(ctx);
			this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			//サムネイルサイズ設定
			int thumbnailWidth=(int)(activity.getTouchX()*0.281);

			
			// Positive ids are fetched through the loader and shown later by onImageReady and run.
			// A -2 id gets the sample placeholder, and any other value gets the no-image
			// placeholder.
			if(ticket.getThumbnailImageId()>0) {
				//画像の読み込み
				String id=String.valueOf(ticket.getThumbnailImageId());
				String key=id;
				this.imageLoader.loadImage(getActivity(),"id="+id,key);
			} else {
				String path;
				if(ticket.getThumbnailImageId()==-2){
					//見本チケットの場合
					path="ticket/sample_thumbnail.png";
				} else {
					path="ticket/ticket_list-noimg.png";
				}

				path=SessionPrefs.getInstance(activity.
						getApplicationContext()).getUrlCommon()+path;
				
				Bitmap bitmap
						=BitmapFactory.decodeFile(new File(path).getAbsolutePath());
				// Placeholders are scaled to the thumbnail square only when getAccelX differs from
				// 1; otherwise the file is used at its own size.
				if(activity.getAccelX()!=1.0f) {
					bitmap=CommonUtils.scaleBitmap(bitmap,
							((double) thumbnailWidth),
							((double) thumbnailWidth));
				}
				// Clearing the bitmap before setting the new one forces the ImageView to drop any
				// previously held bitmap.
				this.thumbnail.setImageBitmap(null);
				this.thumbnail.setImageBitmap(bitmap);
			}

			ctx=getActivity();
			FrameLayout frame=new FrameLayout(ctx);
			LinearLayout l=buildInfo(crow);

			// Children are added in column order (thumbnail, info frame, arrow), so this order
			// sets their left-to-right placement in the row.
			TableRow.LayoutParams pt=new TableRow.LayoutParams(thumbnailWidth,thumbnailWidth);
			pt.setMargins(mar,mar,mar/2,mar);
			this.addView(this.thumbnail,pt);

			pt=new TableRow.LayoutParams((int)(activity.getTouchX()*0.54),TableRow.LayoutParams.MATCH_PARENT);
			pt.setMargins(mar/2,mar/2,mar,mar/2);
			frame.addView(l);

			this.addView(frame,pt);

			// The arrow reuses the disabled "next" navigation image from the common assets, scaled
			// like the other chrome bitmaps.
			String path
					=SessionPrefs.getInstance(activity.
							getApplicationContext()).getUrlCommonCommon()
							+"/menu/menu_controll_next_disabled.png";
			Bitmap bitmap=BitmapFactory.decodeFile(new File(path).getAbsolutePath());
			if(activity.getAccelX()!=1.0f) {
				bitmap = CommonUtils.scaleBitmap(bitmap
						, bitmap.getWidth() * activity.getAccelX()
						, bitmap.getHeight() * activity.getAccelX());
			}

			ImageView arrow
					=new ImageView(getActivity());
			arrow.setImageBitmap(bitmap);
			
			int w=bitmap.getWidth();
			int h=bitmap.getHeight();
			pt=new TableRow.LayoutParams(w,h);
			pt.rightMargin=(int)(activity.getTouchX()*0.03);
			pt.gravity=Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			
			this.addView(arrow,pt);



			// A ticket counts as valid only when it is not expired and still has inventory. The
			// sample tag is keyed on getId() being -2, separately from the thumbnail id check
			// above.
			if(!ticket.isExpired() && ticket.getInventoryQuantity()>0){
				//有効なチケットの場合
				//見本チケットは”見本”タグを追加する
				if(ticket.getId()==-2){
					Context context=getActivity();
					TextView t=new TextView(context);
					t.setTextSize(activity.getAccelX()*23f);
					t.setTextColor(Color.rgb(0xe9, 0x21, 0x14));
					t.setText(getResources().getString(R.string.ticket_sample_tag));

					FrameLayout.LayoutParams lp
							=new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT
								,FrameLayout.LayoutParams.WRAP_CONTENT);

					lp.gravity= Gravity.CENTER;
					t.setLayoutParams(lp);

					frame.addView(t);
				}

				//背景色をリストの標準色に
				this.setBackgroundResource(R.drawable.ticket_list_bg);
			} else {
				//使用済または期限切れの場合
				this.setBackgroundResource(R.drawable.ticket_used_bg);
				Date availabledAt;
				int type;
				// Used requires both zero inventory and at least one history entry. Otherwise, for
				// example zero inventory with no history, the expired stamp is chosen.
				if(ticket.getInventoryQuantity()==0
						&& ticket.getHistories().size()>0){
					//使用済
					type=0;
					TicketList.TicketHistory th
							=ticket.getHistories().get(ticket.getHistories().size()-1);
					availabledAt=th.getCreated();
				} else {
					//有効期限切れ
					type=1;
					// The current time is passed only to fill the parameter; buildStamp draws no
					// date for type 1.
					availabledAt=new Date();
				}

				frame.addView(buildStamp(type,availabledAt));
			}
			
			// The ticket id is turned into a string here and parsed back with Integer.valueOf on
			// click, so a value outside int range would throw at click time.
			final String teisyoki_ticket_id = String.valueOf(ticket.getTicketsId());
			final int id = ticket.getId();
			this.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view){
						Bundle params = new Bundle();
						params.putInt("TICKET_ID", Integer.valueOf(teisyoki_ticket_id));
						params.putInt("ID", id);
						// Only tickets with getOnetime() equal to 1 are stored as the selected
						// ticket; every other click clears the selection before the server call
						// and the log event.
						if(ticket.getOnetime()==1){
							activity.setSelectedTicket(ticket);
						}else{
							activity.setSelectedTicket(null);
						}
						activity.sendJsonToServer("ticket",String.valueOf(teisyoki_ticket_id));
						TicketListFragment.this.listener.logEvent(
								TicketListFragment.this.tag,"move_ticket_detail",params);

					}
				});
				return this;
		}

		/**
		 * Builds the vertical text column: title, then a remaining-count line for tickets with
		 * getOnetime() equal to 0, then a footer with the validity period.
		 */
		private LinearLayout buildInfo(int crow){
			TicketList.Ticket ticket=RootActivityImpl.ticketList.getTickets().get(crow);
			if(ticket==null) return this;

			// Product of both accel factors; used here only for the top margins and the date
			// label's right margin.
			float scale=activity.getAccelY()*activity.getAccelX();
			Context ctx=getActivity();
			LinearLayout frame=new LinearLayout(ctx);
			frame.setOrientation(LinearLayout.VERTICAL);

			// For getOnetime() equal to 0, NUM in the title is the original total, remaining plus
			// used. For example, 3 left and 2 used gives 5.
			int total=ticket.getInventoryQuantity()+ticket.getUsedQuantity();
			
			String title="";
			if(ticket.getOnetime()==0){
				String base=getResources().getString(R.string.ticket_title_format);
				title=base.replace("TICKETTITLE",ticket.getName()).replace("NUM",String.valueOf(total));
			} else {
				String base=getResources().getString(R.string.ticket_per_title_format);
				title=base.replace("TICKETTITLE",ticket.getName());
			}

			Context context=getActivity();
			final TextView titleText=new TextView(context);
			titleText.setTextSize(activity.getAccelX()*16f);
			titleText.setTypeface(null,Typeface.BOLD);
			titleText.setMaxLines(2);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleText.setTextColor(Color.rgb(68,68,68));

			//描画時点での高さがわかってからEllipsizeの処理をおこなう
			titleText.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// Runs once, after the first layout pass when the TextView has its size, then
					// trims the text to 3 lines with an ending ellipsis. Removing the listener
					// first keeps it from running again on later layouts.
					@Override
					public void onGlobalLayout() {
						// detach listener after first pass
						titleText.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						CommonUtils.ellipsizeLines(titleText
								,3
								,TextUtils.TruncateAt.END);
					}
				});

			titleText.setText(title);
			LinearLayout.LayoutParams tp
					=new LinearLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			tp.topMargin=(int)(scale*10);
			titleText.setLayoutParams(tp);
			frame.addView(titleText);
			titleText.invalidate();

			//回数券の場合
			if(ticket.getOnetime()==0){
				//残りの回数欄
				String subtitle=getResources().getString(R.string.ticketnum_format_pattern1)
						.replace("NUM",String.valueOf(ticket.getInventoryQuantity()));

				TextView leftText=new TextView(getActivity());
				leftText.setTextSize(activity.getAccelX()*12f);
				leftText.setSingleLine(true);
				leftText.setTextColor(Color.rgb(93,93,93));
				leftText.setText(subtitle);

				tp=new LinearLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
				tp.topMargin=(int)(scale*10);
				leftText.setLayoutParams(tp);

				frame.addView(leftText);
				leftText.invalidate();

			}

			//footer: 有効期限ラベル
			FrameLayout footFrame=new FrameLayout(getActivity());
			ctx=getActivity();
			LinearLayout.LayoutParams llpr
					= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
					,LinearLayout.LayoutParams.MATCH_PARENT);

			// This replaces the params built just above, giving the footer a width of 0.67 of
			// getTouchX.
			llpr=new LinearLayout.LayoutParams((int)(activity.getTouchX()*0.67),LinearLayout.LayoutParams.MATCH_PARENT);
			footFrame.setLayoutParams(llpr);

			TextView dateLabel=new TextView(getActivity());
			dateLabel.setTextSize(activity.getAccelX()*11f);
			dateLabel.setTextColor(Color.rgb(156,156,156));

			Date availabledAt=ticket.getAvailabledAt();
			Date expiredAt=ticket.getExpiredAt();
			String format=getResources().getString(R.string.expired_format_pattern3);

			// The format is chosen by override. Pattern 3 is the default, pattern 2 is used when
			// the start date is missing, and a missing end date switches to the no-deadline
			// format, even when the start date is also missing.
			if(availabledAt==null){
				//販売開始日が未定の場合
				format=getResources().getString(R.string.expired_format_pattern2);
			}
			if(expiredAt==null || expiredAt.equals("null")){
				//有効期限なし
				format=getResources().getString(R.string.expired_format_no_dealine_list);
			}

			//利用可能期間のフォーマット
			GregorianCalendar gc=new GregorianCalendar();
			// Uppercase placeholders take the start date, or the end date when there is no start.
			// If both are missing, the calendar keeps the current time.
			if(availabledAt!=null) {
				gc.setTime(availabledAt);
			} else if(expiredAt!=null) {
				gc.setTime(expiredAt);
			}
			
			// String.replace is case-sensitive, so YYYY/MM/DD and the lowercase yyyy/mm/dd used
			// below are separate placeholders in the format.
			String expiredDate=format
						.replace("YYYY",String.valueOf(gc.get(Calendar.YEAR)))
						.replace("MM",String.format("%02d",gc.get(Calendar.MONTH)+1))
						.replace("DD",String.format("%02d",gc.get(Calendar.DAY_OF_MONTH)));

			// The end date fills the lowercase placeholders only when both dates exist. With one
			// date missing, the lowercase placeholders in the chosen format are left unfilled.
			if(availabledAt!=null && expiredAt!=null) {
				//販売期限入力 .. yyyy/mm/dd
				gc.setTime(expiredAt);
				expiredDate=expiredDate
					.replace("yyyy",String.valueOf(gc.get(Calendar.YEAR)))
					.replace("mm",String.format("%02d",gc.get(Calendar.MONTH)+1))
					.replace("dd",String.format("%02d",gc.get(Calendar.DAY_OF_MONTH)));
			}

			dateLabel.setGravity(Gravity.LEFT|Gravity.BOTTOM);
			dateLabel.setText(expiredDate);
			FrameLayout.LayoutParams flpr=new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT
							,FrameLayout.LayoutParams.WRAP_CONTENT);
			flpr.gravity=Gravity.BOTTOM|Gravity.RIGHT;
			flpr.bottomMargin=(int)(activity.getTouchX()*0.011);
			// Right margin combines a scale-based term and a width-based term; with scale 1 and
			// getTouchX 720 it is 20 + 7 = 27 px.
			flpr.rightMargin=(int)((scale*20)+activity.getTouchX()*0.01);

			dateLabel.setLayoutParams(flpr);
			footFrame.addView(dateLabel);

			frame.addView(footFrame);
			
			return frame;
		}
		
		/**
		 * Loader callback. A "maintenance" key only forwards a maintenance event, and a null
		 * bitmap or a paused fragment drops the result. Otherwise the bitmap is stored and a new
		 * thread runs this row's run() to scale it, so several rows may scale at the same time.
		 */
		@Override
		public void onImageReady(Bitmap bitmap,String key) {
			if(key.equals("maintenance")){
				listener.sendEvent(tag,"maintenance",null);
				return;
			}
			if(bitmap==null) return;
			if(paused) return;
			this.sourceBitmap=bitmap;
			Thread tt=new Thread(this);
			tt.start();
		}

		/**
		 * On collection, the row detaches from its loader and releases its thumbnail and source
		 * bitmap so the bitmap memory is freed.
		 */
		@Override
		protected void finalize()  throws Throwable {
			try{
				super.finalize();
			}finally {
				this.imageLoader.setCallback(null);
				if(this.thumbnail!=null){
					this.thumbnail.setBackground(null);
					this.thumbnail.setImageBitmap(null);
					this.thumbnail=null;
				}
				if(this.sourceBitmap!=null){
					this.sourceBitmap.recycle();
					this.sourceBitmap=null;
				}
			}
		}
		
		/**
		 * Scales the loaded bitmap so it fits the thumbnail square, then multiplies by a
		 * width-dependent factor of 3, 2 or 1.5. For getTouchX 720, the square is 202 px. A
		 * 400x300 image gives min(0.505, 0.673) = 0.505, times 2, so it becomes 404x303. Any
		 * exception ends the thread without updating the view.
		 */
		public void run(){
			try{
				//TableColumn_imageView Widthのみ基準として使用
				int itemWidth=(int)(activity.getTouchX()*0.281);
				//timeのかかるbitmap処理部はスレッドに移動 (複数起動の可能性)
				float scaleX=((float)itemWidth)/sourceBitmap.getWidth();
				float scaleY=((float)itemWidth)/sourceBitmap.getHeight();
				float base=1.5f;
				float size=activity.getTouchX();
				if(size<=540f){
					base=3f;
				} else if(size<=800f && size>540f){
					base=2f;
				}
				// The smaller ratio is kept so both sides fit the square before the factor is
				// applied. A zero ratio skips scaling altogether.
				if((scaleX=Math.min(scaleX,scaleY))!=0){
					sourceBitmap=CommonUtils.scaleBitmap(sourceBitmap
							,sourceBitmap.getWidth()*scaleX*base
							,sourceBitmap.getHeight()*scaleX*base);
				}
				//////////////////////////////////////
				//画像セット部分のみUIスレッド
				//////////////////////////////////////
				new Handler(Looper.getMainLooper()).post(
						new Runnable(){
							@Override
							public void run(){
								if(thumbnail!=null) {
									thumbnail.setImageBitmap(null);
									thumbnail.setImageBitmap(sourceBitmap);
								}
							}
						});
			}catch(Exception ee){
			}
		}
	}

	/**
	 * Every row is given MATCH_PARENT in both directions, so rows fill the table width.
	 */
	private TableLayout.LayoutParams createTableParams(int width,int height){
		TableLayout.LayoutParams params
				= new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT);
		return params;
	}

	/**
	 * Builds the fixed parts of the screen once: optional sale button and divider, the empty
	 * table, the QR button, the footer image, the page buttons and the page label. Rows are not
	 * added here; refreshRows does that. updateNavigation runs last because it uses the buttons
	 * and label created above.
	 */
	private void buildViews(){
		//ScrollViewをコンテンツにする
		this.scrollView=(ScrollView)this.rootLayout
				.findViewById(R.id.scrollView1);

		this.ticketListFrame
				=(FrameLayout)this.scrollView.findViewById(R.id.ticket_list_frame);

		float scale=activity.getAccelY()*activity.getAccelX();

		if(activity.showTicketSaleButton==true){
			//チケット販売ボタンを表示
			Bitmap saleButton=BitmapFactory.decodeResource(this.resources,R.drawable.ticket_sale_btn);
			if(activity.getAccelX()!=1.0f){
				saleButton=CommonUtils.scaleBitmap(
						saleButton,saleButton.getWidth()*activity.getAccelX()
								,saleButton.getHeight()*activity.getAccelX());
			}
			FrameLayout.LayoutParams params  = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.topMargin = (int) (activity.getTouchX() * 0.02);

			ImageView saleImageView = new ImageView(getActivity());
			saleImageView.setLayoutParams(params);

			saleImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			saleImageView.setImageBitmap(saleButton);
			saleImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//オンライン販売ページを開く
					activity.loadWebPage(getResources().getString(R.string.ticket_sale_online_url));
				}
			});
			//ticketListFrameに追加
			this.ticketListFrame.addView(saleImageView);

			FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics));
			// Places the 2 dp divider below the sale button: the button's top margin, an equal
			// gap, and the button's height.
			lineParams.topMargin = (int) ((activity.getTouchX() * 0.02) * 2 + saleButton.getHeight());

			ImageView lineImageView = new ImageView(getActivity());
			lineImageView.setLayoutParams(lineParams);
			lineImageView.setBackgroundColor(Color.parseColor("#e2e2e2"));
			//ticketListFrameに追加
			this.ticketListFrame.addView(lineImageView);
		}

		ticketTable = new TableLayout(this.getActivity());

		int t=this.page*8+1;
		int l=(this.page*8)+8;
		if(l>RootActivityImpl.ticketList.getTickets().size()){
		}


		Bitmap qr_code=BitmapFactory.decodeResource(this.resources,R.drawable.ticket_qr);
		if(activity.getAccelX()!=1.0f){
			qr_code=CommonUtils.scaleBitmap(qr_code
					,qr_code.getWidth()*activity.getAccelX()
					,qr_code.getHeight()*activity.getAccelX());
		}

		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		// Lifts the QR button by 0.165 of getTouchX above the bottom of the root layout; for 720
		// that is 118 px.
		relLayoutParams.bottomMargin=(int)((activity.getTouchX())
				*0.165*1);
		relLayoutParams.rightMargin=(int)((activity.getTouchX()*0.02));

		ImageView qrImageView=new ImageView(this.getActivity());
		qrImageView.setLayoutParams(relLayoutParams);
		qrImageView.setImageBitmap(qr_code);

		//QR コードを画面に追加
		qrImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The QR screen opens only while ticketQrUnavailable is false; otherwise an error dialog is
				// shown.
				if(activity.ticketQrUnavailable==false) {
					//利用可能な場合
					activity.sendEvent(tag, "move_qrcode",(Object)null);
				}else{
					//利用不可能な場合
					String title=getResources().getString(R.string.dialog_error_title);
					String message=getResources().getString(R.string.ticket_scanning_message);
					String close=getResources().getString(R.string.dialog_button_ok);
					activity.showAlertDialog(title,message,close);
				}
			}
		});

		rootLayout.addView(qrImageView);

		//グリッドフレーム ////////
		String _path=SessionPrefs.getInstance(activity.
				getApplicationContext()).getUrlCommonCommon()
				+"news/news_footer_bg.png";
		Bitmap fbg=BitmapFactory.decodeFile(new File(_path).getAbsolutePath());

		if(activity.getAccelX()!=1.0f){
			fbg=CommonUtils.scaleBitmap(fbg,fbg.getWidth()*activity.getAccelX() ,fbg.getHeight()*activity.getAccelX());
		}

		FrameLayout.LayoutParams frameParams=new FrameLayout.LayoutParams((int)(activity.getTouchX()),FrameLayout.LayoutParams.MATCH_PARENT);

		//マージン
		int mar=0;
		if(activity.showTicketSaleButton==true) {
			// When the sale button is shown, the table starts 0.2088 of getTouchX lower so it
			// begins below the button and divider.
			mar = (int)(activity.getTouchX()*0.2088); //TicketSaleOnline分の大きさ
		}

		frameParams.topMargin=mar;

		// The table's bottom margin equals the footer image height, reserving space at the end of
		// the list as tall as the footer.
		frameParams.bottomMargin=fbg.getHeight();
		this.ticketTable.setLayoutParams(frameParams);

		ticketListFrame.addView(this.ticketTable);

		ImageView footerImageView=new ImageView(getActivity());
		footerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		footerImageView.setImageBitmap(fbg);
		relLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footerImageView.setLayoutParams(relLayoutParams);

		rootLayout.addView(footerImageView);
		
		//コントロール部分
		//戻る, 次へ Button
		_path=SessionPrefs.getInstance(activity.
				getApplicationContext()).getUrlCommonCommon()
				+"menu/menu_controll_back.png";

		fbg=BitmapFactory.decodeFile(new File(_path).getAbsolutePath());

		if(activity.getAccelX()!=1.0f){
			fbg=CommonUtils.scaleBitmap(fbg
					, fbg.getWidth() * activity.getAccelX()
					, fbg.getHeight() * activity.getAccelX());
		}

		// Starts with the enabled image; updateNavigation swaps the image and the enabled state to
		// match the current page.
		prevButton=new ImageButton(this.getActivity());
		prevButton.setBackground(null);
		prevButton.setImageBitmap(fbg);
		prevButton.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						goPrevPage();
					}
				});
		relLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		prevButton.setLayoutParams(relLayoutParams);
		
		rootLayout.addView(prevButton);

		pageInfoText=new TextView(this.getActivity());
		pageInfoText.setBackground(null);
		pageInfoText.setTextColor(Color.BLACK);
		pageInfoText.setTextSize((int)(15f*activity.getAccelX()));
		pageInfoText.setGravity(Gravity.CENTER);

		relLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Raises the page label by scale*37 pixels from the bottom, over the footer image.
		relLayoutParams.setMargins(0,0,0,(int)(scale*(37)));
		
		pageInfoText.setLayoutParams(relLayoutParams);

		rootLayout.addView(pageInfoText);

		_path=SessionPrefs.getInstance(activity.
				getApplicationContext()).getUrlCommonCommon()
				+"menu/menu_controll_next_disabled.png";

		fbg=BitmapFactory.decodeFile(new File(_path).getAbsolutePath());

		if(activity.getAccelX()!=1.0f){
			fbg=CommonUtils.scaleBitmap(fbg
					, fbg.getWidth() * activity.getAccelX()
					, fbg.getHeight() * activity.getAccelX());
		}

		nextButton=new ImageButton(this.getActivity());
		nextButton.setBackground(null);
		nextButton.setImageBitmap(fbg);
		nextButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goNextPage();
					}
				});
		relLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButton.setLayoutParams(relLayoutParams);


		rootLayout.addView(nextButton);
		updateNavigation();
	}

	/**
	 * Moves back one page and saves it when not on the first page. Rows and navigation are redrawn
	 * even when the page did not change.
	 */
	private void goPrevPage(){

		if(this.page>0){
			this.page--;
			// 最後に見ていたページを保存
			SessionPrefs.getInstance(activity.
					getApplicationContext()).setPageId(activity.appId,this.page);
		}

		this.refreshRows();
		this.updateNavigation();
	}

	/**
	 * Advances only when the current page's last slot, page*8+8, is still below the list size.
	 * With 8 tickets, page 0 stays; with 9 tickets it moves to page 1, which holds the single
	 * ninth ticket.
	 */
	private void goNextPage(){
		int t=this.page*8+1;
		int l=(this.page*8)+8;
		if(l>=RootActivityImpl.ticketList.getTickets().size()){
			//表示件数が残りない場合
			return ;
		}

		if(t<RootActivityImpl.ticketList.getTickets().size()){
			this.page++;
			// 最後に見ていたページを保存
			SessionPrefs.getInstance(activity.
					getApplicationContext()).setPageId(activity.appId,this.page);
		}
		
		this.refreshRows();
		this.updateNavigation();
	}

	/**
	 * Rebuilds the table for the current page. The window is t..l (1-based, l clamped to the
	 * size), and rows are built for indices t-1 up to x-1. With 20 tickets, page 0 builds indices
	 * 0-7 and page 2 builds 16-19. If a restored page lies past the end, t is clamped to l, so
	 * with 16 tickets on page 2 only index 15 is shown.
	 */
	private void refreshRows(){
		this.ticketTable.removeAllViews();
		System.gc();
		int t=((this.page*8)+1),l=((this.page*8)+8);
		if(l>RootActivityImpl.ticketList.getTickets().size()){
			l=RootActivityImpl.ticketList.getTickets().size();
		}

		if(t>l) t=l;

		int a=l-t;

		// For an empty list t and l are both 0, a stays 0 and x is 0, so the loop only visits i =
		// -1, which the i >= 0 check skips.
		if(l==t && t!=0)a=1;
		else if(t!=0)a=a+1;

		int x=Math.min(a+(this.page*8),l);

		for(int i=t-1;i<x;i++){
			//先頭より前の位置は何もしない
			if(i>=0) {
				TicketRow row = new TicketRow(this.getActivity());
				ticketTable.addView(row.buildRow(i), createTableParams(-1, -1));
			}
		}
		
		this.ticketTable.invalidate();

		//チケットが1件もない場合
		if(RootActivityImpl.ticketList.getTickets().size()==0 && showEmptyAlert){
			showEmptyAlert=false;
			String dtit=resources.getString(R.string.dialog_confirm_title);
			String dmsg=resources.getString(R.string.ticket_empty_list);
			String dclose=resources.getString(R.string.dialog_button_close);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
			alertDialogBuilder.setTitle(dtit).setMessage(dmsg)
					.setPositiveButton(dclose, null)
					.create().show();
		}
	}
	
	/**
	 * Sets the range label and the button states from the same t..l window as refreshRows. For 20
	 * tickets on page 2 the label reads "17～20" plus the total in the unit strings. An empty list
	 * gives "0～0", and next is disabled.
	 */
	private void updateNavigation(){
		
		int t=((this.page*8)+1),l=((this.page*8)+8);
		if(l>RootActivityImpl.ticketList.getTickets().size()){
			l=RootActivityImpl.ticketList.getTickets().size();
		}

		if(t>l) t=l;
		
		String unitBefore=resources.getString(R.string.table_unit_before);
		String unitAfter=resources.getString(R.string.table_unit_after);
		String pageText;
		Bitmap navBmp;
		String bmpPath;
		// For the locales listed here the total sits directly between the unit strings; every
		// other locale gets a space on each side of the number.
		if(Locale.getDefault().toString().contains("ja") ||
				Locale.getDefault().toString().equals("zh_TW") ||
				Locale.getDefault().toString().contains("th") ||
				Locale.getDefault().toString().equals("yo") ||
				Locale.getDefault().toString().equals("en")){
			pageText = String.valueOf(t)+"～"+String.valueOf(l)+"（"+unitBefore
					+String.valueOf(RootActivityImpl.ticketList.getTickets().size())+unitAfter+"）";
		}else{
			pageText = String.valueOf(t)+"～"+String.valueOf(l)+"（"+unitBefore
					+" "+String.valueOf(RootActivityImpl.ticketList.getTickets().size())+" "+unitAfter+"）";
		}

		pageInfoText.setText(pageText);
			
		//前へ
		if(this.page==0) {
			bmpPath = SessionPrefs.getInstance(activity.
					getApplicationContext()).getUrlCommonCommon();
			bmpPath += "menu/menu_controll_back_disabled.png";
			prevButton.setEnabled(false);
		} else {
			bmpPath = SessionPrefs.getInstance(activity.
					getApplicationContext()).getUrlCommonCommon();
			bmpPath += "menu/menu_controll_back.png";
			prevButton.setEnabled(true);
		}
		navBmp=BitmapFactory.decodeFile(new File(bmpPath).getAbsolutePath());
		if(activity.getAccelX()!=1.0f){
			navBmp=CommonUtils.scaleBitmap(navBmp,navBmp.getWidth()*activity.getAccelX() ,navBmp.getHeight()*activity.getAccelX());
		}
		prevButton.setImageBitmap(navBmp);
		
		//次へ
		bmpPath=SessionPrefs.getInstance(activity.
				getApplicationContext()).getUrlCommonCommon();
		bmpPath+="menu/";
		// Next is disabled exactly when the window end reaches the list size, which matches
		// goNextPage's early return.
		if(l==RootActivityImpl.ticketList.getTickets().size()) {
			bmpPath += "menu_controll_next_disabled.png";
			nextButton.setEnabled(false);
		} else {
			bmpPath += "menu_controll_next.png";
			nextButton.setEnabled(true);
		}
		
		navBmp=BitmapFactory.decodeFile(bmpPath);
		if(activity.getAccelX()!=1.0f){
			navBmp=CommonUtils.scaleBitmap(navBmp,navBmp.getWidth()*activity.getAccelX() ,navBmp.getHeight()*activity.getAccelX());
		}
		nextButton.setImageBitmap(navBmp);
	}

	//TicketListの表示リフレッシュ
	private void sendUpdateTicket(){
		// Only asks the listener for updated tickets; the rows change when refreshList is called.
		listener.sendEvent(
				this.tag,"update_ticket",null);
	}
	@Override
	public void onRefresh(){
		this.sendUpdateTicket();
	}

	/**
	 * Public entry for redrawing after the ticket list changes: rebuilds the rows and label, then
	 * stops the swipe spinner if a pull-to-refresh is in progress.
	 */
	public void refreshList(){
		this.refreshRows();
		this.updateNavigation();
		if(swipeRefresh.isRefreshing()){
			swipeRefresh.setRefreshing(false);
		}
	}

	private String ticketTitle="チケット";
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		tag="TicketListFragment";
		// The host activity is cast to RootActivityImpl here, so this fragment works only inside
		// that activity.
		this.activity=(RootActivityImpl)getActivity();
		this.displayMetrics = getActivity().getResources().getDisplayMetrics();
		this.resources=getActivity().getResources();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater
			,ViewGroup container
			,Bundle savedInstanceState) {
		// A kept layout is detached from its old parent and returned as is, so the views built
		// earlier, including the rows, survive view recreation without a rebuild.
		if(this.rootLayout!=null){
			ViewGroup vg=(ViewGroup)(this.rootLayout.getParent());
			if(vg!=null) {
				vg.removeView(this.rootLayout);
			}
			//親Viewを切り離して再利用
			return this.rootLayout;
		}
		// The layout is inflated and built whenever no cached layout exists, including after a
		// state restore.
		if(this.rootLayout==null) { 
			this.rootLayout=(RelativeLayout)(getActivity().getLayoutInflater().inflate(
				R.layout.fragment_ticket_list,null));
			this.rootLayout.setBackgroundColor(Color.WHITE);

			swipeRefresh = (SwipeRefreshLayout) rootLayout.findViewById(R.id.ticket_list_swipe);
			swipeRefresh.setOnRefreshListener(this);
			//最初のところにもどす
			SessionPrefs.getInstance(activity.
					getApplicationContext()).setPageId(activity.appId,0);

			// Building is delayed onto another thread that sleeps and posts back (see run()), so
			// onCreateView returns the empty inflated layout at once.
			Thread buildTh=new Thread(this);
			buildTh.start();
		}
		if(activity!=null) {
			activity.trackFirebaseScreen(ticketTitle);
		}
		return this.rootLayout;
	}
		
	@Override
	public void onDestroy() {
		// Dropping the layout makes the next onCreateView inflate and build everything again
		// instead of reusing it.
		if(this.rootLayout!=null){
			this.rootLayout.removeAllViews();
			this.rootLayout=null;
		}
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onPause() {
		super.onPause();
		paused=true;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if(activity==null) return;
		activity.clearBackFlag();

		//下部のナビゲーションボタンを設定
		if(activity.bottomMenuFragment!=null){

			// Negative values mean no custom side item, and the bottom menu falls back to fixed
			// left 0 and right 2 icons and actions.
			if(leftNavigation>=0) {
				activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
				activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
			}else{
				activity.bottomMenuFragment.setLeftIcon(0);
				activity.bottomMenuFragment.setLeftAction(0);
			}

			if(rightNavigation>=0) {
				activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
				activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
			}else{
				activity.bottomMenuFragment.setRightIcon(2);
				activity.bottomMenuFragment.setRightAction(2);
			}

		}

		if(this.activity.footerFragment!=null) {
			this.activity.setFooterFragmentVisible(false);
		}

		//最後に見ていたページを復元
		page=SessionPrefs.getInstance(activity.
				getApplicationContext()).getPageId(activity.appId);

		if(ticketTable != null && ticketTable.getChildCount() != 0) {
			refreshRows();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void run(){
		try{
			// Waits 400 ms off the main thread before the build is posted; any exception,
			// including an interrupt, ends the thread without building.
			Thread.currentThread().sleep(400);
			new Handler(Looper.getMainLooper()).post(
					new Runnable(){
						@Override
						public void run(){
							// Skips building if onDestroy cleared the layout during the wait.
							if(rootLayout==null) return;
							buildViews();
							sendUpdateTicket();
							if(activity!=null){

								if(activity.bottomMenuFragment!=null) {
									activity.setHeaderVisible(true);
								}
							}
						}
					});
		}catch(Exception ee){

		}

	}
}
