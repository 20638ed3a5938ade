/*
 * Shows one news or beacon ad in a dialog. onCreate picks the ad: the beacon entry whose UUID plus
 * major equals NEWS_UUID, or, when NEWS_UUID is "-1", the dialog ad whose id equals NEWS_ID. It
 * then calls buildDialogContent, which stacks image, title, link title and content views in a
 * bordered column and adds a close button. The ad image is requested from PalletImageManager and
 * delivered to onImageReady, which scales it into newsImage. Taps on links in the text views come
 * back through onLinkClicked, which opens YouTube URLs with a view intent and logs any other URL
 * as a move_web event.
 */
package jp.gartador.bacchus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.LinkClickMovement;
import jp.gartador.bacchus.model.AdInfo;
import jp.gartador.bacchus.model.BeaconDataManager;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class BeaconDialogFragment extends DialogFragment implements LinkClickMovement.OnLinkClickListener, PalletImageManager.ImageCallback {
    private RootActivityImpl activity;
    private Dialog dialog;
    private FrameLayout dialogFrame;
    /**
     * Source name passed with the maintenance, beacon_notice and move_web events.
     */
    private String fragmentTag = "SNSDialogFragment";
    private final int placeholderId = -1;
    private final int placeholderIndex = -1;
    private DismissListener dismissListener = null;
    /**
     * onCreate sets at most one of beaconEntry and adInfo; buildDialogContent checks beaconEntry
     * first in every branch, and with neither set the views stay empty.
     */
    BeaconDataManager.BeaconEntry beaconEntry = null;
    AdInfo adInfo = null;
    PalletImageManager imageLoader;
    String newsUuid;
    String newsId;
    Resources resources;
    int dialogHeight = 0;
    /**
     * Created in buildDialogContent and filled later by onImageReady, which checks it for null
     * before use.
     */
    ImageView newsImage;


    // レイアウトを生成.
    public void buildDialogContent() {
        // Combined factor for vertical offsets: getAccelY 1.2 and getAccelX 1.5 give 1.8, so the
        // root's top margin is 80 * 1.8 = 144 pixels.
        float accel = this.activity.getAccelY() * this.activity.getAccelX();
        // コンテナ
        dialogFrame = this.dialog.findViewById(R.id.beacon_dialog_frame);
        ScrollView scrollView = this.dialog.findViewById(R.id.scrollView1);
        FrameLayout container = (FrameLayout) scrollView.findViewById(R.id.ibeacon_ad_frame);
        // コンテントをつくる
        Context context = this.getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setBackgroundColor(Color.WHITE);
        root.setBackgroundResource(R.drawable.frame_border);
        root.setOrientation(LinearLayout.VERTICAL);

        // dp values converted with screen density; at density 3, 5dp is 15px, 200dp is 600px and
        // 15dp is 45px.
        int rootRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
        dialogHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources().getDisplayMetrics());
        int elementsMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
        int dialogFontSize = (int) (12 * this.activity.getAccelX());

        // ニュース画像
        context = this.getActivity();
        newsImage = new ImageView(context);
        newsImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        newsImage.setBackgroundColor(Color.WHITE);
        if (beaconEntry != null) {
            // An image is requested only for a positive image id; the id goes both into the "id="
            // query and as the load key.
            if (beaconEntry.getAd().getImageFilesId() > 0) {
                String imageId = String.valueOf(beaconEntry.getAd().getImageFilesId());
                imageLoader.loadImage(getActivity(), "id=" + imageId, imageId);
            }
        } else if (adInfo != null) {
            if (adInfo.getImageFilesId() > 0) {
                String imageId = String.valueOf(adInfo.getImageFilesId());
                imageLoader.loadImage(getActivity(), "id=" + imageId, imageId);
            }
        }

        // 画像は正方形（幅・高さとも画面幅基準）
        double imageWidth = this.activity.getTouchX() * 0.84;
        double imageHeight = this.activity.getTouchX() * 0.84;
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) imageWidth, (int) imageHeight);

        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconParams.setMargins(elementsMargin, elementsMargin, elementsMargin, elementsMargin);
        newsImage.setLayoutParams(iconParams);
        root.addView(newsImage);


        // タイトル
        context = this.getActivity();
        TextView title = new TextView(context);
        int titleFontSize = (int) (17 * this.activity.getAccelX());
        title.setTextSize(titleFontSize);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.rgb(68, 68, 68));
        // ニュースがある場合
        if (beaconEntry != null) {
            title.setText(beaconEntry.getAd().getTitle());
        } else if (adInfo != null) {
            title.setText(adInfo.getTitle());
        }

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(elementsMargin, 0, elementsMargin, 0);
        title.setLayoutParams(titleParams);
        root.addView(title);

        // リンク_2
        context = this.getActivity();
        TextView linkTitleView = new TextView(context);
        linkTitleView.setTextSize(dialogFontSize);
        // Unlimited lines with no ellipsis, so long link titles wrap in full instead of being cut.
        linkTitleView.setMaxLines(Integer.MAX_VALUE);
        linkTitleView.setEllipsize(null);
        linkTitleView.setLineSpacing(1.3f, 1.3f);

        linkTitleView.setTextColor(Color.rgb(91, 91, 91));
        String buttonText = null;
        if (beaconEntry != null) {
            buttonText = beaconEntry.getAd().getLinkTitle();
        } else if (adInfo != null) {
            buttonText = adInfo.getLinkTitle();
        }
        // linkifyText's result, together with LinkClickMovement, sends taps on links in this text
        // to onLinkClicked.
        linkTitleView.setText(this.activity.linkifyText(buttonText));

        // Both text views take their movement from LinkClickMovement.getInstance(), each setting
        // this fragment as the link listener.
        LinkClickMovement linkTitleMovement = (LinkClickMovement) LinkClickMovement.getInstance();
        linkTitleMovement.setOnLinkClickListener(this);
        linkTitleView.setMovementMethod(linkTitleMovement);
        LinearLayout.LayoutParams linkTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linkTitleParams.setMargins(elementsMargin, elementsMargin, elementsMargin, 0);
        linkTitleView.setLayoutParams(linkTitleParams);
        linkTitleView.setLinksClickable(true);
        root.addView(linkTitleView);

        // リンク_1
        context = this.getActivity();
        TextView contentView = new TextView(context);
        contentView.setTextSize(dialogFontSize);
        contentView.setMaxLines(Integer.MAX_VALUE);
        contentView.setEllipsize(null);
        contentView.setTextColor(Color.rgb(91, 91, 91));
        // The link URL appended to the content below becomes a clickable span through this mask.
        contentView.setAutoLinkMask(Linkify.WEB_URLS);
        // Non-empty parts are joined, content then a newline then the link URL; content "Sale" and
        // URL "U" give "Sale\nU". When both are empty, contentView is never added to the column.
        String contentText = "";
        if (beaconEntry != null) {
            AdInfo beaconAd = beaconEntry.getAd();
            // getContent and getLinkUrl must not return null, or equals throws.
            if (!beaconAd.getContent().equals("")) {
                contentText += beaconAd.getContent() + "\n";
            }
            if (!beaconAd.getLinkUrl().equals("")) {
                contentText += beaconAd.getLinkUrl();
            }
        } else if (adInfo != null) {
            if (!adInfo.getContent().equals("")) {
                contentText += adInfo.getContent() + "\n";
            }
            if (!adInfo.getLinkUrl().equals("")) {
                contentText += adInfo.getLinkUrl();
            }
        }
        if (!contentText.equals("")) {
            contentView.setText(contentText);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            contentParams.setMargins(elementsMargin, elementsMargin * 2, elementsMargin, elementsMargin * 2);
            contentView.setLayoutParams(contentParams);
            root.addView(contentView);
        }

        LinkClickMovement contentMovement = (LinkClickMovement) LinkClickMovement.getInstance();
        contentMovement.setOnLinkClickListener(this);
        contentView.setMovementMethod(contentMovement);

        // 60dp bottom padding keeps space under the text inside the bordered column.
        root.setPadding(0, 0, 0, CommonUtils.dpToPx(getActivity(),60));

        // 親にルートを追加
        double rootWidth = this.activity.getTouchX() * 0.9;
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams((int) rootWidth, FrameLayout.LayoutParams.WRAP_CONTENT);

        rootParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        rootParams.topMargin = (int) (80 * accel);
        rootParams.leftMargin = ((int) (20 * this.activity.getAccelX())) + rootRightMargin;
        rootParams.rightMargin = rootRightMargin + ((int) (20 * this.activity.getAccelX()));

        rootParams.bottomMargin = ((int) (23 * accel));

        root.setLayoutParams(rootParams);
        container.addView(root);

        // 閉じるボタン
        SessionPrefs prefs = SessionPrefs.getInstance(this.activity.getApplicationContext());
        String imgUrl = prefs.getUrlCommonCommon() + "beacon/pop_close.png";
        File file = new File(imgUrl);
        Bitmap closeImageSource = BitmapFactory.decodeFile(file.getAbsolutePath());
        Bitmap closeImage = closeImageSource;
        // Scaled only when the file decoded and getAccelX is not 1; otherwise the decoded bitmap
        // is used as is.
        if (closeImageSource != null && this.activity.getAccelX() != 1) {
            closeImage = CommonUtils.scaleBitmap(closeImageSource,closeImageSource.getWidth() * this.activity.getAccelX(), closeImageSource.getHeight() * this.activity.getAccelX());
        }

        // 閉じるボタン
        context = this.getActivity();
        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageBitmap(closeImage);
        closeButton.setBackground(null);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing also calls the activity's dismissLoadingWithTimer, guarded against a
                // null activity.
                BeaconDialogFragment.this.dismiss();
                if (activity != null) {
                    activity.dismissLoadingWithTimer();
                }
            }
        });

        FrameLayout.LayoutParams closeParams__ = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams__.gravity = Gravity.RIGHT;
        closeParams__.topMargin = (int) (55 * accel);
        closeButton.setLayoutParams(closeParams__);
        container.addView(closeButton);

    }

    // ニュースID画像
    @Override
    public void onImageReady(Bitmap bitmap, String id) {
        // The "maintenance" key sends a maintenance event and shows no image.
        if (id.equals("maintenance")) {
            activity.sendEvent(fragmentTag, "maintenance", null);
            return;
        }
        Bitmap image = bitmap;
        if (image == null) {
            return;
        }
        float scaleW;
        // Scales to 0.86 of getTouchX while keeping the aspect ratio; a 430-wide image with
        // getTouchX 1000 gives a target of 860 and scale 2.0. scaleW is 0 only when the target
        // rounds to 0, and then the image stays unscaled.
        int targetWidth = (int) (this.activity.getTouchX() * 0.86);
        scaleW = (float) targetWidth / image.getWidth();
        if (scaleW != 0.0) {
            image = CommonUtils.scaleBitmap(image,image.getWidth()*scaleW,image.getHeight()*scaleW);
        }
        if (newsImage != null) {
            newsImage.setImageBitmap(image);
        }
    }

    // ボディリンク処理
    @Override
    public void onLinkClicked(TextView view, Uri link) {
        activity.dismissLoadingWithTimer();
        String url = link.toString();
        if (url.contains("www.youtube")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            Bundle params = new Bundle();
            params.putString("MOVE_URL", link.toString());
            params.putString("ACCESS", "1");
            activity.logEvent(fragmentTag, "move_web", params);
        }
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public interface DismissListener {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a RootActivityImpl; the cast fails for any other activity.
        this.activity = (RootActivityImpl) this.getActivity();
        this.resources = getActivity().getResources();
        imageLoader = new PalletImageManager(getActivity());
        // The callback is set before buildDialogContent starts a load, so the result reaches
        // onImageReady.
        imageLoader.setCallback(this);
        this.dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.fragment_ibeacon_dialog);

        // An ad is chosen only on first creation; after recreation neither field is set and the
        // dialog shows empty views.
        if (savedInstanceState == null) {
            Bundle args = this.getArguments();
            newsUuid = args.getString("NEWS_UUID");
            newsId = args.getString("NEWS_ID");
            // Parsed before the branch, so a non-numeric NEWS_ID throws even on the beacon path.
            int newsIdNumber = Integer.parseInt(newsId);
            // Beaconのuuidからの確認
            if (!newsUuid.equals("-1")) {
                for (BeaconDataManager.BeaconEntry item : RootActivityImpl.beaconDataManager.getBeaconEntries()) {
                    if (!item.getUuid().isEmpty() && item.getUuid().length() != 0) {
                        // A beacon matches when its UUID followed by its major value equals
                        // NEWS_UUID. Entries with an empty UUID are skipped.
                        if ((item.getUuid() + item.getMajor()).equals(newsUuid)) {
                            beaconEntry = item;
                            break;
                        }
                    }
                }
                // A match adds BEACON_ID to the arguments bundle itself and sends it with
                // beacon_notice; no match dismisses and returns before the layout is built.
                if (beaconEntry != null) {
                    args.putInt("BEACON_ID", beaconEntry.getId());
                    this.activity.sendEvent(fragmentTag, "beacon_notice", args);
                } else {
                    dismiss();
                    return;
                }
            } else {
                // 通常配信の確認
                if (newsId.equals("-1")) {
                    dismiss();
                    return;
                }
                for (AdInfo item : RootActivityImpl.dialogAdManager.getAds()) {
                    // There is no break, so when ids repeat, the last matching ad wins. With no
                    // match, adInfo stays null and the dialog shows only empty text.
                    if (item.getId() == newsIdNumber) {
                        adInfo = item;
                    }
                }
            }
        }
        // レイアウト生成
        buildDialogContent();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // savedInstanceState is ignored; the dialog created and filled in onCreate is returned.
        return dialog;
    }
}
