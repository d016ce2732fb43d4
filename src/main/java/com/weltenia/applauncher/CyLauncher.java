package com.weltenia.applauncher;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.weltenia.commons.misc.WelteniaPackageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * アプリランチャー: a dialog with a sliding drawer listing apps, each row a button that starts the app
 * when it is installed and opens its store page when it is not.
 */
public class CyLauncher {
    private final Activity mActivity;
    /**
     * Package names of the apps listed. Nothing in this build supplies any, so the drawer shows its
     * blank message.
     */
    private final List<String> mPackageNames = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;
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
        listView.setEmptyView(dialog.findViewById(R.id.lib_launcher_blank));
        mAdapter = new ArrayAdapter<String>(mActivity, R.layout.lib_launcher_row, R.id.lib_launcher_row_item, mPackageNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final String packageName = getItem(position);
                final boolean installed = WelteniaPackageUtil.isInstalled(mActivity, packageName);
                row.setBackgroundResource(installed ? R.drawable.lib_launcher_button_run : R.drawable.lib_launcher_button_download);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (installed) {
                            WelteniaPackageUtil.launchActivity(mActivity, packageName);
                        } else {
                            WelteniaPackageUtil.goMarket(mActivity, packageName, "");
                        }
                    }
                });
                return row;
            }
        };
        listView.setAdapter(mAdapter);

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
