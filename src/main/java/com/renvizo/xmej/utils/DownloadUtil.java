/*
 * Downloads a file with Retrofit and RxJava and saves it as pandaEHome.apk under the app's
 * external cache directory, reporting to a DownloadListener. download builds a dedicated OkHttp
 * client around a DownloadInterceptor that is given the same listener. It fetches the body on an
 * io thread and streams it to disk through writeFileFromIS, which calls onFinish or onFail itself.
 * The returned Disposable lets the caller cancel the download.
 */
package com.renvizo.xmej.utils;

import android.content.Context;

import com.blankj.utilcode.util.LogUtils;
import com.renvizo.xmej.interceptor.DownloadInterceptor;
import com.renvizo.xmej.network.ApiService;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class DownloadUtil {
    private static String TAG = "DownloadUtil";

    private static int sBufferSize = 8192;

    public static Disposable download(Context context, String url, DownloadListener listener) {
        DownloadInterceptor interceptor = new DownloadInterceptor(listener);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .retryOnConnectionFailure(true)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();

        // The base URL comes from the xmej.baseUrl system property, with a fixed host as the
        // fallback.
        ApiService api = new Retrofit.Builder().baseUrl(System.getProperty("xmej.baseUrl", "https://app-host.example"))
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);

        return api.downloadFile(url)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(subscription -> listener.onStart())
                .doOnNext(body -> {
                    LogUtils.dTag(TAG, "开始写入文件");
                    String path = context.getExternalCacheDir() + File.separator + "PandaEHome" + File.separator + "apk";

                    writeFileFromIS(path, body.byteStream(), listener);
                })
                .subscribe(body -> {
                }, throwable -> listener.onFail(throwable.getMessage()));
    }

    private static void writeFileFromIS(String dirPath, InputStream is, DownloadListener listener) {
        File dir = new File(dirPath);
        LogUtils.dTag(TAG, "下载路径 = " + dirPath);
        File saveFile = new File(dirPath, "pandaEHome.apk");

        //判断下载目录是否存在
        if (!dir.exists()) {
            dir.mkdirs();
            //创建目录失败
            try {
                if (!dir.exists()) {
                    listener.onFail("创建文件失败");
                    return;
                } else {
                    saveFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
                listener.onFail("创建文件失败");
                return;
            }
        }

        BufferedOutputStream bos = null;

        try {
            // FileOutputStream without append truncates an existing pandaEHome.apk, so each
            // download replaces the previous file.
            bos = new BufferedOutputStream(new FileOutputStream(saveFile));
            byte[] buffer = new byte[sBufferSize];
            int len = 0;
            while ((len = is.read(buffer, 0, sBufferSize)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            listener.onFinish(dirPath + File.separator + "pandaEHome.apk");
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFail("下载失败 IOException");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
