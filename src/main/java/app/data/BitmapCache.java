/*
 * Stores bitmaps as compressed images in a disk LRU cache under the app's cache directory and
 * reads them back downsampled. The constructor opens the cache once. put compresses the bitmap
 * through writeBitmap into a cache editor and commits only when compression succeeds. get reads an
 * entry twice: first for its dimensions through decodeBounds and calculateInSampleSize, then for
 * the pixels at that sample size. When the cache failed to open, the public methods return false,
 * null or nothing, and I/O errors are printed or swallowed rather than thrown.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jakewharton.disklrucache.DiskLruCache;

/**
 * A simple recipe picture cache based on DiskLruCache.
 */
public class BitmapCache {

    private DiskLruCache diskCache;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private int quality = 70;

    /**
     * Each entry holds one value, with cache version 1. If opening fails, diskCache stays null,
     * format and quality keep JPEG and 70, and the cache holds nothing.
     */
    public BitmapCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat format, int quality) {
        try {
            // The last argument is the byte budget that the disk cache keeps its entries within,
            // evicting the least recently used ones first.
            diskCache = DiskLruCache.open(getCacheFile(context, uniqueName), 1, 1, diskCacheSize);
            this.format = format;
            this.quality = quality;
        } catch (IOException err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions, divided by it, at or
     * above the request. For example, a 1600x1200 image with a 400x400 request gives halves of
     * 800x600; 1 passes and doubles to 2, then 300 < 400 ends the loop, so 2 is returned and the
     * image decodes at 800x600. An image no larger than the request in either dimension gets 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if ((height > reqHeight) || (width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize >= reqHeight) && (halfWidth / inSampleSize >= reqWidth)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Fills only outWidth and outHeight from the stream's header, closes the stream, and returns
     * options ready for a real decode at the computed sample size, so the caller needs a fresh
     * stream for the pixels.
     */
    private BitmapFactory.Options decodeBounds(BufferedInputStream stream, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        try {
            stream.close();
        } catch (IOException err) {
            err.printStackTrace();
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return options;
    }

    private File getCacheFile(Context context, String uniqueName) {
        final String cachePath = context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Writes into value index 0 of the entry being edited and returns false for a recycled bitmap
     * or when memory runs out. An IOException from opening or closing the stream reaches put,
     * which then aborts the edit.
     */
    private boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            if (!bitmap.isRecycled()) return bitmap.compress(format, quality, outputStream);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        } finally {
            if (outputStream != null) outputStream.close();
        }
        return false;
    }

    /**
     * A found entry's snapshot is closed at once, so this only reports presence and leaves no open
     * files behind.
     */
    public boolean contains(String uniqueName) {
        boolean found = false;
        DiskLruCache.Snapshot snapshot = null;
        if (diskCache == null) return false;
        try {
            snapshot = diskCache.get(uniqueName);
            found = (snapshot != null);
        } catch (IOException err) {
            err.printStackTrace();
        } finally {
            if (snapshot != null) snapshot.close();
        }
        return found;
    }

    /**
     * Returns null when the cache is closed, the key is absent or decoding yields nothing;
     * otherwise returns a bitmap sampled down toward 400x400, whatever size the entry was stored
     * at.
     */
    public Bitmap get(String uniqueName) {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        if (diskCache == null) return null;
        try {
            snapshot = diskCache.get(uniqueName);
            if (snapshot != null) {
                InputStream inputStream = snapshot.getInputStream(0);
                if (inputStream != null) {
                    // With the 400x400 target, a stored 1600x1200 image comes back at 800x600 and
                    // a 600x600 image at full size, since 300 < 400 stops any sampling.
                    BitmapFactory.Options options = decodeBounds(new BufferedInputStream(inputStream, 8192), 400, 400);
                    // the bounds pass consumed the stream, so the entry is opened again for decoding
                    snapshot.close();
                    snapshot = diskCache.get(uniqueName);
                    inputStream = snapshot.getInputStream(0);
                    bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream, 8192), null, options);
                }
            }
        } catch (IOException err) {
            err.printStackTrace();
        } finally {
            if (snapshot != null) snapshot.close();
        }
        return bitmap;
    }

    /**
     * edit returns null while the same key is already being edited, and in that case this put is
     * dropped.
     */
    public void put(String uniqueName, Bitmap data) {
        DiskLruCache.Editor editor = null;
        if (diskCache == null) return;
        try {
            editor = diskCache.edit(uniqueName);
            if (editor == null) return;
            // Only a successful compression is committed; abort discards the partial write, so get
            // never sees a half-written image.
            if (writeBitmap(data, editor)) {
                diskCache.flush();
                editor.commit();
            } else editor.abort();
        } catch (IOException err) {
            try {
                if (editor != null) editor.abort();
            } catch (IOException ignored) {
            }
        }
    }

}
