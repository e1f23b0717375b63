/*
 * Stores orders in one SQLite table keyed by order_sn. Each static method opens its own helper and
 * closes it before returning. Both are synchronized on the class, so reads and updates from
 * different threads do not overlap. updateOrderStatus changes nothing when the order number is not
 * in the table.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravalio.platform.android.model.Order;

import java.util.ArrayList;

/**
 * The orders kept on the device, in one SQLite table.
 */
public class OrderDBManager extends SQLiteOpenHelper {
	public OrderDBManager(Context context) {
		super(context, "xinyd_orders.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE orders (order_sn TEXT PRIMARY KEY, tradeseq TEXT, user_id TEXT, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static synchronized ArrayList<Order> getAllOrders(Context context) {
		ArrayList<Order> orders = new ArrayList<Order>();
		OrderDBManager helper = new OrderDBManager(context);
		// Reads every row with no filter or ordering, so callers must not rely on the order of the
		// list.
		Cursor cursor = helper.getReadableDatabase().query("orders",
				new String[] { "order_sn", "tradeseq", "user_id", "status" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			orders.add(new Order(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
		}
		cursor.close();
		helper.close();
		return orders;
	}

	public static synchronized void updateOrderStatus(Context context, String orderSn, int status) {
		OrderDBManager helper = new OrderDBManager(context);
		ContentValues values = new ContentValues();
		values.put("status", status);
		helper.getWritableDatabase().update("orders", values, "order_sn = ?", new String[] { orderSn });
		helper.close();
	}
}
