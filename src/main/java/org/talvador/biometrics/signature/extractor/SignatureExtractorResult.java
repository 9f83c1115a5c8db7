/*
 * Holds the outcome the extractor reports for one processed signature: a status, plus how many
 * signatures were requested and how many have been processed so far.
 * SignatureExtractor.processSignature returns an instance of this type from its native call. An
 * instance can be built whole through the three-argument constructor, or filled field by field
 * through the setters. setSignatureExtractorStatusProcessByTag turns an integer status code into
 * the enum, and print writes the three values to the verbose log through LogUtils.
 */
package org.talvador.biometrics.signature.extractor;

import org.talvador.biometrics.signature.utils.LogUtils;

/**
 * Class that represents the Signature Extractor Result.
 *
 * @file SignatureExtractorResult.java
 * @brief Class that represents the Signature Extractor Result.
 */
public class SignatureExtractorResult {

	/* +-------------------------------------------------------------------+
	   |                             ATTRIBUTES                            |
	   +-------------------------------------------------------------------+ */
	public SignatureExtractorStatusProcess signatureExtractorStatusProcess;
	/**
	 * Both counts are plain ints with no range check, and nothing here ties the processed count to
	 * the requested count, so a caller comparing them must handle any pair it is given.
	 */
	public int numberRequestedSignatures;
	public int numberProcessedSignatures;

	/* +-------------------------------------------------------------------+
	   |                            CONSTRUCTOR                            |
	   +-------------------------------------------------------------------+ */
	/**
	 * Constructor.
	 *
	 * @param signatureExtractorStatusProcess
	 * @param numberRequestedSignatures
	 * @param numberProcessedSignatures
	 */
	public SignatureExtractorResult(
			SignatureExtractorStatusProcess signatureExtractorStatusProcess,
			int numberRequestedSignatures,
			int numberProcessedSignatures) {
		this.signatureExtractorStatusProcess = signatureExtractorStatusProcess;
		this.numberRequestedSignatures = numberRequestedSignatures;
		this.numberProcessedSignatures = numberProcessedSignatures;
	}

	/**
	 * Leaves the status null and both counts at zero; the fields are public, so they can also be
	 * assigned directly instead of through the setters.
	 */
	public SignatureExtractorResult() {
	}

	/* -------------------------------------------------------------------+
	   |                              GETTER & SETTER                      |
	   +------------------------------------------------------------------ */
	public SignatureExtractorStatusProcess getSignatureExtractorStatusProcess() {
		return signatureExtractorStatusProcess;
	}

	public void setSignatureExtractorStatusProcess(SignatureExtractorStatusProcess signatureExtractorStatusProcess) {
		this.signatureExtractorStatusProcess = signatureExtractorStatusProcess;
	}

	public void setSignatureExtractorStatusProcessByTag(int signatureExtractorStatusProcessTag) {
		// Codes 0 to 5 follow the declaration order of SignatureExtractorStatusProcess, so a valid
		// code equals that constant's ordinal: code 3 gives
		// GRADIANT_SIGNATURE_STATUS_ENOUGH_SIGNATURES. Any other value, such as -1 or 6, falls to
		// default and becomes GRADIANT_SIGNATURE_STATUS_UNKNOWN_ERROR, the same result as code 5,
		// so this setter never leaves the status null. A constant added to the enum needs its own
		// case here, or its code lands in default.
		switch (signatureExtractorStatusProcessTag) {
			case 0:
				this.signatureExtractorStatusProcess = SignatureExtractorStatusProcess.GRADIANT_SIGNATURE_STATUS_PROCESSED;
				break;
			case 1:
				this.signatureExtractorStatusProcess = SignatureExtractorStatusProcess.GRADIANT_SIGNATURE_STATUS_COHERENCE_DISCARDED;
				break;
			case 2:
				this.signatureExtractorStatusProcess = SignatureExtractorStatusProcess.GRADIANT_SIGNATURE_STATUS_COMPLEXITY_DISCARDED;
				break;
			case 3:
				this.signatureExtractorStatusProcess = SignatureExtractorStatusProcess.GRADIANT_SIGNATURE_STATUS_ENOUGH_SIGNATURES;
				break;
			case 4:
				this.signatureExtractorStatusProcess = SignatureExtractorStatusProcess.GRADIANT_SIGNATURE_STATUS_FINISHED;
				break;
			case 5:
				this.signatureExtractorStatusProcess = SignatureExtractorStatusProcess.GRADIANT_SIGNATURE_STATUS_UNKNOWN_ERROR;
				break;
			default:
				this.signatureExtractorStatusProcess = SignatureExtractorStatusProcess.GRADIANT_SIGNATURE_STATUS_UNKNOWN_ERROR;
		}
	}

	public int getNumberRequestedSignatures() {
		return numberRequestedSignatures;
	}

	public void setNumberRequestedSignatures(int numberRequestedSignatures) {
		this.numberRequestedSignatures = numberRequestedSignatures;
	}

	public int getNumberProcessedSignatures() {
		return numberProcessedSignatures;
	}

	public void setNumberProcessedSignatures(int numberProcessedSignatures) {
		this.numberProcessedSignatures = numberProcessedSignatures;
	}

	/* +-------------------------------------------------------------------+
	   |                         PUBLIC METHODS                            |
	   +-------------------------------------------------------------------+ */
	public void print() {
		// Output is a framed block of verbose log lines: a header, the status, the two counts and
		// a closing rule.
		LogUtils.v("| SignatureExtractorResult ----------------------------------------------------|");
		String status = null;
		// Each listed constant is printed as its name in parentheses. A constant with no case here,
		// or no status at all, keeps the initial null and prints as "null".
		if (this.signatureExtractorStatusProcess != null) switch (this.signatureExtractorStatusProcess) {
			case GRADIANT_SIGNATURE_STATUS_PROCESSED:
				status = "( GRADIANT_SIGNATURE_STATUS_PROCESSED )";
				break;
			case GRADIANT_SIGNATURE_STATUS_COHERENCE_DISCARDED:
				status = "( GRADIANT_SIGNATURE_STATUS_COHERENCE_DISCARDED )";
				break;
			case GRADIANT_SIGNATURE_STATUS_COMPLEXITY_DISCARDED:
				status = "( GRADIANT_SIGNATURE_STATUS_COMPLEXITY_DISCARDED )";
				break;
			case GRADIANT_SIGNATURE_STATUS_ENOUGH_SIGNATURES:
				status = "( GRADIANT_SIGNATURE_STATUS_ENOUGH_SIGNATURES )";
				break;
			case GRADIANT_SIGNATURE_STATUS_FINISHED:
				status = "( GRADIANT_SIGNATURE_STATUS_FINISHED )";
				break;
			case GRADIANT_SIGNATURE_STATUS_UNKNOWN_ERROR:
				status = "( GRADIANT_SIGNATURE_STATUS_UNKNOWN_ERROR )";
				break;
		}
		// The status appears in its parenthesised form, while both counts print as plain decimal
		// ints.
		LogUtils.v("|       |-> signatureExtractorStatusProcess = " + status);
		LogUtils.v("|       |-> numberRequestedSignatures       = " + this.numberRequestedSignatures);
		LogUtils.v("|       |-> numberProcessedSignatures       = " + this.numberProcessedSignatures);
		LogUtils.v("|-------------------------------------------------------------------------------|");
	}
}
