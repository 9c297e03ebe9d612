package common;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Properties;

import support.PropertiesLoader;

/** The SDK's texts, filled by load from the assets file strings_LANGUAGE.properties. */
public class Strings {
    public static String loginTitle, usernameHint, passwordHint, loginButton, registerButton,
            forgotPasswordText, validationTitle, usernameLengthMsg, passwordLengthMsg,
            usernameCharsMsg, emptyEmailMsg, errorCodeTitle = "@code", genericErrorMsg,
            registerTitle, registerUsernameHint, registerPasswordHint, emailHint,
            registerSubmitButton, policyHtml = "", policyLink = "";
    public static String chooserTitle, accountLoginButton, welcomeText, okButton, loadingText,
            closeButton;

    /** Each key of the file sets the field of the same name; the others keep their values. */
    public static void load(Context context, String language) throws Exception {
        Properties properties = new PropertiesLoader().load(context, "strings_" + language + ".properties");
        for (Field field : Strings.class.getFields()) {
            if (properties.containsKey(field.getName())) {
                field.set(null, properties.getProperty(field.getName()));
            }
        }
    }
}
