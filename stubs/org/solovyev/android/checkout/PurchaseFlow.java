// Stand-in for the Google Play billing library (not rebuilt here).
package org.solovyev.android.checkout;

public class PurchaseFlow {
	final RequestListener<Purchase> listener;

	PurchaseFlow(RequestListener<Purchase> listener) {
		this.listener = listener;
	}
}
