/*
 * Holds one row of the orders table as read by OrderDBManager; its values are fixed, so a status
 * change is written to the database and seen on the next read.
 */
package com.bravalio.platform.android.model;

/**
 * A locally stored order. Status 3 means the platform has delivered it.
 */
public class Order {
	private String orderSn;
	private String tradeseq;
	private String userId;
	private int orderStatus;

	public Order(String orderSn, String tradeseq, String userId, int orderStatus) {
		this.orderSn = orderSn;
		this.tradeseq = tradeseq;
		this.userId = userId;
		this.orderStatus = orderStatus;
	}

	public String getOrderSn() {
		return orderSn;
	}

	public String getTradeseq() {
		return tradeseq;
	}

	public String getUserId() {
		return userId;
	}

	public int getOrderStatus() {
		return orderStatus;
	}
}
