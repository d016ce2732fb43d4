/*
 * Keeps one process-wide CyLauncher tied to the most recently initialized Activity and forwards
 * show and lifecycle calls to it. initialize must run before showLauncher; onResume and onPause
 * are skipped until then, while getUserAgent reads AppLauncherConsts and never touches the
 * launcher.
 */
package jp.co.obraria.android.lib.cylibrary.launcher;

import android.app.Activity;

import com.weltenia.applauncher.AppLauncherConsts;
import com.weltenia.applauncher.CyLauncher;

/**
 * CyLauncherのマネージャクラス.
 *
 */
public class CyLauncherManager {
    private static CyLauncherManager mManager = new CyLauncherManager();
    private CyLauncher mLauncher = null;
    private Activity mActivity = null;

    private CyLauncherManager() {
    }

    public static CyLauncherManager getInstance() {
        return mManager;
    }

    /**
     * 初期化する。同じActivityで再度呼ばれた場合は何もしない。
     *
     * @param activity the base activity of the application
     */
    public void initialize(final Activity activity) {
        // Compared by reference: the same Activity object keeps the existing launcher, while any
        // other Activity gets a fresh CyLauncher that replaces the old one.
        if (mActivity == activity) {
            return;
        }
        mLauncher = new CyLauncher(activity);
        mActivity = activity;
    }

    /**
     * CyLauncherを表示する。
     * 初期化前に表示しないこと。
     */
    public void showLauncher() {
        // There is no null check here, unlike onResume and onPause; mLauncher stays null until
        // initialize has run.
        mLauncher.showLauncher();

    }

    /**
     * CyLauncherのUserAgentを取得する。
     *
     * @return the current user agent to be used in http request header
     */
    public String getUserAgent() {
        return AppLauncherConsts.getUserAgent();
    }

    /**
     * CyLauncherの#onResumeを呼び出す.<br />
     * CyLauncherを利用する親Activityの#onResumeより以下のコールを挿入すること。
     */
    public synchronized void onResume() {
        if (mLauncher != null) {
            mLauncher.onResume();
        }
    }

    /**
     * CyLauncherの#onPauseを呼び出す.<br />
     * CyLauncherを利用する親Activityの#onPauseより以下のコールを挿入すること。
     */
    public synchronized void onPause() {
        if (mLauncher != null) {
            mLauncher.onPause();
        }
    }
}
