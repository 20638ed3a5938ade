/*
 * Screen for creating or editing one timeline entry, made of a comment and up to four photos, with
 * a delete button only when an existing entry is edited. onCreate reads the arguments and looks up
 * the entry in RootActivityImpl.timelineList. onCreateView builds absolutely positioned views and
 * fills them from that entry, asking PalletImageManager for stored photos; its onImageReady
 * callback routes each bitmap to the slot holding that id. A tap on a slot sets pickTarget and
 * sends an event, and setPickedImage later fills that slot and marks it pending. The busy flag
 * gates requests, and two builders produce the query strings.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.TimelineList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Each of the four photo slots is spread over parallel numbered fields (button, overlay, id, URI,
 * pending flag), so a change to one slot must be repeated for the other three.
 */
public class TimelineEditFragment extends AbstractCommonFragment implements PalletImageManager.ImageCallback {

    /**
     * Host activity, cast once in onCreate and again in onCreateView; supplies the size factors,
     * shared menus and the image saver.
     */
    RootActivityImpl activity;
    Resources resources;

    /**
     * Inflated layout root; onDestroy empties it and sets it to null, which makes the next
     * onCreateView rebuild everything.
     */
    RelativeLayout rootView;
    EditText commentField;
    ImageView photoButton1;
    ImageView photoOverlay1;
    ImageView photoButton2;
    ImageView photoOverlay2;
    ImageView photoButton3;
    ImageView photoOverlay3;
    ImageView photoButton4;
    ImageView photoOverlay4;

    /**
     * Product of the activity's getAccelY and getAccelX; every design margin below is multiplied
     * by it, so with both at 1.0 a margin of 80 stays 80 px.
     */
    float scale;
    /**
     * Slash-separated date text from the arguments; the builders split it on "/" and so expect
     * exactly three parts.
     */
    String timelineDate;
    /**
     * -1 marks a new entry: no id parameter is sent and no delete button is shown. Bundle.getInt
     * returns 0 for a missing key, so a caller must pass -1 explicitly.
     */
    int timelineId;
    /**
     * Stays null for a new entry, for an id not found in the list, and for an entry whose content
     * equals the install text.
     */
    TimelineList.TimelineItem timelineItem = null;
    /**
     * Read only by buildDateQuery; any non-zero value makes it split timelineDate as it arrived.
     */
    int timelineDateDetail = 0; //0のとき、日付をロケールの形式に変換してから分割する
    /**
     * Set only by beginRequest; cleared by a rejected comment in buildCommentParams and by the
     * delete button.
     */
    boolean busy = false; //処理中フラグ
    /**
     * Slot chosen by the last tap, 1 to 4; 0 means no slot, and setPickedImage then ignores the
     * bitmap.
     */
    int pickTarget = 0;
    /**
     * Per slot: -1 means empty, 0 means a picked photo that has no server id yet, and a positive
     * value is a stored image id. Only positive ids are sent by buildCommentParams.
     */
    int imageId1 = -1;
    int imageId2 = -1;
    int imageId3 = -1;
    int imageId4 = -1;

    /**
     * Source URI of the photo picked for each slot; getPendingUri returns it while the slot's
     * pending flag is set.
     */
    Uri photoUri1;
    Uri photoUri2;
    Uri photoUri3;
    Uri photoUri4;

    /**
     * True from setPickedImage until setPendingImageId assigns that slot its server id.
     */
    boolean pendingUpload1 = false;
    boolean pendingUpload2 = false;
    boolean pendingUpload3 = false;
    boolean pendingUpload4 = false;

    PalletImageManager apiClient;//Web API 画像接続クラス

    int iconHeight = 0;//画像を選択ボタンの高さ
    int iconWidth = 0;//画像を選択ボタンの幅

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        tag = "TimelineEditFragment";
        busy = false;

        apiClient = new PalletImageManager(getActivity());//APIを設定
        // Registers this fragment so that onImageReady receives the results of the loadImage calls
        // made in applyTimelineItem.
        apiClient.setCallback(this);//APIで処理後に呼び出すメソッドを設定

        //引数取得
        Bundle bData = getArguments();
        timelineDate = bData.getString("TIMELINE_DATE");
        timelineId = bData.getInt("TIMELINE_ID");
        timelineDateDetail = bData.getInt("TIMELINE_DATE_DETAIL");

        //ルートアクティビティ取得(共通処理用)
        activity = (RootActivityImpl) getActivity();

        //リソース取得
        resources = getActivity().getResources();

        //編集対象のデータを検索
        String strInstall = resources.getString(R.string.timeline_install_txt);
        // Linear search for the first item with a matching id whose content is not the install
        // text; an item holding that text is skipped, so the screen opens empty for it.
        if (timelineId != -1) {
            for (TimelineList.TimelineItem item : RootActivityImpl.timelineList.getItems()) {
                if (item.getId() == timelineId) {
                    if (!item.getContent().equals(strInstall)) {
                        timelineItem = item;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        // Views are built on a fresh start or when this instance has no rootView yet. Otherwise the
        // rootView kept in this instance is returned as it is.
        if (savedState == null || rootView == null) {
            //ルートView取得(レイアウトフレームを取得)
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_timeline_edit, null);

            //ルートアクティビティ取得(共通処理用)
            activity = (RootActivityImpl) getActivity();

            //リソース取得
            resources = getActivity().getResources();

            // The path is built from a SessionPrefs value and read as a local file;
            // BitmapFactory.decodeFile returns null when the file can't be decoded.
            String fImagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png";

            //画像設定
            Bitmap bmp = BitmapFactory.decodeFile(new File(fImagePath).getAbsolutePath());
            rootView.setBackground(new BitmapDrawable(getResources(), bmp));

            //コンテンツ生成
            buildViews();

            // Must follow buildViews, because it writes into commentField and starts image loads
            // whose callback needs the overlay views.
            applyTimelineItem();
        }

        return rootView;
    }

    /**
     * Places every view at a fixed design offset multiplied by scale inside the scroll view's
     * FrameLayout. Later addView calls draw on top, which is how each overlay covers its button.
     */
    private void buildViews() {

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout frame = (FrameLayout) scrollView.findViewById(R.id.timeline_edit_frame);

        // The local scale in setPickedImage is computed the same way, but it does not update this
        // field.
        scale = activity.getAccelY() * activity.getAccelX();//変化率

        String strTitle = resources.getString(R.string.timeline_edit_title);
        Bitmap bmp;
        String filePath;


        //ヘッダーテキストを表示
        TextView txtTitle = new TextView(getActivity());
        // TextView.setTextSize takes sp, so the title is 16 sp times getAccelX; at 1.5 that gives
        // 24 sp.
        txtTitle.setTextSize(activity.getAccelX() * 16);
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        txtTitle.setTextColor(Color.BLACK);
        txtTitle.setText(strTitle);

        // 表示場所を設定
        FrameLayout.LayoutParams frameLayoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // gravity TOP plus topMargin gives an absolute vertical position inside the FrameLayout.
        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (18 * scale);
        txtTitle.setLayoutParams(frameLayoutParams);
        frame.addView(txtTitle);

        //オーバーレイ画像間隔
        int iDiffer = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());

        // All four slots decode the same camera icon file separately, each getting its own bitmap
        // and drawable.
        filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png";
        //画像１を設定
        bmp = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
        // Icons are sized by getAccelX alone, while margins use scale; a 100x100 icon at 1.5
        // becomes 150x150, and at exactly 1.0 the decoded bitmap is used as is.
        if (activity.getAccelX() != 1.0f) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }

        // Taken from the first slot's scaled icon only; setPickedImage reads these values.
        iconHeight = bmp.getHeight();
        iconWidth = bmp.getWidth();
        photoButton1 = new ImageView(getActivity());
        photoButton1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Drawable drawbale1 = new BitmapDrawable(getResources(), bmp);
        // View.setBackground exists from API 16 (JELLY_BEAN); older devices use the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            photoButton1.setBackgroundDrawable(drawbale1);
        else
            photoButton1.setBackground(drawbale1);

        // The overlay starts with the same icon drawable as its button and stays GONE until a
        // photo is picked or loaded.
        photoOverlay1 = new ImageView(getActivity());
        photoOverlay1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            photoOverlay1.setBackgroundDrawable(drawbale1);
        else
            photoOverlay1.setBackground(drawbale1);

        // When busy, taps are ignored so a slot can't change mid-request. Otherwise the slot
        // number is stored before the event is sent, so the bitmap that comes back through
        // setPickedImage lands here.
        photoButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                pickTarget = 1;
                listener.sendEvent(tag, "timeline_edit_get", null);
            }
        });

        // Offers to save the photo only when the overlay has an image set through setImageBitmap;
        // the icon background is not counted. Returning true consumes the press so no click
        // follows.
        photoButton1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // getDrawable returns the image content, not the background, so an unfilled slot
                // does nothing.
                if (photoOverlay1.getDrawable() != null) {
                    BitmapDrawable overlayResult = (BitmapDrawable) photoOverlay1.getDrawable();
                    activity.imageSaver.showSaveDialog(overlayResult.getBitmap());
                }
                return true;
            }
        });

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (80 * scale);
        frameLayoutParams.leftMargin = (int) (16 * scale);
        photoButton1.setLayoutParams(frameLayoutParams);

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(bmp.getWidth() - iDiffer,
                bmp.getHeight() - iDiffer);
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (86 * scale);
        frameLayoutParams.leftMargin = (int) (22 * scale);
        photoOverlay1.setLayoutParams(frameLayoutParams);
        // Hidden until setPickedImage or onImageReady makes it VISIBLE.
        photoOverlay1.setVisibility(View.GONE);

        frame.addView(photoButton1);
        frame.addView(photoOverlay1);

        filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png";
        //画像２を設定
        bmp = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }

        photoButton2 = new ImageView(getActivity());
        photoButton2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Drawable drawbale2 = new BitmapDrawable(getResources(), bmp);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            photoButton2.setBackgroundDrawable(drawbale2);
        else
            photoButton2.setBackground(drawbale2);

        photoOverlay2 = new ImageView(getActivity());
        photoOverlay2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            photoOverlay2.setBackgroundDrawable(drawbale2);
        else
            photoOverlay2.setBackground(drawbale2);

        photoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                pickTarget = 2;
                listener.sendEvent(tag, "timeline_edit_get", null);
            }
        });

        photoButton2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (photoOverlay2.getDrawable() != null) {
                    BitmapDrawable overlayResult = (BitmapDrawable) photoOverlay2.getDrawable();
                    activity.imageSaver.showSaveDialog(overlayResult.getBitmap());
                }
                return true;
            }
        });

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (80 * scale);
        // Same layout as slot 1, moved to the right column at 359 (overlay at 365).
        frameLayoutParams.leftMargin = (int) (359 * scale);
        photoButton2.setLayoutParams(frameLayoutParams);

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(bmp.getWidth() - iDiffer,
                bmp.getHeight() - iDiffer);
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (86 * scale);
        frameLayoutParams.leftMargin = (int) (365 * scale);
        photoOverlay2.setLayoutParams(frameLayoutParams);
        photoOverlay2.setVisibility(View.GONE);

        frame.addView(photoButton2);
        frame.addView(photoOverlay2);

        filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png";
        //画像３を設定
        bmp = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }

        photoButton3 = new ImageView(getActivity());
        photoButton3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Drawable drawbale3 = new BitmapDrawable(getResources(), bmp);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            photoButton3.setBackgroundDrawable(drawbale3);
        else
            photoButton3.setBackground(drawbale3);

        photoOverlay3 = new ImageView(getActivity());
        photoOverlay3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            photoOverlay3.setBackgroundDrawable(drawbale3);
        else
            photoOverlay3.setBackground(drawbale3);

        photoButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                pickTarget = 3;
                listener.sendEvent(tag, "timeline_edit_get", null);
            }
        });

        photoButton3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (photoOverlay3.getDrawable() != null) {
                    BitmapDrawable overlayResult = (BitmapDrawable) photoOverlay3.getDrawable();
                    activity.imageSaver.showSaveDialog(overlayResult.getBitmap());
                }
                return true;
            }
        });

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        frameLayoutParams.gravity = Gravity.TOP;
        // Second row at 420 (overlay at 426); slot 4 combines this row with the right column.
        frameLayoutParams.topMargin = (int) (420 * scale);
        frameLayoutParams.leftMargin = (int) (16 * scale);
        photoButton3.setLayoutParams(frameLayoutParams);

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(bmp.getWidth() - iDiffer,
                bmp.getHeight() - iDiffer);
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (426 * scale);
        frameLayoutParams.leftMargin = (int) (22 * scale);
        photoOverlay3.setLayoutParams(frameLayoutParams);
        photoOverlay3.setVisibility(View.GONE);

        frame.addView(photoButton3);
        frame.addView(photoOverlay3);

        filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png";
        //画像４を設定
        bmp = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }

        photoButton4 = new ImageView(getActivity());
        photoButton4.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Drawable drawbale4 = new BitmapDrawable(getResources(), bmp);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            photoButton4.setBackgroundDrawable(drawbale4);
        else
            photoButton4.setBackground(drawbale4);


        photoOverlay4 = new ImageView(getActivity());
        photoOverlay4.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            photoOverlay4.setBackgroundDrawable(drawbale4);
        else
            photoOverlay4.setBackground(drawbale4);

        photoButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                pickTarget = 4;
                listener.sendEvent(tag, "timeline_edit_get", null);
            }
        });

        photoButton4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (photoOverlay4.getDrawable() != null) {
                    BitmapDrawable overlayResult = (BitmapDrawable) photoOverlay4.getDrawable();
                    activity.imageSaver.showSaveDialog(overlayResult.getBitmap());
                }
                return true;
            }
        });

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (420 * scale);
        frameLayoutParams.leftMargin = (int) (359 * scale);
        photoButton4.setLayoutParams(frameLayoutParams);

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(bmp.getWidth() - iDiffer,
                bmp.getHeight() - iDiffer);
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (426 * scale);
        frameLayoutParams.leftMargin = (int) (365 * scale);
        photoOverlay4.setLayoutParams(frameLayoutParams);
        photoOverlay4.setVisibility(View.GONE);

        frame.addView(photoButton4);
        frame.addView(photoOverlay4);


        // Comment image placed above the comment field.
        filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/history_comment.png";
        //コメント画像を設定
        bmp = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
        }

        ImageView imageView1 = new ImageView(getActivity());
        imageView1.setImageBitmap(bmp);

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (795 * scale);
        frameLayoutParams.leftMargin = (int) (14 * scale);
        imageView1.setLayoutParams(frameLayoutParams);

        frame.addView(imageView1);


        // Date label is centred horizontally within what is left after its 465-unit left margin.
        TextView txtDate = new TextView(getActivity());
        txtDate.setTextSize(activity.getAccelX() * 15);
        txtDate.setGravity(Gravity.CENTER_HORIZONTAL);
        txtDate.setTextColor(Color.LTGRAY);


        String strTxt = "";
        // Locale.toString gives forms such as "ja_JP". For text A/B/C, Japanese, zh_TW, yo and any
        // English locale show it unchanged; Thai and Vietnamese show C/B/A; all other locales show
        // B/C/A.
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo") || Locale.getDefault().toString().contains("en")) {
            strTxt = timelineDate;
        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            // Splits on "/" and indexes up to 2, so timelineDate must have three parts in these
            // branches.
            String[] fmtStr = timelineDate.split("/");
            strTxt = fmtStr[2] + "/" + fmtStr[1] + "/" + fmtStr[0];
        } else {
            String[] fmtStr = timelineDate.split("/");
            strTxt = fmtStr[1] + "/" + fmtStr[2] + "/" + fmtStr[0];
        }
        txtDate.setText(strTxt);

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (823 * scale);
        frameLayoutParams.leftMargin = (int) (465 * scale);
        txtDate.setLayoutParams(frameLayoutParams);

        frame.addView(txtDate);

        //コメント入力用ヒントテキスト取得
        String strHint = resources.getString(R.string.timeline_edit_hint);
        String strHint2 = resources.getString(R.string.timeline_edit_hint_2);

        //コメント入力を設定
        commentField = new EditText(getActivity());
        // The hint is shown in small text by wrapping both hint strings in an HTML small tag.
        commentField.setHintTextColor(Color.parseColor("#CBCBCB"));
        commentField.setHint(
                Html.fromHtml("<small>" + strHint + " " + strHint2 + "</small>"));
        commentField.setGravity(Gravity.TOP);
        commentField.setPadding(0, 0, 0, 0);
        commentField.setBackgroundColor(Color.TRANSPARENT);

        // Software layer type for this field only.
        commentField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        commentField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // EditTextがタッチ専有にならないように、タッチイベントを親Viewに渡す
                return false;
            }
        });

        // 表示場所を設定
        frameLayoutParams = new FrameLayout.LayoutParams(
                (int) ((activity.getTouchX()) * 0.87),
                (int) ((activity.getTouchX()) * 0.158));
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.topMargin = (int) (906 * scale);
        frameLayoutParams.leftMargin = (int) (50 * scale);
        commentField.setLayoutParams(frameLayoutParams);

        frame.addView(commentField);

        // Only an existing entry (timelineId other than -1) gets a delete button.
        if (timelineId != -1) {
            // 削除ボタンを表示
            filePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/timeline_edit_delete.png";
            bmp = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
            if (activity.getAccelX() != 1.0f) {
                bmp = CommonUtils.scaleBitmap(bmp,
                        bmp.getWidth() * activity.getAccelX(), bmp.getHeight() * activity.getAccelX());
            }

            ImageButton button1 = new ImageButton(getActivity());
            button1.setImageBitmap(bmp);
            // Clears busy instead of testing it, so the remove event is sent even while another
            // request is flagged.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    busy = false;
                    listener.sendEvent(tag, "timeline_edit_remove", null);
                }
            });

            // 表示場所を設定
            frameLayoutParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            // CENTER_HORIZONTAL with a topMargin centres the button across the frame at that
            // height.
            frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            frameLayoutParams.topMargin = (int) (1083 * scale);
            button1.setLayoutParams(frameLayoutParams);

            frame.addView(button1);
        } else {
            // 表示場所を設定
            frameLayoutParams = new FrameLayout.LayoutParams(
                    (int) ((activity.getTouchX()) * 0.87),
                    (int) ((activity.getTouchX()) * 0.158));
            frameLayoutParams.gravity = Gravity.TOP;
            frameLayoutParams.topMargin = (int) (906 * scale);
            frameLayoutParams.leftMargin = (int) (50 * scale);
            commentField.setLayoutParams(frameLayoutParams);

        }
    }

    /**
     * Does nothing without a matched entry, so a new entry opens with an empty comment and
     * icon-only slots.
     */
    private void applyTimelineItem() {
        if (timelineItem == null) return;

        // A single space is the content buildDateQuery sends, so entries saved that way open with
        // an empty field instead of a blank character.
        if (!timelineItem.getContent().equals(" ")) {
            commentField.setText(timelineItem.getContent());
        }

        // Only positive ids are loaded. The id is stored before the request, and its decimal text
        // doubles as the callback tag, which onImageReady compares with imageId1 to imageId4.
        if (timelineItem.getImage1Id() > 0) {
            imageId1 = timelineItem.getImage1Id();
            String sImage = String.valueOf(imageId1);
            String sParam = "id=" + sImage;
            apiClient.loadImage(getActivity(), sParam, sImage);
        }

        if (timelineItem.getImage2Id() > 0) {
            imageId2 = timelineItem.getImage2Id();
            String sImage = String.valueOf(imageId2);
            String sParam = "id=" + sImage;
            apiClient.loadImage(getActivity(), sParam, sImage);
        }

        if (timelineItem.getImage3Id() > 0) {
            imageId3 = timelineItem.getImage3Id();
            String sImage = String.valueOf(imageId3);
            String sParam = "id=" + sImage;
            apiClient.loadImage(getActivity(), sParam, sImage);
        }

        if (timelineItem.getImage4Id() > 0) {
            imageId4 = timelineItem.getImage4Id();
            String sImage = String.valueOf(imageId4);
            String sParam = "id=" + sImage;
            apiClient.loadImage(getActivity(), sParam, sImage);
        }
    }

    /**
     * Gives the server id to the first pending slot in order 1 to 4 and clears its flag; calls
     * with nothing pending change nothing. getPendingUri scans in the same order, so while no new
     * pick happens in between, this id goes to the slot whose URI it returned.
     */
    public void setPendingImageId(int id) {
        if (pendingUpload1) {
            imageId1 = id;
            pendingUpload1 = false;
        } else if (pendingUpload2) {
            imageId2 = id;
            pendingUpload2 = false;
        } else if (pendingUpload3) {
            imageId3 = id;
            pendingUpload3 = false;
        } else if (pendingUpload4) {
            imageId4 = id;
            pendingUpload4 = false;
        }
    }

    /**
     * Must be called after a slot tap, because pickTarget decides the slot. Shrinks the bitmap to
     * fit getTouchX wide and getTouchY high, keeping its aspect ratio. For example, with 1080 and
     * 1920, a 4000x3000 photo becomes 1080x810 and needs no height step, while a 1000x3000 photo
     * skips the width step and becomes 640x1920.
     */
    public void setPickedImage(Bitmap bitmap, Uri uri) {
        if (bitmap.getWidth() > activity.getTouchX()) {
            //リサイズ率算出
            float fScale = activity.getTouchX();
            fScale = fScale / bitmap.getWidth();
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * fScale, bitmap.getHeight() * fScale);
        }
        if (bitmap.getHeight() > activity.getTouchY()) {
            float fScale = activity.getTouchY();
            fScale = fScale / bitmap.getHeight();
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * fScale, bitmap.getHeight() * fScale);
        }

        int iDiffer = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());

        float scale = activity.getAccelY() * activity.getAccelX();
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.
                LayoutParams((int) ((iconWidth - iDiffer * scale)), (int) ((iconHeight - iDiffer * scale)));

        // Removes the button icon so only the photo shows, and sets the id to 0 so
        // buildCommentParams leaves this slot out until setPendingImageId supplies the real id.
        // Any pickTarget outside 1 to 4 changes nothing.
        switch (pickTarget) {
            case 1:
                imageId1 = 0;
                pendingUpload1 = true;
                photoButton1.setBackground(null);
                photoOverlay1.setBackground(null);
                photoOverlay1.setImageBitmap(bitmap);
                photoOverlay1.setVisibility(View.VISIBLE);
                photoUri1 = uri;

                break;
            case 2:
                imageId2 = 0;
                pendingUpload2 = true;
                photoButton2.setBackground(null);
                photoOverlay2.setBackground(null);
                photoOverlay2.setImageBitmap(bitmap);
                photoOverlay2.setVisibility(View.VISIBLE);
                photoUri2 = uri;

                break;
            case 3:
                imageId3 = 0;
                pendingUpload3 = true;
                photoButton3.setBackground(null);
                photoOverlay3.setBackground(null);
                photoOverlay3.setImageBitmap(bitmap);
                photoOverlay3.setVisibility(View.VISIBLE);
                photoUri3 = uri;

                break;
            case 4:
                imageId4 = 0;
                pendingUpload4 = true;
                photoButton4.setBackground(null);
                photoOverlay4.setBackground(null);
                photoOverlay4.setImageBitmap(bitmap);
                photoOverlay4.setVisibility(View.VISIBLE);
                photoUri4 = uri;

                break;
            default:
                break;
        }

        // Reset so that a second bitmap arriving without a new tap is dropped by the default
        // branch.
        pickTarget = 0;
    }


    @Override
    public void onImageReady(Bitmap bitmap, String tag) {
        // A "maintenance" tag does not touch the views; it is passed to the listener as a
        // maintenance event.
        if (tag.equals("maintenance")) {
            listener.sendEvent(this.tag, "maintenance", null);
        } else {
            final String imageId = tag;

            //メインスレッドで実行する
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The tag must be the decimal id given to loadImage. Slots are checked 1 to 4,
                    // and only the first slot with that id is filled.
                    int id = Integer.valueOf(imageId);
                    if (imageId1 == id) {
                        photoButton1.setBackground(null);
                        photoOverlay1.setBackground(null);
                        photoOverlay1.setImageBitmap(bitmap);
                        photoOverlay1.setVisibility(View.VISIBLE);
                        // Forces a redraw after the overlay's image and visibility change.
                        photoOverlay1.invalidate();
                    } else if (imageId2 == id) {
                        photoButton2.setBackground(null);
                        photoOverlay2.setBackground(null);
                        photoOverlay2.setImageBitmap(bitmap);
                        photoOverlay2.setVisibility(View.VISIBLE);
                        photoOverlay2.invalidate();
                    } else if (imageId3 == id) {
                        photoButton3.setBackground(null);
                        photoOverlay3.setBackground(null);
                        photoOverlay3.setImageBitmap(bitmap);
                        photoOverlay3.setVisibility(View.VISIBLE);
                        photoOverlay3.invalidate();
                    } else if (imageId4 == id) {
                        photoButton4.setBackground(null);
                        photoOverlay4.setBackground(null);
                        photoOverlay4.setImageBitmap(bitmap);
                        photoOverlay4.setVisibility(View.VISIBLE);
                        photoOverlay4.invalidate();
                    }
                }
            });
        }
    }

    /**
     * True while any picked photo still lacks a server id.
     */
    public boolean hasPendingImage() {
        return pendingUpload1 || pendingUpload2 || pendingUpload3 || pendingUpload4;
    }

    /**
     * Returns the URI of the lowest-numbered pending slot, or null when none is pending.
     */
    public Uri getPendingUri() {
        if (pendingUpload1) {
            return photoUri1;
        }
        if (pendingUpload2) {
            return photoUri2;
        }
        if (pendingUpload3) {
            return photoUri3;
        }
        if (pendingUpload4) {
            return photoUri4;
        }
        return null;
    }

    /**
     * 処理中フラグを確認し、処理中に設定する
     * @return（boolean）false=処理中ではなかった、true=既に処理中
     */
    public boolean beginRequest() {
        // Test-and-set: from idle it sets busy and returns false, so the caller goes ahead; any
        // later call returns true until busy is cleared.
        boolean serverbusy = busy;
        if (!serverbusy) {
            busy = true;
        }
        return serverbusy;
    }

    /**
     * コメントの登録URLパラメータを構築
     * @return URLパラメータ
     */
    public String buildCommentParams() {

        //日付を年月日分けする
        String[] dateParts;
        // Split on "/" with no reformatting, unlike buildDateQuery; all three branches below index
        // parts 0 to 2.
        dateParts = timelineDate.split("/");

        String urlParams = "";

        // For a new entry the result starts with "&year=" because no id comes first.
        if (timelineId != -1) {
            urlParams = "id=" + String.valueOf(timelineId);
        }
        //日付の順番を分ける
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            urlParams += "&year=" + dateParts[0] + "&month=" + dateParts[1] + "&date=" + dateParts[2];
        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            urlParams += "&year=" + dateParts[2] + "&month=" + dateParts[1] + "&date=" + dateParts[0];
        } else {
            urlParams += "&year=" + dateParts[2] + "&month=" + dateParts[0] + "&date=" + dateParts[1];
        }

        //コメントを取得（空または100文字超は不可）
        String strContent = commentField.getText().toString().trim();
        // Counted after trim: only 1 to 100 characters pass. Otherwise "" is returned and busy is
        // cleared so the user can retry; a 101-character comment gives "".
        if (strContent.isEmpty() || strContent.length() == 0 || strContent.length() > 100) {
            busy = false;
            return "";
        }

        // The comment text is appended as typed.
        urlParams += "&content=" + strContent;

        //画像をセットする
        if (imageId1 > 0) {
            urlParams += "&image1_id=" + String.valueOf(imageId1);
        }

        if (imageId2 > 0) {
            urlParams += "&image2_id=" + String.valueOf(imageId2);
        }

        if (imageId3 > 0) {
            urlParams += "&image3_id=" + String.valueOf(imageId3);
        }

        if (imageId4 > 0) {
            urlParams += "&image4_id=" + String.valueOf(imageId4);
        }

        return urlParams;
    }

    /**
     * テキスト/画像なしの日付の登録URLパラメータを構築
     * @return URLパラメータ
     */
    public String buildDateQuery() {

        //日付を年月日分けする
        String strDate = "";

        // With 0, timelineDate is parsed as yyyy/MM/dd and rewritten in the locale's order, so the
        // split below matches the branch that reads it. For Thai, Y/M/D becomes D/M/Y, and
        // year=parts[2] then gives the year back.
        if (timelineDateDetail == 0) {
            //ロケールに合わせて日付を再フォーマット
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            Date date1 = null;
            try {
                // On a ParseException the error is swallowed and date1 stays null.
                date1 = simpleDateFormat.parse(timelineDate);
            } catch (ParseException e) {
            }

            // Same locale tests as the branch below, so each pattern pairs with the index order
            // used there.
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            }
            strDate = simpleDateFormat.format(date1);
        } else {
            // A non-zero timelineDateDetail means the text is already in the locale's order.
            strDate = timelineDate;
        }

        String[] dateParts;
        dateParts = strDate.split("/");

        String urlParams = "";

        if (timelineId != -1) {
            urlParams = "id=" + String.valueOf(timelineId);
        }
        //日付の順番を分ける
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            urlParams += "&year=" + dateParts[0] + "&month=" + dateParts[1] + "&date=" + dateParts[2];
        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            urlParams += "&year=" + dateParts[2] + "&month=" + dateParts[1] + "&date=" + dateParts[0];
        } else {
            urlParams += "&year=" + dateParts[2] + "&month=" + dateParts[0] + "&date=" + dateParts[1];
        }

        //空のコメント
        String strContent = " ";

        // Content is a single space; applyTimelineItem treats exactly this value as an empty
        // comment.
        urlParams += "&content=" + strContent;

        //画像なしをセットする
        urlParams += "&image1_id=-1";
        urlParams += "&image2_id=0";
        urlParams += "&image3_id=0";
        urlParams += "&image4_id=0";

        return urlParams;
    }


    //*********************************************
    //フラグメント終了
    //*********************************************
    @Override
    public void onDestroy() {
        // Emptying and dropping rootView makes onCreateView build new views instead of returning
        // this one.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        // activity is set in onCreate, so this null check only matters if that has not run.
        if (activity != null) {
            activity.clearBackFlag();

            if (activity.bottomMenuFragment != null) {
                // Puts the bottom menu's left side in mode 2 and its right side in mode 3, icon
                // and action alike, each time the fragment resumes.
                activity.bottomMenuFragment.setLeftIcon(2);
                activity.bottomMenuFragment.setLeftAction(2);
                activity.bottomMenuFragment.setRightIcon(3);
                activity.bottomMenuFragment.setRightAction(3);
            }

            //共通チケット表示ラベルの表示、非表示
            if (activity.footerFragment != null) {
                // The footer is hidden while this screen is shown; the check skips the call when
                // no footer fragment exists.
                activity.setFooterFragmentVisible(false);
            }
        }
    }

}
