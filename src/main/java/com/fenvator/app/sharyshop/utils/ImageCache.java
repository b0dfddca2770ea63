/*
 * Keeps images for items identified by an id in a size-limited disk folder, with decoded bitmaps
 * held in a smaller in-memory LRU cache. The constructor scans the folder to rebuild the file
 * index and its byte total. The loadImage variants run background tasks that consult getCacheEntry
 * and call getImage only when an entry is missing or expired. getImage downloads from a URL made
 * from the pattern and the id, sends If-Modified-Since when it can, and retries failed statuses.
 * It records a 404 as an entry with no file, and stores new files through addFile, which trims the
 * folder with fitInSize. The file index and the byte total are shared by background threads and
 * change under a lock on the index map.
 */
package com.fenvator.app.sharyshop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.net.TrafficStatsCompat;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.fenvator.app.util.network.NetworkAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageCache<T extends HasId> {
    /**
     * Tag for log messages; getClass() names the runtime subclass, not this class.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Holds the application context, so the long-lived cache and its background tasks keep no
     * reference to a shorter-lived context such as an activity.
     */
    private Context mContext;
    private File mCacheDir;
    private final int mMaxCacheSize;
    private final long mExistingImageCacheExpirationMillis;
    private final long mNonExistingImageCacheExpirationMillis;
    private final String mUrlPattern;
    private final String mImageSuffix;
    private final int mNumTries;
    /**
     * Maps item ids to their on-disk entries in access order, so its iteration starts at the least
     * recently read or written id; fitInSize relies on that order. It is also the lock object for
     * the index and mCacheSize.
     */
    private LinkedHashMap<String,CacheEntry> mFilesCache;
    /**
     * Running byte total of the files in mFilesCache. It is an int, so it can only describe caches
     * up to Integer.MAX_VALUE bytes.
     */
    private int mCacheSize;

    /**
     * Memory cache of decoded bitmaps keyed by item id, sized in kilobytes via sizeOf below.
     */
    private LruCache<String, Bitmap> mBitmapCache;

    /** Default image filename suffix
     */
    public static final String DEFAULT_IMAGE_SUFFIX = ".png";

    /** Constructor
     *
     * Creates a cache folder in the app's external cache directory to cache
     * downloaded images. If the external cache directory is not available,
     * a folder in the app's internal cache directory is used instead.
     *
     * The cache has a maximum size. If adding another element to the cache
     * increases its size above the maximum size, the least recently used
     * files are deleted until the cache fits again.
     *
     * @param context A context; its application context is kept
     * @param maxCacheSize Maximum size of the cache in bytes
     * @param folderName Folder name for the cache files
     * @param existingImageCacheExpirationMillis The time span in milliseconds
     *        after which valid cached images will be reloaded from the backend
     * @param nonExistingImageCacheExpirationMillis The time span in milliseconds
     *        after which it have been verified that an image does not exist
     *        again tried to be loaded from the backend in case it has been
     *        created in the meantime
     * @param urlPattern The URL pattern for the image URLs
     * @param imageSuffix The filename suffix for the cached images
     * @param numTries Number of tries when downloading an image
     */
    protected ImageCache(Context context, int maxCacheSize, String folderName,
                         long existingImageCacheExpirationMillis, long nonExistingImageCacheExpirationMillis,
                         String urlPattern, String imageSuffix, int numTries) {
        mContext = context.getApplicationContext();
        mMaxCacheSize = maxCacheSize;
        mExistingImageCacheExpirationMillis = existingImageCacheExpirationMillis;
        mNonExistingImageCacheExpirationMillis = nonExistingImageCacheExpirationMillis;
        mUrlPattern = urlPattern;
        mImageSuffix = imageSuffix;
        mNumTries = numTries;

        // use the external storage
        File externalCacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache directory is used instead.
        if(externalCacheDir == null) {
            externalCacheDir = context.getCacheDir();
        }
        mCacheDir = new File(externalCacheDir, folderName);

        // The third argument switches the map to access order; the index must exist before
        // getCacheSize fills it on the next line.
        mFilesCache = new LinkedHashMap<String,CacheEntry>(0, 0.75F, true);
        mCacheSize = getCacheSize();

        // Budget in KB: one eighth of the heap limit, clamped to 512..8192. A 32 MB heap gives
        // 32768 / 8 = 4096 KB, while a 128 MB heap gives 16384, which is capped at 8192.
        final int memClass = Math.max(512, Math.min((int)(Runtime.getRuntime().maxMemory() / 1024) / 8, 8192));
        mBitmapCache = new LruCache<String, Bitmap>(memClass) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                if(value == null) {
                    return 0;
                }
                // Row bytes times height is the pixel memory, divided by 1024 so units match the
                // KB budget; a 100x100 ARGB_8888 bitmap counts 400 * 100 / 1024 = 39.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    /**
     * Uses the default ".png" suffix and a single download attempt.
     */
    protected ImageCache(Context context, int maxCacheSize, String folderName,
                         long existingImageCacheExpirationMillis, long nonExistingImageCacheExpirationMillis,
                         String urlPattern) {
        this(context, maxCacheSize, folderName, existingImageCacheExpirationMillis, nonExistingImageCacheExpirationMillis,
                urlPattern, DEFAULT_IMAGE_SUFFIX, 1);
    }

    /**
     * Creates the folder if absent and returns 0; otherwise it adds one index entry per file whose
     * name has a dot, keyed by the part before the last dot. Every file's length counts toward the
     * total, including files it does not index.
     */
    private int getCacheSize() {
        int cacheSize = 0;
        if(!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        } else {
            if(!mCacheDir.isDirectory()) {
                // something went wrong!
            } else {
                File[] cacheFiles = mCacheDir.listFiles();
                // sort by date: newest first
                Arrays.sort(cacheFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        long diff = rhs.lastModified() - lhs.lastModified();
                        return diff < 0 ? -1 : diff > 0 ? 1 : 0;
                    }
                });

                // get file sizes and create cache entries
                for(File f : cacheFiles) {
                    // The compound assignment narrows the long sum to int. A wrapped negative
                    // total is clamped to Integer.MAX_VALUE, so an oversized folder still reads as
                    // over any limit.
                    cacheSize += f.length();
                    if(cacheSize < 0) cacheSize = Integer.MAX_VALUE;
                    String fileName = f.getName();
                    int extensionStart = fileName.lastIndexOf('.');
                    if(extensionStart >= 0) {
                        String id = fileName.substring(0, extensionStart);
                        CacheEntry entry = new CacheEntry(f);
                        // Uses the file's modification time instead of the constructor's current
                        // time, so expiration windows count from when the file was written.
                        entry.creationTime = f.lastModified();
                        mFilesCache.put(id, entry);
                    } else {
                        Log.w(TAG, "Unknown filename format " + fileName);
                    }
                }
            }
        }

        return cacheSize;
    }

    /** Expires a cache entry
     *
     * This method marks the item with the given id to be re-downloaded,
     * e.g. because the underlying item has changed.
     *
     * @param item Item for which a new file should be downloaded
     * @return Whether an entry of the id was found
     */
    public boolean expireCacheEntry(T item) {
        boolean result = false;
        if(item != null) {
            CacheEntry entry = getCacheEntry(item);
            if(entry != null) {
                entry.creationTime = 0;
                result = true;
            }
        }

        return result;
    }

    /**
     * Formats the pattern with the id, so a pattern "img/%s" and id "42" give "img/42". It returns
     * null if the pattern is null or malformed, and getImage turns that into a failed download.
     */
    protected String getImageUrl(T item) {
        String url = null;
        try {
            url = String.format(mUrlPattern, item.getId());
        } catch (NullPointerException e) {
            Log.w(TAG, "URL pattern is null!");
        } catch(IllegalFormatException e) {
            Log.w(TAG, "Illegal URL pattern", e);
        }

        return url;
    }

    /**
     * Returns the item's entry, but first drops entries whose file is gone or cannot be decoded as
     * an image. Such a file is deleted and its size removed from the total, and the method then
     * returns null. An entry with a null file marks a known-missing image and is returned.
     */
    protected CacheEntry getCacheEntry(T item) {
        synchronized (mFilesCache) {
            CacheEntry entry = mFilesCache.get(item.getId());
            if (entry != null && !entry.isImageEntry()) {
                mFilesCache.remove(item.getId());
                if(entry.file != null) {
                    mCacheSize -= entry.file.length();
                    entry.file.delete();
                }
                return null;
            }
            return entry;
        }
    }

    /**
     * Returns a file only for a fresh entry with a file. An expired entry is removed and its file
     * deleted, so callers get null and a later load downloads again.
     */
    public File getCachedImage(T item) {
        File file = null;
        if(item != null) {
            CacheEntry entry = getCacheEntry(item);
            if(entry != null) {
                if (entry.hasExpired(mExistingImageCacheExpirationMillis, mNonExistingImageCacheExpirationMillis)) {
                    synchronized (mFilesCache) {
                        mFilesCache.remove(item.getId());
                        if (entry.file != null) {
                            mCacheSize -= entry.file.length();
                            entry.file.delete();
                        }
                    }
                } else {
                    file = entry.file;
                }
            }
        }

        return file;
    }

    /**
     * Callers must hold the lock on mFilesCache. It removes entries from the head of the
     * access-ordered map until the total is within the limit. For example, with a limit of 1000, a
     * total of 1200 and a 300-byte head file, one removal leaves 900 and stops. The entry just
     * added sits at the tail and is removed last.
     */
    private void fitInSize() {
        Iterator<Map.Entry<String,CacheEntry>> iter = mFilesCache.entrySet().iterator();
        while(mCacheSize > mMaxCacheSize && iter.hasNext()) {
            Map.Entry<String,CacheEntry> e = iter.next();
            File file = e.getValue().file;
            if(file != null) {
                mCacheSize -= file.length();
                file.delete();
            }
            iter.remove();
        }
    }

    private void addFile(T item, File file) {
        // A null file records that the image does not exist. The new entry's creation time is now,
        // which starts its expiration window. Parallel loads add files, so the map and the size
        // change under the lock that getCacheEntry takes.
        synchronized (mFilesCache) {
            mFilesCache.put(item.getId(), new CacheEntry(file));
            if(file != null) {
                mCacheSize += file.length();
            }
            fitInSize();
        }
    }

    /**
     * Callback with the image file, or null when none is available.
     */
    public static interface OnImageFileLoadedListener<T> {
        void onImageFileLoaded(T item, File file);
    }

    /**
     * inProgress is true when the bitmap comes from an expired file shown while a fresh download
     * runs, and false for the final result.
     */
    public static interface OnBitmapLoadedListener<T> {
        void onBitmapLoaded(T item, Bitmap bitmap, boolean inProgress);
    }

    /**
     * When the listener is present and an entry exists, it is called at once with the current
     * file, or with null for a known-missing image. It is called again on the main thread with the
     * result of getImage, so it may run twice.
     */
    public void loadImage(final T item, final OnImageFileLoadedListener<T> listener) {
        if(item != null) {
            if(listener != null) {
                File imgFile = null;
                CacheEntry entry = getCacheEntry(item);
                if(entry != null) {
                    imgFile = entry.file;
                    listener.onImageFileLoaded(item, imgFile);
                }
            }

            new ParallelAsyncTask<Void, Void, File>() {
                @Override
                protected File doInBackground(Void... params) {
                    return getImage(item);
                }

                @Override
                protected void onPostExecute(File result) {
                    if(listener != null) {
                        listener.onImageFileLoaded(item, result);
                    }
                }
            }.execute();
        }
    }

    public void loadImage(final T item, final ImageView imgView) {
        // The cast picks the listener overload, since a bare null would fit both the Drawable and
        // the listener parameters.
        loadImage(item, imgView, (OnBitmapLoadedListener<T>)null);
    }

    public void loadImage(final T item, final ImageView imgView, final OnBitmapLoadedListener<T> listener) {
        loadImage(item, imgView, null, listener);
    }

    public void loadImage(final T item, final ImageView imgView, final Drawable defaultImage) {
        loadImage(item, imgView, defaultImage, null);
    }

    /**
     * Shows a bitmap from the memory cache if present. Otherwise the task decodes the cached file
     * or downloads it, and falls back to defaultImage when nothing loads.
     */
    public void loadImage(final T item, final ImageView imgView, final Drawable defaultImage, final OnBitmapLoadedListener<T> listener) {
        ParallelAsyncTask<Void,Bitmap,Bitmap> task = new ParallelAsyncTask<Void, Bitmap, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if(item == null) return null;

                CacheEntry entry = getCacheEntry(item);
                if (entry != null) {
                    // Decides between three paths. A fresh file is returned directly, and a fresh
                    // missing-image marker returns null. An expired file is shown first as
                    // progress, and then the download below runs.
                    boolean requestRefresh = entry.hasExpired(mExistingImageCacheExpirationMillis, mNonExistingImageCacheExpirationMillis);
                    if (entry.file != null) {
                        Bitmap bmp = ImageUtils.loadDownsampledBitmapFile(entry.file.getAbsolutePath(), imgView, false);
                        if (requestRefresh) {
                            publishProgress(bmp);
                        } else {
                            return bmp;
                        }
                    } else if(!requestRefresh){
                        return null;
                    }
                }

                File imgFile = getImage(item);
                if (imgFile == null) {
                    return null;
                }

                // The first decode only reads dimensions into opt. The sample size is then
                // computed from the view's maximum size, so a large image is decoded at a reduced
                // scale.
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opt);
                Point maxSize = ImageUtils.getImageMaxSize(imgView);
                opt.inSampleSize = ImageUtils.calculateInSampleSize(opt, maxSize.x, maxSize.y, false);
                opt.inJustDecodeBounds = false;

                return BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opt);
            }

            @Override
            protected void onProgressUpdate(Bitmap... values) {
                if(values != null && values.length > 0) {
                    Bitmap bmp = values[0];
                    if(listener != null) {
                        listener.onBitmapLoaded(item, bmp, true);
                    }
                    if(imgView != null) {
                        imgView.setImageBitmap(bmp);
                    }
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if(result != null) {
                    // Only non-null results enter the memory cache, so a missing image is looked
                    // up again on the next call.
                    mBitmapCache.put(item.getId(), result);
                }

                if(listener != null) {
                    listener.onBitmapLoaded(item, result, false);
                }
                if(imgView != null) {
                    if(result != null) {
                        imgView.setImageBitmap(result);
                    } else if(defaultImage != null){
                        imgView.setImageDrawable(defaultImage);
                    }
                }
            }
        };

        // On a memory hit, onPostExecute runs directly on the calling thread and no background
        // work starts; it re-puts the bitmap, which is the same value under the same key.
        Bitmap bmp = item == null ? null : mBitmapCache.get(item.getId());
        if(bmp != null) {
            task.onPostExecute(bmp);
        } else {
            task.execute();
        }
    }

    /**
     * Blocks on network and disk, so callers run it off the main thread. A fresh entry returns its
     * file, which is null for a known-missing image; otherwise the image is fetched and stored.
     */
    public File getImage(T item) {
        File imgFile = null;
        if(item != null) {
            CacheEntry entry = getCacheEntry(item);
            if(entry == null || entry.hasExpired(mExistingImageCacheExpirationMillis, mNonExistingImageCacheExpirationMillis)) {
                InputStream in = null;
                FileOutputStream fileOut = null;
                File partFile = null;
                NetworkAccess.Response response = null;
                try {
                    // Set traffic stats tag for this thread,
                    // built from the first two characters of the item id.
                    int imgTag1 = 0;
                    int imgTag2 = 0;
                    if(item.getId().length() > 1) {
                        imgTag1 = item.getId().charAt(0);
                        imgTag2 = item.getId().charAt(1);
                    } else if(item.getId().length() > 0) {
                        imgTag2 = item.getId().charAt(0);
                    }
                    // The upper 16 bits are a fixed constant and the low two bytes come from the
                    // id's first two characters. The id "ab" gives a low half of 0x6162, and a
                    // one-character id "a" gives 0x0061.
                    int tag = 0xACBD0000 | ((imgTag1 & 0xFF) << 8) | (imgTag2 & 0xFF);
                    // Tags this thread's socket traffic for network statistics; finally clears it
                    // because background threads are reused by other work.
                    TrafficStatsCompat.setThreadStatsTag(tag);

                    String urlLocation = getImageUrl(item);
                    if(urlLocation == null) {
                        throw new FileNotFoundException("Could not create URL for item " + item);
                    }
                    URL url = new URL(urlLocation);

                    int numTry = 0;
                    // Repeats while the status is 400 or above and tries remain. With mNumTries 3
                    // and three 500 responses, three requests are made, and the last response is
                    // kept open for the code below. The previous response is closed before each
                    // new request.
                    do {
                        if(response != null) {
                            response.close();
                        }
                        numTry++;

                        Map<String,String> headers = new HashMap<String,String>();
                        // A conditional request is sent only when the entry has a real timestamp,
                        // so entries reset by expireCacheEntry always get a full response.
                        if (entry != null && entry.creationTime > 0) {
                            headers.put("If-Modified-Since", NetworkAccess.generateIfModifiedSinceValue(new Date(entry.creationTime)));
                        }
                        // Subclass hooks run on every attempt: headers may be added before the
                        // request, and the response may be replaced after it.
                        onPreConnect(headers, item, numTry);
                        response = NetworkAccess.get(mContext, url, headers);
                        response = onPostConnect(response, item, numTry);
                    } while(response.statusCode >= 400 && numTry < mNumTries);

                    if(response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // A 304 keeps the existing file and restarts its expiration window from
                        // now.
                        entry.creationTime = System.currentTimeMillis();
                        imgFile = entry.file;
                    } else {
                        in = response.getInputStream();
                        imgFile = new File(mCacheDir, item.getId() + mImageSuffix);
                        // The download goes to a file of its own, so the expired file at the same
                        // path stays whole until the new one is complete.
                        partFile = File.createTempFile("download", null, mCacheDir);
                        fileOut = new FileOutputStream(partFile);
                        byte[] buf = new byte[1024];
                        int readSize;
                        while ((readSize = in.read(buf)) > 0) {
                            fileOut.write(buf, 0, readSize);
                        }
                        fileOut.flush();
                        fileOut.close();
                        // This lock is the same as the one addFile takes, and Java locks are
                        // reentrant, so the nested acquire does not block. Holding it across the
                        // rename and the add keeps the total consistent with the file on disk.
                        synchronized (mFilesCache) {
                            // The expired file's size leaves the total as the new file replaces it.
                            if(entry != null && entry.file != null) {
                                mCacheSize -= entry.file.length();
                            }
                            partFile.renameTo(imgFile);
                            // Replaces the old entry under the same id and moves the id to the
                            // tail of the access order before trimming.
                            addFile(item, imgFile);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not download image", e);
                    try {
                        if (response != null) {
                            Log.w(TAG, "Response: " + response.statusCode + " " + response.statusString);
                            if (response.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                // A 404 stores an entry with no file, so further loads return null
                                // without a request until the nonexistent-image window passes.
                                addFile(item, null);
                            }
                        }
                    } catch(Exception ignored) {}
                    if(partFile != null) {
                        partFile.delete();
                    }
                    // use expired entry if available
                    if(entry != null) {
                        Log.w(TAG, "Reusing existing cache entry");
                        imgFile = entry.file;
                    } else {
                        imgFile = null;
                    }
                } finally {
                    if (in != null) try {
                        in.close();
                    } catch (IOException ignored) {}
                    if (fileOut != null) try {
                        fileOut.close();
                    } catch (IOException ignored) {}
                    if (response != null) {
                        response.close();
                    }
                    TrafficStatsCompat.clearThreadStatsTag();
                }
            } else {
                imgFile = entry.file;
            }
        }
        return imgFile;
    }

    /**
     * Subclass hook; numTried starts at 1. Throwing an IOException aborts the download into the
     * failure path.
     */
    protected void onPreConnect(Map<String,String> headers, T item, int numTried) throws IOException {

    }

    /**
     * Subclass hook that may inspect or replace the response; the returned value decides whether
     * to retry.
     */
    protected NetworkAccess.Response onPostConnect(NetworkAccess.Response response, T item, int numTried) throws IOException {
        return response;
    }

    /**
     * Helper class encapsulating an image in file system
     */
    static final class CacheEntry {
        File file;
        /**
         * Milliseconds since the epoch when the entry was made or refreshed; 0 forces expiration.
         */
        long creationTime;

        public CacheEntry(File file) {
            this.file = file;
            // Entries made at runtime start their window now; getCacheSize overwrites this with
            // the file's modification time.
            this.creationTime = System.currentTimeMillis();
        }

        /**
         * A null file uses the nonexistent-image window and an existing file uses the regular
         * window. A file that has vanished from disk always counts as expired. With a one-hour
         * window, an entry 30 minutes old is fresh and one 61 minutes old has expired.
         */
        public boolean hasExpired(long existingImageCacheExpirationMillis, long nonExistingImageCacheExpirationMillis) {
            if(file == null) {
                if(System.currentTimeMillis() - creationTime <= nonExistingImageCacheExpirationMillis) {
                    return false;
                }
            } else if(file.exists()) {
                if(System.currentTimeMillis() - creationTime <= existingImageCacheExpirationMillis) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A file counts as an image only if it exists and a bounds-only decode yields a height.
         * BitmapFactory reports -1 when it cannot decode the file. A null file is the
         * missing-image marker and counts as valid.
         */
        public boolean isImageEntry() {
            if(file != null) {
                if (!file.exists()) {
                    return false;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if(options.outHeight < 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
