package org.talvador.biometrics.signature.matcher;

/**
 * Enum Class that represents the Signature Matcher Decision.
 *
 * @file SignatureMatcherDecision.java
 * @brief Enum Class that represents the Signature Matcher Decisions.
 */
public enum SignatureMatcherDecision {
    /**
     * Genuine match.
     */
    GRADIANT_SIGNATURE_MATCH_GENUINE,

    /**
     * Suspicious match.
     */
    GRADIANT_SIGNATURE_MATCH_SUSPICIOUS,

    /**
     * Impostor match.
     */
    GRADIANT_SIGNATURE_MATCH_IMPOSTOR,

    /**
     * Unknown decision.
     */
    GRADIANT_SIGNATURE_MATCH_UNKNOWN
}
