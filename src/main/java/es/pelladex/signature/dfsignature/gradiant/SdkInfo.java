/*
 * Describes the signature SDK for Simple XML serialization as a fixed Tipo and Name plus a
 * Version.
 */
package es.pelladex.signature.dfsignature.gradiant;

import org.talvador.biometrics.signature.GradiantSignature;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class SdkInfo {
    @Element
    public int Tipo = 20;
    @Element
    public String Name = "GRADIANT";
    @Element
    public String Version = "";

    /**
     * Version is read from GradiantSignature here, so every instance replaces the empty field
     * default.
     */
    public SdkInfo() {
        Version = GradiantSignature.version();
    }

    public static SdkInfo getSdkInfo() {
        return new SdkInfo();
    }
}
