/*
 * Maps the byte codes 0 to 16 onto ZXing BarcodeFormat values, so callers such as the encoder
 * constructors choose a format by number instead of through the library enum. The conversion is
 * package-private and rejects any other code with CssException.
 */
package com.zaldavan.springframework.utils.barcode;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.google.zxing.BarcodeFormat;

/**
 * 条形码格式
 */
public final class CssBarcodeFormat {
    /**
     * Each constant is the number a caller passes in; changing a value changes which format
     * existing callers get, and the switch in convert must stay in step.
     */
    public static final byte EAN_8 = 0;
    public static final byte EAN_13 = 1;
    public static final byte UPC_A = 2;
    public static final byte QR_CODE = 3;
    
    
    /**
     * The codes continue without gaps from 4 to 16, so the valid range is exactly 0 to 16.
     */
    public static final byte CODE_39 = 4;
    public static final byte CODE_128 = 5;
    public static final byte ITF = 6;
    public static final byte PDF_417 = 7;
    public static final byte CODABAR = 8;
    public static final byte DATA_MATRIX = 9;
    public static final byte AZTEC = 10;
    public static final byte CODE_93 = 11;
    public static final byte MAXICODE = 12;
    public static final byte RSS_14 = 13;
    public static final byte RSS_EXPANDED = 14;
    public static final byte UPC_E = 15;
    public static final byte UPC_EAN_EXTENSION = 16;
    
    /**
     * 条形码类型转换器
     * @param format
     * @return
     * @throws CssException
     */
    static BarcodeFormat convert(final byte format) throws CssException {
        // For example, convert((byte) 7) yields PDF_417, for which the encoder picks a default
        // margin of 30.
        switch (format) {
        case EAN_8 :
            return BarcodeFormat.EAN_8;
        case EAN_13 :
            return BarcodeFormat.EAN_13;
        case UPC_A :
            return BarcodeFormat.UPC_A;
        case QR_CODE :
            return BarcodeFormat.QR_CODE;
            
        case CODE_39 :
            return BarcodeFormat.CODE_39;
        case CODE_128 :
            return BarcodeFormat.CODE_128;
        case ITF :
            return BarcodeFormat.ITF;
        case PDF_417 :
            return BarcodeFormat.PDF_417;
        case CODABAR :
            return BarcodeFormat.CODABAR;
        case DATA_MATRIX :
            return BarcodeFormat.DATA_MATRIX;
        case AZTEC :
            return BarcodeFormat.AZTEC;
        case CODE_93 :
            return BarcodeFormat.CODE_93;
        case MAXICODE :
            return BarcodeFormat.MAXICODE;
        case RSS_14 :
            return BarcodeFormat.RSS_14;
        case RSS_EXPANDED :
            return BarcodeFormat.RSS_EXPANDED;
        case UPC_E :
            return BarcodeFormat.UPC_E;
        case UPC_EAN_EXTENSION :
            return BarcodeFormat.UPC_EAN_EXTENSION;
        // Any byte outside 0 to 16, such as -1 or 17, ends here with CssException instead of
        // returning null.
        default: 
                throw new CssException("不支持条件格式:" + format);
        }
    }
}
