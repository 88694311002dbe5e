package id.lanviza.pro.klikfifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens InnerBrowser on a lobby url with a user agent saved in the external_data preferences. It
 * then checks which page the WebView loads and how it is set up, and that Back closes the screen.
 * It also checks that the WebChromeClient's full-screen view covers the page and that the window
 * is put back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class InnerBrowserTest {

    private InnerBrowser open() {
        Context app = RuntimeEnvironment.getApplication();
        // Written before the activity is built, because its WebView takes the user agent from this
        // key, as the settings check below shows.
        app.getSharedPreferences("external_data", Context.MODE_PRIVATE).edit().putString("user_agent", "KlikFifaTest").commit();
        Intent intent = new Intent(app, InnerBrowser.class).putExtra("url", "https://www.backend.example/lobby?user=ali");
        return Robolectric.buildActivity(InnerBrowser.class, intent).setup().get();
    }

    @Test
    public void loadsTheGivenPageAndBackCloses() {
        InnerBrowser browser = open();
        WebView page = browser.findViewById(R.id.innerWebView);
        assertEquals("https://www.backend.example/lobby?user=ali", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getDomStorageEnabled());
        assertEquals("KlikFifaTest", page.getSettings().getUserAgentString());
        // Back on the first page finishes the activity.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void fullScreenVideoCoversThePageAndPutsItBack() {
        InnerBrowser browser = open();
        // Portrait and a layout-stable flag are set first, so the test can tell they are replaced
        // during the video and put back after it.
        browser.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ViewGroup decor = (ViewGroup) browser.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        WebChromeClient chrome = shadowOf((WebView) browser.findViewById(R.id.innerWebView)).getWebChromeClient();
        View video = new View(browser);
        // Set by the callback, showing whether ending the custom view tells the page it has ended.
        boolean[] hidden = {false};

        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        int bars = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Only the two bar flags are masked, so other flags may also be set while the video shows.
        assertEquals(bars, decor.getSystemUiVisibility() & bars);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, browser.getRequestedOrientation());

        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, browser.getRequestedOrientation());
    }
}
