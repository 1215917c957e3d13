/*
 * Both debugLog overloads have empty bodies, so calls do nothing.
 */
package tv.vhx.util;

public class LoggerHelper {

	public static void debugLog(Object classContext, String logMessage) {
	}

	public static void debugLog(String classContext, String logMessage) {
	}
}
