package com.vallenix.sdk.models;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import common.Strings;
import common.Theme;

@RunWith(RobolectricTestRunner.class)
public class SDKUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadGameInfosReadsSettingsAndStrings() {
        SDKUtil.loadGameInfos(context);
        assertEquals("1001", SDKUtil.app_id);
        assertEquals("com.velnolix.new_sg_main", SDKUtil.af_app_id);
        assertEquals("vi", SDKUtil.sdk_language);
        assertTrue(SDKUtil.sdk_rotate);
        assertEquals(Arrays.asList("com.velnolix.gem60", "com.velnolix.gem300"), SDKUtil.iap_product_ids);
        assertEquals("http://127.0.0.1:8686/policy", Theme.policyPage);
        assertEquals("http://127.0.0.1:8686/", SDKUtil.api_url);
        assertEquals("Đăng nhập", Strings.loginTitle);
        assertTrue(Strings.policyHtml.contains("href=\"" + Strings.policyLink + "\""));
    }

    @Test
    public void deviceIdIsKeptAcrossCalls() {
        String id = SDKUtil.getDeviceId(context);
        assertFalse(id.isEmpty());
        assertEquals(id, SDKUtil.getDeviceId(context));
    }

    @Test
    public void encodings() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SDKUtil.MD5("abc"));
        assertEquals("a+b%26c%3D%C4%91", SDKUtil.endcodeURL("a b&c=đ"));
        String sealed = SDKUtil.enccriptRSAString("secret");
        assertEquals(256, Base64.decode(sealed, Base64.DEFAULT).length);
        assertNotEquals(sealed, SDKUtil.enccriptRSAString("secret"));
    }

    @Test
    public void splitKeepsEmptyPieces() {
        assertEquals(Arrays.asList("a", "b"), SDKUtil.split("a,b", ","));
        assertEquals(Arrays.asList("a", ""), SDKUtil.split("a,", ","));
        assertEquals(Arrays.asList("", "a", "", "b"), SDKUtil.split(",a,,b", ","));
        assertEquals(Arrays.asList("abc"), SDKUtil.split("abc", ","));
        assertEquals(Arrays.asList(""), SDKUtil.split("", ","));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpAndPixelsConvertByDensity() {
        assertEquals(72f, SDKUtil.convertDpToPixel(24, context), 0.001f);
        assertEquals(24f, SDKUtil.convertPixelsToDp(72, context), 0.001f);
    }
}
