/*
 * Holds the content URIs, value keys and integer codes for the provider's scan, threat and root
 * requests, all as compile-time constants.
 */
package com.telsarix.v3mobileplus.contentprovider

/**
 * Content Provider 상수
 */
object ContnetProvierConst{
    const val CONTENT_PROVIDER_URI : String = "content://com.telsarix.v3mobileplus.provider"
    /**
     * Each query URI is built at compile time by appending one path segment to the base URI, so
     * changing the base changes all three.
     */
    const val CONTENT_QUERY_MALWARE             : String = "$CONTENT_PROVIDER_URI/scan"
    const val CONTENT_QUERY_THREAT              : String = "$CONTENT_PROVIDER_URI/threat"
    const val CONTENT_QUERY_ROOTCHECK           : String = "$CONTENT_PROVIDER_URI/root"

    /**
     * Key strings for values carried with a request; the string value, not the constant name, is
     * what any lookup would match.
     */
    const val CONTENT_VALUE_COMMAND                  : String = "command"
    const val CONTENT_VALUE_OPTIONSELEMENT           : String = "optionElement"
    const val CONTENT_VALUE_PACKAGENAME              : String = "pkgName"
    const val CONTENT_VALUE_INTRO_TYPE               : String = "introType"
    const val CONTENT_VALUE_LICENSEKEY               : String = "license"

    const val CONTENT_VALUE_SECUREVIEW_DETECTION                : String = "setSecureViewDetection"
    const val CONTENT_VALUE_SECUREVIEW_IS_DETECTION_ENABLE      : String = "isSecureViewDetectionEnable"

    const val CONTENT_VALUE_ROOTCHECK_PERMISSION_CHECK	    : String = "checkRootCheckerPermission"
    const val CONTENT_VALUE_ROOTCHECK_PERMISSION_REQ	    : String = "requestRootCheckerPermission"
    const val CONTENT_VALUE_ROOTCHECK_START				    : String = "startRoot"
    /**
     * Shares the string "option" with CONTENT_VALUE_THREATAPP_OPTION, so the two keys cannot be
     * told apart by value.
     */
    const val CONTENT_VALUE_ROOTCHECK_OPTION 			    : String = "option"

    const val CONTENT_VALUE_THREATAPP_PERMISSION_CHECK      : String = "checkThreatAppPermission"
    const val CONTENT_VALUE_THREATAPP_PERMISSION_REQ        : String = "requestThreatAppPermission"
    const val CONTENT_VALUE_THREATAPP_START                 : String = "startThreat"
    const val CONTENT_VALUE_THREATAPP_OPTION                : String = "option"
    const val CONTENT_VALUE_THREATAPP_IS_USABLE             : String = "isThreatAppUsable"
    const val TYPE_THREATAPPSCAN = 1
    const val TYPE_THREATAPPSCAN_WITH_INFO = 2

    /**
     * Detection codes run from 1 to 4 and overlap the TYPE_ values 1 and 2, so the two sets should
     * not share one field.
     */
    const val DETECTED_MARWARE  = 1
    const val DETECTED_ROOT     = 2
    const val DETECTED_THREAT   = 3
    const val DETECTED_STATUS   = 4
}
