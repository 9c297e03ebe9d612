/*
 * Runs the SDK's login, registration, logout, payment and event-tracking paths end to end through
 * UnityActivity. The API base URL points at an AuthServer on a free local port, started once for
 * the whole class. Each test launches a new activity with a fixed package signature and cleared
 * message and event lists. It drives dialogs by finding shown views by text, hint or numeric id,
 * and waits for network replies by polling while draining the main looper. Results are read from
 * UnityPlayer.messages, AttributionTracker.events, SDKUtil and UserPrefs.
 */
package dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.vallenix.sdk.models.SDKUtil;
import com.velnolix.new_sg_main.UnityActivity;
import com.velnolix.sdk.vietnam.VietnamActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import api.AuthApi;
import attribution.AttributionTracker;
import common.LinkMovementHandler;
import common.Strings;
import common.Theme;
import common.UserPrefs;
import network.RequestCallback;
import server.AuthServer;
import store.AppStoreBilling;

/** The SDK's jobs as the game starts them on UnityActivity, against the login server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * One server handles the requests of every test in the class, which is why account names are
     * kept unique.
     */
    private static HttpServer server;
    private static int port;
    /**
     * Counter for newName(). It is static so that names never repeat while the one server is
     * running.
     */
    private static int accounts;
    private UnityActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Chooses a free port first, then starts the server on it.
        port = freePort();
        server = AuthServer.start(port);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket closes on return, which leaves that port
        // free for the server, or unused so that connections to it are refused, as in
        // noAnswerOrANon2xxAnswerShowsError404.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void launch() {
        UnityPlayer.messages.clear();
        AttributionTracker.events.clear();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // A fixed signature gives VietnamActivity.getSingInfo something to hash into the
        // fingerprint sent on login.
        info.signatures = new Signature[]{new Signature("0a1b2c3d")};
        activity = Robolectric.setupActivity(UnityActivity.class);
        // Set after the activity is created, so every request in the test goes to the local
        // server.
        SDKUtil.api_url = "http://127.0.0.1:" + port + "/";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds, sleeping 20 ms between checks, which is about 500 checks. It
        // drains the main looper before each check so that callbacks posted from network threads
        // can run, and fails with timed out once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private static <T extends View> T find(View view, Predicate<View> match) {
        // Depth-first search that includes the root and returns the first matching view, or null
        // when no view matches.
        if (match.test(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view of the dialog whose text or hint is text. */
    private static <T extends View> T find(Dialog dialog, String text) {
        // Only shown TextViews count, so hidden panels in the same dialog are skipped. EditTexts
        // are TextViews, so they match by hint, while labels and buttons match by text.
        return find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && (text.equals(String.valueOf(((TextView) v).getText())) || text.equals(String.valueOf(((TextView) v).getHint()))));
    }

    private LoginDialog openLogin() {
        // Login opens the chooser. Clicking its account-login button must close the chooser and
        // open a LoginDialog, which is then the latest dialog.
        activity.Login("");
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof ChooserDialog);
        find(chooser, Strings.accountLoginButton).performClick();
        assertFalse(chooser.isShowing());
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog dialog, String... hintsAndTexts) {
        // Takes pairs of hint and text, for example usernameHint followed by a name, so the array
        // must have even length.
        for (int i = 0; i < hintsAndTexts.length; i += 2) {
            ((EditText) find(dialog, hintsAndTexts[i])).setText(hintsAndTexts[i + 1]);
        }
    }

    private static String newName() {
        // The pre-increment makes the first name player1x.
        return "player" + (++accounts) + "x";
    }

    /** Waits for the message box the SDK shows and returns its title and message. */
    private static String shownMessage() throws InterruptedException {
        // ProgressDialog extends AlertDialog, so the loading spinner is skipped in order to wait
        // for the real message box.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returned as the title, a colon, then the message, for example Lỗi (4): followed by the
        // server's text.
        return shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
    }

    private String loggedInMessage() throws InterruptedException {
        // The welcome dialog shows first. Unity must get nothing until the dialog closes itself
        // within three seconds of looper time, and then exactly one message.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WelcomeDialog);
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertNotNull(find(welcome, Strings.welcomeText.replace("@user", SDKUtil.getUserName())));
        assertTrue(UnityPlayer.messages.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(welcome.isShowing());
        assertEquals(1, UnityPlayer.messages.size());
        return UnityPlayer.messages.get(0);
    }

    private void register(String name, String password) throws InterruptedException {
        final List<String> answer = new ArrayList<>();
        // Registers through the API directly, without dialogs. Both success and failure count as
        // an answer, so a taken name does not stall the wait.
        new AuthApi().register(name, password, "device", "a@b.c", new RequestCallback() {
            public void onStart(int statusCode) {
            }

            public void onSuccess(int statusCode, String response) {
                answer.add(response);
            }

            public void onFailure(int statusCode, String response) {
                answer.add(response);
            }
        });
        waitFor(() -> !answer.isEmpty());
    }

    /** Registers a new account with password secret1, then logs in to it through the dialogs. */
    private LoginDialog loginWith(String name, String password) throws InterruptedException {
        // The account is always created with secret1, so passing any other password makes the
        // login fail.
        register(name, "secret1");
        LoginDialog login = openLogin();
        // The spaces around the name expect the dialog to trim the username, since the success
        // message carries it without them.
        fill(login, Strings.usernameHint, " " + name + " ", Strings.passwordHint, password);
        // View id 5 is clicked to submit the login.
        login.findViewById(5).performClick();
        return login;
    }

    @Test
    public void loginReachesUnityWithIdNameTokenAndFingerprint() throws Exception {
        String name = newName();
        LoginDialog login = loginWith(name, "secret1");
        String message = loggedInMessage();
        // The signature fingerprint, which must be 40 characters long.
        String fingerprint = VietnamActivity.getSingInfo(activity, activity.getPackageName(), VietnamActivity.SHA1);
        assertEquals(40, fingerprint.length());
        // Unity gets id, name, token and fingerprint joined by asterisks. The same token and name
        // must also be saved in UserPrefs.
        assertEquals("mainsdkinfo.OnLoginSuccess(" + SDKUtil.getUserID() + "*" + name + "*"
                + SDKUtil.getAccessToken() + "*" + fingerprint + ")", message);
        assertEquals(SDKUtil.getAccessToken(), UserPrefs.getAccessToken(activity));
        assertEquals(name, UserPrefs.getUserName(activity));
        assertFalse(login.isShowing());
        // Every dialog shown during the flow must be closed by the end.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog + " left open", dialog.isShowing());
        }
    }

    @Test
    public void refusedLoginShowsTheServersMessage() throws Exception {
        LoginDialog login = loginWith(newName(), "wrong99");
        // The server refuses the wrong password with code 4. The login dialog stays open and Unity
        // receives nothing.
        assertEquals("Lỗi (4): Sai tên đăng nhập hoặc mật khẩu", shownMessage());
        assertTrue(login.isShowing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void noAnswerOrANon2xxAnswerShowsError404() throws Exception {
        // The first base is a freed port with nothing listening, and the second is a path the
        // server does not serve. Both must show code 404 with the generic message.
        String[] bases = {"http://127.0.0.1:" + freePort() + "/", "http://127.0.0.1:" + port + "/none/"};
        for (String base : bases) {
            LoginDialog login = openLogin();
            SDKUtil.api_url = base;
            fill(login, Strings.usernameHint, "someone1", Strings.passwordHint, "secret1");
            login.findViewById(5).performClick();
            assertEquals("Lỗi (404): " + Strings.genericErrorMsg, shownMessage());
            // Reset so that the next pass's shownMessage cannot see this alert.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void shortNameOrPasswordIsRefusedBeforeSending() throws Exception {
        LoginDialog login = openLogin();
        // abcde has five characters and fails the name length check. abcdef passes, and the spaced
        // password is expected to fail its own length check.
        fill(login, Strings.usernameHint, "abcde", Strings.passwordHint, "secret1");
        login.findViewById(5).performClick();
        assertEquals(Strings.validationTitle + ": " + Strings.usernameLengthMsg, shownMessage());
        fill(login, Strings.usernameHint, "abcdef", Strings.passwordHint, " 1234 ");
        login.findViewById(5).performClick();
        assertEquals(Strings.validationTitle + ": " + Strings.passwordLengthMsg, shownMessage());
        // Neither check may send a request, so no ProgressDialog may have been shown.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
    }

    @Test
    public void forgotPasswordOpensRegisterPanelWhichCreatesTheAccount() throws Exception {
        LoginDialog login = openLogin();
        // Id 7 is expected to close the login dialog and open a RegisterDialog that shows the
        // register title and no login button.
        login.findViewById(7).performClick();
        assertFalse(login.isShowing());
        Dialog register = ShadowDialog.getLatestDialog();
        assertTrue(register instanceof RegisterDialog);
        assertNotNull(find(register, Strings.registerTitle));
        assertNull(find(register, Strings.loginButton));
        String name = newName();
        fill(register, Strings.registerUsernameHint, name, Strings.registerPasswordHint, "secret1",
                Strings.emailHint, "p@example.com");
        // Id 13 submits the registration. That is expected to log the new user in and record
        // af_complete_registration with the new id and name.
        register.findViewById(13).performClick();
        String message = loggedInMessage();
        assertTrue(message, message.startsWith("mainsdkinfo.OnLoginSuccess(" + SDKUtil.getUserID() + "*" + name + "*"));
        assertEquals(SDKUtil.LastLoginMsg, "Vừa mới đăng nhập");
        assertEquals("[af_complete_registration {af_customer_user_id=" + SDKUtil.getUserID()
                + ", user_name=" + name + "}]", AttributionTracker.events.toString());
    }

    @Test
    public void registerChecksNameCharactersPasswordEmailAndTakenName() throws Exception {
        String taken = newName();
        // Registered first so that the last case gets the server's taken-name answer, code 3.
        register(taken, "secret1");
        LoginDialog login = openLogin();
        // Id 6 switches the login dialog to its register panel, so the submits below stay within
        // this same dialog.
        login.findViewById(6).performClick();
        // The first three cases fail local checks before any request: a hyphen in the name, a
        // five-character password and a blank email. Only the last case reaches the server.
        String[][] cases = {
                {"bad-name", "secret1", "a@b.c", Strings.validationTitle + ": " + Strings.usernameCharsMsg},
                {"goodname", "12345", "a@b.c", Strings.validationTitle + ": " + Strings.passwordLengthMsg},
                {"goodname", "secret1", " ", Strings.validationTitle + ": " + Strings.emptyEmailMsg},
                {taken, "secret1", "a@b.c", "Lỗi (3): Tên đăng nhập đã tồn tại"}};
        for (String[] c : cases) {
            fill(login, Strings.registerUsernameHint, c[0], Strings.registerPasswordHint, c[1], Strings.emailHint, c[2]);
            login.findViewById(13).performClick();
            assertEquals(c[3], shownMessage());
            // Dismissed and reset so that each case waits for its own message.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            ShadowAlertDialog.reset();
        }
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void eyeShowsAndHidesThePassword() {
        LoginDialog login = openLogin();
        EditText password = find(login, Strings.passwordHint);
        password.setText("secret1");
        // Id 4 toggles visibility. Selected, it shows the password as visible text and keeps the
        // cursor at the end, position 7 for secret1. A second click restores password input.
        login.findViewById(4).performClick();
        assertTrue(login.findViewById(4).isSelected());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(7, password.getSelectionStart());
        login.findViewById(4).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void panelsSwitchAndBackLeadsToChooser() {
        LoginDialog login = openLogin();
        fill(login, Strings.usernameHint, "typed1");
        // Switching to register and back with id 8 keeps the typed username. Id 1 then closes the
        // dialog and brings back the chooser.
        login.findViewById(6).performClick();
        assertNull(find(login, Strings.loginButton));
        assertNotNull(find(login, Strings.registerSubmitButton));
        login.findViewById(8).performClick();
        assertNull(find(login, Strings.registerSubmitButton));
        assertEquals("typed1", ((EditText) find(login, Strings.usernameHint)).getText().toString());
        login.findViewById(1).performClick();
        assertFalse(login.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChooserDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void termsAndPolicyLinksOpenTheirPages() {
        LoginDialog login = openLogin();
        login.findViewById(6).performClick();
        // Id 14 on the register panel holds the terms and policy links as LinkSpans, terms first
        // and policy second.
        TextView policy = login.findViewById(14);
        Spanned text = (Spanned) policy.getText();
        LinkMovementHandler.LinkSpan[] spans = text.getSpans(0, text.length(), LinkMovementHandler.LinkSpan.class);
        String[][] links = {{"Điều khoản sử dụng", Theme.termsPage}, {"Chính sách bảo mật", Theme.policyPage}};
        for (int i = 0; i < links.length; i++) {
            String[] link = links[i];
            assertEquals(link[0], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            // Each click opens a PolicyDialog whose WebView loads the matching Theme page. Its
            // close button must dismiss the dialog.
            spans[i].onClick(policy);
            Dialog page = ShadowDialog.getLatestDialog();
            assertTrue(page instanceof PolicyDialog);
            android.webkit.WebView web = find(page.getWindow().getDecorView(), v -> v instanceof android.webkit.WebView);
            assertEquals(link[1], shadowOf(web).getLastLoadedUrl());
            find(page, Strings.closeButton).performClick();
            assertFalse(page.isShowing());
        }
    }

    @Test
    public void logoutForgetsTheUser() throws Exception {
        loginWith(newName(), "secret1");
        loggedInMessage();
        // Logout is expected to clear the SDKUtil token and user id and the saved token and name,
        // leaving empty strings rather than null.
        activity.Logout("");
        idle();
        assertEquals("", SDKUtil.getAccessToken());
        assertEquals("", SDKUtil.getUserID());
        assertEquals("", UserPrefs.getAccessToken(activity));
        assertEquals("", UserPrefs.getUserName(activity));
    }

    @Test
    public void payIsRefusedUnpaidAndSucceedsWhenTheStoreIsPaid() throws Exception {
        // Fields are separated by asterisks. The test reads product gem60, order order9, price
        // 0.99 and role r1 from the 2nd, 3rd, 5th and 7th fields.
        activity.Pay("u1*gem60*order9*60 gems*0.99*s1*r1*extra");
        idle();
        // With the store unpaid, Unity gets OnPFail with the message, error code 1 and an empty
        // iapToken.
        assertEquals("[mainsdkinfo.OnPFail(ACESDK==OnPFail==Message==>The store took no payment for gem60"
                + "\nErrorCode==>1\niapToken==>)]", UnityPlayer.messages.toString());
        UnityPlayer.messages.clear();
        AppStoreBilling.setPaid(true);
        // The paid flag is set through a static call, so it is reset in finally to keep a failed
        // assertion from carrying it into other tests.
        try {
            activity.Pay("u1*gem60*order9*60 gems*0.99*s1*r1*extra");
            idle();
        } finally {
            AppStoreBilling.setPaid(false);
        }
        String message = UnityPlayer.messages.get(0);
        assertTrue(message, message.startsWith("mainsdkinfo.OnPSuccess("));
        // Parses the JSON between the first opening parenthesis and the final character to check
        // the order fields.
        JSONObject order = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        assertEquals("order9", order.getString("orderid"));
        assertEquals("gem60", order.getString("productid"));
        assertEquals("0.99", order.getString("price"));
        assertEquals("r1", order.getString("roleid"));
        assertFalse(order.getString("purchasetoken").isEmpty());
    }

    @Test
    public void traceEventsLogTheirAttributionEvents() {
        // Arguments are separated by pipes. CreateRole is expected to log both create_role and
        // select_server, and RoleUp logs nothing. Keys print sorted because AttributionTracker
        // stores them in a TreeMap, and vip_level has an empty user id because no one is logged
        // in.
        activity.TraceEvent("CreateRole", "r7|Hero|s2");
        activity.TraceEvent("GuideEnd", "");
        activity.TraceEvent("UpdateFirstRecharge", "gem60|0.99");
        activity.TraceEvent("UpdateVipLv", "3|s2");
        activity.TraceEvent("RoleUp", "5");
        assertEquals("[create_role {role_id=r7, role_name=Hero, server_id=s2}, "
                + "select_server {role_id=r7, server_id=s2}, af_tutorial_completion {}, "
                + "first_purchase {price=0.99, product_id=gem60}, vip_level {af_customer_user_id=, server_id=s2}]",
                AttributionTracker.events.toString());
    }
}
