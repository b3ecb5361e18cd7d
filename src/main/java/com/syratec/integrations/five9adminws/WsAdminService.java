/*
 * Builds a JAX-WS client from a WSDL location and service name and hands out WsAdmin proxies for
 * its one port.
 */
package com.syratec.integrations.five9adminws;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Five9 Admin web service client, built from the WSDL at the given location.
 */
@WebServiceClient(name = "WsAdminService", targetNamespace = "http://service.admin.ws.syratec.com/")
public class WsAdminService extends Service {

	public WsAdminService(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	@WebEndpoint(name = "WsAdminPort")
	public WsAdmin getWsAdminPort() {
		return super.getPort(new QName("http://service.admin.ws.syratec.com/", "WsAdminPort"), WsAdmin.class);
	}

}
