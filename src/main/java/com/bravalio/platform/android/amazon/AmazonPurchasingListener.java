/*
 * Handles the Amazon Appstore purchasing callbacks, where only the purchase-updates answer does
 * real work and the other callbacks just log their status. For each receipt that is not cancelled,
 * it posts the receipt id, the user id and the SKU to the platform's amazon_pay_notify call. It
 * reports fulfilment to Amazon only when the platform answers with error_code 0. A failed or
 * rejected notice therefore leaves the receipt unfulfilled.
 */
package com.bravalio.platform.android.amazon;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends Amazon purchases that are not yet fulfilled to the platform, and fulfils those it accepts.
 */
public class AmazonPurchasingListener implements PurchasingListener {
	private Activity activity;

	public AmazonPurchasingListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		XinydUtils.logE("amazon user data:" + response.getRequestStatus());
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		XinydUtils.logE("amazon product data:" + response.getRequestStatus());
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		XinydUtils.logE("amazon purchase:" + response.getRequestStatus());
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		XinydUtils.logE("amazon purchase updates:" + response.getRequestStatus());
		// An unsuccessful updates request is only logged and handles no receipts.
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) return;
		// The platform is asked off the UI thread, where Amazon calls back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Receipt receipt : response.getReceipts()) {
					if (receipt.isCanceled()) continue;
					Map<String, String> args = new HashMap<String, String>();
					args.put("receipt_id", receipt.getReceiptId());
					args.put("amazon_user_id", response.getUserData().getUserId());
					args.put("sku", receipt.getSku());
					try {
						JSONObject json = new JSONObject(XinydUtils.makeRequest(Constant.platformURL, args, XinydMid.mid("amazon_pay_notify")));
						// A missing error_code reads as -1, so only an explicit 0 fulfils the
						// receipt.
						if (json.optInt("error_code", -1) == 0) {
							PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
						}
					} catch (Exception e) {
						XinydUtils.logE("amazon_pay_notify failed:" + e.getMessage());
					}
				}
				// When Amazon reports more receipts, the next batch is requested, and it comes
				// back through this method again.
				if (response.hasMore()) PurchasingService.getPurchaseUpdates(false);
			}
		}).start();
	}
}
