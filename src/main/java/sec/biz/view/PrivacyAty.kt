/*
 * Shows a title and a body text that start passes in as extras, with no other data source. The
 * title fills both the privacy_title and privacy_top views, and the body fills privacy_content.
 */
package sec.biz.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import sec.biz.BaseActivity
import sec.biz.R

class PrivacyAty : BaseActivity() {
    companion object{
        /**
         * Title and content go through intent extras under the keys read back by pageTitle and
         * content below.
         */
        fun start(context: BaseActivity,title: String, content: String) {
            context.startAty(PrivacyAty::class.java, Bundle().apply {
                putString("title", title)
                putString("content", content)
            })
        }
    }
    override fun bindLayout(savedInstanceState: Bundle?): Int = R.layout.aty_privacy

    /**
     * A missing extra shows as an empty string rather than failing.
     */
    val pageTitle: String get() = intent.getStringExtra("title") ?: ""

    val content: String get() = intent.getStringExtra("content") ?: ""

    override fun initUI(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.privacy_title).text = pageTitle
        findViewById<TextView>(R.id.privacy_content).text = content
        findViewById<TextView>(R.id.privacy_top).text = pageTitle
    }

    /**
     * Ignores the clicked View and just closes the page.
     */
    fun back(view:View) {
        finish()
    }

}
