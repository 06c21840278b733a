/*
 * Exposes a contacts sync adapter to the Android sync framework. For any intent, onBind returns
 * the binder of one SyncAdapterImpl, which is kept in a static field and created on first bind.
 * The framework then calls onPerformSync on the adapter's own worker thread. That call passes
 * every argument on to the static performSync and swallows a cancellation.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class ContactsSyncAdapterService extends Service {
    private static SyncAdapterImpl syncAdapter = null;

    private SyncAdapterImpl getSyncAdapter() {
        if (syncAdapter == null) {
            syncAdapter = new SyncAdapterImpl(this);
        }
        return syncAdapter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getSyncAdapter().getSyncAdapterBinder();
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context context;

        public SyncAdapterImpl(Context context) {
            // The true argument turns on auto-initialization, so initialize requests are handled
            // by the base class rather than reaching onPerformSync.
            super(context, true);
            this.context = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            try {
                ContactsSyncAdapterService.performSync(context, account, extras, authority, provider, syncResult);
            } catch (OperationCanceledException e) {
                // sync was cancelled, nothing to do
            }
        }
    }

    private static void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
            throws OperationCanceledException {
    }


}
