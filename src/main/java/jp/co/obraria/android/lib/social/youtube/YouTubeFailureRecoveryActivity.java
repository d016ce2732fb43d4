/*
 * Base class for activities that host a YouTube player view. A failed player initialisation closes
 * the activity. A result with request code 1 retries initialisation through the provider that the
 * subclass returns from getYouTubePlayerProvider. Touch events also go to an analytics helper
 * before normal dispatch.
 */
package jp.co.obraria.android.lib.social.youtube;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import jp.co.obraria.android.lib.social.R;

public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {

	private static final int RECOVERY_DIALOG_REQUEST = 1;

	private Activity mActivity;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		// The failure reason is not inspected, so every initialisation failure finishes the
		// activity.
		mActivity = this;
		mActivity.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// Retries with the same key and this listener, so a success again reaches the
			// subclass's onInitializationSuccess; results for other request codes are ignored
			// here.
			getYouTubePlayerProvider().initialize(getString(R.string.DEVELOPER_KEY), this);
		}
	}

	/**
	 * iniialize()を呼ぶ際のYouTubePlayerProviderを返す。
	 * @return 初期化に用いるYouTubePlayerProviderのインスタンス
	 */
	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
	
	//dispatchTouchEvent()を以下のようにoverrideします。
    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        //すべてのタッチ情報を解析にかける場合
        DetectTouchUtils.activityOnTouch(this, "com.google.android.youtube.player", event);
        return super.dispatchTouchEvent(event);
    }
}
