/*
 * Finds the Eclipse runtime's Platform class by trying a list of class loaders, then walks the
 * Eclipse extension registry entirely through reflection, so no Eclipse type is referenced at
 * compile time. loadExtension first calls findPlatformClass, then derives each registry interface
 * from the return type of the previous method. It scans the extensions of one extension point for
 * configuration elements named implementation. The first created object that is an instance of the
 * requested type is returned. The failures it catches are logged at FINEST and yield null rather
 * than an exception. The class keeps no mutable state; its two static arrays are shared empty
 * argument and type lists.
 */
package ilog.license;

import ilog.views.util.IlvClassLoaderUtil;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * <p>
 * This class is intended to help loading an extension of an abstract class or
 * interface implemented by a contribution to the Eclipse Extension Registry.
 * 
 * <p>
 * The extension is retrieved from the first contribution found for the
 * corresponding extension point identifier.
 * 
 */
final class EclipseExtensionLoader {
    /**
     * Empty argument list for reflective invocations.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];

    /**
     * Empty parameter type list for reflective method lookups.
     */
    private static final Class[]  EMPTY_TYPES = new Class[0];

    /**
     * Find the Platform class of the Eclipse runtime by trying the context
     * class loader, the registered class loaders and the class loader of
     * Jlm2, in this order.
     * 
     * @return The Platform class or <code>null</code> if not found.
     */
    static Class findPlatformClass() {
        // Stays null unless some loader in the list resolves the class, and that null is what the
        // caller sees.
        Class platform = null;
        ArrayList loaders;
        try {
            // Copying into a fresh ArrayList lets the next lines insert entries without changing
            // the collection returned by getRegisteredClassLoaders. When IlvClassLoaderUtil itself
            // is absent at run time, the catch falls back to an empty list, so the context and
            // Jlm2 loaders are still tried.
            loaders = new ArrayList(IlvClassLoaderUtil.getRegisteredClassLoaders());
        }
        catch (NoClassDefFoundError e) {
            // no IlvClassLoaderUtil
            loaders = new ArrayList();
        }
        // Inserting at index 0 makes the context loader the first one tried, and the Jlm2 loader
        // is appended last; with two registered loaders the order is [context, r1, r2, Jlm2], so
        // at most four attempts are made.
        loaders.add(0, Thread.currentThread().getContextClassLoader()); // may be null
        loaders.add(Jlm2.class.getClassLoader());
        Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters(">> jvrityzex Gcrkwfid tcrjj ze tcrjjcfruvij: {0}"), loaders);
        int i = 0;
        while (i < loaders.size()) {
            try {
                // The index is advanced before forName, so a failing loader still moves the loop
                // on to the next one.
                ClassLoader cl = (ClassLoader) loaders.get(i++);
                if (cl != null) {
                    // Passing true runs Platform's static initializer as part of this lookup.
                    platform = Class.forName("org.eclipse.core.runtime.Platform", true, cl);
                }
                else {
                    // A null entry, such as a thread without a context loader, falls back to the
                    // one-argument forName, which resolves through the defining loader of this
                    // class.
                    platform = Class.forName("org.eclipse.core.runtime.Platform");
                }
            }
            catch (ClassNotFoundException e) {
                // Ignore
            }
            catch (ClassFormatError e) {
                // Ignore
            }
            // The first loader that succeeds wins, and any later loaders are never consulted.
            if (platform != null) { // bail out early when found
                break;
            }
        }
        if (platform == null) {
            Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< jvrityzex Gcrkwfid tcrjj ze tcrjjcfruvij: efk wfleu"));
        }
        else {
            // Logs the loader that actually defined Platform, which under delegation may be a
            // parent of the loader that was asked.
            Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< jvrityzex Gcrkwfid tcrjj ze tcrjjcfruvij: wfleu ze {0}"),
                    platform.getClassLoader());
        }
        return platform;
    }

    /**
     * Loads an extension of a given extension point identifier and checked for
     * implementation of a given type.
     * 
     * @param extensionPointId
     *            The extension point identifier.
     * @param extensionClazz
     *            The class that should be implemented by the extension.
     * @return an instance of the contribution providing an implementation of
     *         the given type for the given extension identifier, or
     *         <code>null</code> if such a contribution cannot be found or
     *         instantiated.
     */
    static <T> T loadExtension(String extensionPointId, Class<T> extensionClazz) {
        // Entry trace; the matching exit trace depends on which branch or catch below ends the
        // search.
        Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters(">> cffbzex wfi Vtczgjv vokvejzfej"));
        // Holds the current candidate. Every rejected or failed candidate resets it to null, so
        // the break checks below only stop on an accepted object.
        Object result = null;
        try {
            Class platformClass = findPlatformClass();

            if (platformClass != null) {
                // Every Method is resolved before any is invoked, so a registry with a different
                // API fails with NoSuchMethodException before it is touched.
                Method getExtensionRegistryMethod = platformClass.getMethod("getExtensionRegistry", EMPTY_TYPES);

                // Each registry interface is taken from the return type of the previous method, so
                // no interface name is hard-coded here.
                Class iExtensionRegistryClazz = getExtensionRegistryMethod.getReturnType();
                Method getExtensionPointMethod = iExtensionRegistryClazz.getMethod("getExtensionPoint",
                        new Class[] { String.class });

                Class iExtensionPointClazz = getExtensionPointMethod.getReturnType();
                Method getExtensionsMethod = iExtensionPointClazz.getMethod("getExtensions", EMPTY_TYPES);

                // getExtensions returns an array, so its component type is the extension
                // interface. A non-array return would make getComponentType null, and the
                // NullPointerException from getMethod is caught at the end.
                Class iExtensionClazz = getExtensionsMethod.getReturnType().getComponentType();
                Method getConfigurationElementsMethod = iExtensionClazz.getMethod("getConfigurationElements", EMPTY_TYPES);

                Class configurationElementClazz = getConfigurationElementsMethod.getReturnType().getComponentType();
                Method getNameMethod = configurationElementClazz.getMethod("getName", EMPTY_TYPES);
                Method createExecutableMethod = configurationElementClazz.getMethod("createExecutableExtension",
                        new Class[] { String.class });
                Method getAttributeMethod = configurationElementClazz.getMethod("getAttribute", new Class[] { String.class });

                Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("|| cffbzex wfi Vtczgjv vokvejzfej: wfleu rcc zekviwrtvj reu dvkyfuj"));
                try {
                    // The null receiver works because getExtensionRegistry is invoked as a static
                    // method of Platform.
                    Object extensionRegistry = getExtensionRegistryMethod.invoke(null, EMPTY_ARGS);
                    if (extensionRegistry != null) {
                        // An unknown extension point id yields null, which skips the scan and
                        // still reaches the success trace with a null result.
                        Object extensionPoint = getExtensionPointMethod.invoke(extensionRegistry, new Object[] { extensionPointId });
                        if (extensionPoint != null) {
                            Object extensions = getExtensionsMethod.invoke(extensionPoint, EMPTY_ARGS);
                            int nbExt = Array.getLength(extensions);
                            for (int n = 0; n < nbExt; n++) {
                                Object extension = Array.get(extensions, n);
                                Object configurationElements = getConfigurationElementsMethod.invoke(extension, EMPTY_ARGS);
                                if (configurationElements != null) {
                                    int nbConf = Array.getLength(configurationElements);
                                    for (int c = 0; c < nbConf; c++) {
                                        Object configurationElement = Array.get(configurationElements, c);
                                        // Comparing from the literal tolerates a null element
                                        // name. Elements with any other name are skipped.
                                        if ("implementation".equals(getNameMethod.invoke(configurationElement, EMPTY_ARGS))) {
                                            // The class attribute is read only for the trace
                                            // messages. Creation itself passes the attribute name
                                            // to createExecutableExtension.
                                            String className = (String) getAttributeMethod.invoke(configurationElement, new Object[] { "class" });
                                            Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters(">> zejkrekzrkzex tcrjj {0}"), className);
                                            try {
                                                result = createExecutableMethod.invoke(configurationElement, new Object[] { "class" });
                                                if (result != null) {
                                                    // An object of the wrong type is discarded (result
                                                    // becomes null) and scanning moves on to the next
                                                    // element rather than failing the whole lookup.
                                                    if (extensionClazz.isInstance(result)) {
                                                        Jlm2.logger.log(Level.FINEST,
                                                                JlmRegistry.rotateLetters("<< zejkrekzrkzex tcrjj {0} -> jlttvjj"),
                                                                className);
                                                    }
                                                    else {
                                                        Jlm2.logger.log(Level.FINEST,
                                                                JlmRegistry.rotateLetters("<< zejkrekzrkzex tcrjj {0} -> zejkretv zj fw tcrjj {1}, efk re zejkretv fw {2}"),
                                                                new Object[] { className, result.getClass().getName(),
                                                                        extensionClazz.getName() });
                                                        result = null;
                                                    }
                                                }
                                                else {
                                                    Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< zejkrekzrkzex tcrjj {0} -> elcc"),
                                                            className);
                                                }
                                            }
                                            catch (RuntimeException ex) {
                                                Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< zejkrekzrkzex tcrjj: wrzcvu -> "), ex);
                                                result = null;
                                            }
                                            catch (IllegalAccessException e) {
                                                Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< zejkrekzrkzex tcrjj: wrzcvu -> "), e);
                                                result = null;
                                            }
                                            catch (InvocationTargetException e) {
                                                // The target exception is unwrapped so the trace
                                                // shows the constructor's own failure rather than
                                                // the reflective wrapper.
                                                Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< zejkrekzrkzex tcrjj: wrzcvu -> "),
                                                        e.getTargetException());
                                                result = null;
                                            }
                                            catch (ExceptionInInitializerError e) {
                                                Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< zejkrekzrkzex tcrjj: wrzcvu -> "), e.getException());
                                                result = null;
                                            }
                                            // Exits the element loop once a candidate is accepted.
                                            // The check at the end of the extension loop then
                                            // exits the outer loop too, so the first match in
                                            // extension order, then element order, is returned.
                                            if (result != null) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (result != null) {
                                    break;
                                }
                            }
                        }
                    }
                    // Reached whether or not an implementation was found, so this trace does not
                    // by itself mean result is non-null.
                    Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< cffbzex wfi Vtczgjv vokvejzfej: jlttvjj"));
                }
                catch (RuntimeException e) {
                    Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< cffbzex wfi Vtczgjv vokvejzfej: wrzcvu -> "), e);
                }
                catch (IllegalAccessException e) {
                    Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< cffbzex wfi Vtczgjv vokvejzfej: wrzcvu -> "), e);
                }
                catch (InvocationTargetException e) {
                    Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< cffbzex wfi Vtczgjv vokvejzfej: wrzcvu -> "), e.getTargetException());
                }
                catch (ExceptionInInitializerError e) {
                    Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< cffbzex wfi Vtczgjv vokvejzfej: wrzcvu -> "), e.getException());
                }
            }
            else {
                Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< cffbzex wfi Vtczgjv vokvejzfej: wrzcvu: Gcrkwfid tcrjj efk wfleu"));
            }
        }
        catch (SecurityException e) {
            Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< cffbzex wfi Vtczgjv vokvejzfej: wrzcvu -> "), e);
        }
        catch (NoSuchMethodException e) {
            Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< cffbzex wfi Vtczgjv vokvejzfej: wrzcvu -> "), e);
        }
        catch (NoClassDefFoundError e) {
            Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< cffbzex wfi Vtczgjv vokvejzfej: wrzcvu -> "), e);
        }
        catch (NullPointerException e) {
            Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("<< cffbzex wfi Vtczgjv vokvejzfej: wrzcvu -> "), e);
        }
        // The unchecked cast cannot fail at run time: result is either null or an object that
        // passed extensionClazz.isInstance.
        return (T) result;

    }
}
