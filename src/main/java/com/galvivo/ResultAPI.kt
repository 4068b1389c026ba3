/*
 * Carries the outcome of an SDK call as a numeric kind plus a named case; a plain ResultAPI() is a
 * success with an empty message.
 */
package com.galvivo

/**
 * The outcome of an SDK call: errorCode is one of the kinds below, code names the case, message
 * says more.
 */
class ResultAPI(val errorCode: Int = SUCCESS, val code: Code = Code.Success, val message: String? = "") {

    enum class Code {
        Success,
        IAPV4EmptyMarketList,
        IAPV4EmptyProductList,
        IAPV4NetworkError,
        IAPV4ResponseError,
        IAPV4ServerResponseError,
        SocialGoogleNotInitialized,
        SocialGoogleCancelConnect,
        SocialGoogleCancelGetProfile,
        SocialGoogleCancelGetFriends,
        SocialGoogleInProgressConnect,
        SocialGoogleResponseFailConnect,
        SocialGoogleResponseFailGetProfile,
        SocialGoogleResponseFailUpdateServerFlag,
        SocialGoogleNetworkErrorUpdateServerFlag,
        SocialHiveNetworkError,
        SocialHiveResponseFail
    }

    /**
     * Looks only at errorCode, so ResultAPI(SUCCESS, Code.IAPV4EmptyProductList) still counts as a
     * success; check code when the case matters.
     */
    fun isSuccess(): Boolean = errorCode == SUCCESS

    override fun toString(): String = "ResultAPI(errorCode=$errorCode, code=$code, message=$message)"

    companion object {
        /**
         * Zero means success, and every failure kind is negative.
         */
        val SUCCESS = 0
        val UNKNOWN = -1
        val NOT_SUPPORTED = -4
        val IN_PROGRESS = -5
        val CANCELED = -6
        val NETWORK = -7
        val RESPONSE_FAIL = -8
        val NEED_INITIALIZE = -9
    }
}
