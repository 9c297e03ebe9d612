package com.velnolix.new_sg_main;

import android.app.Activity;
import android.graphics.Point;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

public class ScreenAdaptation {
    /** The part of the window clear of the display cutout, in pixels. */
    public static class SafeArea {
        public int x, y, w, h;
    }

    /** Hides the system bars and lets the game draw into the display cutout. */
    public static void OpenFullScreenModel(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static SafeArea GetSafeAreaImpl(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        SafeArea area = new SafeArea();
        area.w = size.x;
        area.h = size.y;
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null) {
            area.x = cutout.getSafeInsetLeft();
            area.y = cutout.getSafeInsetTop();
            area.w -= cutout.getSafeInsetLeft() + cutout.getSafeInsetRight();
            area.h -= cutout.getSafeInsetTop() + cutout.getSafeInsetBottom();
        }
        return area;
    }
}
