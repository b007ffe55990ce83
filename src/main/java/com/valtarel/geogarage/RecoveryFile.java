/*
 * Keeps three short strings (a token, a subscriptions string and a username) in files under a
 * geogarage folder of the app base path, encrypted with a TEA cipher whose key comes from the
 * device UUID. The constructor builds the key, creates the folder and resolves the three File
 * fields that the wrappers hand to readRecoveryFile or writeRecoveryFile. Reads give back an empty
 * string when a file is missing or cannot be read or decrypted. Writes replace the whole file and
 * pass I/O errors to the caller. The token and subscriptions files can also be written as plain
 * UTF-8, and the token can be read back that way.
 */
package com.valtarel.geogarage;

import android.util.Log;

import com.valtarel.paid.SailGribApp;
import com.valtarel.util.DeviceUuidFactory;
import com.valtarel.util.TEA;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

public class RecoveryFile {
    public static final String LOG_TAG = RecoveryFile.class.getSimpleName();
    public static String GEOGARAGE_DIR = "/sailgrib/geogarage/";
    /**
     * These paths are relative; the constructor prefixes each with the app base path before making
     * the File fields.
     */
    public static String TOKEN_FILE_PATH = GEOGARAGE_DIR + "recovery1.inv";
    public static String SUBSCRIPTIONS_FILE_PATH = GEOGARAGE_DIR + "recovery2.inv";
    public static String USERNAME_FILE_PATH = GEOGARAGE_DIR + "recovery3.inv";
    public UUID deviceUuid;
    public DeviceUuidFactory uuidFactory;
    public ArrayList entries = new ArrayList();
    public String tokenPath;
    public File tokenFile;
    public String subscriptionsPath;
    public File subscriptionsFile;
    public String usernamePath;
    public File usernameFile;
    public TEA cipher;

    public RecoveryFile() {
        uuidFactory = new DeviceUuidFactory(SailGribApp.getAppContext());
        deviceUuid = uuidFactory.getDeviceUuid();
        Log.d(LOG_TAG, "uuid : " + deviceUuid.toString());
        // The key text is the UUID string with every char XORed by 22; for example the char '0'
        // (0x30) becomes 0x26, which is '&'.
        String cleEncryptage = xorString(deviceUuid.toString() + "", 22);
        // A UUID string has 36 hex digits and dashes, which stay ASCII after the XOR, so the key
        // is 36 bytes.
        byte[] uid = cleEncryptage.getBytes(Charset.forName("UTF-8"));
        cipher = new TEA(uid);
        // Creating the folder up front lets the write methods open files in it without a
        // missing-parent error.
        File outDir = new File(SailGribApp.getAppBasePath() + GEOGARAGE_DIR);
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        tokenPath = SailGribApp.getAppBasePath() + TOKEN_FILE_PATH;
        tokenFile = new File(tokenPath);
        subscriptionsPath = SailGribApp.getAppBasePath() + SUBSCRIPTIONS_FILE_PATH;
        subscriptionsFile = new File(subscriptionsPath);
        usernamePath = SailGribApp.getAppBasePath() + USERNAME_FILE_PATH;
        usernameFile = new File(usernamePath);
    }

    /**
     * XOR with the same key twice restores the input, so calling this on its own output gives the
     * original text back.
     */
    public static String xorString(String text, int key) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key;
        }
        return String.valueOf(chars);
    }

    /**
     * Reads the whole file, decrypts it and decodes it as UTF-8; any exception is logged and
     * leaves the result as the empty string it started as.
     */
    public String readRecoveryFile(File filePath) {
        String valuestr = "";
        // returns empty string if the file does not exist
        if (!filePath.exists()) {
            Log.i(LOG_TAG, "Recovery file " + filePath.getName() + " file not found");
            return "";
        }
        FileInputStream input = null;

        try {
            input = new FileInputStream(filePath);
            // read file content
            byte[] decryptByte = new byte[(int) filePath.length()];

            input.read(decryptByte);
            // decrypt
            byte[] plain = cipher.decrypt(decryptByte);
            valuestr = new String(plain, "UTF-8");

        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Recovery file " + filePath.getName() + " file not found");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception while reading file " + e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(LOG_TAG, tokenPath + ": ArrayIndexOutOfBoundsException");
        } catch (Exception e) {
            Log.e(LOG_TAG, tokenPath + ": Exception");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error while closing stream " + e.getMessage());
                }
            }
        }
        return valuestr;
    }

    /**
     * Returns the last line of the token file read as UTF-8 text, or an empty string for a missing
     * or empty file; an IOException ends reading and returns the last line read so far.
     */
    public String readTokenNotEncryptedRecoveryFile() {
        File tokenFile = new File(tokenPath);
        // returns empty string if the token file does not exist
        if (!tokenFile.exists()) {
            Log.i(LOG_TAG, tokenPath + " file not found");
            return "";
        }
        BufferedReader in = null;
        String token = "";
        try {
            FileInputStream fis = null;
            fis = new FileInputStream(tokenPath);

            in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            String line;
            Log.d(LOG_TAG, "----- reading Recovery File ------");
            while ((line = in.readLine()) != null) token = line;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * createNewFile makes the file if needed and FileOutputStream then truncates it, so old
     * contents are replaced; an empty string skips encryption and leaves a zero-length file.
     */
    public void writeRecoveryFile(File fPath, String valuestr) throws IOException {
        fPath.createNewFile();
        BufferedOutputStream output = null;
        output = new BufferedOutputStream(new FileOutputStream(fPath));
        byte[] plain = valuestr.getBytes("UTF-8");
        if (plain.length > 0) {
            // encrypt
            byte[] encrypted = cipher.encrypt(plain);
            output.write(encrypted);
            output.flush();
        }
        output.close();
    }

    /**
     * Writes the raw UTF-8 bytes, the form that readTokenNotEncryptedRecoveryFile reads for the
     * token.
     */
    public void writeRecoveryFileNotEncrypted(File fPath, String valuestr) throws IOException {
        BufferedOutputStream output = null;
        output = new BufferedOutputStream(new FileOutputStream(fPath));
        byte[] plain = valuestr.getBytes("UTF-8");
        if (plain.length > 0) {
            output.write(plain);
            output.flush();
        }
        output.close();
    }

    /**
     * Each wrapper binds one of the three File fields to the shared read or write method, so all
     * of them use the same cipher key.
     */
    public String readRecoverySubscriptionsFile() {
        return readRecoveryFile(subscriptionsFile);
    }

    public void writeRecoverySubscriptionsFile(String s) throws IOException {
        writeRecoveryFile(subscriptionsFile, s);
    }

    public void writeRecoverySubscriptionsFileNotEncrypted(String s) throws IOException {
        writeRecoveryFileNotEncrypted(subscriptionsFile, s);
    }

    public String readRecoveryTokenFile() {
        return readRecoveryFile(tokenFile);
    }

    public void writeRecoveryTokenFile(String s) throws IOException {
        writeRecoveryFile(tokenFile, s);
    }

    public void writeRecoveryTokenFileNotEncrypted(String s) throws IOException {
        writeRecoveryFileNotEncrypted(tokenFile, s);
    }

    public String readRecoveryUsernameFile() {
        return readRecoveryFile(usernameFile);
    }

    public void writeRecoveryUsernameFile(String s) throws IOException {
        writeRecoveryFile(usernameFile, s);
    }
}
