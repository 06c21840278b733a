/*
 * Declares the phone data operations the screens call: SMS writes, call log state and the SIM's
 * country, network and roaming state. It also holds the enums and the call group record these
 * share.
 */
package app.phonedata;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashMap;

/**
 * The phone data the screens ask for: contact views, the call log grouped by number, SMS and the
 * SIM's country and roaming state.
 */
public interface IPhoneDataControl {

    enum ContactView {
        All, Favorites, Phone, Voip
    }

    enum CallLogResolveState {
        Idle, Resolving, Resolved
    }

    enum RoamingState {
        no_mobile_network, no_valid_Operator, not_roaming, roaming
    }

    /**
     * Consecutive calls of one number: the number of calls, and the call type of each by its
     * position (1 for the first).
     */
    class GroupCallInfo {
        public String name;
        public String number;
        public Date date;
        public long duration;
        /**
         * Starts at 1 for the call that the constructor records.
         */
        public int count = 1;
        /**
         * Maps a call's position in the group to its call type; the constructor stores the first
         * call's type at key 1.
         */
        public HashMap<Integer, Integer> callTypes = new HashMap<Integer, Integer>();
        public Bitmap avatar;

        public GroupCallInfo(String name, String number, Date date, int callType, long duration) {
            this.name = name;
            this.number = number;
            this.date = date;
            this.duration = duration;
            callTypes.put(count, callType);
        }
    }

    void insertSms(SmsStorage.SmsMessage sms);

    /** Writes the message's result, once the message is inserted. */
    void updateSms(SmsStorage.SmsMessage sms);

    /** Adds the call of a running local access number to the call log. */
    void updateLocalAccessCall();

    void initCallLogState(boolean force);

    /** The SIM's mobile country code, or -1. */
    int getSimCountryCodeValue();

    /** The SIM's mobile network code, or -1. */
    int getNetworkCode();

    RoamingState getRoamingState();
}
