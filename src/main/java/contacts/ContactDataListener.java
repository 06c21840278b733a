/*
 * Declares the callbacks through which SmsStorage and PushMessageStore report their results; the
 * SMS callbacks carry back the owner object passed with the request.
 */
package contacts;

import java.util.ArrayList;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import app.phonedata.SmsStorage;

/**
 * The answers of the SMS and push message stores.
 */
public interface ContactDataListener {

    /**
     * id is -1 when success is false.
     */
    void onSmsInserted(Object owner, boolean success, long id);

    void onSmsUpdated(Object owner, boolean success);

    void onSmsDeleted(Object owner, int nrDeleted);

    void onSmsFetched(Object owner, ArrayList<SmsStorage.SmsMessage> messages);

    void onPushMessagesFetched(ArrayList<NotiboxMessage> messages);

    void onUnreadPushCountResolved(int count);

    void onPushMessageInserted(NotiboxMessage message, boolean success);

    void onPushMessageDeleted(int affectedRows);

    void onPushMessageUpdated(boolean success);
}
