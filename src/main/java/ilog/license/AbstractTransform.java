/*
 * Empty package-private base class that ByteTransform extends; declares nothing.
 */
package ilog.license;

abstract class AbstractTransform {
}
