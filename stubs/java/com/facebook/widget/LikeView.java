package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Facebook SDK's like button: a plain view showing the word "Like". It logs the
 * activity results handed to it.
 */
public class LikeView extends TextView {
	public enum Style { BUTTON }
	public enum AuxiliaryViewPosition { INLINE }

	private String objectId;

	public LikeView(Context context) {
		super(context);
		setText("Like");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(59, 89, 152));
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setLikeViewStyle(Style style) {
	}

	public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
	}

	/**
	 * Always false, unlike the SDK, which returns true when it handles its like dialog's result.
	 */
	public static boolean handleOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		Log.d("LikeView", "activity result " + requestCode + "/" + resultCode);
		return false;
	}
}
