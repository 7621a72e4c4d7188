/*
 * Carries two strings, info and vvrr, each empty until assigned.
 */
package sec.biz.e

class UPDATE_INFO {
    var info: String = ""
    var vvrr: String = ""
}
