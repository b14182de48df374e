package com.zaldavan.springframework.utils.barcode;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 条码编码器<br>
 * 图片边框大小通过 EncodeHintType.MARGIN 设置
 */
public class CssBarcodeEncoder {
    /**
     *  默认宽
     */
    public static final int DEFAULT_WIDTH = 300;
    /**
     *  默认高
     */
    public static final int DEFAULT_HEIGHT = 300;

    /**
     * 默认条形码2维码logo占比（宽高为条形码宽高的0.2）
     */
    public static final double DEFAULT_LOG_PERCENT = 0.2D;
    
    /**
     * 条形码旋转角度
     */
    public enum Rotation {
        /**
         * 不旋转
         */
        TURN_NONE,
        /**
         * 旋转左侧90度
         */
        TURN_LEFT,
        /**
         * 旋转右侧90度
         */
        TURN_RIGHT,
        /**
         * 旋转180度
         */
        TURN_OVER
    }
    
    /**
     * 生成条形的格式
     */
    private final BarcodeFormat format;
    /**
     * 字符编码
     */
    private final String charset;
    /**
     * 条码宽度
     */
    private final int width;
    /**
     * 条码高度
     */
    private final int height;
    /**
     * logo宽度
     */
    private final int logoWidth;
    /**
     * logo高度
     */
    private final int logoHeight;
    /**
     * 条形码旋转角度
     */
    private Rotation rotation;
    /**
     * 条码边框,不指定生成条码的时候使用默认值
     */
    private final int margin;
    
    /**
     * Turns a BitMatrix into an image. The implementations create TYPE_INT_RGB images, so the
     * alpha byte of BLACK and WHITE is dropped.
     */
    interface BarCodeImageDrow {
        /**
         * 黑色
         */
        int BLACK = 0xFF000000;
        /**
         * 白色
         */
        int WHITE = 0xFFFFFFFF;
        /**
         * 将生成的条形码矩阵转换为图形
         * @param image 条形码矩阵
         * @return 图形
         */
        public BufferedImage drow(BitMatrix image);
    }
    
    /**
     * 纠错级别
     */
    private ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.H;
    
    /**
     * 构造方法,默认生成二维码,utf-8,宽高300
     */
    public CssBarcodeEncoder() throws CssException {
        this(CssBarcodeFormat.QR_CODE);
    }
    
    /**
     * 构造方法,默认字符编码utf-8,宽高300
     * @param format
     */
    public CssBarcodeEncoder(byte format) throws CssException {
        this(format, "UTF8");
    }
    
    /**
     * 构造方法,默认宽高300
     * @param format
     * @param charset
     */
    public CssBarcodeEncoder(byte format, String charset) throws CssException {
        this(format, charset, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }
    
    /**
     * 构造方法
     * @param format
     * @param width
     * @param height
     */
    public CssBarcodeEncoder(byte format, String charset, int width, int height) throws CssException {
        this(format, charset, width, height, DEFAULT_LOG_PERCENT);
    }

    /**
     * 构造方法
     * @param format
     * @param width
     * @param height
     * @param logoPercent 显示logo后占条形码的比例
     */
    public CssBarcodeEncoder(byte format, String charset, int width, int height, double logoPercent) throws CssException {
        // Logo size is width or height times the percent, truncated toward zero: 300 x 0.2 gives a
        // 60 x 60 logo.
        this(format, charset, width, height, (int) (width*logoPercent), (int) (height*logoPercent));
        
    }
    
    /**
     * 构造方法
     * @param format
     * @param width
     * @param height
     * @param margin 条码图形边框大小
     */
    public CssBarcodeEncoder(byte format, String charset, int width, int height, int margin) throws CssException {
        // Overload choice matters here. An int fifth argument selects this margin constructor,
        // while a double selects the logo percent one.
        this(format, charset, width, height, DEFAULT_LOG_PERCENT, margin);
        
    }
    
    /**
     * 构造方法
     * @param format
     * @param width
     * @param height
     * @param logoPercent 显示logo后占条码的比例
     * @param margin 条码图形边框大小
     */
    public CssBarcodeEncoder(byte format, String charset, int width, int height,
            double logoPercent, int margin) throws CssException {
        this(format, charset, width, height, (int) (width*logoPercent), (int) (height*logoPercent), margin);
    }
    
    /**
     * 构造方法
     * @param format
     * @param width
     * @param height
     * @param logoWidth logo宽度
     * @param logoHeight logo高度
     */
    public CssBarcodeEncoder(byte format, String charset, int width, int height,
            int logoWidth, int logoHeight) throws CssException {
        // -1 makes the main constructor pick the format's default margin.
        this(format, charset, width, height, logoWidth, logoHeight, -1);
    }
    
    /**
     * 构造方法
     * @param format
     * @param width
     * @param height
     * @param logoWidth logo宽度
     * @param logoHeight logo高度
     * @param margin 条码图形边框大小,小于0时使用默认值
     */
    public CssBarcodeEncoder(byte format, String charset, int width, int height,
            int logoWidth, int logoHeight, int margin) throws CssException {
        // An unknown format code throws here, so a constructed encoder always holds one of the
        // mapped BarcodeFormat values.
        this.format = CssBarcodeFormat.convert(format);
        this.charset = charset;
        this.width = width;
        this.height = height;
        this.logoWidth = logoWidth;
        this.logoHeight = logoHeight;
        
        // A negative margin means the default: 30 for PDF_417, 4 for QR_CODE and 0 for every other
        // format. Zero and positive values are kept as given.
        if(margin < 0) {
            if(this.format == BarcodeFormat.PDF_417) {
                margin = 30;
            } else if(this.format == BarcodeFormat.QR_CODE) {
                margin = 4;
            } else {
                margin = 0;
            }
        }
        this.margin= margin;
    }
    
    /**
     * 生成字节数组格式条形码图片
     * @param contents
     * @throws CssException
     */
    public byte[] encode(String contents) throws CssException {
        // autoClose is false so the buffer can still be read after writing. 5 KB is only the
        // starting capacity and the buffer grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024*5);
        encode(contents, "png", baos, false);
        return baos.toByteArray();
    }
    
    /**
     * 生成条形码图片
     * @param contents 
     * @param imgPath 图片地址
     * @throws CssException
     */
    public void encode(String contents, String imgPath) throws CssException {
        try {
            // The image format is the text after the last dot, so "a/b.png" gives "png". A path
            // without a dot yields the whole path, which ImageIO does not recognize, and encoding
            // then fails with CssException.
            String formatName = imgPath.substring(imgPath.lastIndexOf(".") + 1);
            // The file is opened before encoding, so it is created or truncated even if encoding
            // then fails.
            encode(contents, formatName, new FileOutputStream(new File(imgPath)), true);
        } catch (FileNotFoundException e) {
            throw new CssException("文件没有找到异常", e);
        }
    }
    
    /**
     * 生成条形码图片
     * @param contents 
     * @param os 输出流
     * @throws CssException
     */
    public void encode(String contents, OutputStream os) throws CssException {
        // This defaults to PNG and closes the caller's stream afterwards. Use the autoClose
        // overload to keep the stream open.
        encode(contents, "png", os, true);
    }
    
    /**
     * 生成条形码图片
     * @param contents 
     * @param imgFormat 图片格式
     * @param os 输出流
     * @throws CssException
     */
    public void encode(String contents, String imgFormat, OutputStream os) throws CssException {
        encode(contents, imgFormat, os, true);
    }
    
    /**
     * 生成条形码图片
     * @param contents 
     * @param os 输出流
     * @param autoClose 是否自动关闭输出流
     * @throws CssException
     */
    public void encode(String contents, OutputStream os, boolean autoClose) throws CssException {
        encode(contents, "png", os, autoClose);
    }
    
    /**
     * 生成条形码图片
     * @param contents 
     * @param imgFormat 图片格式
     * @param os 输出流
     * @param autoClose 是否自动关闭输出流
     * @throws CssException
     */
    public void encode(String contents, String imgFormat, OutputStream os, boolean autoClose) throws CssException {
        encode(contents, imgFormat, os, null, autoClose);
    }
    
    /**
     * 生成条形码图片
     * @param contents 
     * @param imgPath 图片地址
     * @param logoPath logo路径
     * @throws CssException
     */
    public void encode(String contents, String imgPath, String logoPath) throws CssException {
        try {
            // The format name follows the same rule as the single-path overload. Both files are
            // opened here and closed by the delegate because autoClose is true; the logo is opened
            // first, so a missing logo leaves no output file open.
            String formatName = imgPath.substring(imgPath.lastIndexOf(".") + 1);
            InputStream logoIs = new FileInputStream(new File(logoPath));
            
            encode(contents, formatName, new FileOutputStream(new File(imgPath)), 
                    logoIs, true);
        } catch (FileNotFoundException e) {
            throw new CssException("文件没有找到异常", e);
        }
    }
    
    /**
     * 生成条形码图片
     * @param contents 
     * @param os 输出流
     * @param logoIs logo输入流
     * @throws CssException
     */
    public void encode(String contents, OutputStream os, InputStream logoIs) throws CssException {
        encode(contents, "png", os, logoIs, true);
    }
    
    /**
     * 生成条形码图片
     * @param contents 
     * @param imgFormat 图片格式
     * @param os 输出流
     * @param logoIs logo输入流
     * @throws CssException
     */
    public void encode(String contents, String imgFormat, OutputStream os, InputStream logoIs) throws CssException {
        encode(contents, imgFormat, os, logoIs, true);
    }
    
    /**
     * 生成条形码图片
     * @param contents 
     * @param os 输出流
     * @param logoIs logo输入流
     * @param autoClose 是否自动关闭输入输出流
     * @throws CssException
     */
    public void encode(String contents, OutputStream os, InputStream logoIs, boolean autoClose) throws CssException {
        encode(contents, "png", os, logoIs, autoClose);
    }
    
    /**
     * 生成条形码图片
     * @param contents 
     * @param imgFormat 图片格式
     * @param os 输出流
     * @param logoIs logo输入流
     * @param autoClose 是否自动关闭输出入流
     * @throws CssException
     */
    public void encode(String contents, String imgFormat, OutputStream os, 
            InputStream logoIs, boolean autoClose) throws CssException {
        
        Map<EncodeHintType, Comparable<?>> hints = new HashMap<EncodeHintType, Comparable<?>>(2);
        // The error correction level is sent for QR codes only: PDF_417 and AZTEC read this hint as
        // a number. The default level H leaves the most room for a logo covering the middle of a QR code.
        if(format == BarcodeFormat.QR_CODE) {
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        }
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        // This is the margin resolved in the constructor, never the negative default marker.
        hints.put(EncodeHintType.MARGIN, margin);
        
        try {
            // width and height are requested sizes. ZXing may return a larger matrix when the
            // content needs it, and the image takes the matrix size.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
           
            // Without a logo stream the plain writer is used and logoWidth and logoHeight are
            // ignored. A null rotation, the field's initial value, draws without turning.
            if(logoIs != null) {
                ImageWriter.writeToStream(bitMatrix, imgFormat.toLowerCase(), os, rotation, logoIs, logoWidth, logoHeight);
            } else {
                ImageWriter.writeToStream(bitMatrix, imgFormat.toLowerCase(), os, rotation);
            }
            
        } catch(Exception ex) {
            // Every failure is reported as CssException with the cause kept. This includes ZXing's
            // WriterException and image write errors.
            throw new CssException("生成条形码图形时发生错误:" + ex.getMessage(), ex);
        } finally {
            // The output is flushed and closed before the logo stream. With autoClose false, both
            // streams stay open for the caller.
            if(autoClose) {
                try (OutputStream out = os) {
                    out.flush();
                }catch(IOException ex) {
                    CssException e = new CssException("关闭输出流时发生错误:" + ex.getMessage());
                    // Only the stack trace is copied, with no cause set, so getCause() of the
                    // thrown exception is null.
                    e.setStackTrace(ex.getStackTrace());
                    throw e;
                }
                if(logoIs != null) {
                    try {
                        logoIs.close();
                    }catch(IOException ex) {
                        CssException e = new CssException("关闭输入流时发生错误:" + ex.getMessage());
                        e.setStackTrace(ex.getStackTrace());
                        throw e;
                    }
                }
            }
        }
    }
    
    /**
     * 获取默认条形码宽度
     * @return
     */
    public static int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    /**
     * 获取默认条形码高度
     * @return
     */
    public static int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    /**
     * 获取字符编码
     * @return
     */
    public String getCharSet() {
        return charset;
    }
    
    /**
     * 获取条码宽度
     * @return
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * 获取条码高度
     * @return
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * 获取条码旋转角度
     * @return
     */
    public Rotation getRotation() {
        return rotation;
    }
    
    /**
     * 设置条码旋转角度
     * @param rotation
     * @return this
     */
    public CssBarcodeEncoder setRotation(Rotation rotation) {
        // Returns this so calls can be chained. Null is accepted and means no rotation.
        this.rotation = rotation;
        return this;
    }
    
    /**
     * 获取条码纠错级别
     * @return
     */
    public ErrorCorrectionLevel getErrorCorrectionLevel() {
        return errorCorrectionLevel;
    }
    
    /**
     * 设置条码纠错级别
     * @param errorCorrectionLevel
     */
    public void setErrorCorrectionLevel(final ErrorCorrectionLevel errorCorrectionLevel) {
        // The level is read on every encode call, so changing it affects later images from the
        // same encoder.
        this.errorCorrectionLevel = errorCorrectionLevel;
    }
}
