/*
 * Builds an entry screen with a title image, a bold explanatory text and up to three image
 * buttons. The images are decoded from files under the SessionPrefs getUrlCommon() prefix and
 * scaled by activity.getAccelX(). onCreate reads the card state from the loaded app settings and
 * the INSTALL argument. onCreateView inflates the layout once and starts a thread whose only job
 * is to post buildLayout back to the main thread. The card state decides which of the two choice
 * buttons appear, and install mode hides the skip button and moves the bottom menu to the side
 * navigation slots; each button click only logs a named event through the inherited listener.
 */
package jp.gartador.bacchus.fragment.futurepay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class FuturePayTopFragment extends AbstractCommonFragment implements Runnable {
    /**
     * Cast taken in onCreate; onResume and buildLayout read settings, scaling, progress and menus
     * through it, so both rely on onCreate having run first.
     */
    RootActivityImpl activity;
    /**
     * Inflated once and kept across view re-creation, so onCreateView can hand back the same
     * instance after detaching it from any old parent.
     */
    FrameLayout rootView;

    DisplayMetrics displayMetrics;

    ImageButton skipButton;
    /**
     * Stays 0 unless the settings say otherwise; 1 hides the registration button, 2 hides the
     * card-user button, and any other value shows both.
     */
    int cardState = 0;
    /**
     * True only when the arguments carry INSTALL set to true; it hides the skip button and changes
     * which bottom menu slots onResume sets.
     */
    boolean installMode = false;

    public FuturePayTopFragment() {
        cardState = 0;
        installMode = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.tag = "FuturePayTopFragment";

        activity = (RootActivityImpl) this.getActivity();

        displayMetrics = getActivity().getResources().getDisplayMetrics();
        String cardStateValue = activity.loadedAppSettings.getFuturePayCardState();
        // An absent or empty setting keeps cardState at 0; otherwise the string must parse as a
        // decimal int, for example "2" gives 2, and any other text makes Integer.valueOf throw
        // NumberFormatException.
        if (cardStateValue != null && cardStateValue.length() > 0) {
            cardState = Integer.valueOf(cardStateValue).intValue();
        }
        Bundle bundle = getArguments();
        // The flag is read only when the key is present, so a missing key leaves installMode
        // false.
        if (bundle.containsKey("INSTALL")) {
            installMode = bundle.getBoolean("INSTALL");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // beaconActive is a static field, so this reset is seen by any code that reads
        // RootActivityImpl.beaconActive, whichever screen comes next.
        RootActivityImpl.beaconActive = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and the layout
        // thread is not started.
        if (container == null) {
            return null;
        }

        // Fragmentのレイアウトを構築し、そのViewを返します。
        if (rootView != null) {
            // A View can have only one parent, so a view kept from an earlier call is detached
            // from its old parent before it is returned for reuse.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // The view is built both on first creation and when restoring from saved state.
        if (rootView == null) {
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_futurepay_top, null);
            rootView.setBackgroundColor(Color.rgb(242, 240, 235));
            // The view returned below is still unfilled; buildLayout runs later on the main thread
            // and reads cardState and installMode, which onCreate has already set.
            new Thread(this).start();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.clearBackFlag();
            activity.retryCount = 0;
            // Outside install mode both sides use fixed slots 3 and 4. In install mode the
            // inherited leftNavigation and rightNavigation pick a side slot when they are 0 or
            // more, and a negative value falls back to slots 0 and 2.
            if (!installMode) {
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
            } else if (leftNavigation >= 0) {
                activity.bottomMenuFragment.setSideIcon(leftNavigation,0);
                activity.bottomMenuFragment.setSideAction(leftNavigation,0);
            } else {
                activity.bottomMenuFragment.setLeftIcon(0);
                activity.bottomMenuFragment.setLeftAction(0);
            }
            if (!installMode) {
                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);
            } else if (rightNavigation >= 0) {
                activity.bottomMenuFragment.setSideIcon(rightNavigation,1);
                activity.bottomMenuFragment.setSideAction(rightNavigation,1);
            } else {
                activity.bottomMenuFragment.setRightIcon(2);
                activity.bottomMenuFragment.setRightAction(2);
            }
            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(false);
            }

            // skipButton stays null until buildLayout has run, and buildLayout sets the same
            // visibility itself, so install mode hides the button whichever of the two runs first.
            if (skipButton != null && installMode) {
                skipButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void run() {
        try {
            // Views may only be changed on the main thread, so the layout work is posted to a
            // Handler on the main looper, and the progress indicator is hidden in the same posted
            // task right after the layout is built.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    buildLayout();
                    activity.showProgress(false);
                }
            });
        } catch (Exception exception) {
        }
    }

    public void buildLayout() {
        // The title, text and both choice buttons live in this inner LinearLayout; the skip button
        // is looked up on rootView instead because it sits directly in the root FrameLayout.
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.fragment_futurepay_top);

        Bitmap image = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry_title.png").getAbsolutePath());
        // Each image is rescaled only when accelX differs from 1; for example, a 300x80 file with
        // accelX 1.5 becomes 450x120.
        if (activity.getAccelX() != 1.0f) {
            image = CommonUtils.scaleBitmap(image,
                    activity.getAccelX() * image.getWidth(),
                    activity.getAccelX() * image.getHeight());
        }
        ImageView imageView = (ImageView) linearLayout.findViewById(R.id.titleView);
        imageView.setBackground(null);
        imageView.setImageBitmap(image);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        imageView.setLayoutParams(layoutParams);

        // COMPLEX_UNIT_PX returns the number unchanged, so letterVal is 0.02 em for
        // setLetterSpacing and lineSpacing is 1.1, used as a line-height multiplier with no extra
        // pixels added.
        float letterVal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
        float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        String explainText = getResources().getString(R.string.future_pay_entry_explain);
        TextView textView = (TextView) linearLayout.findViewById(R.id.explainView);
        textView.setTypeface(null, Typeface.BOLD);
        // setLetterSpacing exists only from API 21, so older devices keep the default letter
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setLetterSpacing(letterVal);
        }
        textView.setLineSpacing(0.0f, lineSpacing);
        textView.setTextColor(Color.rgb(95, 95, 95));
        // Text size scales with accelX: 12sp at 1.0 and 18sp at 1.5.
        textView.setTextSize(12.0f * activity.getAccelX());
        textView.setText(explainText);

        // Margins are dp converted to pixels, then scaled by accelX and truncated: at density 2.0
        // and accelX 1.5, 15dp becomes 30px and then 45px.
        float topPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
        int topMargin = (int) (topPx * activity.getAccelX());
        float leftPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
        int left = (int) (leftPx * activity.getAccelX());
        float rightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
        int right = (int) (rightPx * activity.getAccelX());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = topMargin;
        layoutParams2.leftMargin = left;
        layoutParams2.rightMargin = right;
        textView.setLayoutParams(layoutParams2);

        // cardState 2 sets the card-user button to GONE so it takes no space; 0, 1 or any other
        // value shows it.
        if (cardState != 2) {
            Bitmap image2 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-choose_user.png").getAbsolutePath());
            if (activity.getAccelX() != 1.0f) {
                image2 = CommonUtils.scaleBitmap(image2,
                        activity.getAccelX() * image2.getWidth(),
                        activity.getAccelX() * image2.getHeight());
            }
            ImageButton userButton = (ImageButton) linearLayout.findViewById(R.id.userButton);
            userButton.setBackground(null);
            userButton.setImageBitmap(image2);
            float userTopPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
            int topMargin2 = (int) (userTopPx * activity.getAccelX());
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams3.topMargin = topMargin2;
            userButton.setLayoutParams(layoutParams3);
            userButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click's only effect here is to hand the event name and this fragment's
                    // tag to the inherited listener.
                    listener.logEvent(tag, "move_futurepay_carduser", null);
                }
            });
        } else {
            ImageButton userButton = (ImageButton) linearLayout.findViewById(R.id.userButton);
            userButton.setVisibility(View.GONE);
        }

        // cardState 1 removes the registration button. The two checks are independent and no
        // single value equals both 1 and 2, so at least one choice button is always shown.
        if (cardState != 1) {
            Bitmap image3 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-choose_new.png").getAbsolutePath());
            if (activity.getAccelX() != 1.0f) {
                image3 = CommonUtils.scaleBitmap(image3,
                        activity.getAccelX() * image3.getWidth(),
                        activity.getAccelX() * image3.getHeight());
            }
            ImageButton registButton = (ImageButton) linearLayout.findViewById(R.id.registButton);
            registButton.setBackground(null);
            registButton.setImageBitmap(image3);
            float registTopPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
            int topMargin3 = (int) (registTopPx * activity.getAccelX());
            float registBottomPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
            int bottomMargin = (int) (registBottomPx * activity.getAccelX());
            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams4.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams4.topMargin = topMargin3;
            layoutParams4.bottomMargin = bottomMargin;
            registButton.setLayoutParams(layoutParams4);
            registButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.logEvent(tag, "move_futurepay_regist", null);
                }
            });
        } else {
            ImageButton registButton = (ImageButton) linearLayout.findViewById(R.id.registButton);
            registButton.setVisibility(View.GONE);
        }

        Bitmap image4 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-skip.png").getAbsolutePath());
        if (activity.getAccelX() != 1.0f) {
            image4 = CommonUtils.scaleBitmap(image4,
                    activity.getAccelX() * image4.getWidth(),
                    activity.getAccelX() * image4.getHeight());
        }
        skipButton = (ImageButton) rootView.findViewById(R.id.skipButton);
        skipButton.setBackground(null);
        skipButton.setImageBitmap(image4);
        float skipTopPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
        int topMargin4 = (int) (skipTopPx * activity.getAccelX());
        float skipBottomPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
        int bottomMargin2 = (int) (skipBottomPx * activity.getAccelX());
        // The skip button spans the frame's width and is pinned to its bottom center; its height
        // is the decoded skip image's height multiplied by accelX.
        ViewGroup.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (image4.getHeight() * activity.getAccelX()));
        FrameLayout.LayoutParams layoutParams6 = (FrameLayout.LayoutParams) layoutParams5;
        layoutParams6.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams6.topMargin = topMargin4;
        skipButton.setLayoutParams(layoutParams6);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.logEvent(tag, "move_home", null);
            }
        });

        // INVISIBLE keeps the button laid out but not drawn, and it receives no taps, so its
        // listener cannot fire in install mode.
        if (!installMode) {
            skipButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.INVISIBLE);
        }
    }
}
