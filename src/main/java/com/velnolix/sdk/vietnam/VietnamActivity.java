/*
 * Connects the game's IGameSDK and ILifeCycle calls to ACESDK. Init must run first, because it
 * sets unityActivity and mACESDK, which Login, Logout, Pay and the trace helpers use without
 * checks. Login, Logout and Pay post their SDK calls to the UI thread. Results go back to Unity
 * through MHUtil.SendMsg2Unity as '*'-joined strings. TraceEvent parses '|'-separated arguments
 * into analytics calls. The userId field links login to VIP tracking.
 */
package com.velnolix.sdk.vietnam;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.vallenix.sdk.ACESDK;
import com.velnolix.new_sg_main.IGameSDK;
import com.velnolix.new_sg_main.ILifeCycle;
import com.velnolix.new_sg_main.MHUtil;
import com.velnolix.new_sg_main.UnityActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VietnamActivity implements IGameSDK, ILifeCycle{

    private UnityActivity unityActivity;
    String TAG = "VietnamActivity";
    private ACESDK mACESDK = null;

    static String ASTAG ="AppSigning";
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String SHA256 = "SHA256";

    /**
     * Holds the id from the last successful login; UpdateVipLv sends "" until a login succeeds.
     */
    String userId = "";
    /**
     * Hashes the certificate bytes with the named algorithm and returns upper-case hex. For
     * example, byte 0x0A gives "a" from toHexString, which is padded to "0A", and byte -1 masked
     * with 0xFF gives "FF". An algorithm name the runtime rejects returns "error!".
     */
    public static String getSignatureString(Signature sig, String type) {
        byte[] certBytes = sig.toByteArray();
        String fingerprint = "error!";
        try {
            StringBuffer buffer = new StringBuffer();
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                digest.reset();
                digest.update(certBytes);
                byte[] digests = digest.digest();
                for (int i = 0; i < digests.length; i++) {
                    if ((Integer.toHexString(0xFF & digests[i])).length() == 1) {
                        buffer.append("0").append(Integer.toHexString(0xFF & digests[i]));
                    } else {
                        buffer.append(Integer.toHexString(0xFF & digests[i]));
                    }
                }

                fingerprint = buffer.toString().toUpperCase();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return fingerprint;
    }


    /**
     * Returns the signing certificates from PackageInfo, or null when the package is not
     * installed.
     */
    public static Signature[] getSignatures(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return packageInfo.signatures;
    }

    /**
     * Only the first signature is hashed. A type other than the three constants leaves "error!",
     * and any exception, including a null signature array, is caught and also yields "error!".
     */
    public static String getSingInfo(Context context, String packageName, String type) {
        String fingerprint = "error!";
        try {
            Signature[] signs = getSignatures(context, packageName);
            System.out.println("signs =  " + Arrays.asList(signs));
            Signature sign = signs[0];
            if (MD5.equals(type)) {
                fingerprint = getSignatureString(sign, MD5);
            } else if (SHA1.equals(type)) {
                fingerprint = getSignatureString(sign, SHA1);
            } else if (SHA256.equals(type)) {
                fingerprint = getSignatureString(sign, SHA256);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fingerprint;
    }


    @Override
    public String GetVersion() {
        // No version string is supplied to the caller.
        return null;
    }

    @Override
    public void Init() {
         // Stores the activity that every later SDK call and UI-thread post depends on.
         unityActivity = UnityActivity.mainActivity;
        System.out.println("=================init SDK");

        mACESDK = new ACESDK(unityActivity);
    }

    @Override
    public void Login(String data) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("=================OnLogin");
                // Hashes this app's own signing certificate with SHA1 before the login view opens,
                // so the result can travel with the login message.
                final String signInfo = VietnamActivity.getSingInfo(unityActivity, unityActivity.getApplicationContext().getPackageName(), SHA1);
                mACESDK.showLoginView(unityActivity, new ACESDK.OnLoginListener() {
                    @Override
                    public void onLoginSuccessful(String UserId, String UserName, String AccessToken) {
                        // The callback writes the field that UpdateVipLv reads later.
                        userId = UserId;

                        System.out.println("vietnam==>UserId=>" + UserId + " UserName=>" + UserName);
                        // Unity receives UserId*UserName*AccessToken*signInfo, four fields joined
                        // with '*'.
                        MHUtil.SendMsg2Unity("OnLoginSuccess",UserId + "*" + UserName+ "*" + AccessToken + "*" + signInfo);

                    }

                    @Override
                    public void onLoginFailed() {
                        // A failed login is only logged, so Unity gets no message for it.
                        System.out.println("===vietnam===mACESDK======OnLoginfailed");

                    }
                });

            }
        });

    }

    @Override
    public void Logout(String data) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both logout outcomes are only logged; nothing is sent back to Unity.
                mACESDK.logout(new ACESDK.OnLogoutListener() {
                    @Override
                    public void onLogoutSuccessful() {
                        System.out.println("mACESDK==>onLogoutSuccessful");
                    }
                    @Override
                    public void onLogoutFailed() {
                        System.out.println("mACESDK==>onLogoutFailed");
                    }
                });
            }
        });
    }

    @Override
    public void Pay(String payArgs) {
        System.out.println("client request pay args==>" + payArgs);
        // The '*' is escaped because split takes a regex. The string needs at least eight fields,
        // in the order userId, productId, orderId, orderInfo, price, serverId, roleId, extra.
        // Fewer fields throw ArrayIndexOutOfBoundsException before anything is posted. Trailing
        // empty fields are dropped by split, so "a*b*c*d*e*f*g*" yields only seven fields and
        // fails. Fields after the eighth are ignored.
        final String[] arrs = payArgs.split("\\*");
        final String mUserID = arrs[0];
        final String productID = arrs[1];
        final String orderID = arrs[2];
        final String orderInfo = arrs[3];
        final String orderPrice = arrs[4];
        final String serverID = arrs[5];
        final String roleID = arrs[6];
        final String extraInfo = arrs[7];

        unityActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mACESDK.showIAP(unityActivity,
                                                    mUserID,
                                                    productID,
                                                    orderID,
                                                    orderInfo,
                                                    orderPrice,
                                                    serverID,
                                                    roleID,
                                                    extraInfo,
                                                    paymentIAPListener);
                                        }
                                    });
    }

    @Override
    public void More(String eventName, String eventArgs) {

    }

    @Override
    public void SwitchAccount(String data) {

    }

    /**
     * One shared listener, created with the instance, serves every Pay call and forwards each
     * outcome to Unity.
     */
    ACESDK.OnPaymentIAPListener paymentIAPListener = new ACESDK.OnPaymentIAPListener() {
        @Override
        public void onPaymentSuccessful(String s) {
            // The SDK's success string is passed to Unity unchanged.
            MHUtil.SendMsg2Unity("OnPSuccess",s);
        }

        @Override
        public void onPaymentFailed(String Message, int ErrorCode, String IAPToken) {
            System.out.println("ACESDK==OnPFail==Message==>" + Message + "\nErrorCode==>" + ErrorCode + "\niapToken==>" + IAPToken);
            // Unity gets the same three-line text that is printed to the log.
            MHUtil.SendMsg2Unity("OnPFail","ACESDK==OnPFail==Message==>" + Message + "\nErrorCode==>" + ErrorCode + "\niapToken==>" + IAPToken);
        }
    };

    //======================跟踪打点
    @Override
    public void TraceEvent(String eventName, String eventArgs) {
        // Event names not listed here are ignored.
        switch(eventName)
        {
            case "CreateRole":
                CreateRole(eventArgs);
                break;
            case "GuideEnd":
                GuideEnd(eventArgs);
                break;
            case "RoleEnterGame":
                RoleEnterGame(eventArgs);
                break;
            case "UpdateFirstRecharge":
                UpdateFirstRecharge(eventArgs);
                break;
            case "UpdateVipLv":
                UpdateVipLv(eventArgs);
                break;
            case "RoleUp":
                RoleUp(eventArgs);
                break;
        }
    }

    private void CreateRole(String s)
    {
        System.out.println("CreateRole:" + s);
        // Expects "roleId|roleName|serverId"; fewer than three fields throws. One parse feeds both
        // the role and the server tracking calls.
        String[] arr = s.split("\\|");
        String roleid = arr[0];
        String roleName =  arr[1];
        String serverId = arr[2];

        mACESDK.afTrackingEventRole(unityActivity, roleid, roleName, serverId);
        mACESDK.afTrackingEventServer(unityActivity, roleid, serverId);
    }

    //引导结束
    private void GuideEnd(String s)
    {
        System.out.println("GuideEnd:" + s);
        // The argument is only logged; the tutorial event carries no data.
        mACESDK.afTrackingEventTutorial_Completion(unityActivity);
    }

    //角色进入游戏rid
    private void RoleEnterGame(String s)
    {
        // Only logged; no SDK call is made.
        System.out.println("RoleEnterGame:" + s);
    }

    //首次充值 商品id，金额
    private void UpdateFirstRecharge(String s)
    {
        System.out.println("UpdateFirstRecharge:" + s);
        // Expects "productId|price"; both values are passed on as strings.
        String[] arr = s.split("\\|");
        String productid = arr[0];
        String price =  arr[1];
        mACESDK.afTrackingEventFirstIAP(unityActivity, productid, price);

    }

    //VIP 等级  vid 区服
    private void UpdateVipLv(String s)
    {
        System.out.println("UpdateVipLv:" + s);
        // Expects "vid|serverId". The SDK call receives the stored login userId and the server id.
        String[] arr = s.split("\\|");
        String vid = arr[0];
        String serverid =  arr[1];
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_customer_user_id", userId);
        eventValues.put("af_level", vid);
        mACESDK.afTrackingEventVIP(unityActivity, userId, serverid);

    }

    //角色升级 lv
    private void RoleUp(String s)
    {
        // Only logged; no SDK call is made.
        System.out.println("RoleUp:" + s);
    }
    //======================跟踪打点

    @Override
    public boolean OnBackPressed() {
        return true;
    }

    @Override
    public void OnConfigurationChanged(Configuration pNewConfig) {

    }

    @Override
    public void OnStart() {

    }

    @Override
    public void OnResume() {
        // Guarded so lifecycle callbacks that arrive before Init do nothing.
        if(mACESDK!= null)
            mACESDK.ACESDKOnResume();
    }

    @Override
    public void OnPause() {
        if(mACESDK!= null)
            mACESDK.ACESDKOnPause();
    }

    @Override
    public void OnStop() {

    }

    @Override
    public void OnDestroy() {
        if(mACESDK!= null)
            mACESDK.ACESDKOnDestroy();
    }

    @Override
    public void OnRestart() {

    }

    @Override
    public void OnSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void OnRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void OnNewIntent(Intent intent) {

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are forwarded only once the SDK exists, so the SDK can finish flows it
        // started.
        if(mACESDK!= null)
            mACESDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean OnKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
