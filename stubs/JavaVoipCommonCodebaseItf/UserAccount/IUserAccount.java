package JavaVoipCommonCodebaseItf.UserAccount;

/**
 * Stand-in for the VoIP engine's account interface: the account's states and the outbox statuses
 * of its push messages.
 */
public interface IUserAccount {

    enum UserState {
        Unknown(0),
        LoggedOn(1),
        LoggedOff(2),
        LoggedOnFailed(3),
        NoInternet(4);

        private final int id;

        UserState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static UserState parse(int id) {
            for (UserState state : values()) {
                if (state.id == id) {
                    return state;
                }
            }
            return Unknown;
        }
    }

    enum OutboxStatus {
        New,
        Read,
        Removed
    }
}
