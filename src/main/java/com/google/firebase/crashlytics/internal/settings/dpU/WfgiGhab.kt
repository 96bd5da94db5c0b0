package com.google.firebase.crashlytics.internal.settings.dpU

open class WfgiGhab {
    companion object {
        /**
         * Every field is a var, so any code can reassign it at runtime, and a reader sees the
         * latest assignment rather than this initial literal.
         */
        @JvmField var ANQvmcsVlBfeS = "fiam"
        @JvmField var BLKRb = "DOES_NOT_APPLY"
        @JvmField var CNuJey = "expected one element but was: <"
        @JvmField var CufQa = "<set-?>"
        @JvmField var EPCFXdcak = ")"
        @JvmField var EhsVGHhkCrt = "N"
        @JvmField var FyFXeaXjsAmTKd = ""
        @JvmField var IgWVXf = "INT32"
        /**
         * In Kotlin, \$ escapes the dollar sign, so the stored text holds literal $ characters and
         * no string template.
         */
        @JvmField var LAGcvJ = "android\$support\$customtabs\$IEngagementSignalsCallback"
        @JvmField var PQWDk = "call to 'resume' before 'invoke' with coroutine"
        @JvmField var PwLgGIU = "BYTES"
        /**
         * This field starts with the same text as PQWDk, but the two are separate fields, so
         * reassigning one leaves the other unchanged.
         */
        @JvmField var TSwGtKhQhyb = "call to 'resume' before 'invoke' with coroutine"
        @JvmField var TffUHdqNLh = "networkExtrasExpirationSecs"
        @JvmField var TmmiOSDbbv = ""
        @JvmField var TtpQFRRApBKxVOm = "FragmentManager"
        @JvmField var TvOySAvrVSQ = "Media playback is  not allowed before it is visible! Ignoring request ..."
        @JvmField var UzAQQhEsvaDlwl = "WORLD_READ"
        @JvmField var WOVHqEuYxSmcMyO = "UNRECOGNIZED"
        @JvmField var YseUbOpe = "POST"
        @JvmField var ZLTMwVXmpWzr = "Banner failed to display: "
        @JvmField var aku = "Raw event metadata record is missing. appId"
        @JvmField var cJlvXFcgMpmUS = "event_trackers"
        @JvmField var ccoFx = "inputType"
        /**
         * The leading and trailing spaces belong to the value.
         */
        @JvmField var eNVCaBpPKD = " vs serverLaunched="
        @JvmField var iUjEqW = "<this>"
        /**
         * This field starts with the same text as iUjEqW, and it can change independently.
         */
        @JvmField var nKBw = "<this>"
        @JvmField var npSPpfI = "remote"
        @JvmField var oKtTWvFu = "expired_event_params"
        @JvmField var oOnyXpGds = "com.sony.dtv.hardware.panel.qfhd"
        @JvmField var oPdAAe = "androidx.compose.material.ListItem (ListItem.kt:83)"
        @JvmField var qxaxYzIBWc = "C0"
        @JvmField var rsAgf = "recordContextualData "
        @JvmField var yOLDGy = "Looking up developer URI for package name: "
        @JvmField var ypBGTUoK = "API is unsupported. Min version is API 33 ext 8 or API 31/32 ext 9"
        @JvmField var yrMltDIVaeVn = "Composed into the View which doesn't propagateViewTreeSavedStateRegistryOwner!"
    }
}
