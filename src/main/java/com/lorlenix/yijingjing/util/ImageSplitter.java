/*
 * Cuts a bitmap into a grid of equally sized pieces.
 */
package com.lorlenix.yijingjing.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ImageSplitter {

    /**
     * 把图片切成 xPiece 列、yPiece 行大小相同的小块，从上到下、从左到右排列
     */
    public static List<ImagePiece> split(Bitmap bitmap, int xPiece, int yPiece) {
        List<ImagePiece> pieces = new ArrayList<>(xPiece * yPiece);
        // Integer division drops leftover pixels: 250 high in 3 rows gives 83 each, so the last
        // pixel row lies in no piece.
        int pieceWidth = bitmap.getWidth() / xPiece;
        int pieceHeight = bitmap.getHeight() / yPiece;
        for (int i = 0; i < yPiece; i++) {
            for (int j = 0; j < xPiece; j++) {
                ImagePiece piece = new ImagePiece();
                // Row i, column j starts at (j*pieceWidth, i*pieceHeight); with 2 columns, list
                // index 3 is row 1, column 1, starting at (50, 83).
                piece.bitmap = Bitmap.createBitmap(bitmap, j * pieceWidth, i * pieceHeight, pieceWidth, pieceHeight);
                pieces.add(piece);
            }
        }
        return pieces;
    }
}
