/*
 * Part of a small replacement for xUtils 2's HTTP client, which no package registry serves;
 * written from the app's calls.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
