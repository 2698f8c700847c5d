package co.mitera.mydlinkaccess;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page whose URL is in the String extra "path".
 */
public class SettingWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            webView.loadUrl(path);
        }
    }
}
