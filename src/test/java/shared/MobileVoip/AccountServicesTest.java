/*
 * Checks the manifest entries for AccountAuthenticatorService and ContactsSyncAdapterService, and
 * how each binds under Robolectric. metaData reads a service's meta-data through the package
 * manager, which confirms the service is declared and points at its XML resource. The package must
 * also request the sync-settings permissions. The bind tests show onBind returns a binder only for
 * the intent action the service serves.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import solredor.VoipChief.R;

@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {

    /**
     * getServiceInfo throws NameNotFoundException for an undeclared service, so a missing
     * declaration fails the test with an exception.
     */
    private static Bundle metaData(Class<?> service) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager()
                .getServiceInfo(new ComponentName(context, service), PackageManager.GET_META_DATA).metaData;
    }

    @Test
    public void servicesAreDeclaredWithTheirMetaData() throws Exception {
        // The authenticator's meta-data key is the ACTION_AUTHENTICATOR_INTENT string itself, and
        // its value is read back as the resource id int.
        assertEquals(R.xml.authenticator,
                metaData(AccountAuthenticatorService.class).getInt(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        assertEquals(R.xml.sync_contacts,
                metaData(ContactsSyncAdapterService.class).getInt("android.content.SyncAdapter"));
        // the sync adapter's auto-initialize makes the account syncable, which needs these
        Context context = RuntimeEnvironment.getApplication();
        String[] requested = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // containsAll passes whatever else is requested, as long as both sync-settings permissions
        // are present.
        assertTrue(Arrays.asList(requested).containsAll(Arrays.asList(
                Manifest.permission.READ_SYNC_SETTINGS, Manifest.permission.WRITE_SYNC_SETTINGS)));
    }

    @Test
    public void authenticatorBindsOnlyForTheAuthenticatorAction() {
        AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
        // A binder is returned only for the authenticator action; the sync-adapter action and an
        // intent with no action both get null.
        assertNotNull(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        assertNull(service.onBind(new Intent("android.content.SyncAdapter")));
        assertNull(service.onBind(new Intent())); // an explicit bind without an action
    }

    @Test
    public void syncServiceBindsTheSyncAdapter() {
        ContactsSyncAdapterService service = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        // The sync service is only checked with its own action.
        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
    }
}
