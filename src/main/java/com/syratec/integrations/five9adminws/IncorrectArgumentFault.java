package com.syratec.integrations.five9adminws;

/**
 * Five9 Admin web service fault: An argument of the call is not valid.
 */
public class IncorrectArgumentFault extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * WsAdmin.createDisposition declares this when the disposition given is not valid.
	 */
	public IncorrectArgumentFault(String message) {
		super(message);
	}

}
