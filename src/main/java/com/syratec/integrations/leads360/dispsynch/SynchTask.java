/*
 * Runs one synchronization pass that reads action types from the Leads360 (Velocify) CRM and
 * creates a Five9 disposition named after each action's title. run() sets the proxy system
 * properties, configures the Five9 admin port with basic credentials, starts the Leads360 wrapper
 * and polls until its connection callback fires, then fetches actions, maps them to dispositions
 * and saves them one by one. Configuration comes from the static property sets on DispSynch, and
 * progress and errors go to DispSynch.dsUI. The taskRunning flag is shared by run(), stopTask()
 * and the wrapper's disconnect callback, and clearing it ends the connection wait early.
 */
package com.syratec.integrations.leads360.dispsynch;

import com.syratec.integrations.five9adminws.Disposition;
import com.syratec.integrations.five9adminws.DispositionNotFoundFault;
import com.syratec.integrations.five9adminws.IncorrectArgumentFault;
import com.syratec.integrations.five9adminws.OperationsLimitExceededFault;
import com.syratec.integrations.five9adminws.WsAdmin;
import com.syratec.integrations.five9adminws.WsAdminService;
import com.syratec.integrations.leads360.webservice.wrappers.Leads360ActionWrapper;
import com.syratec.integrations.leads360.webservice.wrappers.Leads360CRMServiceStateNotificator;
import com.syratec.integrations.leads360.webservice.wrappers.Leads360CRMWrapper;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import org.apache.log4j.Logger;

/**
 * Synchronization task. Retrieve Actions from Leads360 and create corresponding dispositions in Five9.
 * 
 */
public class SynchTask implements Runnable {
	private static final Logger LOG = Logger.getLogger(SynchTask.class);
	//max attempts busy operation
	private static final int MAX_OPERATION_RETRY = 10;
	
	//Five9 Admin web service port
	private WsAdmin five9AdminWSPort = null;
	//Leads360 port
	Leads360CRMWrapper leads360Port = null;
	//is Five9 admin web service ready
	private boolean five9ServiceConnected = false;
	//is Leads360 ready
	private volatile boolean leads360ServiceConnected = false;
	//leads360 password and username
	private String leadsUsername;
	/**
	 * Read in initLeads360WS and passed again on the getActionTypes call rather than stored in the
	 * wrapper.
	 */
	private String leadsPassword;
	//five9 aunthentication values
	private String five9Username;
	/**
	 * Placed in the port's request context as the basic-auth password; when it is not configured
	 * this is only logged.
	 */
	private String five9Password;
	//started
	private volatile boolean taskRunning = false;
	//URL of the wsdl
	private static String adminWSURLString = "https://api.syratec.com/wsadmin/AdminWebService?wsdl";
	
	//check if task is running
	public boolean isRunning() {
		return taskRunning;
	}
	
	//stop the task
	public void stopTask() {
		// Clearing the flag lets the wait loop in initLeads360WS exit on its next one-second check
		// instead of running to the end.
		taskRunning = false;
		//cancel waiting of the Leads360 web service
		if (leads360Port != null) {
			leads360Port.stopService();
		}
	}
	
	//initialize proxy
	public void initProxy() {
		LOG.info("initProxy()");
		// Both values must be present, since one alone leaves the JVM untouched; the values go
		// into JVM-wide system properties, so they apply to other HTTPS connections in the process
		// too.
		String proxyHost = DispSynch.envProperties.getProperty("https_proxy_host");
		String proxyPort = DispSynch.envProperties.getProperty("https_proxy_port");

		if((proxyHost != null) && (proxyPort != null)) {
			LOG.info("Setting proxy properties: proxyHost = " + proxyHost +", proxyPort = " + proxyPort);
			System.getProperties().put( "https.proxyHost", proxyHost);
	    	System.getProperties().put( "https.proxyPort", proxyPort);
		}
		else 
			LOG.info("Proxy is not set");
	}

	//initialize Five9 Admin web service
	public void initFive9AdminWS() {
		DispSynch.dsUI.reportConsole("Initializing Five9 Admin web service");
		LOG.info("initFive9AdminWS()");
		// Reset first so that a failed initialization leaves the task disconnected, and run() then
		// skips the sync.
		five9ServiceConnected = false;
		
		try {
			//read Five9 credentials
			five9Username = DispSynch.five9Properties.getProperty("username");
			five9Password = DispSynch.five9Properties.getProperty("password");
			LOG.info("Setting Five9 credentials: " + five9Username + " , *********");
			
			// Missing credentials are only logged; execution continues with the null value.
			if(five9Username == null) {
				LOG.error("Five9 username is not configured");
			} else if(five9Password == null) {
				LOG.error("Five9 password is not configured");
			}
			
			URL wsdlUrl = null;
			try {
				String customWSURLString = DispSynch.five9Properties.getProperty("custom_ws_url");
				if(customWSURLString == null) {
					customWSURLString = adminWSURLString;
				}
				LOG.info("Getting wsdl at: " + customWSURLString);
				// The username is appended as one more query parameter, so a base URL ending in
				// ?wsdl with user "j doe" becomes ...?wsdl&user=j+doe; a custom URL therefore
				// needs its own query string already.
				wsdlUrl = new URL(customWSURLString + "&user=" + URLEncoder.encode(five9Username, "UTF-8"));
			} catch(Exception e) {
				LOG.error("Failed to parse URL", e);
				DispSynch.dsUI.notifyError("Can't parse URL for Five9 webservice.");
			}
				
			// If URL building failed, wsdlUrl is null here; any exception from creating the
			// service or port falls to the outer catch and the flag stays false.
			WsAdminService adminWSService = new WsAdminService(wsdlUrl, new QName("http://service.admin.ws.syratec.com/", "WsAdminService"));
			LOG.info("Getting Five9 Admin WS Port()");
			five9AdminWSPort = adminWSService.getWsAdminPort();
			
			BindingProvider five9AdminWSPortBP = (BindingProvider) five9AdminWSPort;
			//set credentials for the Five9AdminWS service 
			five9AdminWSPortBP.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, five9Username);
			five9AdminWSPortBP.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, five9Password);
			// The flag means the port is configured; no request has gone to the service yet, so
			// wrong credentials show up only when dispositions are processed.
			five9ServiceConnected = true;

		} catch (Exception e) {
			LOG.error(" initFive9AdminWS() failed: ", e);
			DispSynch.dsUI.notifyError("Can't connect to Five9 webserivce.Please check the network settings and username");
		} catch (Error e) {
			// Errors are logged without a UI notification and also leave five9ServiceConnected
			// false.
			LOG.error(" initFive9AdminWS() failed: ", e);
		}
	}

	//initialize Leads360 web service
	public void initLeads360WS() {
		// Reset before connecting so a true value left over from an earlier run cannot skip the
		// wait loop.
		leads360ServiceConnected = false;
		DispSynch.dsUI.reportConsole("Initializing Velocify web service");
		LOG.info("initLeads360WS()");
		
		try{
			//read proxy properties
			String proxyHost = DispSynch.envProperties.getProperty("https_proxy_host");
			String proxyPort = DispSynch.envProperties.getProperty("https_proxy_port");
			
			leadsUsername = DispSynch.leads360Properties.getProperty("username");
			leadsPassword = DispSynch.leads360Properties.getProperty("password");
			LOG.info("Setting leads360 credentials: " + leadsUsername + " , *********");		
			
			if(leadsUsername == null) {
				LOG.error("Leads360 username is not configured");
			} else if(leadsPassword == null) {
				LOG.error("Leads360 password is not configured");
			}
			
			//start connecting process (that can take a very long time;
			//the process is running in the separate thread, that can be stopped (in case of Application shutdown)
			
			leads360Port = new Leads360CRMWrapper(proxyHost, proxyPort, new Leads360CRMServiceStateNotificator() {
                  // The callbacks are invoked by the wrapper while connecting in its own thread;
                  // the flag is volatile, so the polling loop below sees the change.
                  @Override
                  public void serviceConnected(String message) {
                	  LOG.info(message);
                	  leads360ServiceConnected = true;
                  }

                  @Override
                  public void serviceDisconnected(String message) {
                	  //fatal error occurred: stop the task
                	  SynchTask.this.taskRunning = false;                	  
                	  // Clearing taskRunning here makes the wait loop stop and keeps run() from
                	  // syncing.
                	  leads360ServiceConnected = false;                	  
                	  LOG.info(message);
                  }
			});
		
			//create service proxy
			leads360Port.recreateService();
			
			//wait for the service creation (in the separate thread)
			for(int i=1;i < 30; i++) {
				// The loop runs at most 29 times (i from 1 to 29) with one-second sleeps, so the
				// wait lasts about 29 seconds; it breaks as soon as the service connects or the
				// task is stopped.
				LOG.debug("Task running" + taskRunning);
				if(taskRunning && !leads360ServiceConnected) {
					LOG.debug("Connecting Leads360 web service" + i);					
					Thread.sleep(1000);
				} else {
					break;
				}
			}
			
			// Reached alike on timeout, stop or disconnect; run() then skips the sync because the
			// flag is false.
			if(!leads360ServiceConnected) { 
				LOG.error("initLeads360WS() failed: please check the network connection");
				DispSynch.dsUI.notifyError("Can't connect to Velocify webservice. Please check the network settings");
			}
		} catch(Exception e) {
			LOG.error("initLeads360WS() failed", e);
			DispSynch.dsUI.notifyError("Can't connect to Velocify webservice. Please check the network settings");
		}
	}
	
	/**
	 * Performs a single pass and returns; the task does not loop, so each synchronization needs a
	 * new run.
	 */
	public void run() {
		taskRunning = true;
		LOG.info("run()");

		initProxy();		
		//initialize systems
		initFive9AdminWS();
		initLeads360WS();
		
		//do this only if service was started
		if (leads360ServiceConnected && five9ServiceConnected) {
			
			
			//get Actions from Leads360
			List<Leads360ActionWrapper> actions = getLeads360ActionTypes();
			
			// A null list means the fetch failed and was already reported; an empty list saves
			// nothing.
			if(actions != null) {
				//prepare disposition for Five9
				List<Disposition> dispositions = prepareFive9Dispositions(actions);
				//save dispositions to Five9
				saveFive9Dispositions(dispositions);
			}
		}
		
		//stop Leads360 configured service
		if (leads360Port != null) {
			// Cleanup runs whether or not the sync happened, so the wrapper is stopped after a
			// failed connection as well.
			leads360Port.stopService();
		}
		leads360ServiceConnected = false;
		
		// Cleared last so isRunning() stays true until cleanup has finished.
		taskRunning = false;
	}
	
	//get Leads360 action types
	public List<Leads360ActionWrapper> getLeads360ActionTypes(){
		LOG.info("getLeads360ActionTypes");
		List<Leads360ActionWrapper> actionList = null;		
		try {
			// Any exception, including one from a null result, is reported as a credentials
			// problem and null is returned.
			actionList = leads360Port.getActionTypes(leadsUsername,leadsPassword).getActionList();
		} catch (Exception e) {
			LOG.error("getLeads360ActionTypes() failed", e);
			DispSynch.dsUI.notifyError("Can't retrieve Velocify Actions. Please check the credentials");
		}
		
		return actionList;
	}
	
	//build a list of Five9 dispositions for actions retrieved from Leads360 
	public List<Disposition> prepareFive9Dispositions(List<Leads360ActionWrapper> actionList){
		LOG.info("prepareFive9Dispositions()");
		List<Disposition> dispositions = new ArrayList<Disposition>();
		// Only the action title is copied; other disposition fields keep their defaults, and
		// duplicate titles are not merged here.
		for(Leads360ActionWrapper action : actionList) {
			Disposition d = new Disposition();
			d.setName(action.getActionTypeTitle());
			
			dispositions.add(d);
		}
		return dispositions;
	}
	
	//save dispositions to Five9 system
	public void saveFive9Dispositions(List<Disposition> toAdd) {
		LOG.info("saveFive9Dispositions()");
		
		//check the dispositions one by one
		for(Disposition disposition : toAdd) {
			// Each disposition has its own retry counter, so one that hits the limit does not use
			// up retries for the next.
			try {
				boolean checked = false;
				int retry = 0;
				while(!checked) {
					try {
						createFive9Disposition(disposition);
						checked = true;
					} catch(OperationsLimitExceededFault e) {
						// Up to 10 retries at 10 seconds each, so one disposition can wait about
						// 100 seconds before it is skipped with a console message.
						if(retry < MAX_OPERATION_RETRY) {
							LOG.warn("Failed to add Five9 dsposition: " + e.getMessage() + " retrying in 10 seconds");
							retry++;
							// An interruption during the sleep falls to the outer catch, which
							// reports it and moves on to the next disposition.
							Thread.sleep(10000);
						}
						else {
							DispSynch.dsUI.reportConsole("Failed to add Five9 disposition: operations limit exceeded");
							checked = true;
						}
					}
				}
				
			} catch (Exception e) {
				LOG.error("Failed to add Five9 disposition", e);
				DispSynch.dsUI.reportConsole("Failed to add Five9 disposition: " + disposition.getName() + " " + e.getMessage());
			}
		}
	}
	
	/**
	 * Looks a disposition up by name and creates it only when missing; only
	 * OperationsLimitExceededFault leaves this method, so the caller can retry, and every other
	 * failure is logged and reported here.
	 */
	public void createFive9Disposition(Disposition disposition) throws OperationsLimitExceededFault {
		try {
			Disposition existingDisposition = null;
			LOG.debug("checking Five9 disposition: " + disposition.getName());
			DispSynch.dsUI.reportConsole("Processing Velocify Action: " + disposition.getName());
			try {
				// DispositionNotFoundFault is the expected outcome for a new name; a null return
				// is handled the same way.
				existingDisposition = five9AdminWSPort.getDisposition(disposition.getName());
			} catch(DispositionNotFoundFault e) {
				LOG.debug("Five9 disposition not found: " + disposition.getName());
			}

			if(existingDisposition == null) {
				try {
					LOG.debug("creating Five9 disposition:" + disposition.getName());
					five9AdminWSPort.createDisposition(disposition);
					DispSynch.dsUI.reportConsole("Five9 Disposition is created: " + disposition.getName());
				} catch(IncorrectArgumentFault e) {
					// Rejected arguments are reported as a normal outcome and are not retried.
					LOG.info("Failed to add Five9 disposition: " + disposition.getName(), e);
					DispSynch.dsUI.reportConsole("Failed to add Five9 disposition: " + e.getMessage());
				}
			} else {
				DispSynch.dsUI.reportConsole("Five9 Disposition already exist: " + disposition.getName());
			}

		} catch (Exception e) {
			// Rethrown from this generic catch because the limit fault can come from either the
			// lookup or the create call.
			if(e instanceof OperationsLimitExceededFault) {
				throw (OperationsLimitExceededFault)e;
			}
			LOG.error("Failed to add Five9 disposition", e);
			DispSynch.dsUI.reportConsole("Failed to add Five9 disposition: " + disposition.getName() + " " + e.getMessage());
		}
	}

}
