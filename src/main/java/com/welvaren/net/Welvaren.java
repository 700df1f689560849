/*
 * Holds the log tag shared by the reporters and the config request.
 */
package com.welvaren.net;

public class Welvaren {
	public static final String TAG = "Welvaren";
}
