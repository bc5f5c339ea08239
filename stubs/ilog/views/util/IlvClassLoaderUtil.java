/*
 * Stand-in for the class loader registry of the larger ILOG Views product,
 * which cannot be had here. Nothing in this project registers a class loader,
 * so it holds none.
 */
package ilog.views.util;

import java.util.Collections;
import java.util.List;

/**
 * The class loaders registered with the product.
 */
public final class IlvClassLoaderUtil {
    /**
     * Returns the registered class loaders: none.
     */
    public static List<ClassLoader> getRegisteredClassLoaders() {
        return Collections.emptyList();
    }
}
