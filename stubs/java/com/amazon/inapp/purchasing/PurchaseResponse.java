/*
 * Stand-in for Amazon In-App Purchasing v1 (see PurchasingManager): the answer to a purchase request.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	/**
	 * Lacks the SDK's INVALID_SKU status.
	 */
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, ALREADY_ENTITLED }

	private final String requestId;
	private final Receipt receipt;
	private final PurchaseRequestStatus status;

	public PurchaseResponse(String requestId, Receipt receipt, PurchaseRequestStatus status) {
		this.requestId = requestId;
		this.receipt = receipt;
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	public Receipt getReceipt() {
		return receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

}
