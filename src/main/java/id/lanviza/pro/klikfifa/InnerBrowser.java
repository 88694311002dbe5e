/*
 * Shows one web page in a WebView, taking the address from the "url" intent extra and the user
 * agent from the private "external_data" preferences. WebChromeClientCustom handles a page's
 * request to show content full screen, such as a video. onShowCustomView adds the view on top of
 * the decor view, saving the system UI flags and the orientation first, and onHideCustomView
 * removes it and puts both back. Those saved values and the callback live in the client's fields
 * between the two calls, so each show must be followed by a hide.
 */
package id.lanviza.pro.klikfifa;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class InnerBrowser extends Activity {

    /**
     * Hides the status and navigation bars while content is laid out as if they were absent;
     * IMMERSIVE keeps them hidden until the user swipes from an edge.
     */
    private static final int FULL_SCREEN_SETTING = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inner_browser);

        String Urls = getIntent().getStringExtra("url");
        myWebView = findViewById(R.id.innerWebView);
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        // Pages loaded from file URLs may not read other files or content from other origins.
        myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        myWebView.getSettings().setUserAgentString(getSharedPreferences("external_data", MODE_PRIVATE).getString("user_agent", ""));

        myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Wide viewport with overview mode zooms out so the page's full width fits the screen on
        // first load.
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);

        // Setting a plain WebViewClient keeps link clicks loading inside this WebView instead of
        // opening an external app.
        WebViewClient viewClient = new WebViewClient();
        myWebView.setWebViewClient(viewClient);
        WebChromeClientCustom customClient = new WebChromeClientCustom();
        myWebView.setWebChromeClient(customClient);
        myWebView.loadUrl(Urls);
    }

    @Override
    public void onBackPressed() {
        // Closes the activity straight away, so Back never steps through the page's history.
        finish();
    }

    private class WebChromeClientCustom extends WebChromeClient {

        /**
         * Set in onShowCustomView and cleared in onHideCustomView; non-null only while a
         * full-screen view is shown.
         */
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private View mCustomView;
        private int mOriginalSystemUiVisibility;
        private int mOriginalOrientation;

        public WebChromeClientCustom() {}

        @Override
        public void onHideCustomView() {
            ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
            // Clearing it lets the next onShowCustomView be accepted.
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            // Tells the WebView the full-screen view is gone so the page can take the content
            // back.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        /**
         * Forces the custom view to fill the decor view with no margins, then hides the system
         * bars again.
         */
        public void updateControls(){
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCustomView.getLayoutParams();
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;

            mCustomView.setLayoutParams(layoutParams);
            getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second show request while one view is up hides the current view and does not show
            // the new one.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            // Saved before any change so onHideCustomView can restore the exact prior state.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);
            // SCREEN_ORIENTATION_USER lets the user rotate freely while the view is full screen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            // re-apply full screen layout whenever the system bars change
            this.mCustomView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                // Runs on every change, including the bars coming back after an edge swipe, and
                // updateControls then hides them again.
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // Note that system bars will only be "visible" if none of the
                    // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                    updateControls();
                }
            });
        }
    }
}
