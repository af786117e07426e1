// Stand-in for the Google Play billing library (not rebuilt here).
package org.solovyev.android.checkout;

public interface RequestListener<R> {
	void onSuccess(R result);

	void onError(int response, Exception e);
}
