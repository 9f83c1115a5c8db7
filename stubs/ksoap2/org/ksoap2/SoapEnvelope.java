// A small stand-in for ksoap2-android, which is not served here: only what the app calls.
package org.ksoap2;

/** SOAP version constants. */
public class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
}
