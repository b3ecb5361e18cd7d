/*
 * Calls the Velocify ClientService with hand-built SOAP 1.1 envelopes sent through java.net.http.
 * recreateService starts a daemon thread that builds an HttpClient and fetches the WSDL as a
 * reachability check. Only then does that thread publish the client in the volatile field and tell
 * the notificator. stopService cancels that thread and drops the client. getActionTypes sends
 * through the last published client, so it needs a successful connect first.
 */
package com.syratec.integrations.leads360.webservice.wrappers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Wrapper of the Velocify (Leads360) ClientService, a SOAP 1.1 web service. The service address is
 * the real one unless the system property leads360.service.url names another.
 */
public class Leads360CRMWrapper {

	private static final Logger LOG = Logger.getLogger(Leads360CRMWrapper.class);

	public static final String SERVICE_URL_PROPERTY = "leads360.service.url";

	private static final String DEFAULT_SERVICE_URL = "https://service.leads360.com/ClientService.asmx";

	private static final String SERVICE_NAMESPACE = "https://service.leads360.com";

	private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String proxyHost;
	private final String proxyPort;
	private final Leads360CRMServiceStateNotificator notificator;
	/**
	 * Read when the wrapper is built, so a later change to the property affects only wrappers
	 * built afterwards.
	 */
	private final String serviceUrl = System.getProperty(SERVICE_URL_PROPERTY, DEFAULT_SERVICE_URL);

	private volatile HttpClient client;
	/**
	 * Touched only inside the synchronized methods.
	 */
	private Thread connectingThread;

	public Leads360CRMWrapper(String proxyHost, String proxyPort, Leads360CRMServiceStateNotificator notificator) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.notificator = notificator;
	}

	/**
	 * Returns at once; a thread of its own checks that the service answers and then tells the
	 * notificator.
	 */
	public synchronized void recreateService() {
		// Stopping first interrupts any earlier attempt and clears the client until the new
		// attempt succeeds.
		stopService();
		connectingThread = new Thread(this::connect, "Leads360 connection");
		// A daemon thread can't keep the JVM running while an attempt hangs.
		connectingThread.setDaemon(true);
		connectingThread.start();
	}

	private void connect() {
		try {
			HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20));
			// The proxy applies only when host and port are both non-empty; a port like 80a makes
			// parseInt throw, and the generic catch reports it as disconnected.
			if (proxyHost != null && !proxyHost.isEmpty() && proxyPort != null && !proxyPort.isEmpty()) {
				LOG.info("Using HTTPS proxy " + proxyHost + ":" + proxyPort);
				builder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))));
			}
			HttpClient newClient = builder.build();
			LOG.info("Connecting Velocify web service at " + serviceUrl);
			HttpResponse<Void> response = newClient.send(HttpRequest.newBuilder(URI.create(serviceUrl + "?WSDL")).build(),
					HttpResponse.BodyHandlers.discarding());
			// Only status 200 keeps the client; a 404 gives the message "Velocify web service is
			// not available: java.io.IOException: HTTP status 404".
			if (response.statusCode() != 200) {
				throw new IOException("HTTP status " + response.statusCode());
			}
			client = newClient;
			notificator.serviceConnected("Velocify web service is connected: " + serviceUrl);
		} catch (InterruptedException e) {
			LOG.info("Connecting Velocify web service is cancelled");
		} catch (Exception e) {
			LOG.error("Can't connect Velocify web service at " + serviceUrl, e);
			notificator.serviceDisconnected("Velocify web service is not available: " + e);
		}
	}

	/**
	 * Cancels a connection still under way and ends the service.
	 */
	public synchronized void stopService() {
		if (connectingThread != null && connectingThread.isAlive()) {
			connectingThread.interrupt();
		}
		connectingThread = null;
		client = null;
	}

	/**
	 * Calls GetActionTypes; a SOAP fault or a network error is thrown.
	 */
	public Leads360ActionTypesWrapper getActionTypes(String username, String password) throws Exception {
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + SOAP_NAMESPACE + "\"><soap:Body>"
				+ "<GetActionTypes xmlns=\"" + SERVICE_NAMESPACE + "\"><username>" + escape(username) + "</username>"
				+ "<password>" + escape(password) + "</password></GetActionTypes></soap:Body></soap:Envelope>";
		HttpRequest request = HttpRequest.newBuilder(URI.create(serviceUrl))
				.header("Content-Type", "text/xml; charset=utf-8")
				.header("SOAPAction", "\"" + SERVICE_NAMESPACE + "/GetActionTypes\"")
				.POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
		// The body is parsed whatever the status, since SOAP 1.1 faults come with status 500 and
		// still carry the fault.
		HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the NS lookups below would match nothing.
		factory.setNamespaceAware(true);
		Document answer;
		try (InputStream body = response.body()) {
			answer = factory.newDocumentBuilder().parse(body);
		}
		NodeList faults = answer.getElementsByTagNameNS(SOAP_NAMESPACE, "Fault");
		if (faults.getLength() > 0) {
			// getTextContent joins all text under Fault, so faultcode soap:Client with faultstring
			// Invalid username or password gives "Velocify fault: soap:ClientInvalid username or
			// password".
			throw new IOException("Velocify fault: " + faults.item(0).getTextContent().trim());
		}
		List<Leads360ActionWrapper> actions = new ArrayList<Leads360ActionWrapper>();
		// Matched in any namespace; a missing ActionTypeTitle attribute gives an empty title, and
		// no ActionType elements give an empty list.
		NodeList actionTypes = answer.getElementsByTagNameNS("*", "ActionType");
		for (int i = 0; i < actionTypes.getLength(); i++) {
			actions.add(new Leads360ActionWrapper(((Element) actionTypes.item(i)).getAttribute("ActionTypeTitle")));
		}
		return new Leads360ActionTypesWrapper(actions);
	}

	/**
	 * & goes first so the ampersands of entities added later aren't escaped again: A&B<C becomes
	 * A&amp;B&lt;C.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
