/*
 * Carries one cut piece of an image, set by ImageSplitter into its single bitmap field.
 */
package com.lorlenix.yijingjing.util;

import android.graphics.Bitmap;

/**
 * 切割后的一块图片
 */
public class ImagePiece {
    public Bitmap bitmap;
}
