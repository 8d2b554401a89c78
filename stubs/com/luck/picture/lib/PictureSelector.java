// Stand-in for PictureSelector 2.x (com.luck.picture.lib): picks pictures through the system's
// gallery or camera for a result, and reads the picked files back from the result intent.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {

    /** Where picked content is copied to, so callers get a file path. */
    private static Context appContext;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity, false);
    }

    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(activity, true);
    }

    /**
     * The picked files: a list under PictureConfig.EXTRA_RESULT_SELECTION, or else the result's
     * Uri(s) (a file Uri gives its path, other Uris are copied to a cache file), or else a camera
     * thumbnail (the "data" Bitmap extra) saved to a cache file. Each file's path is also its
     * cut and compress path, as nothing is cropped or compressed here.
     */
    @SuppressWarnings("unchecked")
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        Object list = data.getSerializableExtra(PictureConfig.EXTRA_RESULT_SELECTION);
        if (list instanceof List) {
            return (List<LocalMedia>) list;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            String path = pathOf(uri);
            if (path != null) {
                result.add(media(path));
            }
        }
        Object thumb = data.getExtras() == null ? null : data.getExtras().get("data");
        if (result.isEmpty() && thumb instanceof Bitmap) {
            String path = saveBitmap((Bitmap) thumb);
            if (path != null) {
                result.add(media(path));
            }
        }
        return result;
    }

    private static LocalMedia media(String path) {
        LocalMedia media = new LocalMedia(path);
        media.setCutPath(path);
        media.setCompressPath(path);
        return media;
    }

    private static String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        if (appContext == null) {
            return null;
        }
        File file = cacheFile();
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private static String saveBitmap(Bitmap bitmap) {
        if (appContext == null) {
            return null;
        }
        File file = cacheFile();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    private static File cacheFile() {
        return new File(appContext.getCacheDir(), "picture_" + System.nanoTime() + ".jpg");
    }
}
