package com.syratec.integrations.five9adminws;

/**
 * Five9 Admin web service fault: No disposition has the requested name.
 */
public class DispositionNotFoundFault extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * WsAdmin.getDisposition declares this for a name no disposition has.
	 */
	public DispositionNotFoundFault(String message) {
		super(message);
	}

}
