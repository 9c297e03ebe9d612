/*
 * Drives UnityActivity through Robolectric to check its startup, permission requests, back key,
 * lifecycle events, dialogs, logo, safe area, APK install and notification helpers. Tests edit the
 * package's application meta-data before start(), so onCreate reads the changed settings. They
 * then read results through shadows, through the content frame's first child cast to UnityPlayer,
 * and through the static UnityPlayer.messages list. idle() drains the main looper so that posted
 * work has finished before each assertion.
 */
package com.velnolix.new_sg_main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;
import com.vallenix.sdk.ACESDK;
import com.velnolix.new_sg_main.event.ZEvent;
import com.velnolix.new_sg_main.event.ZEventCenter;
import com.velnolix.new_sg_main.event.ZEventFun;
import com.velnolix.notification.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host's jobs, started from the launcher activity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    /**
     * The three permissions the activity is expected to request, in this order. Tests index into
     * the array to grant only some of them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};
    /**
     * Static because hook() is static and is called without an instance. reset() sets it back to
     * false before every test.
     */
    static boolean hooked;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<UnityActivity> controller;
    private UnityActivity activity;

    /** Named by an MH-SDK_ meta-data entry in the start test. */
    public static void hook() {
        // Records whether the activity had already set mainActivity by the time startup called
        // this method, which lets the start test check call order.
        hooked = UnityActivity.mainActivity != null;
    }

    @Before
    public void reset() {
        UnityPlayer.messages.clear();
        // Both are cleared before each test so that messages or a hook result left by an earlier
        // test cannot satisfy a later assertion.
        hooked = false;
    }

    private Bundle metaData() {
        // Returns the live meta-data Bundle of the installed package. Writing to it before start()
        // changes the settings the activity reads in onCreate.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    private void start() {
        // Each call builds and fully sets up a new activity, replacing both controller and
        // activity. A test can therefore change meta-data and start again, as
        // grantedPermissionsAreNotAskedAgain does.
        controller = Robolectric.buildActivity(UnityActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private UnityPlayer player() {
        // The activity is expected to put a UnityPlayer as the first child of the content frame.
        // The cast fails the test if it does not.
        return (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void assertExited() {
        // Exiting is expected to do three things, and all three are checked: finish the activity,
        // start a HOME intent and kill its own process.
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void startShowsGameWithLogoCreatesSdkFullScreenAndAsksPermissions() {
        // Points the MH-SDK_ key for this class at hook(), so startup is expected to call
        // UnityActivityTest.hook().
        metaData().putString("MH-SDK_com.velnolix.new_sg_main.UnityActivityTest", "hook");
        // Cleared so that the assertNotNull below proves this start created the SDK object, not an
        // earlier test.
        ACESDK.mACESDK = null;
        start();
        assertTrue(hooked);
        assertEquals("mainsdkinfo", UnityActivity.sdkInfo);
        // The logo is expected as the player's only child: one ImageView with a background
        // drawable.
        assertEquals(1, player().getChildCount());
        assertTrue(player().getChildAt(0) instanceof ImageView);
        assertNotNull(player().getChildAt(0).getBackground());
        assertNotNull(ACESDK.mACESDK);
        // With default meta-data the game version is null. In backWithoutSdkAsksBeforeExiting,
        // gameSDK none makes it an empty string instead.
        assertNull(activity.GetGameVersion());
        assertEquals("1.0.0", activity.GetMainVersion());
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        // Checked with a mask because other window flags may be set as well.
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.layoutInDisplayCutoutMode);
        // Nothing was granted beforehand, so all three permissions are expected in a single
        // request.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        // Granting the first and third leaves only ACCESS_NETWORK_STATE to request. After all
        // three are granted, a fresh activity makes no request, so its last request is null.
        shadowOf(app).grantPermissions(PERMISSIONS[0], PERMISSIONS[2]);
        start();
        assertArrayEquals(new String[]{PERMISSIONS[1]}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(PERMISSIONS);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionDenialExitsWhenNoPermissionStateIsTrue() {
        start();
        // With noPermissionState unset, one -1 (denied) among the three results is expected to be
        // enough to exit.
        activity.onRequestPermissionsResult(MHUtil.PERMISSIONS_REQUEST_CODE, PERMISSIONS, new int[]{0, -1, 0});
        assertExited();
    }

    @Test
    public void onlyTheFirstResultCountsAndNoPermissionStateFalseKeepsTheGame() {
        start();
        // The first result grants everything. The later all-denied result is expected to be
        // ignored, so the activity keeps running.
        activity.onRequestPermissionsResult(MHUtil.PERMISSIONS_REQUEST_CODE, PERMISSIONS, new int[]{0, 0, 0});
        activity.onRequestPermissionsResult(MHUtil.PERMISSIONS_REQUEST_CODE, PERMISSIONS, new int[]{-1, -1, -1});
        assertFalse(activity.isFinishing());
        // With noPermissionState false, a fresh activity keeps running even when every permission
        // is denied.
        metaData().putBoolean("noPermissionState", false);
        start();
        activity.onRequestPermissionsResult(MHUtil.PERMISSIONS_REQUEST_CODE, PERMISSIONS, new int[]{-1, -1, -1});
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesToTheSdkFirst() {
        start();
        // With the SDK present, back is expected to be handled by the SDK: no exit dialog appears
        // and the activity does not finish.
        activity.onBackPressed();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutSdkAsksBeforeExiting() {
        // gameSDK none starts without the SDK, which also makes GetGameVersion return an empty
        // string.
        metaData().putString("gameSDK", "none");
        start();
        assertEquals("", activity.GetGameVersion());
        // Both this back key event and onBackPressed below are expected to open the same exit
        // dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出游戏", shadowOf(exit).getTitle());
        // The neutral button cancels the exit, while the positive button on the second dialog
        // exits.
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertExited();
    }

    @Test
    public void lifecycleReachesListenersAndTheSdk() {
        start();
        final List<String> events = new ArrayList<>();
        // Listeners are added after start so that only the pause and resume below are recorded, in
        // that order.
        for (String name : new String[]{UnityActivity.EV_On_Pause, UnityActivity.EV_On_Resume}) {
            ZEventCenter.AddEventListener(name, new ZEventFun() {
                @Override
                public void OnEventCall(ZEvent event) {
                    events.add(event.name);
                }
            });
        }
        controller.pause().resume();
        assertEquals(Arrays.asList(UnityActivity.EV_On_Pause, UnityActivity.EV_On_Resume), events);
        // Opens a loading dialog and a confirm dialog through the SDK. Destroying the activity is
        // then expected to close the confirm dialog.
        ACESDK.mACESDK.showLoadingDialog(activity, true);
        ACESDK.mACESDK.showConfirmDialog("t", "m");
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        controller.pause().stop().destroy();
        assertFalse(confirm.isShowing());
    }

    @Test
    public void makeDialogButtonsReachUnity() {
        // sdkinfo names the Unity object that receives callbacks, so messages are prefixed with
        // GameRoot instead of the default mainsdkinfo.
        metaData().putString("sdkinfo", "GameRoot");
        start();
        // The third argument sets cancelability: 1 gives a cancelable dialog and 2 a
        // non-cancelable one. The positive button sends OnDialogOK and the negative button sends
        // OnDialogCancel.
        activity.MakeDialog("Title", "Content", 1, "Yes", "No");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Content", shadowOf(dialog).getMessage());
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.MakeDialog("Title", "Content", 2, "Yes", "No");
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("[GameRoot.OnDialogOK(), GameRoot.OnDialogCancel()]", UnityPlayer.messages.toString());
    }

    @Test
    public void hideLogoFadesItOutThenTellsUnity() {
        start();
        activity.HideLogo();
        // The fade runs on the main looper's clock. Advancing it two seconds lets the animation
        // end, removes the logo and sends OnHideedLogo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, player().getChildCount());
        assertEquals("[mainsdkinfo.OnHideedLogo()]", UnityPlayer.messages.toString());
    }

    @Test
    public void hideLogoWithoutLogoTellsUnityAtOnce() {
        // With mihualogo false no logo is added, so there is nothing to fade and HideLogo is
        // expected to send its message without any idling.
        metaData().putBoolean("mihualogo", false);
        start();
        assertEquals(0, player().getChildCount());
        activity.HideLogo();
        assertEquals("[mainsdkinfo.OnHideedLogo()]", UnityPlayer.messages.toString());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-mdpi")
    public void safeAreaIsTheWindowAsXYWH() {
        start();
        assertEquals("0-0-400-700", activity.GetSafeArea());
    }

    @Test
    public void installApkOpensTheInstallerForAnExistingFile() throws Exception {
        // Permissions are granted first so that startup asks for nothing.
        shadowOf(app).grantPermissions(PERMISSIONS);
        start();
        // A path with no file behind it must start no activity.
        activity.installApk(new File(activity.getCacheDir(), "missing.apk").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
        File apk = new File(activity.getCacheDir(), "update.apk");
        assertTrue(apk.createNewFile());
        activity.installApk(apk.getPath());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + apk.getPath(), intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void notificationsStateAndSettings() {
        start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Toggling the shadow manager shows that PermissionUtils reads the current notification
        // setting on each call.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(PermissionUtils.areNotificationsEnabled());
        shadowOf(manager).setNotificationsEnabled(true);
        assertTrue(PermissionUtils.areNotificationsEnabled());
        // The settings intent is started from the application context, so it needs the NEW_TASK
        // flag checked below.
        PermissionUtils.openNotificationsSetting();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
