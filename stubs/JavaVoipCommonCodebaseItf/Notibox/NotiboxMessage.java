package JavaVoipCommonCodebaseItf.Notibox;

/**
 * Stand-in for the VoIP engine's push message (notibox) record.
 */
public class NotiboxMessage {
    public int m_MessageSatusID;
    public long m_MessageStatusCreatedTimestamp;
}
