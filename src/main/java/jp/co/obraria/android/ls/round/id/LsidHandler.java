package jp.co.obraria.android.ls.round.id;

import android.content.Context;

/**
 * Hears the start and the end of an identify generation.
 */
public interface LsidHandler {
	void onStartGenerateIdentify(Context context);

	void onEndGenerateIdentify(int statusCode);
}
