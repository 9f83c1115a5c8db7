/*
 * Holds what SignatureMatcher.match returns: a decision, alongside the score and the threshold.
 * The no-argument constructor sets the decision to unknown, the score to -1 and the threshold to
 * 0, so a result that nothing fills afterwards still reads as undecided.
 * setSignatureMatcherDecisionByTag turns an integer code into the enum, and print logs all three
 * fields.
 */
package org.talvador.biometrics.signature.matcher;

import org.talvador.biometrics.signature.utils.LogUtils;

/**
 * Class that represents the Signature Matcher Result.
 *
 * @file SignatureMatcherResult.java
 * @brief Class that represents the Signature Matcher Result.
 */
public class SignatureMatcherResult {

	/* +-------------------------------------------------------------------+
	   |                             ATTRIBUTES                            |
	   +-------------------------------------------------------------------+ */
	public SignatureMatcherDecision signatureMatcherDecision;
	/**
	 * Score starts at -1 and threshold at 0 in the constructor; the setters store any float
	 * unchanged.
	 */
	public float score;
	public float threshold;

	/* +-------------------------------------------------------------------+
	   |                            CONSTRUCTOR                            |
	   +-------------------------------------------------------------------+ */
	/**
	 * Constructor.
	 */
	public SignatureMatcherResult() {
		this.signatureMatcherDecision = SignatureMatcherDecision.GRADIANT_SIGNATURE_MATCH_UNKNOWN;
		this.score = -1;
		this.threshold = 0;
	}

	/* -------------------------------------------------------------------+
	   |                              GETTER & SETTER                      |
	   +------------------------------------------------------------------ */
	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public float getThreshold() {
		return threshold;
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	public SignatureMatcherDecision getSignatureMatcherDecision() {
		return signatureMatcherDecision;
	}

	public void setSignatureMatcherDecision(SignatureMatcherDecision signatureMatcherDecision) {
		this.signatureMatcherDecision = signatureMatcherDecision;
	}

	public void setSignatureMatcherDecisionByTag(int signatureMatcherDecisionTag) {
		// Codes 0 to 2 match the declaration order of SignatureMatcherDecision. Every other code,
		// including 3 (the ordinal of GRADIANT_SIGNATURE_MATCH_UNKNOWN) and negative values, maps
		// to GRADIANT_SIGNATURE_MATCH_UNKNOWN, so this setter never leaves the decision null.
		switch (signatureMatcherDecisionTag) {
			case 0:
				this.signatureMatcherDecision = SignatureMatcherDecision.GRADIANT_SIGNATURE_MATCH_GENUINE;
				break;
			case 1:
				this.signatureMatcherDecision = SignatureMatcherDecision.GRADIANT_SIGNATURE_MATCH_SUSPICIOUS;
				break;
			case 2:
				this.signatureMatcherDecision = SignatureMatcherDecision.GRADIANT_SIGNATURE_MATCH_IMPOSTOR;
				break;
			default:
				this.signatureMatcherDecision = SignatureMatcherDecision.GRADIANT_SIGNATURE_MATCH_UNKNOWN;
		}
	}

	/* +-------------------------------------------------------------------+
	   |                         PUBLIC METHODS                            |
	   +-------------------------------------------------------------------+ */
	public void print() {
		LogUtils.v("| SignatureMatcherResult ----------------------------------------------------|");
		LogUtils.v("|       |-> score                    = " + this.score);
		LogUtils.v("|       |-> threshold                = " + this.threshold);
		// String concatenation prints the enum constant's name, or "null" if
		// setSignatureMatcherDecision stored null.
		LogUtils.v("|       |-> signatureMatcherDecision = " + this.signatureMatcherDecision);
		LogUtils.v("|----------------------------------------------------------------------------|");
	}
}
