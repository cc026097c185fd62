/*
 * Sends one file as the body of an asynchronous POST request using xUtils HttpUtils. The body
 * carries a "bucket" field with the target bucket name and the file under "object". The returned
 * HttpHandler lets the caller cancel the request. Progress, success and failure arrive on the
 * given callback.
 */
package com.tortatix.myscreen.ui.file;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

public class UploadHelper {

    public static final String DEFAULT_BUCKET = "upload-video";

    public static final String DEFAULT_TOKEN = "";

    public static final String DEFAULT_AUTH = "";

    public static final String DEFAULT_BUCKET_PRIVATE = "video-upload";
    public static final String DEFAULT_BUCKET_PUBLIC = "upload-video";

    public static final String URL_GZ = "https://bj.bcebos.com/console-bos-uploader-g/public-index.html";
    public static final String URL_BJ = "https://bj.bcebos.com/console-bos-uploader-b/public-index.html";

    public static final String DEFAULT_PATH = "";

    /**
     * 使用默认 bucket 上传
     */
    public static HttpHandler upload(String path, RequestCallBack<String> requestCallBack) {
        return upload(DEFAULT_BUCKET, path, requestCallBack);
    }

    public static HttpHandler upload(String bucket, String path, RequestCallBack<String> requestCallBack) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("bucket", bucket);
        params.addBodyParameter("object", new File(path));
        HttpUtils httpUtils = new HttpUtils();
        // A new HttpUtils is created for each call. The POST always goes to URL_BJ, whichever
        // bucket is given.
        return httpUtils.send(HttpRequest.HttpMethod.POST, URL_BJ, params, requestCallBack);
    }
}
