/*
 * Drives the page-facing sound bridge of MainActivity's WebView the way a page would. Before each
 * test, a media info provider lets every MediaPlayer prepare, a create listener records each
 * player in creation order, five small sound files are written to the package data dir, and the
 * screen is opened. Each test then calls JSBridge (or JSBridgeCrypt) methods and checks player
 * states, volumes, SoundPool playbacks, saved preferences or the javascript: URL the bridge last
 * loaded. The Consts sound modes are captured when the test instance is built and put back after
 * each test, so a mode one test switches cannot leak into the next.
 */
package jp.co.obraria.android.lib.social.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's sound API: JSBridge ("android") and JSBridgeCrypt ("androidCrypt") on the game screen's WebView,
 * called as the page calls them, with the sound files and sound.json/voice.json in the package data dir.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundBridgeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the create listener, oldest first; last() reads the newest entry, and a size
     * taken before some calls shows whether those calls built any player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Read when JUnit builds the instance for one test method, so this holds the value from before
     * that test changed anything; restoreModes writes it back.
     */
    private final boolean playSound = Consts.isPlaySound();
    private final boolean playedMenuSound = Consts.isPlayedMenuSound();
    /**
     * Replaced by each open(); the previous screen is destroyed first.
     */
    private ActivityController<MainActivity> screen;
    private WebView webView;
    private JSBridge android;
    private File dir;

    @Before
    public void openGameScreen() throws Exception {
        // MediaInfo(1000, 0) gives any data source a 1000 ms duration and no preparation delay, so
        // every file the bridge opens can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The bridge looks files up here; fileChecks asserts getFilePath returns paths under this
        // dir.
        dir = new File(FileUtil.getExternalStoragePackageDataDir(app, true));
        for (String name : new String[]{"bgm1.ogg", "bgm2.ogg", "se1.ogg", "voice1.ogg", "enc1.ogg"}) {
            // The contents matter: fileChecks hashes the exact text "sound bgm1.ogg", and enc1.ogg
            // holds plain text, which is why decoding it fails.
            write(name, "sound " + name);
        }
        open();
    }

    @After
    public void restoreModes() {
        // Only the encrypted-sound test turns crypt mode on, so it is reset to false rather than
        // to a captured value.
        Consts.setPlaySoundCryptMode(false);
        Consts.setPlaySoundMode(playSound);
        Consts.setPlayedMenuSoundMode(playedMenuSound);
    }

    private void open() {
        if (screen != null) {
            // Ends the old screen's lifecycle so its players and bridge stop before the new screen
            // is built.
            screen.pause().stop().destroy();
        }
        // setup() runs create, start and resume, so the new screen and its bridge read the current
        // Consts modes and saved settings.
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        webView = screen.get().findViewById(R.id.lib_social_webview);
        // The WebView shadow returns the object registered under the page's name "android".
        android = (JSBridge) shadowOf(webView).getJavascriptInterface("android");
    }

    private void write(String name, String text) throws Exception {
        // FileOutputStream truncates, so writing a name again replaces the earlier contents.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** sound.json: id 1 the looping BGM, id 2 the SE se1.ogg; voice.json: id 10 the voice. */
    private void writeSoundIds(String bgm, String voice) throws Exception {
        // loop_count -1 marks the BGM as looping and 0 plays the SE once;
        // soundIdsPlayAndStopTheirOwnPlayers checks both.
        write("sound.json", "[{'sound_id':'1','sound_type':'bgm','file_name':'" + bgm + "','loop_count':'-1','volume':'1',"
                + "'hash':'','start':'','end':''},{'sound_id':'2','sound_type':'se','file_name':'se1.ogg','loop_count':'0',"
                + "'volume':'1','hash':'','start':'','end':''}]");
        write("voice.json", "[{'voice_id':'10','voice_type':'','voice_name':'','voice_cd':'','file_name':'" + voice + "',"
                + "'volume':'1','play_type':'','page':'','condition':'','story_ticket_cd':'','chara_cd':'','hash':'',"
                + "'start':'','end':''}]");
    }

    /** Runs the main looper (player preparation, fades) and returns the player created last. */
    private MediaPlayer last() {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if no player has been created yet.
        return players.get(players.size() - 1);
    }

    private String page() {
        // The bridge reports results and errors by loading javascript: URLs, so the last loaded
        // URL is what the page would have received.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The SE player the page's calls built (JSBridge keeps it private). */
    private ShadowSoundPool soundPool() {
        // Reads the private field by name; renaming mSoundPool in JSBridge breaks this helper.
        return shadowOf((SoundPool) ReflectionHelpers.getField(android, "mSoundPool"));
    }

    @Test
    public void bgmFadesInSwitchesFollowsTheScreenAndStops() {
        android.playSoundFile("bgm1.ogg", "loop");
        MediaPlayer first = last();
        assertTrue(first.isPlaying());
        // Checked only after last() has run the looper, by which point the fade-in is expected to
        // be past half volume.
        assertTrue(shadowOf(first).getLeftVolume() > 0.5f);
        assertTrue(first.isLooping());

        android.playSoundFile("bgm2.ogg", "");
        MediaPlayer second = last();
        // Starting a second BGM releases the first player (END), so only one BGM plays at a time.
        assertEquals(State.END, shadowOf(first).getState());
        assertTrue(second.isPlaying());
        assertFalse(second.isLooping());

        // The page passes volumes as strings; "0.5" becomes a left volume of 0.5.
        android.setGlobalBGMVolume("0.5");
        assertEquals(0.5f, shadowOf(second).getLeftVolume(), 0.001f);

        screen.pause();
        assertEquals(State.PAUSED, shadowOf(second).getState());
        screen.resume();
        assertTrue(second.isPlaying());

        android.stopSoundFile("bgm2.ogg");
        // The stop only takes effect once posted main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.STOPPED, shadowOf(second).getState());
        android.releaseSoundFiles();
        assertEquals(State.END, shadowOf(second).getState());
    }

    @Test
    public void initErrorCodes() {
        android.playSoundFile("none.ogg", "");
        assertEquals("javascript:initError({'code':'1','message':'FileIsNotFound','filename':'none.ogg'})", page());

        android.playSoundFile("bgm1.ogg", "");
        // Prepares and starts the first BGM so that the pause below happens while something is
        // playing.
        last();
        screen.pause();
        android.playSoundFile("bgm2.ogg", "");
        // A play request while the screen is paused is refused with code 2 and builds no player.
        assertEquals("javascript:initError({'code':'2','message':'Now Pauseing'})", page());
        screen.resume();

        android.soundSetting("OFF");
        android.playSoundFile("bgm2.ogg", "");
        assertEquals("javascript:initError({'code':'3','message':'Sound is set to OFF'})", page());
    }

    @Test
    public void sePlaysFromItsSoundPool() {
        android.initSESoundFiles(new String[]{"se1.ogg"});
        assertEquals("javascript:initSESuccess()", page());
        android.playSESoundFile("se1.ogg", "loop");
        // ShadowSoundPool records playbacks per loaded file path; "loop" maps to a SoundPool loop
        // count of -1.
        List<ShadowSoundPool.Playback> played = soundPool().getPathPlaybacks(new File(dir, "se1.ogg").getPath());
        assertEquals(1, played.size());
        assertEquals(-1, played.get(0).loop);
        // These calls are only exercised; the assertion after release shows that playing needs a
        // new init.
        android.pauseSESoundFile("se1.ogg");
        android.resumeSESoundFile("se1.ogg");
        android.setSESoundLoop("se1.ogg", "");
        android.stopSESoundFile("se1.ogg");
        android.releaseSESoundFiles();
        android.playSESoundFile("se1.ogg", "");
        assertEquals("javascript:initSEError({'code':'3','message':'SESound','status':'SESoundNeedInit'})", page());
    }

    @Test
    public void initSEErrorCodes() {
        // An empty list reports code 1, while null reports code 2.
        android.initSESoundFiles(new String[0]);
        assertEquals("javascript:initSEError({'code':'1','message':'SESound','status':'filesNoFound'})", page());
        android.initSESoundFiles(null);
        assertEquals("javascript:initSEError({'code':'2','message':'SESound','status':'initfilepathNoFound'})", page());
    }

    @Test
    public void voicePlaysBesideTheBgmAndAgainAfterTheScreenWasPaused() {
        android.playSoundFile("bgm1.ogg", "loop");
        MediaPlayer bgm = last();
        android.playVoiceSoundFile("voice1.ogg", "");
        MediaPlayer voice = last();
        assertTrue(voice.isPlaying());
        // The voice gets its own player at full volume, and the looping BGM keeps playing beside
        // it.
        assertEquals(1.0f, shadowOf(voice).getLeftVolume(), 0.001f);
        assertTrue(bgm.isPlaying());

        screen.pause();
        assertEquals(State.PAUSED, shadowOf(voice).getState());
        screen.resume();
        android.playVoiceSoundFile("voice1.ogg", "");
        assertTrue(last().isPlaying());
        // Replaying the voice after pause and resume builds a new player and releases the paused
        // one.
        assertEquals(State.END, shadowOf(voice).getState());
    }

    @Test
    public void settingsAreKeptInAppSettingAndReadBackByTheNextScreen() {
        android.soundSetting("OFF");
        android.voiceSetting("OFF");
        android.playVoiceSetting("tutorial");
        SharedPreferences prefs = app.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("sound_setting_key", true));
        assertFalse(prefs.getBoolean("voice_setting_key", true));
        assertEquals("tutorial", prefs.getString("play_voice_setting_key", null));
        android.playVoiceSetting("story");
        // "story" is not stored as given; the saved value becomes "server".
        assertEquals("server", prefs.getString("play_voice_setting_key", null));

        // A fresh screen reads the saved OFF settings, so neither play call may build a player.
        open();
        int created = players.size();
        android.playSoundFile("bgm1.ogg", "");
        android.playVoiceSoundFile("voice1.ogg", "");
        // Runs posted work before counting, so a player built asynchronously would still be
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(created, players.size());

        android.soundSetting("ON");
        android.voiceSetting("ON");
        android.playVoiceSoundFile("voice1.ogg", "");
        assertTrue(last().isPlaying());
    }

    @Test
    public void fileChecks() throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("sound bgm1.ogg".getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, ...) treats the digest as positive, and %040x pads it to 40 lowercase hex
        // digits; existsSoundFile returns 1 when the hash matches, -1 when it does not, and 0 when
        // the file is missing.
        String hash = String.format("%040x", new BigInteger(1, sha1));
        assertEquals(1, android.existsSoundFile("bgm1.ogg", hash));
        assertEquals(-1, android.existsSoundFile("bgm1.ogg", "0"));
        assertEquals(0, android.existsSoundFile("none.ogg", hash));
        assertEquals(new File(dir, "bgm1.ogg").getPath(), android.getFilePath("bgm1.ogg"));
    }

    @Test
    public void soundIdsPlayAndStopTheirOwnPlayers() throws Exception {
        writeSoundIds("bgm1.ogg", "voice1.ogg");
        // Id 1 resolves to bgm1.ogg through sound.json, and its loop_count -1 makes the player
        // loop.
        android.startBGMFromSoundId("1");
        MediaPlayer bgm = last();
        assertTrue(bgm.isPlaying());
        assertTrue(bgm.isLooping());

        android.initSEFromSoundId("2");
        assertEquals("javascript:initSESuccess()", page());
        android.startSEFromSoundId("2");
        assertEquals(0, soundPool().getPathPlaybacks(new File(dir, "se1.ogg").getPath()).get(0).loop);

        android.startVoiceFromSoundId("10");
        MediaPlayer voice = last();
        assertTrue(voice.isPlaying());
        android.stopVoiceFromSoundId("10");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(voice.isPlaying());
        // Stopping voice id 10 leaves the BGM player playing.
        assertTrue(bgm.isPlaying());

        android.stopBGMFromSoundId("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bgm.isPlaying());
    }

    @Test
    public void encryptedSoundsFailToDecodeAndThePageIsTold() throws Exception {
        android.decryptEncryptedBGMSoundFiles(new String[]{"enc1.ogg"});
        // enc1.ogg cannot be decoded (code 2), and a later encrypted start on it reports code 12.
        assertEquals("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'enc1.ogg'})", page());
        android.startEncryptedBGMSound("enc1.ogg", "loop");
        assertEquals("javascript:initError({'code':'12','message':'InvalidPrameter'})", page());
        writeSoundIds("enc1.ogg", "enc1.ogg");
        android.playSoundFile("bgm1.ogg", "");
        MediaPlayer bgm = last();
        android.startEncryptedVoiceFromSoundId("10");
        assertEquals("javascript:initError({'code':'12','message':'InvalidPrameter'})", page());
        // The failed encrypted voice start leaves the running BGM at full volume.
        assertEquals(1.0f, shadowOf(bgm).getLeftVolume(), 0.001f);
        // Clears the last URL, because the next expected error is identical to the previous one
        // and could otherwise pass without being reported again.
        webView.loadUrl("about:blank");
        android.startEncryptedBGMFromSoundId("1");
        assertEquals("javascript:initError({'code':'12','message':'InvalidPrameter'})", page());
        android.decryptEncryptedBGMSoundFiles(new String[]{"none.ogg"});
        assertEquals("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'none.ogg'})", page());
        android.decryptEncryptedBGMSoundFiles(null);
        // A null list reports code 10, unlike initSESoundFiles, which reports code 2 for null.
        assertEquals("javascript:initError({'code':'10','message':'PrameterIsEmpty'})", page());
        // With crypt mode off, the screen registers no "androidCrypt" interface.
        assertNull(shadowOf(webView).getJavascriptInterface("androidCrypt"));

        Consts.setPlaySoundCryptMode(true);
        // Crypt mode is read when the screen is built, so the screen must be reopened to register
        // JSBridgeCrypt.
        open();
        JSBridgeCrypt crypt = (JSBridgeCrypt) shadowOf(webView).getJavascriptInterface("androidCrypt");
        crypt.initSoundFiles(new String[]{"enc1.ogg"});
        assertEquals("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'enc1.ogg'})", page());
        crypt.initSoundFiles(new String[]{"none.ogg"});
        assertEquals("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'none.ogg'})", page());
    }
}
