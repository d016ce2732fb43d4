/*
 * Collects device, app, locale, identifier and session details into maps and posts them from a
 * thread pool to tracker endpoints for init, scheme, id and track calls, gated by an opt-out flag.
 * Custom and purchase events are first written as AES-encrypted three-line files in a private
 * directory and then sent. A file is deleted only after the server's reply lists its request id,
 * and any leftovers are batched on the next startTrack. Activity lifecycle callbacks drive
 * sendInit, startTrack and endTrack. The session id and time saved by endTrack go into
 * SharedPreferences and ride on the following scheme request, which clears them on HTTP 200.
 * initializeSharedInstance must run before sharedInstance() or the callbacks are used.
 */
package com.weltenia.track;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.weltenia.track.aes.AES;
import com.weltenia.track.aes.AESUtility;
import com.weltenia.track.http.OutputSource;
import com.weltenia.track.http.ParamHandler;
import com.weltenia.track.http.Request;
import com.weltenia.track.http.Response;
import com.weltenia.track.http.UrlConnectionHttpHandler;
import com.weltenia.track.log.WelteniaDLog;
import com.weltenia.track.model.CustomParamModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WelteniaTracker implements TrackSender {
    /**
     * The ten keys accepted by sendCustomTrack; the check there reads them back by reflection
     * through the names WelteniaTrackingCustom1 to WelteniaTrackingCustom10, so renaming one of
     * these fields breaks that validation.
     */
    public static final String WelteniaTrackingCustom1 = "custom01";
    public static final String WelteniaTrackingCustom2 = "custom02";
    public static final String WelteniaTrackingCustom3 = "custom03";
    public static final String WelteniaTrackingCustom4 = "custom04";
    public static final String WelteniaTrackingCustom5 = "custom05";
    public static final String WelteniaTrackingCustom6 = "custom06";
    public static final String WelteniaTrackingCustom7 = "custom07";
    public static final String WelteniaTrackingCustom8 = "custom08";
    public static final String WelteniaTrackingCustom9 = "custom09";
    public static final String WelteniaTrackingCustom10 = "custom10";
    /**
     * Log tag used by sendTokenToTOKI.
     */
    public static final String TOKI_TAG = "TOKI";
    public static final String REQUEST_TOKI_PARAM_PRATFORM_FB = "Facebook";


    private final static String TAG = "WelteniaTrack";

    /**
     * Returned by getDefaultCategory; mCategory also starts out null, so no category key is sent
     * until setCategory gives a non-empty value.
     */
    private final String DEFAULT_CATEGORY = null;

    private String mCategory = null;

    /**
     * nill marks an unset type; getLauncherType swaps it for DEFAULT_LAUNCHER_TYPE on first read.
     */
    public enum LAUNCHER_TYPE {list, banner, nill};
    private final LAUNCHER_TYPE DEFAULT_LAUNCHER_TYPE = LAUNCHER_TYPE.list;
    private LAUNCHER_TYPE mType = LAUNCHER_TYPE.nill;

    /**
     * Each call builds a new instance and, for an Application context, registers another lifecycle
     * listener, so a second call doubles the callbacks.
     */
    public static WelteniaTracker initializeSharedInstance(Context context, String uuid, String auuid, String duuid)
            throws IllegalArgumentException {
        sharedInstance = new WelteniaTracker(context);
        // auuid and duuid are required; uuid may be null, in which case appendUniqId leaves the
        // uuid key out.
        if(auuid == null || duuid == null) {
            throw new IllegalArgumentException("uuid(s) is null.");
        }
        sharedInstance.setAUUID(auuid);
        sharedInstance.setDUUID(duuid);
        sharedInstance.setUUID(uuid);
        // Lifecycle tracking is automatic only for an Application context; with any other context
        // the app must call sendInit, startTrack and endTrack itself.
        if (context instanceof Application) {
            ((Application)context).registerActivityLifecycleCallbacks(new ActivityLifeCycleListener());
        }
        return sharedInstance;
    }
    /**
     * Returns null until initializeSharedInstance has run.
     */
    public static WelteniaTracker sharedInstance() {
        return sharedInstance;
    }
    private static WelteniaTracker sharedInstance;

    /**
     * Holds the listing from the most recent searchForTrackingData call and is shared by every
     * instance and thread.
     */
    private static String[] trackingDataFileList = null;
    /**
     * Private app directory where pending events are stored, one file per event.
     */
    private final String trackFilePath;

    /**
     * Stores the model and OS release as list-wrapped entries, each a single {value, time} map
     * built by setData.
     */
    public void appendModelInformation(Map<String, Object> map){
        appendListDatatoMap(map, "devicename", Build.MODEL);
        appendListDatatoMap(map, "osversion", Build.VERSION.RELEASE);
    }

    public void appendOSInfomation(Map<String, Object> map) {
        map.put("os", "Android");
    }

    /**
     * Builds timezone as "<id> (<US display name>) offset <raw offset in ms>"; for example, a zone
     * at UTC+9 gives offset 32400000. With the flag set, timezone and language are wrapped as
     * one-element lists of {value, time}; otherwise they are plain strings. Init uses the list
     * form, while scheme, id and token requests use the plain form.
     */
    public void appendLocaleInformationValue(Map<String, Object> map, boolean isTimeZoneLangIsArray){
        StringBuilder timezone = new StringBuilder();
        if(isTimeZoneLangIsArray){
            timezone.append(TimeZone.getDefault().getID()).append(" (").append(TimeZone.getDefault().getDisplayName(Locale.US)).append(") ").append("offset ").append(TimeZone.getDefault().getRawOffset());
            appendListDatatoMap(map, "timezone", timezone.toString());
            appendListDatatoMap(map, "language", Locale.getDefault().toString());
        }else{
            timezone.append(TimeZone.getDefault().getID()).append(" (").append(TimeZone.getDefault().getDisplayName(Locale.US)).append(") ").append("offset ").append(TimeZone.getDefault().getRawOffset());
            map.put("timezone", timezone.toString());
            map.put("language", Locale.getDefault().toString());
        }
    }

    /**
     * Adds the package name and the ids; duuid and auuid are put even when null, while uuid is
     * added only when set.
     */
    public void appendUniqId(Map<String, Object> map){
        map.put("pid", mContext.getApplicationContext().getPackageName());
        map.put("duuid", getDUUID());
        map.put("auuid", getAUUID());
        if(getUUID() != null){
            map.put("uuid", getUUID());
        }
    }

    /**
     * Derives the type value from the launcher type setting; see the two-argument form.
     */
    public void appendLauncherType(Map<String, Object> map){
        appendLauncherType(map, null);
    }

    /**
     * An explicit launcher value is written to type as given. When it is null, the current
     * launcher type maps list to "list" and banner to "banner". For example, createIdParam passes
     * "id", and stored events pass their category, such as "custom". The category key is added
     * only when the category is non-null and non-empty.
     */
    public void appendLauncherType(Map<String, Object> map, String launcher){
        if (getLauncherType() != LAUNCHER_TYPE.nill) {
            if(launcher == null){
                if (this.getLauncherType().equals(LAUNCHER_TYPE.list)){
                    launcher = "list";
                } else if(this.getLauncherType().equals(LAUNCHER_TYPE.banner)) {
                    launcher = "banner";
                }
            }
        }else{
            launcher = "list";
        }

        map.put("type", launcher);
        if (getCategory() != null) {
            if (!getCategory().equals("")) {
                map.put("category", getCategory());
            }
        }
    }

    /**
     * When InstallReferrerReceiver returns a value, it is stored as a {value, time} map under
     * referrer.
     */
    public void appendInstallReferrer(Map<String, Object> map) {
        String referrer =  InstallReferrerReceiver.getAndClearCampaign(mContext);
        if (referrer != null) {
            WelteniaDLog.d("DEBUG", "installReferrer: " + referrer);
            map.put("referrer", setData(referrer));
        }
    }

    public void appendAppInformation(Map<String, Object> map){
        map.put("appversion", appVersion);
        map.put("buildversion", appVersionNumber);
    }

    /**
     * Both the instance's own session and the context's session from the static map can supply an
     * id. Both are written to startsession, and because the current one is put second it wins
     * whenever it exists, leaving the instance session only as a fallback.
     */
    public void appendSessionId(Map<String, Object> map){
        String prevId = null;
        if (this.session != null) {
            prevId = this.session.getId();
        }
        String currentId = null;
        Session currentSession  = getSession(mContext);
        if (currentSession != null) {
            currentId = currentSession.getId();
        }
        if (prevId != null) {
            map.put("startsession", prevId);
        }
        if (currentId != null) {
            map.put("startsession", currentId);
        }
    }

    /**
     * Created and started in the constructor and kept apart from the per-context sessions map;
     * appendSessionId reads it only as a fallback id.
     */
    private Session session = null;
    /**
     * Steps run in this order: start or reuse the session for the app context, send the scheme
     * request that carries it, then after mSendTrackDelayedTime ms (8000 by default) send any
     * stored events as one batch.
     */
    public void startTrack(Context context){
        if (isOptout() == true) {
            return;
        }

        startSession(context);
        sendScheme();

        // The delay is counted on the main looper, but the disk and network work is handed to
        // publishExecutor so it does not run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable(){
            public void run() {
                publishExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The size check runs first: when stored files total at least
                        // mTrackerDataMazSize bytes they are all deleted, and the submit that
                        // follows finds nothing to send.
                        checkTrackingDataSize(trackFilePath);
                        submitStackTrackDatum(trackFilePath, WelteniaTracker.this);
                    }
                });
            }
        }, mSendTrackDelayedTime);
    }
    /**
     * Ends the context's session, saves its id with the current time, then queues an end request
     * that reads that saved pair back.
     */
    public void endTrack(Context context){
        if (isOptout() == true) {
            return;
        }

        String id = endSession(context);
        // commit writes synchronously, so the pair is stored before the task queued by
        // sendEndSessionId reads it through appendInstanceEndSession. If no session exists, the id
        // is null and appendInstanceEndSession adds nothing.
        stackEndSessionData("endsessiondata", id);
        // Passing this routes the end record through this class's sendTrack and its /track
        // endpoint.
        sendEndSessionId(this);
    }

    private String mUUID = null;
    private String getAUUID() {
        return mAUUID;
    }
    public void setAUUID(String aUUID) {
        mAUUID = aUUID;
    }
    private String mAUUID = null;
    private String getUUID() {
        return mUUID;
    }
    public void setUUID(String uuid) {
        mUUID = uuid;
    }
    private String mDUUID = null;
    private String getDUUID() {
        return mDUUID;
    }
    public void setDUUID(String dUUID) {
        mDUUID = dUUID;
    }

    /**
     * While this is true, startTrack, endTrack, sendInit, sendId, sendCustomTrack,
     * sendCustomTrack2 and sendPurchaseTrack return at once without queuing anything.
     */
    public boolean isOptout() {
        return mOptout;
    }
    public void setOptout(boolean optout) {
        mOptout = optout;
    }
    private boolean mOptout = false;

    /**
     * Builds the init map on the calling thread, so referrer and locale are read now, then posts
     * it to /init on the executor; the reply is only logged, and the request is neither stored nor
     * retried.
     */
    public void sendInit(){
        if (isOptout() == true) {
            return;
        }

        WelteniaDLog.d(TAG, "start sendInit()");

        final Map<String, Object> record = createInitParam();

        publishExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OutputSource out = new OutputSource() {
                    @Override
                    public void writeTo(OutputStream stream) throws IOException {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                        // ParamHandler writes the body with mode 5 and the given .der name; the
                        // track and id requests pass the same pair, while scheme passes 4.
                        paramHandler.writeMap(mContext, writer, 5, record, "KkHpaHXowW.der");

                        // Tracing sits inside writeTo, so it runs only when the handler writes the
                        // request body.
                        TrackerLogger.traceRequest("init", 5, record, appPackageName, appTargetSdkVersion);
                    }
                };
                try {
                    // The URL is rebuilt from Consts on each call, so a changed base URL applies
                    // to later requests.
                    Request request = new Request(new URL(Consts.getTrackerBaseUrl() + "/init"), "POST", null, out, null);
                    Response response = new UrlConnectionHttpHandler().execute(request, Consts.getUserAgent());
                    TrackerLogger.traceResponse("init", response, appPackageName, appTargetSdkVersion);
                } catch (MalformedURLException e) {
                    WelteniaDLog.e(TAG, e.toString());
                } catch (IOException e) {
                    WelteniaDLog.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * Validates the keys, then on the executor stores the record as an encrypted custom event and
     * sends just that file; if the send fails, the file stays on disk for the next batch.
     */
    public void sendCustomTrack(final Map<String, Object> record) throws IllegalArgumentException {
        if (isOptout() == true) {
            return;
        }

        try {
            // Maps of 11 or more entries are dropped silently. Every key must equal one of the ten
            // WelteniaTrackingCustom constants, which are looked up by reflection.
            if (record.size() >= 11) {
                return;
            }
            // Each entry's key is compared against all ten constants; a single unmatched key
            // rejects the whole map before anything is stored.
            for (Map.Entry<String, Object> entry : record.entrySet()) {
                Class clazz = this.getClass();
                boolean flag = false;
                for (int i = 1 ; i < 11; i++) {
                    String key = (String) clazz.getDeclaredField("WelteniaTrackingCustom" + i).get(clazz);
                    if (key.equals(entry.getKey())) {
                        flag = true;
                    }
                }
                if (flag == false) {
                    throw new IllegalArgumentException("Please use WelteniaTrackingCustom1~WelteniaTrackingCustom10 key(s).");
                }
            }

            publishExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    // The record is serialized to JSON without HTML escaping, so characters such
                    // as < and = reach the file unchanged.
                    final String uuid = stackTrackData(trackFilePath,  gson.toJson(record), "custom");
                    submitStackTrackData(trackFilePath, WelteniaTracker.this, uuid);
                }
            });
        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        }
    }

    /**
     * Same key check and store-then-send path as sendCustomTrack, but maps of up to 20 entries
     * pass the size check.
     */
    @Deprecated
    public void sendCustomTrack2(final Map<String, Object> record) throws IllegalArgumentException {
        if (this.isOptout() == true) {
            return;
        }

        try {
            if (record.size() >= 21) {
                return;
            }
            for (Map.Entry<String, Object> entry : record.entrySet()) {
                Class clazz = this.getClass();
                boolean flag = false;
                for (int i = 1 ; i < 11; i++) {
                    String key = (String) clazz.getDeclaredField("WelteniaTrackingCustom" + i).get(clazz);
                    if (key.equals(entry.getKey())) {
                        flag = true;
                    }
                }
                if (flag == false) {
                    throw new IllegalArgumentException("Please use WelteniaTrackingCustom1~WelteniaTrackingCustom10 key(s).");
                }
            }

            publishExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    final String uuid = stackTrackData(trackFilePath, gson.toJson(record), "custom");
                    submitStackTrackData(trackFilePath, WelteniaTracker.this,  uuid);
                }
            });
        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        }
    }


    /**
     * There is no key check here: any map is stored under category "In-app Billing", which also
     * becomes its type field when sent.
     */
    public void sendPurchaseTrack(final Map<String, Object> record) {
        if (this.isOptout() == true) {
            return;
        }

        publishExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                final String uuid = stackTrackData(trackFilePath, gson.toJson(record), "In-app Billing");
                submitStackTrackData(trackFilePath, WelteniaTracker.this, uuid);
            }
        });
    }

    /**
     * Sends each TrackerInfo as its own POST to /track, one after another on the calling thread,
     * which is why callers invoke it from the executor. An exception for one entry is logged and
     * the loop moves on to the next.
     */
    @Override
    public void sendTrack(Collection<TrackerInfo> trackerInfos) {
        for (final TrackerInfo info : trackerInfos) {
            OutputSource out = new OutputSource() {
                @Override
                public void writeTo(OutputStream os) throws IOException
                {
                    // The map is fetched when the body is written, not when the source is created.
                    final Map<String, Object> record = info.getTrackData();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    paramHandler.writeMap(mContext, writer, 5, record, "KkHpaHXowW.der");

                    TrackerLogger.traceRequest("track", 5, record, appPackageName, appTargetSdkVersion);
                }
            };
            try {
                Request request = new Request(new URL(Consts.getTrackerBaseUrl() + "/track"), "POST", null, out, null);
                Response response = new UrlConnectionHttpHandler().execute(request, Consts.getUserAgent());
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                // Stored files are removed only when the body has status "ok" and lists their
                // request ids. Any other reply, or an exception, leaves them on disk for the
                // next startTrack batch.
                Map data = gson.fromJson(response.body, Map.class);
                if(data != null && "ok".equals(data.get("status"))){
                    List<String> ids = (List<String>) data.get("requestid");
                    if(ids != null){
                        for(String id : ids) {
                            deleteStackTrackData(trackFilePath, id);
                        }
                    }
                }else{
                    WelteniaDLog.e(TAG, "send custom track data onFailuer:  " + response.body);
                }
                TrackerLogger.traceResponse("track", response, appPackageName, appTargetSdkVersion);
            } catch (MalformedURLException e) {
                WelteniaDLog.e(TAG, e.toString());
            } catch (Exception e) {
                WelteniaDLog.e(TAG, e.toString());
            }
        }
    }

    /**
     * Posts identifiers, session, locale and the model's custom parameters to /id; a null model or
     * an active opt-out sends nothing.
     */
    public void sendId(final CustomParamModel customParamModel){
        if (isOptout() == true) {
            return;
        }

        if (customParamModel == null) {
            return;
        }

        WelteniaDLog.d(TAG, "start sendInit()");

        // type is fixed to "id" here, so the launcher type setting does not affect this request.
        final Map<String, Object> record = createIdParam(customParamModel);

        publishExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OutputSource out = new OutputSource() {
                    @Override
                    public void writeTo(OutputStream stream) throws IOException {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                        paramHandler.writeMap(mContext, writer, 5, record, "KkHpaHXowW.der");

                        TrackerLogger.traceRequest("id", 5, record, appPackageName, appTargetSdkVersion);
                    }
                };

                try {
                    Request request = new Request(new URL(Consts.getTrackerBaseUrl() + "/id"), "POST", null, out, null);
                    Response response = new UrlConnectionHttpHandler().execute(request, Consts.getUserAgent());
                    TrackerLogger.traceResponse("id", response, appPackageName, appTargetSdkVersion);
                } catch (MalformedURLException e) {
                    WelteniaDLog.e(TAG, e.toString());
                } catch (IOException e) {
                    WelteniaDLog.e(TAG, e.toString());
                }
            }
        });
    }

    public String getDefaultCategory(){
        return DEFAULT_CATEGORY;
    }

    public String getCategory(){
        return mCategory;
    }

    public void setCategory(String category){
        mCategory = category;
    }

    public LAUNCHER_TYPE getDefaultLauncherType(){
        return DEFAULT_LAUNCHER_TYPE;
    }

    /**
     * Setting nill makes the next getLauncherType call fall back to the default again.
     */
    public void setLauncherType(LAUNCHER_TYPE type){
        this.mType = type;
    }

    /**
     * Lazily replaces nill with the default, so the value returned is list or banner.
     */
    public LAUNCHER_TYPE getLauncherType(){
        if (mType == LAUNCHER_TYPE.nill) {
            mType = getDefaultLauncherType();
        }
        return mType;
    }


    /**
     * Delay in milliseconds before startTrack sends stored events; applies to later startTrack
     * calls.
     */
    private int mSendTrackDelayedTime = 8000;
    public void setSendTrackDelayedTime(int millis) {
        mSendTrackDelayedTime = millis;
    }

    /**
     * Byte threshold for stored event files; once the total reaches it, checkTrackingDataSize
     * deletes all of them.
     */
    private int mTrackerDataMazSize = 65536;
    public void setTrackerDataMazSize(int size) {
        mTrackerDataMazSize = size;
    }

    /**
     * Reads package data once and keeps it in final fields; if that fails, the empty name and zero
     * codes remain and are sent as they are.
     */
    private WelteniaTracker(Context context){
        // getDir creates the directory if it is missing.
        trackFilePath = context.getDir("tD2uq",Context.MODE_PRIVATE).getAbsolutePath();
        mContext = context.getApplicationContext();

        // A WebView is created only when no user agent is cached yet, so the first tracker must be
        // built on the main thread, as WebView requires.
        setUserAgent(context);

        String versionName = "";
        int versionCode = 0;
        int targetSdkVersion = 0;
        String packageName = "";
        try {
            PackageInfo packageInfo = null;
            // Android 13 added the flags overload; older releases use the int form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }

            versionName = packageInfo.versionName;

            // getLongVersionCode puts versionCodeMajor in the upper 32 bits; the cast keeps the
            // lower 32 bits, which hold the ordinary versionCode.
            versionCode = (int) packageInfo.getLongVersionCode();
            targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            packageName = mContext.getApplicationContext().getPackageName();
        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        }
        if (session == null) {
            session = new Session();
        }
        session.start();

        appVersion = versionName;
        appVersionNumber = versionCode;
        appTargetSdkVersion = targetSdkVersion;
        appPackageName = packageName;

        // If getDefaultPublishExecutor throws, publishExecutor stays null.
        paramHandler = new ParamHandler();
        try {
            publishExecutor = getDefaultPublishExecutor();
        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        }
    }

    /**
     * One worker per available processor, so several posted tasks can run at once; a subclass can
     * supply another Executor.
     */
    protected Executor getDefaultPublishExecutor() throws Exception
    {
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }
    private Context mContext;

    /**
     * The user agent is cached in Consts and shared by every request and instance.
     */
    private static void setUserAgent(Context context) {
        if (Consts.getUserAgent() == null) {
            Consts.setUserAgent(new WebView(context.getApplicationContext()).getSettings().getUserAgentString());
        }
    }
    private final String appVersion;
    private final int appVersionNumber;
    private final int appTargetSdkVersion;
    private final String appPackageName;
    private ParamHandler paramHandler;
    private Executor publishExecutor;

    /**
     * All end-session values live in the single "weltenia_trac_info" preferences file.
     */
    private SharedPreferences getSharedPreference(Context context){
        return getSharedPreference(context, null);
    }

    private SharedPreferences getSharedPreference(Context context, String name){
        return context.getSharedPreferences("weltenia_trac_info", Context.MODE_PRIVATE);
    }

    /**
     * Init payload: type, ids, list-form locale, referrer, device model and OS version, OS name,
     * and app version name and code.
     */
    private Map<String, Object> createInitParam(){
        Map<String, Object> map = new HashMap<String, Object>();
        appendLauncherType(map);
        appendUniqId(map);
        appendLocaleInformationValue(map, true);
        appendInstallReferrer(map);
        appendModelInformation(map);
        appendOSInfomation(map);
        appendAppInformation(map);
        return map;
    }

    /**
     * Posts the session start together with any saved end-session pair; a 200 reply removes that
     * pair so it is not reported twice.
     */
    private void sendScheme(){
        WelteniaDLog.d(TAG, "start sendScheme()");

        final Map<String, Object> record = createSchemeParam();

        publishExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OutputSource out = new OutputSource() {
                    @Override
                    public void writeTo(OutputStream stream) throws IOException {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                        paramHandler.writeMap(mContext, writer, 4, record, "KkHpaHXowW.der");

                        TrackerLogger.traceRequest("scheme", 4, record, appPackageName, appTargetSdkVersion);
                    }
                };
                try {
                    Request request = new Request(new URL(Consts.getTrackerBaseUrl() + "/scheme"), "POST", null, out, null);
                    Response response = new UrlConnectionHttpHandler().execute(request, Consts.getUserAgent());
                    // Only the status code is checked here; the body is not parsed.
                    if (response.statusCode == 200){
                        getSharedPreference(mContext).edit().remove("endsession").remove("endtime").apply();
                    }
                    TrackerLogger.traceResponse("scheme", response, appPackageName, appTargetSdkVersion);
                } catch (Exception e) {
                    WelteniaDLog.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * appendEndSession adds the flat endsession and endtime saved by the previous endTrack, if
     * there is one.
     */
    private Map<String, Object> createSchemeParam(){
        Map<String, Object> map = new HashMap<String, Object>();
        appendLauncherType(map);
        // The session id is read after startSession has stored the session for this context.
        appendSessionId(map);
        appendUniqId(map);
        appendLocaleInformationValue(map, false);
        appendOSInfomation(map);
        appendEndSession(map);
        return map;
    }

    private Map<String, Object> createIdParam(CustomParamModel customParamModel){
        Map<String, Object> map = new HashMap<String, Object>();
        appendLauncherType(map, "id");
        appendSessionId(map);
        appendUniqId(map);
        appendLocaleInformationValue(map, false);
        appendOSInfomation(map);
        if(customParamModel != null){
            appendCustomParam(map, customParamModel);
        }
        return map;
    }

    /**
     * Sessions are keyed by application context, so every activity shares one Session, and start()
     * is called on it for each call.
     */
    private static void startSession(Context context) {
        Session session = getSession(context);

        if (session == null) {
            session = new Session();
            sessions.put(context.getApplicationContext(), session);
        }

        session.start();
        WelteniaDLog.d(TAG, "start session = " + session.getId());
    }

    /**
     * Returns the ended session's id, or null when startSession has never run for this context.
     */
    private static String endSession(Context context) {
        final Session session = getSession(context);
        if (session != null) {
            WelteniaDLog.d(TAG, "end session = " + session.getId());
            String id = session.getId();
            session.finish();
            return id;
        }
        return null;
    }

    /**
     * Builds the end record on the executor, after endTrack has saved the session pair, and sends
     * it through sender.sendTrack as one "end" entry.
     */
    private void sendEndSessionId(final TrackSender sender){
        WelteniaDLog.d(TAG, "sendEndSessionId");
        publishExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<TrackerInfo> trackerInfos = new ArrayList<TrackerInfo>();
                Map<String, Object> map = new HashMap<String, Object>();
                // type is fixed to "end", so the launcher type setting is ignored.
                appendLauncherType(map, "end");
                appendUniqId(map);
                appendOSInfomation(map);
                appendInstanceEndSession(map);
                trackerInfos.add(new TrackerInfo(map, "end"));
                if(trackerInfos.size() > 0) {
                    sender.sendTrack(trackerInfos);
                }
            }
        });
    }

    /**
     * Returns null for a null context or when no session exists yet.
     */
    private static Session getSession(Context context) {
        if (context == null) {
            return null;
        }
        return sessions.get(context.getApplicationContext());
    }

    /**
     * Weak keys let an application context's entry be dropped once nothing else holds that
     * context.
     */
    private static final WeakHashMap<Context, Session> sessions = new WeakHashMap<Context, Session>();

    /**
     * Wraps a value as {value, time}, where time is the current moment formatted in the device
     * locale as yyyy-MM-dd HH:mm:ss.
     */
    private Map<String, Object> setData(String str){
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("value", str);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = Calendar.getInstance().getTime();
        String timeStr = df.format(date);
        map.put("time", timeStr);
        return map;
    }

    /**
     * Stores a one-element list; for example, devicename becomes [{value: model, time: now}].
     */
    private void appendListDatatoMap(Map<String, Object> map, String key_str, String value){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        list.add(setData(value));
        map.put(key_str, list);
    }

    /**
     * Unlike appendEndSession, endtime here becomes a one-element list whose value and time are
     * both the saved time string, and nothing is added unless an endsession id was saved.
     */
    private void appendInstanceEndSession(Map<String, Object> map){
        // The argument does not pick a file, so this reads the same pair that stackEndSessionData
        // wrote.
        Map<String, String> endSessionData = getStackEndSessionData("iesdata");
        if (endSessionData != null && endSessionData.get("endsession") != null) {
            Map<String, Object> map_endsession = new HashMap<String, Object>();
            Map<String, Object> map_endtime = new HashMap<String, Object>();
            map_endtime.put("value", endSessionData.get("endtime"));
            map_endtime.put("time", endSessionData.get("endtime"));
            map_endsession.put("endsession", endSessionData.get("endsession"));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            list.add(map_endtime);
            map_endsession.put("endtime", list);
            map.putAll(map_endsession);
        }
    }

    private void appendEndSession(Map<String, Object> map) {
        Map<String, String> endSessionData = getStackEndSessionData("endsessiondata");
        if(endSessionData != null && endSessionData.get("endsession") != null){
            map.put("endsession", endSessionData.get("endsession"));
            map.put("endtime", endSessionData.get("endtime"));
        }
    }

    /**
     * Rejects a null model with IllegalArgumentException; otherwise puts the model's params under
     * the custom key.
     */
    public void appendCustomParam(Map<String, Object> map, CustomParamModel customParamItem) throws IllegalArgumentException {
        if(map == null){
            map = new HashMap<String, Object>();
        }

        if(customParamItem == null) {
            throw new IllegalArgumentException("Argument is invalid.");
        }

        map.put("custom", customParamItem.getCustomParams());
    }

    /**
     * Overwrites any earlier pair, so only the latest end session is kept until a scheme request
     * succeeds.
     */
    private void stackEndSessionData(String dataKey, String data){
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = Calendar.getInstance().getTime();
            String timeStr = df.format(date);
            getSharedPreference(mContext, dataKey).edit().putString("endsession", data).putString("endtime", timeStr).commit();
        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        }
    }

    /**
     * Always returns a map with both keys; their values are null when nothing is saved, which
     * callers detect through endsession.
     */
    private Map<String, String> getStackEndSessionData(String dataKey){
        Map<String, String> map = new HashMap<String, String>();
        SharedPreferences pref = getSharedPreference(mContext, dataKey);
        String endsession = pref.getString("endsession", null);
        String endtime = pref.getString("endtime", null);
        map.put("endsession", endsession);
        map.put("endtime", endtime);
        return map;
    }

    // Each file holds three lines: encrypted data, request id, encrypted category.
    private String stackTrackData(String filePath, String data, String category) {
        // The id is created before writing and returned from the finally block even if writing
        // fails, in which case a later lookup by this id finds no file.
        final String uuidStr = UUID.randomUUID().toString();

        // Data and category are stored encrypted, while the id line stays plain so
        // deleteStackTrackData can match it without decrypting.
        String enc = encrypt(data);
        String encCategory = encrypt(category);
        try{
            //don't overwrite previous exceptions
            int count = 0;
            File file;
            // Picks the first unused index: with suffixes 0 and 1 already present, the record is
            // written with suffix 2. createNewFile claims the name atomically, so two records
            // written at once never share a file.
            do {
                file = new File(filePath + "/" + mContext.getPackageName() + "_1460003_" + (count++)
                        + ".trlkw");
            } while (!file.createNewFile());

            WelteniaDLog.d(TAG, "Writing unhandled exception to: " + file.getAbsolutePath() + ", data = " + data);

            //write the exception file
            FileOutputStream trace = new FileOutputStream(file);
            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(trace));
            printWriter.print(enc);
            printWriter.print("\n");
            printWriter.print(uuidStr);
            printWriter.print("\n");
            printWriter.print(encCategory);
            printWriter.print("\n");
            printWriter.flush();
            // sync forces the bytes to storage before the file is reported saved, so a crash after
            // this point leaves a complete file.
            trace.getFD().sync();
            printWriter.close();

            WelteniaDLog.d(TAG, "saved stacktrace to file");
        } catch (final Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        } finally {
            return uuidStr;
        }
    }

    /**
     * Sends every stored file in one "multi" request. Its values list holds each decoded record
     * with its requestid and a type taken from its category. Files that cannot be decoded are left
     * out of the list but are not deleted.
     */
    private void submitStackTrackDatum(String filePath, TrackSender sender) {
        WelteniaDLog.d(TAG, "Looking for exceptions in: " + filePath);

        String[] files = searchForTrackingData(filePath);

        if (files == null || (0 >= files.length)) {
            return;
        }

        List<TrackerInfo> trackerInfos = new ArrayList<TrackerInfo>();
        List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>(files.length);
        // The outer record carries ids, OS, session and type "multi", and it is sent even when no
        // file could be decoded, with an empty values list.
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            for (int rev = 0; rev < files.length; rev++) {
                Map<String, Object> map = new HashMap<String, Object>();

                String dataFilePath = filePath + "/" + files[rev];
                BufferedReader reader = new BufferedReader(new FileReader(dataFilePath));

                String data = null;
                String id = null;
                String category = null;
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        WelteniaDLog.d(TAG, "submitStackTrackDatum " + filePath + ": " + line);

                        // Lines are taken in file order: encrypted data, then the plain id, then
                        // the encrypted category, and extra lines are ignored. A null decrypt
                        // leaves data unset, so the following line is tried as data.
                        if(data == null) {
                            data = decrypt(line);
                        }else if (id == null) {
                            id = line;
                        }else if(category == null) {
                            category = decrypt(line);
                        }
                    }
                } finally {
                    reader.close();
                }
                // A file without both data and id is skipped.
                if(data != null && id != null) {
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    Map<String, Object> recordJson = gson.fromJson(data, Map.class);
                    map.putAll(recordJson);
                    map.put("requestid", id);
                    // Each entry's type comes from its stored category, such as "custom" or
                    // "In-app Billing".
                    appendLauncherType(map, category);

                    mapList.add(map);
                }
            }

            appendUniqId(record);
            appendOSInfomation(record);
            appendSessionId(record);
            // values holds one map per decoded file, each keeping its requestid so the reply can
            // name the files to delete.
            record.put("values", mapList);
            appendLauncherType(record, "multi");
            trackerInfos.add(new TrackerInfo(record, "multi"));
            if(trackerInfos.size() > 0) {
                sender.sendTrack(trackerInfos);
            }
        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        }
    }

    /**
     * Sends only the file whose stored id equals id, as a single request carrying ids, OS and
     * session; other pending files wait for the next startTrack batch.
     */
    private void submitStackTrackData(String filePath, TrackSender sender, String id) {
        String[] files = searchForTrackingData(filePath);

        if (files == null || (0 >= files.length)) {
            return;
        }

        List<TrackerInfo> trackerInfos = new ArrayList<TrackerInfo>();
        try {
            for (int rev = 0; rev < files.length; rev++) {
                Map<String, Object> map = new HashMap<String, Object>();

                final String dataFilePath = filePath + "/" + files[rev];
                BufferedReader reader = new BufferedReader(new FileReader(dataFilePath));

                String data = null;
                String storedId = null;
                String category = null;
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        if(data == null) {
                            data = decrypt(line);
                        }else if (storedId == null) {
                            storedId = line;
                        }else if(category == null) {
                            category = decrypt(line);
                        }
                    }
                } finally {
                    reader.close();
                }
                // A null id matches nothing, so nothing is sent.
                if (data != null && storedId != null && id != null && storedId.equals(id)) {
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    Map<String, Object> recordJson = gson.fromJson(data, Map.class);

                    map.putAll(recordJson);
                    map.put("requestid", storedId);
                    appendLauncherType(map, category);
                    appendUniqId(map);
                    appendOSInfomation(map);
                    appendSessionId(map);

                    // The category also becomes the TrackerInfo label.
                    trackerInfos.add(new TrackerInfo(map, category));
                }
            }
            if(trackerInfos.size() > 0) {
                sender.sendTrack(trackerInfos);
            }
        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        }
    }

    /**
     * Reads raw lines without decrypting, because only the plain id on line two is compared, and
     * deletes the first matching file; any error ends the scan silently.
     */
    private void deleteStackTrackData(String filePath, String requestid) {
        String[] files = searchForTrackingData(filePath);

        if (files == null || (0 >= files.length)) {
            return;
        }

        try {
            for (int rev = 0; rev < files.length; rev++) {
                final String dataFilePath = filePath + "/" + files[rev];
                BufferedReader reader = new BufferedReader(new FileReader(dataFilePath));

                String data = null;
                String id = null;
                String category = null;
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        if(data == null) {
                            data = line;
                        }else if (id == null) {
                            id = line;
                        }else if(category == null) {
                            category = line;
                        }
                    }
                } finally {
                    reader.close();
                }
                if(id != null && requestid.equals(id)) {
                    if (deleteFile(dataFilePath)) {
                        WelteniaDLog.d(TAG, "!!!Delete Complete : " + dataFilePath);
                        // Each file gets its own random id, so the scan stops after the first
                        // delete.
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Creates the directory when it is missing; File.list returns null on an I/O error, and
     * callers treat that like an empty directory.
     */
    private static String[] searchForTrackingData(String filePath) {
        File dir = new File(filePath + "/");
        if(!dir.exists()) {
            dir.mkdirs();
        }
        trackingDataFileList = dir.list();
        return trackingDataFileList;
    }

    /**
     * Returns true only when the total reached the limit and every file was deleted; under the
     * limit, or if any delete fails, it returns false. For example, three files of 30000 bytes
     * total 90000, which is at least 65536, so all three are removed.
     */
    private boolean checkTrackingDataSize(String filePath) {
        boolean flag = false;
        String[] files = searchForTrackingData(filePath);

        if (files == null || (0 >= files.length)) {
            return flag;
        }

        try {
            int sumFileSize = 0;
            for (int rev = 0; rev < files.length; rev++) {
                final String dataFilePath = filePath + "/" + files[rev];
                File targetFile = new File(dataFilePath);

                sumFileSize  += targetFile.length();
            }

            // Below the limit nothing is touched and false is returned.
            if (sumFileSize < mTrackerDataMazSize) {
                return flag;
            }

            flag = true;
            for (int rev = 0; rev < files.length; rev++) {
                final String dataFilePath = filePath + "/" + files[rev];

                if (deleteFile(dataFilePath)) {
                    WelteniaDLog.d(TAG, "checkTrackingDataSize [Delete Complete] : " + dataFilePath);
                } else {
                    flag = false;
                }
            }

        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        }

        return flag;
    }

    /**
     * Returns Base64 text of the AES ciphertext of the UTF-8 bytes, or null when any step throws.
     */
    private static String encrypt (String data) {
        String result = null;
        try {
            byte[] enc = AES.encrypt(data.getBytes("utf-8"), "AES_KEY_PLACEHOLDER_32_BYTES_XXX", "AES_IV_PLACEHOLD");
            result = AESUtility.encodeToStringByBase64(enc);
        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * Reverses encrypt: Base64 decode, AES decrypt, then UTF-8 decode; any failure, including a
     * line that is not valid Base64, yields null.
     */
    private static String decrypt (String data) {
        String result = null;
        try {
            byte[] dec = AES.decrypt(AESUtility.decodeToByteByBase64(data), "AES_KEY_PLACEHOLDER_32_BYTES_XXX", "AES_IV_PLACEHOLD");
            result = new String(dec, "utf-8");
        } catch (Exception e) {
            WelteniaDLog.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * Posts the token, ids, flat locale, platform and optional callback URL to a fixed endpoint
     * outside Consts' base URL, using a different .der name from the tracker requests; the
     * response is only logged.
     */
    @Deprecated
    public void sendTokenToTOKI(String token, final String platform, String tokiLinkCodeUrl) {
        final Map<String, Object> record = createTOKIParam(token, platform, tokiLinkCodeUrl);

        publishExecutor.execute(new Runnable() {
            @Override
            public void run()
            {
                OutputSource out = new OutputSource() {
                    @Override
                    public void writeTo(OutputStream os) throws IOException
                    {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                        paramHandler.writeMap(mContext, writer, 5, record, "ahceiP5egh.der");

                        TrackerLogger.traceRequest("TOKI", 5, record, appPackageName, appTargetSdkVersion);
                    }
                };

                try {
                    Request request = new Request(new URL("https://token-api.tracking.example/prod/fb_token/v1/"), "POST", null, out, null);
                    Response response = new UrlConnectionHttpHandler().execute(request, Consts.getUserAgent());

                    WelteniaDLog.d(TOKI_TAG, "Status Code = " + response.statusCode + ", isSuccess Code = " + response.isSuccess() + ", body = " + response.body);

                    TrackerLogger.traceResponse("TOKI", response, appPackageName, appTargetSdkVersion);
                } catch (MalformedURLException e) {
                    WelteniaDLog.e(TOKI_TAG, e.toString());
                } catch (IOException e) {
                    WelteniaDLog.e(TOKI_TAG, e.toString());
                }
            }
        });
    }

    private Map<String, Object> createTOKIParam(String token, String platform, String tokiLinkCodeUrl) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pid", mContext.getApplicationContext().getPackageName());
        map.put("duuid", getDUUID());
        map.put("auuid", getAUUID());
        if(getUUID() != null){
            map.put("uuid", getUUID());
        }
        // Repeats the id fields of appendUniqId inline, then adds timezone and language as plain
        // strings.
        appendLocaleInformationValue(map, false);
        map.put("access_token", token);
        if (tokiLinkCodeUrl != null){
            map.put("callback_url", tokiLinkCodeUrl);
        }
        map.put("os", "Android");
        map.put("platform", platform);

        return map;
    }

    /**
     * Each hook logs the activity name. The created, started and stopped hooks also call the
     * current sharedInstance, which initializeSharedInstance sets before registering this
     * listener.
     */
    public static class ActivityLifeCycleListener implements android.app.Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityCreated");
            // Fires for every activity created, so an init request is posted once per activity
            // rather than once per app start.
            WelteniaTracker.sharedInstance().sendInit();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityStarted");
            // Every activity start starts the shared session again and schedules an upload of
            // stored events.
            WelteniaTracker.sharedInstance().startTrack(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityResumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityPaused");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityStopped");
            // Every activity stop records an end session and sends the end request.
            WelteniaTracker.sharedInstance().endTrack(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivitySaveInstanceState");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityDestroyed");
        }
    }
}
