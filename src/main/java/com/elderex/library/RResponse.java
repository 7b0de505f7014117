/*
 * Pairs a response string with a ResponceError status.
 */
package com.elderex.library;

public class RResponse {

	public String Responce;
	public ResponceError Error;
	
}
