/*
 * Declares the JAX-WS endpoint interface that WsAdminService turns into a client proxy and
 * Five9AdminStandIn implements; each operation reports failure through its declared fault
 * exceptions.
 */
package com.syratec.integrations.five9adminws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Five9 Admin web service interface, with the operations that the disposition synchronization uses.
 */
@WebService(name = "WsAdmin", targetNamespace = "http://service.admin.ws.syratec.com/")
public interface WsAdmin {

	@WebMethod
	@WebResult(name = "return")
	public Disposition getDisposition(@WebParam(name = "dispositionName") String dispositionName)
			throws DispositionNotFoundFault, OperationsLimitExceededFault;

	@WebMethod
	public void createDisposition(@WebParam(name = "disposition") Disposition disposition)
			throws IncorrectArgumentFault, OperationsLimitExceededFault;

}
