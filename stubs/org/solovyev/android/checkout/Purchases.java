// Stand-in for the Google Play billing library (not rebuilt here).
package org.solovyev.android.checkout;

import java.util.List;

public class Purchases {
	public final List<Purchase> list;

	public Purchases(List<Purchase> list) {
		this.list = list;
	}

	public boolean hasPurchase(String sku) {
		for (Purchase p : list) {
			if (p.sku.equals(sku)) return true;
		}
		return false;
	}
}
