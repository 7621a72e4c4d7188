package sec.biz.control

import com.github.shadowsocks.Core

fun getCityRseIDbyName(iconName: String): Int {
    val resID = Core.app.resources.getIdentifier(
        iconName,
        "drawable",
        Core.app.packageName
    )
    // Falls back to the globe image when no drawable of that name exists, since getIdentifier
    // returns 0 then.
    return if (resID == 0) R.drawable.img_globe_bg else resID
}
