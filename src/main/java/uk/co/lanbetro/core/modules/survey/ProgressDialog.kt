package uk.co.lanbetro.core.modules.survey

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import uk.co.lanbetro.core.R

/**
 * A dialog with a spinner and a message that the user cannot dismiss; the caller dismisses it.
 */
object ProgressDialog {
    fun create(context: Context, message: String): AlertDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.survey_progress_dialog, null)
        (view.findViewById<View>(R.id.txtProgressMessage) as TextView).text = message

        return AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .create()
    }
}
