/*
 * Wraps the native "zonedrm" library for saving, loading and reading DRM certificates, running a
 * native HTTP server and encoding files. Constructing an instance loads the library once per
 * process, records the app's files folder in the static SAVE_CERT_FOLDER and pushes the debug flag
 * to native code. Most public methods then forward to a native method, adding the fixed API
 * template, application name or SAVE_CERT_FOLDER where the native signature needs them.
 * Certificate fields are read through argument-less native getters right after a load call has
 * returned 0. Statics are shared by all instances, so a second instance skips loading the library
 * but overwrites the folder.
 */
package kr.co.ixtevio.lib.zonedrm;

import android.content.Context;
import android.util.Log;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 *
 * Example:
 *
 * <dl>
 * <dt>set debug:</dt>
 * <dd>zonedrm.setDebug(true);</dd>
 * <dt>setup App's DRM repository folder:</dt>
 * <dd>zonedrm.setCertificateRoot(folders.getPath());</dd>
 * <dt>setup a Global Certificate:</dt>
 * <dd>zonedrm.setCertificateGlobalFile(globaldrm);</dd>
 * </dl>
 *
 */
public class LibZoneDRM {

    /**
     * URL for receiving DRM certificate
     */
    private static final String CERT_API_URI = "http://api.cert-service.example:80/service/certificate/%s";
    /**
     * Application name (identifier) to be used for saving certificate
     */
    private static final String APPLICATION = "android-player";
    /**
     * TAG for log
     */
    private static final String TAG = "PLAYER/DRM";
    /**
     * DEBUG
     */
    public static boolean IS_DEBUG = true;
    /**
     * check to load Lib ZoneDRM
     */
    public static boolean LOAD_CERTIFICATE_SO = false;
    /**
     * HTTPD start flag
     */
    private static boolean HTTPD_STARTED = false;

    /**
     * http server status
     */
    private static int HTTPD_STATUS = -1;

    /**
     * Default certificate destination path
     */
    public static String SAVE_CERT_FOLDER;

    /**
     * Loads the native library once, then sets the certificate folder and debug mode.
     */
    public LibZoneDRM(Context context) {
        // LOAD_CERTIFICATE_SO is static, so only the first instance in a process loads the
        // library.
        if (!LOAD_CERTIFICATE_SO) {
            System.loadLibrary("zonedrm");
            try {
                if (IS_DEBUG) {
                    Log.v(TAG, "load zonedrm library: OK");
                }
                LOAD_CERTIFICATE_SO = true;
            } catch (UnsatisfiedLinkError ule) {
                if (IS_DEBUG) {
                    Log.e(TAG, "Can't load zonedrm library: " + ule);
                }
                System.exit(1);
            } catch (SecurityException se) {
                if (IS_DEBUG) {
                    Log.e(TAG, "Encountered a security issue when loading zonedrm library: " + se);
                }
                System.exit(1);
            } catch (Exception e) {
                Log.e(TAG, "issue when loading zonedrm library: " + e);
                System.exit(1);
            }
        }
        // Every later save, load and server call passes this folder to native code. Until an
        // instance is built it is null.
        SAVE_CERT_FOLDER = context.getFilesDir().toString();
        // Sends the current IS_DEBUG value, so set IS_DEBUG before constructing to control native
        // logging from the start.
        setDebug(IS_DEBUG);
    }

    /**
     * Debug
     */
    public void setDebug(boolean isDebug) {
        // The native side takes an int, so true becomes 1 and false becomes 0.
        if (isDebug) nativeSetDebug(1);
        else nativeSetDebug(0);
    }

    /**
     * Get last error message
     *
     * @return Error message
     */
    public String lastErrorMessage() {
        return nativeLastErrorMessage();
    }

    /**
     * Set Certificate root folder of this App.
     * It is a folder where all certificates are saved.
     *
     * @param cert_root
     */
    public void setCertificateRoot(String cert_root) {
        nativeSetCertificateRoot(cert_root);
    }

    /**
     * Save certificate and return result
     */
    public int saveCertificate(String filename, String cert_token,
                               String col_group_code, String col_group,
                               String col_group_name, String file_nm,
                               String file_path, String url) {
        // Adds the fixed certificate API template, the default application name and
        // SAVE_CERT_FOLDER as doc_root around the caller's values. The int comes straight from
        // native code.
        return nativeSaveCertificate(CERT_API_URI, filename, cert_token, col_group_code, col_group,
                col_group_name, file_nm, APPLICATION, file_path, SAVE_CERT_FOLDER, url);
    }


    /**
     * Same as the eight-argument form, but the caller can choose the application name the
     * certificate is saved under.
     */
    public int saveCertificate(String filename, String cert_token,
                               String col_group_code, String col_group,
                               String col_group_name, String file_nm,
                               String ApplicationName, String file_path, String url) {

        // If StringUtil.isNotBlank rejects the given name, the call falls back to APPLICATION.
        // Otherwise the arguments are identical.
        if (StringUtil.isNotBlank(ApplicationName)) {
            return nativeSaveCertificate(CERT_API_URI, filename, cert_token,
                    col_group_code, col_group,
                    col_group_name, file_nm,
                    ApplicationName, file_path, SAVE_CERT_FOLDER, url);
        } else {
            return nativeSaveCertificate(CERT_API_URI, filename, cert_token,
                    col_group_code, col_group,
                    col_group_name, file_nm,
                    APPLICATION, file_path, SAVE_CERT_FOLDER, url);
        }
    }

    /**
     * Get certificate information from file path
     * {@link CertificateInfo}
     *
     * @param cert_path
     * @return {@link CertificateInfo}
     */
    public CertificateInfo getLocalCertificate(String cert_path) {
        // The object is created before the load, but it is dropped and null returned when the load
        // fails.
        CertificateInfo CI = new CertificateInfo();

        // check load certificate
        if (nativeLoadCertificate(cert_path, SAVE_CERT_FOLDER) != 0) return null;

        // These getters take no arguments, so they read whatever the preceding load left in native
        // code. Keep them directly after a successful load.
        CI.createDate = nativeGetCreateDate();
        CI.accessWay1 = nativeGetAccessWay1();
        CI.accessWay2 = nativeGetAccessWay2();
        CI.accessWay3 = nativeGetAccessWay3();
        CI.accessWay4 = nativeGetAccessWay4();
        CI.startDate = nativeGetStartDate();
        CI.endDate = nativeGetEndDate();
        CI.maxPlayCount = nativeGetMaxPlayCount();
        CI.curPlayCount = nativeGetCurPlayCount();
        return CI;
    }

    /**
     * Start http server
     *
     * @return status
     */
    public int startHttpd(String documentRoot) {
        // While HTTPD_STARTED is false, each call invokes the native start again and caches its
        // status. Otherwise the cached HTTPD_STATUS is returned, which is -1 if no start has run.
        if (HTTPD_STARTED == false) {
            HTTPD_STATUS = nativeStartHttpd(documentRoot, SAVE_CERT_FOLDER);
        }
        return HTTPD_STATUS;
    }

    /**
     * Stop http server
     */
    public int stopHttpd() {
        // The native stop is reached only when HTTPD_STARTED is true. Otherwise 0 is returned
        // without calling native code.
        if (HTTPD_STARTED == true) {
            HTTPD_STARTED = false;
            return nativeStopHttpd();
        }
        return 0;
    }

    /**
     * Get current port of http server
     */
    public int getPort() {
        return nativeGetPort();
    }

    /**
     * CertificateGlobalFile
     *
     * @param file_path
     */

    public void setCertificateGlobalFile(String file_path) {
        // Unlike the local path, the global certificate path is handed over on its own, without
        // SAVE_CERT_FOLDER.
        nativeSetCertificateGlobalFile(file_path);
    }

    /**
     * Get certificate information from file path
     * {@link CertificateInfo}
     *
     * @param cert_path
     * @return {@link CertificateInfo}
     */
    public CertificateInfo getGlobalCertificate(String cert_path) {
        CertificateInfo CI = new CertificateInfo();

        // check load certificate
        if (nativeLoadGlobalCertificate(cert_path) != 0) return null;

        // Same getter sequence as the local case, which reads native state from the load just
        // above.
        CI.createDate = nativeGetCreateDate();
        CI.accessWay1 = nativeGetAccessWay1();
        CI.accessWay2 = nativeGetAccessWay2();
        CI.accessWay3 = nativeGetAccessWay3();
        CI.accessWay4 = nativeGetAccessWay4();
        CI.startDate = nativeGetStartDate();
        CI.endDate = nativeGetEndDate();
        CI.maxPlayCount = nativeGetMaxPlayCount();
        CI.curPlayCount = nativeGetCurPlayCount();
        return CI;
    }

    /********************************************************************************/
    /* Definition of native methods */
    /********************************************************************************/
    private native void nativeSetDebug(int isDebug);

    private native void nativeSetCertificateRoot(String cert_root);

    /**
     * JNI binds these by name and parameter types, so any change here must match the native
     * library exactly. Argument order matters because all of them are Strings.
     */
    private native int nativeSaveCertificate(String CERT_API_URI, String filename,
                                             String cert_token, String col_group_code,
                                             String col_group, String col_group_name,
                                             String file_nm, String ApplicationName,
                                             String file_path, String doc_root, String url);

    private native int nativeLoadCertificate(String filename, String doc_root);

    private native String nativeLastErrorMessage();

    private native long nativeGetCreateDate();

    private native int nativeGetAccessWay1();

    private native int nativeGetAccessWay2();

    private native int nativeGetAccessWay3();

    private native int nativeGetAccessWay4();

    private native long nativeGetStartDate();

    private native long nativeGetEndDate();

    private native long nativeGetMaxPlayCount();

    private native long nativeGetCurPlayCount();

    private native int nativeStartHttpd(String document_root, String doc_root);

    private native int nativeStopHttpd();

    private native int nativeGetPort();

    private native void nativeSetCertificateGlobalFile(String file_path);

    private native int nativeLoadGlobalCertificate(String cert_path);

    private native int nativeEncorderOpen();

    private native int nativeEncorderClose();

    private native byte[] nativeEncorderEncode(byte[] plain, long encodedLength);

    private native int nativeEncorderToFile(String cert_path, String src_path, String dst_path);

    private native String nativeMakeCertificate(int mode, String param1, String param2, String param3);

    /**
     * The encorder methods below are direct forwards with no Java-side checks. Their int and array
     * results are whatever native code returns.
     */
    public int encorderOpen() {
        return nativeEncorderOpen();
    }

    public int encorderClose() {
        return nativeEncorderClose();
    }

    public byte[] encorderEncode(byte[] plain, long encodedLength) {
        return nativeEncorderEncode(plain, encodedLength);
    }

    public int encorderToFile(String cert_path, String src_path, String dst_path) {
        return nativeEncorderToFile(cert_path, src_path, dst_path);
    }

    public String makeCertificate(String col_group, String col_group_name, String file_nm) {
        // Always passes mode 3 to the native call. The three caller strings go through unchanged
        // as the first, second and third parameters.
        return nativeMakeCertificate(3, col_group, col_group_name, file_nm);
    }
}
