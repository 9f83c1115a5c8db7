/*
 * Groups a signature, a raw signature and two feature sets as public fields that the Simple XML
 * framework writes and reads as elements of one root element; each field starts null.
 */
package es.pelladex.signature.dfsignature.gradiant;

import org.talvador.biometrics.signature.patterns.FeaturesSet;
import org.talvador.biometrics.signature.patterns.RawSignature;
import org.talvador.biometrics.signature.patterns.Signature;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BiometricData {
    @Element
    public Signature signature = null;
    @Element
    public RawSignature rawSignature = null;
    @Element
    public FeaturesSet normSignatureFeatureSet = null;
    @Element
    public FeaturesSet rawSignatureFeatureSet = null;
}
