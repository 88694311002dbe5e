/*
 * The login screen checks that the user ID and password fields are filled, swaps the form for a
 * loading panel, and two seconds later calls LoginFunc. LoginFunc sends the credentials through
 * Connection and reads the JSON it returns. A status of "false" shows the server's message and
 * brings the form back. Any other status saves the username, creates the notification database and
 * opens InnerBrowser at the returned login URL. At the same time, GetUrl fetches settings in the
 * background and fills the license, register, forget-password and user-agent fields that the
 * contact, register and forget-password links read.
 */
package id.lanviza.pro.klikfifa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.livechatinc.inappchat.ChatWindowActivity;

import id.lanviza.pro.klikfifa.storage.DB;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * At rest only one of these two panels is visible: login_panel holds the form and
     * login_loading is shown while a login is pending.
     */
    private RelativeLayout login_panel, login_loading;
    /**
     * reg, fp, LICENSE and USERAGENT are assigned only in GetUrl.onPostExecute, so they stay null
     * until that task finishes, and stay null after it if it fails.
     */
    private String reg;
    private String fp;
    private String urlinpos;
    private String LICENSE;
    private String USERAGENT;
    /**
     * Holds the saved username, or "" when none is stored, and is also sent as the visitor name to
     * the chat screen.
     */
    private String USN;
    private TextView Contact;
    private CheckBox checkShowPass;
    private TextView loginfp;
    private Button SignIn;
    private TextView Register;
    private EditText UserLogin;
    private EditText PassLogin;
    private TextView txtForgetPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login_activity);
        // urlinpos is set only when the launching intent carries extras, and otherwise stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            urlinpos = extras.getString("urlinpos");
        }
        login_panel = findViewById(R.id.login_panel);
        login_loading = findViewById(R.id.login_loading);
        login_panel.setVisibility(View.VISIBLE);
        login_loading.setVisibility(View.GONE);

        loginfp = findViewById(R.id.loginfp);
        checkShowPass = findViewById(R.id.checkbox_show_pass);

        // Tapping empty space on the form hides the soft keyboard, but only if some view has
        // focus, because the window token comes from that view.
        login_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focused = getCurrentFocus();
                if (focused != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
        });

        SignIn = findViewById(R.id.SignInButton);
        UserLogin = findViewById(R.id.UserLogin);
        PassLogin = findViewById(R.id.PassLogin);

        // checkUsername returns "0" when nothing is stored. For example, on first launch USN
        // becomes "" and the field is left empty; with "budi" saved, the field shows budi and the
        // password field is cleared.
        USN = checkUsername();
        if (Objects.equals(USN, "0")) USN = "";
        else PassLogin.setText("");
        UserLogin.setText(USN);

        SignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user ID is checked before the password, so with both fields empty only the
                // user-ID dialog appears. setCancelable(false) means only the OK button dismisses
                // it.
                if (Objects.equals(UserLogin.getText().toString(), "")){
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                    builder1.setMessage("USER ID TIDAK BOLEH KOSONG");
                    builder1.setCancelable(false);

                    builder1.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (Objects.equals(PassLogin.getText().toString(), "")) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                    builder1.setMessage("PASSWORD TIDAK BOLEH KOSONG");
                    builder1.setCancelable(false);

                    builder1.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else {
                    // Hiding the form removes the Sign In button from view, so it can't be pressed
                    // again and post a second LoginFunc while one is pending.
                    login_loading.setVisibility(View.VISIBLE);
                    login_panel.setVisibility(View.GONE);

                    View views = getCurrentFocus();
                    if (views != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(views.getWindowToken(), 0);
                    }

                    // A Handler built with no arguments uses the current thread's looper, which
                    // here is the main thread, so LoginFunc runs on the UI thread after 2000 ms.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoginFunc();
                        }
                    }, 2000);
                }
            }
        });

        // Pressing Enter in the password field runs the same checks and the same delayed login as
        // the Sign In button.
        PassLogin.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled, so the matching key-up and every other
                // key return false and are processed as normal.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (Objects.equals(UserLogin.getText().toString(), "")){
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                        builder1.setMessage("USER ID TIDAK BOLEH KOSONG");
                        builder1.setCancelable(false);

                        builder1.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    } else if (Objects.equals(PassLogin.getText().toString(), "")) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                        builder1.setMessage("PASSWORD TIDAK BOLEH KOSONG");
                        builder1.setCancelable(false);

                        builder1.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    } else {
                        login_loading.setVisibility(View.VISIBLE);
                        login_panel.setVisibility(View.GONE);

                        View views = getCurrentFocus();
                        if (views != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(views.getWindowToken(), 0);
                        }

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LoginFunc();
                            }
                        }, 2000);
                    }
                    // Enter is consumed even when a validation dialog was shown instead of a
                    // login.
                    return true;
                }
                return false;
            }
        });

        // The settings are fetched off the UI thread; GetUrl stores them when they come.
        new GetUrl().execute();

        Contact = findViewById(R.id.ContactSupport);

        Register = findViewById(R.id.RegisterButton);

        // If GetUrl has not finished or has failed, LICENSE is null when it is put into the chat
        // intent.
        Contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chat = new Intent(LoginActivity.this, ChatWindowActivity.class);
                chat.putExtra("KEY_GROUP_ID", "0");
                chat.putExtra("KEY_LICENCE_NUMBER", LICENSE);
                chat.putExtra("KEY_VISITOR_NAME", USN);
                chat.putExtra("KlikFifa", "Android App");
                startActivity(chat);
            }
        });

        // reg is passed as it stands, so tapping Register before GetUrl finishes gives
        // InnerBrowser a null "url" extra.
        Register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, InnerBrowser.class);
                intent.putExtra("url", reg);
                startActivityForResult(intent, 0);
            }
        });

        checkShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (isChecked)
                    PassLogin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    PassLogin.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // fp, like reg, is null until GetUrl has stored the settings.
        txtForgetPass = findViewById(R.id.txt_forget_pass);
        txtForgetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, InnerBrowser.class);
                intent.putExtra("url", fp);
                startActivity(intent);
            }
        });
    }

    /**
     * Reads the last saved username from the "USERDATA" preferences, with "0" as the marker for
     * none saved.
     */
    private String checkUsername(){
        SharedPreferences prefs = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
        return prefs.getString("USERNAME", "0");
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on the UI thread after the delay. It either shows the server's rejection message and
     * restores the form, or saves the user and opens InnerBrowser.
     */
    private void LoginFunc() {
        // The keyboard is hidden again here, because focus may have changed during the two-second
        // delay.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String message = "";
        Editable username = UserLogin.getText();
        Editable password = PassLogin.getText();

        login_loading.setVisibility(View.VISIBLE);

        Connection connection = new Connection();

        // The order of the parameters is the order Connection.getConfiguration receives them: the
        // three package values from MainActivity, then the username and password as plain strings,
        // then MainActivity.UID.
        String[] loginparam = {MainActivity.PACKAGENUMBER, MainActivity.PACKAGENAME, MainActivity.PACKAGE, String.valueOf(username), String.valueOf(password), MainActivity.UID};
        String URL = "";

        JSONObject config = null;
        // Asks once. An interrupted or failed call is only logged, and the form comes back.
        try {
            config = connection.getConfiguration(loginparam);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        // When config is null no dialog is shown. The form simply reappears so the user can try
        // again.
        if (config == null) {
            login_panel.setVisibility(View.VISIBLE);
            login_loading.setVisibility(View.GONE);
            return;
        }

        try {
            // message is read before status, so a reply missing either key throws JSONException,
            // which the outer catch rethrows as a RuntimeException.
            message = config.getString("message");
            String status = config.getString("status");
            // Only the exact string "false" counts as a rejection, so any other status value, such
            // as "true", takes the success branch.
            if (Objects.equals(status, "false")) {
                login_panel.setVisibility(View.VISIBLE);
                login_loading.setVisibility(View.GONE);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "OK",
                        (dialog, id) -> dialog.cancel());

                android.app.AlertDialog alert = builder.create();
                alert.show();

            } else {
                // login_url is read before CreateDB runs, so a missing login_url skips creating
                // the database. Either failure is only logged, and the browser still opens with
                // URL left as "".
                try {
                    URL = config.getString("login_url");
                    CreateDB(String.valueOf(username));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent browseActivity = new Intent(LoginActivity.this, InnerBrowser.class);

                browseActivity.putExtra("url", URL);
                browseActivity.putExtra("Username",  String.valueOf(username));
                browseActivity.putExtra("Password", String.valueOf(password));
                // finish() does not end this method: the later calls still run, and InnerBrowser
                // is started while this activity is finishing. overridePendingTransition(0,0)
                // turns off the transition animation.
                LoginAct(String.valueOf(username));
                SaveUsername(String.valueOf(username));
                LoginActivity.this.finish();
                startActivityForResult(browseActivity, 0);
                overridePendingTransition(0,0);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);

        }

    }

    /**
     * Any exception from DB or CreateNotifDb propagates to LoginFunc, which logs it.
     */
    private void CreateDB(String uname) throws Exception {
        DB db = new DB(LoginActivity.this);
        db.CreateNotifDb(this.getApplicationContext(), uname);
    }

    /**
     * Writes RUNNING="false" to the preferences file named "true", the same entry onBackPressed
     * writes.
     */
    private void LoginAct(String uname){
        SharedPreferences prefs = getSharedPreferences("true", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("RUNNING", "false");
        editor.apply();
    }

    /**
     * apply() updates the in-memory preferences at once, so the checkUsername call that follows
     * already sees the new username even before it is written to disk.
     */
    private void SaveUsername(String uname){
        SharedPreferences prefs = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("USERNAME", uname);
        editor.apply();

        USN = checkUsername();
        if (Objects.equals(USN, "0")) USN = "";
        else{
            PassLogin.setText("");
            PassLogin.requestFocus();
        }
        UserLogin.setText(USN);
    }

    /**
     * super.onBackPressed() is not called. The activity records RUNNING="false" and then finishes
     * itself.
     */
    @Override
    public void onBackPressed(){
        SharedPreferences prefs = getSharedPreferences("true", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("RUNNING", "false");
        editor.apply();
        finish();
    }

    // Fetches the remote configuration (live chat license, register and forget-password URLs, user agent).
    private class GetUrl extends AsyncTask<String, String, JSONObject> {
        /**
         * Runs on a background thread. It returns null on a network or parse failure, and the null
         * reaches onPostExecute.
         */
        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject jObj = null;
            OkHttpClient client = new OkHttpClient();
            // Sends a GET request with no parameters. The HTTP status is not checked, so an error
            // page is still parsed, and a non-JSON body ends in JSONException and null.
            Request request = new Request.Builder().url("https://api.cloud.example/auth/endpoint_url.php?id=7").build();

            // try-with-resources closes the Response once the whole body has been read into a
            // string.
            try (Response response = client.newCall(request).execute()) {
                jObj = new JSONObject(response.body().string());

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return jObj;
        }

        // On failure settings is null, and all four fields stay null.
        @Override
        public void onPostExecute(JSONObject settings) {
            super.onPostExecute(settings);
            if (settings != null) {
                try {
                    // The keys are read in order, and the first missing one stops the rest. For
                    // example, if "forgetpass" is absent, LICENSE and reg are set while fp and
                    // USERAGENT stay null.
                    LICENSE = settings.getString("livechat_license");
                    reg = settings.getString("register");
                    fp = settings.getString("forgetpass");
                    USERAGENT = settings.getString("user_agent");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // The write to "external_data" happens even when settings was null. Putting a null
            // value through SharedPreferences.Editor removes that key, so a failed fetch clears
            // any license or user agent stored by an earlier run.
            SharedPreferences externalData = getApplicationContext().getSharedPreferences("external_data", MODE_PRIVATE);
            SharedPreferences.Editor editor = externalData.edit();
            editor.putString("live_chat_license", LICENSE);
            editor.putString("user_agent", USERAGENT);
            editor.apply();
        }
    }
}
