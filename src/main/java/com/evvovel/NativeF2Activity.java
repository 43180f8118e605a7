/*
 * Native activity host. It builds an F2Functions in its constructor, and on creation loads it and
 * forwards every layout pass to it. It turns key events into F2Functions.pressKey calls. It
 * handles activity results for requests 1337 and 1338, which pass a re-saved image path to native
 * code, and for request 1001, which records a purchased SKU. A purchasing observer, registered on
 * start when F2Functions reports such a device, records SKUs the same way. Every purchase path
 * adds the SKU to inAppPurchasedList and then calls inAppSavePurchasedList.
 */
package com.evvovel;

import android.app.NativeActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeF2Activity extends NativeActivity {
	
	/**
	 * Created in the constructor, so it exists before onCreate and before any purchase callback
	 * arrives. functionsAsObject holds the same reference typed as Object.
	 */
	public F2Functions functions;	
	public Object functionsAsObject;
	
	/**
	 * Registered with PurchasingManager in onStart, and only when isAmazonDevice() returns true.
	 */
	public class AmazonInAppObserver extends BasePurchasingObserver {
        /**
         * Takes the activity and calls the super constructor with it.
         */
        private final NativeF2Activity activity;

        public AmazonInAppObserver(NativeF2Activity activity) {
            super(activity);
            this.activity = activity;
        }

        /**
         * Item data responses are not used.
         */
        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        }

        /**
         * Stores the purchased SKU on a successful or already entitled purchase.
         */
        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            // A successful purchase takes the SKU from the receipt.
            if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                // Grant the users purchase
            	Receipt receipt = purchaseResponse.getReceipt();
                String sku = receipt.getSku();
                activity.functions.inAppPurchasedList.add(sku);
                activity.functions.inAppSavePurchasedList();
            }

            // Reads no receipt here; instead it looks up the SKU in amazonRequests by request id,
            // so the request must have been stored there under that id.
            if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
                // A user who has already purchased an item may attempt to purchase that item
                // again, but will instead surface a purchase response of ALREADY_ENTITLED
            	String requestId = purchaseResponse.getRequestId();
            	String sku = activity.functions.amazonRequests.get(requestId);
                activity.functions.inAppPurchasedList.add(sku);
                activity.functions.inAppSavePurchasedList();
            }
        }
    }
	
	public NativeF2Activity() {
		
		Log.v("F2", "java - NativeF2Activity ctor");				
		// Built with the "activity" tag and the activity itself as its last argument. RenderThread
		// builds its own F2Functions with "service" and null.
		functions = new F2Functions(this, "activity", this);
		functionsAsObject = functions;
		
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.v("F2", "onCreate - activity");							
		functions.onLoad();
		
		// pass layout changes to the native side
		final View activityRootView = getWindow().getDecorView();
		// The listener fires after every layout pass of the decor view and calls passLayoutChange
		// each time, with no filtering.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
		    new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		            functions.passLayoutChange();
		            Log.v("F2", "F2 OnGlobalLayoutListener");		            
		        }
		  });
		 
	}
	
	@Override
	public void onStart() {

		super.onStart();
		
		if (functions.isAmazonDevice()) { 					
	        try {
	            // Runs on every start, so a new observer is registered each time; registration
	            // errors are ignored.
	            PurchasingManager.registerObserver(new AmazonInAppObserver(this));
	        } catch (Exception e) {
	        }
		}
		
	}
	
	@Override public void onDestroy () {		
		
		super.onDestroy();
		
		// Called after super.onDestroy, so the activity is already torn down when F2Functions
		// terminates.
		functions.terminate();
		
	}	
	
    public Object getFunctions() {
    	
    	return(functions);
    	
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	
        try {
            Log.i("F2 key pressed", "j side"+event.getKeyCode()+" "+event.getUnicodeChar(event.getMetaState())+event.getCharacters());
            
            int keyCode = event.getKeyCode();
            
            // In immersive mode the back and volume keys call restoreTranslucentBarsDelayed before
            // any other handling; the back key still returns false right after.
            if (F2Functions.isApplicationInImmersiveMode == true && 
            	(keyCode == KeyEvent.KEYCODE_BACK ||
            	 keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            	 keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                functions.restoreTranslucentBarsDelayed();
            }
            
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The back key, both down and up, skips super.dispatchKeyEvent and reports itself
                // as not handled.
                return false;
            }

	    	// Key code 0 carries text: each character is sent on its own, so "hé" becomes
	    	// pressKey('h') then pressKey('é'). No action check is made on this path.
	    	if (keyCode == 0) {	    		
	    		String s = event.getCharacters();
	    		if (s != null) {
	    			for (int i = 0; i < s.length(); i++) {
	    				functions.pressKey(s.charAt(i));
	    			}
	    		}
	    	} else {	    		
	            // Only down and multiple actions are sent, so one press sends one character.
	            // Printing keys use the current meta state, so shift with a sends 'A'.
	            if(event.getAction() == KeyEvent.ACTION_DOWN || KeyEvent.ACTION_MULTIPLE == event.getAction()) {	            	
	                if(event.isPrintingKey()) {
	                    functions.pressKey(event.getUnicodeChar(event.getMetaState()));
	                } else {
	                	// Of the non-printing keys only delete, space and enter are mapped, to
	                	// ASCII backspace 0x08, space 0x20 and newline 0x0a; all others are
	                	// dropped.
	                	int code = 0;
	                	if (keyCode == KeyEvent.KEYCODE_DEL) code = 0x08;
	                	if (keyCode == KeyEvent.KEYCODE_SPACE) code = 0x20;
	                	if (keyCode == KeyEvent.KEYCODE_ENTER) code = 0x0a;
	                	if (code != 0)
	                		functions.pressKey(code);
	                }
	            }
	    	}
	    	
	    } catch (Exception e) {
	    }
    	
        // Every key except back still reaches the base class after being forwarded.
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    protected void onActivityResult(int requestedCode, int resultCode, Intent data) {
    	
		if (requestedCode == 1337) {
			if (resultCode == RESULT_OK) {
                Log.w("F2 PHOTO", F2Functions.cameraLastPath);
                // The stored path is turned into a file URI and re-saved with true as the flag.
                // Any result other than RESULT_OK reports false and an empty string.
                String resultFile = functions.cameraResaveResult("file://" + F2Functions.cameraLastPath, true);
                F2NativeInterface.javaCameraResult(true, resultFile);
            } else {
                F2NativeInterface.javaCameraResult(false, "");
            }				                
		}
		
		// gallery
		if (requestedCode == 1338) {
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();				
				// The picked image's content URI is re-saved with false as the flag.
				String resultFile = functions.cameraResaveResult(selectedImage.toString(), false);
				F2NativeInterface.javaCameraResult(true, resultFile);
            } else {
                F2NativeInterface.javaCameraResult(false, "");
            }				                
		}
		
        // google inapp service
		if (requestedCode == 1001) {
			
		    // The purchase data is read before the result code is checked. The SKU is its
		    // "productId" field, and a JSON error means nothing is recorded.
		    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		    
		    if (resultCode == RESULT_OK) {
		        try {
		            JSONObject jo = new JSONObject(purchaseData);
		            String sku = jo.getString("productId");		            
		            this.functions.inAppPurchasedList.add(sku);
		            this.functions.inAppSavePurchasedList();
		        }
		        catch (JSONException e) {
		        }
		    }
		    
		    // Result code 7 records the SKU exactly as RESULT_OK does.
		    if (resultCode == 7) {
	            try {
	                JSONObject jo = new JSONObject(purchaseData);
	                String sku = jo.getString("productId");		            
	                this.functions.inAppPurchasedList.add(sku);
	                this.functions.inAppSavePurchasedList();
	            }
	            catch (JSONException e) {
	            }
		    }		    
		}
		
    }    
	    
}
