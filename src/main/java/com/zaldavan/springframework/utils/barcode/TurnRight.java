/*
 * Draws the matrix turned 90 degrees clockwise into an RGB image whose width and height are
 * swapped, with set modules black and all others white.
 */
package com.zaldavan.springframework.utils.barcode;

import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;

/**
 * 向右转90度
 */
class TurnRight implements CssBarcodeEncoder.BarCodeImageDrow {

    @Override
    public BufferedImage drow(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        BufferedImage image = new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);// 长，宽替换
        
        int color = 0;
        for(int x = 0; x < width; x++) {
            // Module (x, h) lands at pixel (height - 1 - h, x). With height 2, row 0 becomes the
            // right column 1.
            for(int h = 0, z = height - 1; h < height; h++, z--) {
                color = matrix.get(x, h) ? BLACK : WHITE;
                image.setRGB(z, x, color);
            }
        }
        
        return image;
    }
}
