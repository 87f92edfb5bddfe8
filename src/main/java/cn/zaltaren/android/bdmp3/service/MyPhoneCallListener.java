/*
 * Forwards each phone call state change to the given handler as a message. The message's what
 * field holds the state and its obj field holds the incoming number.
 */
package cn.zaltaren.android.bdmp3.service;

import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;

/**
 * 电话状态监听：把状态(what)和来电号码(obj)发给播放服务的handler
 */
public class MyPhoneCallListener extends PhoneStateListener {
	private Handler handler;

	public MyPhoneCallListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// obtain() takes a message from the shared pool instead of allocating a new one.
		Message msg = Message.obtain();
		msg.what = state;
		msg.obj = incomingNumber;
		handler.sendMessage(msg);
		super.onCallStateChanged(state, incomingNumber);
	}
}
