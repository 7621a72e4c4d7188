/*
 * Builds a themed dialog from a fixed layout. Its title, subtitle, action button and cancel button
 * are filled in by settleContent after construction.
 */
package sec.biz.view

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import sec.biz.R

class SecureDialog(context: Context):Dialog(context , R.style.Theme_Biz_Dialog){
    init {
        setContentView(R.layout.dg_secure_style)
    }
    fun settleContent(title: String? = null ,subtitle: String? ,btnContent: String,
                      onClick: ((SecureDialog) -> Unit),isCancleable: Boolean = true){
        // A null title leaves the title view's visibility as the layout sets it.
        title?.apply {
            findViewById<TextView>(R.id.dialog_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.dialog_title).text = this
        }
        findViewById<TextView>(R.id.dialog_subtitle).text = subtitle
        findViewById<TextView>(R.id.dialog_action).text = btnContent
        // The action does not dismiss the dialog. onClick receives the dialog and must dismiss it
        // if that is wanted.
        findViewById<TextView>(R.id.dialog_action).setOnClickListener {
            onClick(this)
        }
        // isCancleable only shows or hides the cancel button. Dialog's own cancelable flag is not
        // changed here.
        findViewById<TextView>(R.id.dialog_cancel).visibility = if(isCancleable) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.dialog_cancel).setOnClickListener {
            dismiss()
        }
    }
}
