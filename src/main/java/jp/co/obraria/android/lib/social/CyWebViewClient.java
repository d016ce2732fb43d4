package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;

import org.apache.http.client.utils.URLEncodedUtils;

/**
 * WebViewClient to manage loading.
 *
 */
public class CyWebViewClient extends WebViewClient {

    /**
     * Cast from the constructor argument, so this client only works with a MainActivity.
     */
    private MainActivity mActivity;
    /**
     * Set by onReceivedError and cleared by onPageStarted, unless the page that is starting is the
     * one that just failed.
     */
    private boolean mHasError;
    /**
     * Static, so every instance of this client shares one failed URL.
     */
    private static String mFailedUrl;

    /**
     * Constructor.
     *
     * @param activity activity that creates this object.
     */
    public CyWebViewClient(Activity activity) {
        // Passing any activity that is not a MainActivity throws ClassCastException here.
        mActivity = (MainActivity) activity;
        TrackerWrapper.init(mActivity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final String url = request.getUrl().toString();
        DLog.d(Consts.TAG, "CyWebViewClient#shouldOverrideUrlLoading() URL::" + url);

        // for tutorial
        if(url.equals("track://")) {
            DLog.d(Consts.TAG, "CyWebViewClient#shouldOverrideUrlLoading() ++++++++TUTORIAL FINISHED++++++++");
            Consts.mMessageSender.notifyHandlers(
                    mActivity, MessageSender.URL_TRACK, null);
            return true;
        }

        // catch application:// protocol for purchase
        if (url.startsWith("application://")) {
            ApplicationLogManager.addLog(mActivity, Consts.TAG_IAB, url);
            // HookUtils parses the query of this URL and dispatches on its func parameter.
            HookUtils.hookApplication(mActivity, url);
            return true;
        } else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                // When no app handles mailto, the exception is recorded and control still reaches
                // the final return true, so the WebView never loads the mailto URL.
                safedk_MainActivity_startActivity_a3f090c556bfe85061643ae0eae07d52(mActivity,intent);
            } catch (ActivityNotFoundException e) {
                Consts.saveException(Consts.TAG, "CyWebViewClient#shouldOverrideUrlLoading() ActivityNotFoundException", e);
            }
        } else {
            // confirm you need to clear cache
            if(url.indexOf("logout=1") > -1) {
                // Matches logout=1 anywhere in the URL, path included. Passing true also removes
                // the disk cache files.
                view.clearCache(true);
            }

            try {
                // The parsed result is discarded: the parse only checks the URL. A malformed URL,
                // for example one with an unescaped space, throws IllegalArgumentException.
                URI uri = URI.create(url);

                // parse parameters; an invalid url throws IllegalArgumentException
                URLEncodedUtils.parse(uri, "UTF-8");
            } catch (IllegalArgumentException e) {
                Consts.saveException(Consts.TAG, "CyWebViewClient#shouldOverrideUrlLoading() IllegalArgumentException", e);
                // Loads the repaired URL directly and returns true, so the original form is never
                // loaded.
                view.loadUrl(encodeUrl(url));
                return true;
            }

            // false lets the WebView load the URL itself.
            return false;
        }

        // Reached only from the mailto branch.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	// When the failed URL starts again, mHasError stays true so the reload layout remains
    	// visible. mFailedUrl is cleared so that the next different page resets the flag.
    	if(url.equals(mFailedUrl)) {
    		mFailedUrl = null;
    	} else {
            mHasError = false;
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        trackURLIfNeeded(url);

        // Shows the reload layout when the load that just finished recorded an error.
        mActivity.setReloadLayoutVisibility(mHasError);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Consts.isUseBillingV2()) {
                    // Hands the uuid and iv values from the page's localStorage to the setUserId
                    // method of the "android" JavaScript interface.
                    webView.loadUrl("javascript:android.setUserId(window.localStorage.getItem('uuid'), window.localStorage.getItem('iv'));");
                    return;
                }
            }

        });
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mFailedUrl = failingUrl;
        mHasError = true;
    }

    /**
     * Encode the value of the "url" parameter if it contains "=".
     *
     * @param url url
     * @return encoded url
     */
    public String encodeUrl(String url) {
        // A null or empty URL is returned unchanged.
        if (null == url || url.length() == 0) {
            return url;
        }

        String query = "url=";
        // Everything after the first "url=" is treated as its value, including any later
        // parameters.
        int pos = url.indexOf(query);
        if(pos == -1) {
            return url;
        }

        pos += query.length();
        String param = url.substring(pos);
        if(param.indexOf("=") != -1) {
            try {
                // Example: "a?url=b?x=1&y=2" becomes "a?url=b%3Fx%3D1%26y%3D2", so the inner query
                // no longer looks like parameters of the outer URL.
                url = url.substring(0, pos) + URLEncoder.encode(param, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Consts.saveException(Consts.TAG, "CyWebViewClient#encodeUrl() UnsupportedEncodingException", e);
            }
        }

        return url;
    }

    private void trackURLIfNeeded(String url) {
        url = removeHost(url);

        if(Consts.urlPatternToSendList.size() == 0) {
            // With no patterns configured, every finished URL is sent as a plain event with value
            // 1.
            TrackerWrapper.sendEvent(Consts.GA_NORMAL_URL_CATEGORY, Consts.GA_NORMAL_URL_ACTION, url, 1l);
            return;
        }

        for(Pattern _pattern : Consts.urlPatternToSendList) {
            Matcher _matcher = _pattern.matcher(url);
            String _params = "";
            int i = 0;
            // The first match becomes the path, the second is joined with "?", and the rest are
            // joined with "&". If the first match contains "=", the loop stops with i at 0 and the
            // next pattern is tried.
            while(_matcher.find()) {
                String _result = _matcher.group();

                if(i == 0) {
                    if(_result.contains("=")) {
                        break;
                    } else {
                        _params = _result;
                    }
                } else if(i == 1) {
                    _params += "?" + _result;
                } else {
                    _params += "&" + _result;
                }
                i++;
            }

            if(i > 0) {
                // Example: matches "page", "b=2", "a=1" give "page?b=2&a=1", which is sorted to
                // "page?a=1&b=2".
                _params = sortParameters(_params);

                if(_params != null) {
                    if(_params.endsWith("?") || _params.endsWith("&")) {
                        // Trims a separator left when sortParameters returned its input unchanged,
                        // for example "page?" becomes "page".
                        _params = _params.substring(0, _params.length() - 1);
                    }

                    // send event
                    DLog.d(Consts.TAG, "CyWebViewClient#trackURLIfNeeded() ga will track url: " + _params);
                    TrackerWrapper.sendView(_params);
                }
                // Only the first pattern that produces a usable first match is tracked.
                return;
            }
        }
    }

    private String removeHost(String url) {
        int _index = url.indexOf(".jp/");

        if(_index > -1) {
            // Adding 4 skips the ".jp/" marker itself.
            url = url.substring(_index + 4);
        }
        return url;
    }

    /**
     * Sort url parameters by name.
     *
     * @param url url
     * @return sorted url
     */
    private String sortParameters(String url) {
        // get query
        Uri _uri = Uri.parse(url);
        String _query = _uri.getQuery();

        if (_query == null || _query.length() == 0) {
            return url;
        }

        // get param keys
        Set<String> _querySet = getQuerySet(_query);

        // Empty for a query such as "&", which splits into no pieces.
        if (_querySet.size() == 0) {
            return url;
        }

        // build url
        url = _uri.getEncodedPath() + "?";

        int i = 0;
        for (String _key : _querySet) {
            if(i != 0) {
                url += "&";
            }
            url += _key + "=" + _uri.getQueryParameter(_key);
            i++;
        }

        return url;
    }

    /**
     * Get url parameter keys from parameters.
     *
     * @param params parameters
     * @return Treeset contains param keys.
     */
    public TreeSet<String> getQuerySet(String params) {
        String[] _paramArray = params.split("&");

        TreeSet<String> _treeSet = new TreeSet<String>();

        for (String _paramString : _paramArray) {
            // A piece without "=" still adds its whole text as a key. The TreeSet removes
            // duplicates and orders keys in natural String order, so uppercase comes before
            // lowercase.
            String[] _param = _paramString.split("=");

            if (_param.length > 0) {
                _treeSet.add(_param[0]);
            }
        }

        return _treeSet;
    }

    /**
     * Check if need to update button status.
     *
     * @param url the next url to load.
     * @return true if need to update button status, false if not.
     */
    private boolean checkButtonStatus(String url) {
        // if never close button, do nothing
        if(url.indexOf("toolbar=on") > -1) {
            // Checked first, so toolbar=on wins even when toolbar=off, /tutorial or /try/ also
            // appear.
            return false;
        }

        if(url.indexOf("toolbar=off") > -1 || url.indexOf("/tutorial") > -1 || url.indexOf("/try/") > -1) {
            return true;
        }

        return false;
    }

    /**
     * Set button status.
     *
     * @param enabled true if buttons are enabled.
     */
    private void setEnabled(boolean enabled) {
        mActivity.findViewById(R.id.lib_social_01).setEnabled(enabled);
        mActivity.findViewById(R.id.lib_social_02).setEnabled(enabled);
        mActivity.findViewById(R.id.lib_social_03).setEnabled(enabled);
        // The fourth button follows the others only when Consts.canHelpButtonBeOff is set.
        if(Consts.canHelpButtonBeOff) {
            mActivity.findViewById(R.id.lib_social_04).setEnabled(enabled);
        }
    }

    /**
     * Logs the call through the imported Logger and then starts the activity. A null intent is
     * ignored.
     */
    static public void safedk_MainActivity_startActivity_a3f090c556bfe85061643ae0eae07d52(MainActivity mainActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Ljp/co/obraria/android/lib/social/MainActivity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) return;
        mainActivity.startActivity(intent);
    }
}
