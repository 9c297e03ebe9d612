package dialog;

import android.content.Context;

import com.vallenix.sdk.ACESDK;

/** LoginDialog opened on its register panel. */
public class RegisterDialog extends LoginDialog {

    public RegisterDialog(Context context, ACESDK.OnLoginListener loginListener) {
        super(context, loginListener);
        // The login panel's register button (id 6) is what switches the panels.
        findViewById(6).performClick();
    }
}
