/*
 * Part of a small replacement for xUtils 2's HTTP client, which no package registry serves.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
