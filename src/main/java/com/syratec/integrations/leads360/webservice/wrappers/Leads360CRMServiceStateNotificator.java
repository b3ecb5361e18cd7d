package com.syratec.integrations.leads360.webservice.wrappers;

/**
 * Told by Leads360CRMWrapper, from its connecting thread, whether the Velocify service could be
 * reached.
 */
public interface Leads360CRMServiceStateNotificator {

	/**
	 * Both methods run on the connecting thread, never on the caller of recreateService.
	 */
	public void serviceConnected(String message);

	/**
	 * Not called for an attempt ended by InterruptedException.
	 */
	public void serviceDisconnected(String message);

}
