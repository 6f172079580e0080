// Stand-in for the app store's billing service, which this project can't have: every purchase
// is answered unpaid. Only a test's own call to answerPaidInTest makes the next purchase of that
// product answer paid.
package appstore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class AppStoreBilling {
	public interface PurchaseListener {
		void onPurchaseFinished(String productId, boolean paid);
	}

	private static final Set<String> paidInTest = new HashSet<String>();

	public static void answerPaidInTest(String productId) {
		paidInTest.add(productId);
	}

	public void purchase(Activity activity, final String productId, final PurchaseListener listener) {
		final boolean paid = paidInTest.remove(productId);
		// The store answers later, on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onPurchaseFinished(productId, paid);
			}
		});
	}
}
