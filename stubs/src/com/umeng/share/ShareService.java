/*
 * Stand-in for the Umeng social share and sign-in service that Base.shareTo hands its text to.
 * The service can't be had here: this one only logs the target and the text to standard output.
 */
package com.umeng.share;

import android.content.Context;

public class ShareService {
	public static void share(Context context, String to, String text) {
		System.out.println("share to " + to + ": " + text);
	}
}
