/*
 * Decides whether a server's X509 chain is trusted, either because it leads to one of the root
 * certificates parsed from the embedded PEM strings or because one of its certificates hashes to a
 * value in pinnedHashes, and picks trust managers per host. selectTrustManagers returns
 * rootTrustManagers for two listed domains and hands every other host back its caller-supplied
 * managers. Each checkServerTrusted first rejects a null or empty chain or auth type with
 * IllegalArgumentException, then calls matchesBundledRoot and/or matchesHashPin. The hash path
 * runs each certificate through certHash, which feeds a byte layout into StreamHasher. Static
 * fields initialise in textual order, so pemCertificates must stay above bundledRoots: below it,
 * parseCertificates would meet null, catch the exception and bundle no root.
 */
package app.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import logging.AppLogger;

//Certificate pinning
public class CertificatePinning {

    //Trust managers that are created at class load but never kept
    static {

        //Trust manager without certificate pinning at all
        new X509TrustManager() {

            @Override public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return null; }
        };


        //Trust manager for strict certificate pinning against bundled self-signed root certificates
        new X509TrustManager() {

            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

                //Check valid chain
                if (chain == null || chain.length == 0)
                    throw new IllegalArgumentException("null or zero-length certificate chain");

                //Check authType
                if (authType == null || authType.length() == 0)
                    throw new IllegalArgumentException("null or zero-length authentication type");

                //Check that current server certificate is trusted
                if (!CertificatePinning.matchesBundledRoot(chain))
                    throw new CertificateException("Certificate not trusted.");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() { return null; }
        };
    }


    //Trust manager for hash pinning against the hash of the server public key
    public final static TrustManager[] hashPinTrustManagers = new TrustManager[] {
            new X509TrustManager() {

                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}

                // Only the hash path is consulted here. With pinnedHashes as shown, no
                // certificate's hash can match, so every call that passes the argument checks ends
                // in CertificateException.
                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

                    //Check valid chain
                    if (chain == null || chain.length == 0)
                        throw new IllegalArgumentException("null or zero-length certificate chain");

                    //Check authType
                    if (authType == null || authType.length() == 0)
                        throw new IllegalArgumentException("null or zero-length authentication type");

                    //Check that current server certificate is trusted
                    if (!CertificatePinning.matchesHashPin(chain))
                        throw new CertificateException("Certificate not trusted.");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() { return null; }
            }
    };


    //Trust manager for validating certificate signed against bundled self-signed root certificates as well as hash pinning against the hash of the server public key
    public final static TrustManager[] rootTrustManagers = new TrustManager[] {
            new X509TrustManager() {

                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}

                // A chain is accepted when it leads to a bundled root or, failing that, when any
                // certificate matches a pinned hash. Because && short-circuits, the hash check and
                // its log line run only after the root search has failed.
                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

                    //Check valid chain
                    if (chain == null || chain.length == 0)
                        throw new IllegalArgumentException("null or zero-length certificate chain");

                    //Check authType
                    if (authType == null || authType.length() == 0)
                        throw new IllegalArgumentException("null or zero-length authentication type");

                    //Check that current server certificate is trusted
                    if (!CertificatePinning.matchesBundledRoot(chain) && !CertificatePinning.matchesHashPin(chain))
                        throw new CertificateException("Certificate not trusted.");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() { return null; }
            }
    };


    //Bundled self-signed root certificates (PEM format)
    private final static String[] pemCertificates = new String[]{

            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIFUTCCAzmgAwIBAgIUGj+MkcXY8f3D4/BUccDvLTBphXUwDQYJKoZIhvcNAQEL\n" +
                    "BQAwNzELMAkGA1UEBhMCQ0gxCjAIBgNVBAgMASAxCjAIBgNVBAoMASAxEDAOBgNV\n" +
                    "BAMMB0NBIHJvb3QwIBcNMjExMjE0MTQwNzU3WhgPMjA3MTEyMDIxNDA3NTdaMDcx\n" +
                    "CzAJBgNVBAYTAkNIMQowCAYDVQQIDAEgMQowCAYDVQQKDAEgMRAwDgYDVQQDDAdD\n" +
                    "QSByb290MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA0GbB497ldPYe\n" +
                    "kow5o3P7lbdgaQwJRvepm33Xc1IELGKftNT/4A6Z2ZY7Vnvy/VGbyBfivArhwE9o\n" +
                    "vJAfK2dhLP0UqP4/nNMB2sL9/6SHcHnsS4TaCtXIZvK/rcBYzw6dtxxQ+J7Ps1u1\n" +
                    "gCvdWXJNADMwK/MBOvi5Ork6cStZthLvgsKeaNbvrJZqbn8gDLbHZDgB8I7P8448\n" +
                    "vAF4CWltEMbjdfnmSx6fmCC0ZIb+xXZ5uSI76L2MMSp/ubSxICSb9BClz4sxFtaq\n" +
                    "AsJCAB/gxnfE5FpqwVWFSswLBspRlXkivPxd0iNgksA6v7x/U7j7EApLPwQ308bn\n" +
                    "q/tPH20JNag7L6qt9jrje5nlhrk9pVw0C3Vvku4RVfqDtp48SZRGE9NPkwlq5S/j\n" +
                    "YNWC+nYqd8VIeUm8MvMt5wGbZeQyIgvrv0oOj9jOeOUtgJvakTWsI8Dlw52wTXZb\n" +
                    "bq8TtQlr99Qw+x3s6utxS2Z5QBr6l8mE5k/MCnFR+6+j1XaUGyxTZLgwaAkCKKRc\n" +
                    "DITT2id9DkdXU6vl0M0X4Mv4LKsjqxrf60Uxa121CPalgpKLuIlGyM3zb+KX+wCg\n" +
                    "V/bxSpcm66poeDBN9gQZHFZMTNP8mcSoft/ySiaEYxM8Z3Gq50i/BsMKiARYRRJA\n" +
                    "QVygVBRiN4q6gsPHKHnJBa/Bk8jg8JECAwEAAaNTMFEwHQYDVR0OBBYEFBej4cGh\n" +
                    "7FyCeM2/Ly7b9NTk4q0wMB8GA1UdIwQYMBaAFBej4cGh7FyCeM2/Ly7b9NTk4q0w\n" +
                    "MA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggIBAIxg/zVNqZqKIeUn\n" +
                    "UHrl/jEl5VR3jusi9Z+abC9F4sviwfvAT/j+1fznlRbak7ivj3Gvz5UV22ktY+Cj\n" +
                    "7ZihSVhLS4GxnQIsfJgQBC65fPKfm/eBNsx/CvWguR7yyalQZDCJCJV24nJr9YFX\n" +
                    "+Z+DIykZbU0ZTv1z5x0Q9vulBfsmejW5Qb5V1vn1OloHF4Mg0+Ld03iVZ9303y36\n" +
                    "OBs3JGBa6vFV8yxeGS8sPizvuqd+Opt0VO6zb89zhDc3Ayv6GK+ufOC3ZQF9LqmO\n" +
                    "Y/ZGtomls0ORxSGChg0yDbHwA7eQf0cTNnjbTeAqvPVQeH9guLyUjWmouP4KHfLp\n" +
                    "X9+z4GQl/2kOLlbjj96ZTv3c5qT8ao+Z9W9ZjOx31bltHRwDFgpV9oFozPA+9/mG\n" +
                    "YYwk605dQakhy17gs3Ub95Fd2lsMO7fwTjfgcqv0gWDwu9IZ1vdv9DDGS/kv+LHQ\n" +
                    "EEeh50GndHKjxS8+yJLchLKBX3eLX9tZF195cRwJi7IQODbrmzPEZPbGENWseO73\n" +
                    "LnRtqh06YQVG5BkReu7Kuj6QFLWpACozkePlsVY81kHEczO5DCLPUmIuwyRYBsUC\n" +
                    "ouGnC2Cp0ySe2hDsVKgH4/0tdkJ6sdqlNwIFLMpK0EV7z1gcmqmbYUHFTJTwXXqu\n" +
                    "cXypDIBMMxOOEuknJmnuFeqfC//H\n" +
                    "-----END CERTIFICATE-----",
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIFVzCCAz+gAwIBAgIUW2emDYANrP9IS7jpR5L4wWVzkNkwDQYJKoZIhvcNAQEL\n" +
                    "BQAwOjELMAkGA1UEBhMCREUxCjAIBgNVBAgMASAxCjAIBgNVBAoMASAxEzARBgNV\n" +
                    "BAMMClRoZXRhIFJvb3QwIBcNMjExMjE3MDkwNDAwWhgPMjA3MTEyMDUwOTA0MDBa\n" +
                    "MDoxCzAJBgNVBAYTAkRFMQowCAYDVQQIDAEgMQowCAYDVQQKDAEgMRMwEQYDVQQD\n" +
                    "DApUaGV0YSBSb290MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAvvUc\n" +
                    "ymS/+QhQqWFg3lhAPXHCgZqh39ocTDhdVVH0cVXA53j66W2lCpkNkC77ODdTV9VE\n" +
                    "y5jnXJMbgzFJHp/62pIg8xvzsaMyiEaT/7B/ORCZXM1QJymx7U+4D8NTSEFe9CUw\n" +
                    "5mQUngvU7l3uV2ZPJAXCpks/nyWX3kMs4M6eclIJc0NlmOEe9JzdFZAo/warcBnd\n" +
                    "6TrRyejCWiTUg07bc0i+Da6EwB1TwgDzHJ5FwxpRVS4GW5P/iE/XnTex0QSYIkvC\n" +
                    "Ne1v1/EX+5sJsJUAJGV01rDCODp5N4WGTkRXr/vpr9eEeQz9x0bxoBORqcngaLu+\n" +
                    "BgsggYCiBKyuSBnQ3zTBLioWhKQTVU9kuAfBiBsArQfbt1T3W52IjWSFuDbxJOzh\n" +
                    "MUdBF3wUKYYXXPLn+LQsbK+J0v4h2rdDW6cVgYI07JwmQMFfbMkUCyUKZmo1X2+5\n" +
                    "uEO1Bcv1bwmWmxLqVLCvnHBv6Kww2gCTiEBIg2CHSXgzIqHQDq9X3UaTc7Bx+bXX\n" +
                    "wfVHVghHsMpRADeXn89jbQV+Xqgqd6BIHmxMyDgm32Aw/rNNxBg0LblfpzGMu/kq\n" +
                    "l7z7l26j4wtSd8Ntldlihd2vCVLoXZaeYWfi+zM8qlSKJObtYvIuYlr8wK8OZjEX\n" +
                    "zLN/NnFn501APR4aU1z0c46cffQ/ZpPglznAAiUCAwEAAaNTMFEwHQYDVR0OBBYE\n" +
                    "FJT7KU9uyapxwEOa97m/BE4CZxieMB8GA1UdIwQYMBaAFJT7KU9uyapxwEOa97m/\n" +
                    "BE4CZxieMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggIBAJ1cuEBN\n" +
                    "8x+/LMjGUuLZxCOIdU+PAUUo8cIMbnItmFonIbmPsxXtbmIF30OWHHt3YboVINp3\n" +
                    "zn1e55VBqEQUcMYhZrXd8GSVqZnwUJhao2vmV6VRNZjDhWSvFdEf1/UAtEo2PKj3\n" +
                    "2kATMbNm5d9VTVxZhDlaXmQSACoIpYhe9BxjJEuEII/QAjxWWRYga+I5cVVitYA5\n" +
                    "BHiYS6OzcTc/vwlsA//ompNfCd2ozxO0yuAUl9ISS2PKJ2A56JbrX6/xkdWn9Q2P\n" +
                    "onGhjc3bnIyZuYleXjD8GhwpYPG+ZhoN7KOMj6Z8cHPzvdcf07w/flSSjKzkjpSv\n" +
                    "fPPIFkMY19CXwm0B2oR7fKP6zJ/1FNfJds0ird/psJLpPgLZJx7DM/JpRjMHONw1\n" +
                    "UnB82LgQAsWD2nAUZkSHoc7/Cp64IwmUqaEretSMPZH59MhBVo90cJr+99Z5OkfZ\n" +
                    "pp6RmMiw8A2E6S+FFBq50MCMUp3IZEsfgDantE0sUB6jwx8RzwN0d6VRjyd3RX/B\n" +
                    "l0wvej9gxyggXG3FPEm/drvgMzg3UXDbwlioNYRluZ002oUWGDfAEFlgU1QAa4cY\n" +
                    "ofPxtmpEhA4EdBzWuC3mkB+BOIyMQhX8fd0sEOMcHxqtZEXxnIufeRmWrGtvlFkC\n" +
                    "zn+jm4YWJQQCTQpsqrDPzpMP1PsS/rZ0J745\n" +
                    "-----END CERTIFICATE-----\n"
    };

    //Hashes (see certHash) of the servers' certificates that the hash pin trusts; this build bundles none
    private final static long[] pinnedHashes = new long[]{};

    //List of parsed CA root certificate
    private static final X509Certificate[] bundledRoots = parseCertificates(pemCertificates);


    /**
     * The name argument is not stored; all behaviour lives in static members, so an instance
     * carries no state.
     */
    public CertificatePinning(String name) {}


    //Selects trust manager based on host name: the vendor's own domains get the bundled root / hash pin trust managers, all other hosts keep the given ones
    public static TrustManager[] selectTrustManagers(URL url, TrustManager[] defaultTrustManagers) {

        //Split host
        String host = url.getHost().toLowerCase();
        // String.split takes a regular expression, so the dot must be escaped; an unescaped "."
        // matches every character and would leave an empty array.
        String[] split = host.split("\\."); //Let's split with dot
        // Arrays.asList is a view backed by split, so reversing the list reverses the array
        // itself, e.g. "a.b.c" becomes ["c","b","a"], putting the top-level label at index 0.
        Collections.reverse(Arrays.asList(split)); //Reverse parts to obtain e.g. [com/org, company_name, subdomain1, subdomain2, ..]

        //Is this one of the vendor's own domains?
        if (split.length >= 2 && split[0].equals("example") &&
                (split[1].equals("vendorone") || split[1].equals("vendortwo"))) {
            // Only the last two labels are compared, so any subdomain depth under the two listed
            // names qualifies; the length test above keeps a single-label host such as "localhost"
            // from indexing split[1].
            return rootTrustManagers;
        }

        // The caller's array is returned unchanged, so non-matching hosts keep whatever validation
        // the caller already had.
        return defaultTrustManagers; //Otherwise use real authorities for all other domains
    }


    //Calculates the hash of a certificate's public key, subject CN and subject alt names
    private static long certHash(X509Certificate certificate) {

        // Any exception from encoding, string conversion or writing skips to the catch, and the
        // method then returns 1 instead of a digest.
        try {

            //Organize data order for consistent hashing
            ByteArrayOutputStream data = new ByteArrayOutputStream();

            //1. Public key: bytes from the subject public key (DER encoded SubjectPublicKeyInfo)
            data.write(certificate.getPublicKey().getEncoded());

            //2. Subject CN: printable bytes of the subject CN attribute (ASCII)
            String subjectDN = certificate.getSubjectDN().toString();
            // Takes the text after the first "CN=" up to the next comma, or to the end when CN is
            // the last attribute; e.g. "CN=host.a, O=Org" gives "host.a". A DN without "CN="
            // contributes no bytes.
            int cnIdx = subjectDN.indexOf("CN=");
            String CN = "";
            if (cnIdx >= 0) {
                int cnEndIdx = subjectDN.indexOf(",", cnIdx);
                if (cnEndIdx > cnIdx) {
                    CN = subjectDN.substring(cnIdx + "CN=".length(), cnEndIdx).trim();
                } else {
                    CN = subjectDN.substring(cnIdx + "CN=".length(), subjectDN.length()).trim();
                }
            }
            data.write(CN.getBytes("US-ASCII"));

            //3. Subject Alt Names [Optional] : Printable ASCII encoded list of all Subject Alt Names separated by comma
            String[] subjectAltNames = getSubjectAltNames(certificate);
            // Joins the DNS names with commas and no trailing comma, e.g. ["a","b"] gives "a,b".
            // The order follows getSubjectAlternativeNames, so the hash depends on that order.
            String subjectAltNamesString = "";
            for (String SAN : subjectAltNames) {
                if (!subjectAltNamesString.isEmpty()) subjectAltNamesString += ",";
                subjectAltNamesString += SAN;
            }
            data.write(subjectAltNamesString.getBytes("US-ASCII"));

            //Hash the collected data using the stream hash algorithm
            StreamHasher streamHasher = new StreamHasher();
            // Public key, CN and SAN bytes are concatenated with no separators between them, and
            // the whole buffer is hashed in a single update call.
            byte[] dataByteArray = data.toByteArray();
            streamHasher.update(dataByteArray, 0, dataByteArray.length);
            // The digest is an unsigned 32-bit value widened to long, so it lies between 0 and
            // 4294967295 and compares directly with entries of pinnedHashes.
            return streamHasher.digest();

        } catch (Exception ex) {
            //Error calculating certificate hash
        }
        // Reached only when a step above throws; checkHashPin compares this value like any other
        // hash.
        return 1; /*Invalid certificate hash*/
    }


    //Helper method for converting a PEM certificate to X509Certificate object
    private static X509Certificate parseCertificate(String pemCertificate) throws CertificateException {
        ByteArrayInputStream stream = new ByteArrayInputStream(pemCertificate.getBytes());
        // The X.509 CertificateFactory accepts Base64 text between BEGIN/END markers as well as
        // raw DER, so the embedded strings can be passed as they are.
        CertificateFactory factory = CertificateFactory.getInstance("X509");
        return (X509Certificate) factory.generateCertificate(stream);
    }

    //Parses an array of PEM certificates and returns a list of X509Certificate objects
    private static X509Certificate[] parseCertificates(String[] pemCertificates) {
        // Certificates are kept in the same order as the PEM strings, so bundledRoots is searched
        // in that order.
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        try {
            for (String pem : pemCertificates) {
                certificates.add(parseCertificate(pem));
            }
        } catch (Exception e) {
            // A bad certificate stops parsing; the certificates parsed so far are kept.
        }
        // Passing a zero-length array makes toArray allocate one of exactly the list's size; with
        // no successful parse the result is an empty array, not null.
        return certificates.toArray(new X509Certificate[0]);
    }

    //Returns true if any certificate in the chain passes the hash pin check
    private static boolean matchesHashPin(X509Certificate[] chain) {
        // Every certificate from leaf to root is tried, and the first match ends the search. An
        // empty chain gives false, though the trust managers reject empty chains before reaching
        // this.
        for (X509Certificate certificate : chain)
            if (checkHashPin(certificate)) return true; //Check all certificates in the chain
        return false;
    }

    //Return certificate pinning match for a bundled root authority certificate
    private static boolean matchesBundledRoot(X509Certificate[] chain) {

        //Check all bundled root certificates
        for (X509Certificate root : bundledRoots) {
            // A root whose own validity dates fail makes checkValidity throw, and the outer catch
            // moves on to the next root.
            try {

                //Check validity of current bundled root authority certificate
                root.checkValidity();

                //Check the incoming chain from the server certificate up to the bundled root authority
                boolean pinned = false;
                // Walks from the leaf: each certificate must be the root itself, signed by the
                // root, or signed by the next certificate in the chain. The walk stops with
                // success at the first root-equal or root-signed certificate, and with failure at
                // the first one that is out of date or fails both checks. For [leaf,
                // intermediate], the leaf is verified by the intermediate's key and skipped, then
                // the intermediate is verified by the root's key and the chain is pinned.
                for (int i = 0; i < chain.length; i++) {
                    X509Certificate candidate = chain[i];
                    try {

                        //Check validity of current candidate certificate
                        candidate.checkValidity();
                        if (!candidate.equals(root)) {
                            try {
                                //Verify successful signature with bundled root authority
                                candidate.verify(root.getPublicKey());
                            } catch (Exception notSignedByRoot) {
                                //Else the next certificate in the chain must have signed it
                                candidate.verify(chain[i + 1].getPublicKey());
                                // The certificate counts as linked to its successor, so the walk
                                // moves up one step without setting pinned.
                                continue;
                            }
                        }
                        // Either the certificate equals the root or the root's key verified it, so
                        // the chain reaches a bundled root.
                        pinned = true;
                    } catch (Exception ce) {
                        pinned = false;
                    }
                    // Every path that does not continue ends the walk here, so pinned reflects
                    // only the first certificate that is the root, signed by it, or failing.
                    break;
                }
                // A failed walk against one root does not end the search; the next bundled root is
                // tried on the same chain.
                if (pinned) return true;
            } catch (Exception re) {
                //Bundle root certificate with a bad validity
            }
        }
        return false;
    }

    //Returns true if matching a hash-pin certificate
    private static boolean checkHashPin(X509Certificate certificate) {

        //Verify hash pin
        long hash = certHash(certificate);
        // The loop does not stop at a match; a later unequal entry never resets the flag, so the
        // result is the same as stopping early.
        boolean hashPinned = false;

        for (long pinnedHash : pinnedHashes) {
            if (hash == pinnedHash) hashPinned = true;
        }

        // Log hash validity
        AppLogger.log("TRUSTMANAGER", " HASH valid: " + (hashPinned ? "YES" : "NO"));
        // Every call is logged with only YES or NO, so the hash value itself never reaches the
        // log.
        return hashPinned;
    }

    //Helper static method for parsing Subject Alt Names from a certificate
    private static String[] getSubjectAltNames(X509Certificate certificate) {
        final List<String> subjectAltNames = new ArrayList<>();
        try {
            // Returns null when the certificate has no SAN extension, which is mapped to an empty
            // array so certHash appends nothing.
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames == null) return new String[0];

            for (List<?> item : altNames) {
                if (item.size() < 2) continue; //Not enough info

                // Each entry is a list whose first element is the GeneralName tag as an Integer;
                // tag 2 is a DNS name, and only those are kept.
                Integer type = (Integer) item.get(0);
                if (type != 2) continue; //Not a DNS name

                Object o = item.get(1);
                if (o instanceof String)
                    subjectAltNames.add((String) o);
            }
        } catch (Exception e) {
            // On a parsing or cast failure the error goes to stderr, and the names collected
            // before the failure are still returned.
            System.err.println("Can't parse hostNames from this cert.");
            e.printStackTrace();
        }

        return subjectAltNames.toArray(new String[subjectAltNames.size()]);
    }
}
