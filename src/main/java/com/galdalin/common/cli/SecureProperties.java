/*
 * Keeps string properties in a password-protected keystore file, one secret-key entry per name,
 * with the same password guarding both the file and each entry. Every public read or update goes
 * through read or write, both of which call run; run calls prepare, which loads the file into the
 * keystore field on first use and keeps it for later calls. write also stores the whole keystore
 * back to the file after its action. Each value is Base64-encoded and kept as the password of a
 * PBE secret key, so reading one rebuilds the key spec and decodes it. The file must first be made
 * with create, or prepare reports it as not found.
 */
package com.galdalin.common.cli;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.FunctionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.crypto.io.InvalidCipherTextIOException;
import org.bouncycastle.jcajce.provider.drbg.DRBG;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeClassInitialization;

public class SecureProperties {
    /**
     * UBER is a Bouncy Castle keystore type; KeyStore.getInstance can resolve it because the
     * static block below registers that provider.
     */
    private static final String KEYSTORE_TYPE = "UBER";
    /**
     * get and set both use this algorithm, so an entry can only be read back under the same one it
     * was written with.
     */
    private static final String ENCRYPTION_METHOD = "PBEWithHmacSHA512AndAES_256";

    private final Base base;
    private final File file;
    /**
     * Null until prepare loads the file, and reset to null by delete; once set, later calls reuse
     * it without rereading the file.
     */
    private KeyStore keystore;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Native-image build hook: Bouncy Castle packages are initialized at build time with the
     * provider registered then, while the two DRBG classes are deferred to run time.
     */
    public static class BouncyCastleFeature implements Feature {
        public void afterRegistration(AfterRegistrationAccess access) {
            RuntimeClassInitialization.initializeAtBuildTime(new String[]{"org.bouncycastle"});
            Security.addProvider(new BouncyCastleProvider());
        }

        public void beforeAnalysis(BeforeAnalysisAccess access) {
            RuntimeClassInitialization.initializeAtRunTime(new Class[]{DRBG.Default.class});
            RuntimeClassInitialization.initializeAtRunTime(new Class[]{DRBG.NonceAndIV.class});
        }
    }

    /**
     * Action over the loaded keystore that may throw any exception; run wraps whatever it throws
     * in a SecurePropertiesException.
     */
    @FunctionalInterface
    public interface KeyStoreAction<T> extends FunctionUtils.ThrowingFunction<KeyStore, T, Exception> {
        T apply(KeyStore ks) throws Exception;
    }

    public SecureProperties(Base base, String fileName) {
        this(base, FileUtilities.getFile(fileName));
    }

    public SecureProperties(Base base, File file) {
        this.base = Objects.requireNonNull(base);
        this.file = Objects.requireNonNull(file);
    }

    public Base getBase() {
        return base;
    }

    public File getFile() {
        return file;
    }

    /**
     * Checks only for a readable regular file, not a valid keystore; a SecurityException is logged
     * and treated as absent.
     */
    public boolean exists() {
        try {
            return file.exists() && file.isFile() && file.canRead();
        } catch (SecurityException e) {
            getBase().getSettings().debugLog(e.getMessage());
            return false;
        }
    }

    /**
     * Writes a new empty keystore protected by pw and limits the file to its owner, returning
     * false and changing nothing if the file is already there. Any failure, including the
     * permission change, is wrapped with the quoted absolute path. The new keystore is not cached;
     * the first read loads it from disk.
     */
    public boolean create(char[] pw) throws SecurePropertiesException {
        Objects.requireNonNull(pw, "pw");

        boolean created = false;
        if (!file.exists()) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                // A null stream makes load initialize an empty keystore instead of reading one.
                keyStore.load(null, null);
                try (OutputStream out = new FileOutputStream(file)) {
                    keyStore.store(out, pw);
                }
                FileUtilities.restrictFileToOwner(file);
                created = true;
            } catch (Exception e) {
                String message = "Unable to create secure properties file: " + CliUtils.quoteString(file.getAbsolutePath());
                throw new SecurePropertiesException(message, e);
            }
        }

        return created;
    }

    public boolean delete() throws SecurePropertiesException {
        boolean deleted = false;

        if (file.exists()) {
            try {
                // Dropping the cache first means no later call sees entries from the removed file;
                // the result is false if the file was absent or the delete failed.
                keystore = null;
                deleted = file.delete();
            } catch (SecurityException e) {
                throw new SecurePropertiesException(e);
            }
        }

        return deleted;
    }

    public String getValue(char[] pw, String name) throws SecurePropertiesException {
        return read(pw, ks -> get(ks, pw, name));
    }

    public Map<String, String> getValues(char[] pw) throws SecurePropertiesException {
        // Maps every alias to its decoded value; unchecked adapts get, which declares checked
        // exceptions, to the Function that toMap needs.
        return read(pw, ks -> Collections.list(ks.aliases()).stream().collect(Collectors.toMap(Function.identity(), FunctionUtils.unchecked(alias -> get(ks, pw, alias)))));
    }

    public boolean setValue(char[] pw, String name, String value, boolean replace) throws SecurePropertiesException {
        // True when the entry was written, false when replace is false and the name already
        // exists; write stores the file in both cases.
        return write(pw, ks -> set(ks, pw, name, value, replace));
    }

    public Map<String, Boolean> setValues(char[] pw, Map<String, String> values, boolean replace) throws SecurePropertiesException {
        // Each key maps to whether it was written; all go into the one keystore, which is stored
        // once after the last entry.
        return write(pw, ks -> values.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, FunctionUtils.unchecked(entry -> set(ks, pw, entry.getKey(), entry.getValue(), replace)))));
    }

    public boolean removeValue(char[] pw, String name) throws SecurePropertiesException {
        // True only if the name existed and was deleted; the file is stored even when nothing was
        // removed.
        return Boolean.valueOf(true).equals(write(pw, ks -> remove(ks, name)));
    }

    public int size(char[] pw) throws SecurePropertiesException {
        // The cast unboxes the Integer that KeyStore::size yields through the generic result.
        return (int)read(pw, KeyStore::size);
    }

    private <T> T read(char[] pw, KeyStoreAction<T> fn) throws SecurePropertiesException {
        return run(pw, fn);
    }

    private <T> T write(char[] pw, KeyStoreAction<T> fn) throws SecurePropertiesException {
        // The action runs before storing so the file holds its changes. Only a RuntimeException
        // from storing is wrapped here; checked ones pass to run, which wraps them too.
        return run(pw, ks -> {
            T result = fn.apply(ks);

            try (OutputStream out = new FileOutputStream(file)) {
                ks.store(out, pw);
            } catch (RuntimeException e) {
                throw new SecurePropertiesException(e);
            }

            return result;
        });
    }

    private <T> T run(char[] pw, KeyStoreAction<T> fn) throws SecurePropertiesException {
        // prepare sits outside the try, so its file-not-found and password exceptions reach
        // callers unwrapped and can be tested by type.
        prepare(pw);
        try {
            return fn.apply(keystore);
        } catch (Exception e) {
            throw new SecurePropertiesException(e);
        }
    }

    private void prepare(char[] pw) throws SecurePropertiesException {
        if (keystore == null) {
            if (!file.exists()) {
                throw new SecurePropertiesFileNotFound(file);
            }
            Objects.requireNonNull(pw, "pw");
            // An empty password is rejected before the file is opened; these checks run only while
            // nothing is cached.
            if (pw.length == 0) {
                throw new SecurePropertiesPasswordException(file.getAbsolutePath());
            }

            load(pw);
        }
    }

    private void load(char[] pw) throws SecurePropertiesException {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            // A wrong password shows up either as InvalidCipherTextIOException or as an
            // IOException mentioning the integrity check, and both become
            // SecurePropertiesPasswordException. keystore is set only after a successful load, so
            // a failure leaves it null and the next call tries again.
            ks.load(in, pw);
            keystore = ks;
        } catch (InvalidCipherTextIOException e) {
            throw new SecurePropertiesPasswordException(file.getAbsolutePath());
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("integrity check failed")) {
                throw new SecurePropertiesPasswordException(file.getAbsolutePath());
            }
            throw new SecurePropertiesException(e);
        } catch (Exception e) {
            throw new SecurePropertiesException(e);
        }
    }

    /**
     * Returns null when the name has no entry. The entry is opened with the same pw as the file,
     * the key spec gives back the stored Base64 text, and that is decoded with the default
     * charset; for example stored "aGk=" becomes "hi".
     */
    private String get(KeyStore ks, char[] pw, String name) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, InvalidKeySpecException {
        String value = null;
        SecretKeyFactory factory = SecretKeyFactory.getInstance(ENCRYPTION_METHOD);
        KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry)ks.getEntry(name, new KeyStore.PasswordProtection(pw));
        if (ske != null) {
            PBEKeySpec keySpec = (PBEKeySpec)factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
            value = new String(keySpec.getPassword());
            value = new String(Base64.getDecoder().decode(value));
        }
        return value;
    }

    private boolean set(KeyStore ks, char[] pw, String name, String value, boolean replace) throws KeyStoreException, NoSuchAlgorithmException, InvalidKeySpecException {
        boolean result = false;
        // With replace false an existing name is left as it was and false is returned; with
        // replace true it is overwritten.
        if (replace || !ks.containsAlias(name)) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ENCRYPTION_METHOD);

            // The value is kept Base64-encoded as the password of a PBE secret key entry
            value = Base64.getEncoder().encodeToString(value.getBytes());
            // getBytes here and new String in get both use the platform default charset, so a
            // value round-trips when both run under the same one.
            PBEKeySpec keySpec = new PBEKeySpec(value.toCharArray());
            KeyStore.SecretKeyEntry ske = new KeyStore.SecretKeyEntry(factory.generateSecret(keySpec));
            ks.setEntry(name, ske, new KeyStore.PasswordProtection(pw));
            result = true;
        }
        return result;
    }

    private boolean remove(KeyStore ks, String name) throws KeyStoreException {
        boolean deleted = false;

        if (ks.containsAlias(name)) {
            ks.deleteEntry(name);
            deleted = true;
        }

        return deleted;
    }

    public static class SecurePropertiesFileNotFound extends SecurePropertiesException {
        public SecurePropertiesFileNotFound(File file) {
            super("Secure properties file " + CliUtils.quoteString(file.getAbsolutePath()) + " does not exist.");
        }
    }

    /**
     * The message ends with the file's path so the user knows which file to back up and remove.
     */
    public static class SecurePropertiesPasswordException extends SecurePropertiesException {
        public SecurePropertiesPasswordException(String path) {
            super("Invalid password.\n" +
                    "Examplesoft support cannot recover lost passwords.\n" +
                    "Your current ACLI configuration requires a secure properties password.\n" +
                    "You must either provide that password or reconfigure ACLI.\n" +
                    "If you have forgotten your password, backup then remove this file:\n" +
                    path);
        }
    }

    public static class SecurePropertiesException extends Exception {
        public SecurePropertiesException(String message) {
            super(message);
        }

        public SecurePropertiesException(Exception cause) {
            super(cause);
        }

        public SecurePropertiesException(String message, Exception cause) {
            super(message, cause);
        }
    }
}
