// Stand-in for the Google Play billing library (not rebuilt here): it answers unpaid.
package org.solovyev.android.checkout;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Billing {
	/** The purchases the store knows; empty at first. */
	final List<Purchase> purchases = new ArrayList<Purchase>();

	/**
	 * The context is unused, and no connection to the store is made.
	 */
	public Billing(Context context) {
	}

	/** Only tests call this; the app never does. */
	public void addPurchase(String product, String sku) {
		purchases.add(new Purchase(product, sku));
	}
}
