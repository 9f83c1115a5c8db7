package org.talvador.biometrics.signature.patterns;

/**
 * <p>
 *     This enumerated values are used to define the level of complexity
 *     of a captured signature.
 * </p>
 */
public enum SignatureComplexity {
    /**
     * Declaration order fixes the ordinals that Signature.getSignatureComplexityTag returns.
     */
    SIGNATURE_COMPLEXITY_INSUFFICIENT,
    SIGNATURE_COMPLEXITY_LOW,
    SIGNATURE_COMPLEXITY_MEDIUM,
    SIGNATURE_COMPLEXITY_HIGH,
    SIGNATURE_COMPLEXITY_UNKNOWN
}
