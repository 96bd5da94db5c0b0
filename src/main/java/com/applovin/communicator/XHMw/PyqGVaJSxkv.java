/*
 * Gathers unrelated text values as public static fields on a single class with no methods. Callers
 * read them by class-qualified name. Because the fields are not final, they are not compile-time
 * constants: each read goes through the field at runtime, so a value assigned later by any class
 * replaces the one given here for every reader. Several fields share identical text but remain
 * independent slots.
 */
package com.applovin.communicator.XHMw;

public class PyqGVaJSxkv {

    // String constants
    public static String AFRCiuGtfL = "AES128_GCM";
    public static String ARtCzCJvDGaCwu = "prefix";
    /**
     * Single comma with no surrounding space, so any spacing around joined items must come from
     * elsewhere.
     */
    public static String AqNXiNesTRjCEZI = ",";
    public static String Ash = "dispatchPostback";
    public static String CjHYBIV = "Absolute";
    public static String DbMZYMWoZDFvJg = "$this$reduceRightOrNull";
    public static String EJHpKm = "setAdReviewListener(listener=";
    public static String GeMWWCtxNxexNtD = "of";
    public static String JPiOyZvMvYQFk = "CC:CompositionLocal.kt#9igjgp";
    public static String KDzhT = "trigger_max_content_delay";
    public static String LEVp = "gdprApplies";
    public static String LXRrB = "currency";
    public static String RCIdsOgHhaAA = "other";
    public static String Rat = "comparator";
    public static String SXnG = "application/x-subrip";
    /**
     * Same text as oCbyOQjUAccrqkM and twQNnClX; each is its own field, so changing one does not
     * affect the other two.
     */
    public static String TRYassHiXOieNCF = "<this>";
    public static String TUb = "java/lang/invoke/MethodType";
    public static String WTaaoT = "height";
    public static String YGvrd = "";
    /**
     * Begins with a space so it can follow a number directly; for example, 250 + this gives "250
     * ms".
     */
    public static String ZIGm = " ms";
    public static String aXtkTIrpeFWO = "zze";
    public static String bacXfdyEagdvZ = "AndroidPointerIcon(type=";
    /**
     * Starts with " ms." and ends with " is ", so it expects a number before it and a status value
     * after it when concatenated.
     */
    public static String ehKKSdwdWWGG = " ms. JS engine session reference status(onEngLoadedTimeout) is ";
    public static String fvJDcIUDPvD = "androidx.compose.material.DropdownMenuItemContent.<anonymous>.<anonymous> (Menu.kt:164)";
    public static String gILoGNbPJixu = "Error parsing extra fields for entry: ";
    public static String gdU = "CONTAINS_DESCRIPTION=";
    public static String hGznJqSPIgg = "code";
    public static String hpUn = "TAG";
    public static String mHKUsEngFp = "Attempted to programmatically set verbose logging flag to value different from value configured in Android Manifest.";
    public static String nFQdksLuzbCIY = "lastMediaVolume";
    public static String nuQiUclhnX = "key.package";
    public static String oCbyOQjUAccrqkM = "<this>";
    public static String pOtRgpPrXoQlZ = "";
    public static String tDa = "inclbootstrapclasses";
    public static String tNhHngqRmAyu = "androidx.view.accessibility.AccessibilityNodeInfoCompat.PANE_TITLE_KEY";
    public static String tRJPf = "name";
    public static String todnggVy = "VI";
    public static String twQNnClX = "<this>";
    public static String wGSaQLGzjS = "androidx.compose.foundation.layout.<get-tappableElementIgnoringVisibility> (WindowInsets.android.kt:318)";
    public static String wLuynd = "=null";
    public static String wVFgsQGp = "Error calling Drawable#isProjected() method";
    public static String wgyHvgj = "internal.eventLogger";
    public static String xLssTDraWPCQIl = "context";
    /**
     * Spaces at both ends let it sit between two other pieces, with an index following it, e.g.
     * "... with an int at position 3".
     */
    public static String ykkwxGd = " with an int at position ";
    public static String zSPAVlKyCXncEaC = "separator";
}
