/*
 * Stand-in for the resource utility of the larger ILOG Views product, which
 * cannot be had here: it loads a bundle beside a class, and nothing more.
 */
package ilog.views.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Resource bundles named relative to a class.
 */
public final class IlvResourceUtil {
    /**
     * Loads the bundle of the given name from the package of the given class,
     * with that class's loader.
     * 
     * @throws java.util.MissingResourceException If there is no such bundle.
     */
    public static ResourceBundle getBundle(String name, Class c, Locale l) {
        String className = c.getName();
        String packageName = className.substring(0, className.lastIndexOf('.'));
        return ResourceBundle.getBundle(packageName + "." + name, l, c.getClassLoader());
    }
}
