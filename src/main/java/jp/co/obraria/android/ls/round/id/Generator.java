/*
 * Starts identifier generation. It builds a Device snapshot, tells the handler that generation has
 * begun, then passes the device, content and handler to AdvertisingIdentifyCoroutines and runs it.
 * The Device is built before the callback, so a debug-build construction failure prevents
 * onStartGenerateIdentify.
 */
package jp.co.obraria.android.ls.round.id;

import android.content.Context;

import jp.co.obraria.android.ls.round.Content;
import jp.co.obraria.android.ls.round.Device;

/**
 * LsIdentify generator.
 */
public class Generator {

	public static final void generate(Context context, Encoder encoder, Content content
			, LsidHandler handler) {
		Device device = new Device(context, encoder);
		handler.onStartGenerateIdentify(context);
		AdvertisingIdentifyCoroutines coroutines = new AdvertisingIdentifyCoroutines(context
				, device, content, handler);
		coroutines.execute();
	}
}
