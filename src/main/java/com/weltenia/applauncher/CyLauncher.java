package com.weltenia.applauncher;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.weltenia.commons.misc.WelteniaPackageUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;

/**
 * アプリランチャー: a dialog with a sliding drawer listing apps, each row a button that starts the app
 * when it is installed and opens its store page when it is not.
 */
public class CyLauncher {
    private final Activity mActivity;
    /**
     * The apps listed ({"name", "package", "url"}), fetched from AppLauncherConsts' launcher URL each time the
     * launcher is shown.
     */
    private final List<JSONObject> mApps = new ArrayList<JSONObject>();
    private ArrayAdapter<JSONObject> mAdapter;
    private Dialog mDialog;

    /**
     * Also sets AppLauncherConsts' user agent to the WebView's default one.
     * @param activity ランチャーを表示するActivity
     */
    public CyLauncher(Activity activity) {
        mActivity = activity;
        AppLauncherConsts.setUserAgent(WebSettings.getDefaultUserAgent(activity));
    }

    /**
     * ランチャーを表示する. Does nothing while it is already shown.
     */
    public void showLauncher() {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        final Dialog dialog = new Dialog(mActivity, R.style.Launcher_Dialog);
        dialog.setContentView(R.layout.lib_launcher_main);

        final SlidingDrawer drawer = (SlidingDrawer) dialog.findViewById(R.id.lib_launcher_slidingdrawer);
        // Closing the drawer, by its handle or the close button, closes the dialog.
        drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.lib_launcher_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.animateClose();
            }
        });

        ListView listView = (ListView) dialog.findViewById(R.id.lib_launcher_listview);
        final TextView blank = (TextView) dialog.findViewById(R.id.lib_launcher_blank);
        listView.setEmptyView(blank);
        mAdapter = new ArrayAdapter<JSONObject>(mActivity, R.layout.lib_launcher_row, R.id.lib_launcher_row_item, mApps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).optString("name"));
                final String packageName = getItem(position).optString("package");
                final String url = getItem(position).optString("url");
                final boolean installed = WelteniaPackageUtil.isInstalled(mActivity, packageName);
                row.setBackgroundResource(installed ? R.drawable.lib_launcher_button_run : R.drawable.lib_launcher_button_download);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (installed) {
                            WelteniaPackageUtil.launchActivity(mActivity, packageName);
                        } else {
                            WelteniaPackageUtil.goMarket(mActivity, packageName, url);
                        }
                    }
                });
                return row;
            }
        };
        listView.setAdapter(mAdapter);

        // The list comes from the server: the loading indicator shows until it answers, then the rows, or the
        // blank message when there are none or the fetch fails.
        mApps.clear();
        blank.setText(null);
        blank.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lib_launcher_loading, 0, 0);
        RequestParams params = new RequestParams();
        params.put("package", mActivity.getPackageName());
        new AsyncHttpClient().post(AppLauncherConsts.getLauncherUrl(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONArray apps = new JSONObject(new String(responseBody, "UTF-8")).getJSONArray("apps");
                    for (int i = 0; i < apps.length(); i++) {
                        mApps.add(apps.getJSONObject(i));
                    }
                } catch (Exception e) {
                    // Not a list: the blank message.
                }
                showBlankMessage();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showBlankMessage();
            }

            private void showBlankMessage() {
                blank.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                blank.setText(R.string.lib_launcher_blank_message);
                mAdapter.notifyDataSetChanged();
            }
        });

        drawer.open();
        dialog.show();
        mDialog = dialog;
    }

    /**
     * 親ActivityのonResumeから呼ぶ. Redraws the rows, so an app installed meanwhile gets its run button.
     */
    public void onResume() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 親ActivityのonPauseから呼ぶ. Nothing runs in the background, so there is nothing to stop.
     */
    public void onPause() {
    }
}
