/*
 * Stateless static helpers for timestamps, strings, images, files, hashing and the app version,
 * which other classes call directly. None of them keeps state between calls.
 */
package com.sdk.samples;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static String getNow() {
        // Formats the current time to the second in the default time zone. Locale.CHINA fixes only
        // the digits and symbols used.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    public static boolean stringIsNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String BitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 still encodes lossy JPEG and drops transparency. Base64.DEFAULT inserts line
        // breaks into the output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static boolean IsPic(String path) {
        // Lower-casing with a fixed locale makes the check case-insensitive, so IMG.JPG matches.
        // path must not be null.
        String name = path.toLowerCase(Locale.ENGLISH);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp");
    }

    public static byte[] readFile(String path) throws IOException {
        // Loads the whole file into memory; a missing or unreadable file throws IOException.
        return Files.readAllBytes(new File(path).toPath());
    }

    public static String md5(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // b & 0xFF turns the signed byte into the range 0 to 255, so %02x always gives two
            // digits; for example, -1 becomes ff. The result is 32 hex characters.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public static String getCurrentAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string is returned when the package's info cannot be found.
            return "";
        }
    }
}
