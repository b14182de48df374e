/*
 * Turns a ZXing BitMatrix into an RGB BufferedImage through one of the four rotation drawers and
 * writes it with ImageIO to a file or a stream. One stream variant also paints a logo, scaled and
 * centred, over the rotated image before writing. Every write method turns ImageIO's false result,
 * meaning no writer for the format name, into an IOException. None of them closes the streams it
 * is given; the caller owns them.
 */
package com.zaldavan.springframework.utils.barcode;

import com.zaldavan.springframework.utils.barcode.CssBarcodeEncoder.Rotation;
import com.google.zxing.common.BitMatrix;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * 条形码图像生成
 */
final class ImageWriter {

    /**
     * 转换条形码图像
     *
     * @param matrix
     * @return 图形
     */
    public static BufferedImage toBufferedImage(BitMatrix matrix, Rotation rotation) {
        // A null rotation is treated as no rotation, and so is the last branch below.
        if(rotation == null || rotation == Rotation.TURN_NONE) {
            return (new NotTrun()).drow(matrix);
        } else if(rotation == Rotation.TURN_LEFT) {
            return (new TurnLeft()).drow(matrix);
        } else if(rotation == Rotation.TURN_RIGHT) {
            return (new TurnRight()).drow(matrix);
        } else if(rotation == Rotation.TURN_OVER) {
            return (new TurnOver()).drow(matrix);
        } else {
            return (new NotTrun()).drow(matrix);
        }
    }

    /**
     * 将条形码图片添加到文件中
     *
     * @param matrix
     * @param format
     * @param file
     * @throws IOException
     */
    public static void writeToFile(BitMatrix matrix, String format, File file, Rotation rotation) throws IOException {
        // ImageIO.write returns false rather than throwing when no writer exists for the format
        // name.
        BufferedImage image = ImageWriter.toBufferedImage(matrix, rotation);
        if (!ImageIO.write(image, format, file)) {
            throw new IOException("无法生成格式为" + format + "的图形文件" + file);
        }
    }

    /**
     * 将条形码图片写入输出流
     *
     * @param matrix 
     * @param format 图片格式
     * @param stream 条形码图片输出流
     * @throws IOException 
     */
    public static void writeToStream(BitMatrix matrix, String format, OutputStream stream, Rotation rotation) throws IOException {
        // The same format check as the file variant, applied to a stream.
        BufferedImage image = ImageWriter.toBufferedImage(matrix, rotation);
        if (!ImageIO.write(image, format, stream)) {
            throw new IOException("无法生成格式为" + format + "的图形");
        }
    }

    /**
     * 将带logo的条形码图片写入输出流
     *
     * @param matrix 
     * @param format 图片格式
     * @param os 条形码图片输出流
     * @param rotation 条形码旋转方向
     * @param logoIs logo输入流
     * @param logoWidth logo宽度
     * @param logoHeight logo高度
     * @throws IOException 
     */
    public static void writeToStream(BitMatrix matrix, String format, OutputStream os,
            Rotation rotation, InputStream logoIs, int logoWidth, int logoHeight) throws IOException {
        
        // The rotation is applied first, so the logo is centred on the final image and stays
        // upright.
        BufferedImage image = ImageWriter.toBufferedImage(matrix, rotation);
        
        Graphics2D gs = image.createGraphics();  
        
        //加载图片
        BufferedImage logo = ImageIO.read(logoIs);  
        // ImageIO.read gives null for data it cannot recognise, and that case is reported as an
        // IOException.
        if (logo == null) {
            throw new IOException("无法读取logo图形");
        }
        
        // For a 300-pixel image and a 60-pixel logo, x = (300 - 60) / 2 = 120. A logo larger than
        // the image gives a negative offset, and its edges are clipped.
        int x = (image.getWidth() - logoWidth) / 2;// 计算图片放置位置  
        int y = (image.getHeight() - logoHeight) / 2;
        // The logo is scaled to logoWidth by logoHeight whatever its own size.
        gs.drawImage(logo, x, y, logoWidth, logoHeight, null);
        
        // The graphics context is released before the image is encoded.
        gs.dispose();  
        logo.flush();  
        
        if (!ImageIO.write(image, format, os)) {
            throw new IOException("无法生成格式为" + format + "的图形");
        }
    }
}
