/*
 * Fetches a URL with an HTTP GET in the background and passes the body text to a listener on the
 * main thread. execute starts a coroutine on Dispatchers.Default that runs myTask. myTask sends
 * the request with the WebView default user agent, reads the body line by line and closes the
 * streams. It then switches to Dispatchers.Main to call mOnResponseReceive. A failure leaves the
 * result null, so the listener gets null, not an exception.
 */
package jp.co.obraria.android.utils

import android.content.Context
import android.util.Log
import android.webkit.WebView
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HttpTaskCoroutines(context: Context) {
    companion object{
        const val TAG = "Coroutines"
    }
    private val EOL = "\r\n"
    private val scope = CoroutineScope(Dispatchers.Default)
    private var mContext: Context? = context
    /**
     * The user agent is read once, at construction, by creating a WebView from the given context,
     * so the object must be built where a WebView can be created.
     */
    private var userAgent:String? = WebView(mContext!!).settings.userAgentString
    var mOnResponseReceive : OnResponseReceive? = null

    interface OnResponseReceive {
        fun onResponseReceive(ret:String?)
    }
    fun setOnResponseReceive(onResponseReceive: OnResponseReceive?) {
        mOnResponseReceive = onResponseReceive
    }

    /**
     * Returns at once, and each call starts its own coroutine, so several requests can run
     * together and finish in any order.
     */
    fun execute(cyURL:String) {
        scope.launch {
            Log.d(TAG, "HttpTaskCoroutines launch start")
            myTask(cyURL)
            Log.d(TAG, "HttpTaskCoroutines launch end")
        }
    }

    private suspend fun myTask(vararg str: String) {
        try {
            Log.d(TAG, "HttpTaskCoroutines myTask start")
            var result: String? = null
            // Only the first argument is used, and execute always passes exactly one URL.
            val urlStr = str[0]
            var con: HttpURLConnection? = null
            var reader: BufferedReader? = null
            try {
                //URL作成
                val url = URL(urlStr)
                //接続
                con = url.openConnection() as HttpURLConnection
                //リクエストメソッド
                con.useCaches = false
                con.requestMethod = "GET"
                con.setRequestProperty("User-Agent", userAgent)
                con.connect()
                //データ読み取り
                val sb = StringBuilder()
                reader = BufferedReader(InputStreamReader(con.inputStream))
                var line: String? = reader.readLine()
                while (line != null) {
                    // Every line gets CRLF appended, the last one too: a two-line body a, b
                    // becomes "a\r\nb\r\n", and an empty body gives an empty string.
                    sb.append(String.format("%s%s", line, EOL))
                    line = reader.readLine()
                }
                //結果返却
                result = sb.toString()
            } catch (e: MalformedURLException) {
                Log.d(TAG, "HttpTaskCoroutines MalformedURLException: " + e)
            } catch (e: IOException) {
                Log.d(TAG, "HttpTaskCoroutines IOException: " + e)
            } catch (e: Exception) {
                Log.d(TAG, "HttpTaskCoroutines Exception: " + e)
            } finally {
                // The reader is closed before the connection is disconnected, and a close failure
                // is only logged, so the result stays as it was.
                try {
                    if (reader != null) {
                        reader.close()
                    }
                    if (con != null) {
                        con.disconnect()
                    }
                } catch (e: IOException) {
                    Log.d(TAG, "HttpTaskCoroutines finally IOException: " + e)
                }
                Log.d(TAG, "HttpTaskCoroutines finally end")
            }
            val mResult = result
            // The listener is read here, at delivery time, so it must be set before the request
            // finishes for it to be called.
            withContext(Dispatchers.Main) {
                Log.d(TAG, "HttpTaskCoroutines onPostExecute start")
                if (mOnResponseReceive != null) {
                    mOnResponseReceive?.onResponseReceive(mResult)
                    Log.d(TAG,"HttpTaskCoroutines onPostExecute result= "+mResult.toString())
                }
                Log.d(TAG, "HttpTaskCoroutines onPostExecute end")
            }

        }catch (e:Exception){
            // errors are ignored
        }

        Log.d(TAG, "HttpTaskCoroutines myTask end")
    }
}
