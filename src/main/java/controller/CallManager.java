package controller;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

/**
 * The calls in progress. Each change of their number is announced with ACTIVE_CALL_COUNT.
 */
public class CallManager {

    public static final String ACTIVE_CALL_COUNT = "finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT";

    public static class Call {
        public final int callType;
        public final String number;
        public final String name;
        public final long startTime = System.currentTimeMillis();

        Call(int callType, String number, String name) {
            this.callType = callType;
            this.number = number;
            this.name = name;
        }
    }

    private static final CallManager instance = new CallManager();

    private final ArrayList<Call> calls = new ArrayList<Call>();

    public static CallManager getInstance() {
        return instance;
    }

    public Call placeCall(String tag, int callType, String number, String name, Activity activity) {
        Call call = new Call(callType, number, name);
        synchronized (calls) {
            calls.add(call);
        }
        announceCount();
        return call;
    }

    public void endCall(Call call) {
        synchronized (calls) {
            calls.remove(call);
        }
        announceCount();
    }

    public int getActiveCallCount() {
        synchronized (calls) {
            return calls.size();
        }
    }

    private void announceCount() {
        MobileApplication.instance.sendBroadcast(new Intent(ACTIVE_CALL_COUNT));
    }
}
