/*
 * Application singleton whose onCreate stores the instance, creates the app-wide billing Checkout
 * and configures the global image loader. Because of this, get and getContext return null until
 * onCreate has run.
 */
package com.garrorel.pcradiq;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;

/**
 * Holds the application context, the billing checkout and the image loader. Images are cached
 * in memory and on disk, in the default unlimited disk cache, so the service and the widget can
 * read a channel's image back from it by its URL.
 */
public class MyApp extends Application {

	private static MyApp instance;
	private Checkout checkout;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// This is the single Checkout that Activator's callers and the tests reach through
		// getCheckout.
		checkout = Checkout.forApplication(new Billing(this));

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		// ImageLoader.getInstance is a process-wide singleton, so configuring it here sets up the
		// same loader that the adapters and getImageLoader use.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.build());
	}

	public static MyApp get() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	public Checkout getCheckout() {
		return checkout;
	}

	public static ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}
}
