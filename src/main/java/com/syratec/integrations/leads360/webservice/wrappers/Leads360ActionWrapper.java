/*
 * Holds one Velocify action type title, set once from the ActionTypeTitle attribute and never
 * changed.
 */
package com.syratec.integrations.leads360.webservice.wrappers;

/**
 * One Velocify action type.
 */
public class Leads360ActionWrapper {

	private final String actionTypeTitle;

	public Leads360ActionWrapper(String actionTypeTitle) {
		this.actionTypeTitle = actionTypeTitle;
	}

	public String getActionTypeTitle() {
		return actionTypeTitle;
	}

}
