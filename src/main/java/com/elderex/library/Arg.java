package com.elderex.library;

/**
 * Used to create parameters for Restful API calls. <P> Example: <code>Arg a = new
 * Arg("Key","value");</code>
 */
public class Arg {

	public Arg(String name, String value) {

		this.Name = name;
		this.Value = value;
	}

	/**
	 * preSafe otherwise stays false; this overload sets it at construction.
	 */
	public Arg(String name, String value, boolean preSafe) {
		this.Name = name;
		this.Value = value;
		this.preSafe = preSafe;
	}

	public String Name;
	public String Value;

	public boolean preSafe = false;
}
