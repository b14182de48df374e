/*
 * Reads an image from a file path, a byte array or a stream and returns the text of the barcode
 * that ZXing's multi-format reader finds in it, with the configured charset passed as a decode
 * hint. The path and byte-array overloads both hand their stream to the stream overload, which
 * does all the decoding. The path version opens the file itself and so asks for it to be closed
 * afterwards. Failures from reading, decoding or closing all surface as CssException.
 */
package com.zaldavan.springframework.utils.barcode;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 条码解码器
 */
public class CssBarcodeDecoder {
    
    /**
     * 条形码字符编码
     */
    private String charset = "UTF8";
    
    /**
     * Keeps the field default "UTF8" as the charset hint.
     */
    public CssBarcodeDecoder() {
        
    }
    
    /**
     * The name is not checked here; ZXing receives it unchanged as the CHARACTER_SET hint on every
     * decode.
     */
    public CssBarcodeDecoder(String charset) {
        this.charset = charset;
    }
    
    /**
     * 解析条形码图形
     * @param imgFile 条形码数据文件
     * @return 条形码数据文本
     * @throws CssException
     */
    public String decode(String imgFile) throws CssException {
        FileInputStream fis = null;
        
        // The existence check gives a clear message before opening; the catch below still covers a
        // path that exists but cannot be opened as a file.
        File f = new File(imgFile);
        if(!f.exists()) {
            throw new CssException("条形码数据文件不存在:" + imgFile);
        }
        try {
            fis = new FileInputStream(f);
        }catch (FileNotFoundException ex) {
            throw new CssException("条形码数据文件不存在:" + imgFile + ", " +ex.getMessage());
        }
        // True because this method opened the stream and no caller holds it.
        return this.decode(fis, true);
    }
    
    /**
     * 解析条形码图形
     * @param imgData 条形码数据
     * @return 条形码数据文本
     * @throws CssException
     */
    public String decode(byte[] imgData) throws CssException {
        // The in-memory stream holds no external resource, so it is left open.
        return this.decode(new ByteArrayInputStream(imgData), false);
    }
    
    /**
     * 从数据流读取数据并解析条形码图形
     * @param is 条形码数据流
     * @param autoClose 是否自动关闭数据流
     * @return 条形码数据文本
     * @throws CssException
     */
    public String decode(InputStream is, boolean autoClose) throws CssException {
        try {
            // ImageIO.read returns null when no installed reader recognises the data.
            BufferedImage image = ImageIO.read(is);
            if (image == null) {
              // A plain Exception is thrown so the catch below wraps it like every other decoding
              // failure.
              throw new Exception("读取图型文件失败");
            }
            
            Map<DecodeHintType,Comparable<?>> hints = new HashMap<DecodeHintType,Comparable<?>>(2);
            hints.put(DecodeHintType.CHARACTER_SET, charset);
            
            LuminanceSource source = new BufferedImageLuminanceSource(image);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            
            Reader reader = new MultiFormatReader();
            // MultiFormatReader tries the formats it supports and throws when none matches, so a
            // picture with no barcode ends in the catch rather than in a null result.
            Result result = reader.decode(bitmap, hints);
            return result.getText();
            
        } catch (Exception ex) {
            throw new CssException("解析条形码信息时发生错误:" + ex.getMessage(), ex);
        } finally {
            // The stream is closed only when autoClose is set, whether decoding succeeded or
            // failed.
            if(autoClose && is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    throw new CssException("关闭条形码数据流时发生错误:" + ex.getMessage(), ex);
                }
            }
        }
    }
}
