package com.syratec.integrations.five9adminws;

/**
 * A Five9 disposition, identified by its name.
 */
public class Disposition {

	/**
	 * JAXB binds this through the getter and setter; it stays null until set.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
