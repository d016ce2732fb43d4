/*
 * Reads the advertising ID and limit-ad-tracking flag on a background coroutine and stores them on
 * the shared Device. On the main thread it then either starts an HttpCoroutines request or reports
 * the Device status code to the handler. The reflection helpers call Play Services methods by
 * name. Device.statusCode is set to 100 when the lookup fails and to 101 when the stored Android
 * ID cannot be decrypted.
 */
package jp.co.obraria.android.ls.round.id

import android.content.Context
import android.content.res.Resources
import android.util.Log

import jp.co.obraria.android.ls.round.Content
import jp.co.obraria.android.ls.round.Device
import jp.co.obraria.android.ls.round.Settings
import jp.co.obraria.android.ls.round.http.HttpCoroutines
import jp.co.obraria.android.ls.round.storage.Reader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdvertisingIdentifyCoroutines constructor(
    context: Context,
    device: Device,
    content: Content,
    handler: LsidHandler
) {
    /**
     * Each execute call launches into this Default-dispatcher scope, so the reflective lookup runs
     * off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    internal val mContext: Context = context
    internal val mDevice: Device = device
    internal val mContent: Content = content
    internal val mHandler: LsidHandler = handler

    fun execute() {
        scope.launch {
            getAdvertisingIdentify()
        }
    }

    suspend fun getAdvertisingIdentify() {
        try {
            withContext(Dispatchers.Main) {
                Log.d(TAG, "onPreExecute()")
            }
            Log.d(TAG, "doInBackground()")
            // These defaults stay in place if the lookup fails: an empty ID with ad tracking
            // limited.
            var adId: String? = ""
            var isLimitAdTrackingEnabled = true
            try {
                // Play Services is reached via reflection so that it stays an optional dependency
                val adInfo = invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", arrayOf(Context::class.java), mContext)
                adId = invokeInstanceMethod(adInfo!!, "getId", arrayOf()) as String?
                isLimitAdTrackingEnabled = (invokeInstanceMethod(adInfo, "isLimitAdTrackingEnabled", arrayOf()) as Boolean?)!!
            } catch (throwable: Throwable) {
                // Any failure, including a missing class or a null result, lands here. In DEBUG
                // the thrown exception is caught by the outer catch, so Device is left unchanged
                // and neither HttpCoroutines nor the handler is called.
                mDevice.statusCode = 100
                if (Settings.DEBUG) throw Resources.NotFoundException("AdvertisingIdClient is not found.")
            }
            mDevice.adId = adId
            mDevice.limitAdTracking = isLimitAdTrackingEnabled


            withContext(Dispatchers.Main) {
                Log.d(TAG, "onPostExecute()")
                // With no stored identifier a request is always made. Otherwise a request is made
                // only when the stored values differ from the current ones.
                if (Reader.getLsIdentifyV2(mContext).isEmpty()) {
                    HttpCoroutines(mContext, mDevice, mContent, mHandler).execute()
                } else {
                    if (isDeviceDifferent(mContext, mDevice)) {
                        HttpCoroutines(mContext, mDevice, mContent, mHandler).execute()
                    } else {
                        // The status may still be 100 from a failed lookup even though no request
                        // is made.
                        if (mHandler != null) mHandler.onEndGenerateIdentify(mDevice.statusCode)
                    }
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Returns true at the first mismatch. For example, a stored flag of false against a current
     * flag of true returns true before the ID is read. A decryption failure also counts as a
     * difference.
     */
    internal fun isDeviceDifferent(context: Context, device: Device): Boolean {
        if (Reader.getLimitAdTracking(context) != device.limitAdTracking) return true
        if (Reader.getAdvertisingIdentify(context) != device.getAdId()) return true

        try {
            val decryptedAndroidId = device.encoder.decrypt(Reader.getAndroidid(context))
            if (decryptedAndroidId != device.androidid) return true
        } catch (e: Exception) {
            if (Settings.DEBUG) e.printStackTrace()
            // This sets the status on mDevice, not on the device parameter.
            mDevice.statusCode = 101
            return true
        }

        return false
    }

    @Throws(Exception::class)
    private fun invokeStaticMethod(className: String, methodName: String, cArgs: Array<Class<*>>, vararg args: Any): Any? {
        val c = Class.forName(className)

        return invokeMethod(c, methodName, null, cArgs, *args)
    }

    @Throws(Exception::class)
    fun invokeInstanceMethod(instance: Any, methodName: String?, cArgs: Array<Class<*>>, vararg args: Any): Any? {
        val c = instance.javaClass

        return invokeMethod(c, methodName!!, instance, cArgs, *args)
    }

    @Throws(Exception::class)
    private fun invokeMethod(classObject: Class<*>, methodName: String, instance: Any?, cArgs: Array<Class<*>>, vararg args: Any): Any? {

        // getMethod finds public methods, including inherited ones, and throws
        // NoSuchMethodException when none matches; the exception goes to the caller.
        val method = classObject.getMethod(methodName, *cArgs) ?: return null

        // A null instance is used for static methods.
        return method.invoke(instance, *args)

    }


    companion object {
        const val TAG = "Coroutines"

        const val HTTP_HEADER_KEY_ADID = "X-ADVERTISING-IDENTIFY"
        const val HTTP_HEADER_KEY_ADID_FLAG = "X-ADVERTISING-IDENTIFY-FLAG"
    }

}
