/*
 * Holds a flat pool of text values as public static fields of a single class that has no methods,
 * so other code reads them by class-qualified name without creating an instance. None of the
 * fields is final, so each is a shared mutable global, set once when the class is first loaded.
 * Any class can reassign one, and every later reader then sees the new value.
 */
package androidx.compose.foundation.layout.DHo;

public class HLcWJYqruqmhzo {

    // String constants
    public static String AoFD = "A_MPEG/L3";
    public static String CxZJXBHOvdF = "didPause";
    public static String Dwe = "high_text_contrast_enabled";
    public static String HTvo = "Adapter called onAppEvent.";
    public static String IcupLwtxuZuDPyN = "drawing-order";
    public static String JGcJzBEhgW = "text/vtt";
    public static String JcWsCyJGOOI = "destination";
    public static String JwaF = "Opening notification.";
    /**
     * Format pattern with exactly one string placeholder, for use with String.format and one
     * argument; for example, formatting with "abc" yields "abc".
     */
    public static String KaZuwOn = "%s";
    public static String LGNoNwbVF = "frames";
    public static String MOVoX = "lstore_3";
    /**
     * Holds the same text as YPfkdT, but the two are separate fields, so reassigning one leaves
     * the other unchanged.
     */
    public static String MRUczyl = "<this>";
    public static String MhzVvXgnJLD = "";
    public static String SBCjHN = "WebViewLoadCalled";
    public static String VUZJQJu = "Could not create file directory.";
    public static String YPfkdT = "<this>";
    public static String bzllD = "android.media.metadata.ALBUM_ARTIST";
    public static String dppsakzEFF = "process-ZmokQxo(Landroid/view/KeyEvent;)Z";
    public static String drAQgFV = "W8";
    /**
     * The leading space is part of the value, so appending it directly after a word leaves a gap,
     * as in "test" + this giving "test device".
     */
    public static String ghfkbyzPXnrlmtX = " device";
    public static String jqvUy = "Field names are mandatory when using JsonToStringStyle";
    public static String lAZ = "Notifying Ad Review creative id generated for listener: ";
    public static String ljhuM = "ad_expiration_ms";
    public static String nfVkawtwGacx = "source";
    /**
     * Starts with a comma and ends with a space, so it is built to sit between two other pieces
     * when concatenated.
     */
    public static String pvfcsXAZTtiPo = ", retrying in ";
    public static String qHMj = "SV";
    public static String qVvmxeiMnEOBZLn = "";
    public static String rajjzLbcnKaUApU = "2.0/mvr";
    public static String sLIIGMv = "Invalid consent flow destination state: ";
    public static String sgDRMhi = "type.googleapis.com/google.crypto.tink.AesEaxKey";
    public static String szBDgmPcOoZBWIx = "height";
    public static String tvTeuL = "position";
    public static String uTCQbsdzBIrgq = "zzL";
    public static String xGpsgKwnjSqz = "";
    public static String yWrPdVk = "";
}
