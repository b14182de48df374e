/*
 * Draws the matrix turned 90 degrees anticlockwise into an RGB image whose width and height are
 * swapped, with set modules black and all others white.
 */
package com.zaldavan.springframework.utils.barcode;

import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;

/**
 * 左转90
 */
class TurnLeft implements CssBarcodeEncoder.BarCodeImageDrow {
    
    @Override
    public BufferedImage drow(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        BufferedImage image = new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);// 长，宽替换
        
        int color = 0;
        // Module (x, h) lands at pixel (h, width - 1 - x). With width 3, column 0 becomes the
        // bottom row 2.
        for(int x = 0, y = width - 1; x < width; x++, y--) {
            for(int h = 0; h < height; h++) {
                color = matrix.get(x, h) ? BLACK : WHITE;
                image.setRGB(h, y, color);
            }
        }
        return image;
    }
}
