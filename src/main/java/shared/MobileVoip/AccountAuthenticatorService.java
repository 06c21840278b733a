/*
 * Plugs the app into the Android account manager as an account authenticator. onBind answers only
 * the account manager's authenticator intent, and hands back the binder of one
 * AccountAuthenticator that is shared through a static field. Any other intent gets null, so that
 * bind yields no interface. The authenticator does no account work: every callback writes a log
 * line and returns null.
 */
package shared.MobileVoip;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import logging.AppLogger;

public class AccountAuthenticatorService extends Service {

    /**
     * Static, so every instance of this service hands out the same authenticator; it keeps the
     * context of the service instance that created it.
     */
    private static AccountAuthenticator authenticator = null;

    /**
     * Builds the authenticator lazily on the first authenticator bind; later calls, from any
     * service instance, return the existing one.
     */
    private AccountAuthenticator getAuthenticator() {
        if (authenticator == null) {
            authenticator = new AccountAuthenticator(this);
        }

        return authenticator;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        
        if (android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            ret = getAuthenticator().getIBinder();
        }

        return ret;
    }

    /**
     * The framework base class's getIBinder exposes these overrides to the account manager; each
     * override logs through AppLogger and returns null without touching the response.
     */
    private static class AccountAuthenticator extends AbstractAccountAuthenticator {
        public AccountAuthenticator(Context context) {
            super(context);
        }


        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            AppLogger.log("AccountAuthenticatorService", "confirmCredentials");
            
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            AppLogger.log("AccountAuthenticatorService", "confirmCredentials");
            
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            AppLogger.log("AccountAuthenticatorService", "editProperties");
            
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            AppLogger.log("AccountAuthenticatorService", "getAuthToken");

            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            AppLogger.log("AccountAuthenticatorService", "getAuthTokenLabel");

            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            AppLogger.log("AccountAuthenticatorService", "hasFeatures: " + features);
            
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            AppLogger.log("AccountAuthenticatorService", "updateCredentials");

            return null;
        }

    }
}
