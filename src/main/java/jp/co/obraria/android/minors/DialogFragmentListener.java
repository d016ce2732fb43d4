/*
 * Callback for dialog events: onEvent receives one of the six event codes below, the caller's
 * request code, and the CustomDialogFragment that raised the event.
 */
package jp.co.obraria.android.minors;

import jp.co.obraria.googlebilling_android.CustomDialogFragment;

/**
 * <p>
 * The Interface of default dialog fragment listener.
 * </p>
 */
public interface DialogFragmentListener {

	/**
	 * Interface fields are implicitly public, static and final; the codes run from 0 to 5.
	 */
	public final int ON_DISMISS = 0;
	public final int ON_CANCEL = 1;
	public final int ON_POSITIVE_BUTTON_CLICKED = 2;
	public final int ON_NEGATIVE_BUTTON_CLICKED = 3;
	public final int ON_NEUTRAL_BUTTON_CLICKED = 4;
	public final int ON_CLOSE_BUTTON_CLICKED = 5;

	public void onEvent(int eventCode, int requestCode, CustomDialogFragment caller);
}
