/*
 * Declares the callback through which a page receives the phone number whose caller-ID
 * verification it shows.
 */
package account;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * A page that shows the caller-ID number being verified.
 */
public interface VerifiedNumberListener {
    void updateVerifiedNumber(UserAccount.PhoneNumberInfo phoneNumberInfo);
}
