// Stand-in for the material dialogs library (not served here).
package com.afollestad.materialdialogs;

public enum Theme {
	LIGHT, DARK
}
