/*
 * Tracks whether the app is activated, either by a purchased subscription read from the checkout's
 * inventory or by a code the licence server accepted. The constructor restores the code flag from
 * preferences and starts an inventory read at once, while activate is a blocking call meant for a
 * worker thread. Both paths end in setState, which saves "activated" and "codeActivated" and posts
 * the listener call to the main looper. getSavedStatus reads the saved flag without needing an
 * instance.
 */
package com.garrorel.pcradiq;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.garrorel.pcradiq.utils.FileDownloader;

import java.util.Locale;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.RequestListener;

/**
 * Activation state: a Google Play subscription found in the checkout's inventory, or a code that
 * the licence server accepted. The state is saved in the "PCRadio" preferences whenever it
 * changes, and the listener hears of it on the main thread.
 */
public class Activator {

	public interface ActivationChangeListener {
		void onActivationChanged(boolean isActivated);
	}

	/**
	 * Product ids that updateInventory looks for; a purchase of any one of them counts as
	 * subscribed.
	 */
	private static final String[] SUBSCRIPTIONS = {"year_radio_subscribe", "month_radio_subscribe"};

	private final ActivityCheckout checkout;
	private final ActivationChangeListener listener;
	private final SharedPreferences status;
	/**
	 * Posting through the main looper means the listener runs on the UI thread, whichever thread
	 * called setState.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Not restored from preferences, so until the first inventory read only codeActivated decides
	 * isActivated.
	 */
	private boolean subscribed = false;
	private boolean codeActivated;
	/**
	 * Stays false until the first successful read, and that first read notifies the listener even
	 * if the state did not change.
	 */
	private boolean inventoryRead = false;
	// 0 - ok, 1 - already activated, 2 - banned, -1 - no answer
	private int activationStatus = -1;

	public Activator(ActivityCheckout checkout, ActivationChangeListener listener) {
		this.checkout = checkout;
		this.listener = listener;
		status = MyApp.getContext().getSharedPreferences("PCRadio", Context.MODE_PRIVATE);
		codeActivated = status.getBoolean("codeActivated", false);
		updateInventory();
	}

	public static boolean getSavedStatus(Context context) {
		return context.getSharedPreferences("PCRadio", Context.MODE_PRIVATE).getBoolean("activated", false);
	}

	public synchronized boolean isActivated() {
		return subscribed || codeActivated;
	}

	public int getStatus() {
		return activationStatus;
	}

	/**
	 * Reads the subscriptions from the inventory; one of them purchased means activated.
	 */
	public void updateInventory() {
		checkout.whenReady(new Checkout.ListenerAdapter() {
			@Override
			public void onReady(BillingRequests requests) {
				requests.getAllPurchases("subs", new RequestListener<Purchases>() {
					@Override
					public void onSuccess(Purchases purchases) {
						boolean found = false;
						for (String sku : SUBSCRIPTIONS)
							found = found || purchases.hasPurchase(sku);
						// Keeps the current code flag and notifies on the first read only.
						// Example: no code and no purchase on the first read gives notify true, so
						// the listener still hears false once.
						setState(found, codeActivated, !inventoryRead);
						inventoryRead = true;
					}

					@Override
					public void onError(int response, Exception e) {
					}
				});
			}
		});
	}

	/**
	 * Sends the code to the licence server and waits for its answer; runs on a worker thread.
	 */
	public void activate(String code) {
		// Reset first so that a failed request, or an answer without a status element, leaves -1
		// for getStatus.
		activationStatus = -1;
		String answer = FileDownloader.getContent("http://radio-main.example/player/report/Activate.php",
				"code=" + Uri.encode(code) + "&lang=" + Locale.getDefault().getLanguage().toLowerCase());
		if (answer == null)
			return;

		RootElement root = new RootElement("report");
		root.getChild("status").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// A non-numeric body throws here; the exception leaves Xml.parse and is caught
				// below, so the status stays -1.
				activationStatus = Integer.valueOf(body.trim());
			}
		});
		try {
			Xml.parse(answer, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only status 0 grants code activation. Notify is false, so the listener hears of it only
		// if the overall state flips, for example when no subscription was found.
		if (activationStatus == 0)
			setState(subscribed, true, false);
	}

	/**
	 * Synchronized together with isActivated, so the two flags and the saved values change as one
	 * step.
	 */
	private synchronized void setState(boolean subscribed, boolean codeActivated, boolean notify) {
		boolean wasActivated = isActivated();
		this.subscribed = subscribed;
		this.codeActivated = codeActivated;
		final boolean activated = isActivated();
		status.edit().putBoolean("activated", activated).putBoolean("codeActivated", codeActivated).commit();

		if (notify || activated != wasActivated) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onActivationChanged(activated);
				}
			});
		}
	}
}
