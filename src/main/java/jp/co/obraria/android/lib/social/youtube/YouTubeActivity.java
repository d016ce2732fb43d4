/*
 * Plays one YouTube video full screen in landscape, taking the video id and a skip flag from the
 * launching Intent extras "id" and "skipflag". onCreate sets up the window and views and starts
 * player initialisation. onInitializationSuccess keeps the player, forces chromeless full-screen
 * style, registers this activity for full-screen and state callbacks, and loads the video. The
 * activity finishes when it is paused or when the video ends, and onDestroy releases the player.
 * The click listener, lifecycle methods and callbacks share the player field; all of them except
 * onCheckedChanged check it for null.
 */
package jp.co.obraria.android.lib.social.youtube;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;

import jp.co.obraria.android.lib.social.R;

/**
 * YouTube動画を再生するActivity。
 */
public class YouTubeActivity extends YouTubeFailureRecoveryActivity
        implements CompoundButton.OnCheckedChangeListener,
        YouTubePlayer.OnFullscreenListener, YouTubePlayer.PlaybackEventListener,
        YouTubePlayer.PlayerStateChangeListener {
    
    private YouTubePlayer player;
    
    private YouTubePlayerView playerView;
    
    /**
     * Set true in onCreate and forced back to true by onFullscreen, so setFullscreen receives true
     * in the shown code.
     */
    private boolean fullscreen;
    
    private Intent intent;
    
    private String videoId;
    
    private View otherViews;//skinを表示するview
    
    private boolean skipFlag; //スキップボタン表示するか
    
    /**
     * Set by onPaused and cleared by onPlaying and onSeekTo; onResume restarts playback only while
     * it is true.
     */
    private boolean isPause; //youtube再生クローズ→youtube再生で利用
    
    private boolean isEnded;//youtube再生終了時
    
    private View youtubeview;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //ステータスバーを非表示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        //横向きにする
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        //タイトルバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //レイアウト読み込み
        setContentView(R.layout.youtube_view);
        
        //全画面に画面をリサイズする
        fullscreen = true;
        //スキップボタン非表示
        skipFlag = false;
        isPause = false;
        
        // These views come from the youtube_view layout, so they can only be found after
        // setContentView, which itself must follow requestWindowFeature.
        youtubeview = findViewById(R.id.youtubeview);
        //プレイヤー
        playerView = (YouTubePlayerView) findViewById(R.id.player);
        
        //コントローラーskinを表示するview
        otherViews = findViewById(R.id.other_views);
        
        //プレイヤーViewを表示する
        playerView.setVisibility(View.VISIBLE);
        
        //other_viewsを非表示にする
        otherViews.setVisibility(View.GONE);
        
        //プレイヤーが作成する
        playerView.initialize(getString(R.string.DEVELOPER_KEY), this);
        
        //インテントを取得する
        intent = getIntent();
        
        // Without extras, or without "id", videoId stays null and is passed as-is to loadVideo;
        // without "skipflag", taps on the player do nothing.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            //skipflagとidを取得する
            if (extras.containsKey("skipflag")) {
                skipFlag = extras.getBoolean("skipflag");
            }
            if (extras.containsKey("id")) {
                videoId = extras.getString("id");
            }
        }
        //リスナ作成
        playerView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // When skipping is allowed, a tap first releases the player, so onDestroy later
                // finds it null. It then launches an explicit component in another package; if
                // that component is missing, ActivityNotFoundException closes this activity
                // instead.
                if (skipFlag) {
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                    
                    Intent demoIntent = new Intent();
                    demoIntent.setClassName("jp.co.obraria.app.android.demo.youtube",
                            "jp.co.obraria.app.android.demo.youtube.BaseActivity");
                    try {
                        safedk_YouTubeActivity_startActivity_ad6ee14db8a4794eb5bc73944a71a16b(YouTubeActivity.this, demoIntent);
                    } catch (ActivityNotFoundException e) {
                        //デモアプリ以外では閉じる
                        finish();
                    }
                }
            }
        });
    }
    
    @Override
    public void onInitializationSuccess(
            YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Stores the player that every other method here relies on; until this callback runs the
        // field is null.
        this.player = player;
        //全画面に画面をリサイズするか
        player.setFullscreen(fullscreen);
        //全画面コールパック
        player.setOnFullscreenListener(this);
        //コールパック
        player.setPlayerStateChangeListener(this);
        //ChromelessTheme
        player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        //IDのvideoを読み込み
        player.loadVideo(this.videoId);
        
        setControlsEnabled();
    }
    
    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return playerView;
    }
    
    @Override
    public void onFullscreen(boolean isFullscreen) {
        fullscreen = isFullscreen;

        // Leaving full screen is recorded as still being full screen.
        if( fullscreen == false ){
            	fullscreen = true;
        }
        
    	if(player != null) {
    		player.isPlaying();
    	}
    }
    
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Assumes the player is already set. Reads the current control flags, sets the bit with
        // value 4 when checked and clears it when unchecked; the orientation request is SENSOR in
        // both cases.
        int flags = player.getFullscreenControlFlags();
        
        if (isChecked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            flags |= 4;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            flags &= ~4;
        }
        player.setFullscreenControlFlags(flags);
    }
    
    private void doLayout() {
        LinearLayout.LayoutParams playerParams =
                (LinearLayout.LayoutParams) playerView.getLayoutParams();
        // In full screen the player fills its parent and the controls area is hidden.
        if (fullscreen) {
            //全部ON
            playerView.setVisibility(View.VISIBLE);
            //全画面表示なのでlayoutパラメータのwidth/heightも全画面用に設定
            playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // プレイヤーコントローラ領域Viewは非表示
            otherViews.setVisibility(View.GONE);
        } else {
            playerView.setVisibility(View.INVISIBLE);
            // プレイヤーコントローラ領域Viewを表示
            otherViews.setVisibility(View.VISIBLE);
            // プレイヤーコントローラ領域Viewの現在のlayoutパラメータを取得
            ViewGroup.LayoutParams otherViewsParams = otherViews.getLayoutParams();
            
            // orientationが変わった時に最適なレイアウトに変更 ＜ここから
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape, the width of 0 plus weight 1 lets LinearLayout give the player its
                // share of the row by weight. In portrait, the player spans the full width and the
                // controls area gets height 0.
                otherViewsParams.width = 0;
                
                playerParams.width = 0; // プレイヤーの幅を0にする（weightで決める）
                playerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; // プレイヤーの高さをWRAP_CONTENTにする
                otherViewsParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                playerParams.weight = 1;
            } else {
                otherViewsParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                
                playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                playerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                playerParams.weight = 0;
                otherViewsParams.height = 0;
            }
            // orientationが変わった時に最適なレイアウトに変更 ＜ここまで
            
            setControlsEnabled();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Resumes only after a recorded pause and only when not already playing, restoring the
        // full-screen state first.
        if (player != null && isPause && player != null) {
            if (!player.isPlaying()) {
                player.setFullscreen(fullscreen);
                player.play();
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Any pause, such as leaving for another app, finishes the activity instead of keeping it
        // in the background.
        finish();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers both a failed initialisation and a player already released by a
        // skip tap.
        if (player != null) {
            player.release();
            player = null;
        }
    }
    
    //再生クローズ
    public void onPaused() {
        isPause = true;
    }
    
    
    @Override
    public void onBuffering(boolean isBuffering) {
        
    }
    
    @Override
    public void onPlaying() {
        isPause = false;
    }
    
    @Override
    public void onSeekTo(int newPositionMillis) {
        isPause = false;
    }
    
    @Override
    public void onStopped() {
        
    }
    
    @Override
    public void onAdStarted() {
        
    }
    
    @Override
    public void onError(YouTubePlayer.ErrorReason reason) {
        
    }
    
    //再生終了
    public void onVideoEnded() {
        // Reaching the end of the video closes the activity and returns to the previous screen.
        finish();
    }
    
    @Override
    public void onLoaded(String videoId) {
        
    }
    
    @Override
    public void onLoading() {
        
    }
    
    @Override
    public void onVideoStarted() {
        
    }
    
    private void setControlsEnabled() {
    }

    /**
     * Logs the call, then starts the intent from the given activity; a null intent is ignored.
     */
    public void safedk_YouTubeActivity_startActivity_ad6ee14db8a4794eb5bc73944a71a16b(YouTubeActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Ljp/co/obraria/android/lib/social/youtube/YouTubeActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
    
    //dispatchTouchEvent()を以下のようにoverrideします。
    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        //すべてのタッチ情報を解析にかける場合
        DetectTouchUtils.activityOnTouch(this, "com.google.android.youtube.player", event);
        // Each touch is first passed to the touch analytics helper under the YouTube player
        // package name; normal dispatch and its return value are unchanged.
        return super.dispatchTouchEvent(event);
    }
}
