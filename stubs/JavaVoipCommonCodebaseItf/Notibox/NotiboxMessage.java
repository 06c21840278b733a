package JavaVoipCommonCodebaseItf.Notibox;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

/**
 * Stand-in for the VoIP engine's push message (notibox) record: its id and creation time, the user
 * it is for, its text and its outbox status.
 */
public class NotiboxMessage {
    public int m_MessageSatusID;
    public long m_MessageStatusCreatedTimestamp;
    public String m_UserName;
    public String m_Message;
    public IUserAccount.OutboxStatus m_Status = IUserAccount.OutboxStatus.New;
}
