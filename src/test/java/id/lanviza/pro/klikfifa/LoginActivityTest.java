package id.lanviza.pro.klikfifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.livechatinc.inappchat.ChatWindowActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Backend;

/**
 * Drives LoginActivity through Robolectric against a Backend that is started before each test and
 * stopped after it, holding the account ali with password rahasia+1 and the settings of game "7".
 * The package-visible static helpers, which AppStart also uses, give the steps every test needs,
 * in order: launch through MainActivity, wait for the settings fetch and let its result be stored,
 * then type, sign in and read the last dialog or started intent. The tests cover the checks made
 * before sending, good and bad logins, the saved username and each link on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A fresh server per test, so its logins list starts empty each time.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        JSONObject game = new JSONObject()
                .put("livechat_license", "8123456")
                .put("register", "https://www.backend.example/register")
                .put("forgetpass", "https://www.backend.example/forgetpass")
                .put("user_agent", "KlikFifaTest");
        backend = new Backend(Collections.singletonMap("ali", "rahasia+1"), Collections.singletonMap("7", game));
        backend.start();
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** Starts the app at its launcher and opens the login screen on the intent it starts. */
    static LoginActivity launch() {
        // A fixed ANDROID_ID makes MainActivity.UID and the devid sent with a login predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // MainActivity finishes at once. The intent it started is what builds LoginActivity, so
        // the screen opens as it would from the launcher.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Waits for the settings fetch that the login screen started, then lets it store them. */
    static void settingsArrive() {
        // An empty task on the serial executor runs only after every task queued before it has
        // finished. Joining it therefore waits until the settings fetch is done, and idling the
        // main looper then runs what that fetch posted to the main thread.
        CompletableFuture.runAsync(() -> { }, AsyncTask.SERIAL_EXECUTOR).join();
        ShadowLooper.idleMainLooper();
    }

    static LoginActivity open() {
        LoginActivity login = launch();
        settingsArrive();
        return login;
    }

    @Test
    public void launcherOpensTheLoginScreen() {
        LoginActivity login = open();
        assertEquals("id.lanviza.pro.klikfifa", MainActivity.PACKAGE);
        assertEquals("a1b2c3d4e5f60718", MainActivity.UID);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_panel).getVisibility());
        // Once the settings are in, the loading view is hidden and the panel is shown.
        assertEquals(View.GONE, login.findViewById(R.id.login_loading).getVisibility());
    }

    static void type(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.UserLogin)).setText(user);
        ((EditText) login.findViewById(R.id.PassLogin)).setText(password);
    }

    /** Taps Sign In and lets the 2 seconds before the login pass. */
    static void signIn(LoginActivity login) {
        login.findViewById(R.id.SignInButton).performClick();
        // Moves the paused main looper's clock forward 2 seconds and runs everything posted for
        // that span, including the delayed login.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    static String dialogMessage() {
        // Reads the latest dialog shown, so after two failed tries this returns the second
        // message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent started(LoginActivity login, Class<?> activity) {
        // getNextStartedActivity takes the intent off Robolectric's list, so each call sees the
        // next start.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void emptyFieldsAreRefusedWithoutAskingTheBackend() {
        LoginActivity login = open();
        type(login, "", "rahasia+1");
        signIn(login);
        // The user ID is checked first, then the password, each with its own message.
        assertEquals("USER ID TIDAK BOLEH KOSONG", dialogMessage());
        type(login, "ali", "");
        signIn(login);
        assertEquals("PASSWORD TIDAK BOLEH KOSONG", dialogMessage());
        // Neither empty field reaches the backend, and the loading view never shows.
        assertTrue(backend.logins.isEmpty());
        assertEquals(View.GONE, login.findViewById(R.id.login_loading).getVisibility());
    }

    @Test
    public void rightAccountOpensItsPages() throws Exception {
        LoginActivity login = open();
        type(login, "ali", "rahasia+1");
        signIn(login);

        // Backend decodes the Base64 fields before recording them, so plain values are compared
        // here; code is sent as is.
        JSONObject sent = backend.logins.get(0);
        assertEquals("id.lanviza.pro.klikfifa", sent.getString("package"));
        assertEquals("ali", sent.getString("usid"));
        assertEquals("rahasia+1", sent.getString("paid"));
        assertEquals("a1b2c3d4e5f60718", sent.getString("devid"));
        assertEquals("klff", sent.getString("code"));
        assertEquals("https://www.backend.example/lobby?user=ali",
                started(login, InnerBrowser.class).getStringExtra("url"));
        // A good login saves the username under USERDATA, puts RUNNING false in the preferences
        // file named true, and creates the user's notification database.
        assertEquals("ali", login.getSharedPreferences("USERDATA", Context.MODE_PRIVATE).getString("USERNAME", null));
        assertEquals("false", login.getSharedPreferences("true", Context.MODE_PRIVATE).getString("RUNNING", null));
        SQLiteDatabase notifications = SQLiteDatabase.openDatabase(
                login.getDatabasePath("notif_ali.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // sqlite_master lists the tables in the file, so one row means CreateNotifDb made the
        // notifications table.
        try (Cursor table = notifications.rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
                new String[] {"notifications"})) {
            assertEquals(1, table.getCount());
        }
        notifications.close();
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordOrAFailedRequestGivesTheFormBack() {
        LoginActivity login = open();
        type(login, "ali", "salah");
        signIn(login);
        assertEquals("USER ID ATAU PASSWORD SALAH", dialogMessage());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_panel).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_loading).getVisibility());

        // The next login request gets a server error; the form comes back with nothing started and
        // the screen left open.
        backend.failingLogins = 1;
        type(login, "ali", "rahasia+1");
        signIn(login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_panel).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_loading).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void enterOnThePasswordLogsIn() {
        LoginActivity login = open();
        type(login, "ali", "rahasia+1");
        // Enter pressed on the password field logs in like the button and needs the same 2
        // seconds.
        login.findViewById(R.id.PassLogin).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, backend.logins.size());
        started(login, InnerBrowser.class);
    }

    @Test
    public void startFillsTheSavedUserAndStoresTheSettingsWhenTheyCome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("USERDATA", Context.MODE_PRIVATE)
                .edit().putString("USERNAME", "ali").commit();
        // A latch of one holds back the settings reply, so the state before the settings arrive
        // can be checked.
        backend.settingsHeld = new CountDownLatch(1);
        LoginActivity login = launch();
        SharedPreferences external = login.getSharedPreferences("external_data", Context.MODE_PRIVATE);
        assertNull(external.getString("user_agent", null));
        // The saved username is filled in at start, the password is not.
        assertEquals("ali", ((EditText) login.findViewById(R.id.UserLogin)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.PassLogin)).getText().toString());

        backend.settingsHeld.countDown();
        settingsArrive();
        assertEquals("KlikFifaTest", external.getString("user_agent", null));
        // The licence arrives as livechat_license but is stored as live_chat_license.
        assertEquals("8123456", external.getString("live_chat_license", null));
    }

    @Test
    public void showPasswordUnmasksAndMasks() {
        LoginActivity login = open();
        CheckBox show = login.findViewById(R.id.checkbox_show_pass);
        EditText password = login.findViewById(R.id.PassLogin);
        show.setChecked(true);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        show.setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void tappingThePanelHidesTheKeyboard() {
        LoginActivity login = open();
        EditText user = login.findViewById(R.id.UserLogin);
        user.requestFocus();
        // The shadow's current focus is set by hand, so the activity sees the field as focused.
        shadowOf(login).setCurrentFocus(user);
        InputMethodManager keyboard = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(user, 0);
        login.findViewById(R.id.login_panel).performClick();
        // A tap on the panel, not on a field, must close the keyboard.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void contactSupportOpensTheChatWithTheSettings() {
        RuntimeEnvironment.getApplication().getSharedPreferences("USERDATA", Context.MODE_PRIVATE)
                .edit().putString("USERNAME", "ali").commit();
        LoginActivity login = open();
        login.findViewById(R.id.ContactSupport).performClick();
        Intent chat = started(login, ChatWindowActivity.class);
        assertEquals("8123456", chat.getStringExtra("KEY_LICENCE_NUMBER"));
        // The group here is 0 and the visitor name is the saved username.
        assertEquals("0", chat.getStringExtra("KEY_GROUP_ID"));
        assertEquals("ali", chat.getStringExtra("KEY_VISITOR_NAME"));
        ChatWindowActivity window = Robolectric.buildActivity(ChatWindowActivity.class, chat).setup().get();
        // The chat window shows its extras as the first child of the content view.
        TextView shown = (TextView) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Licence: 8123456\nGroup: 0\nVisitor: ali", shown.getText().toString());
    }

    @Test
    public void registerAndForgotPasswordOpenTheirPages() {
        LoginActivity login = open();
        login.findViewById(R.id.RegisterButton).performClick();
        assertEquals("https://www.backend.example/register", started(login, InnerBrowser.class).getStringExtra("url"));
        // The register intent was already taken, so this reads the next start.
        login.findViewById(R.id.txt_forget_pass).performClick();
        assertEquals("https://www.backend.example/forgetpass", started(login, InnerBrowser.class).getStringExtra("url"));
    }

    @Test
    public void backMarksTheAppStoppedAndCloses() {
        LoginActivity login = open();
        login.onBackPressed();
        // Back writes the same RUNNING flag as a good login before the screen closes.
        assertEquals("false", login.getSharedPreferences("true", Context.MODE_PRIVATE).getString("RUNNING", null));
        assertTrue(login.isFinishing());
    }
}
