package com.vallenix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.vallenix.sdk.models.SDKUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import attribution.AttributionTracker;
import common.Strings;
import common.UserPrefs;
import common.Theme;
import dialog.ChooserDialog;
import store.AppStoreBilling;

/**
 * The publisher SDK: login dialogs, purchases through the app store, and attribution events.
 * The last instance created is mACESDK, which the dialogs call.
 */
public class ACESDK {
    public static ACESDK mACESDK;

    public interface OnLoginListener {
        void onLoginSuccessful(String userId, String userName, String accessToken);

        void onLoginFailed();
    }

    public interface OnLogoutListener {
        void onLogoutSuccessful();

        void onLogoutFailed();
    }

    public interface OnPaymentIAPListener {
        void onPaymentSuccessful(String s);

        void onPaymentFailed(String message, int errorCode, String iapToken);
    }

    private final Activity activity;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final AttributionTracker tracker;
    private ProgressDialog loadingDialog;
    private Dialog confirmDialog;

    public ACESDK(Activity activity) {
        mACESDK = this;
        this.activity = activity;
        SDKUtil.loadGameInfos(activity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Theme.screenWidth = metrics.widthPixels;
        Theme.screenHeight = metrics.heightPixels;
        tracker = new AttributionTracker(SDKUtil.af_app_id, SDKUtil.af_dev_key);
    }

    public void showLoginView(Activity activity, OnLoginListener listener) {
        new ChooserDialog(activity, listener).show();
    }

    /** Shows or hides the one busy indicator; callable from any thread. */
    public void showLoadingDialog(final Context context, final boolean show) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (show && (loadingDialog == null || !loadingDialog.isShowing())) {
                    loadingDialog = new ProgressDialog(context);
                    loadingDialog.setMessage(Strings.loadingText);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                } else if (!show && loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    /** Shows a message with an OK button; callable from any thread. */
    public void showConfirmDialog(final String title, final String message) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                confirmDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton(Strings.okButton, null).show();
            }
        });
    }

    public void logout(OnLogoutListener listener) {
        SDKUtil.setAccessToken("");
        SDKUtil.setUserID("");
        SDKUtil.setUserName("");
        UserPrefs.saveAccessToken(activity, "");
        UserPrefs.saveUserName(activity, "");
        listener.onLogoutSuccessful();
    }

    /** Buys productId through the app store; the listener gets the order with the purchase token. */
    public void showIAP(Activity activity, final String userId, final String productId, final String orderId,
                        final String orderInfo, final String price, final String serverId, final String roleId,
                        final String extraInfo, final OnPaymentIAPListener listener) {
        AppStoreBilling.purchase(activity, productId, new AppStoreBilling.PurchaseListener() {
            @Override
            public void onPurchased(String purchasedId, String purchaseToken) {
                try {
                    JSONObject order = new JSONObject().put("userid", userId).put("productid", productId)
                            .put("orderid", orderId).put("orderinfo", orderInfo).put("price", price)
                            .put("serverid", serverId).put("roleid", roleId).put("extrainfo", extraInfo)
                            .put("purchasetoken", purchaseToken);
                    listener.onPaymentSuccessful(order.toString());
                } catch (JSONException e) {
                    listener.onPaymentFailed(e.getMessage(), -1, purchaseToken);
                }
            }

            @Override
            public void onPurchaseFailed(String message, int code) {
                listener.onPaymentFailed(message, code, "");
            }
        });
    }

    private void track(String name, String... pairs) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        tracker.logEvent(name, values);
    }

    public void afTrackingEventRole(Context context, String roleId, String roleName, String serverId) {
        track("create_role", "role_id", roleId, "role_name", roleName, "server_id", serverId);
    }

    public void afTrackingEventServer(Context context, String roleId, String serverId) {
        track("select_server", "role_id", roleId, "server_id", serverId);
    }

    public void afTrackingEventTutorial_Completion(Context context) {
        track("af_tutorial_completion");
    }

    public void afTrackingEventFirstIAP(Context context, String productId, String price) {
        track("first_purchase", "product_id", productId, "price", price);
    }

    public void afTrackingEventVIP(Context context, String userId, String serverId) {
        track("vip_level", "af_customer_user_id", userId, "server_id", serverId);
    }

    public void afTrackingEventRegis(Context context, String userId, String userName) {
        track("af_complete_registration", "af_customer_user_id", userId, "user_name", userName);
    }

    public void ACESDKOnResume() {
        tracker.setSessionActive(true);
    }

    public void ACESDKOnPause() {
        tracker.setSessionActive(false);
    }

    public void ACESDKOnDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    /** Nothing the SDK holds waits for an activity result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
