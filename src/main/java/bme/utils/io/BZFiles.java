/*
 * Copies files and streams, optionally encrypting them with AES in CBC mode under a key derived
 * from a password; it also finds storage directories, lists folders for browsing, reads and writes
 * text, and formats byte sizes. Both copyFile(File, File, String, int) and copyStream go through
 * the private type-switching copyFile, which derives the key with getCryptKey and then calls
 * EncryptFile or DecryptFile. Encrypted output is a plain header followed by ciphertext, and the
 * read side parses that header in the same order it was written. Both directions share the static
 * key and header constants, so changing one leaves earlier encrypted output unreadable or
 * undetected.
 */
package bme.utils.io;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import biz.velrilix.budgetlib.R;

import bme.database.sqlobjects.Event;
import bme.database.virtualobjects.EventTypes;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class BZFiles {

    /**
     * Each version is written as one byte after the marker, in the order file, encryption, stub.
     * The reader skips all three, so they only label the format and do not change how a file is
     * decrypted.
     */
    private static int ENCRYPTION_VERSION = 1;
    private static int STUB_VERSION = 1;
    private static int FILE_VERSION = 1;
    /**
     * Always the first byte of encrypted output. IsBackupEncrypted compares a stream's first byte
     * with this value to choose between decrypting and a plain copy.
     */
    private static int FILE_ENCRYPTED_HEADER = 39;
    /**
     * Iteration count and requested key length in bits, both passed to PBEKeySpec. The same values
     * must be used when encrypting and decrypting, or the derived key differs.
     */
    private static int KEY_ITERATIONS = 1000;
    private static int KEY_LENGTH_AES = 256;
    // Placeholder salt
    private static byte[] KEY_SALT = new byte[]{0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0};
    /**
     * A provider-specific algorithm name; if the runtime does not offer it,
     * SecretKeyFactory.getInstance throws NoSuchAlgorithmException.
     */
    private static String KEY_FACTORY_ALGORITHM = "PBEWITHSHAANDTWOFISH-CBC";
    private static String KEY_SPEC_ALGORITHM = "AES";
    /**
     * CBC needs an IV one block long, and PKCS5 padding rounds the ciphertext up to whole 16-byte
     * AES blocks. For example, 20 plain bytes become 32 cipher bytes.
     */
    private static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Only MEDIA_MOUNTED counts as present; storage mounted read-only returns false.
     */
    public static boolean IsSDCardPresent(){
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * From Android 10 on, returns the app-specific external directory, which Android may report as
     * null when that storage is unavailable. Older versions get a fixed subfolder of the shared
     * external root.
     */
    public static File getExternalStorageDirectory(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.getExternalFilesDir(null);
        } else {
            return new File(Environment.getExternalStorageDirectory(), "BlitzBudget");
        }
    }

    /**
     * Moves the whole input through its channel in one transferTo call starting at position 0. The
     * finally block closes both channels and both streams, even when the transfer throws.
     */
    public static void copyFile(FileInputStream finc, FileOutputStream fout) throws IOException {
        FileChannel inChannel;
        FileChannel outChannel;

        inChannel = finc.getChannel();
        outChannel = fout.getChannel();

        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
            if (finc != null) finc.close();
            if (fout != null) fout.close();
        }
    }

    /**
     * Peeks at one byte and rewinds it, so the caller can still read the full stream. This needs a
     * stream that supports mark and reset. An empty stream reads -1 and counts as not encrypted.
     */
    private static boolean IsBackupEncrypted(InputStream stream) throws IOException {
        boolean result;
        stream.mark(5);
        result = stream.read() == FILE_ENCRYPTED_HEADER;
        stream.reset();
        return result;
    }

    // type: 1 - encrypt (or plain copy without password), 2 - decrypt if the stream is encrypted
    private static void copyFile(InputStream in, OutputStream out, String password, int type) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        // Type 1 makes a plain copy when the password is empty and encrypts otherwise. A null
        // password throws NullPointerException here. Any type other than 1 or 2 copies nothing.
        if (type == 1) {
            if (password.isEmpty()) {
                copyFile(in, out);
            } else {
                byte[] key = getCryptKey(password.toCharArray(), KEY_LENGTH_AES);
                EncryptFile(in, out, key);
            }
        }
        else if (type == 2) {
            // The buffer gives the mark and reset support that the header peek needs. From here on
            // only buffer may be read, because it may already hold bytes taken from in.
            BufferedInputStream buffer = new BufferedInputStream(in);
            if (IsBackupEncrypted(buffer)){
                // The key is derived exactly as on the encrypt side, so only the same password
                // reproduces it. Unencrypted input is copied as is, whatever the password.
                byte[] key = getCryptKey(password.toCharArray(), KEY_LENGTH_AES);
                DecryptFile(buffer, out, key);
            }
            else{
                copyFile(buffer, out);
            }
        }
    }

    /**
     * Public entry for streams. A plain copy leaves both streams open, but EncryptFile and
     * DecryptFile close in and out themselves.
     */
    public static void copyStream(InputStream in, OutputStream out, String password, int type) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        copyFile(in, out, password, type);
    }

    /**
     * The nested try/finally blocks close each stream even if opening dst or copying fails.
     * Opening dst creates it or truncates an existing file.
     */
    public static void copyFile(File src, File dst, String password, int type) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                copyFile(in, out, password, type);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Delegates to the channel copy, which closes both streams it receives.
     */
    public static void copyFile(File src, File dst) throws IOException {

        copyFile(new FileInputStream(src), new FileOutputStream(dst));
    }

    /**
     * Copies in 1 KB chunks and flushes after each one. Neither stream is closed, so the caller
     * keeps ownership of both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
            out.flush();
        }
    }

    /**
     * Key derivation is deterministic: the same password, salt, iteration count and length always
     * give the same key bytes, and decryption depends on this.
     */
    public static byte[] getCryptKey(char[] password, int keyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(password, KEY_SALT, KEY_ITERATIONS, keyLength);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        SecretKey key = factory.generateSecret(spec);

        return key.getEncoded();
    }

    private static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(CIPHER_TRANSFORMATION);
    }

    /**
     * Header layout: byte 0 is the marker, bytes 1 to 3 are versions, byte 4 is the IV length,
     * then the IV itself. With a 16-byte AES IV that is 21 bytes. write(int) keeps only the low 8
     * bits, so the IV length must fit in one byte.
     */
    private static void writeEncriptionHeader(Cipher c, OutputStream out) throws IOException {
        out.write(FILE_ENCRYPTED_HEADER);
        out.write(FILE_VERSION);
        out.write(ENCRYPTION_VERSION);
        out.write(STUB_VERSION);
        byte[] iv = c.getIV();
        out.write(iv.length);
        out.write(iv, 0, iv.length);
    }

    public static void EncryptFile(InputStream in, OutputStream out, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, InvalidAlgorithmParameterException {
        SecretKeySpec encryptionKey = new SecretKeySpec(key, KEY_SPEC_ALGORITHM);
        Cipher cipher = getCipher();
        // A fresh random IV on every call means encrypting the same input twice gives different
        // output. The IV is stored in the header so it can be recovered.
        byte[] iv = new byte[cipher.getBlockSize()];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
        // The header goes to the raw stream before the cipher wraps it, so it stays readable for
        // detection and for the IV.
        writeEncriptionHeader(cipher, out);

        CipherOutputStream cout = new CipherOutputStream(out, cipher);
        copyFile(in, cout);
        // Closing the cipher stream writes the final padded block and also closes out. Without it
        // the ciphertext would be cut short.
        cout.close();
        in.close();
        out.close();
    }

    /**
     * Reads fields in exactly the order writeEncriptionHeader wrote them and ignores the version
     * bytes. An end of stream at the length byte yields -1, and new byte[-1] throws
     * NegativeArraySizeException.
     */
    private static Cipher readEncriptionHeader(InputStream in, byte[] key) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        in.read(); // fileFormat
        in.read(); // backup fileVersion
        in.read(); // backup encryptionVersion
        in.read(); // backup stubVersion
        int ivLength = in.read();
        byte[] iv = new byte[ivLength];
        in.read(iv, 0, ivLength);

        SecretKeySpec encryptionKey = new SecretKeySpec(key, KEY_SPEC_ALGORITHM);
        Cipher cipher = getCipher();
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(iv));

        return cipher;
    }

    /**
     * Consumes the header and passes the rest through the cipher, so the stream must be positioned
     * at the marker byte. All three streams are closed afterwards.
     */
    public static void DecryptFile(InputStream in, OutputStream out, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, InvalidAlgorithmParameterException {
        Cipher cipher = readEncriptionHeader(in, key);

        CipherInputStream cin = new CipherInputStream(in, cipher);
        copyFile(cin, out);
        cin.close();
        out.close();
        in.close();
    }

    /**
     * Returns null when storage is not mounted. It only builds the path and never creates the
     * directory.
     */
    public static File getDir(Context context, String project_folder_name){
        File dir = null;

        if (IsSDCardPresent()) {
            dir = new File(getExternalStorageDirectory(context), project_folder_name);
        }

        return dir;
    }

    /**
     * Builds a File under the export path and creates missing directories, logging an exception
     * event if mkdirs fails. It never creates the file itself. When storage is not mounted it logs
     * the media state and returns null.
     */
    public static File getExportFile(Context context, String fileName){
        File file = null;

        if (IsSDCardPresent()) {
            File dir = new File(getExternalStorageDirectory(context), BZRoutes.getExportDirectoryFullPath());
            file = new File(dir, fileName);

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Event.write(context, R.string.events_create_file_fail, dir.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                }
            }
        }
        else {
            String state = Environment.getExternalStorageState();
            Event.write(context, "Media state: " + state, EventTypes.EVENTTYPE_MEDIA);
        }

        return file;
    }

    /**
     * Walks up the parent chain to the nearest directory that exists. For example, if /a/b/c is
     * missing and /a exists, it returns /a.
     */
    private static File getExistedDir(File dir){
        while (!dir.exists() && dir != null) {
            dir = dir.getParentFile();
        }

        return dir;
    }

    /**
     * Lists the given directory, or its nearest existing ancestor, for a browser-style picker. The
     * result is sorted and starts with a ".." entry when there is a parent. It never returns null,
     * so a null dir gives an empty list.
     */
    public static ArrayList<File> getFileList(final Context context, File dir, final String extension){
        ArrayList<File> result = null;

        if (dir != null) {
            FileFilter filter = null;

            dir = getExistedDir(dir);
            if (dir != null) {

                // An empty extension disables filtering, and a null extension throws
                // NullPointerException.
                if (!extension.isEmpty()) {

                    filter = new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            // Only the file name is lowercased, so an uppercase extension never
                            // matches. contains means ".csv" also matches "a.csv.bak". Directories
                            // always pass so the user can navigate.
                            final String name = pathname.getName().toLowerCase(Locale.US);

                            return pathname.isDirectory() || name.contains(extension);
                        }
                    };
                }

                File[] files = null;
                if (filter == null) {
                    files = dir.listFiles();
                } else {
                    files = dir.listFiles(filter);
                }

                if (files != null) {
                    // File ordering compares whole path strings, so directories and files are
                    // mixed together. On Android the comparison is case-sensitive, so "B.txt"
                    // sorts before "a.txt".
                    Arrays.sort(files);
                    result = new ArrayList<>(Arrays.asList(files));
                } else {
                    result = new ArrayList<>();
                }

                if (dir.getParent() != null) {
                    // The ".." entry is a relative File. Callers must treat it as "go to parent"
                    // rather than resolve it against dir.
                    result.add(0, new File(".."));
                }
            }
        }

        if (result == null){
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Unlike the File overload, this returns null rather than an empty list when storage is not
     * mounted.
     */
    public static ArrayList<File> getFileList(final Context context, String project_folder_name, final String extension){
        ArrayList<File> result = null;

        if (IsSDCardPresent()) {
            result = getFileList(context, new File(getExternalStorageDirectory(context), project_folder_name), extension);
        }

        return result;
    }

    /**
     * FileWriter overwrites the file using the default charset. Failures are only printed, never
     * passed on, so callers cannot tell that a write failed.
     */
    public static void saveStringBuilderToFile(StringBuilder outputString, String fileName){

        File file = new File(fileName);

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.append(outputString);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the builder in 1024-char slices without building one big String. For example, length
     * 2500 gives slices 0 to 1024, 1024 to 2048 and 2048 to 2500 (452 chars). The writer is
     * flushed but not closed, so os stays open.
     */
    public static void addStringBuilderToOutputStream(StringBuilder sb, OutputStream os) throws IOException {
        final int bufferSize = 1024;

        Writer writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));

        final int len = sb.length();
        final char[] chars = new char[bufferSize];

        for (int i = 0; i < len; i += bufferSize) {

            int next = i + bufferSize;
            int end = Math.min(next, len);

            sb.getChars(i, end, chars, 0);
            writer.write(chars, 0, end - i);
        }
        writer.flush();
    }

    /**
     * Returns an empty string if the file cannot be opened. Every line, the last included, gets
     * the platform line separator, so "a\r\nb" comes back as "a\nb\n" on Android.
     */
    public static String readTextFile(String fileName){
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (br != null) {
            try {
                String line = br.readLine();

                while (line != null) {
                    text.append(line);
                    text.append(System.getProperty("line.separator"));
                    line = br.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return text.toString();
    }

    public static String getReadableFileSize(File file){
        return getReadableFileSize(file.length());
    }

    /**
     * digitGroups is floor(log base 1024 of size). For 1536 that is about 1.058, so 1, giving 1.5
     * and "1.5 kB"; for 500 it gives "500 B". Zero or negative sizes return "0". DecimalFormat
     * uses the default locale's separators.
     */
    public static String getReadableFileSize(long size){
        if (size <= 0) {
            return "0";
        } else {
            final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");

            return decimalFormat.format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }
    }
}
