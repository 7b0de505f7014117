package com.elderex.library;

/**
 * Rather than commenting out pieces of code when developing features that are in early stages
 * the Debugger is used instead.
 */
public class Debugger {
	/**
	 * Shows acorni costs throughout the application
	 */
	public final static boolean SHOWACORNICOSTS = false;

	/**
	 * Whether call waiter notifications are displayed.
	 */
	public final static boolean DISPLAY_CALLWAITER = true;

	/**
	 * Whether hiding general info is allowed.
	 */
	public final static boolean ALLOWHIDEGENINFO = true;

	/**
	 * While forced every elderex related action will occur inside this restaurant. This is in
	 * place to simplify elderex testing.
	 */
	public final static boolean FORCENEEBBLERESTAURANT = false;


	/**
	 * while true the menu will load with booking cancel and update available options
	 */
	public final static boolean FORCEMENUBOOKING = false;


}
