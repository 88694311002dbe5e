/*
 * Prints what the login screen shows against a local Backend that holds one account and the
 * settings of game "7". When a user property is given, it also signs in and prints what that leads
 * to. It reuses LoginActivityTest's static helpers, so the launch, the settings wait, the typing
 * and the 2-second sign-in go exactly as in those tests.
 */
package id.lanviza.pro.klikfifa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/**
 * Starts the app as a person would, against the stand-in backend, and prints what comes up. Run
 * by the README's start command; surefire's default names leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Split at the first colon only, so a password may hold colons: "ali:rahasia+1" gives user
        // ali and password rahasia+1.
        String[] account = System.getProperty("account", "ali:rahasia+1").split(":", 2);
        JSONObject game = new JSONObject(System.getProperty("game7", "{\"livechat_license\":\"8123456\","
                + "\"register\":\"https://www.backend.example/register\","
                + "\"forgetpass\":\"https://www.backend.example/forgetpass\",\"user_agent\":\"KlikFifa\"}"));
        Backend backend = new Backend(Collections.singletonMap(account[0], account[1]), Collections.singletonMap("7", game));
        backend.start();
        try {
            LoginActivity login = LoginActivityTest.open();
            System.out.println("Login screen:");
            print(login.findViewById(R.id.login_panel));

            String user = System.getProperty("user");
            // With no user property only the screen is printed; the account property sets what
            // Backend accepts, not what is typed.
            if (user == null) return;
            LoginActivityTest.type(login, user, System.getProperty("password", ""));
            LoginActivityTest.signIn(login);
            // A good login starts InnerBrowser with the page in its url extra; otherwise the
            // latest dialog's message is printed.
            Intent opened = shadowOf(login).getNextStartedActivity();
            if (opened != null) {
                System.out.println("Opened " + opened.getComponent().getShortClassName() + " at " + opened.getStringExtra("url"));
            } else {
                System.out.println("Dialog: " + LoginActivityTest.dialogMessage());
            }
        } finally {
            backend.stop();
        }
    }

    /**
     * Walks the tree depth first and skips hidden views along with their children. A TextView,
     * buttons and fields included, prints its class and its text, or its hint in parentheses when
     * it is empty. Other leaf views print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  [" + view.getClass().getSimpleName() + "] "
                    + (text.length() > 0 || text.getHint() == null ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
