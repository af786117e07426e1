// Stand-in for the Google Play billing library (not rebuilt here).
package org.solovyev.android.checkout;

public class Purchase {
	public final String product;
	public final String sku;

	public Purchase(String product, String sku) {
		this.product = product;
		this.sku = sku;
	}
}
