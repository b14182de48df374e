/*
 * Draws a ZXing BitMatrix pixel for pixel into an RGB image of the same size, with set bits black
 * and clear bits white, without rotating it.
 */
package com.zaldavan.springframework.utils.barcode;

import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;

/**
 * 不旋转
 */
class NotTrun implements CssBarcodeEncoder.BarCodeImageDrow {
    
    @Override
    public BufferedImage drow(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        
        for(int x = 0; x < width; x++) {
            for(int y = 0; y < height; y++) {
                // matrix.get and setRGB both take column then row, so the image keeps the matrix's
                // orientation.
                image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
            }
        }
        return image;
    }
}
