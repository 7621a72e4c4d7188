/*
 * Lets Room store a string list as one comma-joined text column, and read it back by splitting on
 * commas.
 */
package sec.biz.data

import android.text.TextUtils
import androidx.room.TypeConverter

class ListConvert {

    @TypeConverter
    fun revertData(value: String): List<String>? {
        // An empty column reads back as null, so a null list and an empty list both come back as
        // null.
        return if (TextUtils.isEmpty(value)) null else value.split(",")
    }

    @TypeConverter
    fun convertData(list: List<String>?): String {
        if (list == null) {
            return ""
        }
        val stringBuilder = StringBuilder()
        var index = 0
        for (o in list) {
            stringBuilder.append(o)
            if (index != list.size - 1) {
                stringBuilder.append(",")
            }
            index++
        }
        return stringBuilder.toString()
    }

}
