/*
 * Draws the matrix turned 180 degrees into an RGB image of the same size, with set modules black
 * and all others white.
 */
package com.zaldavan.springframework.utils.barcode;

import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;

/**
 * 倒转180度
 */
class TurnOver implements CssBarcodeEncoder.BarCodeImageDrow {

    @Override
    public BufferedImage drow(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        
        int color = 0;
        // Module (x, h) lands at (width - 1 - x, height - 1 - h). In a 3 by 2 matrix, (0, 0) moves
        // to (2, 1).
        for(int x = 0, y = width - 1; x < width; x++, y--) {
            for(int h = 0, z = height - 1; h < height; h++, z--) {
                color = matrix.get(x, h) ? BLACK : WHITE;
                image.setRGB(y, z, color);
            }
        }
        
        return image;
    }
}
