/*
 * Holds fixed image settings as static constants: a brightness value and alpha factor, a maximum
 * profile picture edge, profile image file names, a fade-in duration, and camera file name parts.
 */
package com.fenvator.app.sharyshop.globals;

public class ImageConstants {

    public static final float DISABLED_BRIGHTNESS = 10.F;
    public static final float DISABLED_ALPHA_FACTOR = 0.6F;
    public static final int MAX_PROFILE_PIC_EDGE = 400;
    public static final String PROFILE_IMG_NAME = "profile_img.png";
    public static final String PROFILE_IMG_NAME_NEW = "profile_img_new.png";
    public static final int DEFAULT_PROFILE_IMAGE_FADE_IN_MILLIS = 1200;
    public static final String CAMERA_IMAGE_PREFIX = "IMG_";
    public static final String CAMERA_IMAGE_SUFFIX = ".jpg";

    private ImageConstants() {

    }
}
