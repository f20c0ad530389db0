/*
 * Unchecked exception for failing to generate byte code of a given kind for one method.
 */
package me.zzp.am.ex;

public class ByteCodeGenerateException extends RuntimeException {

    public ByteCodeGenerateException(String className, String methodName, String type, Throwable cause) {
        super(String.format("Can't generate %s byte code for %s::%s", type, className, methodName), cause);
    }
}
