/*
 * Hosts the Unity player and plugs a game SDK into it, configured entirely from the app's manifest
 * meta-data. onCreate reads that meta-data to choose the SDK class, a set of extra static
 * initializers, whether to load native libraries, whether to show a logo over the player and
 * whether refused permissions end the game; it then creates the SDK and asks for network
 * permissions. Each Activity lifecycle callback calls super first and then forwards to lifeCycle,
 * and resume, pause and permission results are also broadcast through ZEventCenter. The public
 * methods delegate to gameSDK or post UI work to the main thread, reporting outcomes back through
 * MHUtil.SendMsg2Unity.
 */
package com.velnolix.new_sg_main;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.velnolix.new_sg_main.event.ZEvent;
import com.velnolix.new_sg_main.event.ZEventCenter;
import com.velnolix.new_sg_main.event.ZEventFun;
import com.platinmods.PMLauncher;

import java.io.File;
import java.lang.reflect.Method;

public class UnityActivity extends UnityPlayerActivity {
    /**
     * Starts as the no-op implementation, so key handling and SDK wrappers work before InitGame
     * runs or after it fails.
     */
    private IGameSDK gameSDK = new NoneGameSDK();
    /**
     * Becomes the same object as gameSDK when the SDK also implements ILifeCycle; otherwise every
     * forwarded callback goes to a no-op.
     */
    private ILifeCycle lifeCycle = new NoneLifeCycle();
    /**
     * Assigned in onAttachedToWindow and read by GetSafeArea.
     */
    private ScreenAdaptation.SafeArea safeArea;
    /**
     * Holds the meta-data value "sdkinfo", or "mainsdkinfo" when that key is absent.
     */
    public static String sdkInfo = "";
    public static UnityActivity mainActivity;
    public static Context appContext;
    /**
     * These three events are created once and reused for every dispatch;
     * onRequestPermissionsResult overwrites this one's arguments each time.
     */
    private ZEvent reqPermissionsRetEvent = new ZEvent(EV_On_Request_Permissions_Result);
    private ZEvent onResumeEvent = new ZEvent(EV_On_Resume);
    private ZEvent onPauseEvent = new ZEvent(EV_On_Pause);
    /**
     * Read from meta-data "mihualogo"; decides both whether a logo view covers the player in
     * onCreate and whether HideLogo animates it away.
     */
    private boolean isBgView = true;//开屏画面
    /**
     * Read from meta-data "noPermissionState"; when true, the permission listener in onCreate
     * exits the game on any refusal.
     */
    private boolean isBgPermission = false;//无权限是否关闭游戏

    /**
     * Creates the game SDK by reflection, so the class needs a public no-arg constructor. If any
     * step throws, it is only logged; an SDK that can't be created leaves the no-op NoneGameSDK and
     * NoneLifeCycle in place, which every lifecycle override, key handler and SDK wrapper calls.
     */
    private void InitGame(String className) {
        try {
            if ("none".equals(className)) {
                gameSDK = new NoneGameSDK();
            } else {
                gameSDK = (IGameSDK) Class.forName(className).newInstance();
            }
            if (gameSDK instanceof ILifeCycle) {
                lifeCycle = (ILifeCycle) gameSDK;
            } else {
                lifeCycle = new NoneLifeCycle();
            }
            gameSDK.Init();

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Runs only when meta-data "il2cpp" is true, after super.onCreate; initJNI is called after the
     * loadLibrary calls so its native implementation can be resolved, and receives the internal
     * and external files directories.
     */
    private void InitIL2cpp() {
        System.loadLibrary("main");
        System.loadLibrary("unity");
        System.loadLibrary("quickjs");
        initJNI(getFilesDir().getPath(), getExternalFilesDir(null).getPath());
    }

    /**
     * Each entry maps a class name to the name of a public static no-argument method, invoked with
     * a null receiver; for example meta-data key "MH-SDK_com.a.B" with value "init" calls
     * com.a.B.init(). A failing entry is logged and the loop moves on to the next one.
     */
    private void SDKOnCreate(ArrayMap<String, String> sdkMap) {
        for (int i = 0; i < sdkMap.size(); i++) {
            try {
                Class cls = Class.forName(sdkMap.keyAt(i));
                Method m = cls.getMethod(sdkMap.valueAt(i));
                m.invoke(null);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public native void initJNI(String filesDir, String externalFilesDir);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PMLauncher.init(this);
        mainActivity = this;
        appContext = getApplicationContext();
        boolean bil2cpp = false;
        String gameSDKConfig = "";
        ArrayMap<String, String> sdkMap = new ArrayMap<String, String>();
        try {
            ApplicationInfo applicationInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            isBgView = bundle.getBoolean("mihualogo");
            if (bundle.containsKey("sdkinfo")) {
                sdkInfo = bundle.getString("sdkinfo");
            } else {
                sdkInfo = "mainsdkinfo";
            }
            if (bundle.containsKey("gameSDK")) {
                gameSDKConfig = bundle.getString("gameSDK");
            } else {
                gameSDKConfig = "none";
            }
            isBgPermission = bundle.getBoolean("noPermissionState");
            // "MH-SDK_" is seven characters, so substring(7) leaves just the class name as the map
            // key.
            for (String name : bundle.keySet()) {
                if (name.startsWith("MH-SDK_")) {
                    sdkMap.put(name.substring(7), bundle.getString(name));
                }
            }
            if (bundle.containsKey("il2cpp")) {
                bil2cpp = bundle.getBoolean("il2cpp");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The extra initializers run before super.onCreate, so they execute ahead of the Unity
        // player setup in the parent class.
        SDKOnCreate(sdkMap);
        super.onCreate(savedInstanceState);
        if (bil2cpp) {
            InitIL2cpp();
        }

        // The logo view is added to mUnityPlayer only after onCreateNext, placing it over the
        // player's content until HideLogo removes it.
        super.onCreateNext();
        if (this.isBgView) {
            bgView = new ImageView(this);
            // The drawable is looked up by name at runtime; if it doesn't exist getIdentifier
            // returns 0 and the view gets no background.
            int id = getResources().getIdentifier("velnolix_logo", "drawable", getPackageName());
            bgView.setBackgroundResource(id);
            mUnityPlayer.addView(bgView);
        }
        // The SDK is created after the logo is in place and before the permission check starts.
        InitGame(gameSDKConfig);
        ScreenAdaptation.OpenFullScreenModel(this);
        ZEventCenter.AddEventListener(EV_On_Request_Permissions_Result, new ZEventFun() {
            @Override
            public void OnEventCall(ZEvent event) {
                // The listener removes itself on its first call, so only the first permission
                // result dispatched after onCreate is judged.
                ZEventCenter.RemoveEventListener(EV_On_Request_Permissions_Result, this);
                int[] codes = (int[]) event.arg2;
                boolean bOk = true;
                for (int i = 0; i < codes.length; i++) {
                    // An empty result array, as from a cancelled request, counts as granted.
                    bOk = bOk && (codes[i] == PackageManager.PERMISSION_GRANTED);
                }
                System.out.println("MHUtil.OnEventCall..." + bOk);
                if (!bOk && isBgPermission) {
                    ExitGame();
                }
            }
        });
        // 开始校验
        MHUtil.ChekPermissions(android.Manifest.permission.INTERNET + "*"
                + android.Manifest.permission.ACCESS_NETWORK_STATE + "*"
                + android.Manifest.permission.ACCESS_WIFI_STATE);
    }

    /**
     * Finishes the activity, brings the home screen forward, then kills the process so no part of
     * the game keeps running.
     */
    public void ExitGame() {
        finish();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The SDK gets the first chance to consume the key; a back press is only handled on its first
     * event (repeat count 0), so holding the key doesn't stack exit dialogs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // SDK先进行处理
        if (gameSDK.OnKeyDown(keyCode, event)) {
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * If the SDK consumes back, nothing else happens; otherwise a confirmation dialog is shown
     * whose positive button calls ExitGame and whose neutral button just dismisses it.
     */
    @Override
    public void onBackPressed() {
        // SDK先进行处理
        if (gameSDK.OnBackPressed()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityActivity.mainActivity);
                builder.setTitle("退出游戏");
                builder.setMessage("您确定要退出游戏吗？");
                builder.setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ExitGame();
                    }

                });

                builder.setNeutralButton("暂不退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();
            }
        }
        );

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lifeCycle.OnConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        lifeCycle.OnNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifeCycle.OnDestroy();
    }

    /**
     * Besides forwarding, pause is broadcast through ZEventCenter so listeners registered under
     * EV_On_Pause react to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lifeCycle.OnPause();
        ZEventCenter.DispatchEvent(onPauseEvent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        lifeCycle.OnRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lifeCycle.OnRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resume is forwarded after super and then broadcast under EV_On_Resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        lifeCycle.OnResume();
        ZEventCenter.DispatchEvent(onResumeEvent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifeCycle.OnSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifeCycle.OnStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifeCycle.OnStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        lifeCycle.OnActivityResult(requestCode, resultCode, data);
    }

    /**
     * The shared event carries requestCode in arg, the permission names in arg1 and the grant
     * codes in arg2; the listener set up in onCreate reads arg2.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permission[],
                                           int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permission, grantResult);
        lifeCycle.OnRequestPermissionsResult(requestCode, permission, grantResult);
        reqPermissionsRetEvent.arg = requestCode;
        reqPermissionsRetEvent.arg1 = permission;
        reqPermissionsRetEvent.arg2 = grantResult;
        ZEventCenter.DispatchEvent(reqPermissionsRetEvent);

    }

    public void installApk(String file) {
        File apkFile = new File(file);
        if (!apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + apkFile.toString());
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Schedules the app's launch intent with AlarmManager 500 ms ahead on the wall clock, then
     * finishes and exits the process with status 1, so the alarm starts a fresh process.
     */
    public void restart() {
        String packageName = getBaseContext().getPackageName();
        System.out.println("restart:" + packageName);
        Intent appIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent restartIntent = PendingIntent.getActivity(getBaseContext(), 0, appIntent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent);
        finish();
        System.exit(1);
    }

    /**
     * Only cancelable == 1 makes the dialog cancelable; any other value doesn't. Button presses
     * are reported as "OnDialogOK" or "OnDialogCancel" with an empty payload.
     */
    public void MakeDialog(final String title, final String content, final int cancelable, final String okText, final String cancelText) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityActivity.this);
                builder.setTitle(title).setMessage(content).setCancelable(cancelable == 1)
                        .setPositiveButton(okText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        MHUtil.SendMsg2Unity("OnDialogOK", "");
                                    }

                                })
                        .setNegativeButton(cancelText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        MHUtil.SendMsg2Unity("OnDialogCancel", "");
                                    }

                                });
                builder.show();

            }
        }
        );


    }

    /**
     * This and the account, payment and tracing methods below pass their arguments straight to
     * gameSDK, so their behaviour is entirely the SDK's.
     */
    public String GetGameVersion() {
        return gameSDK.GetVersion();
    }

    public String GetMainVersion() {
        // The shell's own version is a fixed string, separate from the SDK-reported game version.
        return "1.0.0";
    }

    public void Login(final String config) {
        gameSDK.Login(config);
    }

    public void Logout(String config) {
        gameSDK.Logout(config);
    }

    public void More(String config, String cb) {
        gameSDK.More(config, cb);
    }

    public void Pay(String payInfo) {
        gameSDK.Pay(payInfo);
    }

    public void SwitchAccount(String switchConfig) {
        gameSDK.SwitchAccount(switchConfig);
    }

    public void TraceEvent(String evName, String jsonData) {
        gameSDK.TraceEvent(evName, jsonData);
    }

    /**
     * Created in onCreate only when isBgView is true, and set back to null when the fade-out ends.
     */
    private ImageView bgView = null;

    /**
     * Sends "OnHideedLogo" in both cases, immediately when no logo is shown, otherwise only after
     * the fade finishes, so the receiver sees the same message either way.
     */
    public void HideLogo() {
        if (!isBgView) {
            System.out.println("隐藏logo end");
            MHUtil.SendMsg2Unity("OnHideedLogo", "");
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // Fades from fully opaque to fully transparent over 1500 ms; fill-after keeps the
                // view transparent until it is removed.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0); // AlphaAnimation
                // 控制属性透明度的变化
                alphaAnimation.setDuration(1500); // 设置动画显示时间
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears the drawable, detaches the view from the player and drops the
                        // reference before notifying, so the logo is gone by the time the message
                        // is sent.
                        bgView.setBackgroundResource(0);
                        mUnityPlayer.removeView(bgView);
                        bgView.clearAnimation();
                        bgView = null;
                        System.out.println("隐藏logo end");
                        MHUtil.SendMsg2Unity("OnHideedLogo", "");


                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {


                    }
                });
                bgView.startAnimation(alphaAnimation);
            }
        });
    }

    /**
     * Formats the four values joined by dashes, e.g. x=0, y=80, w=1080, h=2160 gives
     * "0-80-1080-2160".
     */
    public String GetSafeArea() {
        return String.format("%d-%d-%d-%d", safeArea.x, safeArea.y, safeArea.w, safeArea.h);
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();
        // The safe area is computed each time the window attaches, from ScreenAdaptation.
        safeArea = ScreenAdaptation.GetSafeAreaImpl(this);
    }

    /**
     * These names are the ZEventCenter keys used by the events above; being public, other code can
     * register listeners under them.
     */
    public static final String EV_On_Request_Permissions_Result = "On_Request_Permissions_Result";
    public static final String EV_On_Resume = "EV_On_Resume";
    public static final String EV_On_Pause = "EV_On_Pause";

}
