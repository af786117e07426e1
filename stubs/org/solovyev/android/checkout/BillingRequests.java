// Stand-in for the Google Play billing library (not rebuilt here).
package org.solovyev.android.checkout;

public interface BillingRequests {
	void purchase(String product, String sku, String payload, PurchaseFlow purchaseFlow);

	void getAllPurchases(String product, RequestListener<Purchases> listener);
}
