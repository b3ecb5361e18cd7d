/*
 * Stand-in for the Five9 Admin web service, which can't be reached from here: a small JAX-WS
 * endpoint on localhost that keeps dispositions in memory.
 */
package com.syratec.integrations.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syratec.integrations.five9adminws.Disposition;
import com.syratec.integrations.five9adminws.DispositionNotFoundFault;
import com.syratec.integrations.five9adminws.IncorrectArgumentFault;
import com.syratec.integrations.five9adminws.WsAdmin;

/**
 * Unlike the Five9 Admin service, which limits how many operations an account may run in a period,
 * neither method here throws OperationsLimitExceededFault; dispositions live only in memory for
 * the life of this object.
 */
@WebService(serviceName = "WsAdminService", portName = "WsAdminPort",
		targetNamespace = "http://service.admin.ws.syratec.com/",
		endpointInterface = "com.syratec.integrations.five9adminws.WsAdmin")
public class Five9AdminStandIn implements WsAdmin {

	public static final String PATH = "/wsadmin/AdminWebService";

	public final Set<String> dispositions = ConcurrentHashMap.newKeySet();

	public HttpServer server;

	/** Starts the service on localhost at the port (0: a free one), holding the given dispositions. */
	public static Five9AdminStandIn start(int port, Collection<String> dispositions) throws IOException {
		Five9AdminStandIn service = new Five9AdminStandIn();
		service.dispositions.addAll(dispositions);
		service.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		service.server.setExecutor(Executors.newCachedThreadPool());
		HttpContext context = service.server.createContext(PATH);
		context.getFilters().add(new WsdlForUserFilter());
		Endpoint.create(service).publish(context);
		service.server.start();
		return service;
	}

	@Override
	public Disposition getDisposition(String dispositionName) throws DispositionNotFoundFault {
		if (!dispositions.contains(dispositionName)) {
			throw new DispositionNotFoundFault("Disposition not found: " + dispositionName);
		}
		Disposition disposition = new Disposition();
		disposition.setName(dispositionName);
		return disposition;
	}

	@Override
	public void createDisposition(Disposition disposition) throws IncorrectArgumentFault {
		if (disposition.getName() == null || disposition.getName().isEmpty()) {
			throw new IncorrectArgumentFault("Disposition name is empty");
		}
		dispositions.add(disposition.getName());
		System.out.println("Five9 stand-in: disposition created: " + disposition.getName());
	}

	/** Answers "?wsdl&user=NAME", which the JAX-WS endpoint refuses, with the endpoint's "?wsdl". */
	private static class WsdlForUserFilter extends Filter {
		@Override
		public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
			String query = exchange.getRequestURI().getRawQuery();
			if (query == null || !query.startsWith("wsdl&")) {
				chain.doFilter(exchange);
				return;
			}
			URL wsdl = new URL("http://localhost:" + exchange.getLocalAddress().getPort() + PATH + "?wsdl");
			try (InputStream in = wsdl.openStream()) {
				byte[] body = in.readAllBytes();
				exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		}

		@Override
		public String description() {
			return "WSDL for ?wsdl&user=NAME";
		}
	}

}
