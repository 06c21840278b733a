/*
 * Routes system broadcasts to per-action listeners through one BroadcastReceiver. Callers
 * subscribe a listener for each action string and then call register, which registers the single
 * receiver once per subscribed action, each time with its own IntentFilter; unregister removes it
 * again. Incoming intents go through dispatch, which looks up the listener by the intent's action.
 * It drops the intent when the hub is not registered or has no subscriptions. The registered flag
 * stops register and unregister from acting twice in a row.
 */
package shared.MobileVoip;

import JavaVoipCommonCodebaseItf.CLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Iterator;

import logging.AppLogger;
import logging.DebugLog;

public class BroadcastHub implements BroadcastSubscription {

	public interface BroadcastListener {
		void receive(Intent intent);
	}

	private Context context = null;
	/**
	 * Runs on the main thread for each matching broadcast; any Throwable from dispatch or a
	 * listener is logged here and not rethrown into the framework.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CLock.getInstance().myLock();
			try {
				DebugLog.debug(this, "onReceive - context=%s, intent=%s, mContext=%s", new Object[] {context, intent, BroadcastHub.this.context});
			} finally {
				CLock.getInstance().myUnlock();
			}
			
			try {

				dispatch(intent);
			} catch (Throwable t) {
				AppLogger.error("MobileVoip", "", t);
			}
		}
	};
	
	/**
	 * One listener per action: subscribing the same action again replaces the earlier listener.
	 */
	private HashMap<String, BroadcastListener> receivers = new HashMap<String, BroadcastListener>();
	private boolean registered = false;
	
	public BroadcastHub(Context context) {
		this.context = context;
	}
	
	private void dispatch(Intent intent) {
		if (!this.registered || this.receiver == null||receivers.size() == 0) {
			CLock.getInstance().myLock();
			try {
				DebugLog.debug(this, "onIntentReceived - ############ NOT REGISTERED while receiving intent=%s ############# (mContext=%s)", 
					new Object[]{intent, this.context});	
			} finally {
				CLock.getInstance().myUnlock();
			}
			return;
		}

		// Lookup is by exact action string, so an intent whose action was never subscribed falls
		// through to the no-receiver log below.
		BroadcastListener listener = receivers.get( intent.getAction());
		
		if (listener != null) {
			listener.receive(intent);
		} else {
			CLock.getInstance().myLock();
			try {
				DebugLog.debug(this, "onIntentReceived - No receiver found for intent=%s", new Object[]{intent});	
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	@Override
	public void subscribe(String broadcast, BroadcastListener listener) {
		// An action added while registered is matched by dispatch, but it gets no IntentFilter
		// until the next unregister and register.
		receivers.put(broadcast, listener);
	}
	
	public void register() {
		if(this.registered) {
			CLock.getInstance().myLock();
			try {
				DebugLog.debug(this, "registerReceivers - ############ ALREADY REGISTERED ############# mContext=%s", 
					new Object[] {this.context});	
			} finally {
				CLock.getInstance().myUnlock();
			}
			return;
		}
		Iterator<String> iter = receivers.keySet().iterator();
		while( iter.hasNext() ) {
			String action = iter.next();

			CLock.getInstance().myLock();
			try {
				DebugLog.debug(this, "registerReceivers - register mReceiver=%s for '%s', mContext=%s", 
						new Object[] {this.receiver, action, this.context});
			} finally {
				CLock.getInstance().myUnlock();
			}			

			IntentFilter intentFilter = new IntentFilter(action);
			this.context.registerReceiver(this.receiver, intentFilter);
		}
		// With no subscriptions nothing was registered, so the hub stays unregistered and a later
		// register takes the actions subscribed meanwhile.
		this.registered = receivers.size() > 0;
	}
	
	public void unregister() {
		if(!this.registered) {
			
			AppLogger.log("BROADCASTRECEIVER", "unregisterReceivers - ############ ALREADY UNREGISTERED #############  (mContext= "+this.context+" )");
			return;
		}
		
		if(this.receiver != null) {
		
			Iterator<String> iter = receivers.keySet().iterator();
			while( iter.hasNext() ) {
				String action = iter.next();

				CLock.getInstance().myLock();
				try {
					DebugLog.debug(this, "unregisterReceivers - unregister mReceiver=%s for '%s' (mContext=%s)", new Object[] {this.receiver, action, this.context});	
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
			
			if(receivers.size() > 0) {
				CLock.getInstance().myLock();
				try {
					DebugLog.debug(this, "unregisterReceivers - mReceiver=%s (mContext=%s)", new Object[] {this.receiver, this.context});	
				} finally {
					CLock.getInstance().myUnlock();
				}
				// One unregisterReceiver call removes the receiver for every filter it was
				// registered with, so the loop above only logs.
				this.context.unregisterReceiver(this.receiver);
			}
		}

		this.registered = false;
	}
	
	
	/**
	 * Reflects the last register or unregister; register leaves it false when nothing is
	 * subscribed.
	 */
	public boolean isRegistered() {
		return registered;
	}
	
}
