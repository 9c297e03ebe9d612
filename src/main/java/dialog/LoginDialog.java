/*
 * Shows a sign-in dialog whose views are all built in code, holding a login panel and a
 * registration panel inside one rounded root layout, with one panel visible at a time. The
 * constructor sizes the dialog from Theme's screen dimensions before building both panels, because
 * every row height is derived from dialogHeight. onClick tells the clickable views apart by the
 * numeric ids assigned while building them. A submit click first validates the trimmed input and
 * stores it in the account, password and email fields, then calls AuthApi. On a response code of
 * 1, the token is saved and fetchUserInfo runs next; when that succeeds too, this dialog is
 * replaced by a WelcomeDialog.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import network.RequestCallback;
import common.LinkMovementHandler;
import common.Strings;
import common.Theme;
import common.UserPrefs;

import com.vallenix.sdk.ACESDK;
import com.vallenix.sdk.R;
import com.vallenix.sdk.models.SDKUtil;

import java.io.IOException;

import api.AuthApi;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views. onClick routes by view id: 1, 4, 5, 6 and 7
 * belong to the login panel, and 8, 11 and 13 belong to the register panel. The policy text is the
 * exception, since it uses a LinkMovementHandler instead.
 */
public class LoginDialog extends Dialog implements View.OnClickListener{
    /**
     * Written by buildLoginLayout and read by buildRegisterLayout, so the login panel must be
     * built first. If it were not, the register panel would size its text from 0. For example,
     * with dialogHeight 990 and density 3, this holds 165 * 0.09 = 14.85.
     */
    float textSizeBase;
    /**
     * Assigned at the end of setDialogSize. Until then it is 0, and scaleByDensity falls through
     * to its last branch and returns its input unchanged.
     */
    private float density;
    /**
     * Pixel sizes picked by setDialogSize. Both panels divide dialogHeight into rows of
     * titleHeight = dialogHeight / 6.
     */
    private int dialogWidth, dialogHeight;
    Typeface mediumTypeface, regularTypeface, lightTypeface, semiboldTypeface;
    /**
     * Hold the last trimmed form values from a submit click. requestLogin and requestRegister read
     * these fields instead of taking arguments, so onClick assigns them before calling either
     * method.
     */
    private String account, password, email;
    /**
     * Cast to Activity in the request callbacks so they can call runOnUiThread. The dialog
     * therefore has to be created with an Activity context.
     */
    private Context context;

    //commonlayout
    private LinearLayout rootLayout;

    //loginlayout
    private LinearLayout loginLayout;
    /**
     * Login panel inputs, read by onClick case 5. loginPasswordEdit starts masked.
     */
    private EditText loginNameEdit, loginPasswordEdit;
    /**
     * Eye toggle on the login password row. onClick case 4 flips its selected state and switches
     * the password field between masked and visible text.
     */
    private ImageView loginEyeView;

    //registerlayout
    private LinearLayout registerLayout;
    /**
     * Register panel inputs, read by onClick case 13.
     */
    private EditText registerNameEdit, registerPasswordEdit, registerEmailEdit;
    /**
     * Eye toggle on the register password row, handled by onClick case 11 the same way as
     * loginEyeView.
     */
    private ImageView registerEyeView;
    /**
     * Passed on to ChooserDialog, RegisterDialog and WelcomeDialog. fetchUserInfo calls its
     * onLoginFailed when the user-info response has a non-1 code or cannot be parsed.
     */
    private ACESDK.OnLoginListener loginListener;

    /**
     * Setup runs in a fixed order: fonts first, then the window feature, then sizes, then layout,
     * then content view. setDialogSize must run before buildLayout, because every LayoutParams
     * built there reads dialogWidth and dialogHeight.
     */
    public LoginDialog(Context context, ACESDK.OnLoginListener loginListener) {
        super(context);
        this.context = context;
        this.loginListener = loginListener;
        mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/SFUITEXT-MEDIUM.TTF");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/SVN-Helvetica-Neue-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/SFUITEXT-LIGHT.TTF");
        semiboldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/SFUITEXT-SEMIBOLD.TTF");
        // Android requires requestWindowFeature to be called before setContentView. That is why it
        // runs here, ahead of the setContentView call below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A white drawable with alpha 0 makes the window background fully transparent, so the
        // rounded shape set on rootLayout in buildLayout forms the visible edge of the dialog.
        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        dw.setAlpha(0);
        getWindow().setBackgroundDrawable(dw);
        setDialogSize(Theme.screenWidth, Theme.screenHeight);
        buildLayout();
        setContentView(rootLayout);
        // Returning true for the BACK key's ACTION_UP consumes the release, so a back press does
        // not cancel the dialog. ACTION_DOWN and every other key return false and go through
        // normal handling.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        return true;
                    }
                }
                return false;
            }
        });
        // Together with the back-key listener above, this keeps the dialog open when the user taps
        // outside it. The dialog is left through its own buttons, which call dismiss.
        setCanceledOnTouchOutside(false);
    }

    // Shrinks sizes on dense screens and enlarges them on low-density ones
    private double scaleByDensity(double value){
        // Density 4 and above scales by 0.4, 3 to under 4 by 0.6, and 2 to under 3 keeps the
        // value. 1.5 to under 2 scales by 1.15, and 1 to under 1.5 by 1.35. Anything below 1,
        // including the initial 0, keeps the value. For example, 0.15 at density 3.5 gives 0.09.
        if(density >= 4) return value*0.4;
        else if(density >= 3 && density < 4) return value*0.6;
        else if(density >= 2) return value;
        else if(density >= 1.5 && density < 2) return value*1.15;
        else if(density >= 1 && density < 1.5) return value*1.35;
        else return value;
    }

    /**
     * Sends the stored account and password, plus the device id, through AuthApi.login. The
     * callback decides the next step: a code of 1 saves the token and chains to fetchUserInfo, and
     * any other code or an unparsable body shows an error confirm dialog.
     */
    private void requestLogin(){
        RequestCallback onLoginListener = new RequestCallback() {
            @Override
            public void onStart(int statusCode) {
                // The loading dialog opened here is closed by this callback's error paths. On
                // success it stays up, and fetchUserInfo's own callback hides it.
                ACESDK.mACESDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // getInt throws JSONException when "code" is absent or not numeric. That lands
                    // in the catch below, which reports code -99.
                    int code = json.getInt("code");
                    if(code == 1){
                        JSONObject data = json.getJSONObject("data");
                        // A missing "data" object or "access_token" key also throws JSONException,
                        // so the token is only stored when both are present.
                        final String accessToken = data.getString("access_token");
                        SDKUtil.setAccessToken(accessToken);
                        // The token goes into SDKUtil and UserPrefs before fetchUserInfo is
                        // posted, so it is in place when the user-info request starts.
                        UserPrefs.saveAccessToken(context, accessToken);
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchUserInfo();
                            }
                        });
                    } else {
                        ACESDK.mACESDK.showLoadingDialog(context, false);
                        final String msg = json.getString("msg");
                        // The server's code replaces the @code placeholder in the title. For
                        // example, code 3 turns the template into a title containing 3, and the
                        // body is the server's "msg" string.
                        String title = Strings.errorCodeTitle.replace("@code", String.valueOf(code));
                        ACESDK.mACESDK.showConfirmDialog(title, msg);
                    }
                } catch (JSONException e) {
                    ACESDK.mACESDK.showLoadingDialog(context, false);
                    // -99 marks a response body that could not be parsed or lacked an expected
                    // key. The user then sees the generic message instead of a server message.
                    String title = Strings.errorCodeTitle.replace("@code", String.valueOf(-99));
                    String msg = Strings.genericErrorMsg;
                    ACESDK.mACESDK.showConfirmDialog(title, msg);
                }

            }

            @Override
            public void onFailure(int statusCode, String response) {
                ACESDK.mACESDK.showLoadingDialog(context, false);
                // The title reports 404 no matter which statusCode reached onFailure, and the body
                // is the generic error text.
                String title = Strings.errorCodeTitle.replace("@code", String.valueOf(404));
                String msg = Strings.genericErrorMsg;
                ACESDK.mACESDK.showConfirmDialog(title, msg);
            }
        };

        // The device id is sent with the credentials. requestRegister sends one too.
        String deviceID = SDKUtil.getDeviceId(context);
        AuthApi authApi = new AuthApi();
        authApi.login( account, password, deviceID, onLoginListener);

    }

    /**
     * Builds the login panel, visible at start, as three stacked blocks under rootLayout: a title
     * row, a two-field form and a button column. Every size comes from titleHeight. This method
     * also sets textSizeBase for the register panel. An IOException from any asset lookup jumps to
     * the catch, so only the views added before it remain.
     */
    private void buildLoginLayout(int sdkVersion){
        try {
            loginLayout = new LinearLayout(context);
            LinearLayout.LayoutParams loginLayoutParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
            loginLayout.setLayoutParams(loginLayoutParams);
            loginLayout.setOrientation(LinearLayout.VERTICAL);
            loginLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            rootLayout.addView(loginLayout);

            // With dialogHeight 990, titleHeight is 165, padding is 15dp in pixels and margin is
            // 165 / 8 = 20. Every row below uses these three values.
            final int titleHeight = dialogHeight/6;
            final int padding = (int) SDKUtil.convertDpToPixel(15, context);
            final int margin = titleHeight/8;
            // The size starts as a pixel height but is later applied as DIP. Example: titleHeight
            // 165 at density 3 gives 165 * 0.15 * 0.6 = 14.85.
            float textSize = titleHeight;
            textSize *= scaleByDensity(0.15);
            textSizeBase = textSize;
            final float radius = SDKUtil.convertDpToPixel(8, context);

            GradientDrawable gradientTitle = new GradientDrawable();
            gradientTitle.setShape(GradientDrawable.RECTANGLE);
            // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left.
            // Only the top two corners are rounded.
            gradientTitle.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0});
            gradientTitle.setColor(Color.TRANSPARENT);

            // The title row is 90% of titleHeight, so (int)(165 * 0.9) = 148. The back button is a
            // square of that side.
            int titleLogin = (int) (titleHeight*0.9);
            RelativeLayout relativeTitleLogin = new RelativeLayout(context);
            RelativeLayout.LayoutParams loginTitleParams = new RelativeLayout.LayoutParams(dialogWidth, titleLogin);
            loginTitleParams.setMargins(0, 0, 0, 0);

            relativeTitleLogin.setBackground(gradientTitle);
            relativeTitleLogin.setLayoutParams(loginTitleParams);
            loginLayout.addView(relativeTitleLogin);

            TextView loginTitle = new TextView(context);
            RelativeLayout.LayoutParams loginTitleParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            loginTitleParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            loginTitle.setLayoutParams(loginTitleParam);
            loginTitle.setText(Strings.loginTitle);
            loginTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize+2);
            loginTitle.setTypeface(lightTypeface);
            loginTitle.setTextColor(Color.BLACK);
            relativeTitleLogin.addView(loginTitle);

            // Each image is looked up in three places in turn: a class-path resource relative to
            // this class's package, then an asset, then a packaged drawable. AssetManager.open
            // throws IOException when the asset is absent, which skips to the catch at the end.
            Bitmap backImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_back.png"));
            if(backImg == null){
                backImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_back.png"));
            }
            if(backImg == null){
                backImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_back);
            }

            ImageView backImageLogin = new ImageView(context);
            // Id 1 sends onClick to case 1, which opens ChooserDialog and dismisses this dialog.
            // The ids set in both panels must stay distinct, because onClick and the
            // RelativeLayout rules depend on them.
            backImageLogin.setId(1);
            RelativeLayout.LayoutParams backImgLoginParams = new RelativeLayout.LayoutParams(titleLogin, titleLogin);
            backImgLoginParams.addRule(RelativeLayout.CENTER_VERTICAL);
            backImgLoginParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            backImageLogin.setLayoutParams(backImgLoginParams);
            // With titleLogin 148, the padding is 24 on the left and 49 on the other sides. This
            // shrinks the centred icon area inside the square touch target.
            backImageLogin.setPadding(titleLogin/6, titleLogin/3, titleLogin/3, titleLogin/3);
            backImageLogin.setScaleType(ImageView.ScaleType.CENTER);
            backImageLogin.setAdjustViewBounds(true);
            backImageLogin.setImageBitmap(backImg);
            backImageLogin.setBackgroundColor(Color.TRANSPARENT);
            backImageLogin.setOnClickListener(this);
            relativeTitleLogin.addView(backImageLogin);

            // The form block is 2.1 title rows, (int)(2.1 * 165) = 346. It is split into two rows
            // of 346 / 2 = 173 below.
            int field = (int) (2.1*titleHeight);
            LinearLayout llFormLogin = new LinearLayout(context);
            LinearLayout.LayoutParams formLoginParams = new LinearLayout.LayoutParams(dialogWidth, field);
            llFormLogin.setLayoutParams(formLoginParams);
            llFormLogin.setOrientation(LinearLayout.VERTICAL);
            llFormLogin.setGravity(Gravity.CENTER);
            loginLayout.addView(llFormLogin);

            int height = field/2;
            Bitmap inputImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_bg_viewonly2.png"));
            if(inputImg == null){
                inputImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_bg_viewonly2.png"));
            }
            if(inputImg == null){
                inputImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_bg_viewonly2);
            }
            Drawable inputImgDrawable = new BitmapDrawable(context.getResources(), inputImg);

            RelativeLayout relativeInputUN = new RelativeLayout(context);
            // Each field is the dialog width less 15dp of padding on both sides. Its height is the
            // row less margin, 173 - 20 = 153, so the two fields do not touch.
            LinearLayout.LayoutParams inputUNParams = new LinearLayout.LayoutParams(dialogWidth-(padding*2), height-margin);
            inputUNParams.setMargins(0, 0, 0, 0);
            relativeInputUN.setPadding(padding/2, 0, padding/2, 0);
            relativeInputUN.setLayoutParams(inputUNParams);
            relativeInputUN.setBackground(inputImgDrawable);
            llFormLogin.addView(relativeInputUN);

            Bitmap userImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_user.png"));
            if(userImg == null){
                userImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_user.png"));
            }
            if(userImg == null){
                userImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_user);
            }

            ImageView inputUNImg = new ImageView(context);
            // Id 2 serves only as the anchor for the RIGHT_OF rule on loginNameEdit. onClick has
            // no case for it.
            inputUNImg.setId(2);
            // The icon is a square one third of the row height: 173 / 3 = 57.
            RelativeLayout.LayoutParams iconInputUNParams = new RelativeLayout.LayoutParams(height/3, height/3);
            iconInputUNParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconInputUNParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconInputUNParams.setMargins(0, 0, 0, 0);
            inputUNImg.setPadding(0,0,0,0);
            inputUNImg.setLayoutParams(iconInputUNParams);
            inputUNImg.setImageBitmap(userImg);
            relativeInputUN.addView(inputUNImg);

            loginNameEdit = new EditText(context);
            RelativeLayout.LayoutParams inputTextUNParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            inputTextUNParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // RIGHT_OF places the name field after the icon, so typed text starts past it instead
            // of under it.
            inputTextUNParams.addRule(RelativeLayout.RIGHT_OF, inputUNImg.getId());
            inputTextUNParams.setMargins(0, 0, 0, 0);
            loginNameEdit.setLayoutParams(inputTextUNParams);
            loginNameEdit.setPadding(padding/2, 0, 0, 0);
            loginNameEdit.setHint(Strings.usernameHint);
            loginNameEdit.setHintTextColor(Color.parseColor(Theme.hintColor));
            loginNameEdit.setSingleLine(true);
            loginNameEdit.setBackgroundColor(Color.TRANSPARENT);
            loginNameEdit.setTextColor(Color.parseColor(Theme.textColor));
            loginNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize-1);
            loginNameEdit.setTypeface(regularTypeface);
            // IME_ACTION_DONE labels the keyboard action key. IME_FLAG_NO_EXTRACT_UI stops the
            // full-screen landscape editor from hiding the dialog.
            loginNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            relativeInputUN.addView(loginNameEdit);

            // The password row decodes its own copy of the field background and wraps it in a
            // separate BitmapDrawable, so it does not share a drawable instance with the name row.
            Bitmap inputImgPW = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_bg_viewonly2.png"));
            if(inputImgPW == null){
                inputImgPW = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_bg_viewonly2.png"));
            }
            if(inputImgPW == null){
                inputImgPW = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_bg_viewonly2);
            }
            Drawable inputImgDrawablePW = new BitmapDrawable(context.getResources(), inputImgPW);

            RelativeLayout relativeInputPW = new RelativeLayout(context);
            LinearLayout.LayoutParams inputPWParams = new LinearLayout.LayoutParams(dialogWidth-(padding*2), height-margin);
            inputPWParams.setMargins(0, 0, 0, 0);
            relativeInputPW.setPadding(padding/2, 0, padding/2, 0);
            relativeInputPW.setBackground(inputImgDrawablePW);
            relativeInputPW.setLayoutParams(inputPWParams);
            llFormLogin.addView(relativeInputPW);

            Bitmap passImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_pass.png"));
            if(passImg == null){
                passImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_pass.png"));
            }
            if(passImg == null){
                passImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_pass);
            }
            ImageView icPassword = new ImageView(context);
            icPassword.setId(3);
            RelativeLayout.LayoutParams iconInputPWParams = new RelativeLayout.LayoutParams(height/3, height/3);
            iconInputPWParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconInputPWParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconInputPWParams.setMargins(0, 0, 0, 0);
            icPassword.setPadding(0,0,0,0);
            icPassword.setLayoutParams(iconInputPWParams);
            icPassword.setImageBitmap(passImg);
            relativeInputPW.addView(icPassword);

            Bitmap eyeImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_eye.png"));
            if (eyeImg == null) {
                eyeImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_eye.png"));
            }
            if (eyeImg == null) {
                eyeImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_eye);
            }

            Bitmap eyeImgFocus = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_eye_focus.png"));
            if (eyeImgFocus == null) {
                eyeImgFocus = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_eye_focus.png"));
            }
            if (eyeImgFocus == null) {
                eyeImgFocus = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_eye_focus);
            }

            loginEyeView = new ImageView(context);
            // Id 4 is both the onClick case for toggling visibility and the anchor for the
            // password field's LEFT_OF rule.
            loginEyeView.setId(4);
            RelativeLayout.LayoutParams iconEyeInputPWParams = new RelativeLayout.LayoutParams(height / 3, height / 3);
            iconEyeInputPWParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconEyeInputPWParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iconEyeInputPWParams.setMargins(0, 0, 0, 0);
            loginEyeView.setPadding(0, 0, 0, 0);
            loginEyeView.setLayoutParams(iconEyeInputPWParams);
            // The selector built by SDKUtil pairs the plain and focus eye bitmaps. onClick flips
            // this view's selected state on each tap.
            loginEyeView.setImageDrawable(SDKUtil.makeDrawableSelector(SDKUtil.toDrawable(context, eyeImg), SDKUtil.toDrawable(context, eyeImgFocus)));
            loginEyeView.setOnClickListener(this);
            relativeInputPW.addView(loginEyeView);


            loginPasswordEdit = new EditText(context);
            loginPasswordEdit.setId(102);
            RelativeLayout.LayoutParams inputTextPWParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            inputTextPWParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // The password text sits between the lock icon on the left and the eye on the right,
            // so long input never runs under the eye.
            inputTextPWParams.addRule(RelativeLayout.RIGHT_OF, icPassword.getId());
            inputTextPWParams.addRule(RelativeLayout.LEFT_OF, loginEyeView.getId());
            inputTextPWParams.setMargins(0, 0, 0, 0);
            loginPasswordEdit.setLayoutParams(inputTextPWParams);
            loginPasswordEdit.setPadding(padding/2, 0, 0, 0);
            loginPasswordEdit.setHint(Strings.passwordHint);
            loginPasswordEdit.setHintTextColor(Color.parseColor(Theme.hintColor));
            loginPasswordEdit.setSingleLine(true);
            loginPasswordEdit.setBackgroundColor(Color.TRANSPARENT);
            loginPasswordEdit.setTextColor(Color.parseColor(Theme.textColor));
            loginPasswordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize-1);
            loginPasswordEdit.setTypeface(regularTypeface);
            // The field starts masked, matching the eye's initial unselected state. onClick case 4
            // keeps the two in step.
            loginPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            loginPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            relativeInputPW.addView(loginPasswordEdit);

            // Buttons share the field width. Their height is titleHeight less one and a half
            // margins: 165 - (int)(30.0) = 135.
            int widthButton = dialogWidth - (padding * 2);
            int heightButton = titleHeight - (int) (margin*1.5);
            int newRadius = (int) SDKUtil.convertDpToPixel(6, context);

            LinearLayout llFlButtonLG = new LinearLayout(context);
            // The button column is three title rows tall, 495 at titleHeight 165, and sits 2 *
            // margin = 40 below the form.
            LinearLayout.LayoutParams flButtonLGParams = new LinearLayout.LayoutParams(dialogWidth, titleHeight * 3);
            flButtonLGParams.setMargins(0, margin*2, 0, 0);
            llFlButtonLG.setLayoutParams(flButtonLGParams);
            llFlButtonLG.setPadding(0,0,0,0);
            llFlButtonLG.setGravity(Gravity.CENTER);
            llFlButtonLG.setOrientation(LinearLayout.VERTICAL);
            loginLayout.addView(llFlButtonLG);

            GradientDrawable gradientButtonLog = new GradientDrawable();
            gradientButtonLog.setShape(GradientDrawable.RECTANGLE);
            gradientButtonLog.setCornerRadius(newRadius);
            gradientButtonLog.setColor(Color.parseColor(Theme.primaryButtonColor));

            Button btnLogin = new Button(context);
            btnLogin.setId(5);
            LinearLayout.LayoutParams buttonLoginParams = new LinearLayout.LayoutParams(widthButton, heightButton);
            buttonLoginParams.setMargins(0, 0, 0, margin);
            btnLogin.setPadding(0,0,0,0);
            btnLogin.setLayoutParams(buttonLoginParams);
            btnLogin.setBackground(SDKUtil.makeDrawableSelector(gradientButtonLog, gradientButtonLog));
            btnLogin.setText(Strings.loginButton);
            // Clearing the transformation method keeps the button label exactly as written,
            // without the capitalisation that buttons may apply by default.
            btnLogin.setTransformationMethod(null);
            btnLogin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            btnLogin.setTypeface(semiboldTypeface);
            btnLogin.setTextColor(SDKUtil.makeColorSelector(Color.WHITE, Color.RED));
            // Only the login button starts in the selected state. Its drawable and color selectors
            // can therefore render differently from the register button's.
            btnLogin.setSelected(true);
            btnLogin.setOnClickListener(this);
            llFlButtonLG.addView(btnLogin);

            GradientDrawable gradientReg = new GradientDrawable();
            gradientReg.setShape(GradientDrawable.RECTANGLE);
            gradientReg.setCornerRadius(newRadius);
            gradientReg.setColor(Color.parseColor(Theme.secondaryButtonColor));

            Button btnReg = new Button(context);
            // Id 6 routes to onClick case 6, which hides the login panel and shows the register
            // panel in the same dialog.
            btnReg.setId(6);
            LinearLayout.LayoutParams buttonRegisParams = new LinearLayout.LayoutParams(widthButton, heightButton);
            buttonRegisParams.setMargins(0, margin, 0, 0);
            btnReg.setPadding(0,0,0,0);
            btnReg.setLayoutParams(buttonRegisParams);
            btnReg.setBackground(SDKUtil.makeDrawableSelector(gradientReg, gradientReg));
            btnReg.setText(Strings.registerButton);
            btnReg.setTransformationMethod(null);
            btnReg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            btnReg.setTypeface(semiboldTypeface);
            btnReg.setTextColor(SDKUtil.makeColorSelector(Color.WHITE, Color.RED));
            btnReg.setOnClickListener(this);
            llFlButtonLG.addView(btnReg);

            TextView txForgot = new TextView(context);
            // Id 7 routes to onClick case 7, which opens a RegisterDialog and dismisses this one.
            txForgot.setId(7);
            LinearLayout.LayoutParams forgotParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, heightButton);
            forgotParams.setMargins(0, 0, 0, 0);
            txForgot.setGravity(Gravity.CENTER_HORIZONTAL);
            txForgot.setPadding(0,margin,0,0);
            txForgot.setLayoutParams(forgotParams);
            txForgot.setText(Strings.forgotPasswordText);
            txForgot.setTextColor(SDKUtil.makeColorSelector(Color.parseColor(Theme.primaryButtonColor), Color.RED));
            // The link text is 3 dip smaller than the button text and uses the primary button
            // color as its normal state.
            txForgot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize-3);
            txForgot.setTypeface(regularTypeface);
            txForgot.setOnClickListener(this);
            llFlButtonLG.addView(txForgot);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Input arrives already trimmed by onClick, so a value of only spaces has length 0. It fails
     * here and shows the empty-email message.
     */
    private boolean checkNotEmpty(String email){
        if(email.length() == 0){
            String title = Strings.validationTitle;
            String msg = Strings.emptyEmailMsg;
            ACESDK.mACESDK.showConfirmDialog(title, msg);
            return false;
        } else return true;
    }

    /**
     * The username is checked before the password, and only the first failure shows a message. For
     * example, name "abc" with password "x" reports the username. Unlike checkUsername, no
     * character check is made here.
     */
    private boolean validateCredentials(String name, String password){
        if(name.length() < 6){
            String title = Strings.validationTitle;
            String msg = Strings.usernameLengthMsg;
            ACESDK.mACESDK.showConfirmDialog(title, msg);
        } else if(password.length() < 6){
            String title = Strings.validationTitle;
            String msg = Strings.passwordLengthMsg;
            ACESDK.mACESDK.showConfirmDialog(title, msg);
        } else return true;
        return false;
    }

    /**
     * Runs after a login or registration has stored the access token. It asks AuthApi for the
     * user's details, and on a code of 1 it records them and replaces this dialog with a
     * WelcomeDialog. On a non-1 code or an unparsable body it calls onLoginFailed before showing
     * the error. onFailure only shows the error.
     */
    private void fetchUserInfo(){
        final RequestCallback onFetchListener = new RequestCallback() {
            @Override
            public void onStart(int statusCode) {
                ACESDK.mACESDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                // The loading dialog is hidden before parsing, so it closes on every outcome of
                // this callback.
                ACESDK.mACESDK.showLoadingDialog(context, false);
                Activity act = (Activity)context;

                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");

                    if(code == 1){
                        JSONObject responseBody = json.getJSONObject("data");
                        // Fields are stored one by one as they are read. If a later key such as
                        // "isguest" is missing, the JSONException leaves LastLoginMsg, the user id
                        // and the user name already set.
                        SDKUtil.LastLoginMsg=responseBody.getString("lastloginmsg");
                        String userId = responseBody.getString("userid");

                        SDKUtil.setUserID(userId);

                        String userName = responseBody.getString("username");
                        SDKUtil.setUserName(userName);

                        UserPrefs.saveUserName(context, userName);
                        boolean isGuest = responseBody.getBoolean("isguest");
                        // The guest flag goes into the static Theme.isGuest as well as UserPrefs,
                        // so code that reads Theme sees it immediately.
                        Theme.isGuest = isGuest;
                        UserPrefs.saveGuest(context, isGuest);

                        // Dismissing and showing the WelcomeDialog happen together on the UI
                        // thread. The same listener is handed over so the welcome step can report
                        // back to the caller.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                                WelcomeDialog welcomeDialog = new WelcomeDialog(context, loginListener);
                                welcomeDialog.show();
                            }
                        });
                    } else {
                        final String msg = json.getString("msg");
                        // The listener hears of the failure before the error dialog is shown. The
                        // login dialog itself stays open.
                        loginListener.onLoginFailed();
                        String title = Strings.errorCodeTitle.replace("@code", String.valueOf(code));
                        ACESDK.mACESDK.showConfirmDialog(title, msg);
                    }
                } catch (JSONException e) {
                    loginListener.onLoginFailed();
                    String title = Strings.errorCodeTitle.replace("@code", String.valueOf(-99));
                    String msg = Strings.genericErrorMsg;
                    ACESDK.mACESDK.showConfirmDialog(title, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // A transport failure hides the loading dialog and shows a 404 title, but does not
                // call loginListener.onLoginFailed.
                ACESDK.mACESDK.showLoadingDialog(context, false);
                String title = Strings.errorCodeTitle.replace("@code", String.valueOf(404));
                String msg = Strings.genericErrorMsg;
                ACESDK.mACESDK.showConfirmDialog(title, msg);
            }
        };

        AuthApi authApi = new AuthApi();
        // Only the context is passed here. The request relies on whatever AuthApi reads for the
        // token that requestLogin or requestRegister stored.
        authApi.getUserInfo(context, onFetchListener);
    }

    /**
     * Builds the register panel as GONE next to the login panel under rootLayout. It has a title
     * row, a three-field form and a button block of 1, 3 and 2 title rows, which total
     * dialogHeight when that divides by 6. Text sizes come from textSizeBase, which
     * buildLoginLayout sets.
     */
    private void buildRegisterLayout(int sdkVersion){
        try {
            registerLayout = new LinearLayout(context);
            LinearLayout.LayoutParams regLayoutParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
            regLayoutParams.setMargins(0, 0, 0, 0);
            registerLayout.setLayoutParams(regLayoutParams);
            registerLayout.setOrientation(LinearLayout.VERTICAL);
            registerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // GONE rather than INVISIBLE means the hidden panel takes no space, so the visible
            // panel starts at the top of rootLayout. onClick cases 6 and 8 swap the two panels.
            registerLayout.setVisibility(View.GONE);
            rootLayout.addView(registerLayout);

            // With dialogHeight 990: titleHeight 165, margin 20, the form 495 split into three
            // rows of 165-20 = 145, and buttonHeight 145.
            final int titleHeight = dialogHeight/6;
            final int padding = (int) SDKUtil.convertDpToPixel(15, context);
            final int margin = titleHeight/8;

            int buttonHeight = titleHeight - margin;
            int newRadius = (int) SDKUtil.convertDpToPixel(6, context);
            final float radius = SDKUtil.convertDpToPixel(8, context);

            GradientDrawable gradientTitleReg = new GradientDrawable();
            gradientTitleReg.setShape(GradientDrawable.RECTANGLE);
            gradientTitleReg.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0});
            gradientTitleReg.setColor(Color.TRANSPARENT);

            RelativeLayout relativeTitleReg = new RelativeLayout(context);
            RelativeLayout.LayoutParams regTitleRegParams = new RelativeLayout.LayoutParams(dialogWidth, titleHeight);
            regTitleRegParams.setMargins(0, 0, 0, 0);
            relativeTitleReg.setBackground(gradientTitleReg);
            relativeTitleReg.setLayoutParams(regTitleRegParams);
            registerLayout.addView(relativeTitleReg);

            TextView lbTitleReg = new TextView(context);
            RelativeLayout.LayoutParams regTitleRegParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            regTitleRegParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            lbTitleReg.setLayoutParams(regTitleRegParam);
            lbTitleReg.setText(Strings.registerTitle);
            // The title uses textSizeBase + 2, the same offset as the login title, so both panels
            // have matching heading sizes.
            lbTitleReg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase+2);
            lbTitleReg.setTypeface(lightTypeface);
            lbTitleReg.setTextColor(Color.parseColor(Theme.textColor));
            relativeTitleReg.addView(lbTitleReg);

            Bitmap backImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_back.png"));
            if(backImg == null){
                backImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_back.png"));
            }
            if(backImg == null){
                backImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_back);
            }
            ImageView backImageReg = new ImageView(context);
            // Id 8 routes to onClick case 8, which returns to the login panel. The login panel's
            // back button instead leaves for ChooserDialog.
            backImageReg.setId(8);
            RelativeLayout.LayoutParams imgBackRegParams = new RelativeLayout.LayoutParams(titleHeight, titleHeight);
            imgBackRegParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imgBackRegParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            backImageReg.setLayoutParams(imgBackRegParams);
            // Same padding ratios as the login back button, but on a full titleHeight square. At
            // 165 that gives 27 on the left and 55 on the other sides.
            backImageReg.setPadding(titleHeight/6, titleHeight/3, titleHeight/3, titleHeight/3);
            backImageReg.setScaleType(ImageView.ScaleType.CENTER);
            backImageReg.setAdjustViewBounds(true);
            backImageReg.setImageBitmap(backImg);
            backImageReg.setBackgroundColor(Color.TRANSPARENT);
            backImageReg.setOnClickListener(this);
            relativeTitleReg.addView(backImageReg);

            int fieldReg = titleHeight * 3;
            LinearLayout llFormReg = new LinearLayout(context);
            LinearLayout.LayoutParams regFormParams = new LinearLayout.LayoutParams(dialogWidth, fieldReg);
            llFormReg.setLayoutParams(regFormParams);
            llFormReg.setOrientation(LinearLayout.VERTICAL);
            llFormReg.setGravity(Gravity.CENTER_HORIZONTAL);
            registerLayout.addView(llFormReg);

            // Three equal rows, 495 / 3 = 165 each. Every field is the row less margin, which the
            // comment above works through.
            int heightField = fieldReg / 3;
            Bitmap nameImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_bg_viewonly2.png"));
            if(nameImg == null){
                nameImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_bg_viewonly2.png"));
            }
            if(nameImg == null){
                nameImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_bg_viewonly2);
            }

            Drawable nameImgDrawable = new BitmapDrawable(context.getResources(), nameImg);
            RelativeLayout relativeInputUNReg = new RelativeLayout(context);
            LinearLayout.LayoutParams inputUNRegParams = new LinearLayout.LayoutParams(dialogWidth-(padding*2), heightField-margin);
            inputUNRegParams.setMargins(0, 0, 0, 0);
            relativeInputUNReg.setPadding(padding/2, 0, padding/2, 0);
            relativeInputUNReg.setBackground(nameImgDrawable);
            relativeInputUNReg.setLayoutParams(inputUNRegParams);
            llFormReg.addView(relativeInputUNReg);

            Bitmap userImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_user.png"));
            if(userImg == null){
                userImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_user.png"));
            }
            if(userImg == null){
                userImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_user);
            }
            ImageView inputUNImgReg = new ImageView(context);
            inputUNImgReg.setId(9);
            RelativeLayout.LayoutParams iconInputUNRegParams = new RelativeLayout.LayoutParams(heightField/3, heightField/3);
            iconInputUNRegParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconInputUNRegParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconInputUNRegParams.setMargins(0, 0, 0, 0);
            inputUNImgReg.setPadding(0,0,0,0);
            inputUNImgReg.setLayoutParams(iconInputUNRegParams);
            inputUNImgReg.setImageBitmap(userImg);
            relativeInputUNReg.addView(inputUNImgReg);

            registerNameEdit = new EditText(context);
            RelativeLayout.LayoutParams inputTextUNRegParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            inputTextUNRegParams.addRule(RelativeLayout.CENTER_VERTICAL);
            inputTextUNRegParams.addRule(RelativeLayout.RIGHT_OF, inputUNImgReg.getId());
            inputTextUNRegParams.setMargins(0, 0, 0, 0);
            registerNameEdit.setLayoutParams(inputTextUNRegParams);
            // Register fields indent their text by padding / 3, a little less than the login
            // fields' padding / 2.
            registerNameEdit.setPadding(padding/3, 0, 0, 0);
            registerNameEdit.setHint(Strings.registerUsernameHint);
            registerNameEdit.setHintTextColor(Color.parseColor(Theme.hintColor));
            registerNameEdit.setSingleLine(true);
            registerNameEdit.setBackgroundColor(Color.TRANSPARENT);
            registerNameEdit.setTextColor(Color.parseColor(Theme.textColor));
            registerNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase-1);
            registerNameEdit.setTypeface(regularTypeface);
            registerNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            relativeInputUNReg.addView(registerNameEdit);

            Bitmap inputImgPWReg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_bg_viewonly2.png"));
            if(inputImgPWReg == null){
                inputImgPWReg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_bg_viewonly2.png"));
            }
            if(inputImgPWReg == null){
                inputImgPWReg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_bg_viewonly2);
            }
            Drawable inputImgDrawablePWReg = new BitmapDrawable(context.getResources(), inputImgPWReg);
            RelativeLayout relativeInputPWReg = new RelativeLayout(context);
            LinearLayout.LayoutParams inputPWRegParams = new LinearLayout.LayoutParams(dialogWidth-(padding*2), heightField-margin);
            inputPWRegParams.setMargins(0, 0, 0, 0);
            relativeInputPWReg.setPadding(padding/2, 0, padding/2, 0);
            relativeInputPWReg.setLayoutParams(inputPWRegParams);
            relativeInputPWReg.setBackground(inputImgDrawablePWReg);
            llFormReg.addView(relativeInputPWReg);

            Bitmap passImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_pass.png"));
            if(passImg == null){
                passImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_pass.png"));
            }
            if(passImg == null){
                passImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_pass);
            }
            ImageView icPasswordReg = new ImageView(context);
            icPasswordReg.setId(10);
            RelativeLayout.LayoutParams iconInputPWRegParams = new RelativeLayout.LayoutParams(heightField/3, heightField/3);
            iconInputPWRegParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconInputPWRegParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconInputPWRegParams.setMargins(0, 0, 0, 0);
            icPasswordReg.setPadding(0,0,0,0);
            icPasswordReg.setLayoutParams(iconInputPWRegParams);
            icPasswordReg.setImageBitmap(passImg);
            relativeInputPWReg.addView(icPasswordReg);

            Bitmap eyeImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_eye.png"));
            if (eyeImg == null) {
                eyeImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_eye.png"));
            }
            if (eyeImg == null) {
                eyeImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_eye);
            }

            Bitmap eyeImgFocus = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_eye_focus.png"));
            if (eyeImgFocus == null) {
                eyeImgFocus = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_eye_focus.png"));
            }
            if (eyeImgFocus == null) {
                eyeImgFocus = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_eye_focus);
            }

            registerEyeView = new ImageView(context);
            // Id 11 is both the onClick case for the register eye toggle and the anchor for the
            // register password's LEFT_OF rule.
            registerEyeView.setId(11);
            RelativeLayout.LayoutParams iconEyeInputPWRegParams = new RelativeLayout.LayoutParams(heightField / 3, heightField / 3);
            iconEyeInputPWRegParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconEyeInputPWRegParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iconEyeInputPWRegParams.setMargins(0, 0, 0, 0);
            registerEyeView.setPadding(0, 0, 0, 0);
            registerEyeView.setLayoutParams(iconEyeInputPWRegParams);
            registerEyeView.setImageDrawable(SDKUtil.makeDrawableSelector(SDKUtil.toDrawable(context, eyeImg), SDKUtil.toDrawable(context, eyeImgFocus)));
            registerEyeView.setOnClickListener(this);
            relativeInputPWReg.addView(registerEyeView);

            registerPasswordEdit = new EditText(context);
            RelativeLayout.LayoutParams inputTextPWRegParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            inputTextPWRegParams.addRule(RelativeLayout.CENTER_VERTICAL);
            inputTextPWRegParams.addRule(RelativeLayout.RIGHT_OF, icPasswordReg.getId());
            inputTextPWRegParams.addRule(RelativeLayout.LEFT_OF, registerEyeView.getId());
            inputTextPWRegParams.setMargins(0, 0, 0, 0);
            registerPasswordEdit.setLayoutParams(inputTextPWRegParams);
            registerPasswordEdit.setPadding(padding/3, 0, 0, 0);
            registerPasswordEdit.setHint(Strings.registerPasswordHint);
            registerPasswordEdit.setHintTextColor(Color.parseColor(Theme.hintColor));
            registerPasswordEdit.setSingleLine(true);
            registerPasswordEdit.setBackgroundColor(Color.TRANSPARENT);
            registerPasswordEdit.setTextColor(Color.parseColor(Theme.textColor));
            registerPasswordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase-1);
            registerPasswordEdit.setTypeface(regularTypeface);
            // Starts masked, in step with registerEyeView's unselected state.
            registerPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            registerPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            relativeInputPWReg.addView(registerPasswordEdit);

            Bitmap emailImg = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_bg_viewonly2.png"));
            if(emailImg == null){
                emailImg = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_bg_viewonly2.png"));
            }
            if(emailImg == null){
                emailImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_bg_viewonly2);
            }
            Drawable emailImgDrawable = new BitmapDrawable(context.getResources(), emailImg);
            RelativeLayout relativeInputEMReg = new RelativeLayout(context);
            LinearLayout.LayoutParams inputEMRegParams = new LinearLayout.LayoutParams(dialogWidth-(padding*2), heightField-margin);
            inputEMRegParams.setMargins(0, 0, 0, 0);
            relativeInputEMReg.setPadding(padding/2, 0, padding/2, 0);
            relativeInputEMReg.setLayoutParams(inputEMRegParams);
            relativeInputEMReg.setBackground(emailImgDrawable);
            llFormReg.addView(relativeInputEMReg);

            Bitmap emailIcon = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_ic_email.png"));
            if(emailIcon == null){
                emailIcon = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_ic_email.png"));
            }
            if(emailIcon == null){
                emailIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_email);
            }
            ImageView inputEMImgReg = new ImageView(context);
            inputEMImgReg.setId(12);
            RelativeLayout.LayoutParams iconInputEMRegParams = new RelativeLayout.LayoutParams(heightField/3, heightField/3);
            iconInputEMRegParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconInputEMRegParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Only the email icon is inset, by 3 pixels from the left edge of its row.
            iconInputEMRegParams.setMargins(3, 0, 0, 0);
            inputEMImgReg.setPadding(0,0,0,0);
            inputEMImgReg.setLayoutParams(iconInputEMRegParams);
            inputEMImgReg.setImageBitmap(emailIcon);
            relativeInputEMReg.addView(inputEMImgReg);

            registerEmailEdit = new EditText(context);
            RelativeLayout.LayoutParams inputTextEMRegParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            inputTextEMRegParams.addRule(RelativeLayout.CENTER_VERTICAL);
            inputTextEMRegParams.addRule(RelativeLayout.RIGHT_OF, inputEMImgReg.getId());
            inputTextEMRegParams.setMargins(0, 0, 0, 0);
            registerEmailEdit.setLayoutParams(inputTextEMRegParams);
            registerEmailEdit.setPadding(padding/3, 0, 0, 0);
            registerEmailEdit.setHint(Strings.emailHint);
            registerEmailEdit.setHintTextColor(Color.parseColor(Theme.hintColor));
            registerEmailEdit.setSingleLine(true);
            registerEmailEdit.setBackgroundColor(Color.TRANSPARENT);
            registerEmailEdit.setTextColor(Color.parseColor(Theme.textColor));
            registerEmailEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase-1);
            registerEmailEdit.setTypeface(regularTypeface);
            registerEmailEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            relativeInputEMReg.addView(registerEmailEdit);

            LinearLayout flButtonREG = new LinearLayout(context);
            // The button block is two title rows tall, 330 at titleHeight 165. It holds the submit
            // button and the policy text, each with half-margin spacing.
            LinearLayout.LayoutParams flButtonREGParams = new LinearLayout.LayoutParams(dialogWidth, titleHeight*2);
            flButtonREGParams.setMargins(0, 0, 0, 0);
            flButtonREG.setPadding(0,0,0,0);
            flButtonREG.setOrientation(LinearLayout.VERTICAL);
            flButtonREG.setGravity(Gravity.CENTER_HORIZONTAL);
            flButtonREG.setLayoutParams(flButtonREGParams);
            registerLayout.addView(flButtonREG);

            GradientDrawable gradientButtonReg = new GradientDrawable();
            gradientButtonReg.setShape(GradientDrawable.RECTANGLE);
            gradientButtonReg.setStroke(0, Color.parseColor(Theme.hintColor));
            gradientButtonReg.setCornerRadius(newRadius);
            gradientButtonReg.setColor(Color.parseColor(Theme.primaryButtonColor));
            Button btnSubmitReg = new Button(context);
            // Id 13 routes to onClick case 13, which validates all three register fields and calls
            // requestRegister.
            btnSubmitReg.setId(13);
            LinearLayout.LayoutParams buttonSubmitRegParams = new LinearLayout.LayoutParams(dialogWidth - (padding * 2), buttonHeight);
            buttonSubmitRegParams.setMargins(0, margin/2, 0, margin/2);
            btnSubmitReg.setPadding(0,0,0,0);
            btnSubmitReg.setLayoutParams(buttonSubmitRegParams);
            btnSubmitReg.setBackground(SDKUtil.makeDrawableSelector(gradientButtonReg, gradientButtonReg));
            btnSubmitReg.setText(Strings.registerSubmitButton);
            btnSubmitReg.setTransformationMethod(null);
            btnSubmitReg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase);
            btnSubmitReg.setTypeface(semiboldTypeface);
            btnSubmitReg.setTextColor(SDKUtil.makeColorSelector(Color.WHITE, Color.DKGRAY));
            btnSubmitReg.setOnClickListener(this);
            flButtonREG.addView(btnSubmitReg);

            TextView textPolicy = new TextView(context);
            textPolicy.setId(14);
            RelativeLayout.LayoutParams textPolicyParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textPolicyParams.setMargins(0, margin / 2, 0, margin / 2);
            textPolicy.setPadding(padding,0,padding,0);
            textPolicy.setLayoutParams(textPolicyParams);
            // The policy text is parsed from HTML so its links become spans. The
            // LinkMovementHandler set below receives taps on those links.
            textPolicy.setText(Html.fromHtml(Strings.policyHtml));
            textPolicy.setLinksClickable(true);
            // A transparent highlight color removes the colored flash that a tapped link span
            // would otherwise show.
            textPolicy.setHighlightColor(Color.TRANSPARENT);
            textPolicy.setMovementMethod(new LinkMovementHandler(new LinkMovementHandler.LinkListener() {
                @Override
                public void onLinkClick(String link, LinkMovementHandler.LinkSpan span) {
                    Dialog dialog;
                    // The link is compared to Strings.policyLink ignoring case: a match opens
                    // PolicyDialog with 1, and every other link opens it with 0.
                    if(link.equalsIgnoreCase(Strings.policyLink)){
                        dialog = new PolicyDialog(context, 1);
                    } else dialog = new PolicyDialog(context, 0);
                    dialog.show();
                }

                @Override
                public void onUrlClick(String link) {

                }
            }, context));
            textPolicy.setGravity(Gravity.CENTER);
            textPolicy.setTextColor(Color.parseColor(Theme.hintColor));
            // The policy line is 5 dip smaller than the base size, the smallest text in either
            // panel.
            textPolicy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase-5);
            textPolicy.setTypeface(lightTypeface);
            flButtonREG.addView(textPolicy);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The length is counted after onClick's trim, so " abc12 " counts as 5 characters and fails
     * the minimum of 6.
     */
    private boolean checkPasswordLength(String pw){
        if(pw.length() < 6){
            String title = Strings.validationTitle;
            String msg = Strings.passwordLengthMsg;
            ACESDK.mACESDK.showConfirmDialog(title, msg);
            return false;
        } else return true;
    }

    /**
     * Follows the same flow as requestLogin, adding the email to the request. When the response
     * carries a user id, a registration tracking event is sent before the token is stored and
     * fetchUserInfo is posted.
     */
    private void requestRegister(){
        RequestCallback onRegisterListener =  new RequestCallback() {
            @Override
            public void onStart(int statusCode) {
                ACESDK.mACESDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                try{
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    if(code == 1){
                        JSONObject data = json.getJSONObject("data");
                        // A missing "userid" only skips the tracking call. A missing
                        // "access_token" throws and is reported as -99.
                        if(data.has("userid")){
                            String userid = data.getString("userid");
                            // The tracking event gets the new user id and the stored account name.
                            ACESDK.mACESDK.afTrackingEventRegis(context, userid, account);
                        }
                        String accessToken = data.getString("access_token");
                        SDKUtil.setAccessToken(accessToken);
                        UserPrefs.saveAccessToken(context, accessToken);
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchUserInfo();
                            }
                        });
                    } else {
                        // Non-1 codes hide the loading dialog and show the server's message, with
                        // the code placed in the title.
                        ACESDK.mACESDK.showLoadingDialog(context, false);
                        final String msg = json.getString("msg");
                        String title = Strings.errorCodeTitle.replace("@code", String.valueOf(code));
                        ACESDK.mACESDK.showConfirmDialog(title, msg);
                    }
                }catch (JSONException e) {
                    ACESDK.mACESDK.showLoadingDialog(context, false);
                    String title = Strings.errorCodeTitle.replace("@code", String.valueOf(-99));
                    String msg = Strings.genericErrorMsg;
                    ACESDK.mACESDK.showConfirmDialog(title, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                    ACESDK.mACESDK.showLoadingDialog(context, false);
                    String title = Strings.errorCodeTitle.replace("@code", String.valueOf(404));
                    String msg = Strings.genericErrorMsg;
                    ACESDK.mACESDK.showConfirmDialog(title, msg);
            }
        };

        String deviceID = SDKUtil.getDeviceId(context);
            AuthApi authApi = new AuthApi();
            // Sends the trimmed account, password and email set by onClick case 13, along with the
            // device id.
            authApi.register(account, password, deviceID, email, onRegisterListener);
    }

    /**
     * The length is checked first, then the characters. "abc" fails on length, while "user_01"
     * passes length but fails the pattern, because matches needs the whole string to be ASCII
     * letters or digits. The pattern would accept an empty string, but the length check has
     * already rejected it.
     */
    private boolean checkUsername(String name){
        if (name.length() < 6) {
            String title = Strings.validationTitle;
            String msg = Strings.usernameLengthMsg;
            ACESDK.mACESDK.showConfirmDialog(title, msg);
            return false;
        } else if(!name.matches("[a-zA-Z0-9]*")){
            String title = Strings.validationTitle;
            String msg = Strings.usernameCharsMsg;
            ACESDK.mACESDK.showConfirmDialog(title, msg);
            return false;
        } else return true;
    }

    /**
     * Picks the dialog size in pixels from the given screen size, then records the display density
     * for scaleByDensity. A portrait phone of 1080 x 2340 at density 3 gets 990 x 990. The same
     * phone in landscape, 2340 x 1080, gets height 1080 - 180 = 900 and width 900 * 6 / 5 = 1080.
     * A 1600 x 2560 tablet at density 2 gets height 1066 and width 1066 + 100 = 1166.
     */
    public void setDialogSize(int w, int h) {
        if (SDKUtil.isTablet(context)) {
            // Tablets ignore orientation: the height is two thirds of the shorter side, and the
            // width adds a fixed 50dp.
            dialogHeight = Math.min(w, h) * 2 / 3;
            final int width = (int) SDKUtil.convertDpToPixel(50, context);
            dialogWidth = dialogHeight + width;
        } else if (w < h) {
            dialogWidth = w - (int) SDKUtil.convertDpToPixel(30, context);
            dialogHeight = dialogWidth;
        } else {
            dialogHeight = h - (int) SDKUtil.convertDpToPixel(60, context);
            dialogWidth = dialogHeight * 6 / 5;
        }
        // Density is read last, so scaleByDensity only returns scaled values once this method has
        // run.
        density = context.getResources().getDisplayMetrics().density;
    }


    /**
     * Creates rootLayout with a rounded, theme-colored background at the computed size, then adds
     * both panels. Any exception is printed rather than thrown, so the constructor still sets
     * rootLayout as content with whatever was built.
     */
    public void buildLayout() {
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            rootLayout = new LinearLayout(context);

            Bitmap background = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("icons/sdk_bg.png"));
            if(background == null){
                background = BitmapFactory.decodeStream(getContext().getAssets().open("sdk_bg.png"));
            }
            if(background == null){
                background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_bg);
            }

            Drawable imageDrawable = new BitmapDrawable(context.getResources(), background);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            // An 8dp radius matches the radius used for the top corners of each panel's title row.
            shape.setCornerRadius(SDKUtil.convertDpToPixel(8, context));
            shape.setColor(Color.parseColor(Theme.dialogBackgroundColor));

            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams paramRoot = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
            rootLayout.setLayoutParams(paramRoot);
            rootLayout.setBackground(shape);

            // This order is required: buildLoginLayout sets textSizeBase, which
            // buildRegisterLayout reads for its text sizes.
            buildLoginLayout(sdkVersion);
            buildRegisterLayout(sdkVersion);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When an EditText held focus and a touch lifts outside the focused view, the soft keyboard is
     * hidden. The touch is still dispatched normally first, so buttons and fields keep working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is sampled before dispatch to decide whether to check at all. The view tested
        // below is the focus after dispatch, which may differ if the touch moved focus.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // rawX minus the view's screen x gives the offset inside the view, and adding getLeft
            // turns that into parent coordinates. Example: a view at screen x 100 with left 40,
            // touched at rawX 500, gives x = 440, which is then compared with getLeft and
            // getRight.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {

                /** hide soft keyboard **/
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((getWindow().getCurrentFocus()).getWindowToken(), 0);
            }
        }

        // The result of the normal dispatch is returned unchanged, so hiding the keyboard never
        // swallows the touch.
        return ret;
    }

    @Override
    public void onClick(View view) {
        Dialog dialog;
        switch (view.getId()){
            // The ChooserDialog is shown before this one is dismissed and gets the same listener.
            case 1:
                dialog = new ChooserDialog(context, loginListener);
                dialog.show();
                dismiss();
                break;
            // The eye's new selected state decides the input type: selected shows plain text, and
            // unselected masks it.
            case 4:
                loginEyeView.setSelected(!loginEyeView.isSelected());
                if(!loginEyeView.isSelected()){
                    loginPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    loginPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // The cursor is moved back to the end of the text after changing the input type.
                loginPasswordEdit.setSelection(loginPasswordEdit.getText().length());
                break;
            // Values are trimmed before validation and stored in the fields that requestLogin
            // reads, so the request sends exactly what passed the checks.
            case 5:
                account = loginNameEdit.getText().toString().trim();
                password = loginPasswordEdit.getText().toString().trim();
                if(validateCredentials(account, password)){
                    requestLogin();
                }
                break;
            // Switches panels within the same dialog, keeping any text already typed in either
            // panel.
            case 6:
                loginLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.VISIBLE);
                break;
            case 7:
                dialog = new RegisterDialog(context, loginListener);
                dialog.show();
                dismiss();
                break;
            // The checks are joined with &&, so only the first failing one shows its message. With
            // a valid name and a 4-character password, the email is never checked. All three must
            // pass before requestRegister runs.
            case 13:
                account = registerNameEdit.getText().toString().trim();
                password = registerPasswordEdit.getText().toString().trim();
                email = registerEmailEdit.getText().toString().trim();
                if(checkUsername(account) && checkPasswordLength(password) && checkNotEmpty(email)){
                    requestRegister();
                }
                break;
            case 8:
                loginLayout.setVisibility(View.VISIBLE);
                registerLayout.setVisibility(View.GONE);
                break;
            // Mirrors case 4 for the register password field.
            case 11:
                registerEyeView.setSelected(!registerEyeView.isSelected());
                if(!registerEyeView.isSelected()){
                    registerPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    registerPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                registerPasswordEdit.setSelection(registerPasswordEdit.getText().length());
                break;
        }
    }
}
