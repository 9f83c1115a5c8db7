package org.talvador.biometrics.signature.extractor;

/**
 * Enum Class that represents the Signature Extractor Status Process.
 *
 * @file SignatureExtractorStatusProcess.java
 * @brief Enum Class that represents the Signature Extractor Status Process.
 */
public enum SignatureExtractorStatusProcess {
	/**
	 * Signature processed.
	 */
	GRADIANT_SIGNATURE_STATUS_PROCESSED,

	/**
	 * Signature discarded for lack of coherence.
	 */
	GRADIANT_SIGNATURE_STATUS_COHERENCE_DISCARDED,

	/**
	 * Signature discarded for insufficient complexity.
	 */
	GRADIANT_SIGNATURE_STATUS_COMPLEXITY_DISCARDED,

	/**
	 * Enough signatures used.
	 */
	GRADIANT_SIGNATURE_STATUS_ENOUGH_SIGNATURES,

	/**
	 * Extraction finished
	 */
	GRADIANT_SIGNATURE_STATUS_FINISHED,

	/**
	 * Unknown error
	 */
	GRADIANT_SIGNATURE_STATUS_UNKNOWN_ERROR
}
