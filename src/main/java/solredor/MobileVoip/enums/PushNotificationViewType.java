/*
 * The pages a push notification can lead to, each with a numeric code.
 */
package solredor.MobileVoip.enums;

/**
 * The page that a push notification leads to.
 */
public enum PushNotificationViewType {
    Unknown(0),
    Login(1),
    Register(2);

    private final int value;

    PushNotificationViewType(int value) {
        this.value = value;
    }

    /**
     * Scans the constants in order; a code with no match falls back to Unknown, so fromInt(2)
     * gives Register and fromInt(7) gives Unknown.
     */
    public static PushNotificationViewType fromInt(int value) {
        for (PushNotificationViewType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return Unknown;
    }
}
