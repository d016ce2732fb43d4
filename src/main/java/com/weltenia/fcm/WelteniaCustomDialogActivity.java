package com.weltenia.fcm;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Shows the page of a custom dialog push ("dialogUrl") over the screen. The page's start button
 * loads START_URL, which opens the app ("packageName"); its close button loads CLOSE_URL. Each
 * sets its flag in WelteniaFCMUtilities for NotificationUtilities.sendPushInfo.
 */
public class WelteniaCustomDialogActivity extends Activity {
    /** 開始ボタンのURL */
    public static final String START_URL = "fcm://start";
    /** 閉じるボタンのURL */
    public static final String CLOSE_URL = "fcm://close";

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_fcm_custom_push_dialog);

        final String packageName = getIntent().getStringExtra("packageName");
        WelteniaFCMUtilities.IS_CUSTOM_PUSH = true;
        WelteniaFCMUtilities.NOTIFICATION_PARAM = (HashMap<String, String>) getIntent().getSerializableExtra("notificationParam");
        WelteniaFCMUtilities.CUSTOM_PUSH_VIEWED = true;

        WebView webView = (WebView) findViewById(R.id.webView1);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(START_URL)) {
                    WelteniaFCMUtilities.START_BUTTON_PUSHED = true;
                    startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
                    finish();
                    return true;
                }
                if (url.startsWith(CLOSE_URL)) {
                    WelteniaFCMUtilities.CLOSE_BUTTON_PUSHED = true;
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("dialogUrl"));
    }
}
