/*
 * Reports download progress by wrapping each OkHttp response body. intercept replaces the body
 * with a DownloadResponseBody. Its source counts bytes as the caller reads them and passes the
 * running total and the content length to the listener. Progress is reported only while the body
 * is being consumed, not when the response arrives, and the listener runs on whichever thread
 * reads the body.
 */
package com.renvizo.xmej.interceptor;

import com.renvizo.xmej.utils.DownloadListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 下载拦截器：包装响应体，读取时把已读字节数和总长度回调给下载监听器
 */
public class DownloadInterceptor implements Interceptor {

    private DownloadListener downloadListener;

    public DownloadInterceptor(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request goes on unchanged and only the body is swapped, so the status and headers
        // reach the caller as they arrived.
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new DownloadResponseBody(response.body(), downloadListener))
                .build();
    }

    /**
     * Delegates the content type and length to the wrapped body and adds counting only to the
     * source.
     */
    private static class DownloadResponseBody extends ResponseBody {
        private ResponseBody responseBody;
        private DownloadListener downloadListener;
        private BufferedSource bufferedSource;

        DownloadResponseBody(ResponseBody responseBody, DownloadListener downloadListener) {
            this.responseBody = responseBody;
            this.downloadListener = downloadListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The source is built once and cached, so repeated source() calls share one byte
            // counter instead of starting again at zero.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                    long totalBytesRead = 0L;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long bytesRead = super.read(sink, byteCount);
                        // A read result of -1 marks the end of the stream and is not counted. For
                        // example, reads of 8192 and then 4000 bytes report 8192 and then 12192.
                        // contentLength() is passed on as it is, so it is -1 when the server sends
                        // no length.
                        if (bytesRead != -1) {
                            totalBytesRead += bytesRead;
                            downloadListener.onProgress(totalBytesRead, contentLength());
                        }
                        return bytesRead;
                    }
                });
            }
            return bufferedSource;
        }
    }
}
