/*
 * Shows a completion screen with a title, an image read from a local file, an explanation and two
 * full-width buttons, all added in code to an inflated layout. onCreate captures the host
 * activity, resources and display metrics and sets the activity's back-block flag. onCreateView
 * inflates and caches the root view once, then starts this Runnable on a new thread, which only
 * posts buildLayout back to the main thread. onResume sets up the bottom menu and hides the
 * footer. Each button's click packs a web URL and navigation options into a Bundle and passes it
 * to listener.logEvent with the event name "move_web".
 */
package jp.gartador.bacchus.fragment.sanaioil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.NavigationTitleData;
import jp.gartador.bacchus.storage.SessionPrefs;

public class SmsCompleteFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Set once in onCreate and read by every later step, including the inner ActionButton, for the
     * scale factor, the menus and navigation.
     */
    RootActivityImpl activity;

    Resources resources;

    DisplayMetrics displayMetrics;

    /**
     * Kept across view recreations so the layout is inflated and filled only once per fragment
     * instance.
     */
    RelativeLayout rootView;

    /**
     * Both stay null until buildLayout runs on the main thread.
     */
    ActionButton membersButton, notMembersButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback starts enabled only if sanAiOilBackBlocked was already true when this ran. onCreate sets
        // sanAiOilBackBlocked to true when the activity exists, so normally back presses are swallowed here and
        // the user can leave only through the buttons.
        activity.getOnBackPressedDispatcher().addCallback(SmsCompleteFragment.this, new androidx.activity.OnBackPressedCallback(activity.sanAiOilBackBlocked) {
            @Override
            public void handleOnBackPressed() {
                // 戻るキーは無視する
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "SanAiOilSmsCompleteFragment";
        activity = (RootActivityImpl) getActivity();
        if (activity != null) {
            activity.sanAiOilBackBlocked = true;
        }
        resources = getActivity().getResources();

        // 画面表示サイズの取得
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container the fragment shows no view, and the build thread is not started.
        if (container == null) {
            return null;
        }
        // A reused view may still be attached to its old container, and a view can have only one
        // parent, so it is detached before being returned.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // With no cached view, the layout is inflated and built, also after a state restore.
            if (rootView == null) {
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_sanaioil_tutorial, null);
                rootView.setBackgroundColor(Color.rgb(255, 255, 255));
                // The thread is started only on first inflation, so buildLayout never adds its
                // children twice; they appear after onCreateView has returned.
                new Thread(this).start();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 戻るフラグをクリアする
        if (activity != null) {
            activity.clearBackFlag();
            activity.retryCount = 0;

            if (activity.bottomMenuFragment != null) {
                // The left and right slots get the codes 3 and 4 for both icon and action.
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);

                // The menu title size scales with getAccelX; for example, a factor of 1.5 gives
                // (int)(18.0 × 1.5) = 27.
                int titleTextSize = (int) (18.0f * activity.getAccelX());
                activity.bottomMenuFragment.showMessage(resources.getString(R.string.sanaioil_sms_title), titleTextSize, Color.rgb(77, 128, 255), true);
            }
            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(false);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {

        try {

            // Views may only be created and added on the main thread, so the worker thread does
            // nothing but post this block to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RootActivityImpl rootActivity = activity;

                    rootActivity.showProgress(false);

                    buildLayout();
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void buildLayout() {
        // Children are appended in order: title, image, explanation, the members button, then the
        // not-members button.
        LinearLayout registrationView = rootView.findViewById(R.id.registrationView);

        // タイトル
        int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);
        String titleText = getActivity().getResources().getString(R.string.sanaioil_sms_complete_title_text);
        TextView titleTextView = new TextView(getActivity());
        titleTextView.setTextColor(Color.rgb(34, 34, 34));
        // setTextSize with a plain number uses sp; with a factor of 1.5 the title is (int)(20.0 ×
        // 1.5) = 30 sp.
        titleTextView.setTextSize((int) (20.0f * activity.getAccelX()));
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setText(titleText);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.CENTER_HORIZONTAL;
        titleLp.topMargin = paddingTop;
        titleTextView.setLayoutParams(titleLp);
        registrationView.addView(titleTextView);

        // 完了
        paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, displayMetrics);
        SessionPrefs sessionPrefs = SessionPrefs.getInstance(activity.getApplicationContext());
        // The image path is the session's common URL prefix with a fixed relative name appended,
        // and the file is decoded from local storage.
        String imgUrl = sessionPrefs.getUrlCommon() + "sanai_oil/startup_complete.png";
        Bitmap image = BitmapFactory.decodeFile(new File(imgUrl).getAbsolutePath());
        // Scaling happens only when the factor is not 1; a 300×200 image with factor 1.5 becomes
        // 450×200×1.5, that is 450×300.
        if (activity.getAccelX() != 1.0f) {
            image = CommonUtils.scaleBitmap(image, image.getWidth() * activity.getAccelX(), image.getHeight() * activity.getAccelX());
        }
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(image);
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageLp.topMargin = paddingTop;
        imageView.setLayoutParams(imageLp);
        registrationView.addView(imageView);

        // 説明
        paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, displayMetrics);
        String explainText = getActivity().getResources().getString(R.string.sanaioil_sms_complete_explain_text);
        TextView textView = new TextView(getActivity());
        textView.setTextColor(Color.rgb(34, 34, 34));
        textView.setTextSize((int) (14.0f * activity.getAccelX()));
        textView.setText(explainText);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = paddingTop;
        textView.setLayoutParams(lp);
        registrationView.addView(textView);

        // アクションボタン
        String membersButtonLabel = getResources().getString(R.string.sanaioil_members_text);
        // Action 0 routes taps to openLogin; the 60 dp top margin separates the buttons from the
        // explanation text.
        membersButton = new ActionButton(getActivity());
        membersButton.setAction(0);
        membersButton.buildLabel(membersButtonLabel, 60);
        registrationView.addView(membersButton);

        String notMembersButtonLabel = getResources().getString(R.string.sanaioil_not_members_text);
        notMembersButton = new ActionButton(getActivity());
        // This must be set before buildLabel, which reads it once to choose the background and
        // label colours.
        notMembersButton.highlighted = true;
        notMembersButton.setAction(1);
        notMembersButton.buildLabel(notMembersButtonLabel, 10);
        registrationView.addView(notMembersButton);

    }

    /**
     * Inner, non-static class, so it reads the fragment's activity, displayMetrics, resources, tag
     * and listener directly.
     */
    public class ActionButton extends LinearLayout {

        public boolean highlighted = false;

        int activeColor = Color.rgb(77, 128, 255);

        int textColor = Color.rgb(34, 34, 34);

        LinearLayout container;

        public ActionButton(Context context) {
            super(context);
        }

        /**
         * paddingTop is in dp and becomes the container's top margin, not padding. Each call adds
         * another container, so it is called once per button.
         */
        public void buildLabel(String text, float paddingTop) {

            // コンテナ
            container = new LinearLayout(getContext());
            if (highlighted) {
                container.setBackgroundColor(activeColor);
            } else {
                container.setBackgroundColor(Color.rgb(255, 255, 255));
                // setBackgroundResource replaces the white colour set on the line before, so
                // non-highlighted buttons show the stroke drawable.
                container.setBackgroundResource(R.drawable.shape_stroke_2dp_sanaioil_complete);
            }
            container.setOrientation(LinearLayout.VERTICAL);
            // The container is 50 dp high, with 20 dp margins on the left and right.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingTop, displayMetrics);
            int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
            lp.topMargin = topMargin;
            lp.leftMargin = paddingLeft;
            lp.rightMargin = paddingLeft;
            container.setLayoutParams(lp);

            // ラベル
            TextView label = new TextView(getContext());
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(highlighted ? Color.rgb(255, 255, 255) : textColor);
            label.setTextSize((int) (15.0f * activity.getAccelX()));
            label.setText(text);
            label.setGravity(Gravity.CENTER);
            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // With weight 1 and MATCH_PARENT height inside the vertical container, the label fills
            // the button and its text is centred.
            lp.weight = 1;
            lp.gravity = Gravity.CENTER;
            label.setLayoutParams(lp);
            container.addView(label);

            addView(container);
        }

        /**
         * The listener is on the ActionButton itself; the inner container and label are not
         * clickable, so taps anywhere on the button reach it. Action values other than 0 and 1 do
         * nothing.
         */
        public void setAction(final int action) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (action) {
                        case 0:
                            openLogin();
                            break;
                        case 1:
                            openMyShop();
                            break;
                    }
                }
            });
        }

        /**
         * Clears the bottom-menu message, joins the web base URL and the login path, and bundles
         * flags, the URL and a title styled like the menu title in onResume. It then hands them to
         * listener.logEvent under the fragment's tag.
         */
        private void openLogin() {
            activity.bottomMenuFragment.clearMessage();
            String url = CommonUtils.concat(activity.getString(R.string.sanaioil_web_base_url), activity.getString(R.string.sanaioil_url_login));
            Bundle arguments = new Bundle();
            arguments.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
            arguments.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
            arguments.putString("MOVE_URL", url);
            arguments.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
            int titleTextSize = (int) (18.0f * activity.getAccelX());
            arguments.putSerializable("NAVIGATION_TITLE_DATA", new NavigationTitleData(resources.getString(R.string.sanaioil_login_title_text), titleTextSize, Color.rgb(77, 128, 255), true));
            listener.logEvent(tag, "move_web", arguments);
        }

        /**
         * Same steps as openLogin; only the URL path resource and the title string differ.
         */
        private void openMyShop() {
            activity.bottomMenuFragment.clearMessage();
            String url = CommonUtils.concat(activity.getString(R.string.sanaioil_web_base_url), activity.getString(R.string.sanaioil_url_myshop));
            Bundle arguments = new Bundle();
            arguments.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
            arguments.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
            arguments.putString("MOVE_URL", url);
            arguments.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
            int titleTextSize = (int) (18.0f * activity.getAccelX());
            arguments.putSerializable("NAVIGATION_TITLE_DATA", new NavigationTitleData(resources.getString(R.string.sanaioil_myshop_register_title_text), titleTextSize, Color.rgb(77, 128, 255), true));
            listener.logEvent(tag, "move_web", arguments);
        }
    }

}
