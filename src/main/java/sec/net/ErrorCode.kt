/*
 * Outcomes passed to SecCallBack.onFailed, and Success from handleErrorResult.
 */
package sec.net

enum class ErrorCode{
    Success,Update,NetworkError,TIMEOUT,UnKnown,BAN
}
