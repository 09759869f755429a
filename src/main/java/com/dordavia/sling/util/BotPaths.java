/*
 * Builds file-system paths for bot scripts and zip archives, rooted under a "bots" folder inside
 * the storage base directory. The directory strings are computed once when the class loads, so
 * each getter returns a path fixed at that moment.
 */
package com.dordavia.sling.util;

import java.io.File;

public class BotPaths {

	private static String underscore = "_";
	private static String botsDirectory = StoragePaths.getBaseDirectory()
			+ File.separator + "bots";
	private static String scriptsDirectory = botsDirectory + File.separator
			+ "scripts";

	public static String getBotsDirectory() {
		return botsDirectory;
	}

	public static String getScriptsDirectory() {
		return scriptsDirectory;
	}

	public static String getScriptPath(String scriptFileName) {
		return scriptsDirectory + File.separator + scriptFileName;
	}

	/**
	 * Unlike the other getters, returns a relative path with no base directory, e.g. "en" gives
	 * "bots/zips/en.zip" with the platform separator.
	 */
	public static String getBotZipPath(String language) {
		return "bots" + File.separator + "zips" + File.separator + language
				+ ".zip";
	}

	public static String getZipPath(String language, String version) {
		// ("en", "3") ends in "bots/zips/en_3.zip".
		return botsDirectory + File.separator + "zips" + File.separator
				+ language + underscore + version + ".zip";
	}
}
