package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.LinearLayout;

import com.vallenix.sdk.ACESDK;
import com.vallenix.sdk.models.SDKUtil;

import common.Strings;

/** Greets the user after login, then reports the login to the listener and closes. */
public class WelcomeDialog extends Dialog {
    static final long SHOW_MILLIS = 2000;

    private final ACESDK.OnLoginListener loginListener;

    public WelcomeDialog(Context context, ACESDK.OnLoginListener loginListener) {
        super(context);
        this.loginListener = loginListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout root = ChooserDialog.panel(context);
        root.addView(ChooserDialog.label(context, Strings.welcomeText.replace("@user", SDKUtil.getUserName()), 20));
        root.addView(ChooserDialog.label(context, SDKUtil.LastLoginMsg, 14));
        setContentView(root);
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loginListener.onLoginSuccessful(SDKUtil.getUserID(), SDKUtil.getUserName(), SDKUtil.getAccessToken());
                dismiss();
            }
        }, SHOW_MILLIS);
    }
}
