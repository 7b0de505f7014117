package com.elderex.library;

/**
 * Listens for and handles API callbacks.
 */
public interface APIListener {
	/**
	 * called when the API functions completes.
	 * @param res the response that came from the calling function.
	 */
	public void	APICallback(RResponse res);
}
