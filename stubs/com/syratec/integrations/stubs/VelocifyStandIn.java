/*
 * Stand-in for the Velocify (Leads360) ClientService, which can't be reached from here: a small
 * SOAP 1.1 service on localhost that answers GetActionTypes with the titles it is started with.
 */
package com.syratec.integrations.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VelocifyStandIn {

	public static final String PATH = "/ClientService.asmx";

	/** Starts the service on localhost at the port (0: a free one). */
	public static HttpServer start(int port, String username, String password, List<String> titles) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(PATH, exchange -> {
			try {
				// Any GET, with or without ?WSDL, gets the plain text ClientService with status
				// 200, where the real ASMX service returns a WSDL document; Leads360CRMWrapper
				// checks only the status.
				if (!"POST".equals(exchange.getRequestMethod())) {
					send(exchange, 200, "ClientService");
					return;
				}
				Document call;
				try (InputStream body = exchange.getRequestBody()) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					call = factory.newDocumentBuilder().parse(body);
				}
				// Every POST is answered as GetActionTypes, whatever its SOAPAction header or body
				// element names.
				String user = call.getElementsByTagNameNS("*", "username").item(0).getTextContent();
				String passw = call.getElementsByTagNameNS("*", "password").item(0).getTextContent();
				if (!username.equals(user) || !password.equals(passw)) {
					send(exchange, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
							+ "<faultstring>Invalid username or password</faultstring></soap:Fault>"));
					return;
				}
				StringBuilder types = new StringBuilder();
				for (int i = 0; i < titles.size(); i++) {
					types.append("<ActionType ActionTypeId=\"").append(i + 1).append("\" ActionTypeTitle=\"")
							.append(titles.get(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"))
							.append("\"/>");
				}
				send(exchange, 200, envelope("<GetActionTypesResponse xmlns=\"https://service.leads360.com\">"
						+ "<GetActionTypesResult><ActionTypes>" + types + "</ActionTypes></GetActionTypesResult>"
						+ "</GetActionTypesResponse>"));
			} catch (Exception e) {
				send(exchange, 500, envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
						+ e.getClass().getSimpleName() + "</faultstring></soap:Fault>"));
			}
		});
		server.start();
		return server;
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

}
