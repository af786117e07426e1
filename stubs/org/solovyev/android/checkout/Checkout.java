// Stand-in for the Google Play billing library (not rebuilt here): it answers unpaid.
package org.solovyev.android.checkout;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Checkout {
	final Billing billing;

	private final BillingRequests requests = new BillingRequests() {
		@Override
		public void purchase(String product, String sku, String payload, PurchaseFlow purchaseFlow) {
			// Every purchase fails at once with BILLING_UNAVAILABLE, where the library would open
			// the store's buy screen.
			if (purchaseFlow != null && purchaseFlow.listener != null) {
				purchaseFlow.listener.onError(ResponseCodes.BILLING_UNAVAILABLE, new Exception("Billing is not available"));
			}
		}

		@Override
		public void getAllPurchases(String product, RequestListener<Purchases> listener) {
			// Answers at once, on this thread, from Billing's in-memory list, filtered by product.
			List<Purchase> list = new ArrayList<Purchase>();
			for (Purchase p : billing.purchases) {
				if (p.product.equals(product)) list.add(p);
			}
			listener.onSuccess(new Purchases(list));
		}
	};

	protected Checkout(Billing billing) {
		this.billing = billing;
	}

	public static Checkout forApplication(Billing billing) {
		return new Checkout(billing);
	}

	public static ActivityCheckout forActivity(Activity activity, Checkout application) {
		return new ActivityCheckout(application.billing);
	}

	public void start() {
	}

	public void stop() {
	}

	/** The store is always ready: the listener is called at once on this thread. */
	public void whenReady(Listener listener) {
		listener.onReady(requests);
	}

	public interface Listener {
		void onReady(BillingRequests requests);
	}

	public static abstract class ListenerAdapter implements Listener {
		@Override
		public void onReady(BillingRequests requests) {
		}
	}
}
