/*
 * Reports whether the app currently holds a given runtime permission.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 実行時パーミッションの確認。
 */
public class RuntimePermissionChecker {

    /**
     * 指定したパーミッションが許可されているかを取得。
     *
     * @param context    Context（Activity）
     * @param permission パーミッション名
     * @return true:許可済み、false:未許可
     */
    public static boolean hasSelfPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
