package com.ixsarix.utils;

import java.io.UnsupportedEncodingException;

/**
 * This is a utility class for QuotedPrintable decoding
 *
 */
public class QuotedPrintable {
    
    private static byte tab = 9, lf = 10, cr = 13;
    
    /**
     * decodes in place a QP text that is given in a byte array.
     * The decoded text is written to the start of the same array.
     *
     * @param qp An array of bytes, holding the qp text to decode.
     * @return the number of decoded bytes.
     */
    public static int decodeInPlace(byte[] qp)
    {
        int ib = 0, ob = 0;
        int len = qp.length;
        while(ib < len)
        {
             if(qp[ib] == '=' && len - ib > 2) // not a terminal
             {
                 if(qp[ib+1] == cr && qp[ib+2] == lf)
                 {
                     ib += 3;
                     continue;
                 }
                 else if(qp[ib+1] == lf)
                 {
                     ib += 2;
                     continue;
                 }
                 else if(isHexDigit(qp[ib+1]) && isHexDigit(qp[ib+2]))
                 {
                     qp[ob++] = (byte)(hexValue(qp[ib+1])*16 + hexValue(qp[ib+2]));
                     ib += 3;
                     continue;
                 }
             }
             if((qp[ib] >= 32 && qp[ib] <= 127) || qp[ib] == tab || qp[ib] == cr || qp[ib] == lf)
             {
                 qp[ob++] = qp[ib];
             }
             ib += 1;
        }
        return ob;
    }
    
    public static String decodeToString(byte[] qp, String charSet)
    {
        int ob = decodeInPlace(qp);
        String result = null;
        try {
            result = new String(qp, 0, ob, charSet);
        } catch (UnsupportedEncodingException e) {
            result =  new String(qp, 0, ob);
        }
        return result;
    }
    
    private static boolean isHexDigit(byte b)
    {
        if((b >= '0' && b <= '9') || (b >= 'A' && b <= 'F'))
            return true;
         return false;
    }
    
    private static byte hexValue(byte hd)
    {
        return (byte) Character.digit((char) hd, 16);
    }
    
}
