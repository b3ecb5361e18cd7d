package com.syratec.integrations.five9adminws;

/**
 * Five9 Admin web service fault: Too many operations were requested in a period; retry later.
 */
public class OperationsLimitExceededFault extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Both WsAdmin operations declare this, so either call may be refused.
	 */
	public OperationsLimitExceededFault(String message) {
		super(message);
	}

}
