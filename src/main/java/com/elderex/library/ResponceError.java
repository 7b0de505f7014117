/*
 * Two-state error flag with integer codes.
 */
package com.elderex.library;

public enum ResponceError {

	NoError(0),
	Error(1);

	private final int index;

	ResponceError(int index) {
		this.index = index;
	}

	public int index() {
		return index;
	}
	
	/**
	 * Unknown codes fall back to NoError, so ToEnum(5) returns NoError.
	 */
	public static ResponceError ToEnum(int index) {
	    for (ResponceError s : values()) {
	        if (s.index() == index) return s;
	    }
	    return NoError;
	}
}
