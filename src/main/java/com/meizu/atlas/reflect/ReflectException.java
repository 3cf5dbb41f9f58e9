package com.meizu.atlas.reflect;

/**
 * Thrown by {@link Reflect} when a class, field, method or constructor can't be reached.
 */
public class ReflectException extends RuntimeException {

    public ReflectException(Throwable cause) {
        super(cause);
    }
}
