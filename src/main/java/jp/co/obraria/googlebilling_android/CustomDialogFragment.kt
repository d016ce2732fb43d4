package jp.co.obraria.googlebilling_android

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class CustomDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: AlertDialog? = activity?.let { act ->
            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(act)
            // Both button handlers are empty, so either button only dismisses the dialog, as
            // AlertDialog does on any click.
            builder.setMessage(R.string.sample_alert_message)
                .setPositiveButton(R.string.sample_alert_button1) { _, _ ->
                }
                .setNegativeButton(R.string.sample_alert_button2) { _, _ ->
                    // User cancelled the dialog
                }
            // Create the AlertDialog object and return it
            builder.create()
        }
        // activity is null when the fragment is not attached. Throwing here keeps the non-null
        // Dialog return type.
        return dialog ?: throw IllegalStateException("Activity cannot be null")
    }
}
