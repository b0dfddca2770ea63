package com.fenvator.app.sharyshop.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helper methods for working with downsampling and other image manipulations
 */
public class ImageUtils {
	/**
	 * Rotation angle in degrees used by rotateAndShadow. Degrees +ve for Clockwise, Counterclockwise otherwise
	 */
	public static final float ROTATION_ANGLE=-5f;
	/**
	 * Log tag for every message written by this class.
	 */
	private static final String TAG=ImageUtils.class.getSimpleName();
	/**
	 * How many times to try to downsample and reallocate and load image in case of Out Of Memory
	 */
	public static final int NUMBER_OOM_SAMPLE_SIZE_INCREASES=5;
	/**
    *  How many pixels to draw for drop shadow
    */
	private static final float SHADOW_WIDTH = 20f;

	/**
	 * Paint object used for all image operations
	 */
	private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * Default downsize requirement (if none provided by someone) in pixel in the biggest dimension of the image when loading
	 */
	public static final int DEFAULT_DOWNSAMPLE_SIZE = 256;
	
    /**
     * Draws a shadow around the edges of a bitmap, rotated by ROTATION_ANGLE degrees.
     * 
     * @param source - Bitmap to shadow
     * @return new Bitmap rotated, width and height items enlarged large enough to show a shadow completely around the image
     */
    public static Bitmap rotateAndShadow(Bitmap source)
    {
       // ROTATION_ANGLE is in degrees for Canvas.rotate, but Math.cos and Math.sin need radians.
       double angle=Math.toRadians(ROTATION_ANGLE);
       final int bitmapWidth = source.getWidth();
       final int bitmapHeight = source.getHeight();

       // compute the size of the rotated polygon we will draw to
       final double cosAlpha = Math.abs( Math.cos( angle ));
       final double sinAlpha = Math.abs( Math.sin( angle ));
       // The rotated bounding box is sized to fit the source plus SHADOW_WIDTH on every side. For
       // a 100x100 source at -5 degrees, cos is about 0.9962 and sin about 0.0872, so 140*0.9962 +
       // 140*0.0872 is about 151.7, which truncates to 151.
       int rotateBitmapWidth = (int) (( bitmapWidth + SHADOW_WIDTH * 2 ) * cosAlpha + ( bitmapHeight + SHADOW_WIDTH * 2 ) * sinAlpha);
       int rotateBitmapHeight = (int) (( bitmapWidth + SHADOW_WIDTH * 2 ) * sinAlpha + ( bitmapHeight + SHADOW_WIDTH * 2 ) * cosAlpha);

       //Calculate overall margin top/bottom/left/right
       final float imageOffsetX = (float) (rotateBitmapWidth - bitmapWidth)/2;
       // This centres the source in the enlarged bitmap. For the 100x100 example, (151-100)/2
       // gives an offset of 25.5 on each axis.
       final float imageOffsetY = (float) (rotateBitmapHeight - bitmapHeight)/2;
         
       // ARGB_8888 keeps an alpha channel, so the corners outside the rotated shape and the soft
       // shadow edge stay transparent.
       final Bitmap bitmap = Bitmap.createBitmap( rotateBitmapWidth, rotateBitmapHeight, Bitmap.Config.ARGB_8888 );
       // draw the rotated image on a larger canvas to allow cropping of the shadow
       final Canvas canvas = new Canvas( bitmap );
       // Rotating about the centre of the enlarged bitmap keeps the centred image and its shadow
       // inside the bounds. The rotation must be set before anything is drawn.
       canvas.rotate(ROTATION_ANGLE, rotateBitmapWidth / 2f, rotateBitmapHeight / 2f );

       
       //Create blur style paint for drop shadow
       BlurMaskFilter blurFilter = new BlurMaskFilter(SHADOW_WIDTH, BlurMaskFilter.Blur.OUTER);
       // This is a separate Paint so the mask filter is never set on the shared sPaint.
       Paint drawShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
       drawShadowPaint.setMaskFilter(blurFilter);
       // A stroked outline with an OUTER blur puts shadow only outside the rectangle edge. The
       // bitmap drawn next then covers the interior.
       drawShadowPaint.setStyle(Paint.Style.STROKE);
       drawShadowPaint.setColor(Color.BLACK);//Use black for the shadow
       

       //Draw rectangle outline for shadow
       canvas.drawRect(imageOffsetX, imageOffsetY, imageOffsetX + bitmapWidth, imageOffsetY + bitmapHeight, drawShadowPaint);
       //Draw original image on top of shadow
       canvas.drawBitmap(source, imageOffsetX, imageOffsetY, sPaint);
 
       return bitmap;
    }
    
    /**
     * Creates a new bitmap from one at a given file path with the width and height swapped
     * 
     * @param fileOfImageOnDisk - file reference of image on disk in any bitmap format or jpeg
     * @param desiredSizePixels - desired biggest dimension of source image from disk
     * @return bitmap, possibly scaled, and then rotated by 90 degrees.  
     * @throws FileNotFoundException
     */
    public static Bitmap rotateImageRight(File fileOfImageOnDisk, int desiredSizePixels) throws FileNotFoundException {

    	// The bitmap is null only if resizeLargeImage returns null. Decode failures throw
    	// FileNotFoundException before the rotation happens.
    	Bitmap bmpSrcAbs;
    	
    	//Check size first. Load it, swap dimensions, and return required size
    	bmpSrcAbs = ImageUtils.resizeLargeImage(fileOfImageOnDisk, desiredSizePixels);
    	
    	//Rotate the bitmap, remembering that it may be null
    	bmpSrcAbs=rotateImageRight(bmpSrcAbs);
    	
    	
    	return bmpSrcAbs;
    }
    
    /**
     * Rotates the provided bitmap by 90 degrees to the right.
     * 
     * @param bmp - bitmap to rotate
     * 
     * @return reference to new rotated bitmap, or null if input bitmap is null
     */
    public static Bitmap rotateImageRight(Bitmap bmp) {
    	Bitmap bmpResult;
    	
    	if (bmp==null) {
    		bmpResult=null;
    	}else {
        	
	    	//Save original width and height integers
	      	int w = bmp.getWidth();
	    	// setRotate(90) maps (x,y) to (-y,x), which lands the image at x from -h to 0.
	    	// Translating by h moves it to 0..h. For example, a 200x100 source gives a 100x200
	    	// result.
	    	int h = bmp.getHeight();
	    	
	    	//Create empty bitmap with width and height the right way round (rotated 90 degrees)
	    	bmpResult=Bitmap.createBitmap(h, w, bmp.getConfig());
	    	//Create canvas to draw into
	    	Canvas cvs=new Canvas(bmpResult);
	    	//Prepare matrix
			Matrix matrix = new Matrix();
			//Set it to rotate
			matrix.setRotate(90);
			//Move it so that it is fully inside (it is initially fully outside, diagonal from top left)
			matrix.postTranslate(h, 0);
			
			//Do rotate
	    	cvs.drawBitmap(bmp, matrix, sPaint);
	    	
    	}

    	//Return newly rotated image
        return bmpResult;
    }
    /**
     * Downsamples an image from disk into a new tempory copy of the bitmap
     * which is no bigger than a specified size in any dimension.
     * 
     * @param fileOfImageOnDisk - absolute or relative (to working directory) path to image file on disk to load
     * @param desiredSizePixels - downsample to size no bigger than this number of pixels in any dimension
     * @return new bitmap
     * @throws FileNotFoundException - if the image could not be loaded
     */
    public static Bitmap resizeLargeImage(File fileOfImageOnDisk, int desiredSizePixels) throws FileNotFoundException {
    	
    	// A relative path is resolved against the working directory here, before decoding.
    	return resizeLargeImage(fileOfImageOnDisk.getAbsolutePath(), desiredSizePixels);
    }
    
    /**
     * Downsamples an image from disk into a new tempory copy of the bitmap
     * which is no bigger than a specified size in any dimension.
     * 
     * @param imageFileName - absolute or relative (to working directory) path to image file on disk to load
     * @param desiredSizePixels - downsample to size no bigger than this number of pixels in any dimension
     * @return new bitmap
     * @throws FileNotFoundException - if the image could not be loaded
     */
    public static Bitmap resizeLargeImage(String imageFileName, int desiredSizePixels) throws FileNotFoundException {
    	Bitmap bitmap=null;//Result
    	
    	//Bitmap Factory used to load bitmap into memory
		BitmapFactory.Options options = new BitmapFactory.Options();
		//Only request size information the first time
		options.inJustDecodeBounds = true;
		// Decode and calculate resolution
	    BitmapFactory.decodeFile(imageFileName, options);
	    //Requesting downsample?
	    if (options.outWidth > desiredSizePixels || options.outHeight > desiredSizePixels) { 
	    	//Yes - calculate the best sample size to pass through (allow factors other than power of 2)
	        options.inSampleSize = calculateInSampleSize(options, desiredSizePixels, desiredSizePixels, false);
	    } 

		//Now actually load the bitmap into memory, downsampling if asked to do so
		options.inJustDecodeBounds = false;
		
		//Attempt to load and OOM if needed
		int currentTry=0;
		// At most NUMBER_OOM_SAMPLE_SIZE_INCREASES (5) decode attempts are made. A null result
		// without an error is also retried, with unchanged options.
		do {
			currentTry++;
			try {
				bitmap=BitmapFactory.decodeFile(imageFileName, options);//Attempt to allocate memory on the fly and load bitmap
			} catch (OutOfMemoryError e) {
				//Make sampling larger
				Log.e(TAG, "OOM with sampe size "+ options.inSampleSize + ", increasing it...", e);
				// Each OutOfMemoryError raises the sample size by one before the next attempt.
				options.inSampleSize++; 
				System.gc();
			}
		} while (bitmap==null && currentTry<NUMBER_OOM_SAMPLE_SIZE_INCREASES);
		
		//Check that we have actually loaded anything 
		if (bitmap==null) {
			// Every decode failure after the retries is reported as FileNotFoundException,
			// whatever the cause: a missing file, an unreadable file or an unsupported format.
			throw new FileNotFoundException("Image file \"" + imageFileName + "\" not found");
		}
    	
        //Scale the bitmap to exact size of the image view required
        {
           // The test uses the original dimensions from the bounds pass, not the decoded size.
           // This second scale is needed because inSampleSize only divides by whole factors and
           // can leave the image above the limit. An image already within the limit is returned as
           // decoded.
           if (options.outWidth > desiredSizePixels || options.outHeight > desiredSizePixels) {
	           	//Calculate best resizing values for new bitmap
				int scaleTo_height=0, scaleTo_width=0;
				if (options.outWidth > options.outHeight) {
			    	//More width
					scaleTo_width=desiredSizePixels; 
			    	// The longer side is set to the limit and the other side keeps the aspect
			    	// ratio. For example, 4000x3000 with a limit of 256 becomes 256x192.
			    	scaleTo_height=(int) ((double)options.outHeight / (double)options.outWidth * (double)desiredSizePixels);
				}else if (options.outWidth != 0 && options.outHeight != 0){
			    	//More height
			    	scaleTo_height=desiredSizePixels;
			    	// Square images take this branch, so both sides equal the limit. Portrait
			    	// example: 3000x4000 becomes 192x256.
			    	scaleTo_width=(int) ((double)options.outWidth / (double)options.outHeight * (double)desiredSizePixels);
				}else {
					//Use all zeros
				}
				
		    	//Create and return the new bitmap scaled to biggest dimension
				bitmap=Bitmap.createScaledBitmap(bitmap, scaleTo_width, scaleTo_height, true);
           }
        }

    	return bitmap; 
    }
    
    /**
     * Dump the contents of a YUV image to file in JPEG at 90% quality 
     * @param img - image to dump from
     * @param f - file to dump to
     * @return true if successful
     */
    public static boolean dumpYuvImage(YuvImage img, File f) {
		boolean bDumped=false;
		
		// The JPEG quality is fixed at 90. On IOException or a failed compression the method
		// returns false, and the file may be left partly written.
		FileOutputStream fos=null;
		try {
			//Open file stream
			fos=new FileOutputStream(f);
			//Create rectangle the size of the image
			Rect r=new Rect(0,0, img.getWidth(), img.getHeight());
			//Conver to JPEG, recording whether we succeeded
			bDumped=img.compressToJpeg(r, 90, fos);
			fos.flush();
		} catch (IOException e) {
			//Drop through, returning false
			bDumped=false;
		} finally {
			if (fos!=null) try {
				fos.close();
			} catch (IOException e) {
				bDumped=false;
			}
		}
		
		return bDumped;
    }
    
    /**
     * Calculates and returns the maximum image size of an image if it were to fill top to bottom and side to side of a view. If it could not be determined, the display size is returned.
     * @param viewWhereImageToBeSeen - view where image to be seen. If it has real screen dimensions they should take precedence
     * @return number of pixels in x and y direction for screen. Returns not null
     */
    public static Point getImageMaxSize(View viewWhereImageToBeSeen) {
    	Context ctx = viewWhereImageToBeSeen.getContext();
    	// Before layout a view reports 0, so each dimension falls back to the display size
    	// independently.
    	int w = viewWhereImageToBeSeen.getWidth();
    	WindowManager wMgr=null;
    	if (w<=0) {
    		wMgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    		w=wMgr.getDefaultDisplay().getWidth();
    	}

    	int h = viewWhereImageToBeSeen.getHeight();
    	if (h<=0) {
    		// The WindowManager is looked up at most once, even when both dimensions fall back.
    		if (wMgr==null) wMgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    		h=wMgr.getDefaultDisplay().getHeight();
    	}
    	return new Point(w,h);
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}.
     * <p>
     * This implementation calculates the closest inSampleSize that will result in the final decoded
     * bitmap having a width and height equal to or larger than the requested width and height,
     * then increases it while the decoded image would still exceed twice the requested pixel count.
     * 
     * @param options An options object with out* parameters already populated (run through a
     *            decode* method with inJustDecodeBounds==true
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @param ensurePowerOfTwo - if true, the result is rounded down to a power of two
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean ensurePowerOfTwo) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // A value of 1 means no downsampling. It is returned unchanged when the image already
        // fits.
        int inSampleSize = 1;
        
        //Ensure values are sensible
        reqWidth=Math.max(1, reqWidth);
        // Clamping both requested sizes to at least 1 avoids division by zero below, including for
        // zero or negative requests.
        reqHeight=Math.max(1, reqHeight);

        if (height > reqHeight || width > reqWidth) {
            // Use the ratio of the smaller dimension of the image to its requested size
            if (width > height) {
                // The smaller image dimension is divided by its requested size so that this side
                // lands near the target. Rounding can take it slightly below the target.
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. To prevent this, we
            // clamp the inSampleSize based on an acceptable multiple of the 
            // requested target size.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // This loop handles extreme aspect ratios. For an 8000x1000 image with 256x256
            // requested, the first guess is round(1000/256)=4. The cap is 131072 pixels, and
            // 8,000,000/16 exceeds it, so the size steps up 5, 6, 7, 8. It stops at 8, because
            // 8,000,000/64 is 125000.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            	inSampleSize++;
            }

            if (ensurePowerOfTwo) {
            	// Rounding down to a power of two gives a smaller factor and so a larger decode.
            	// For example, 12 becomes 8 and 7 becomes 4.
            	inSampleSize = Integer.highestOneBit(inSampleSize);
            }
        }
        return inSampleSize;
    }
    
    /**
     * Default Desired sampled bitmap dimension size.<br>
     * Downsamples a bitmap from an image file to the specified size of pixels in the biggest dimension of the image.
     * If the other dimension is smaller it will be skipped, or if the other dimension is not smaller
     *  it may still be downsampled to control to too much memory.
     * 
     * @param imageFileName - absolute path and filename of file to load
     * @param imageView - image view to set bitmap onto, and get desired width and height of image. Can be null for desired size to be DEFAULT_DOWNSAMPLE_SIZE
     * @return a bitmap already loaded or null if loading failed. Note that if an image view was set, the image view will already have had the image set onto it.
     */
    public static Bitmap loadDownsampledBitmapFile(String imageFileName, ImageView imageView) {
    	return loadDownsampledBitmapFile(imageFileName, imageView, true);
    }
    
    /**
     * Default Desired sampled bitmap dimension size.<br>
     * Downsamples a bitmap from an image file to the specified size of pixels in the biggest dimension of the image.
     * If the other dimension is smaller it will be skipped, or if the other dimension is not smaller
     *  it may still be downsampled to control to too much memory.
     * 
     * @param imageFileName - absolute path and filename of file to load
     * @param imageView - image view to set bitmap onto, and get desired width and height of image. Can be null for desired size to be DEFAULT_DOWNSAMPLE_SIZE
     * @param setOnView - true if the loaded bitmap should be set onto the image view (if present). Set to false if you are wanting to inspect the image instead
     * @return a bitmap already loaded or null if loading failed. Note that if an image view was set, the image view will already have had the image set onto it.
     */
    public static Bitmap loadDownsampledBitmapFile(String imageFileName, ImageView imageView, boolean setOnView) {
    	return loadDownsampledBitmapFile(imageFileName, imageView, setOnView, DEFAULT_DOWNSAMPLE_SIZE);    	
    }
    
    /**
     * Desired sampled bitmap dimension size.<br>
     * Downsamples a bitmap from an image file to the specified size of pixels in the biggest dimension of the image.
     * If the other dimension is smaller it will be skipped, or if the other dimension is not smaller
     *  it may still be downsampled to control to too much memory.
     * 
     * @param imageFileName - absolute path and filename of file to load
     * @param imageView - image view to set bitmap onto, and get desired width and height of image. Can be null for desired size to be DEFAULT_DOWNSAMPLE_SIZE
     * @param setOnView - true if the loaded bitmap should be set onto the image view (if present). Set to false if you are wanting to inspect the image instead
     * @param defaultDownsampleSize - default size requested for a dimension. Only used if image view is missing or reports 0 for that dimension
     * @return a bitmap already loaded or null if loading failed. Note that if an image view was set, the image view will already have had the image set onto it.
     */
    public static Bitmap loadDownsampledBitmapFile(String imageFileName, ImageView imageView, boolean setOnView, int defaultDownsampleSize) {
    	Bitmap bLoadedBitmap=null;
    	
    	if (imageFileName==null) bLoadedBitmap=null;
    	else {

    		try {
    			// Zero means "not known yet" and is replaced by the default below.
    			int desiredWidth=0, desiredHeight=0;
    			
    			//Try and open the image file size to use for downsampling (void load)
    			if (imageView!=null) {
    				//Use size of view as desired size
    				desiredWidth=imageView.getWidth();
    				desiredHeight=imageView.getHeight();
    			}

    			//In case we are not rendering into view or its not ready, then use default pixels size for downsize
    			if (desiredWidth<=0) {
    				// Each dimension falls back on its own, so a view with a width but no height
    				// still uses its real width.
    				desiredWidth=defaultDownsampleSize;
    			}
    			if (desiredHeight<=0) {
    				desiredHeight=defaultDownsampleSize;
    			}
    			
				BitmapFactory.Options opts=new BitmapFactory.Options();
    			//Read metadata so we know what to downsample
	            opts.inJustDecodeBounds=true;
			    // This bounds-only pass fills outWidth and outHeight for calculateInSampleSize
			    // without allocating pixels.
			    BitmapFactory.decodeFile(imageFileName, opts);
			    
			    //Calculate the best sample size to pass through (allow factors other than power of 2)
			    opts.inSampleSize=calculateInSampleSize(opts, desiredWidth, desiredHeight, false);

			    //Attempt to load the bitmap with downsampling
			    opts.inJustDecodeBounds=false;
		    	// decodeFile returns null on failure rather than throwing. That null is returned
		    	// and, when setOnView is set, also placed on the view.
		    	bLoadedBitmap=BitmapFactory.decodeFile(imageFileName, opts);
		    	
				if (imageView!=null && setOnView) {
					//Set the bitmap into the view to begin processing
					imageView.setImageBitmap(bLoadedBitmap);
				}
    		} catch (Exception e) {
				// OutOfMemoryError is an Error, not an Exception, so it is not caught here and
				// propagates to the caller.
				Log.w(TAG, "Failed to load image", e);
				bLoadedBitmap=null;
    		}
    	}

    	return bLoadedBitmap;
    }
    
    /**
     * Shifts a Gallery view layout half way off screen to the left
     * 
     * @param g - gallery view
     * @param imageWidth - width of image in pixels
     * @return true if layout setup, otherwise false if no gallery view reference (eg Null)
     */
    public static boolean moveGalleryLeft(Gallery g, int imageWidth) {
    	boolean result=false;
    	
    	if (g!=null) {
        	// The full display width is used, not the gallery's own width.
        	Display d = ((WindowManager)g.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        	DisplayMetrics dm=new DisplayMetrics();
        	d.getMetrics(dm);
        	result=moveGalleryLeft(g, dm.widthPixels, imageWidth);
    	}
    	
    	return result;
    }
    
    /**
     * Display calculation for centring and shifting the Gallery items so they juuust move to the left half off screen expected
     * @param g - gallery view
     * @param windowWidthPixels - width of screen in pixels
     * @param imageWidth - width of image in pixels
     * @return true if gallery values successfully set to move items half off screen
     */
    public static boolean moveGalleryLeft(Gallery g, int windowWidthPixels, int imageWidth) {
    	boolean result=false;

    	if (g!=null) {
	
		    ViewGroup.LayoutParams lpGallery = g.getLayoutParams();
	    	// Only MarginLayoutParams can carry margins. With any other type the layout is left
	    	// untouched and false is returned.
	    	if (lpGallery instanceof ViewGroup.MarginLayoutParams) {
	        	ViewGroup.MarginLayoutParams mlpGallery=(ViewGroup.MarginLayoutParams)lpGallery;
	        	int w=windowWidthPixels;//Total screen width
	
	        	//Centre it on screen, then move left by size of 1 image (a full image + gap + 1/2 image with left edge of screen centred on right edge of left image)
	        	int moveLeft=-(w/2 + imageWidth);
	        	// Only the left margin changes. For a 1080-pixel screen and a 400-pixel image, the
	        	// left margin becomes -(540+400) = -940.
	        	mlpGallery.setMargins(moveLeft, mlpGallery.topMargin, mlpGallery.rightMargin, mlpGallery.bottomMargin);
	        	
	        	result=true;
	    	}
    	}

    	return result;
	
    }

	/**
     * Causes the provided image to fade in from a transparent source
     * 
     * @param imageViewTarget image view to set bitmap to
     * @param newImage - new bitmap to fade into imageview from transparency
     * @param fadeInMilliSeconds - time in milliseconds to fade the image in over (0 means snap-on, negative means default)
     */
	public static void fadeInImageFromTransparent(ImageView imageViewTarget, Bitmap newImage, int fadeInMilliSeconds) {
		fadeInImage(imageViewTarget, new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(imageViewTarget.getContext().getResources(), newImage), fadeInMilliSeconds);		
	}

    /**
     * Causes the provided image to fade in from a transparent source
     * 
     * @param imageViewTarget image view to set bitmap to
     * @param newImage - new drawable to fade into imageview from transparency
     * @param fadeInMilliSeconds - time in milliseconds to fade the image in over (0 means snap-on, negative means default)
     */
	public static void fadeInImageFromTransparent(ImageView imageViewTarget, Drawable newImage, int fadeInMilliSeconds) {
		fadeInImage(imageViewTarget, new ColorDrawable(Color.TRANSPARENT), newImage, fadeInMilliSeconds);		
	}

	/**
     * Causes the provided image to fade in from the existing image source
     * 
     * @param imageViewTarget image view to set bitmap to
     * @param newImage - new bitmap to fade into imageview from the existing image
     * @param fadeInMilliSeconds - time in milliseconds to fade the image in over (0 means snap-on, negative means default)
     */
	public static void fadeInImage(ImageView imageViewTarget, Bitmap newImage, int fadeInMilliSeconds) {
		if (imageViewTarget!=null) {
			// The view's current drawable becomes the layer that fades out.
			fadeInImage(imageViewTarget, imageViewTarget.getDrawable(), new BitmapDrawable(imageViewTarget.getContext().getResources(), newImage), fadeInMilliSeconds);		
	    }
	}
	
	/**
	 * Causes the provided image to fade out and new image to fade in
	 * 
	 * @param imageView - image view to set on
	 * @param oldImage - initial image to fade out
	 * @param newImage - image to fade in
	 * @param fadeInMilliSeconds - milliseconds to fade in over (negative means default)
	 */
	public static void fadeInImage(ImageView imageView, Drawable oldImage, Drawable newImage, int fadeInMilliSeconds) {
		// A null view or a null new image does nothing, and the view keeps what it had.
		if (imageView!=null && newImage!=null) {
			if (fadeInMilliSeconds<0) {
				// A negative duration means the default of 100 ms. Zero is passed through, so the
				// change is immediate.
				fadeInMilliSeconds=100;
			}
			
			//Set the bitmap into the view with a transition to begin processing
			Drawable d[] = { oldImage, newImage };
			// The first layer fades out and the second fades in. Swapping them reverses the
			// transition.
			TransitionDrawable dd=new TransitionDrawable(d);
	    	imageView.setImageDrawable(dd);
	    	dd.startTransition(fadeInMilliSeconds);
	    }
	}

	/**
	 * Gets the orientation of an image specified by an android URI.
	 * @param ctx - Context for requesting document information
	 * @param imagePersistentUri - Image URI, possibly from Android Media store
	 * @return the orientation in degrees from the media store metadata, otherwise the EXIF orientation
	 * tag value of the image file, or -1 if unknown
	 */
	public static int getImageRotationDegrees(Context ctx, Uri imagePersistentUri) {
		// -1 means "unknown". It is also the only value that triggers the EXIF fallback, so a
		// stored orientation of 0 is returned without checking EXIF.
		int imageOrientationDegrees=-1;
	    Cursor cursor = null;
	    String imageFilePath=null;
		//Try to get the orientation from the persistent file common meta data (as best as Android recommends - a Cursor)
		try{
			// The projection order must match the getInt(0) and getString(1) reads below.
			cursor=ctx.getContentResolver().query(imagePersistentUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION,MediaStore.Images.ImageColumns.DATA}, null, null, null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					imageOrientationDegrees = cursor.getInt(0);
					imageFilePath=cursor.getString(1);
				}
				cursor.close();
				// Setting the cursor to null stops the finally block from closing it a second
				// time. That block only closes cursors left open by an exception.
				cursor=null;
			}
		}catch (Exception e) {
			Log.e(TAG, "Failed to obtain rotation information from Android for selected URI " + imagePersistentUri, e);
		}finally{
			if (cursor != null) {
				try {
					cursor.close();
				}catch (Exception e) {
					Log.e(TAG, "Failed to close image metadata cursor", e);
				}
			}
		}
		
    	//As second source, if metadata could not be found, check EXIF by loading the image file into EXIF tags
		if (imageOrientationDegrees<0) {
			try {
				// Only file: URIs carry a path that can be used directly on disk. Other schemes
				// without a DATA column leave the path null, and the result stays -1.
				if (imageFilePath==null && imagePersistentUri!=null && "file".equals(imagePersistentUri.getScheme())) {
					//Just a regular file on disk. Get the path via the URI itself
					imageFilePath=imagePersistentUri.getPath();
				}
				// This fallback returns the raw EXIF orientation tag value, not degrees. Callers
				// therefore get either media store degrees or an EXIF tag value.
				imageOrientationDegrees=getImageRotationDegrees(imageFilePath);
			}catch (Exception e) {
				Log.e(TAG, "Failed to obtain EXIF rotation information for URI " + imagePersistentUri, e);
			}
		}

		return imageOrientationDegrees;
	}

	/**
	 * Reads EXIF information from the specified local file (not the URI of the file)
	 * @param imageFile - absolute file path (eg /sdcard/path/file.jpg) or null for none
	 * @return the EXIF orientation tag value or -1 if unknown such as an invalid or unreadable file
	 */
	public static int getImageRotationDegrees(String imageFile) {
		int imageOrientationDegrees=-1;

		if (imageFile!=null) {
			try {
				File f=new File(imageFile);
				// An unreadable or missing file returns -1 without throwing.
				if (f.canRead()) {
					ExifInterface ei = new ExifInterface(f.getAbsolutePath());
					// The default of -1 covers images that have no orientation tag.
					imageOrientationDegrees=ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to read EXIF information from file " + imageFile, e);
				imageOrientationDegrees=-1;
                }
		}

		return imageOrientationDegrees;
	}


}
