/*
 * Holds a platform user's id and name, filled from google_login's user object.
 */
package com.bravalio.platform.android.model;

/**
 * A platform user.
 */
public class XinydUser {
	public final String userId;
	public final String userName;

	public XinydUser(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}
}
