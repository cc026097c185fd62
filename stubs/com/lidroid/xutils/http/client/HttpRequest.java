/*
 * Part of a small replacement for xUtils 2's HTTP client, which no package registry serves.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        POST
    }
}
