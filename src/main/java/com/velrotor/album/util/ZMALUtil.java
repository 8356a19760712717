/*
 * Verifies a licence key as an ECDSA signature over this app's package name and shows a toast
 * while the plug-in is not enabled. checkAuth only returns its result; enable is a separate public
 * flag that showAuthState reads, so callers must store the outcome there themselves.
 */
package com.velrotor.album.util;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Licence check. A key is the Base64 signature of the app's package name, made with the plug-in
 * maker's private key; only the public half is kept here.
 */
public class ZMALUtil {
    /**
     * Starts false; nothing in this class sets it from checkAuth.
     */
    public static boolean enable = false;

    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEaJUxjEShMe6GxJ96WoQDt1CGD7lbjjkN"
            + "y6mgK4FD6zBlz1U6QAm8bAfL7+UT0qQWZKXF/G1/5prFT6WBgNNiEQ==";

    public static boolean checkAuth(Context context, String key) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(publicKey);
            // The signed message is the UTF-8 package name, so a key verifies for one application
            // id only.
            signature.update(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(key, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public static void showAuthState(Context context) {
        if (!enable) {
            Toast.makeText(context, "插件未授权", Toast.LENGTH_LONG).show();
        }
    }
}
