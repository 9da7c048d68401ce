/*
 * Warns the user, from the UI thread, when the running Java major version is below 11, with one
 * button that opens the setup docs page and one that closes the dialog.
 */
package com.raldefen.realfire.internal.javaversion;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.DialogButton;
import com.raldefen.realfire.internal.ui.Utils;

public class JavaVersionChecker {

	public static void showOutdatedWarning() {
		// Returns before touching the UI, so nothing is scheduled on Java 11 or newer.
		if(!isJavaOutdated()) return;
		
		Utils.runInUiThread(() -> {
			StringBuilder msg = new StringBuilder();
			msg.append("Your current Java version [").append(getJavaVersion()).append("] is outdated. "
					+ "Next major version of Realfire [6.x] will run only on Java 11 or above. "
					+ "Please upgrade your Jdk version to Java 11 or latest. "
					+ "You check the Docs page to see how to install Java 11.");
			Utils.showInfoWithItems("Outdated Java Version", msg.toString(), Dtils.listOf(
					new DialogButton("Open Docs", b -> {
						Utils.openUrl("https://docs.example/getting-started/setup");
						return false;
					}),
					new DialogButton("Close", b -> true)));
		});
	}
	
	public static boolean isJavaOutdated() {
		String javaVersion = getJavaVersion();
		int major;
		
		// Uses the text before the first dot, so "1.8.0_292" gives 1 (outdated) and "17.0.2" gives
		// 17; a plain "11" is parsed whole and is not outdated.
		if(javaVersion.indexOf(".") >= 0) {
			major = Dtils.parseInt(javaVersion.split("\\.")[0], 1);
		} else {
			major = Dtils.parseInt(javaVersion, 1);
		}
		
		if(major < 11) {
			return true;
		}
		
		return false;
	}

	private static String getJavaVersion() {
		// String.valueOf turns a missing property into the text "null".
		return String.valueOf(System.getProperties().get("java.version"));
	}

}
