/*
 * Checks which trust managers CertificatePinning returns for a URL, and how its first root trust
 * manager judges server chains. All tests share one static X509TrustManager taken from
 * rootTrustManagers[0]. bundledRoot reads the private bundledRoots array by reflection to get a
 * certificate the manager must accept. Selection is checked by identity: the result must be either
 * the rootTrustManagers array itself or the exact defaults array passed in.
 */
package app.support;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificatePinningTest {

    /**
     * The cast assumes the first entry is an X509TrustManager; if it is not, class initialisation
     * fails and every test in the class fails with it.
     */
    private static final X509TrustManager root = (X509TrustManager) CertificatePinning.rootTrustManagers[0];

    private static X509Certificate bundledRoot() throws Exception {
        // bundledRoots is private and read by name, so renaming it makes these tests fail with
        // NoSuchFieldException rather than an assertion.
        Field field = CertificatePinning.class.getDeclaredField("bundledRoots");
        field.setAccessible(true);
        return ((X509Certificate[]) field.get(null))[0];
    }

    @Test
    public void selectsRootTrustManagersForTheVendorDomainsOnly() throws Exception {
        TrustManager[] defaults = new TrustManager[0];
        // The uppercase host with a subdomain still selects the root managers, while
        // vendorone.example.org does not, so the host is matched case-insensitively against its
        // end, not by substring.
        assertSame(CertificatePinning.rootTrustManagers,
                CertificatePinning.selectTrustManagers(new URL("https://API.VendorOne.example/x"), defaults));
        assertSame(CertificatePinning.rootTrustManagers,
                CertificatePinning.selectTrustManagers(new URL("https://vendortwo.example"), defaults));
        assertSame(defaults, CertificatePinning.selectTrustManagers(new URL("https://vendorone.example.org/x"), defaults));
        assertSame(defaults, CertificatePinning.selectTrustManagers(new URL("https://other.example/x"), defaults));
    }

    @Test
    public void rootTrustManagerAcceptsAChainHoldingABundledRoot() throws Exception {
        // Passing means no exception: a one-certificate chain that is itself a bundled root is
        // accepted.
        root.checkServerTrusted(new X509Certificate[] {bundledRoot()}, "RSA");
    }

    @Test
    public void rootTrustManagerRefusesAnUnrelatedSelfSignedCertificate() throws Exception {
        X509Certificate unrelated;
        try (InputStream in = getClass().getResourceAsStream("unrelated-self-signed.pem")) {
            unrelated = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(in);
        }
        assertThrows(CertificateException.class,
                () -> root.checkServerTrusted(new X509Certificate[] {unrelated}, "ECDHE_ECDSA"));
        // nor with a bundled root appended that did not sign it
        X509Certificate[] chain = {unrelated, bundledRoot()};
        assertThrows(CertificateException.class, () -> root.checkServerTrusted(chain, "ECDHE_ECDSA"));
    }

    @Test
    public void rootTrustManagerRejectsMissingChainOrAuthType() throws Exception {
        X509Certificate[] chain = {bundledRoot()};
        // Missing input is reported as IllegalArgumentException, not CertificateException: a null
        // or empty chain, and a null or empty authType.
        assertThrows(IllegalArgumentException.class, () -> root.checkServerTrusted(null, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> root.checkServerTrusted(new X509Certificate[0], "RSA"));
        assertThrows(IllegalArgumentException.class, () -> root.checkServerTrusted(chain, null));
        assertThrows(IllegalArgumentException.class, () -> root.checkServerTrusted(chain, ""));
    }
}
