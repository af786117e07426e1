// Stand-in for the Google Play billing library (not rebuilt here).
package org.solovyev.android.checkout;

public final class ResponseCodes {
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int ITEM_ALREADY_OWNED = 7;
}
