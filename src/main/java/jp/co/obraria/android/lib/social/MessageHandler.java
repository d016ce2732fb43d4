package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.Map;

/**
 * MessageSenderに登録され、通知されたメッセージ（MessageSenderの定数）を処理する。
 */
public interface MessageHandler {

    /**
     * @param context 通知元のContext
     * @param what    メッセージID（MessageSender.ON_CREATE など）
     * @param data    付加データ（無い場合はnull）
     */
    void handleMessage(Context context, int what, Map<String, String> data);
}
