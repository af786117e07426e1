// Stand-in for the Google Play billing library (not rebuilt here).
package org.solovyev.android.checkout;

import android.content.Intent;

public class ActivityCheckout extends Checkout {
	private PurchaseFlow purchaseFlow;

	ActivityCheckout(Billing billing) {
		super(billing);
	}

	public PurchaseFlow createPurchaseFlow(RequestListener<Purchase> listener) {
		purchaseFlow = new PurchaseFlow(listener);
		return purchaseFlow;
	}

	public PurchaseFlow getPurchaseFlow() {
		return purchaseFlow;
	}

	public void destroyPurchaseFlow() {
		purchaseFlow = null;
	}

	/** No store activity ever answers, so no result is handled. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
