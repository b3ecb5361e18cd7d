/*
 * Implements the UI by printing each message to standard output behind a fixed prefix for its
 * kind, e.g. notifyWarning("x") prints "DispSynch WARNING: x"; main picks it for -nogui.
 */
package com.syratec.integrations.leads360.dispsynch;

public class DispSynchConsoleUI implements DispSynchUI {

	private static final String NOTIFY_ERROR = "DispSynch ERROR: ";

	private static final String NOTIFY_WARNING = "DispSynch WARNING: ";

	private static final String NOTIFY_INFO = "DispSynch: ";

	private static final String NOTIFY_REPORT = "DispSynch REPORT: ";

	@Override
	public void notifyError(String message) {
		System.out.println(NOTIFY_ERROR + message);
	}

	@Override
	public void notifyWarning(String message) {
		System.out.println(NOTIFY_WARNING + message);
	}

	@Override
	public void notifyInfo(String message) {
		System.out.println(NOTIFY_INFO + message);
	}

	@Override
	public void reportConsole(String message) {
		System.out.println(NOTIFY_REPORT + message);
	}	

}
