/*
 * Runs one background lookup that sends encrypted device identifiers to a REST endpoint and stores
 * the returned identifier on the device. execute launches myTask on a Default-dispatcher scope.
 * myTask builds the URL through makeRestURI, which encrypts the JSON from buildHttpQuery, performs
 * a GET, collects the body in mResponseJSON, then switches to the main thread to parse it with
 * parse. Failures along the way set mDevice.statusCode, and that code is handed to
 * mHandler.onEndGenerateIdentify at the end.
 */
package jp.co.obraria.android.ls.round.http

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern
import jp.co.obraria.android.ls.round.Content
import jp.co.obraria.android.ls.round.Device
import jp.co.obraria.android.ls.round.Settings
import jp.co.obraria.android.ls.round.id.LsIdentify
import jp.co.obraria.android.ls.round.id.LsidHandler
import jp.co.obraria.android.ls.round.storage.Writer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class HttpCoroutines(
    context: Context,
    device: Device,
    content: Content,
    handler: LsidHandler
) {
    companion object {
        const val TAG: String = "Coroutines"
    }

    var mContext: Context
    var mDevice: Device
    private var mContent: Content
    var mHandler: LsidHandler
    /**
     * Collects the response lines back to back without line separators, and is read only after the
     * connection block ends.
     */
    private var mResponseJSON = StringBuffer()
    private val scope = CoroutineScope(Dispatchers.Default)

    fun execute() {
        // コルーチンで非同期処理
        scope.launch {
            Log.d(TAG, "HttpCoroutines launch start")
            myTask()
            Log.d(TAG, "HttpCoroutines launch end")
        }
    }

    // 非同期処理を行うタスク
    suspend fun myTask() {
        Log.d(TAG, "HttpCoroutines myTask start")

        withContext(Dispatchers.Main) {
        }

        try {
            // When the URL cannot be built, makeRestURI has already set statusCode, and myTask
            // returns here without calling the handler.
            val restUrl = makeRestURI(mDevice) ?: return
            var connection: HttpURLConnection? = null
            try {
                val url = URL(restUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 3000
                connection.requestMethod = "GET"
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
                )
                connection.setRequestProperty("X-DEVICE-MODEL", mDevice.model)
                connection.setRequestProperty(
                    "X-DEVICE-VERSION",
                    mDevice.version
                )
                if (Settings.DEBUG) {
                    val basic = "BASIC_AUTH_USER:BASIC_AUTH_PASSWORD"
                    val authHeader = "Basic " + Base64.encodeToString(
                        basic.toByteArray(),
                        Base64.NO_WRAP
                    )
                    connection.setRequestProperty("Authorization", authHeader)
                }
                connection.connect()
                // On any status other than 200 nothing is read, so the buffer stays empty and the
                // JSONObject parse below throws, recording 103.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    var line: String? = null
                    while (reader.readLine().also { line = it } != null) {
                        mResponseJSON.append(line)
                    }
                }
            } catch (e: Exception) {
                // Any connection or read failure records 104, and execution then continues to the
                // parse step with whatever was buffered.
                mDevice.statusCode = 104
            } finally {
                connection?.disconnect()
            }

            val responseData = mResponseJSON.toString()
            // Parsing, storage and the handler callback all run on the main thread.
            withContext(Dispatchers.Main) {
                var uuid: String? = null
                try {
                    val json = JSONObject(responseData)
                    uuid = parse(json)
                } catch (e: JSONException) {
                    if (Settings.DEBUG) {
                        e.printStackTrace()
                    }
                    mDevice.statusCode = 103
                }

                // LSID を端末内に保存
                if (uuid != null) {
                    val identify = LsIdentify(uuid)
                    Writer.writeLsIdentifyV2(mContext, identify)
                    Writer.WriteDeviceId(mContext, mDevice)
                    Writer.writeAdIdInfo(mContext, mDevice.adId, mDevice.limitAdTracking)
                }

                mHandler.onEndGenerateIdentify(mDevice.statusCode)
            }

        } catch (e: Exception) {
        }
        Log.d(TAG, "HttpCoroutines myTask end")
    }


    private fun makeRestURI(device: Device): String? {
        Log.d(TAG, "HttpCoroutines makeRestURI start")
        val param: String
        try {
            param = URLEncoder.encode(
                device.encoder.encrypt(this.buildHttpQuery(
                device
            )), "UTF-8")
        } catch (e: Exception) {
            if (Settings.DEBUG) {
                e.printStackTrace()
                Log.d(TAG, "HttpCoroutines makeRestURI Exception Debug mode")
            }
            mDevice.statusCode = 102
            Log.d(TAG, "HttpCoroutines makeRestURI Exception")
            return null
        }

        // URLEncoder has turned each slash of the encrypted text into %2F, which is then replaced
        // with an underscore so the value fits in a single path segment. For example, ab/c+d=
        // becomes ab%2Fc%2Bd%3D and then ab_c%2Bd%3D.
        val pattern = Pattern.compile("%2F")
        val matcher = pattern.matcher(param)
        val replaced = matcher.replaceAll("_")

        Log.d(TAG, "HttpCoroutines makeRestURI end")

        // The result has the form apiUrl/api/v2/user/find/locale/platform/contentsCode/param.
        return String.format(
            "%s/api/v2/user/find/%s/%s/%s/%s",
            Settings.getApiUrl(),
            mContent.locale,
            mContent.platform,
            mContent.contentsCode,
            replaced
        )
    }

    /**
     * Builds the JSON object with keys p0 to p7, mixing values from the device argument with the
     * ad id fields read from mDevice. A JSONException records 103 and yields null.
     */
    fun buildHttpQuery(device: Device): String? {
        Log.d(TAG, "HttpCoroutines buildHttpQuery start")
        val json = JSONObject()
        try {
            json.put("p0", device.encoder.dummyRandom)
            json.put("p1", device.iccid)
            json.put("p2", device.imsi)
            json.put("p3", device.macaddr)
            json.put("p4", device.androidid)
            json.put("p5", device.gencydid)
            json.put("p6", mDevice.adId)
            json.put("p7", mDevice.limitAdTracking)
        } catch (e: JSONException) {
            mDevice.statusCode = 103
            Log.d(TAG, "HttpCoroutines buildHttpQuery JSONException")
            return null
        }

        Log.d(TAG, "HttpCoroutines buildHttpQuery end")

        return json.toString()
    }

    @Throws(JSONException::class)
    fun parse(json: JSONObject): String {
        val usrJSON = json.getJSONObject("user")
        return usrJSON.getString("uuid")
    }

    init {
        mContext = context
        mDevice = device
        mContent = content
        mHandler = handler
    }
}
