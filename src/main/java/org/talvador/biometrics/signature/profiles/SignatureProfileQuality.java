package org.talvador.biometrics.signature.profiles;

/**
 * <p>
 *     This enumeration provides different levels of signature profile
 *     quality.
 * </p>
 */
public enum SignatureProfileQuality {

    /**
     * SignatureProfile maps these by name to tags 1, 2, 3 and -1, so their order here does not
     * change the tags.
     */
    GRADIANT_SIGNATURE_PROFILE_QUALITY_LOW,
    GRADIANT_SIGNATURE_PROFILE_QUALITY_MEDIUM,
    GRADIANT_SIGNATURE_PROFILE_QUALITY_HIGH,
    GRADIANT_SIGNATURE_PROFILE_QUALITY_UNKNOWN,

}
