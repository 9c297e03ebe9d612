package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import common.Strings;
import common.Theme;

/** Shows the terms page (type 0) or the policy page (type 1). */
public class PolicyDialog extends Dialog {

    public PolicyDialog(Context context, int type) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout root = ChooserDialog.panel(context);
        WebView webView = new WebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Theme.screenHeight * 2 / 3));
        webView.loadUrl(type == 1 ? Theme.policyPage : Theme.termsPage);
        root.addView(webView);

        Button closeButton = ChooserDialog.button(context, Strings.closeButton, Theme.secondaryButtonColor);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        root.addView(closeButton);
        setContentView(root);
    }
}
