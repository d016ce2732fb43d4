/*
 * Full-screen landscape activity that plays a video file from the app's assets and reports how it
 * ended through its result Intent, under the "result" key. onCreate builds a letterboxed
 * SurfaceView from the screen size and reads the asset path from the launching Intent. onResume
 * registers the surface callback, and surfaceCreated then builds a MediaPlayer and wires listeners
 * that finish the activity on completion, error or setup failure. The player, surface, holder,
 * pause flag and status text are static fields, so they are shared by every instance. onDestroy
 * and surfaceDestroyed release the player.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * ビデオ再生Activity
 */
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback {
	/** mediaplayerオブジェクト */
	public static MediaPlayer mMediaPlayer;
	/** ビデオファイルのパス */
	private String mVideoPath;
	/** Activityインスタンス */
	public Activity mActivity;
	/** 動画再生用サーフェスビュー */
	public static SurfaceView mSurfaceView;
	/** サーフェスホルダー */
	public static SurfaceHolder mHolder;
	/** プリペアーフラグ */
	public boolean mediaPlayerPrepared = false;
	/** ビデオファイル受け渡しキー */
	public static final String KEY_VIDEO_FILEPATH = "videofilepath";
	/** 結果受け渡しキー */
	public static final String KEY_RESULT = "result";
	/** パスがnull */
	public static final String VALUE_FAILED_PATH_IS_NULL  = "path is null";
	/** 再生失敗 */
	public static final String VALUE_FAILED_VIDEO_UNSUPPORTED  = "video unsupported";
	/** コンプリート */
	public static final String VALUE_COMPLETE = "complete";
	/** スキップ再生 */
	public static final String VALUE_SKIP_MOVIE = "skip movie";
	/** バックボタンを押した */
	public static final String VALUE_FAILED_PUSH_BACKBUTTON = "push backbutton";
	/** アプリ外に遷移 */
	public static boolean ON_PAUSED = false;
	/**
	 * The video's width-to-height ratio, close to 16:9, that onCreate uses to size the black
	 * margins.
	 */
	public static float VIDEO_ASPECT_RATIO = 1.775f;
	/**
	 * Static text set by the prepared, error and completion listeners; it keeps its last value
	 * after the activity finishes.
	 */
	public static String PLAYER_STATUS = "";

	//----------------------------------
	//  ACTIVITY
	//----------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DLog.d(Consts.TAG, "VideoActivity#onCreate() called!!");
		// Cleared on every creation so that the first onResume registers the surface callback.
		mediaPlayerPrepared = false;
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mActivity = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display;
		// API 30 and newer take the display from the activity; older versions use the
		// WindowManager default display.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			display = getDisplay();
		} else {
			display = wm.getDefaultDisplay();
		}
		Point size = new Point();
		DisplayMetrics dm = new DisplayMetrics();
		// Real metrics include the areas under the system bars, so the margins are computed from
		// the full physical screen.
		display.getRealMetrics(dm);
		size.x = dm.widthPixels;
		size.y = dm.heightPixels;


		float disp_w = (float)size.x;
		float disp_h = (float)size.y;
		int margin_x = 0;
		int margin_y = 0;

		// On a wider screen the side margins grow, and on a narrower one the top and bottom
		// margins grow. For 2400x1080 the ratio is 2.22, so margin_x = (int)(2400-1917)/2 = 241.
		// For 1280x1024 the ratio is 1.25, so margin_y = (int)(1024-721.1)/2 = 151.
		if(disp_w / disp_h < VIDEO_ASPECT_RATIO){
			margin_y = (int)(disp_h - (disp_w / VIDEO_ASPECT_RATIO)) / 2;
		}else{
			margin_x = (int)(disp_w - (disp_h * VIDEO_ASPECT_RATIO)) / 2;
		}

		RelativeLayout rootLayout = new RelativeLayout(this);
		mSurfaceView = new SurfaceView(this);
		// The view is given the full screen size, and the margins computed above are set on it.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size.x, size.y);
		// 16:9で余白が出るとき反映
		lp.setMargins(margin_x, margin_y, margin_x, margin_y);
		rootLayout.addView(mSurfaceView, lp);
		setContentView(rootLayout);

		Intent intent = getIntent();
		mVideoPath = intent.getStringExtra(KEY_VIDEO_FILEPATH);

		// Only an empty path finishes the activity here; a missing (null) extra does not stop the
		// activity at this point.
		if(mVideoPath != null){
			if(mVideoPath.equals("")){
				setResult(RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_PATH_IS_NULL);
				finish();
				return;
			}
		}
	}

	@Override
	public void onResume() {
		DLog.d(Consts.TAG, "VideoActivity#onResume() called!!");
		ON_PAUSED = false;
		super.onResume();
		// The flag lets the callback be registered only once per resume. onPause clears it, so
		// each resume after a pause registers it again.
		if (!mediaPlayerPrepared) {
			prepareMediaPlayer();
			mediaPlayerPrepared = true;
		}
	}

	@Override
	public void onPause() {
		DLog.d(Consts.TAG, "VideoActivity#onPause() called!!");
		// onCompletion reads this static flag, so a video that ends while the app is in the
		// background sets no result.
		ON_PAUSED = true;
		super.onPause();
		mediaPlayerPrepared = false;
	}

	@Override
	public void onDestroy() {
		DLog.d(Consts.TAG, "VideoActivity#onDestroy() called!!");
		super.onDestroy();
		if (mSurfaceView != null) {
			mSurfaceView = null;
		}
		// Releases the player if surfaceDestroyed has not already done so; setting it to null
		// keeps the two paths from releasing it twice.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mediaPlayerPrepared = false;
		System.gc();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		DLog.d(Consts.TAG, "VideoActivity#dispatchKeyEvent() called!!");
		// The Back key is handled when it is released, and always consumed. It finishes the
		// activity only when Consts.isMovieSkip() allows skipping.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (Consts.isMovieSkip()) {
				setResult(RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_PUSH_BACKBUTTON);
				finish();
				return true;
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	//----------------------------------
	//  SURFACE
	//----------------------------------

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		DLog.d(Consts.TAG, "VideoActivity#surfaceCreated() called!!");
		mHolder = holder;
		// A new player is created every time the surface is created, replacing the static
		// reference.
		mMediaPlayer = new MediaPlayer();

		try {
			AssetFileDescriptor afd = getAssets().openFd(mVideoPath);
			// Assets sit inside the APK, so the player needs the descriptor's start offset and
			// length, not just the descriptor.
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mMediaPlayer.setDisplay(mHolder);
			// prepare() blocks until the file is ready; a file format the player cannot handle
			// throws into the catch below.
			mMediaPlayer.prepare();

			mMediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					DLog.d(Consts.TAG, "VideoActivity#onPrepared() called!!");
					Consts.setPlayingVideo(true);
					// The static player may already have been released and set to null by
					// surfaceDestroyed or onDestroy before this runs.
					if (mMediaPlayer == null) {
						PLAYER_STATUS = "error:mMediaPlayer is Null";
						finish();
						return;
					}
					mMediaPlayer.start();
				}
			});

			mMediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					DLog.d(Consts.TAG, "VideoActivity#onError() called!!");
					// An error finishes the activity only while Consts.isPlayingVideo() is false;
					// onPrepared sets that flag to true.
					if (!Consts.isPlayingVideo()) {
						PLAYER_STATUS = "error:what:"+ String.valueOf(what) + "extra:" +String.valueOf(extra);
						finish();
					}
					return false;	// 戻り値を!falseにした場合、onCompletionは呼ばれない
				}
			});

			mMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					DLog.d(Consts.TAG, "VideoActivity#onCompletion() called!!");
					// Reports completion with RESULT_OK only when the activity is in the
					// foreground.
					if (!ON_PAUSED) {
						PLAYER_STATUS = "success";
						setResult(RESULT_OK, KEY_RESULT, VALUE_COMPLETE);
						finish();
					}
					return;
				}
			});
		} catch (Exception e) {
			// Any setup failure is recorded, releases the player (stop() would throw on it) and ends
			// the activity with RESULT_CANCELED and the "video unsupported" value.
			Consts.saveException(e);
			mMediaPlayer.release();
			mMediaPlayer = null;
			setResult(RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_VIDEO_UNSUPPORTED);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		DLog.d(Consts.TAG, "VideoActivity#surfaceChanged() called!!");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DLog.d(Consts.TAG, "VideoActivity#surfaceDestroyed() called!!");
		// Stopping and releasing here frees the player as soon as the surface goes away, and
		// onCreate-to-surfaceCreated builds a new one when the surface returns.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	//----------------------------------
	//  SETTER / GETTER
	//----------------------------------

	public void prepareMediaPlayer() {
		DLog.d(Consts.TAG, "VideoActivity#prepareMediaPlayer() called!!");
		// Registering this activity as the holder's callback is what later leads to
		// surfaceCreated, where the player is built.
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
	}

	/**
	 * 再生動画毎のイベント結果設定
	 * @param resultCode 結果コード
	 * @param key 結果のキー
	 * @param value 結果の値
	 */
	private void setResult(int resultCode, String key, String value) {
		DLog.d(Consts.TAG, "VideoActivity#setResult() resultCode:"+ resultCode +" key:"+ key +" value:"+ value);
		// The result Intent carries one extra, under the given key, for the caller to read in
		// onActivityResult.
		Intent intent = new Intent();
		intent.putExtra(key, value);
		setResult(resultCode, intent);
	}
}
