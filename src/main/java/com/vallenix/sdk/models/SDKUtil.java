/*
 * Holds the SDK's shared static state and the helpers around it. loadGameInfos reads
 * game_info.properties into the public configuration fields, restores the saved token, user name
 * and theme colours from UserPrefs, and then loads the strings for the chosen language; the other
 * code reads these fields afterwards. The session values (access token, service token, user name,
 * user ID) live in static fields and change only through their setters or loadGameInfos. The
 * remaining methods need no shared state: hashing, RSA encryption, URL encoding, device and
 * package lookups, state selectors and dp/pixel conversion.
 */
package com.vallenix.sdk.models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;

import support.PropertiesLoader;
import common.Strings;
import common.Theme;
import common.UserPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;

public class SDKUtil {
	public static String Platform = "ANDROID";
	/**
	 * Base64 of an X.509-encoded RSA public key, decoded on every enccriptRSAString call.
	 */
	public static String RSA_PUBKEY = 
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjgQIPOsJLawl7dw7uIojfzPZHxIjqdt3oqe9zqbuTU16X12xjj4sO0xNvA0Xjvn/9pQt4g9t8dd1vwyhRy2OokNjiyuaht+rvKro0L2dmcykkbC3LVsl6c1xUEnzFJR15IH6ppa0+SRz6h/SgGJOcOAyY3dVtcQNgbyuduvG3u/czbIfGeKC4CzonBNzRh49Pmifj7qvzEN/yLxlQ9RqChUTsaallAAYiY2X7TK7+qWPcCLvpAn6s6+ewqoUy68V78iKIZLq5sui+kdqgrYbJRbfC1x9s9NfTbg/98LS6MWVDYmiMPY5+pRjWsYZoqkwdSeXbKL8oa0gCR0U9BnhMQIDAQAB";

	/**
	 * Empty until loadGameInfos runs; the fields from here to iap_product_ids are all filled from
	 * game_info.properties.
	 */
	public static String client_id = "";
	public static String client_key = "";
	public static String app_id = "";
	/**
	 * Restored from UserPrefs by loadGameInfos; setAccessToken changes only this in-memory copy.
	 */
	private static String accessToken = "";
	private static String userName = "";
	private static String userID = "";
	public static String fb_app_id = "";
	public static String fb_app_name="";
	public static String gg_client_id="";
	public static String gg_service_email="";
	public static String af_app_id="";
	public static String af_dev_key="";
	/**
	 * Null until loadGameInfos reaches the iap_product_ids key.
	 */
	public static List<String> iap_product_ids;	

	public static String sdk_version="";
	public static String sdk_language="";
	public static String sdk_author="";
	public static boolean sdk_rotate=true;
	
	public static String LastLoginMsg="Vừa mới đăng nhập";
	// Base address of the login server, from the optional key api_url
	public static String api_url="";
	
	/**
	 * Only setServiceToken writes this; nothing here saves it or loads it back.
	 */
	private static String serviceToken="";
	
	/**ENCODING METHODS**/
	public static String MD5(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// The digest is returned as 32 lowercase hex characters by bytesToHex.
		MessageDigest md = MessageDigest.getInstance("MD5");
		// ISO-8859-1 maps each char to exactly one byte, so text.length() equals the byte count
		// here; characters outside that charset are encoded as '?'.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		return bytesToHex(md.digest());
	}
	
	private static String capitalizeFirst(String s) {
		// Null and empty input both yield "", so callers never get null.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	private static String bytesToHex(byte[] b) {
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < b.length; j++) {
			// Java bytes are signed, so the shift sign-extends; the 0x0f mask keeps only the high
			// nibble. For byte 0xAB (-85), -85 >> 4 is -6, and -6 & 0x0f is 10, giving 'a'; the
			// next line gives 'b'.
			buf.append(hexDigit[(b[j] >> 4) & 0x0f]);
			buf.append(hexDigit[b[j] & 0x0f]);
		}
		return buf.toString();
	}
	
	private static String digestToHex(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		md.update(data);
		byte digest[] = md.digest();
		String hex = "";
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xFF turns the signed byte into 0 to 255. Single-digit results are
			// left-padded, so 0x05 becomes "05" and each byte always takes two lowercase
			// characters.
			String h = Integer.toHexString(0xFF & digest[i]);
			if (h.length() == 1) {
				hex += "0";
			}
			hex += h;
		}
		return hex;
	}
	
	/**
	 * Returns "" on any failure, such as a bad key or input too long for one PKCS#1 block. The
	 * block limit is the key size in bytes minus 11. The input is encoded with the platform
	 * default charset. Base64.DEFAULT adds line breaks to the output.
	 */
	public static String enccriptRSAString(String data){
		String encryptedBase64 = "";
		try {
			byte[] decoded = Base64.decode(RSA_PUBKEY, Base64.DEFAULT);

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decoded));

			// cipher
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] raw = data.getBytes();
			byte[] rawEncrypt = cipher.doFinal(raw);
			encryptedBase64 = Base64.encodeToString(rawEncrypt, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return encryptedBase64;
	}
	
	public static String endcodeURL(String url){
		String encoded = "";
		try {
			// Form encoding: a space becomes '+', and non-ASCII characters are percent-encoded as
			// UTF-8 bytes. On failure the method returns "".
			encoded = URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {			
		}
		
		return encoded;
	}
	
	/*
	 * CONVERTING OBJECT METHODS
	 */
	public static Drawable toDrawable(Context ctx, Bitmap bitmap){
		return new BitmapDrawable(ctx.getResources(),bitmap);
	}
	
	public static String getAccessToken(){
		return accessToken;
	}
	/**
	 * Searches the installed applications for this app's own package, comparing names without
	 * case. It hashes the first signing certificate with MD5 and returns the hash as uppercase
	 * hex. If no match is found, or every attempt throws, it returns "".
	 */
	public static String getApkSign(Context aContext) {
		PackageManager packageManager = aContext.getPackageManager();
		List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo appInfo : installedApps) {
			try {
				String packageName = appInfo.packageName;
				if (!packageName.equalsIgnoreCase(aContext.getPackageName())) {
					continue;
				}
				byte[] byteSign = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
				String rs = digestToHex(byteSign, "MD5");
				if (rs != null && rs.length() > 0) {
					return rs.toUpperCase();
				}

			} catch (Exception e) {
			}
		}
		return "";
	}
	
	public static String getDeviceId(Context ctx) {
		// If UserPrefs returns null, the length() call throws and the catch block falls back to a
		// random UUID.
		String deviceId = UserPrefs.getDeviceId(ctx);
		try {
			if(deviceId.length()==0){
				deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				// When ANDROID_ID is unavailable, a random UUID is used instead.
				if(deviceId==null || deviceId.length()==0)
					deviceId = UUID.randomUUID().toString();
				if (deviceId.length() == 0) {
					deviceId = Build.SERIAL;
				}
			}
		} catch (Exception e) {
			deviceId = UUID.randomUUID().toString();
		}
		// The ID is saved again on every call, so the first ID chosen is the one returned from
		// then on.
		UserPrefs.saveDeviceId(ctx, deviceId);
		return deviceId;
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids printing the brand twice. With manufacturer "asus" and model "ASUS_Z01QD", the
		// model already starts with the brand, so the result is "ASUS_Z01QD". With manufacturer
		// "samsung" and model "SM-G960F", the result is "Samsung SM-G960F".
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalizeFirst(model);
		} else {
			return capitalizeFirst(manufacturer) + " " + model;
		}
	}

	public static String getGameName(Context context) {
		ApplicationInfo ai;
		final PackageManager pm = context.getApplicationContext()
				.getPackageManager();
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Returns the label from the app's manifest, or the literal "(unknown)" if the lookup
		// failed.
		return (String) (ai != null ? pm
				.getApplicationLabel(ai) : "(unknown)");
	}

	public static String getGamePackage(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			return info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getMACAddress(Context ctx) {
		return "";
	}

	public static String getServiceToken(){
		return serviceToken;
	}
	
	public static String getTime() {
		// Fourteen digits, 24-hour clock, in the device's default time zone and locale.
		String pattern = "yyyyMMddHHmmss";
		SimpleDateFormat s = new SimpleDateFormat(pattern);
		return s.format(Calendar.getInstance().getTime());
	}

	public static String getUserID(){
		return userID;
	}

	public static String getUserName(){
		return userName;
	}
	public static String getVersionName(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static boolean isTablet(Context ctx) {
		try {
			final double MINIMUM_DISPLAY_SIZE_FOR_TABLETS = 6.5;
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			// Pixels divided by dots per inch gives the physical size in inches. For a 1200x1920
			// screen at 240 dpi on both axes, that is 5 by 8 inches. The diagonal is about 9.43,
			// which is at least 6.5, so the result is true.
			double screenWidth = dm.widthPixels / dm.xdpi;
			double screenHeight = dm.heightPixels / dm.ydpi;
			double screenDiagonal = Math.sqrt(Math.pow(screenWidth, 2)
					+ Math.pow(screenHeight, 2));
			return (screenDiagonal >= MINIMUM_DISPLAY_SIZE_FOR_TABLETS);
		} catch (Throwable t) {
			return false;
		}
	}

	public static void loadGameInfos(Context context) {
		// Every key read without a containsKey check must be present. getProperty returns null for
		// a missing key, and toString then throws. The catch block silently skips every step after
		// the missing key, while fields assigned before it keep their new values.
		try {
			Properties properties = new PropertiesLoader().load(context, "game_info.properties");
			app_id = properties.getProperty("app_id").toString();			
			client_id = properties.getProperty("client_id").toString();
			client_key = properties.getProperty("client_key").toString();
			fb_app_id = properties.getProperty("fb_app_id").toString();
			fb_app_name =properties.getProperty("fb_app_name").toString();
			gg_client_id = properties.getProperty("gg_client_id").toString();
			gg_service_email = properties.getProperty("gg_service_email").toString();
			af_app_id = properties.getProperty("af_app_id").toString();
			af_dev_key = properties.getProperty("af_dev_key").toString();
			sdk_version = properties.getProperty("sdk_version").toString();
			sdk_language = properties.getProperty("sdk_language").toString();
			// An empty language falls back to "vi" before Strings.load uses it below.
			if(sdk_language.length()==0)
				sdk_language="vi";
			sdk_author = properties.getProperty("sdk_author").toString();
			// Only a case-insensitive "true" enables rotation; any other value disables it.
			sdk_rotate = properties.getProperty("sdk_rotate").toString().equalsIgnoreCase("true");
			
			iap_product_ids = new ArrayList<String>();
			String strIAPIDs = properties.getProperty("iap_product_ids").toString();
			// A blank value leaves an empty list rather than [""], which split would return.
			if(strIAPIDs.length()>0){
				iap_product_ids = split(strIAPIDs,",");
			}
			
			//KHOI TAO APP
			accessToken = UserPrefs.getAccessToken(context);	
			userName = UserPrefs.getUserName(context);		
			Theme.savedPrimary = UserPrefs.getSavedPrimary(context);
			Theme.savedSecondary = UserPrefs.getSavedSecondary(context);
			// Must run after sdk_language is final, because the strings are loaded for that
			// language.
			Strings.load(context,sdk_language);
			
			// page_term, page_policy and api_url are optional, so they are checked before being
			// read and never throw.
			if (properties.containsKey("page_term")) {
				Theme.termsPage = properties.getProperty("page_term").toString();
			}
			if (properties.containsKey("page_policy")) {
				Theme.policyPage = properties.getProperty("page_policy").toString();
			}
			if (properties.containsKey("api_url")) {
				api_url = properties.getProperty("api_url").toString();
			}
			
		} catch (Exception e) {
		}
	}
	
	public static ColorStateList makeColorSelector(int idle, int pressed){		
		// tao mau cho drawable
		int[][] states = new int[][]{new int[]{android.R.attr.state_pressed},new int[0]};
		int[] colors = new int[]{pressed,idle};
		return new ColorStateList(states,colors);
	}
	
	public static StateListDrawable makeDrawableSelector(Drawable idle, Drawable pressed){
		// tao mau cho drawable
		StateListDrawable drawable = new StateListDrawable();
		// Selected, pressed and focused all show the pressed drawable. The empty state added last
		// is the fallback for every other state.
		drawable.addState(new int[]{android.R.attr.state_selected},pressed);
		drawable.addState(new int[]{android.R.attr.state_pressed},pressed);
		drawable.addState(new int[]{android.R.attr.state_focused},pressed);
		drawable.addState(new int[]{},idle);
		return drawable;
	}
	
	public static float convertDpToPixel(float dp, Context context){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// DENSITY_DEFAULT, 160 dpi, is the baseline density; the float divisor avoids integer
		// division. 24 dp at 480 dpi gives 72 px.
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	
	public static float convertPixelsToDp(float px, Context context){
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Inverse of convertDpToPixel: 72 px at 480 dpi gives 24 dp.
	    return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	
	public static void setAccessToken(String accesstoken){
		accessToken = accesstoken;
	}
		
	public static void setServiceToken(String token){
		serviceToken = token;
	}
		
	public static void setUserID(String uId){
		userID = uId;
	}
	
	public static void setUserName(String uName){
		userName = uName;	
	}
	/**
	 * The delimiter is taken literally, not as a regex, and empty fields are kept, trailing ones
	 * included. Tracing "a,,b,": "a" is cut off first, leaving ",b,". Then "" is cut off, leaving
	 * "b,". Then "b" is cut off, leaving "". No delimiter remains, so the remainder "" is added,
	 * giving [a, "", b, ""].
	 */
	public static List<String> split(String input, String delimiter) {
	    List<String> arr = new ArrayList<String>();
	    do {
	        int index = input.indexOf(delimiter);
	        // Input with no delimiter becomes a one-element list, so "abc" gives [abc], and empty
	        // input gives [""].
	        if (index < 0) {
	        	break;
	        }
	        if (index > 0) {
	            String add = input.substring(0, index);
	            arr.add(add);
	            index += delimiter.length();
	        } else {
	        	arr.add("");
	        	index += delimiter.length();
	        }
	        input = input.substring(index);
	    } while (input.contains(delimiter));
	    // the remainder after the last delimiter is always added, even when empty
	    if (input.length() > 0) {
	        arr.add(input);
	    } else {
	        arr.add("");
	    }
	    return arr;
	}
}
