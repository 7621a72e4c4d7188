/*
 * Base activity that fixes the creation order for its subclasses. onCreate asks bindLayout for a
 * layout id, sets it as the content view, then calls initUI, so initUI always runs after the views
 * are inflated.
 */
package sec.biz

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity

abstract class BaseActivity : FragmentActivity() {

    private val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Final, so subclasses cannot reorder these steps and can hook in only through bindLayout and
     * initUI.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewId = bindLayout(savedInstanceState)
        setContentView(viewId)
        initUI(savedInstanceState)
    }

    open fun initUI(savedInstanceState: Bundle?){}

    abstract fun bindLayout(savedInstanceState: Bundle?):Int

    fun <T : Activity> startAty(clazz: Class<T>){
        val intent = Intent(this, clazz)
        startActivity(intent)
    }

    /**
     * Copies every extra in exts onto the intent before starting the target activity.
     */
    fun <T : Activity> startAty(clazz: Class<T>, exts: Bundle){
        val intent = Intent(this, clazz)
        intent.putExtras(exts)
        startActivity(intent)
    }
}
