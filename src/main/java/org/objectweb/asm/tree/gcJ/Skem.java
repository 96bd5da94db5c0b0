/*
 * Keeps a set of text values as public static String fields on one class, with nothing else in it.
 * Fields are initialised when the class loads and are shared by every caller. Since none is final,
 * any class may overwrite a value, and that changes it for all later reads. Some entries hold
 * format patterns or a regular expression, so callers must pass matching arguments or use them
 * with regex-based methods.
 */
package org.objectweb.asm.tree.gcJ;

public class Skem {

    // String constants
    public static String CMxkbkPX = "postfix";
    public static String FYXESnCpVRyqtQ = ", 0)";
    public static String FbW = "$this$last";
    public static String FvzOBwDiMIAfOAL = "null or empty param name in filter. event";
    public static String HiPQdegXdmjFiR = " for fragment ";
    public static String HvPOBFO = "key";
    /**
     * Same ", " as lSE and zCwcUIaDIPKrSz, held in three separate fields.
     */
    public static String ImpaazowwLZtZ = ", ";
    public static String IqqsuB = "HTML_DISPLAY";
    public static String KSPfTikOwC = "LEFT";
    /**
     * Has three %d placeholders, so String.format needs three integer arguments in this order; for
     * example, 3, 10, 4 gives "Pos: 3, limit: 10, len: 4". Supplying fewer arguments throws
     * MissingFormatArgumentException.
     */
    public static String KUozNc = "Pos: %d, limit: %d, len: %d";
    public static String KfLm = "model";
    public static String KyBEDHYcJnEjU = "Notifying listener of reward validation failure";
    public static String LUvCDOTlvI = "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh";
    public static String MCWPYZw = "setAdListener is not supported in Ad Manager AdView returned by AdLoader.";
    public static String MIguHEBACFSLbm = "mute_with_user_settings";
    public static String MhhlzxFoxdRJVqc = "parent";
    public static String NHjTpJEsBhll = "Version number components cannot be longer than two digits -> ";
    public static String PKJXwUZZwAawpGF = "timed_out_event_name";
    public static String PlxOY = "bindService must be called before unbind";
    public static String SeDz = "fonts/Orbitron-Bold.ttf";
    public static String TDlElbwH = "Cannot obtain package name, proceeding.";
    public static String VhAzgikGps = "TaskRenderVastAd";
    public static String VmAXa = "performMeasureAndLayout called during measure layout";
    public static String WFmHeFRmLRFFLkk = "Variant is not set";
    public static String WSKVh = "Instrumental Rock";
    public static String WovOHSyXyrzQ = "";
    public static String XHDzMueLzM = "INITIALIZED_FAILURE";
    public static String XZF = "LastMileDeliveryOverlay.bindLastMileDeliveryService";
    public static String XvtgRVdHtoO = "androidx.activity.result.contract.action.PICK_IMAGES";
    public static String XwSFdGwjmM = "text/html";
    public static String ZcN = "responseStreaming_";
    public static String ZrBPu = "androidx.compose.material.BottomAppBar (AppBar.kt:409)";
    public static String bLozNFITSHfEuYy = "Fully watched from ad web view...";
    public static String bgPyft = "Expected 2 path parts for namespace and id, found :";
    public static String dBJbRmqzweCfT = "fire-global";
    public static String hTDayCQKWVM = "a";
    public static String hnPp = "Path: ";
    public static String ipXhMqT = "<this>";
    public static String jEJIahatnKbBV = "Inter-frame pause was ";
    public static String jhoIZhQdBEoecTx = "adapter_initialization_status";
    public static String lSE = ", ";
    public static String lpvgx = "iterator";
    public static String oBmCmanSoxsggHo = "zzG";
    /**
     * Opens with a space so it follows a count directly; for example, 9 + this gives "9 bytes,
     * expected at least 14".
     */
    public static String oaZdwXeDq = " bytes, expected at least 14";
    /**
     * The four leading spaces are part of the value and are kept when it is concatenated.
     */
    public static String ooUG = "    width";
    public static String pfbpQWI = "<this>";
    public static String quBzLkSS = "p0";
    public static String rOZRjyqXyFiCes = "predicate";
    public static String rXaKtHg = "Firing ";
    public static String raXcsIQCiy = "";
    public static String rhxjNEHL = "Starting the looper thread.";
    public static String sPxL = ".";
    public static String tBwuyzXJJWXn = "postfix";
    public static String tckXmlzywko = "embeddingExtension";
    public static String trDUUuVJo = "ScreencapServerRenderer";
    public static String xWGrHiS = "<this>";
    public static String yWqXZR = "Result is not ready.";
    public static String zCwcUIaDIPKrSz = ", ";
    public static String zRZSrztkL = "RuntimeInvisibleTypeAnnotations";
    /**
     * Leading comma and space let it follow an earlier value, with a length appended after it.
     */
    public static String zbjaW = ", Length: ";
    /**
     * The Java literal is a backslash followed by a pipe, which as a regular expression matches a
     * literal "|"; for example, "a|b".split(zfLbl) returns ["a", "b"]. A bare "|" would instead be
     * an empty alternation and split between every character.
     */
    public static String zfLbl = "\\|";
}
