/*
 * Starts photo capture, video capture and gallery picking from an Activity. The capture entry
 * points check the camera permission first, and the outcome reaches the caller later through the
 * Activity's onRequestPermissionsResult or onActivityResult under the class's request codes. Both
 * captures share one helper. It creates a file named by a timestamp, exposes it through a
 * FileProvider Uri, passes that Uri to the camera app as the output target and returns it, so the
 * caller can keep the Uri until the result arrives.
 */
package com.ixbenor.baselibrary.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 拍照、录像、从图库选图
 * 权限请求码：10 拍照，11 录像；页面请求码：20 拍照，21 图库，22 录像
 * 拍摄的文件放在 getExternalCacheDir()/PandaEHome/picture，经 FileProvider 提供 Uri
 */
public class PictureUtils {
    public static final int REQUEST_PERMISSION_PICTURE = 10;
    public static final int REQUEST_PERMISSION_VIDEO = 11;
    public static final int REQUEST_TAKE_PICTURE = 20;
    public static final int REQUEST_CHOOSE_PICTURE = 21;
    public static final int REQUEST_TAKE_VIDEO = 22;

    /**
     * 有相机权限时拍照并返回照片Uri；没有时请求权限并返回null，授权结果走请求码10
     */
    public static Uri checkAndTakePicture(Activity activity) {
        // When the permission is missing, this fires the request and returns null; nothing here
        // starts the camera after the grant, so the caller must call again from the permission
        // result.
        return hasCamera(activity, REQUEST_PERMISSION_PICTURE) ? takePicture(activity) : null;
    }

    /**
     * 有相机权限时录像并返回视频Uri；没有时请求权限并返回null，授权结果走请求码11
     */
    public static Uri checkAndTakeVideo(Activity activity) {
        return hasCamera(activity, REQUEST_PERMISSION_VIDEO) ? takeVideo(activity) : null;
    }

    /**
     * No permission check is made here; the picked image's Uri arrives in the result Intent's data
     * instead of being returned.
     */
    public static void choosePicture(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_CHOOSE_PICTURE);
    }

    /**
     * Starts the camera directly without checking the permission; checkAndTakePicture covers the
     * case where it may not be granted.
     */
    public static Uri takePicture(Activity activity) {
        return capture(activity, MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", REQUEST_TAKE_PICTURE);
    }

    public static Uri takeVideo(Activity activity) {
        return capture(activity, MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", REQUEST_TAKE_VIDEO);
    }

    private static boolean hasCamera(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
        return false;
    }

    /**
     * 拍摄到 getExternalCacheDir()/PandaEHome/picture 下的新文件，返回它经 FileProvider 的Uri
     */
    private static Uri capture(Activity activity, String action, String suffix, int requestCode) {
        File dir = new File(activity.getExternalCacheDir() + File.separator + "PandaEHome" + File.separator + "picture");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is the current time in milliseconds followed by the suffix, giving each
        // capture its own file.
        Uri uri = getUri(activity, new File(dir, System.currentTimeMillis() + suffix));
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant flags let the camera app read and write the content Uri it was handed.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return uri;
    }

    private static Uri getUri(Activity activity, File file) {
        // The authority must match a provider declared for the package name plus ".fileProvider",
        // with a path covering this directory; otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
    }
}
