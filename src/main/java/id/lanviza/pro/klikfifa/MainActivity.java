/*
 * Caches the app's package name, the device's ANDROID_ID and the build's version code and name in
 * public static fields, then starts LoginActivity and finishes itself, so Back from the login
 * screen doesn't return here.
 */
package id.lanviza.pro.klikfifa;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. It records what LoginActivity sends with a login, then hands over to it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These four stay null until onCreate has run once.
     */
    public static String PACKAGENUMBER;
    public static String PACKAGENAME;
    public static String PACKAGE;
    public static String UID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PACKAGE = getPackageName();
        UID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        PACKAGENUMBER = String.valueOf(BuildConfig.VERSION_CODE);
        PACKAGENAME = BuildConfig.VERSION_NAME;
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
