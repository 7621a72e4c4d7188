/*
 * Holds a mutable isFast flag and an optional SItem, both empty by default.
 */
package sec.biz.event

import sec.biz.e.SItem

data class ServerChoseInfo(
    var isFast: Boolean  = false,
    var sitem: SItem?    = null
)
