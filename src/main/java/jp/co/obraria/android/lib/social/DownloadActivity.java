/*
 * Shows a waiting screen while it fetches a version-control JSON file, asks the user to accept the
 * computed download size, then downloads and unzips each newer resource zip into the app's
 * external data directory before opening the main activity. onResume either sends the user to an
 * opening video first or starts the JSON task. That task's accept button starts the zip task, and
 * both tasks report failures through one retry-or-skip dialog. The last finished zip's creation
 * stamp for each category is kept in the "download_setting" preferences, so a retry or a later
 * launch only fetches zips after it. onPause cancels both tasks and releases the music player, and
 * the next onResume starts again from the JSON file.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.download.ResourceDownloadManager;
import jp.co.obraria.android.lib.social.download.ResourceDownloadThread;
import jp.co.obraria.android.lib.social.file.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リソースダウンロードActivity
 */
public class DownloadActivity extends AppCompatActivity {
	/** リソースのダウンロードURL */
	private String mResourceUrl = null;

	/**
	 * Hash passed in the "resource_hash" extra; it is written to the "resource_hash" preferences
	 * only after every zip of a run has been downloaded and unzipped.
	 */
	private String mResourceHashValue = null;

	/** リソースダウンロードしたファイルの解凍先 */
	private String mExternalAppPath;

	/** 全データダウンロード終了フラグ */
	private boolean isFinishDownload = false;

	/** リソースDL中のタイトル画面での音楽 */
	private MediaPlayer mBgmMP = null;

	/** ダウンロードサイズ */
	private long totalSizeToDownloaded = 0;

	/**
	 * Preferences named "app_setting"; here they hold the "played_movie_key" flag that decides
	 * whether onResume still has to show the opening video.
	 */
	private SharedPreferences mAppSettingPrefs;

	/**
	 * Preferences named "download_setting", keyed by the entries of Consts.DOWNLOAD_KEY_ARRAY;
	 * each value is the "zip_created_at" of the last zip finished in that category and marks where
	 * the next run resumes.
	 */
	private SharedPreferences mDownloadreSettingPref;

	/** Jsonダウンロード用AsyncTaskインスタンス */
	private AsyncTask<String, Integer, Boolean> mJsonDownloadTask = null;

	/**
	 * Task that downloads and unzips the selected zips; held so onPause can cancel it.
	 */
	private AsyncTask<String, Integer, Boolean> mZipDownloadTask = null;

	/**
	 * Shows 0 to 100 for the zip in progress, and is reset to 0 when each zip starts.
	 */
	private ProgressBar progressBar;

	/**
	 * Shows "done / total" zip counts while the zip task runs.
	 */
	private TextView downloadCountTextView;

	/**
	 * Set to true when the user declines the resource download in the size dialog; being static,
	 * the value stays after this activity finishes.
	 */
	public static boolean callVoiceOffApiFlag = false;

	// unit
	private static final long DOWNLOAD_DATA_UNIT_SIZE = 1000;
	// kb unit
	private static final long DOWNLOAD_DATA_UNIT_SIZE_KB = DOWNLOAD_DATA_UNIT_SIZE;
	// mb unit
	private static final long DOWNLOAD_DATA_UNIT_SIZE_MB = DOWNLOAD_DATA_UNIT_SIZE_KB * DOWNLOAD_DATA_UNIT_SIZE;
	// gb unit
	private static final long DOWNLOAD_DATA_UNIT_SIZE_GB = DOWNLOAD_DATA_UNIT_SIZE_MB * DOWNLOAD_DATA_UNIT_SIZE;

	/**
	 * Assigned only in cancelVoiceDownload, when the user declines the download.
	 */
	private WebView mWebView;
	/** (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Edge-to-edge drawing is enabled before super.onCreate and the bars are made transparent
		// over a black window background, so the layout itself has to apply the system-bar insets
		// below.
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		Window win = getWindow();
		win.setStatusBarColor(Color.TRANSPARENT);
		win.setNavigationBarColor(Color.TRANSPARENT);
		win.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		View decorView = getWindow().getDecorView();
		// Clearing the light-status-bar flag keeps the status bar icons light against the black
		// background.
		decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		setContentView(R.layout.lib_social_activity_download);
		ViewGroup layout = findViewById(android.R.id.content);
		// Pads the layout's root child by the top and bottom system-bar insets and lifts the
		// caution message by the bottom inset; returning CONSUMED stops the same insets from being
		// applied again further down.
		ViewCompat.setOnApplyWindowInsetsListener(layout.getChildAt(0), (v, windowInsets) -> {
			Insets safeInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, safeInset.top, 0, safeInset.bottom);
			LinearLayout arrowLayout = findViewById(R.id.caution_message);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrowLayout.getLayoutParams();
			params.bottomMargin = safeInset.bottom;
			arrowLayout.setLayoutParams(params);
			return WindowInsetsCompat.CONSUMED;
		});

		final Intent intent = getIntent();
		mResourceUrl = intent.getStringExtra("resourceUrl");
		mResourceHashValue = intent.getStringExtra("resource_hash");
		// The trailing separator lets zip and file names be appended directly to this path later.
		mExternalAppPath = Utilities.appendStrings(
				FileUtil.getExternalStoragePackageDataDir(this, true),
				File.separator);
		mAppSettingPrefs = getSharedPreferences("app_setting", Context.MODE_PRIVATE);
		mDownloadreSettingPref = getSharedPreferences("download_setting", Context.MODE_PRIVATE);
		progressBar = findViewById(R.id.progressBar);
		downloadCountTextView = findViewById(R.id.download_zip_count_text);
		downloadCountTextView.setText("");
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The opening video is shown only when videos are enabled, it has not been marked as
		// played, and the activity was not opened from the recovery button; otherwise the download
		// starts at once.
		boolean isPlayedMovie = mAppSettingPrefs.getBoolean("played_movie_key", false);
		if(Consts.isPlayingVideo() && !isPlayedMovie && !getIntent().getBooleanExtra("isRecoveryButton", false)) {
			// 動画再生呼び出し
			final Intent intent = new Intent(DownloadActivity.this, VideoPlayerActivity.class);
			intent.putExtra("videofilepath", "opening.mp4");
			intent.setAction(Intent.ACTION_VIEW);
			// When the video activity returns, onActivityResult runs before this method is called
			// again, so a finished video sets played_movie_key and the next onResume takes the
			// download branch.
			safedk_DownloadActivity_startActivityForResult_ab0026c9dd140a9a609929d36ed5b29e(this, intent, getResources().getInteger(R.integer.request_id_video_activity));

		} else {

			// Every resume restarts from the version file, since onPause cancels any running task.
			downloadVersionControlFile(this, mResourceUrl);

			playDownloadingSounds();
		}
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling asks the running task to stop; its polling loop then interrupts the
		// downloader thread.
		if (mJsonDownloadTask != null) {
			mJsonDownloadTask.cancel(true);
		}
		if (mZipDownloadTask != null) {
			mZipDownloadTask.cancel(true);
		}
		// Released and cleared so the next onResume can build a fresh player in
		// playDownloadingSounds.
		if (mBgmMP!=null) {
			mBgmMP.stop();
			mBgmMP.release();
			mBgmMP = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 再生できない動画も再生済みとする
		if (getResources().getInteger(R.integer.request_id_video_activity) == requestCode
				&& (RESULT_OK == resultCode || data != null && VideoPlayerActivity.VALUE_FAILED_VIDEO_UNSUPPORTED
						.equals(data.getStringExtra(VideoPlayerActivity.KEY_RESULT)))) {
			// commit writes the flag before this method returns, ahead of the onResume that
			// follows.
			mAppSettingPrefs.edit().putBoolean("played_movie_key", true).commit();

		} else if (isFinishDownload) {
			// Reached for any other result; it opens the main activity only once the zip task has
			// finished, and otherwise does nothing.
			launchMainActivity();
		}
	}

	/**
	 * 表示切替時に処理が行われる
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// パラパラ漫画を設定
		final ImageView imageView = findViewById(R.id.downloading_image);
		// The background is set again on every focus change, and the frame animation is started
		// from the new drawable.
		imageView.setBackgroundResource(R.drawable.lib_social_animation);
		final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
		frameAnimation.start();
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key returns false without reaching the superclass handler, so the base activity
		// does not process it here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 外部ストレージに最新の Zip をダウンロードして展開
	 */
	private void downloadAndUnzipToExternalStorage(final JSONObject versionControlJson) {
		// Selects the zips newer than the last one recorded in preferences for each category in
		// Consts.DOWNLOAD_CATEGORY_ARRAY. It collects their URLs and "category key,created_at"
		// pairs in the same order and sums their sizes into totalSizeToDownloaded before starting
		// the zip task.
		List<String> urls = new ArrayList<String>();
		List<String> downloadKeys = new ArrayList<String>();

		// Reset so the sum covers only this run's selection, also when this method is called again
		// from the retry dialog.
		totalSizeToDownloaded = 0;

		for (int i = 0; i < Consts.DOWNLOAD_CATEGORY_ARRAY.length; ++i) {
			try {
				JSONArray versionControlJsonArray = versionControlJson.getJSONArray(Consts.DOWNLOAD_CATEGORY_ARRAY[i]);
				// An empty category contributes nothing; a category missing from the JSON throws
				// JSONException, which is logged and skips only that category.
				if (versionControlJsonArray.length() == 0) {
					final String msg = "DownloadActivity#downloadAndUnzipToExternalStorage() Can't get version control response";
					DLog.d(Consts.TAG, msg);

					continue;
				}

				// ダウンロード済みのZipより後のものをダウンロード対象とする
				int startIndex = 0;
				final String dlKey = mDownloadreSettingPref.getString(
						Consts.DOWNLOAD_KEY_ARRAY[i], "");
				// Example: with entries stamped A, B, C and B stored, startIndex becomes 2, so
				// only C is fetched; a stored stamp not found in the array leaves startIndex at 0
				// and every entry is fetched.
				if (dlKey.length() != 0) {
					for (int j = 0; j < versionControlJsonArray.length(); ++j) {
						JSONObject object = versionControlJsonArray
								.getJSONObject(j);
						if (dlKey.equals(object.getString("zip_created_at"))) {
							startIndex = j + 1;
							break;
						}
					}
				} else {

					final String msg = "DownloadActivity#downloadAndUnzipToExternalStorage() DownloadKey is empty";
					DLog.d(Consts.TAG, msg);

				}

				for (int j = startIndex; j < versionControlJsonArray.length(); ++j) {
					JSONObject object = versionControlJsonArray.getJSONObject(j);

					urls.add(object.getString("zip_url"));
					// The pair keeps the preference key and the stamp together at the same index
					// as the URL, so onProgressUpdate can record the right stamp once that zip
					// reports 100.
					downloadKeys.add(Utilities.appendStrings(
							Consts.DOWNLOAD_KEY_ARRAY[i], ",", object.getString("zip_created_at")));

					totalSizeToDownloaded += object.getLong("zip_size");
				}
			}
			catch (JSONException e) {
				Consts.saveException(Consts.TAG, "DownloadActivity#downloadAndUnzipToExternalStorage() JSONException", e);

			}
		}

		// Zipファイルダウンロード
		mZipDownloadTask = new AsyncTask<String, Integer, Boolean>() {
			//リソースダウンローダーのスレッドを保持するためのフィールド
			private ResourceDownloadThread mDownloader;

			// Local path of the zip being downloaded; its growing length drives the progress bar.
			private File mTargetFile;

			// Number of URLs passed to execute, used for the final "n / n" text.
			private int maxDownloadCount = 0;

			@Override
			protected void onPreExecute() {
				// 実行前コール
				final String msg = "DownloadActivity#onPreExecute()";
				DLog.d(Consts.TAG, msg);

				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
			}
			@Override
			protected Boolean doInBackground(String... params) {
				// このメソッドはUIスレッドとは異なります。UIの要素を操作してはいけません。
				final String msg = Utilities.appendStrings("DownloadActivity#doInBackground() params = ", params.toString());
				DLog.d(Consts.TAG, msg);

				maxDownloadCount = params.length;
				int currentDownloadCount = 0;

				// Downloads the zips one at a time in list order; the first failure, exception or
				// cancellation ends the whole run with false.
				while(currentDownloadCount < maxDownloadCount) {
					// Resets the bar to 0 and shows how many zips are already done, e.g. "0 / 3"
					// while the first one loads.
					publishProgress(0, currentDownloadCount, maxDownloadCount);

					try {
						final String zipUrl = params[currentDownloadCount];
						if (TextUtils.isEmpty(zipUrl)) {
							final String logMsg = "DownloadActivity#doInBackground() zipUrl is empty.";
							DLog.d(Consts.TAG, logMsg);
							return false;
						}
						final String logMsg = Utilities.appendStrings("DownloadActivity#doInBackground() zipUrl = ", zipUrl);
						DLog.d(Consts.TAG, logMsg);

						// 外部ストレージパスを決定
						String[] urlSplit = zipUrl.split("/");
						// The local file name is the last path segment of the URL, placed directly
						// in mExternalAppPath.
						final String localFileName = urlSplit[urlSplit.length-1];
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append(mExternalAppPath).append(localFileName);
						// ファイルの存在チェック
						this.mTargetFile = new File(stringBuilder.toString());
						// An earlier copy is removed so that the existence check after the
						// download reflects only this attempt.
						if (this.mTargetFile.exists()) {
							this.mTargetFile.delete();
						}

						if (isCancelled()) {
							return false;
						}

						// URLに指定したファイルをダウンロード
						mDownloader = new ResourceDownloadThread(DownloadActivity.this, zipUrl, stringBuilder.toString());
						mDownloader.start();

						// Polls every 100 ms until the downloader thread ends, interrupting it
						// once the task is cancelled.
						while (mDownloader.isAlive()) {
							if (isCancelled()) {
								mDownloader.interrupt();
							}
							// After each wait, the percent is the current file length over the
							// bytes still left in this run; e.g. with 3000 bytes left, 500 bytes
							// written gives 16.
							Thread.sleep(100);
							// 進捗状況
							publishProgress((int)((this.mTargetFile.length()/(float)totalSizeToDownloaded * 100f)), currentDownloadCount, maxDownloadCount);
						}
						if (isCancelled()) {
							return false;
						}

						// A file that was never created means the download did not happen.
						if (!this.mTargetFile.exists()) {
							return false;
						}
						if (isCancelled()) {
							return false;
						}
						if (mDownloader.isError()) {
							final String logMsg2 = "DownloadActivity#doInBackground() download fail.";
							DLog.d(Consts.TAG, logMsg2);

							return false;
						}
						// Unzips into the same directory the zip was saved to.
						Utils.unZip(localFileName, mExternalAppPath);
						// Publishing 100 lets onProgressUpdate store this zip's stamp, so a retry
						// or a later run starts after it.
						publishProgress(100, currentDownloadCount, maxDownloadCount);
						// Removing the finished zip's bytes makes the next zip's percent relative
						// to what remains; e.g. 3000 left and a 1000-byte zip leaves 2000.
						totalSizeToDownloaded -= this.mTargetFile.length();

						// Pauses so the full bar stays visible before the next zip starts.
						Thread.sleep(500);

						currentDownloadCount++;

					} catch (Exception e) {
						Consts.saveException(Consts.TAG, "DownloadActivity#doInBackground() Exception", e);

						return false;
					}
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				//非同期処理の途中経過をUIスレッドで描画します。（呼び出し間隔は適当です）
				final String msg = Utilities.appendStrings("DownloadActivity#onProgressUpdate() values = ", values.toString());
				DLog.d(Consts.TAG, msg);

				// values holds the percent, the done count and the total count, in that order.
				progressBar.setProgress(values[0]);
				downloadCountTextView.setText(Utilities.appendStrings(String.valueOf(values[1]), " / ", String.valueOf(values[2])));

				//ダウンロードが完了しviewが描画されたら、保存
				if(values[0] == 100){
					// values[1] can index downloadKeys because both lists follow the URL order;
					// the stamp is stored under its category key with commit.
					final String downloadKey = downloadKeys.get(values[1]);
					String[] subParam = downloadKey.split(",");
					mDownloadreSettingPref.edit().putString(subParam[0], subParam[1]).commit();
				}
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// このメソッドはUIスレッドと共有のため、UIの要素を操作できます
				final String msg = Utilities.appendStrings("DownloadActivity#onPostExecute() result = ", String.valueOf(result));
				DLog.d(Consts.TAG, msg);

				// On failure, the dialog lets the user skip to the main activity or retry; a retry
				// rebuilds the selection from the same JSON and current preferences, so zips
				// already recorded are skipped.
				if (!result) {
					// Zip ダウンロード失敗時にダイアログ表示
					showDownloadFailedDialog(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// 再ダウンロード
							DownloadActivity.this.downloadAndUnzipToExternalStorage(versionControlJson);
						}
					});

					return;
				}

				// Lets onActivityResult also open the main activity once the download is done.
				isFinishDownload = true;
				// タイトル画面へ
				downloadCountTextView.setText(Utilities.appendStrings(String.valueOf(maxDownloadCount), " / ", String.valueOf(maxDownloadCount)));
				// After the bar is set to 100, the hash is stored under "hash_value_key" in the
				// "resource_hash" preferences, marking these resources as current.
				progressBar.setProgress(100);

				// ダウンロードした正常完了の場合、最新hash値を保存する
				getSharedPreferences("resource_hash", Context.MODE_PRIVATE)
					.edit()
					.putString("hash_value_key", mResourceHashValue)
					.commit();

				// 少し待ってから (このActivityを見えるようにしたい)
				final Handler h = new Handler(Looper.getMainLooper());
				// The activity stays visible for 3000 ms with the full bar before the main
				// activity opens.
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						launchMainActivity();
					}
				}, 3000);
			}
		};
		// URLs are passed in collection order, category by category.
		mZipDownloadTask.execute(urls.toArray(new String[0]));
	}

	/**
	 * タイトル画面へ
	 */
	private void launchMainActivity() {
		// Forwards the isRecoveryButton and LaunchURL extras received by this activity, then
		// finishes this activity.
		Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
		intent.putExtra("isRecoveryButton", getIntent().getBooleanExtra("isRecoveryButton",false));
		intent.putExtra("LaunchURL", getIntent().getStringExtra("LaunchURL"));
		safedk_DownloadActivity_startActivity_0a8697f5eb93d743068739b3a50e1402(this, intent);
		finish();
	}


	// バージョン管理ファイルをダウンロードする
	public void downloadVersionControlFile(final Context context, final String remoteFileUrl) {
		// The version file is saved as version.json in the app's external data directory,
		// replacing any earlier copy.
		final StringBuilder filePath = new StringBuilder();
		filePath.append(FileUtil.getExternalStoragePackageDataDir(context, true));
		filePath.append(File.separator).append("version.json");

		// Downloads the file on a worker thread and, on success, parses it and asks the user to
		// accept the computed size.
		mJsonDownloadTask = new AsyncTask<String, Integer, Boolean>() {
			//リソースダウンローダーのスレッドを保持するためのフィールド
			private ResourceDownloadThread mDownloader;
			private File mTargetFile;

			@Override
			protected void onPreExecute() {
				// 実行前コール
			}
			@Override
			protected Boolean doInBackground(String... params) {
				// このメソッドはUIスレッドとは異なります。UIの要素を操作してはいけません。

				final String msg = Utilities.appendStrings("DownloadActivity#doInBackground() params = ", params.toString());
				DLog.d(Consts.TAG, msg);

				try {
					final String targetUrl = params[0];
					if (TextUtils.isEmpty(targetUrl)) {
						final String logMsg = "DownloadActivity#doInBackground() targetUrl is empty.";
						DLog.d(Consts.TAG, logMsg);
						return false;
					}

					final String logMsg = Utilities.appendStrings("DownloadActivity#doInBackground() targetUrl = ", targetUrl);
					DLog.d(Consts.TAG, logMsg);
					// ファイルの存在チェック
					this.mTargetFile = new File(filePath.toString());
					// Deleting first means a file present after the download can only come from
					// this attempt.
					if (this.mTargetFile.exists()) {
						this.mTargetFile.delete();
					}

					if (isCancelled()) {
						return false;
					}

					// URLに指定したファイルをダウンロード
					mDownloader = new ResourceDownloadThread(context, targetUrl, filePath.toString());
					mDownloader.start();

					// Same 100 ms polling as the zip task, but no progress is reported for this
					// file.
					while (mDownloader.isAlive()) {
						if (isCancelled()) {
							mDownloader.interrupt();
						}
						Thread.sleep(100);
					}
					if (isCancelled()) {
						return false;
					}

					if (!this.mTargetFile.exists()) {
						return false;
					}
					if (isCancelled()) {
						return false;
					}

					Thread.sleep(500);

				} catch (Exception e) {
					Consts.saveException(Consts.TAG, "DownloadActivity#doInBackground() Exception", e);
					return false;
				}
				return true;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				//非同期処理の途中経過をUIスレッドで描画します。（呼び出し間隔は適当です）
				final String msg = Utilities.appendStrings("DownloadActivity#onProgressUpdate() values = ", values.toString());
				DLog.d(Consts.TAG, msg);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// このメソッドはUIスレッドと共有のため、UIの要素を操作できます

				final String msg = Utilities.appendStrings("DownloadActivity#onPostExecute() result = ", result.toString());
				DLog.d(Consts.TAG, msg);

				// Failure, cancellation or an empty URL all lead to the retry-or-skip dialog.
				if (!result) {
					showVersionControlFileFailedDialog(context, remoteFileUrl);
					return;
				}

				try {
					// ファイル内容を取り出し
					FileInputStream fis = new FileInputStream(filePath.toString());
					// The file is read into a buffer sized from available() and parsed as one JSON
					// object; read or parse errors reach the catch below, which shows the failure
					// dialog.
					int length = fis.available();
					byte[] dat = new byte[length];
					fis.read(dat);
					fis.close();
					JSONObject versionControlJson = new JSONObject(new String(dat));

					// ダウンロード容量表記の取得
					totalDownloadSize(versionControlJson);
					// totalDownloadSize has just filled totalSizeToDownloaded with the same
					// selection the zip task will make, so the message shows the bytes still to
					// fetch.
					String message = setResouceDownloadDialogMessage((double) totalSizeToDownloaded);
					// 取得した容量をダイアログに

					new AlertDialog.Builder(DownloadActivity.this)
							.setCancelable(false)
							.setTitle(getString(R.string.agreed_resource_download_dialog_title))
							.setMessage(message)
							.setNegativeButton(
									getString(R.string.agreed_resource_download_dialog_negative_button),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Declining downloads nothing; cancelVoiceDownload
											// reports it to the server and then opens the main
											// activity.
											callVoiceOffApiFlag = true;
											cancelVoiceDownload();
										}
									})
							.setPositiveButton(
									getString(R.string.agreed_resource_download_dialog_positive_button),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Accepting starts the zip download with the JSON
											// already parsed here.
											DownloadActivity.this.downloadAndUnzipToExternalStorage(versionControlJson);
										}
									})
							.show();
				} catch (Exception e) {
					Consts.saveException(Consts.TAG, "DownloadActivity#onPostExecute() Exception", e);
					showVersionControlFileFailedDialog(context, remoteFileUrl);
				}
			}
		};

		mJsonDownloadTask.execute(remoteFileUrl);
	}

	// バージョン管理ファイル取得失敗時にダイアログ表示
	private void showVersionControlFileFailedDialog(final Context context, final String remoteFileUrl) {
		// Retry downloads the version file again with the same context and URL.
		showDownloadFailedDialog(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// 再ダウンロード
				downloadVersionControlFile(context, remoteFileUrl);
			}
		});
	}

	// ダウンロード失敗ダイアログ: ゲームへ進むか、retry でやり直す
	private void showDownloadFailedDialog(DialogInterface.OnClickListener retry) {
		// The dialog cannot be dismissed, so the user must pick one button: positive skips to the
		// main activity, and negative runs the caller's retry listener.
		new AlertDialog.Builder(DownloadActivity.this)
				.setCancelable(false)
				.setTitle(getString(R.string.failed_resource_download_dialog_title))
				.setMessage(getString(R.string.failed_resource_download_dialog_message))
				.setPositiveButton(
						getString(R.string.failed_resource_download_dialog_positive_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								launchMainActivity();
							}
						})
				.setNegativeButton(getString(R.string.failed_resource_download_dialog_negative_button), retry)
				.show();
	}

	private boolean isResourceDownload() {
		return ResourceDownloadManager.getInstance()
				.isResourceDownload(getApplicationContext());
	}

	// ダウンロード容量の取得
	private void totalDownloadSize(final JSONObject jsonObject) {
		// Repeats the selection used by downloadAndUnzipToExternalStorage: for each category, only
		// entries after the stored stamp are counted, or all of them when none matches.
		long totalSize = 0;
		List<String> urls = new ArrayList<String>();
		List<String> downloadKeys = new ArrayList<String>();

		for (int i = 0; i < Consts.DOWNLOAD_CATEGORY_ARRAY.length; ++i) {
			try {
				JSONArray versionControlJsonArray = jsonObject.getJSONArray(Consts.DOWNLOAD_CATEGORY_ARRAY[i]);
				if (versionControlJsonArray.length() == 0) {
					final String msg = "DownloadActivity#totalDownloadSize() Can't get version control response";
					DLog.d(Consts.TAG, msg);

					continue;
				}

				// ダウンロード済みのZipより後のものを集計対象とする
				int startIndex = 0;
				final String dlKey = mDownloadreSettingPref.getString(
						Consts.DOWNLOAD_KEY_ARRAY[i], "");
				if (dlKey.length() != 0) {
					for (int j = 0; j < versionControlJsonArray.length(); ++j) {
						JSONObject object = versionControlJsonArray
								.getJSONObject(j);
						if (dlKey.equals(object.getString("zip_created_at"))) {
							startIndex = j + 1;
							break;
						}
					}
				} else {

					final String msg = "DownloadActivity#totalDownloadSize() DownloadKey is empty";
					DLog.d(Consts.TAG, msg);

				}
				for (int j = startIndex; j < versionControlJsonArray.length(); ++j) {
					JSONObject object = versionControlJsonArray.getJSONObject(j);

					urls.add(object.getString("zip_url"));
					downloadKeys.add(Utilities.appendStrings(
							Consts.DOWNLOAD_KEY_ARRAY[i], ",", object.getString("zip_created_at")));

					totalSize += object.getLong("zip_size");
				}
			}
			catch (JSONException e) {
				Consts.saveException(Consts.TAG, "DownloadActivity#downloadAndUnzipToExternalStorage() JSONException", e);

			}
		}

		// Written once at the end, so a category that throws part-way still keeps the sizes added
		// before the exception.
		totalSizeToDownloaded = totalSize;
	}

	private String setResouceDownloadDialogMessage(final double size) {

		final double expectedSize;
		final int type;

		// Units are powers of 1000 (KB 1000, MB 1,000,000, GB 1,000,000,000 bytes), and the
		// largest unit not above the size is chosen.
		if (size >= DOWNLOAD_DATA_UNIT_SIZE_GB) {
			expectedSize = size / (double) DOWNLOAD_DATA_UNIT_SIZE_GB;
			type = 3;

		} else if (size >= DOWNLOAD_DATA_UNIT_SIZE_MB) {
			expectedSize = size / (double) DOWNLOAD_DATA_UNIT_SIZE_MB;
			type = 2;

		} else if (size >= DOWNLOAD_DATA_UNIT_SIZE_KB) {
			expectedSize = size / (double) DOWNLOAD_DATA_UNIT_SIZE_KB;
			type = 1;

		} else {
			expectedSize = size;
			type = 0;

		}

		final double parsedFloat;

		// Above bytes, the value is truncated, not rounded, to one decimal; e.g. 2,345,678 bytes
		// gives 2.345678 MB, 23.45678 floors to 23, so "2.3" MB, while 999 bytes stays "999" B.
		if(type > 0){
			final double kFormat = expectedSize * 10 ;
			final double flooredDouble =  Math.floor(kFormat);
			parsedFloat = flooredDouble / 10;
		} else {
			parsedFloat = expectedSize;
		}
		String sizeString = type > 0 ? String.format("%.1f", parsedFloat) : String.format("%.0f", parsedFloat);

		// type indexes the unit names from 0 to 3, matching the branches above.
		final String typeString = new String[]{"B", "KB", "MB", "GB"}[type];
		String message = getString(R.string.agreed_resource_download_dialog_message);

		// The resource string takes the number as its first format argument and the unit as its
		// second.
		return String.format(message, sizeString, typeString);
	}

	private void playDownloadingSounds() {

		// Music plays only when "sound_setting_key" is true, which is the default, and a sound
		// file name is configured.
		final SharedPreferences preferences = getSharedPreferences("app_setting", Context.MODE_PRIVATE);
		final boolean isPlaying = preferences.getBoolean(
				"sound_setting_key", true);
		if (isPlaying) {

			final String soundFileName = Consts.getDownloadingSoundFileName();
			if (!TextUtils.isEmpty(soundFileName)) {
				try {
					// Loaded from the title_sound folder of the assets.
					final AssetFileDescriptor fileDescriptor = getAssets()
							.openFd("title_sound/" + soundFileName);

					mBgmMP = new MediaPlayer();

					mBgmMP.setDataSource(
							fileDescriptor.getFileDescriptor(),
							fileDescriptor.getStartOffset(),
							fileDescriptor.getLength());
					// The descriptor is closed once setDataSource has taken its offset and length.
					fileDescriptor.close();

					mBgmMP.prepare();
					// Loops until onPause stops and releases the player.
					mBgmMP.setLooping(true);
					mBgmMP.start();

				} catch (Exception e) {
					// Any failure just leaves the screen silent.
					Consts.saveException(Consts.TAG, "DownloadActivity#playDownloadingSounds() Exception", e);

				}
			}
		}
	}
	public void cancelVoiceDownload(){
		//disable音声にpostし、完了後にタイトル画面へ

		mWebView = findViewById(R.id.webview);
		// JavaScript is enabled on the layout's web view before the request is sent.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Posts the JSON built by JsonUtils.createDisableVoiceJson to Consts.API_GET_URL; success
		// and failure both open the main activity, so the user proceeds either way.
		JSONObject json = JsonUtils.createDisableVoiceJson(this);
		JsonUtils.postJson(this, Consts.API_GET_URL, json, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				DLog.d(Consts.TAG, "DownloadActivity#cancelVoiceDownload() in onSuccess() disablevoice post is successful");
				launchMainActivity();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DLog.d(Consts.TAG, "DownloadActivity#cancelVoiceDownload() in onFailure() disablevoice post is failure");
				launchMainActivity();
			}
		});
	}

	/**
	 * Logs a fixed trace line through Logger, then starts the activity for a result unless the
	 * intent is null.
	 */
	public static void safedk_DownloadActivity_startActivityForResult_ab0026c9dd140a9a609929d36ed5b29e(DownloadActivity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Ljp/co/obraria/android/lib/social/DownloadActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Same as above for startActivity: logs, then starts the activity unless the intent is null.
	 */
	public static void safedk_DownloadActivity_startActivity_0a8697f5eb93d743068739b3a50e1402(DownloadActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Ljp/co/obraria/android/lib/social/DownloadActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}
}
