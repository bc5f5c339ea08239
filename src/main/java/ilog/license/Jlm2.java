package ilog.license;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JELM KEY REGISTRY.
 * <p>
 * Holds the keys read from the keys file named by the ilog.license.keys
 * system property, and the site name of that file.
 */
final class Jlm2 {
    static final Logger logger = Logger.getLogger("ilog.license");
    private static Jlm2 instance;
    private final Collection<JlmKey> keys = new ArrayList<JlmKey>();
    private String siteName;

    /**
     * Returns the registry, read anew from the keys file on the first call
     * and when reload is true.
     */
    static synchronized Jlm2 getInstance(boolean reload) {
        // Every call with reload true builds a new registry; callers holding the old one keep its
        // keys. The lock stops concurrent first calls from each building one.
        if (instance == null || reload) {
            instance = new Jlm2();
        }
        return instance;
    }

    /**
     * Reads the keys file; with no file, or one that cannot be read, the
     * registry holds no keys. The LICENSE line sets the site name only.
     */
    private Jlm2() {
        // The property name is kept with its letters rotated, like the other strings here. With no
        // property set, the registry has no keys and no site name.
        String path = System.getProperty(JlmRegistry.rotateLetters("zcfx.cztvejv.bvpj"));
        if (path == null) {
            return;
        }
        try {
            LicenseStreamReader reader = new LicenseStreamReader(new File(path).toURI().toURL(), false, true);
            if (reader.isLoaded()) {
                for (String line; (line = reader.readDataLine()) != null;) {
                    // Every line is first parsed in mode 0. Only status 128 or 512 makes it parse
                    // again in mode 1, whose status then stands.
                    JlmKey key = new JlmKey(this, line, 0);
                    if (key.getStatus() == 128 || key.getStatus() == 512) {
                        key = new JlmKey(this, line, 1); // a version 1 key, its password masked
                    }
                    logger.log(Level.FINE, JlmRegistry.rotateLetters("bvp {0} ivru nzky jkrklj {1}"),
                            new Object[] { line, key.getStatus() });
                    // Keys with status 64, the LICENSE line among them, are left out. Any other
                    // status is held, valid or not.
                    if (key.getStatus() != 64) {
                        keys.add(key);
                    }
                }
            }
            reader.close();
        }
        catch (IOException e) {
            // A failure part way through keeps the keys parsed before it, and the registry is
            // still used.
            logger.log(Level.FINE, JlmRegistry.rotateLetters("bvpj wzcv tflcu efk sv ivru"), e);
        }
    }

    /**
     * Returns the keys in a new array.
     */
    JlmKey[] getKeyArray() {
        return keys.toArray(new JlmKey[keys.size()]);
    }

    /**
     * This is the live list, not a copy, so changes to it show in the registry.
     */
    Collection<JlmKey> getKeys() {
        return keys;
    }

    String getSiteName() {
        return siteName;
    }

    void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    /**
     * Finds a resource with the context class loader, else with the class
     * loader of this class.
     * 
     * @return The resource URL or <code>null</code> if neither has it.
     */
    static URL findResource(String name) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The context loader can be null on some threads.
        URL url = context == null ? null : context.getResource(name);
        // The leading slash makes the name absolute from the class path root, as
        // ClassLoader.getResource takes it. Without it, Class.getResource would look in this
        // package.
        return url != null ? url : Jlm2.class.getResource("/" + name);
    }
}
