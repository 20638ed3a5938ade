/*
 * Shows a full-screen, transparent dialog that reports one of four send outcomes (phone or SMS,
 * success or failure) as a white 270dp card centred on a dimmed backdrop, with a single close
 * button. onCreate builds the Dialog, sets its content to R.layout.dialog_send_sms and calls
 * showContent, which picks one builder from dialogType; onCreateDialog then hands that prebuilt
 * Dialog to the framework. onStart scales the card in. Tapping the button sets closing and scales
 * the card out, and when that animation ends the dialog is dismissed and the ListenerRegistry
 * receives dialogType. The builders, the animations and ActionButton share the fields container,
 * displayMetrics, activity and closing.
 */
package jp.gartador.bacchus.fragment.sanaioil;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;

public class SendResultFragment extends DialogFragment {

    /**
     * Taken from the host activity in onCreate and used for every string lookup in the builders.
     */
    Resources resources;
    /**
     * Used by every dp-to-pixel conversion, including those inside ActionButton, so it must be set
     * before any builder or button runs.
     */
    DisplayMetrics displayMetrics;
    SendResultFragment.ActionButton actionButton;
    /**
     * The white card; it stays null until a builder runs, and animateIn and animateOut return
     * early while it is null.
     */
    LinearLayout container;
    /**
     * Set only through newInstance and called when the close animation ends; a fragment created
     * without it throws NullPointerException at that point.
     */
    ListenerRegistry listener;
    /**
     * Read by showContent during onCreate, so it must hold a value before then; null or an
     * unmatched value leaves the dialog with no card and a button-less screen.
     */
    SendResultFragment.DialogType dialogType;

    /**
     * Factory that attaches the result listener; dialogType is left for the caller to assign.
     */
    public static SendResultFragment newInstance(ListenerRegistry listener){
        SendResultFragment f = new SendResultFragment();
        f.listener = listener;

        return f;
    }

    /**
     * True from a button tap until the close animation finishes; setAction attaches no click
     * handler while it is true.
     */
    boolean closing = false;

    /**
     * Built in onCreate and returned unchanged from onCreateDialog.
     */
    private Dialog dialog;
    /**
     * The host must be a RootActivityImpl, or the cast in onCreate throws ClassCastException; it
     * supplies the getAccelX factor used for every text size.
     */
    private RootActivityImpl activity;

    /**
     * Dispatches to one builder per DialogType value and to none when nothing matches. It must run
     * only once per dialog, because each builder adds a child to the ScrollView, which accepts a
     * single direct child and throws IllegalStateException on a second.
     */
    private void showContent(){

        if(dialogType == SendResultFragment.DialogType.DialogTypeTelSendOK){

            this.showTelSendOk();

        }else if(dialogType == SendResultFragment.DialogType.DialogTypeTelSendNG){

            this.showTelSendError();

        }else if(dialogType == SendResultFragment.DialogType.DialogTypeSmsSendOK){

            this.showSmsSendOk();

        }else if(dialogType == SendResultFragment.DialogType.DialogTypeSmsSendNG){

            this.showSmsSendError();
        }

    }

    /**
     * Builds the shared layout: a full-size dim layer inside the layout's scroll_view, a
     * fixed-width white card centred on it, a bold message and a close button.
     */
    private void showTelSendOk(){

        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scroll_view);
        LinearLayout frontView = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams frontViewLp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        frontView.setLayoutParams(frontViewLp);
        // An alpha of 102 out of 255 gives roughly 40% opaque black, which dims whatever lies
        // behind the transparent dialog window.
        frontView.setBackgroundColor(Color.argb(102, 0,0,0));
        frontView.setGravity(Gravity.CENTER);
        // dialog_send_sms must contain a ScrollView with id scroll_view; otherwise findViewById
        // returns null and this call throws.
        scrollView.addView(frontView);

        // Converts 270dp to pixels; at a density of 2.0 this is 540 px. The card's width is fixed
        // while its height wraps its children.
        int dialogWidth = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 270.0f, this.displayMetrics);

        container = new LinearLayout(this.getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.rgb(255,255,255));
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(dialogWidth
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        bodyLp.gravity = Gravity.CENTER;
        container.setLayoutParams(bodyLp);

        int topMargin = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40,  this.displayMetrics);

        TextView displayTextView = new TextView(this.getActivity());
        displayTextView.setText(this.resources.getString(R.string.sanaioil_sms_sended_text));
        // The size is getAccelX() times 17, truncated to an int and applied in sp; a factor of 1.2
        // gives 20.4, so 20sp.
        displayTextView.setTextSize((int)(activity.getAccelX() * 17));
        displayTextView.setTextColor(Color.rgb(34,34,34));

        displayTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams displayTvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        displayTvLp.gravity = Gravity.CENTER_HORIZONTAL;
        displayTvLp.topMargin = topMargin;
        displayTextView.setLayoutParams(displayTvLp);

        container.addView(displayTextView);

        // The button must be created after onCreate has set displayMetrics and activity, because
        // ActionButton reads both. Action 0 is the only value its click handler acts on.
        actionButton = new SendResultFragment.ActionButton(this.getActivity());
        actionButton.setAction(0);
        // Places the button 40dp below the message.
        actionButton.setLabel(this.resources.getString(R.string.sanaioil_sms_close_text),40f);
        container.addView(actionButton);

        // The card is attached last; animateIn later scales this same container.
        frontView.addView(container);

    }

    /**
     * Same layout as showTelSendOk, with the phone-send failure message and centred line
     * alignment.
     */
    private void showTelSendError(){

        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scroll_view);

        LinearLayout frontView = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams frontViewLp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        frontView.setLayoutParams(frontViewLp);
        frontView.setBackgroundColor(Color.argb(102, 0,0,0));
        frontView.setGravity(Gravity.CENTER);
        scrollView.addView(frontView);

        int dialogWidth = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 270.0f, this.displayMetrics);

        container = new LinearLayout(this.getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.rgb(255,255,255));
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(dialogWidth
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        bodyLp.gravity = Gravity.CENTER;
        container.setLayoutParams(bodyLp);

        int topMargin = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40,  this.displayMetrics);

        TextView displayTextView = new TextView(this.getActivity());
        displayTextView.setText(this.resources.getString(R.string.sanaioil_sms_tel_send_error_text));
        displayTextView.setTextSize((int)(activity.getAccelX() * 17));
        displayTextView.setTextColor(Color.rgb(34,34,34));

        displayTextView.setTypeface(Typeface.DEFAULT_BOLD);
        // Centres each line within the wrap-content TextView, which matters when the message wraps
        // inside the 270dp card.
        displayTextView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

        LinearLayout.LayoutParams displayTvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        displayTvLp.gravity = Gravity.CENTER_HORIZONTAL;
        displayTvLp.topMargin = topMargin;
        displayTextView.setLayoutParams(displayTvLp);

        container.addView(displayTextView);

        actionButton = new SendResultFragment.ActionButton(this.getActivity());
        actionButton.setAction(0);
        actionButton.setLabel(this.resources.getString(R.string.sanaioil_sms_close_text),40f);
        container.addView(actionButton);

        frontView.addView(container);

    }

    /**
     * Same layout as showTelSendOk, showing the code-authentication success message.
     */
    private void showSmsSendOk(){

        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scroll_view);

        LinearLayout frontView = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams frontViewLp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        frontView.setLayoutParams(frontViewLp);
        frontView.setBackgroundColor(Color.argb(102, 0,0,0));
        frontView.setGravity(Gravity.CENTER);
        scrollView.addView(frontView);

        int dialogWidth = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 270.0f, this.displayMetrics);

        container = new LinearLayout(this.getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.rgb(255,255,255));
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(dialogWidth
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        bodyLp.gravity = Gravity.CENTER;
        container.setLayoutParams(bodyLp);

        int topMargin = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40,  this.displayMetrics);

        TextView displayTextView = new TextView(this.getActivity());
        displayTextView.setText(this.resources.getString(R.string.sanaioil_sms_code_auth_success_text));
        displayTextView.setTextSize((int)(activity.getAccelX() * 17));
        displayTextView.setTextColor(Color.rgb(34,34,34));

        displayTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams displayTvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        displayTvLp.gravity = Gravity.CENTER_HORIZONTAL;
        displayTvLp.topMargin = topMargin;
        displayTextView.setLayoutParams(displayTvLp);

        container.addView(displayTextView);

        actionButton = new SendResultFragment.ActionButton(this.getActivity());
        actionButton.setAction(0);
        actionButton.setLabel(this.resources.getString(R.string.sanaioil_sms_close_text),40f);
        container.addView(actionButton);

        frontView.addView(container);

    }

    /**
     * Failure layout with tighter spacing: the title sits 30dp from the card top, a smaller
     * explanation 15dp below it, and an OK button 30dp below that.
     */
    private void showSmsSendError(){

        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scroll_view);

        LinearLayout frontView = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams frontViewLp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        frontView.setLayoutParams(frontViewLp);
        frontView.setBackgroundColor(Color.argb(102, 0,0,0));
        frontView.setGravity(Gravity.CENTER);
        scrollView.addView(frontView);

        int dialogWidth = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 270.0f, this.displayMetrics);

        container = new LinearLayout(this.getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.rgb(255,255,255));
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(dialogWidth
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        bodyLp.gravity = Gravity.CENTER;
        container.setLayoutParams(bodyLp);

        int topMargin = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30,  this.displayMetrics);

        TextView displayTextView = new TextView(this.getActivity());
        displayTextView.setText(this.resources.getString(R.string.sanaioil_sms_error_title_text));
        displayTextView.setTextSize((int)(activity.getAccelX() * 17));
        displayTextView.setTextColor(Color.rgb(34,34,34));

        displayTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams displayTvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        displayTvLp.gravity = Gravity.CENTER_HORIZONTAL;
        displayTvLp.topMargin = topMargin;
        displayTextView.setLayoutParams(displayTvLp);

        container.addView(displayTextView);

        int explainTopMargin = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15,  this.displayMetrics);

        TextView explainTextView = new TextView(this.getActivity());
        explainTextView.setText(this.resources.getString(R.string.sanaioil_sms_error_explain_text));
        // The explanation uses a factor of 13 against the title's 17; with getAccelX() at 1.0 that
        // gives 13sp versus 17sp.
        explainTextView.setTextSize((int)(activity.getAccelX() * 13));
        explainTextView.setTextColor(Color.rgb(34,34,34));
        // Centres the wrapped explanation lines inside the view, not just the view inside the
        // card.
        explainTextView.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams explainTvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);

        explainTvLp.gravity = Gravity.CENTER_HORIZONTAL;

        explainTvLp.topMargin = explainTopMargin;
        explainTextView.setLayoutParams(explainTvLp);

        container.addView(explainTextView);

        actionButton = new SendResultFragment.ActionButton(this.getActivity());
        actionButton.setAction(0);
        actionButton.setLabel(this.resources.getString(R.string.dialog_button_ok),30f);
        container.addView(actionButton);

        frontView.addView(container);

    }

    /**
     * Grows the card from zero to full size around its own centre over 200ms; fillAfter keeps the
     * final full scale. onStart calls it.
     */
    private void animateIn() {

        if (container == null) {
            return;
        }

        ScaleAnimation anim = new ScaleAnimation(
                0, 1, 0, 1,
                ScaleAnimation.RELATIVE_TO_SELF, .5f,
                ScaleAnimation.RELATIVE_TO_SELF, .5f);
        anim.setDuration(200);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);

        container.startAnimation(anim);

        // All callbacks are empty, so nothing follows the entry animation.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Shrinks the card to zero around its centre in 100ms. fillAfter holds it at zero scale, so
     * the card does not reappear for a frame before the dialog is dismissed.
     */
    private void animateOut() {

        if (container == null) {
            return;
        }

        ScaleAnimation anim = new ScaleAnimation(
                1, 0, 1, 0,
                ScaleAnimation.RELATIVE_TO_SELF, .5f,
                ScaleAnimation.RELATIVE_TO_SELF, .5f);
        anim.setDuration(100);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);

        container.startAnimation(anim);

        // Attaching the listener after startAnimation still catches the end, since the animation
        // only advances on later frames of this same UI thread.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Clears the flag before dismissing, so a later setAction on this fragment can
                // attach a handler again.
                closing = false;
                dialog.dismiss();

                // Runs after dismiss, so the listener sees the dialog already gone and learns
                // which outcome was shown.
                listener.addListener(dialogType);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    /**
     * Order matters here: activity, resources and displayMetrics must be set before showContent,
     * since the builders and ActionButton read them. requestFeature must come before
     * setContentView, because window features cannot be requested once content is added.
     * setContentView must come before showContent, because the builders look up scroll_view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = (RootActivityImpl) this.getActivity();

        this.resources = this.getActivity().getResources();

        this.displayMetrics = this.getActivity().getResources().getDisplayMetrics();

        // Uses the framework's full-screen, title-less black theme; the background is made
        // transparent below.
        this.dialog = new Dialog(this.getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the dialog appear over the lock screen, wakes the display and keeps it on while the
        // dialog is shown.
        this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A transparent window background means only the 40% dim layer covers the screen behind
        // the card.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.setContentView(R.layout.dialog_send_sms);

        this.showContent();
    }

    /**
     * DialogFragment calls onCreate before onCreateDialog, so the dialog built there is already
     * available here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return this.dialog;
    }

    /**
     * onStart runs each time the fragment starts, so the entry animation replays whenever it does.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.animateIn();
    }

    /**
     * A non-static inner class, so it reads the fragment's displayMetrics, activity and closing
     * directly. It wraps a blue 50dp bar holding a centred white label.
     */
    public class ActionButton extends FrameLayout {

        LinearLayout body;
        boolean pressed = false;

        int accentColor = Color.rgb(77, 128, 255);
        int borderColor = Color.rgb(212, 212, 212);

        public ActionButton(Context context) {
            super(context);
        }

        /**
         * Builds and adds a new bar on every call, so calling it twice stacks two bars. margin is
         * the top gap in dp, and the other sides get 10dp; a margin of 40 at density 3.0 becomes
         * 120 px.
         */
        public void setLabel(String label, float margin) {

            this.body = new LinearLayout(this.getContext());
            body.setBackgroundColor(accentColor);
            body.setOrientation(LinearLayout.VERTICAL);

            int height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

            int topMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, margin, displayMetrics);

            int panelMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT
                    , height);

            lp.leftMargin = panelMargin;
            lp.rightMargin = panelMargin;
            lp.bottomMargin = panelMargin;
            lp.topMargin = topMargin;

            body.setLayoutParams(lp);

            TextView labelTextView = new TextView(this.getContext());
            labelTextView.setTypeface(null, Typeface.BOLD);
            labelTextView.setTextColor(Color.rgb(255,255,255));
            // The label size is getAccelX() times 15, truncated; a factor of 1.2 gives 18sp.
            labelTextView.setTextSize(((int)(activity.getAccelX() * 15)));

            labelTextView.setText(label);
            labelTextView.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.MATCH_PARENT);

            // Weight 1 with match-parent height lets the label fill the bar, and centre gravity
            // places the text in its middle.
            labelLp.weight = 1;
            labelLp.gravity = Gravity.CENTER;
            labelTextView.setLayoutParams(labelLp);
            body.addView(labelTextView);
            this.addView(body);
        }

        /**
         * closing is checked only when the handler is attached, not when the button is clicked; if
         * it is true, the button gets no handler and stays inert. Only value 0 closes the dialog,
         * and any other value attaches a handler that does nothing.
         */
        public void setAction(final int value) {

            if (closing == true) {
                return;
            }

            this.setOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View v) {

                    if (value == 0) {

                        // Set before animateOut starts and cleared when that animation ends.
                        closing = true;
                        animateOut();
                    }
                }
            });
        }
    }

    /**
     * Each constant selects one builder in showContent and is passed back to listener.addListener
     * when the dialog closes.
     */
    public enum DialogType{
        DialogTypeTelSendOK,
        DialogTypeTelSendNG,
        DialogTypeSmsSendOK,
        DialogTypeSmsSendNG
    }
}
