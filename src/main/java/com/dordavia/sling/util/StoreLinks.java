/*
 * Provides the app's Play Store listing URL, built from its package name, and a fixed app id.
 */
package com.dordavia.sling.util;

import com.dordavia.sling.UtterApp;

public class StoreLinks {
	public static final String playStoreUrl =
			"https://play.google.com/store/apps/details?id=" + UtterApp.appContext.getPackageName() + "&";
	
	public static int getAppId() { return 6; }
}
