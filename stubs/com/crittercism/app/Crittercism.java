// Stand-in for the crash-reporting service (not rebuilt here): it reports nothing.
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {
	public static void init(Context context, String appId) {
	}
}
