/*
 * Part of a small replacement for xUtils 2's HTTP client, which no package registry serves.
 * Its methods are called on the main thread.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    /**
     * @param current bytes sent so far of total
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }
}
