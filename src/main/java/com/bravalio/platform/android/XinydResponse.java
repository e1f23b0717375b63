/*
 * Carries an SDK call's outcome as an immutable value; extras holds call-specific text, such as a
 * like count or an order number, and is null on several failures.
 */
package com.bravalio.platform.android;

/**
 * The outcome of an SDK call: success, a message and the call's data as text.
 */
public class XinydResponse {
	private boolean success;
	private String msg;
	private String extras;

	public XinydResponse(boolean success, String msg, String extras) {
		this.success = success;
		this.msg = msg;
		this.extras = extras;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public String getExtras() {
		return extras;
	}
}
