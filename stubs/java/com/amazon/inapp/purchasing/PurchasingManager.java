/*
 * Stand-in for Amazon In-App Purchasing v1, which no registry here serves. A billing service is not rebuilt:
 * this one answers unpaid. Every purchase request gets a FAILED response on the main thread; only a test's own
 * call on the registered observer gives a SUCCESSFUL or ALREADY_ENTITLED one.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {

	/** The registered observer; a test may hand it a response of its own. */
	public static BasePurchasingObserver observer;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	/**
	 * Always posts FAILED with no receipt for any SKU; the real SDK reports the Appstore's actual
	 * outcome.
	 */
	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver target = observer;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target != null)
					target.onPurchaseResponse(new PurchaseResponse(requestId, null, PurchaseResponse.PurchaseRequestStatus.FAILED));
			}
		});
		return requestId;
	}

}
