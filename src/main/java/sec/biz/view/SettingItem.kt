/*
 * A settings row that inflates its icon-and-title layout into itself. It fills the icon and title
 * from the item_icon and item_title XML attributes, and setIcon and setTitle change them from
 * code.
 */
package sec.biz.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import sec.biz.R

class SettingItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
{

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_item_setting, this)
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.SettingItem)
        // Each attribute is applied only when present, so otherwise the layout's defaults stay.
        // item_title must be a string resource, since it is read as a resource id.
        if (typeArray!!.hasValue(R.styleable.SettingItem_item_icon))
            findViewById<ImageView>(R.id.item_icon)
                .setImageResource((typeArray.getResourceId(R.styleable.SettingItem_item_icon, -1)))
        if (typeArray.hasValue(R.styleable.SettingItem_item_title))
            findViewById<TextView>(R.id.item_title)
                .setText(typeArray.getResourceId(R.styleable.SettingItem_item_title, -1))
        // The TypedArray is recycled once both values are read.
        typeArray.recycle()
    }
    /**
     * icon is a drawable resource id, while setTitle takes literal text.
     */
    fun setIcon(icon: Int){
        findViewById<ImageView>(R.id.item_icon)
            .setImageResource(icon)
    }
    fun setTitle(title: String){
        findViewById<TextView>(R.id.item_title)
            .text = title
    }
}
