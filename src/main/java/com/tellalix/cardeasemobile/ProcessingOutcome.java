package com.tellalix.cardeasemobile;

import java.io.Serializable;

/**
 * A set of the different outcomes of processing a request.
 */
/*package*/ class ProcessingOutcome implements Serializable {
	
	/**
	 * Callers compare outcomes with ==. The private constructor means only the five constants are
	 * created here.
	 */
	private static final long serialVersionUID = 5075277208261324531L;

	/**
	 * Counter used to give each constant its position.
	 */
	private static int nextOrdinal;

	/**
	 * Position of this constant, used to map a deserialized outcome back to its constant.
	 */
	private final int ordinal;

//-------------------------------------------------------------------------
//Defined Constants
//-------------------------------------------------------------------------
	
	/**
	 * Processing failed. The errors tell what actually happened.
	 */
	static final ProcessingOutcome FAILED = new ProcessingOutcome();

	/**
	 * The request was approved.
	 */
	static final ProcessingOutcome APPROVED = new ProcessingOutcome();

	/**
	 * The request was cancelled.
	 */
	static final ProcessingOutcome CANCELLED = new ProcessingOutcome();
	
	/**
	 * Transaction voided.
	 */
	static final ProcessingOutcome VOIDED = new ProcessingOutcome();

	/**
	 * The transaction was declined.
	 */
	static final ProcessingOutcome DECLINED = new ProcessingOutcome();

	private static final ProcessingOutcome[] VALUES = { FAILED, APPROVED, CANCELLED, VOIDED, DECLINED };

	/**
	 * Only the constants above exist.
	 */
	private ProcessingOutcome() {
		ordinal = nextOrdinal++;
	}

	private Object readResolve() {
		return VALUES[ordinal];
	}
	
}
