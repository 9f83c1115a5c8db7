/*
 * Prefixes each message with a fixed tag and prints it to the console. Only e() writes to standard
 * error; v(), d() and w() all write to standard output, each with its own label. The two banner
 * methods print framed multi-line notices through e(): one for calls made before initialization,
 * and one that carries a loading error message.
 */
package org.talvador.biometrics.signature.utils;

/**
 * Utility class to standardize and format logs to standard output and standard error
 */
public class LogUtils {

    /**
     * Shared prefix placed before every line this class prints.
     */
    private static final String TAG = "GradiantSignature";

    public static void v(String log) {
        System.out.println( TAG + " : " + log );
    }
    public static void e(String log) {
        System.err.println( TAG + " : " + log );
    }
    public static void d(String log) {
        System.out.println( TAG + " (Debug): " + log );
    }
    public static void w(String log) {
        System.out.println( TAG + " (Warning) : " + log );
    }

    /**
     * Only prints the banner; it neither checks nor changes any initialization state.
     */
    public static void printNotInitializedLibrary() {
        e(" | ----------------------------------------------------------------------------------------------------|");
        e(" | The library has not been initialized. Try with :                                                    |");
        e(" |   GradiantSignature gradiantSignature = new GradiantSignature(gradiantSignatureInitDelegate);       |");
        e(" | We will be very pleased to hear your questions or comments at  :                                    |");
        e(" |   support@sdk-vendor.example                                                                        |");
        e(" | ----------------------------------------------------------------------------------------------------|");
    }

    /**
     * The message goes on its own line inside the frame with no padding, so a long message extends
     * past the right border.
     */
    public static void printErrorLoadingNativeLibraries(String message) {
        e(" | ----------------------------------------------------------------------------|");
        e(" | The library has not been initialized.                                       |");
        e(" | \tError loading native resources!     \t\t\t\t                       |");
        e(" |   " + message);
        e(" | We will be very pleased to hear your questions or comments at  :            |");
        e(" |   support@sdk-vendor.example                                                |");
        e(" | ----------------------------------------------------------------------------|");
    }
}
