/*
 * Sets up folders under the APPDATA directory, loads three XML property files into shared static
 * Properties, configures log4j and hands off to a console or Swing UI. main must set dispSynchDir
 * and logDir before any file is read. It loads envProperties first because it names the other two
 * files. saveConfig writes all three back and is also called by the GUI before each sync.
 */
package com.syratec.integrations.leads360.dispsynch;

import com.syratec.integrations.leads360.webservice.wrappers.Leads360CRMWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class DispSynch {

	private static String ENVIRONEMENT_CONFIG_FILE = "EnvConfig.xml";

	private static String LEADS360_CONFIG_FILE = "Leads360Config.xml";
	
	private static String FIVE9_CONFIG_FILE = "Five9Config.xml";
	
	private static String ARG_NO_GUI = "-nogui";
	
	private static String ARG_DEF_CONF = "-defconf";
	
	private static String APPDATA = "APPDATA";

	/**
	 * Windows separators: these are appended to the APPDATA value, giving
	 * <APPDATA>\Five9\DispSynch and <APPDATA>\Five9\Logs.
	 */
	private static String FIVE9_DIR =  "\\Five9";
	
	private static String LOG_DIR =  "\\Logs";
	
	private static String DISPSYNCH_DIR =  "\\DispSynch";
	
	private static String LOG_FILE = "DispSynch.log";

	private static final Logger LOG = Logger.getLogger(DispSynch.class);
	
	/**
	 * Holds the log settings, the proxy settings and the file names of the other two configs;
	 * saveConfig reads those names from it, so it must be loaded first.
	 */
	public static Properties envProperties;
	
	public static Properties five9Properties;
	
	public static Properties leads360Properties;
	
	public static DispSynchUI dsUI = null;
	
	/**
	 * Set by main with a trailing backslash, so a bare file name can be appended to form a path.
	 */
	private static String dispSynchDir = null;
	
	private static String logDir = null;
	
	/**
	 * All three defaults are set in memory before saving, so the files are written under the
	 * default names from the new environment properties.
	 */
	public static void createDefaultConfig(){

		// Environment config file
		envProperties = createDefaultEnvProp();
		
		//five9 config file
		five9Properties = createDefaultFive9Prop();
		
		//Leads360 config file
		leads360Properties = createDefaultLeads360Prop();
		
		saveConfig();
		
	}
	

	/**
	 * Each file has its own try block, so a failure on one is logged and the others are still
	 * written; nothing is thrown to the caller. Requires dispSynchDir and envProperties to be set.
	 */
	public static void saveConfig(){
		// Environment config file
		try (FileOutputStream out = new FileOutputStream(dispSynchDir + ENVIRONEMENT_CONFIG_FILE)) {
			envProperties.storeToXML(out,"Environement config" );
		}catch ( Exception e ) {
			LOG.error("Can't create " + ENVIRONEMENT_CONFIG_FILE, e);
		} 
		
		//five9 config file
		// The error message names the default file even when the configured file name differs.
		try (FileOutputStream out = new FileOutputStream(dispSynchDir + DispSynch.envProperties.getProperty("five9_config_file"))) {
			five9Properties.storeToXML(out,"Five9 config");
		}catch ( Exception e ) {
			LOG.error("Can't create " + FIVE9_CONFIG_FILE, e);
		}	
		
		//Leads360 config file
		try (FileOutputStream out = new FileOutputStream(dispSynchDir + DispSynch.envProperties.getProperty("leads360_config_file"))) {
			leads360Properties.storeToXML(out, "Leads360 config");
		}catch ( Exception e ) {
			LOG.error("Can't create " + LEADS360_CONFIG_FILE, e);
		}
		
	}
	
	private static Properties createDefaultFive9Prop(){
		
		Properties properties = new Properties();
		properties.put( "username","");
		properties.put( "password","");	
		
		return properties;
	}
	
	private static Properties createDefaultEnvProp(){
		Properties properties = new Properties();
		properties.setProperty("log_file", LOG_FILE);
		properties.setProperty("log_level","1");
		properties.setProperty("leads360_config_file", LEADS360_CONFIG_FILE);
		properties.setProperty("five9_config_file", FIVE9_CONFIG_FILE);
		properties.setProperty("https_proxy_host", "");
		properties.setProperty("https_proxy_port", "");
		
		return properties;
	}
	
	private static Properties createDefaultLeads360Prop(){
		Properties properties = new Properties();
		properties.put( "username","");
		properties.put( "password","");
		
		return properties;
	}
	
	/**
	 * Adds a file appender under logDir, so main must set logDir first. It keeps the root at INFO
	 * and gives the chosen level only to this package and the web-service wrapper package.
	 */
	private static void updateLogger( Properties props ){
		
		LOG.trace("updateLogger()");

		Logger rootLog = Logger.getRootLogger();
		
		try {
			String logFile = props.getProperty("log_file");
			if ( logFile == null ){
				logFile = LOG_FILE;
			}
				
			// With the defaults this writes to <APPDATA>\Five9\Logs\DispSynch.log.
			FileAppender fa = new FileAppender(new PatternLayout("%d [%t] %-5p %c %x - %m%n"), logDir+logFile );
			
			if(fa!= null){
				rootLog.addAppender(fa);	
				LOG.info("Log file=" + logFile);
			}
			
		} catch (IOException e) {
			LOG.error("Error creating log appender", e);
		}

		rootLog.setLevel( Level.INFO );

		String logLevelStr = props.getProperty("log_level");

		int logLevel = 1;
		if ( logLevelStr != null ){
			// A non-numeric value throws NumberFormatException, which main catches as fatal before
			// exiting with status 1.
			logLevel = Integer.parseInt(logLevelStr);
		}
			
		Level l = Level.INFO;
		// 0 gives INFO, 1 DEBUG, 2 TRACE and any other number INFO; e.g. "2" lets both packages
		// log at TRACE while other libraries stay at INFO.
		switch (logLevel)
		{
		case 0: 
			l = Level.INFO; 
			break;
		case 1: 
			l = Level.DEBUG; 
			break;
		case 2: 
			l = Level.TRACE; 
			break;
		default:
			l = Level.INFO;
		}
		
		Logger wrapperLog = rootLog.getLoggerRepository().getLogger(Leads360CRMWrapper.class.getPackage().getName());
		wrapperLog.setLevel(l);

		Logger dsLog = rootLog.getLoggerRepository().getLogger(DispSynch.class.getPackage().getName());
		LOG.info("Log=" + dsLog.getName() + " level=" + l);
		dsLog.setLevel(l);
		
	}

	/**
	 * Returns null when the file is missing, unreadable or not valid properties XML, so callers
	 * can fall back to defaults.
	 */
	private static Properties loadPropertyFile( String fileName ){
		Properties prop = null;
		
		try {
			prop = new Properties();
			prop.loadFromXML(new FileInputStream(fileName));
		} catch (InvalidPropertiesFormatException e) {
			LOG.error("Invalid config file format: " + fileName);
			prop = null;
		} catch (IOException e) {
			LOG.error("Can't access config file: " + fileName);
			prop = null;
		}
		return prop;
	}

	public static void main(String[] args) {
		try {
			
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					LOG.info("Shutdown hook");
				}
			});
			
			
			String env = System.getenv( APPDATA );
			
			File five9Dir = new File( env + FIVE9_DIR );
			// mkdir makes only the last directory in a path, so the FIVE9_DIR folder is created
			// before the DispSynch and Logs folders inside it.
			if(!five9Dir.exists()){
				five9Dir.mkdir();
			}
			
			dispSynchDir = env + FIVE9_DIR + DISPSYNCH_DIR;
			File dsDir = new File( dispSynchDir );
			if(!dsDir.exists()){
				dsDir.mkdir();
			}
			dispSynchDir += "\\";
			
			logDir = env + FIVE9_DIR + LOG_DIR;
			File lDir = new File( logDir );
			if(!lDir.exists()){
				lDir.mkdir();
			}
			logDir +="\\";

			//read environment properties
			envProperties = loadPropertyFile(dispSynchDir + ENVIRONEMENT_CONFIG_FILE);
			if ( envProperties == null) {
				// Standard output, because log4j has no file appender until updateLogger runs.
				System.out.println("Can't read property file. Creating default");
				envProperties = createDefaultEnvProp();
			} 
			updateLogger( envProperties );
			
			String five9ConfigFileName = DispSynch.envProperties.getProperty("five9_config_file");
			
			if ( five9ConfigFileName == null ){
				LOG.info("five9_config_file property is not set using default");
				// Writing the default name back keeps saveConfig from building a path from a
				// missing property.
				DispSynch.envProperties.setProperty("five9_config_file", FIVE9_CONFIG_FILE);
				five9ConfigFileName = FIVE9_CONFIG_FILE;
			}
			
			//read five9 properties
			five9Properties = loadPropertyFile(dispSynchDir + five9ConfigFileName);
			if ( five9Properties == null ) {
				LOG.info("Failed to read Five9 properties using defaults");
				five9Properties = createDefaultFive9Prop();
			}
			
			String leads360ConfigFileName = DispSynch.envProperties.getProperty("leads360_config_file");
			
			if ( leads360ConfigFileName == null ){
				LOG.info("leads360_config_file property is not set using default");
				DispSynch.envProperties.setProperty("leads360_config_file", LEADS360_CONFIG_FILE);
				leads360ConfigFileName = LEADS360_CONFIG_FILE;
			}
			
			leads360Properties = loadPropertyFile(dispSynchDir + leads360ConfigFileName );
			if ( leads360Properties == null ) {
				LOG.info("Failed to read Leads360 properties using defaults");
				leads360Properties = createDefaultLeads360Prop();
			}	
		
			//Process command line arguments
			Set<String> arguments = new HashSet<String>();
			for ( String a : args ){
				arguments.add(a);
			}
			
			//Create default config files
			if ( arguments.contains(ARG_DEF_CONF) ){
				// Overwrites the settings just loaded with empty defaults and writes them to disk.
				createDefaultConfig();
			}
			
			//Use console but not GUI
			if( arguments.contains(ARG_NO_GUI) ){
				// Built only after all three properties are loaded, because the GUI reads them
				// while it is constructed.
				dsUI = new DispSynchConsoleUI();
			}else{
				dsUI = new DispSynchGUI();
			}
			
			if ( arguments.contains(ARG_DEF_CONF) ){
				dsUI.notifyWarning("Default config files are created. Please update config.");
				if( arguments.contains(ARG_NO_GUI) ){
					dsUI.notifyWarning(ARG_NO_GUI + " is used. Please update config and run application again");
					// Console mode stops here with status 0; in GUI mode the window stays open so
					// the form can be filled in.
					System.exit(0);
				}
			}
			
			// Runs one synchronization on the main thread. In GUI mode main returns without this,
			// and the Swing window keeps the process alive.
			if( arguments.contains(ARG_NO_GUI) ){
				//Run sync once
				new SynchTask().run();
			}
			
		}catch (Exception e) {
			// Any exception escaping setup, including a bad log_level, is logged as fatal and ends
			// the process with status 1.
			LOG.fatal("Fatal exception: ", e);
			System.exit(1);
		}
	}

}
