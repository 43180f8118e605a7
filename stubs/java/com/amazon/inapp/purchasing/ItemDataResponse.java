/*
 * Stand-in for Amazon In-App Purchasing v1 (see PurchasingManager): item data, which the app does not use.
 */
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
}
