/*
 * Message sink that main picks as console printing or Swing dialogs.
 */
package com.syratec.integrations.leads360.dispsynch;

public interface DispSynchUI {
	
	public void notifyError(String message);
	
	public void notifyWarning(String message);
	
	public void notifyInfo(String message);	
	
	public void reportConsole(String message);

}
