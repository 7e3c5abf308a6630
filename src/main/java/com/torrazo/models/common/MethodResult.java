/*
 * Pairs a result value with an error value, both fixed at construction.
 */
package com.torrazo.models.common;

public class MethodResult<T, E> {

    public final T result;
    public final E exception;

    public MethodResult(T result, E exception) {
        this.result = result;
        this.exception = exception;
    }
}
