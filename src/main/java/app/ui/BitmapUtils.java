/*
 * Loads bitmaps from resources or streams and resizes them to a requested size under one of four
 * fit modes, while trying to keep each decode within the process's free memory. The loaders first
 * need the image bounds, then take a decode sample size from calculateSampleScale followed by
 * calculateInSampleSize, decode at 2 bytes per pixel, and pass the result to scaleBitmap for exact
 * sizing, cropping or nine-patch stretching. Failures return null and record a code in a shared
 * static field that getLastError and describeError expose. Video frame grabbing and splitting file
 * names out of paths sit alongside.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

public class BitmapUtils
{
    private static final String TAG = "DS_Media";

    // Keep the aspect ratio and cover the requested size.
    private static final int FIT_MODE_FILL = 17920;
    // Keep the aspect ratio and fit inside the requested size.
    private static final int FIT_MODE_INSIDE = 17921;
    // Cover the requested size, then cut out the centre.
    private static final int FIT_MODE_CROP = 17922;
    // Use the requested size as it is.
    private static final int FIT_MODE_STRETCH = 17923;

    private static final int LOAD_IMAGE_ERROR_OUT_OF_MEMORY = 23008;
    private static final int LOAD_IMAGE_ERROR_FILE_NOT_FOUND = 23009;
    private static final int LOAD_IMAGE_ERROR_BROKEN_FILE = 23010;
    private static final int LOAD_IMAGE_ERROR_BROKEN_STREAM = 23011;
    private static final int LOAD_IMAGE_ERROR_NO_STREAM = 23012;
    private static final int LOAD_IMAGE_ERROR_UNKNOWN_ERROR = 23022;

    /**
     * Shared by all callers; every assignment stores a failure code and none resets it, so after a
     * successful load it still holds the previous failure, and its starting 0 reads as NO_ERROR in
     * describeError.
     */
    private static int LAST_ERROR;

    public static Bitmap getVideoFrame(File file)
    {
        // The retriever is released in the finally block whether the frame is returned or an
        // exception is printed and turned into null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // The time is in microseconds, so this asks for the frame nearest 1 ms into the video;
            // getFrameAtTime may itself return null.
            return retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try { retriever.release(); } catch (Exception e) { e.printStackTrace(); }
        }
        return null;
    }

    public static String getExtension(String filePath)
    {
        // Takes the text after the last dot of the final path segment: "a/b/photo.jpg" gives
        // "jpg", while "README", with no dot, splits into one part and comes back whole.
        String fileName = getName(filePath, true);
        String[] parts = fileName.split("\\.");
        return parts[parts.length - 1];
    }

    public static String getFileName(String filePath)
    {
        return getName(filePath, true);
    }

    public static String getName(String filePath, boolean incExt)
    {
        String[] pathParts = filePath.split(File.separator);
        String fileName = pathParts[pathParts.length - 1];
        if (incExt) return fileName;

        // Figure out how much to keep once the extension and its dot are dropped:
        int lenDiff = fileName.length() - getExtension(filePath).length() - 1;
        // Trace: "photo.jpg" is 9 characters minus 3 for "jpg" minus 1 for the dot, giving 5 and
        // "photo"; for "README" the extension is the whole name, so the result is -1 and the name
        // is returned unchanged.
        if (lenDiff > 0) {
            return fileName.substring(0, lenDiff);
        }

        return fileName; // Nothing to drop.
    }

    public static BitmapFactory.Options readResourceBounds(final int resourceId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With only the bounds requested, the decode fills outWidth and outHeight without
        // allocating pixels.
        options.inJustDecodeBounds = true;

        Context context = DisplayGlobals.getContext();
        // Without a context the bounds are never read, so callers must treat a width below 1 as no
        // image.
        if (context == null) {
            return options;
        }

        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        return options;
    }

    public static BitmapFactory.Options readStreamBounds(final InputStream inputStream)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // This reads from the stream, so loadScaledStream needs a fresh stream or one reset to its
        // start; the returned options are the streamInfo it expects.
        BitmapFactory.decodeStream(inputStream, null, options);
        return options;
    }

    /**
     * Gets the last error that was set.
     */
    public static int getLastError() { return LAST_ERROR; }

    /**
     * Finds a sample scale that keeps the decoded image within the free memory.
     */
    public static int calculateSampleScale(BitmapFactory.Options options, int bytesPerPixel)
    {
        Context context = DisplayGlobals.getContext();
        if (context == null) {
            return 1;
        }

        final int minLimit = 4096; // 4MB minimum to remain unused.
        final int maxScale = 8;

        int sampleScale = 1;
        // Estimated decode size in KB: 2000 x 1500 pixels at 2 bytes is 6,000,000 bytes, shifted
        // right by 10 to 5859 KB.
        int inByteAlloc = ((options.outWidth * options.outHeight * bytesPerPixel) >> 10);

        MemoryMonitor memInfo = new MemoryMonitor();
        memInfo.sample(context, DisplayGlobals.getPid());
        // The reserve is 1% of the sampled total or 4096, whichever is larger, and leeway is free
        // memory minus that reserve, compared in the KB unit the 4096 minimum assumes.
        long okSize = Math.max(memInfo.totalMemory / 100L, minLimit);
        long leeway = memInfo.freeMemory - okSize;

        // Raises the scale one step at a time, dividing the full size by it, until the estimate
        // fits or the scale reaches 8: with 2000 KB of leeway, 5859 KB needs scale 2 (2929 KB),
        // then 3 (1953 KB), so 3 is returned.
        while (inByteAlloc > leeway && sampleScale < maxScale) {
            sampleScale += 1;
            inByteAlloc = ((options.outWidth * options.outHeight * bytesPerPixel) / sampleScale) >> 10;
            if (LogConfig.verbose) {
                Log.v(TAG, leeway + " KB allowed, " + inByteAlloc + " KB required. Sample scale is " + sampleScale);
            }
        }

        return sampleScale;
    }

    /**
     * Works out the sample size needed to decode close to the requested size.
     * @param req_width int - Desired image width. Below 1 keeps the current sample size.
     * @param req_height int - Desired image height. Below 1 keeps the current sample size.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int req_width, final int req_height, final int fit_mode)
    {
        if (req_width < 1 || req_height < 1) {
            return options.inSampleSize;
        }
        // Raw height and width of image
        int sampleSize = 1;
        final int width = options.outWidth;
        final int height = options.outHeight;
        if (height > req_height || width > req_width) {
            int heightRatio = height / req_height;
            int widthRatio = width / req_width;
            // FIT_MODE_INSIDE takes the larger ratio so both sides end at or under the request;
            // the other modes take the smaller so one side stays at or above it. For 4000x3000
            // asked at 1000x1000 the ratios are 4 and 3: INSIDE gives 4 (1000x750), the rest give
            // 3 (1333x1000).
            sampleSize = (fit_mode == FIT_MODE_INSIDE) ? Math.max(heightRatio, widthRatio) : Math.min(heightRatio, widthRatio);
        }
        // A side already smaller than the request has ratio 0, so the smaller ratio can be 0.
        if (sampleSize < 1) { sampleSize = 1; }

        // Never go below the sample size already set.
        if (sampleSize < options.inSampleSize) { sampleSize = options.inSampleSize; }
        // In the loaders inSampleSize already holds the memory scale from calculateSampleScale, so
        // the larger of the two is returned.
        return sampleSize;
    }

    /**
     * Returns either srcImage itself, when no resize is needed or scaling fails, or a new bitmap,
     * in which case srcImage has been recycled and the caller must stop using it.
     */
    public static Bitmap scaleBitmap(Bitmap srcImage, final int req_width, final int req_height, int fit_mode)
    {
        if (srcImage.isRecycled()) {
            LAST_ERROR = LOAD_IMAGE_ERROR_FILE_NOT_FOUND;
            if (LogConfig.verbose) {
                Log.w(TAG, "Failed to create scaled image: no source image");
            }
            return null;
        }

        // For CROP and STRETCH with both sides given, the unchanged-size check below compares the
        // source with the requested size rather than the fitted one.
        final boolean srcIsFlat = ((fit_mode == FIT_MODE_CROP || fit_mode == FIT_MODE_STRETCH) && (req_width >= 1 && req_height >= 1));
        if (req_width < 1 || req_height < 1) {
            // Without both sides there is no box to crop or stretch to, so the missing side is
            // derived and the image is fitted as FILL.
            if (fit_mode == FIT_MODE_CROP || fit_mode == FIT_MODE_STRETCH) {
                fit_mode = FIT_MODE_FILL;
            }
        }

        // Get the correct scaled image size.
        final float srcWidth = (float)srcImage.getWidth();
        final float srcHeight = (float)srcImage.getHeight();
        int dest_width = req_width;
        int dest_height = req_height;
        // A missing side follows the source aspect ratio: 800x600 with req_width 0 and req_height
        // 300 gives 300/600*800 = 400; both missing keeps the source size.
        if (dest_width < 1) {
            dest_width = (req_height > 0) ? (int)(((float)req_height / srcHeight) * srcWidth) : (int)srcWidth;
        }
        if (dest_height < 1) {
            dest_height = (dest_width > 0) ? (int)(((float)dest_width / srcWidth) * srcHeight) : (int)srcHeight;
        }
        float widthScale = (float)dest_width / srcWidth;
        float heightScale = (float)dest_height / srcHeight;
        float scale;
        switch (fit_mode) {
            // 800x600 asked at 200x200 scales by max(0.25, 0.333) to 266x200, covering the box;
            // FIT_MODE_INSIDE takes 0.25 and gives 200x150.
            case FIT_MODE_FILL:
            case FIT_MODE_CROP:
                scale = Math.max(widthScale, heightScale); // may make image bigger
                dest_height = (int)(srcHeight * scale);
                dest_width = (int)(srcWidth * scale);
                break;
            case FIT_MODE_INSIDE:
                // This makes the image fit inside the requested size.
                scale = Math.min(widthScale, heightScale);
                dest_height = (int)(srcHeight * scale);
                dest_width = (int)(srcWidth * scale);
                break;
            case FIT_MODE_STRETCH:
            default:
                break; // just use the values we have
        }

        // See if we need to scale at all
        final byte[] chunk = srcImage.getNinePatchChunk();
        final boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);
        // Nine-patch bitmaps are never returned early here and are always redrawn, even at the
        // same size.
        if (!isNinePatch) {
            if (srcIsFlat) {
                if (req_width == srcImage.getWidth() && req_height == srcImage.getHeight()) {
                    return srcImage; // Why scale an image to its original dimensions?
                }
            } else {
                if (dest_width == srcImage.getWidth() && dest_height == srcImage.getHeight()) {
                    return srcImage; // Why scale an image to its original dimensions?
                }
            }
        }

        // Create some limits to keep from using too much memory but only if it shrinks
        BitmapFactory.Options destInfo = new BitmapFactory.Options();
        destInfo.outWidth = dest_width;
        destInfo.outHeight = dest_height;
        // The output is estimated at 4 bytes per pixel; if it would not fit, both sides are
        // divided by the scale, so 266x200 at scale 2 becomes 133x100.
        int sampleScale = calculateSampleScale(destInfo, 4);
        if (sampleScale > 1) {
            dest_width /= sampleScale;
            dest_height /= sampleScale;
        }

        // Create a new scaled image.
        Bitmap scaledImage;
        if (isNinePatch) {
            Context context = DisplayGlobals.getContext();
            if (context == null) { return null; }
            // The chunk stretches only the nine-patch's marked regions to fill the new bitmap.
            scaledImage = Bitmap.createBitmap(dest_width, dest_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledImage);
            NinePatchDrawable npd = new NinePatchDrawable(context.getResources(), srcImage, chunk, new Rect(), null);
            npd.setBounds(0, 0, dest_width, dest_height);
            npd.draw(canvas);
        } else {
            scaledImage = Bitmap.createScaledBitmap(srcImage, dest_width, dest_height, true);
            if (scaledImage != null) {
                // Cut the requested size out of the centre of the scaled image.
                if (fit_mode == FIT_MODE_CROP) {
                    // Offsets the cut to the centre: cutting 266 wide down to 200 starts at x =
                    // 33. Negative offsets clamp to 0.
                    // A memory sample scale shrinks the cut by the same factor as the sides.
                    int crop_width = Math.min(req_width / sampleScale, dest_width);
                    int crop_height = Math.min(req_height / sampleScale, dest_height);
                    int pixel_x = (dest_width - crop_width) >> 1;
                    int pixel_y = (dest_height - crop_height) >> 1;
                    if (pixel_x < 0) { pixel_x = 0; }
                    if (pixel_y < 0) { pixel_y = 0; }
                    Bitmap flatImage = Bitmap.createBitmap(scaledImage, pixel_x, pixel_y, crop_width, crop_height);
                    scaledImage.recycle();
                    scaledImage = flatImage;
                }
            }
            if (scaledImage == null || scaledImage.isRecycled()) {
                if (LogConfig.verbose) {
                    Log.w(TAG, "Failed to scale image");
                }
                // On failure the source comes back unrecycled, so callers get the decoded size
                // rather than null.
                return srcImage;
            }
        }

        if (srcImage != scaledImage) {
            srcImage.recycle(); // dispose of this to free up memory.
            System.gc();
        }
        return scaledImage;
    }

    public static Bitmap loadResource(int resourceId)
    {
        // With no size requested the decode keeps full resolution unless memory forces a sample
        // scale, and scaleBitmap then returns the decoded bitmap unchanged because FILL keeps the
        // source size.
        return loadScaledResource(resourceId, 0, 0, FIT_MODE_FILL);
    }

    public static Bitmap loadScaledResource(int resourceId, final int req_width, final int req_height, final int fit_mode)
    {
        Context context = DisplayGlobals.getContext();
        if (context == null) { return null; }

        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass; a missing or undecodable resource leaves the sizes below 1 and is
        // reported as an unknown error.
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        if (options.outWidth < 1 || options.outHeight < 1) {
            LAST_ERROR = LOAD_IMAGE_ERROR_UNKNOWN_ERROR;
            return null;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            options.inDither = true;
        }
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel, which is why both sample calculations below are given 2.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The memory scale must be stored first: calculateInSampleSize never returns less than the
        // value already held, so the larger of the two is used.
        options.inSampleSize = calculateSampleScale(options, 2);
        options.inSampleSize = calculateInSampleSize(options, req_width, req_height, fit_mode);
        // Skips density scaling, so the decoded size is the stored size divided by the sample
        // size, as the calculations above assume.
        options.inScaled = false;

        Bitmap srcImage;
        try {
            srcImage = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            if (srcImage == null || srcImage.isRecycled()) {
                LAST_ERROR = LOAD_IMAGE_ERROR_UNKNOWN_ERROR;
                if (LogConfig.verbose) {
                    Log.w(TAG, "Failed to load bitmap from resource: " + resourceId);
                }
                return null;
            }

            return scaleBitmap(srcImage, req_width, req_height, fit_mode);
        } catch (OutOfMemoryError oom) {
            // Running out of memory in the decode or in scaleBitmap becomes null with the memory
            // error code.
            LAST_ERROR = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
            Log.e(TAG, "Out of memory! Failed to load bitmap image.");
            if (LogConfig.verbose) {
                oom.printStackTrace();
            }
            return null;
        }
    }

    /**
     * streamInfo must already hold the stream's bounds, as readStreamBounds returns them, because
     * the sample calculations read its outWidth and outHeight; it is changed in place.
     */
    public static Bitmap loadScaledStream(InputStream inputStream, final BitmapFactory.Options streamInfo, final int req_width, final int req_height, final int fit_mode)
    {
        System.gc();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            streamInfo.inDither = true;
        }
        streamInfo.inJustDecodeBounds = false;
        streamInfo.inPreferredConfig = Bitmap.Config.RGB_565;
        streamInfo.inSampleSize = calculateSampleScale(streamInfo, 2);
        streamInfo.inSampleSize = calculateInSampleSize(streamInfo, req_width, req_height, fit_mode);
        streamInfo.inScaled = false;

        Bitmap srcImage;
        try {
            srcImage = BitmapFactory.decodeStream(inputStream, null, streamInfo);
            if (srcImage == null || srcImage.isRecycled()) {
                LAST_ERROR = LOAD_IMAGE_ERROR_BROKEN_STREAM;
                if (LogConfig.verbose) {
                    Log.w(TAG, "Failed to load bitmap from stream");
                }
                return null;
            }

            return scaleBitmap(srcImage, req_width, req_height, fit_mode);
        } catch (OutOfMemoryError oom) {
            LAST_ERROR = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
            Log.e(TAG, "Out of memory! Failed to load bitmap image.");
            if (LogConfig.verbose) {
                oom.printStackTrace();
            }
            return null;
        }
    }

    public static String describeError(final int errorCode)
    {
        switch (errorCode) {
            // Any code not listed, including the shared field's starting 0, reads as NO_ERROR.
            default:                                return "NO_ERROR";
            case LOAD_IMAGE_ERROR_OUT_OF_MEMORY:    return "LOAD_IMAGE_ERROR_OUT_OF_MEMORY";
            case LOAD_IMAGE_ERROR_FILE_NOT_FOUND:   return "LOAD_IMAGE_ERROR_FILE_NOT_FOUND";
            case LOAD_IMAGE_ERROR_BROKEN_FILE:      return "LOAD_IMAGE_ERROR_BROKEN_FILE";
            case LOAD_IMAGE_ERROR_BROKEN_STREAM:    return "LOAD_IMAGE_ERROR_BROKEN_STREAM";
            case LOAD_IMAGE_ERROR_NO_STREAM:        return "LOAD_IMAGE_ERROR_NO_STREAM";
            case LOAD_IMAGE_ERROR_UNKNOWN_ERROR:    return "LOAD_IMAGE_ERROR_UNKNOWN_ERROR";
        }
    }
}
