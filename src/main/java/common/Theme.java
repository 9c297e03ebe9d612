package common;

/** Colours and sizes the SDK's dialogs are drawn with. */
public class Theme {
    public static String hintColor = "#8A8A8A";
    public static String textColor = "#212121";
    public static String primaryButtonColor = "#E53935";
    public static String secondaryButtonColor = "#1E88E5";
    public static String dialogBackgroundColor = "#FFFFFF";
    public static int screenWidth, screenHeight;
    public static boolean isGuest;
    public static String savedPrimary = "";
    public static String savedSecondary = "";
    public static String termsPage = "";
    public static String policyPage = "";
}
