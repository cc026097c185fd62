/*
 * Part of a small replacement for xUtils 2's HTTP client, which no package registry serves.
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of a multipart/form-data body, in the order they were added.
 */
public class RequestParams {
    final Map<String, String> textParams = new LinkedHashMap<String, String>();
    final Map<String, File> fileParams = new LinkedHashMap<String, File>();

    public void addBodyParameter(String name, String value) {
        textParams.put(name, value);
    }

    public void addBodyParameter(String name, File file) {
        fileParams.put(name, file);
    }
}
