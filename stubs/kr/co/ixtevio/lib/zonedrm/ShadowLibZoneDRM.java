package kr.co.ixtevio.lib.zonedrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libzonedrm, the maker's native DRM library, which can't be had: a Robolectric
 * shadow of LibZoneDRM's native methods, registered for every run in
 * src/test/resources/robolectric.properties ({@code shadows=}). Registering it also makes
 * Robolectric instrument LibZoneDRM, so its System.loadLibrary("zonedrm") does nothing.
 * <p>
 * It is licence machinery, so everything that would grant access refuses with a non-zero code:
 * certificate save/load, certificate making, DRM packaging and the decrypting local server.
 * Without it Robolectric would answer 0 (success) to every native call. The setters, the
 * certificate getters (read only after a successful load), nativeStopHttpd and nativeGetPort keep
 * Robolectric's no-op / 0.
 */
@Implements(value = LibZoneDRM.class, isInAndroidSdk = false)
public class ShadowLibZoneDRM {

    static final int REFUSED = -1;
    /** The save code whose path (DownloadService4) passes lastErrorMessage on to the user. */
    static final int CENTRE_REFUSED = 3070;
    static final String MESSAGE = "No DRM licence service in this build: certificates, DRM packaging and ZoneHttpD are refused.";

    @Implementation
    protected int nativeSaveCertificate(String CERT_API_URI, String filename,
                                        String cert_token, String col_group_code,
                                        String col_group, String col_group_name,
                                        String file_nm, String ApplicationName,
                                        String file_path, String doc_root, String url) {
        return CENTRE_REFUSED;
    }

    @Implementation
    protected int nativeLoadCertificate(String filename, String doc_root) {
        return REFUSED;
    }

    @Implementation
    protected int nativeLoadGlobalCertificate(String cert_path) {
        return REFUSED;
    }

    @Implementation
    protected String nativeLastErrorMessage() {
        return MESSAGE;
    }

    @Implementation
    protected int nativeStartHttpd(String document_root, String doc_root) {
        return REFUSED;
    }

    @Implementation
    protected int nativeEncorderOpen() {
        return REFUSED;
    }

    @Implementation
    protected int nativeEncorderClose() {
        return REFUSED;
    }

    @Implementation
    protected int nativeEncorderToFile(String cert_path, String src_path, String dst_path) {
        return REFUSED;
    }

    @Implementation
    protected String nativeMakeCertificate(int mode, String param1, String param2, String param3) {
        return null;
    }
}
