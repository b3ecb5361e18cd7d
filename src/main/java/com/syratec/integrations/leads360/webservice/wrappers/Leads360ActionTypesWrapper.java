package com.syratec.integrations.leads360.webservice.wrappers;

import java.util.List;

/**
 * The answer of a GetActionTypes call: the account's action types.
 */
public class Leads360ActionTypesWrapper {

	private final List<Leads360ActionWrapper> actionList;

	/**
	 * The list passed in is kept and returned as is, not copied.
	 */
	public Leads360ActionTypesWrapper(List<Leads360ActionWrapper> actionList) {
		this.actionList = actionList;
	}

	public List<Leads360ActionWrapper> getActionList() {
		return actionList;
	}

}
