/*
 * Wraps one identify string that never changes. isEmpty is true for null and for NOT_FOUND, while
 * toString returns the raw value, null included.
 */
package jp.co.obraria.android.ls.round.id;

import android.text.TextUtils;

/**
 * LsIdentify model: the stored identify string.
 */
public class LsIdentify {
	public static final String NOT_FOUND = "";

	private final String mValue;

	public LsIdentify(String value) {
		mValue = value;
	}

	public boolean isEmpty() {
		return TextUtils.isEmpty(mValue);
	}

	@Override
	public String toString() {
		return mValue;
	}
}
