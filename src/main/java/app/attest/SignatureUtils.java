/*
 * Works with the package manager to inspect installed packages. One path reads a package's signing
 * certificates, parses each one as X.509 and returns the SHA-256 of its DER encoding as
 * colon-separated uppercase hex. The two validity checks only compare the installer package name
 * that PackageManager reports against a fixed string.
 */
package app.attest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * 签名工具类
 */
final class SignatureUtils {

    /**
     * Example: bytes 0x0A, 0xFF give "0A:FF". %02X treats a negative byte as unsigned, an empty
     * array gives "" and null gives null.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        int length = bytes.length;
        if (length == 0) {
            return "";
        }

        String result = "";
        for (int i = 0; i < bytes.length - 1; i++) {
            result += String.format("%02X", bytes[i]) + ":";
        }
        result += String.format("%02X", bytes[bytes.length - 1]);
        return result;
    }

    static ArrayList<String> getSigningCertificateHashes(Context context, String packageName) {
        try {
            CryptoProvider cryptoProvider = CryptoProvider.getInstance();
            Signature[] signatures = null;

            // API 28 and above read the signing-certificate history; older releases use the legacy
            // signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signatures = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getSigningCertificateHistory();
            } else {
                signatures = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES).signatures;
            }

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            ArrayList<String> signatureHashes = new ArrayList<String>();

            for (Signature signature : signatures) {
                byte[] rawCert = signature.toByteArray();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(rawCert);
                X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(inputStream);
                byte[] der = cert.getEncoded();
                byte[] md = cryptoProvider.sha256(der);
                signatureHashes.add(toHex(md));
            }

            return signatureHashes;

        } catch (Exception e) {
            return null;
        }
    }

    static boolean isOwnSignatureValid(Context context) {
        if (context == null) {
            return false;
        }

        String packageName = context.getPackageName();

        PackageManager packageManager = context.getPackageManager();
        String installerPackageName = packageManager.getInstallerPackageName(packageName);

        // True only when the installer name equals "com.android.vending"; an unknown installer,
        // reported as null, gives false.
        return installerPackageName != null && installerPackageName.equals("com.android.vending");
    }

    static boolean isPackageSignatureValid(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        String installerPackageName = packageManager.getInstallerPackageName(packageName);

        // Same installer comparison as isOwnSignatureValid, applied to the named package; a null
        // context or name gives false.
        return installerPackageName != null && installerPackageName.equals("com.android.vending");
    }
}
