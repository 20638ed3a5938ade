/*
 * Builds a two-step member registration screen entirely in code, using images on disk and flags
 * read from rootActivity. The first step is a user view with name, birthday and optional rule and
 * privacy links; the second is an attribute view with card numbers, dropdown attributes and
 * favorite shops. onCreate copies the app-setting flags, and onCreateView inflates the layout once
 * and starts a thread whose run posts buildUserView to the main thread. The start button then
 * either submits or calls showAttrView, which builds the attribute view once and slides it in.
 * nextClick and userClick validate the inputs and post member_regist or member_user messages,
 * guarded by the shared submitting flag, while buildParams and saveUserInfo read the same boxes to
 * form a query string and fill rootActivity.userInfo. onResume reloads the stored registration
 * flag and the favorite ids, and when the flag is set it switches the screen to the user-only step
 * through applyFuturePayForce.
 */
package jp.gartador.bacchus.fragment.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.FavoriteLayout;
import jp.gartador.bacchus.common.custom_layout.RegistrationBox;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.LinkClickMovement;
import jp.gartador.bacchus.common.textwatch.EditTextWatcher;
import jp.gartador.bacchus.fragment.DatePickerFragment;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Runnable is used by onCreateView, which runs this instance on a new thread. OnLinkClickListener
 * receives taps on the links in the text built by buildUserView.
 */
public class RegistrationFragment extends AbstractCommonFragment implements Runnable, LinkClickMovement.OnLinkClickListener
{
	/**
	 * Set in buildUserView only when rootActivity.birthdayInputEnabled is true, and null
	 * otherwise. validateUser, buildParams and saveUserInfo each skip the birthday while it is
	 * null. The field is public, so code outside this class can reach the box directly.
	 */
	public RegistrationBox birthdayBox;
	/**
	 * Cast from getActivity() in onCreate. Every build, submit and lifecycle path reads its flags,
	 * settings and userInfo, so it must be set before onCreateView runs.
	 */
	RootActivityImpl rootActivity;
    /**
     * Used to turn dp margins into pixels through TypedValue.applyDimension, and in buildAttrView
     * to pick the favorite layout height by widthPixels.
     */
    DisplayMetrics displayMetrics;

    /**
     * Inflated once in onCreateView and kept across view recreation. The user and attribute
     * containers are looked up inside it.
     */
    RelativeLayout rootView;


    //VIEW
    RelativeLayout userView;
    /**
     * Container for the second step. showAttrView slides it in and applyFuturePayForce hides it.
     */
    RelativeLayout attrView;
    LinearLayout registrationUserView;
    LinearLayout registrationAttrView;

    //Input Box
    RegistrationBox nameBox;

    /**
     * Split mode creates all four card boxes. Otherwise only card1Box is created and the other
     * three stay null, which the watcher in createCardBox and the checks in validateAttr rely on.
     */
    RegistrationBox card1Box;
    RegistrationBox card2Box;
    RegistrationBox card3Box;
    RegistrationBox card4Box;

    /**
     * Created by buildAttrView only when rootActivity.memberAttrEnabled is true. validateAttr,
     * buildParams and saveUserInfo skip any box that is still null.
     */
    RegistrationBox genderBox;
    RegistrationBox ageBox;
    RegistrationBox property1Box;
    RegistrationBox property2Box;

    //BUTTON
    ImageButton skipButton;

    private final int unsetA = -1;
    private final int unsetB = -1;

    /**
     * Set by nextClick and userClick before a message is posted, and cleared only by
     * applyFuturePayForce or the no-network branch. Taps in between are ignored.
     */
    boolean submitting = false;
    /**
     * These flags are copied from rootActivity.appSettings in onCreate. userRequired turns on
     * validation in nextClick, attrMode selects the two-step flow, favoriteEnabled requires at
     * least one favorite, and futurePayEnabled adds the link text and the skip buttons.
     */
    boolean userRequired = false;
    boolean attrMode = false;
    boolean favoriteEnabled = false;
    boolean futurePayEnabled = false;
    /**
     * Read from SharedPreferences in onResume under a key ending in appId. When true, the start
     * button uses userClick and applyFuturePayForce reshapes the screen.
     */
    boolean futurePayRegistered = false;

    /**
     * explainView, privacyView and startButton are fields so that applyFuturePayForce can change
     * them after buildUserView has run. attrStartButton also marks that buildAttrView has already
     * built its views.
     */
    TextView explainView = null;
    TextView privacyView = null;
    ImageButton startButton = null;
    ImageButton attrStartButton = null;

    /**
     * Holds one ShopRow per favorite shop. It stays null until buildAttrView runs with the
     * favorite feature on, and refreshShopList returns early while it is null.
     */
    TableLayout shopTable;
    /**
     * Overwritten by each ShopRow.bind with the scaled height of the row background.
     */
    int favoriteRowHeight = 0;
    /**
     * Shop ids parsed by loadFavorites and changed by favoriteListener. nextClick checks them
     * through hasFavorites.
     */
    ArrayList<Integer> favoriteIds = new ArrayList<Integer>();
    /**
     * Assigned only in showAttrView and never reset in this class, so the attribute view slides in
     * at most once per fragment instance.
     */
    Animation slideAnim = null;

    /**
     * Both table builders create row params through this method. buildAttrView passes FILL_PARENT
     * for both sizes, while refreshShopList uses WRAP_CONTENT for the height.
     */
    private TableLayout.LayoutParams rowParams(int width, int height) {
        return new TableLayout.LayoutParams(
                width,
                height);
    }

    /**
     * Builds one numeric card box: at most 20 characters through a LengthFilter, bold text with a
     * grey hint, and an edit field 77% of getTouchX() wide pinned to the right. A non-empty value
     * is shown at 32 times getAccelX() and an empty one at 14 times, the same sizes the watcher
     * switches between.
     */
    private RegistrationBox createCardBox(String title, String hint, String value, boolean scale){
        Context context = getContext();
        RegistrationBox box = new RegistrationBox(context);

        box.addBox(title,hint,scale);
        box.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        box.getEditBox().setHintTextColor(Color.rgb(150,150,150));
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(20);
        box.getEditBox().setFilters(filterArray);
        box.getEditBox().setTypeface(null, Typeface.BOLD);
        // The prefilled value is set before the watcher is attached, so creating the box writes
        // nothing to SessionPrefs; only later edits are saved.
        if (value != null && value.length() > 0) {
            box.getEditBox().setText(value);
            box.getEditBox().setTextSize((int)(32 * rootActivity.getAccelX()));
        } else {
            box.getEditBox().setTextSize((int)(14 * rootActivity.getAccelX()));
        }


        // Example: a getTouchX() of 1080 gives an edit width of (int)(1080 * 0.77) = 831 pixels.
        double screenWidth = rootActivity.getTouchX();
        FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams((int)(screenWidth * 0.77) , FrameLayout.LayoutParams.WRAP_CONTENT);
        params0.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        box.getEditBox().setLayoutParams(params0);
        // After each change the text is saved to SessionPrefs in this box's own card number
        // slot: boxes 2 to 4 in slots 2 to 4, the first or only box in the first. An empty box
        // returns to the small bold style, and a non-empty one switches to the large font loaded
        // from assets.
        box.getEditBox().addTextChangedListener(new EditTextWatcher(getActivity(),box.getEditBox()){
            @Override
            public void afterTextHook(View editText, Editable e){
                EditText editView = (EditText)editText;
                String input = ((SpannableStringBuilder)editView.getText()).toString();
                SessionPrefs prefs = SessionPrefs.getInstance(rootActivity.getApplicationContext());
                // The callers assign the returned box to card1Box through card4Box before any edit
                // happens, so comparing box against those fields at change time picks the right
                // slot.
                if (box == card4Box) {
                    prefs.setCardNumber4(rootActivity.appId,input);
                } else if (box == card3Box) {
                    prefs.setCardNumber3(rootActivity.appId,input);
                } else if (box == card2Box) {
                    prefs.setCardNumber2(rootActivity.appId,input);
                } else {
                    prefs.setCardNumber(rootActivity.appId,input);
                }
                if (input == null || input.equals("")) {
                    editView.setTextSize((int)(14 * rootActivity.getAccelX()));
                    editView.setTypeface(null, Typeface.BOLD);
                } else {
                    editView.setTextSize((int)(32 * rootActivity.getAccelX()));
                    editView.setTypeface(Typeface.createFromAsset(RegistrationFragment.this.getActivity().getAssets(),"fonts/OSP-DIN.ttf"));
                }
            }
        });
        return box;
    }

    /**
     * Empty text counts as missing, while whitespace-only text counts as present: " " returns
     * true. The text is read through a SpannableStringBuilder cast.
     */
    private boolean hasText(TextView textView) {
        String text = ((SpannableStringBuilder)textView.getText()).toString();
        return !(text == null || text.equals(""));
    }

    /**
     * The only caller of buildUserView. It is itself called only from the Runnable posted in run.
     */
    private void refreshUserView() {
        buildUserView();
    }

    /**
     * Appends to registrationUserView, in this order: the title image, the explanation, the name
     * tag and box, the optional birthday section, the optional link text and the start button. It
     * then adds the skip button to userView. Each call adds new views rather than replacing them,
     * and run calls it once per inflated rootView.
     */
    private void buildUserView() {
        LinearLayout wrap = (LinearLayout) rootView.findViewById(R.id.registrationUserView);
        
        // A getAccelX() other than 1.0 rescales both sides of the image by that factor. Example: a
        // 640x120 image at 1.5 becomes 960x180.
        File file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png");
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap,bitmap.getWidth() * rootActivity.getAccelX(),bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView titleImage = new ImageView(getActivity());
        titleImage.setImageBitmap(bitmap);
        LinearLayout.LayoutParams tbl_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        titleImage.setLayoutParams(tbl_params);
        wrap.addView(titleImage);

        // COMPLEX_UNIT_PX returns the value unchanged. letterSpacing is therefore 0.02 ems, as
        // setLetterSpacing expects, and lineHeight is a 1.1 line-spacing multiplier, not a pixel
        // size.
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
        float lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        String explainStr = getResources().getString(R.string.registration_register_explain);
        if (futurePayRegistered) {
            explainStr = getResources().getString(R.string.registration_register_explain);
        }
        explainView = new TextView(getContext());
        explainView.setTypeface(null, Typeface.BOLD);
		// setLetterSpacing exists from API 21, so older devices keep the default spacing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    explainView.setLetterSpacing(letterSpacing);
		}
		explainView.setLineSpacing(0, lineHeight);
        explainView.setTextColor(Color.rgb(95,95,95));
        explainView.setTextSize((int)(12 * rootActivity.getAccelX()));
        explainView.setText(explainStr);
        // DIP margins scale with screen density. At density 2.0 the 15 dp top margin is 30 pixels
        // and the 10 dp side margins are 20.
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
        int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
        int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        explainView.setLayoutParams(params);
        wrap.addView(explainView);

        String nameTagStr = getResources().getString(R.string.registration_name_tag);
        TextView nameTag = new TextView(getContext());
        nameTag.setTypeface(null, Typeface.BOLD);
        nameTag.setTextColor(Color.rgb(63,63,63));
        nameTag.setTextSize((int)(14 * rootActivity.getAccelX()));
        nameTag.setText(nameTagStr);
        marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, displayMetrics);
        int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, displayMetrics);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        params.bottomMargin = marginBottom;
        nameTag.setLayoutParams(params);
        wrap.addView(nameTag);
        // The name tag and box are always created and added, and are only hidden when name input
        // is off. This is why validateUser also checks nameInputEnabled instead of relying on
        // nameBox being null.
        if(!rootActivity.nameInputEnabled) {
            nameTag.setVisibility(View.GONE);
        } else{
            nameTag.setVisibility(View.VISIBLE);
        }
        String namePlaceholder = getResources().getString(R.string.registration_name_placeholder);
        nameBox = new RegistrationBox(getActivity());
        nameBox.addBox(namePlaceholder, "");
        nameBox.getEditBox().setTextSize((int)(30 * rootActivity.getAccelX()));
        wrap.addView(nameBox);
        if(!rootActivity.nameInputEnabled) {
            nameBox.setVisibility(View.GONE);
        }
        else {
            nameBox.setVisibility(View.VISIBLE);
        }

        // The birthday UI exists only with birthdayInputEnabled; otherwise birthdayBox stays null.
        if (rootActivity.birthdayInputEnabled) {
            String birthTagStr = getResources().getString(R.string.registration_birth_tag);
            TextView birthTag = new TextView(getContext());
            birthTag.setTypeface(null, Typeface.BOLD);
            birthTag.setTextColor(Color.rgb(63,63,63));
            birthTag.setTextSize(14);
            birthTag.setText(birthTagStr);
            marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, displayMetrics);
            marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, displayMetrics);
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = marginTop;
            params.leftMargin = marginLeft;
            params.bottomMargin = marginBottom;
            birthTag.setLayoutParams(params);
            wrap.addView(birthTag);

            String birthPlaceholder = getResources().getString(R.string.registration_birth_placeholder);
            birthdayBox = new RegistrationBox(getActivity());
            birthdayBox.addBox(birthPlaceholder,"", RegistrationBox.BoxType.REGISTRATIONBOX_DATEBOX, false);
            birthdayBox.getTextBox().setTextSize(rootActivity.getAccelX() * 30);
            String birthday = rootActivity.userInfo.getBirthday();
            // An empty stored birthday makes the box open a DatePickerFragment on tap. A stored
            // birthday is shown as the value and gets no click listener, so this code offers no
            // way to change it.
            if (birthday.equals("")) {
                birthdayBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        DatePickerFragment newFragment = DatePickerFragment.newInstance();
                        newFragment.show(ft, "Tag");
                    }
                });
            } else {
                birthdayBox.setValue(birthday);
            }
            wrap.addView(birthdayBox);
        }

        // The rule and privacy link text appears only when futurePayEnabled is true and the
        // registration flag is not yet set.
        if (futurePayEnabled && !futurePayRegistered) {
            String privacyStr = getActivity().getResources().getString(R.string.future_pay_privacy_explain);
            String termsTag = getActivity().getResources().getString(R.string.future_pay_terms_linktag);
            String privacyTag = getActivity().getResources().getString(R.string.future_pay_privacy_linktag);
            // Each link tag inside the resource string becomes an anchor whose href is the
            // matching URL from loadedAppSettings, and String.replace swaps every occurrence.
            // Example: with termsTag "Terms", the text "read Terms" becomes "read " followed by an
            // anchor to ruleUrl whose text is Terms.
            String termsUrl = "<a href=\"" + rootActivity.loadedAppSettings.ruleUrl + "\">" + termsTag + "</a>";
            String privacyUrl = "<a href=\"" + rootActivity.loadedAppSettings.privacyUrl + "\">" + privacyTag + "</a>";
            privacyStr = privacyStr.replace(termsTag, termsUrl);
            privacyStr = privacyStr.replace(privacyTag, privacyUrl);
            privacyView = new TextView(getActivity());
            privacyView.setTextColor(Color.rgb(95, 95, 95));
            privacyView.setLinkTextColor(Color.rgb(95, 95, 95));
            // The shared LinkClickMovement routes taps on these anchors to onLinkClicked on this
            // fragment.
            LinkClickMovement linkClickMovement = (LinkClickMovement) LinkClickMovement.getInstance();
            linkClickMovement.setOnLinkClickListener(this);
            privacyView.setMovementMethod(linkClickMovement);
            // Html.fromHtml with a flags argument exists from API 24; earlier versions use the
            // one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                privacyView.setText(Html.fromHtml(privacyStr, Html.FROM_HTML_MODE_LEGACY));
            }else{
                privacyView.setText(Html.fromHtml(privacyStr));
            }
            wrap.addView(privacyView);
        }

        startButton = new ImageButton(getActivity());

        startButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap startBitmap = null;
        // The image follows isUsersPropertyEnabled, the same setting that drives attrMode:
        // btn_next when an attribute step follows and btn_start otherwise. Only the btn_start case
        // gets the "UserRegist" tag.
        if(rootActivity.appSettings.isUsersPropertyEnabled()) {
            file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_next.png");
            startBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }else {
            file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png");
            startBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            startButton.setTag("UserRegist");
        }
        if (rootActivity.getAccelX() != 1.0f) {
            startBitmap = CommonUtils.scaleBitmap(startBitmap,startBitmap.getWidth() * rootActivity.getAccelX(),startBitmap.getHeight() * rootActivity.getAccelX());
        }
        startButton.setImageBitmap(startBitmap);
        startButton.setBackground(null);
        // The button gets 30 dp above and below. leftMargin 0 and BOTTOM|LEFT gravity keep it at
        // the left edge of the LinearLayout.
        marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
        marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.topMargin = marginTop;
        params.leftMargin = 0;
        params.bottomMargin = marginBottom;
        startButton.setLayoutParams(params);
        wrap.addView(startButton);


        // The branches are checked in order: a stored registration wins and sends member_user, and
        // a single-step app submits with nextClick. In attrMode the user step waits for a tap only
        // when userStepEnabled is set and name or birthday input exists. Otherwise showAttrView is
        // called at once during the build, so the user step is passed over.
        if (futurePayRegistered) {
            startButton.setOnClickListener(userClick);
        } else if (attrMode == false) {
            startButton.setOnClickListener(nextClick);
        } else {
            if(rootActivity.userStepEnabled == true){
                if(rootActivity.nameInputEnabled == true || rootActivity.birthdayInputEnabled == true){
                    startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAttrView();
                        }
                    });
                }
                else {
                    showAttrView();
                }
            }else{
                showAttrView();
            }
        }

        // The skip button is placed in userView aligned to the parent bottom. Its height is the
        // scaled bitmap height multiplied by getAccelX() once more. It is wired to nextClick, so
        // skipping goes through the same submit path.
        if (futurePayEnabled && !futurePayRegistered) {
            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.userView);
            file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "orix/entry-skip.png");
            Bitmap startBitmap2 = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (rootActivity.getAccelX() != 1.0f) {
                startBitmap2 = CommonUtils.scaleBitmap(startBitmap2,startBitmap2.getWidth() * rootActivity.getAccelX(),startBitmap2.getHeight() * rootActivity.getAccelX());
            }
            skipButton = new ImageButton(getActivity());
            skipButton.setBackground(null);
            skipButton.setImageBitmap(startBitmap2);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(startBitmap2.getHeight() * rootActivity.getAccelX()));
            params2.addRule(RelativeLayout.BELOW, 1);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            skipButton.setLayoutParams(params2);
            skipButton.setOnClickListener(nextClick);
            relativeLayout.addView(skipButton);
        }
    }

    /**
     * Submits the registration. Making the button unclickable first blocks repeated taps while the
     * checks run.
     */
    View.OnClickListener nextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((ImageButton)v).setClickable(false);
            // Validation runs only when the app requires user data. Each failure posts ATTR_ALERT,
            // makes the button tappable again and returns before the submitting flag is set, so a
            // later tap can try again.
            if (userRequired) {
                if (!validateUser()) {
                    postMessageWithData(tag, "ATTR_ALERT", null);
                    v.setClickable(true);
                    return;
                }
                if (attrMode && !validateAttr()) {
                    postMessageWithData(tag, "ATTR_ALERT", null);
                    v.setClickable(true);
                    return;
                }
                if (favoriteEnabled && !hasFavorites()) {
                    postMessageWithData(tag, "ATTR_ALERT", null);
                    v.setClickable(true);
                    return;
                }
            }

            // The submitting flag blocks a second member_regist message while one is in flight.
            // It is set back to false by applyFuturePayForce or when no network is available.
            if (submitting) {
                return;
            }
            submitting = true;
            // With no network, nothing is posted and an error dialog is shown instead. The
            // submitting flag is cleared and the button made tappable again in that case.
            if (CommonUtils.isNetworkConnected(getContext())) {
                // ATTR_REGIST is false in this message whichever view's button was tapped, and the
                // Bundle carries only that flag.
                Bundle data = new Bundle();
                boolean isAttr = false;
                data.putBoolean("ATTR_REGIST", isAttr);
                postMessageWithData(tag, "member_regist", data);
            } else {
                String title = getContext().getResources().getString(R.string.dialog_error_title);
                String messsage = getContext().getResources().getString(R.string.communication_can_not_performed);
                String closeTxt = getContext().getResources().getString(R.string.dialog_button_close);
                rootActivity.showAlertDialog(title,messsage,closeTxt);
                submitting = false;
                v.setClickable(true);
            }
        }
    };
    /**
     * Set only on startButton, and only when the stored registration flag is set. It checks just
     * the user fields and posts member_user with no data. After a send, submitting stays true
     * until applyFuturePayForce clears it.
     */
    View.OnClickListener userClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((ImageButton)v).setClickable(false);
            if(!validateUser()) {
                postMessageWithData(tag, "ATTR_ALERT", null);
                startButton.setClickable(true);
                return;
            }
            if (submitting) {
                return;
            }
            submitting = true;
            postMessageWithData(tag, "member_user", null);
        }
    };

    /**
     * Builds the attribute step into registrationAttrView: optional card boxes, an explanation,
     * gender, age and two property dropdowns, then favorite shops and the start button.
     * attrStartButton is created only after all the other content, so once it exists later calls
     * return at once and no view is added twice.
     */
    private void buildAttrView() {
        if (attrStartButton != null) {
            return;
        }

        registrationAttrView = (LinearLayout) rootView.findViewById(R.id.registrationAttrView);
        registrationAttrView.setBackgroundColor(Color.rgb(242,240,235));

        if (rootActivity.memberAttrEnabled == true) {

            // Card boxes need both memberAttrEnabled and cardNumberEnabled. Split mode lays four
            // boxes over a card image; the other mode shows a title, a tag, an explanation and a
            // single box.
            if (rootActivity.cardNumberEnabled == true) {
                String cardHint = getContext().getResources().getString(R.string.member_cardnumber_hint);

                if (rootActivity.cardNumberSplitMode == true) {
                    File file = new File(SessionPrefs.getInstance(getContext()).getUrlCommon() + "install/install_user_card-4.png");
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (rootActivity.getAccelX() != 1.0f) {
                        bitmap = CommonUtils.scaleBitmap(bitmap,bitmap.getWidth() * rootActivity.getAccelX(),bitmap.getHeight() * rootActivity.getAccelX());
                    }
                    // The card image bitmap gives the container its exact size and background, so
                    // the boxes sit on top of the image.
                    BitmapDrawable background = new BitmapDrawable(this.getResources(), bitmap);

                    LinearLayout llView = new LinearLayout(getContext());
                    LinearLayout.LayoutParams tbl_params = new LinearLayout.LayoutParams(bitmap.getWidth(),bitmap.getHeight());
                    double screenWidth = rootActivity.getTouchX();
                    // Example: a getTouchX() of 1000 gives a top margin of 70 pixels for the card
                    // image and 180 (0.18) for the column of boxes.
                    tbl_params.topMargin = (int)(screenWidth * 0.07);
                    llView.setBackground(background);
                    llView.setLayoutParams(tbl_params);

                    LinearLayout llView4rgis = new LinearLayout(getContext());
                    llView4rgis.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)rootActivity.getTouchX(), LayoutParams.WRAP_CONTENT);
                    double w = rootActivity.getTouchX();
                    params.topMargin = (int)(w * 0.18);
                    // && binds tighter than ||, so the last two tests form one range check. For
                    // getTouchX() of exactly 720, 768 or 1080, or from 1440 to 1600, the factor
                    // 0.19 is used instead: 1080 gives (int)(1080 * 0.19) = 205 rather than 194.
                    if (rootActivity.getTouchX() == 720 || rootActivity.getTouchX() == 768 || rootActivity.getTouchX() == 1080 || rootActivity.getTouchX() >=1440 && rootActivity.getTouchX() <=1600) {
                        double listedWidth = rootActivity.getTouchX();
                        params.topMargin = (int)(listedWidth * 0.19);
                    }
                    llView4rgis.setLayoutParams(params);

                    // Split boxes are prefilled from getCardNumber1 to getCardNumber4, while the
                    // single box uses getCardNumber. The watcher writes each box back to the
                    // matching SessionPrefs slot.
                    card1Box = createCardBox(null, cardHint, rootActivity.userInfo.getCardNumber1(), true);
                    llView4rgis.addView(card1Box);

                    card2Box = createCardBox(null, cardHint, rootActivity.userInfo.getCardNumber2(), true);
                    llView4rgis.addView(card2Box);

                    card3Box = createCardBox(null, cardHint, rootActivity.userInfo.getCardNumber3(), true);
                    llView4rgis.addView(card3Box);

                    card4Box = createCardBox(null, cardHint, rootActivity.userInfo.getCardNumber4(), true);
                    llView4rgis.addView(card4Box);

                    llView.addView(llView4rgis);
                    registrationAttrView.addView(llView);

                } else {
                    String cardTagStr = getResources().getString(R.string.registration_card_tag);
                    File file1 = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png");
                    Bitmap bitmap = BitmapFactory.decodeFile(file1.getAbsolutePath());
                    if (rootActivity.getAccelX() != 1.0f) {
                        bitmap = CommonUtils.scaleBitmap(bitmap,bitmap.getWidth() * rootActivity.getAccelX(),bitmap.getHeight() * rootActivity.getAccelX());
                    }
                    ImageView titleImage = new ImageView(getActivity());
                    titleImage.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams tbl_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                    titleImage.setLayoutParams(tbl_params);
                    registrationAttrView.addView(titleImage);

                    TextView cardTag = new TextView(getContext());
                    cardTag.setTypeface(null, Typeface.BOLD);
                    cardTag.setTextColor(Color.rgb(63,63,63));
                    cardTag.setTextSize(14);
                    cardTag.setText(cardTagStr);
                    int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
                    int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
                    int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params.topMargin = marginTop;
                    params.leftMargin = marginLeft;
                    params.rightMargin = marginRight;
                    cardTag.setLayoutParams(params);
                    registrationAttrView.addView(cardTag);

                    float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
                    float lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
                    String explainStr = getResources().getString(R.string.registration_card_explain);
                    TextView cardExplain = new TextView(getContext());
                    cardExplain.setTypeface(null, Typeface.BOLD);

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					    cardExplain.setLetterSpacing(letterSpacing);
					}
					cardExplain.setLineSpacing(0, lineHeight);
                    cardExplain.setTextColor(Color.rgb(95,95,95));
                    cardExplain.setTextSize(12);
                    cardExplain.setText(explainStr);
                    int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
                    params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params.topMargin = marginTop;
                    params.leftMargin = marginLeft;
                    params.rightMargin = marginRight;
                    params.bottomMargin = marginBottom;
                    cardExplain.setLayoutParams(params);
                    registrationAttrView.addView(cardExplain);

                    card1Box = createCardBox(cardTagStr, cardHint, rootActivity.userInfo.getCardNumber(), false);
                    registrationAttrView.addView(card1Box);
                }
			}

            float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
            float lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
            String explainStr = getResources().getString(R.string.registration_register_explain);
            // This local variable hides the explainView field, so applyFuturePayForce changes only
            // the explanation from the user step.
            TextView explainView = new TextView(getContext());
            explainView.setTypeface(null, Typeface.BOLD);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			    explainView.setLetterSpacing(letterSpacing);
			}
			explainView.setLineSpacing(0, lineHeight);
			explainView.setTextColor(Color.rgb(95,95,95));
            explainView.setTextSize(12);
            explainView.setText(explainStr);
            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
            int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
            int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
            int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = marginTop;
            params.leftMargin = marginLeft;
            params.rightMargin = marginRight;
            params.bottomMargin = marginBottom;
            explainView.setLayoutParams(params);
            registrationAttrView.addView(explainView);

            String title = getResources().getString(R.string.dialog_attribute_title);
            // All four dropdowns share the same dialog title. The gender choices come from
            // array_gender_attr.
            String[] tmps = getResources().getStringArray(R.array.array_gender_attr);
            ArrayList<String> choices = new ArrayList<String>();
            for(String tmp : tmps){
                choices.add(tmp);
            }
            String genderTag = getResources().getString(R.string.registration_gender_tag);
            genderBox = new RegistrationBox(getActivity());
            genderBox.addBox(genderTag,"", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            genderBox.addDropdown(title,choices);
            registrationAttrView.addView(genderBox);

            String lang = SessionPrefs.getInstance(rootActivity).getLanguage(rootActivity.appId);
            ArrayList<String> age_choices = new ArrayList<String>();
            // With downloadInProgress set and language "ja", the age box lists the array_work
            // entries, and buildParams then sends its value as jobs instead of age. The two
            // conditions must stay the same.
            if (rootActivity.downloadInProgress && lang.equals("ja")) {
                tmps = getResources().getStringArray(R.array.array_work);
                for(String tmp : tmps){
                    age_choices.add(tmp);
                }
            } else {
                tmps = getResources().getStringArray(R.array.array_age_attr);
                for(String tmp : tmps){
                    age_choices.add(tmp);
                }
            }
            String ageTag = getResources().getString(R.string.registration_age_tag);
            ageBox = new RegistrationBox(getActivity());
            ageBox.addBox(ageTag,"", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            ageBox.addDropdown(title,age_choices);
            registrationAttrView.addView(ageBox);

            // Names and values come from appSettings, and a null value list becomes an empty
            // dropdown. These boxes exist whenever member attributes are on, so validateAttr then
            // requires text in each of them.
            property1Box = new RegistrationBox(getActivity());
            property1Box.addBox(rootActivity.appSettings.getUsersPropertyParam1Name(),"",RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            ArrayList<String> choices1;
            if (rootActivity.appSettings.getUsersPropertyParam1Values() != null) {
                choices1 = rootActivity.appSettings.getUsersPropertyParam1Values();
            } else {
                choices1 = new ArrayList<String>();
            }
            property1Box.addDropdown(title,choices1);
            registrationAttrView.addView(property1Box);

            property2Box = new RegistrationBox(getActivity());
            property2Box.addBox(rootActivity.appSettings.getUsersPropertyParam2Name(),"",RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            ArrayList<String> choices2;
            if (rootActivity.appSettings.getUsersPropertyParam2Values() != null) {
                choices2 = rootActivity.appSettings.getUsersPropertyParam2Values();
            } else {
                choices2 = new ArrayList<String>();
            }
            property2Box.addDropdown(title,choices2);
            registrationAttrView.addView(property2Box);

		}

        // With isFavoriteFeatureEnabled, the saved favorites are listed as rows in shopTable.
        // Otherwise a FavoriteLayout lets the user pick shops and reports each change to
        // favoriteListener.
        if (rootActivity.appSettings.isFavoriteShopEnabled()) {
            if (rootActivity.appSettings.isFavoriteFeatureEnabled()) {
                ImageView favTitleImage = new ImageView(getActivity());
                File file1 = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_favtitle.png");
                Bitmap bitmap = BitmapFactory.decodeFile(file1.getAbsolutePath());
                if (rootActivity.getAccelX() != 1.0f) {
                    bitmap = CommonUtils.scaleBitmap(bitmap,bitmap.getWidth() * rootActivity.getAccelX(),bitmap.getHeight() * rootActivity.getAccelX());
                }
                favTitleImage.setImageBitmap(bitmap);
                int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
                int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.topMargin = marginTop;
                params.bottomMargin = marginBottom;
                favTitleImage.setLayoutParams(params);
                registrationAttrView.addView(favTitleImage);

                ImageView multi_start_img = new ImageView(getActivity());
                Bitmap multi_bitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(rootActivity).getUrlCommon() + "multi/multi_setting.png").getAbsolutePath());
                if (rootActivity.getAccelX() != 1.0f) {
                    multi_bitmap = CommonUtils.scaleBitmap(multi_bitmap, (multi_bitmap.getWidth()) * rootActivity.getAccelX(), (multi_bitmap.getHeight()) * rootActivity.getAccelX());
                }
                // Takes the already scaled image height times getAccelX(). ShopRow.bind later
                // overwrites it with the row background height.
                favoriteRowHeight = (int)(multi_bitmap.getHeight() * rootActivity.getAccelX());
                multi_start_img.setImageBitmap(multi_bitmap);
                LinearLayout.LayoutParams img_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                double screenWidth = rootActivity.getTouchX();
                img_params.topMargin = (int)(screenWidth * 0.035);
                multi_start_img.setLayoutParams(img_params);
                registrationAttrView.addView(multi_start_img);

                // The divider image is scaled to getTouchX() wide and drawn with FIT_XY. Its view
                // is 3 times getAccelX() pixels high, e.g. 4 pixels at 1.5 after the int cast.
                Bitmap line_bitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
                if (rootActivity.getAccelX() != 1.0f) {
                    line_bitmap = CommonUtils.scaleBitmap(line_bitmap, rootActivity.getTouchX(), line_bitmap.getHeight() * rootActivity.getAccelX());
                }
                ImageView line_img = new ImageView(getActivity());
                line_img.setImageBitmap(line_bitmap);
                line_img.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams line_params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * (rootActivity.getAccelX())));
                line_params.gravity = Gravity.TOP | Gravity.LEFT;
                line_img.setLayoutParams(line_params);
                registrationAttrView.addView(line_img);

                // Tapping the settings image only logs a move_category event with memberToShop set
                // to true, through rootActivity.logEvent.
                multi_start_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("memberToShop", true);
                        rootActivity.logEvent(tag, "move_category",extras);
                    }
                });


                // Ids are reloaded from SessionPrefs right before the rows are built, so the table
                // shows what is stored at this moment.
                loadFavorites();

                Bitmap bg = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png").getAbsolutePath());
                if (rootActivity.getAccelX() != 1.0f) {
                    bg = CommonUtils.scaleBitmap(bg,bg.getWidth() * rootActivity.getAccelX(),bg.getHeight() * rootActivity.getAccelX());
                }

                ArrayList<ShopListData> favoriteNames = rootActivity.shopListData.getShops();
                shopTable = new TableLayout(getActivity());
                // Rows follow the order of shopListData.getShops(), not the order of favoriteIds,
                // and a stored id with no matching shop adds no row. bind receives the index into
                // that same list.
                for(int i = 0 ; i < favoriteNames.size() ; i++ ) {
                    if (favoriteIds != null && favoriteIds.contains(favoriteNames.get(i).getId())) {
                        ShopRow shopRow = new ShopRow(getActivity());
                        TableRow row = shopRow.bind(i);
                        shopTable.addView(row, rowParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                    }
                }
                FrameLayout.LayoutParams table_params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                table_params.gravity = Gravity.TOP;
                shopTable.setLayoutParams(table_params);
                registrationAttrView.addView(shopTable);

            } else {
                FavoriteLayout favoriteLayout = new FavoriteLayout(getActivity());
                favoriteLayout.load(rootActivity,true);
                favoriteLayout.setOnFavoriteChangeFrameCallbackListener(favoriteListener);
                // The height is contentHeight plus 70 for widthPixels from 1440 to 1600, plus 50
                // for exactly 1080, and plus 100 otherwise; the first params are always replaced.
                // Example: a contentHeight of 600 on a display 1080 wide gives 650.
                LinearLayout.LayoutParams view_params = new LinearLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteLayout.contentHeight);
                if(displayMetrics.widthPixels >= 1440 && displayMetrics.widthPixels <= 1600){
                    view_params = new LinearLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 70);
                } else if(displayMetrics.widthPixels == 1080){
                    view_params = new LinearLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 50);
                } else {
                    view_params = new LinearLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 100);
                }
                favoriteLayout.setLayoutParams(view_params);
                registrationAttrView.addView(favoriteLayout);
            }
        }

        // The attribute start button always uses nextClick. Its image is btn_next when
        // futurePayEnabled is true and btn_start otherwise, and it carries the "AttrRegist" tag.
        attrStartButton = new ImageButton(getActivity());
        attrStartButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String fileStr;
        attrStartButton.setTag("AttrRegist");
        if (futurePayEnabled) {
            fileStr = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_next.png";
        } else {
            fileStr = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png";
        }
        File file = new File(fileStr);
        Bitmap startBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            startBitmap = CommonUtils.scaleBitmap(startBitmap,startBitmap.getWidth() * rootActivity.getAccelX(),startBitmap.getHeight() * rootActivity.getAccelX());
        }
        attrStartButton.setImageBitmap(startBitmap);
        attrStartButton.setBackground(null);
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
        int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.topMargin = marginTop;
        params.leftMargin = 0;
        params.bottomMargin = marginBottom;
        attrStartButton.setLayoutParams(params);
        attrStartButton.setOnClickListener(nextClick);
        registrationAttrView.addView(attrStartButton);


        // A second skip button, local to this method, sits in attrView below registrationAttrView.
        // No field keeps it, so applyFuturePayForce does not touch it, though it does hide
        // attrView as a whole.
        if (futurePayEnabled && !futurePayRegistered) {
            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.attrView);
            file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "orix/entry-skip.png");
            Bitmap startBitmap2 = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (rootActivity.getAccelX() != 1.0f) {
                startBitmap2 = CommonUtils.scaleBitmap(startBitmap2,startBitmap2.getWidth() * rootActivity.getAccelX(),startBitmap2.getHeight() * rootActivity.getAccelX());
            }
            ImageButton skipButton2 = new ImageButton(getActivity());
            skipButton2.setBackground(null);
            skipButton2.setImageBitmap(startBitmap2);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(startBitmap2.getHeight()*rootActivity.getAccelX()));
            params2.addRule(RelativeLayout.BELOW, registrationAttrView.getId());
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            skipButton2.setLayoutParams(params2);
            skipButton2.setOnClickListener(nextClick);
            relativeLayout.addView(skipButton2);
        }
    }

    /**
     * True when each existing input passes. The name box must hold text when name input is
     * enabled; a null nameBox is not checked at all.
     */
    private boolean validateUser() {
        if (nameBox != null && rootActivity.nameInputEnabled) {
            if (!hasText(nameBox.getEditBox())) {
                return false;
            }
        }
        if (birthdayBox != null) {
            if (birthdayBox.getSendDate()==null || birthdayBox.getSendDate().length()>0) {

            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Card boxes are read when card numbers are enabled and buildAttrView has created them,
     * which happens only with member attributes enabled.
     */
    private boolean validateAttr() {
        if (rootActivity.cardNumberEnabled == true && card1Box != null) {
            if (!hasText(card1Box.getEditBox())) {
                return false;
            }
            // In split mode all four boxes must hold text. card2Box to card4Box always exist in
            // this mode whenever card1Box does.
            if (rootActivity.cardNumberSplitMode == true) {
                if (!hasText(card2Box.getEditBox())) {
                    return false;
                }
                if (!hasText(card3Box.getEditBox())) {
                    return false;
                }
                if (!hasText(card4Box.getEditBox())) {
                    return false;
                }
            }
        }
        // Each dropdown box that exists must show a value. With member attributes on, this means
        // gender, age and both properties.
        if (genderBox != null) {
            if (!hasText(genderBox.getTextBox())) {
                return false;
            }
        }
        if (ageBox != null) {
            if (!hasText(ageBox.getTextBox())) {
                return false;
            }
        }
        if (property1Box != null) {
            if (!hasText(property1Box.getTextBox())) {
                return false;
            }
        }
        if (property2Box != null) {
            if (!hasText(property2Box.getTextBox())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Receives add and remove events from FavoriteLayout as a Bundle holding FAVORITE_REGIST and
     * FAVORITE_ID. An add is stored only if the id is not already present, so repeated add events
     * leave one entry.
     */
    FavoriteLayout.FavoriteListener favoriteListener = new FavoriteLayout.FavoriteListener() {
        @Override
        public void onFavoriteChanged(Bundle message) {
            boolean isAdd = message.getBoolean("FAVORITE_REGIST");
            int shopId = message.getInt("FAVORITE_ID");
            if (isAdd) {
                if (favoriteIds.size()==0 || !favoriteIds.contains(shopId)) {
                    favoriteIds.add(shopId);
                }
            } else {
                if (favoriteIds.contains(shopId)) {
                    // The id is removed by its index. Calling remove with shopId as an int would
                    // treat the id as a position in the list.
                    int index = favoriteIds.indexOf(shopId);
                    favoriteIds.remove(index);
                }
            }
        }
    };
    /**
     * Rebuilds favoriteIds from the comma-separated string returned by SessionPrefs.getShopId:
     * "3,7,12" gives [3, 7, 12], and a null or empty string leaves the list empty.
     * Integer.parseInt throws NumberFormatException on an item such as " 7", keeping the ids
     * parsed before it. Because the list is replaced, changes made through favoriteListener last
     * only until the next call from buildAttrView or onResume.
     */
    private void loadFavorites() {
        if (favoriteIds != null && favoriteIds.size()>0) {
            favoriteIds.clear();
            favoriteIds = new ArrayList<Integer>();
        }
        String favoriteStr = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
        if (favoriteStr == null || favoriteStr.equals("")) {
            return;
        }
        List<String> items = new ArrayList<String>(Arrays.asList(favoriteStr.split(",")));
        if (favoriteStr != null && !favoriteStr.equals("")) {
            for (int i = 0; i < items.size(); i++) {
                favoriteIds.add(Integer.parseInt(items.get(i)));
            }
        }
    }
    /**
     * Empties shopTable and adds a row again for each stored favorite. onResume calls it after
     * loadFavorites, and it does nothing before the table exists.
     */
    private void refreshShopList() {
        if(shopTable == null) {
            return;
        }
        for(int i=0;i<shopTable.getChildCount();i++) {
            View child = shopTable.getChildAt(i);
            if(child instanceof TableRow) {
                ((ViewGroup)child).removeAllViews();
            }
        }
        shopTable.removeAllViews();

        ArrayList<ShopListData> favoriteNames = rootActivity.shopListData.getShops();
        Bitmap bg = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png").getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bg = CommonUtils.scaleBitmap(bg,bg.getWidth() * rootActivity.getAccelX(),bg.getHeight() * rootActivity.getAccelX());
        }

        for(int i = 0 ; i < favoriteNames.size() ; i++ ) {
            if (favoriteIds != null && favoriteIds.contains(favoriteNames.get(i).getId())) {
                ShopRow shopRow = new ShopRow(getActivity());
                TableRow row = shopRow.bind(i);
                shopTable.addView(row, rowParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * False when no favorite is selected. nextClick uses it when favoriteEnabled is true.
     */
    private boolean hasFavorites() {
        return !(favoriteIds == null || favoriteIds.size()==0);
    }

    /**
     * Switches the screen to the user-only step once a registration is stored. It clears
     * submitting, swaps the explanation text, hides the link text and the attribute view, shows
     * userView and rebinds startButton to userClick. skipButton becomes INVISIBLE, so it still
     * takes up its layout space.
     */
    private void applyFuturePayForce() {
		submitting = false;
		
		if (explainView != null) {
	        String explainStr = getResources().getString(R.string.future_pay_regist_force_explain);
	        explainView.setText(explainStr);
		}
		
        if (privacyView != null) {
        	privacyView.setVisibility(View.GONE);
        }
		if (attrView != null) {
            attrView.setVisibility(View.GONE);
		}
        // userView is shown only when startButton exists, which means buildUserView has already
        // run.
        if (startButton != null) {
            userView.setVisibility(View.VISIBLE);
            startButton.setClickable(true);
            startButton.setOnClickListener(userClick);
        }
        if (skipButton != null) {
        	skipButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the attribute view on first use, then plays fragment_slide_left_enter on attrView.
     * When the animation ends, attrView becomes visible and userView invisible.
     */
    private void showAttrView() {
        if (slideAnim != null) {
            return;
        }
        // attrView is kept invisible while buildAttrView adds its content.
        attrView.setVisibility(View.INVISIBLE);
        buildAttrView();
        slideAnim = android.view.animation.AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
        slideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                attrView.setVisibility(View.VISIBLE);
                userView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        attrView.startAnimation(slideAnim);
    }

	/**
	 * Builds a query-string fragment from the inputs, each part starting with "&". Example: name
	 * Ann, gender F and age 20s give "&name=Ann&gender=F&age=20s". Values are appended exactly as
	 * they are read from the boxes.
	 */
	public String buildParams() {
		String param = "";

        if (nameBox != null) {
            String name = CommonUtils.getTextString(nameBox.getEditBox());
            if (name != null && !name.equals("")) {
                param+="&name="+name;
            }
        }

        if (birthdayBox != null) {
            String birthday = birthdayBox.getSendDate();
            if (birthday != null && !birthday.equals("")) {
                param += "&birthday=" + birthday;
            }
        }
		
		// Split mode always adds membership_number with three commas between the four boxes, even
		// when a box is null. Example: 1234, 5678, 9012 and 3456 give
		// "&membership_number=1234,5678,9012,3456". Single mode adds the key only for non-empty
		// input, named card_number when appId equals "255" and membership_number otherwise.
		if (rootActivity.cardNumberEnabled==true) {
			if (rootActivity.cardNumberSplitMode==true) {
				param = param + "&membership_number=";
                if (card1Box != null) {
                    param += CommonUtils.getTextString(card1Box.getEditBox());
                }
                param += ",";
                if (card2Box != null) {
                    param += CommonUtils.getTextString(card2Box.getEditBox());
                }
                param += ",";
                if (card3Box != null) {
                    param += CommonUtils.getTextString(card3Box.getEditBox());
                }
                param += ",";
                if (card4Box != null) {
                    param += CommonUtils.getTextString(card4Box.getEditBox());
                }
			} else {
                if (card1Box != null) {
                    String ent = CommonUtils.getTextString(card1Box.getEditBox());
                    if (ent != null && !ent.equals("")) {
                        if (rootActivity.appId.equals("255")) {
                            param = param + "&card_number=" + ent;
                        } else {
                            param = param + "&membership_number=" + ent;
                        }
                    }
                }
			}
		}
		
		if (genderBox != null) {
            String gender = CommonUtils.getTextString(genderBox.getTextBox());
            if (gender != null && !gender.equals("")) {
                param = param + "&gender=" + gender;
            }
		}
		if (ageBox != null) {
            // The key follows the same condition that chose the age choices in buildAttrView: jobs
            // with downloadInProgress set and language "ja", age otherwise.
            String lang = SessionPrefs.getInstance(rootActivity).getLanguage(rootActivity.appId);
            String age = CommonUtils.getTextString(ageBox.getTextBox());
			if (rootActivity.downloadInProgress && lang.equals("ja")) {
                if (age != null && !age.equals("")) {
                    param = param + "&jobs=" + age;
                }
			} else {
                if (age != null && !age.equals("")) {
                    param = param + "&age=" + age;
                }
			}
		}
		
		if (property1Box != null) {
            String property1 = CommonUtils.getTextString(property1Box.getTextBox());
            if (property1 != null && !property1.equals("")) {
                param = param + "&property_param1=" + property1;
            }
		}
		if (property2Box != null) {
            String property2 = CommonUtils.getTextString(property2Box.getTextBox());
            if (property2 != null && !property2.equals("")) {
                param = param + "&property_param2=" + property2;
            }
		}

		return param;
	}

	/**
	 * Receives the link taps routed by LinkClickMovement and logs move_web with the tapped URL and
	 * REGIST set to "1".
	 */
	@Override
	public void onLinkClicked(TextView textView, Uri uri) {
		Bundle extras = new Bundle();
		extras.putString("MOVE_URL", uri.toString());
        extras.putString("REGIST", "1");
		listener.logEvent(tag, "move_web", extras);
	}

	/**
	 * Copies the non-empty name, birthday, gender, age and property values into
	 * rootActivity.userInfo; an empty input keeps the earlier value. Both age branches call
	 * setAge, so a work choice is stored the same way as an age. Card numbers are not copied here,
	 * because the watcher in createCardBox stores them in SessionPrefs as they are typed.
	 */
	public void saveUserInfo() {
		if (nameBox != null) {
		    String name = CommonUtils.getTextString(nameBox.getEditBox());
		    if (name != null && !name.equals("")) {
		        rootActivity.userInfo.setName(name);
            }
        }
        if (birthdayBox != null) {
            String birthday = birthdayBox.getSendDate();
            if (birthday != null && !birthday.equals("")) {
                rootActivity.userInfo.setBirthday(birthday);
            }
        }
        if (genderBox != null) {
            String gender = CommonUtils.getTextString(genderBox.getTextBox());
            if (gender != null && !gender.equals("")) {
                rootActivity.userInfo.setGender(gender);
            }
        }
        if (ageBox != null) {
            String lang = SessionPrefs.getInstance(rootActivity).getLanguage(rootActivity.appId);
            String age = CommonUtils.getTextString(ageBox.getTextBox());
            if (rootActivity.downloadInProgress && lang.equals("ja")) {
                if (age != null && !age.equals("")) {
                    rootActivity.userInfo.setAge(age);
                }
            } else {
                if (age != null && !age.equals("")) {
                    rootActivity.userInfo.setAge(age);
                }
            }
        }
        if (property1Box != null) {
            String property1 = CommonUtils.getTextString(property1Box.getTextBox());
            if (property1 != null && !property1.equals("")) {
                rootActivity.userInfo.setAttr1(property1);
            }
        }
        if (property2Box != null) {
            String property2 = CommonUtils.getTextString(property2Box.getTextBox());
            if (property2 != null && !property2.equals("")) {
                rootActivity.userInfo.setAttr2(property2);
            }
        }
	}

    /**
     * Returns null rather than an empty list when nothing is selected. Otherwise it returns the
     * live list itself, so changes made by the caller affect this fragment.
     */
    public ArrayList<Integer> getFavoriteIds() {
        if(favoriteIds.size() == 0) {
            return null;
        }
        return favoriteIds;
    }

	/*LIFE CYCLE*/
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tag names this fragment in its postMessageWithData and logEvent calls.
		tag = "RegistrationFragment";
        rootActivity = (RootActivityImpl) getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
		// The flags are read only here, so a later change to appSettings is not seen until the
		// fragment is created again.
		userRequired = rootActivity.appSettings.isUsersPropertyRequired();
		attrMode = rootActivity.appSettings.isUsersPropertyEnabled();
		favoriteEnabled = rootActivity.appSettings.isFavoriteShopEnabled();
        futurePayEnabled = rootActivity.appSettings.isOrixFuturePayEnabled();
	}
	@Override
	public android.view.View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container, nothing is built and null is returned.
		if (container == null) {
			return null;
		}

		// A kept rootView is detached from its old parent before being returned, because a view
		// can have only one parent. It is not rebuilt, so the views and their entered values carry
		// over.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		} else {
		    // The layout is inflated and the build thread started whenever no rootView exists
		    // yet, including when state is restored.
		    if (rootView == null) {
				rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_registration, null);
				rootView.setBackgroundColor(Color.rgb(242, 240, 235));

				userView = (RelativeLayout) rootView.findViewById(R.id.userView);
				attrView = (RelativeLayout) rootView.findViewById(R.id.attrView);
				registrationUserView = (LinearLayout) rootView.findViewById(R.id.registrationUserView);
				registrationAttrView = (LinearLayout) rootView.findViewById(R.id.registrationAttrView);

				// The thread only posts to the main looper, so buildUserView runs later on the UI
				// thread, after onCreateView has returned.
				Thread thread = new Thread(this);
				thread.start();
			}
		}
		return rootView;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Clears rootActivity.beaconActive; onResume separately resets beaconStopped.
        rootActivity.beaconActive = false;
            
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
	public void onResume(){
		super.onResume();
		// The preferences file name is AppConfig's pref key, then "_", then appId, and the flag
		// key also ends with appId, so each app id keeps its own registration flag.
		String prefKey = AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId;
		SharedPreferences saveData = getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		futurePayRegistered = saveData.getBoolean("FuturePayRegist_" + rootActivity.appId, false);

		if (rootActivity!=null) {
			rootActivity.beaconStopped = false;
			rootActivity.clearBackFlag();
            rootActivity.retryCount = 0;
			if(rootActivity.bottomMenuFragment != null){
				// With the flag set, the left icon and action get 0 and the right ones get 2;
				// otherwise they get 3 and 4. The footer is hidden on this screen in both cases.
				if (futurePayRegistered) {
					rootActivity.bottomMenuFragment.setLeftIcon(0);
					rootActivity.bottomMenuFragment.setLeftAction(0);
					rootActivity.bottomMenuFragment.setRightIcon(2);
					rootActivity.bottomMenuFragment.setRightAction(2);
				} else {
					rootActivity.bottomMenuFragment.setLeftIcon(3);
					rootActivity.bottomMenuFragment.setLeftAction(3);
					rootActivity.bottomMenuFragment.setRightIcon(4);
					rootActivity.bottomMenuFragment.setRightAction(4);
				}
			}
            if(rootActivity.footerFragment != null) {
                rootActivity.setFooterFragmentVisible(false);
            }

			// Runs on every resume while the flag is set, so coming back to the screen applies the
			// user-only layout again.
			if (futurePayRegistered) {
				applyFuturePayForce();
			}
		}

		// Favorites are reloaded and the shop table rebuilt on each resume, so the table follows
		// what SessionPrefs holds at that point.
		loadFavorites();
		refreshShopList();
	}
	@Override
	public void onStart() {
		super.onStart();

	}
	@Override
	public void onStop() {
		super.onStop();

	}

    /**
     * Runs on the thread started in onCreateView. Its only work is to post the build step to the
     * main looper.
     */
    @Override
    public void run() {
        try {
            // Run on UI thread, a bit like a callback
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Builds the user view, calls showProgress(false), and shows the header when a
                    // bottom menu fragment exists.
                    refreshUserView();
                    rootActivity.showProgress(false);

                    if (null != rootActivity) {
                        if (null != rootActivity.bottomMenuFragment) {
                            rootActivity.setHeaderVisible(true);
                        }
                    }
                }
            });
        } catch (Exception e) { }
    }
    /**
     * One table row naming a shop. bind lays a white, single-line TextView, cut with an ellipsis
     * at the end, over a divider line placed at the row's bottom edge.
     */
    public class ShopRow extends TableRow {
        Bitmap lineBitmap;

        public ShopRow(Context context) {super(context);}

        public TableRow bind(int position) {
            // scale is getAccelY() times getAccelX() and sets the vertical padding, the right
            // padding and the divider height. The left padding is 4.5% of getTouchX(), e.g. 48
            // pixels at 1080.
            float scale = rootActivity.getAccelY() * rootActivity.getAccelX();

            FrameLayout rowWrap = new FrameLayout(getActivity());

            File file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png");
            Bitmap rowImage = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (rootActivity.getAccelX() != 1.0f) {
                rowImage = CommonUtils.scaleBitmap(rowImage,rowImage.getWidth() * rootActivity.getAccelX(),rowImage.getHeight() * rootActivity.getAccelX());
            }
            // The row height comes from the scaled cell background, whose bitmap is only measured
            // and never drawn. The result also overwrites the fragment's favoriteRowHeight.
            favoriteRowHeight = rowImage.getHeight();

            TextView textView = new TextView(getActivity());
            FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams((int) rootActivity.getTouchX(), favoriteRowHeight);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setLayoutParams(params0);
            textView.setSingleLine();
            textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            double w = rootActivity.getTouchX();
            textView.setPadding((int) (w * 0.045), (int) (10 * scale), (int) (15 * scale), (int) (10 * scale));
            textView.setTextColor(Color.rgb(187,187,187));
            textView.setTextSize((int)(14*rootActivity.getAccelX()));

            ArrayList<ShopListData> favoriteNames = rootActivity.shopListData.getShops();
            // position indexes shopListData.getShops(), so the caller must pass an index from that
            // same list.
            textView.setText(favoriteNames.get(position).getName());
            rowWrap.addView(textView);

            lineBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
            if (rootActivity.getAccelX() != 1.0f) {
                lineBitmap = CommonUtils.scaleBitmap(lineBitmap,rootActivity.getTouchX(),lineBitmap.getHeight() * rootActivity.getAccelX());
            }
            ImageView line_img = new ImageView(getActivity());
            line_img.setImageBitmap(lineBitmap);
            line_img.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams line_params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * (scale)));
            line_params.gravity = Gravity.TOP | Gravity.LEFT;
            // The divider's top margin equals the row height, so it sits directly below the text
            // inside the FrameLayout.
            line_params.topMargin = favoriteRowHeight;
            line_img.setLayoutParams(line_params);
            rowWrap.addView(line_img);

            addView(rowWrap);
            // Returns this row, so the caller can add it straight to shopTable.
            return this;
        }
    }
}
