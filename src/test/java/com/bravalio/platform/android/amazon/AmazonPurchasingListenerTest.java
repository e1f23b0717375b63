/*
 * Feeds one Amazon purchase-updates response straight into AmazonPurchasingListener and checks
 * what follows. The stub platform server's request log shows which receipts were sent. The log
 * lines under the "Kiwi" tag show which Amazon calls the listener made.
 */
package com.bravalio.platform.android.amazon;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import example.Device;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchasingListenerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A null cancelDate leaves the receipt uncancelled; every receipt shares the same sku and is
	 * consumable.
	 */
	private static Receipt receipt(String id, Date cancelDate) {
		return new ReceiptBuilder().setReceiptId(id).setSku("gold_pack").setProductType(ProductType.CONSUMABLE)
				.setPurchaseDate(new Date()).setCancelDate(cancelDate).build();
	}

	@Test
	public void receiptsAreSentAndOnlyAcceptedOnesFulfilled() throws Exception {
		File data = Device.copyData(tmp.getRoot());
		StubServer server = Device.start(data);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AmazonPurchasingListener listener = new AmazonPurchasingListener(activity);
		PurchasingService.registerListener(activity, listener);
		// AMZ-1001 is known to the platform, AMZ-2 is not, AMZ-3 was cancelled.
		PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
				.setUserData(new UserDataBuilder().setUserId("amzn-user").setMarketplace("US").build())
				.setReceipts(Arrays.asList(receipt("AMZ-1001", null), receipt("AMZ-2", null), receipt("AMZ-3", new Date())))
				.setHasMore(true).build();
		// Called directly, so the test does not depend on the purchasing service delivering the
		// response.
		listener.onPurchaseUpdatesResponse(response);
		// The response says hasMore is true, so the test expects the listener to ask for the next
		// page.
		assertTrue(Device.waitFor(() -> kiwi().contains("sendGetPurchaseUpdates")));
		String log = String.join("\n", Device.log(data));
		// The cancelled AMZ-3 must not reach the server, so exactly the two uncancelled receipts
		// make up the two logged requests.
		assertTrue(log.contains("\"receipt_id\":\"AMZ-1001\"") && log.contains("\"receipt_id\":\"AMZ-2\""));
		assertEquals(2, Device.log(data).size());
		// A limit of -1 keeps trailing empty strings, so the part count minus one is the number of
		// occurrences. For example, "x sendNotifyFulfillment\n" splits into 2 parts, which counts
		// 1. Only AMZ-1001 is fulfilled.
		assertEquals(1, kiwi().split("sendNotifyFulfillment", -1).length - 1);
		server.stop();
	}

	/**
	 * Joins every Kiwi-tagged message, one per line, so the test can search them as substrings.
	 */
	private static String kiwi() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Kiwi")) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}
}
