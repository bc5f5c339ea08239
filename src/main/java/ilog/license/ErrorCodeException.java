/*
 * Checked exception that carries only an integer code, fixed at construction.
 */
package ilog.license;

final class ErrorCodeException extends Exception {
    private int code;

    ErrorCodeException(int code) {
        this.code = code;
    }

    final int getCode() {
        return code;
    }
}
