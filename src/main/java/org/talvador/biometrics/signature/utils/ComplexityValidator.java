/*
 * Checks whether a signature's complexity meets a required minimum. It compares enum ordinals, so
 * a constant declared later in SignatureComplexity counts as more complex.
 */
package org.talvador.biometrics.signature.utils;

import org.talvador.biometrics.signature.patterns.Signature;
import org.talvador.biometrics.signature.patterns.SignatureComplexity;

public class ComplexityValidator {

    /**
     * Returns true when the signature's complexity ordinal is at least the minimum's, so equal
     * levels pass. For example, ordinals 3 and 2 give true. Nothing is compared if assertValues
     * throws first.
     */
    public static boolean isValid(Signature signature, SignatureComplexity minimumComplexityRequired) throws Exception {
        assertValues(signature, minimumComplexityRequired);
        return (signature.getSignatureComplexity().ordinal() >= minimumComplexityRequired.ordinal());
    }

    /**
     * Checks run in order and the first failure wins, so a null signature is reported before any
     * complexity rule. UNKNOWN is rejected on both sides, and INSUFFICIENT is rejected only as the
     * minimum.
     */
    private static void assertValues(Signature signature, SignatureComplexity minimumComplexityRequired) throws Exception {
        if (signature == null) {
            throw new NullPointerException("Signature must not be null");
        } else if (signature.empty()) {
            throw new IllegalArgumentException("Signature must not be empty");
        } else if (signature.getSignatureComplexity() == SignatureComplexity.SIGNATURE_COMPLEXITY_UNKNOWN) {
            throw new Exception("Invalid Signature. SignatureComplexity must not be SIGNATURE_COMPLEXITY_UNKNOWN");
        } else if (minimumComplexityRequired == SignatureComplexity.SIGNATURE_COMPLEXITY_INSUFFICIENT) {
            throw new Exception("Invalid minimumSignatureComplexityRequired (SignatureComplexity). SignatureComplexity must not be SIGNATURE_COMPLEXITY_INSUFFICIENT");
        } else if  (minimumComplexityRequired == SignatureComplexity.SIGNATURE_COMPLEXITY_UNKNOWN) {
            throw new Exception("Invalid minimumSignatureComplexityRequired (SignatureComplexity). SignatureComplexity must not be SIGNATURE_COMPLEXITY_UNKNOWN");
        }
    }
}
