package JavaVoipCommonCodebaseItf.UserAccount;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the VoIP engine's user account (a sign-in service): it keeps the account's state,
 * user name, balance and the outbox statuses of push messages, and logs on any non-empty user
 * name and password without asking a server.
 */
public class UserAccount implements IUserAccount {

    public static class PhoneNumberInfo {
        public String number;
    }

    private static final UserAccount instance = new UserAccount();

    private UserState state = UserState.LoggedOff;
    private String userName = "";
    private String balance = null;
    private boolean balanceLow = false;
    private final Map<String, OutboxStatus> outbox = new HashMap<String, OutboxStatus>();

    public static UserAccount getInstance() {
        return instance;
    }

    public synchronized boolean LogOn(String user, String password) {
        boolean ok = user != null && !user.isEmpty() && password != null && !password.isEmpty();
        state = ok ? UserState.LoggedOn : UserState.LoggedOnFailed;
        userName = ok ? user : "";
        return ok;
    }

    public synchronized void LogOff() {
        state = UserState.LoggedOff;
        userName = "";
        balance = null;
    }

    public synchronized void SetUserState(UserState userState) {
        state = userState;
    }

    public synchronized UserState GetUserState() {
        return state;
    }

    public synchronized String GetCurrentUserName() {
        return userName;
    }

    public synchronized void SetBalance(String text, boolean low) {
        balance = text;
        balanceLow = low;
    }

    public synchronized String GetBalance() {
        return balance;
    }

    public synchronized boolean IsBalanceLow() {
        return balanceLow;
    }

    public synchronized void updateOutboxStatus(int id, long timestamp, OutboxStatus status) {
        outbox.put(id + "@" + timestamp, status);
    }

    public synchronized OutboxStatus GetOutboxStatus(int id, long timestamp) {
        return outbox.get(id + "@" + timestamp);
    }
}
