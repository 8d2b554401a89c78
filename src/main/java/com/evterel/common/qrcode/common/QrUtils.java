/*
 * Decodes QR codes from image files or bitmaps with ZXing. decodeImage first reads only the image
 * bounds. It then picks a power-of-two sample size so that neither side exceeds MAX_SIDE, decodes
 * the scaled bitmap and passes it to decodeBitmap. decodeBitmap tries three passes in order and
 * stops at the first hit. It returns null rather than throwing when all three fail.
 */
package com.evterel.common.qrcode.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads QR codes from pictures.
 */
public class QrUtils {

    /**
     * Longest side, in pixels, allowed for the bitmap handed to the decoder; this bounds the size
     * of the pixel array.
     */
    private static final int MAX_SIDE = 1024;

    /**
     * Decodes the QR code in the picture at imagePath; null when there is no picture or no code.
     */
    public static Result decodeImage(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int sample = 1;
        // Doubles sample until both sides fit. For example, 3000x2000 tries 2 (1500x1000, still
        // too wide), then 4 (750x500). If the file can't be decoded, decodeFile returns null and
        // decodeBitmap returns null.
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        // Fresh options, so inJustDecodeBounds is off and real pixels are decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decodeBitmap(BitmapFactory.decodeFile(imagePath, options));
    }

    /**
     * Decodes the QR code in bitmap; null when there is none.
     */
    public static Result decodeBitmap(Bitmap bitmap) {
        // A missing or empty bitmap has nothing to read, so null is returned straight away.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // ARGB pixels with a row stride equal to width, the layout RGBLuminanceSource takes.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER trades speed for accuracy; the charset hint makes the text content decode as
        // UTF-8.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

        // Two binarizers are tried in turn, since a code that one thresholding method misses the
        // other may still catch.
        Result result = decode(new QRCodeReader(), new BinaryBitmap(new HybridBinarizer(source)), hints);
        if (result == null) {
            result = decode(new QRCodeReader(), new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
        }
        if (result == null) {
            // Last pass reads the inverted image, for light-on-dark codes; POSSIBLE_FORMATS limits
            // the reader to QR.
            MultiFormatReader reader = new MultiFormatReader();
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            reader.setHints(hints);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source.invert())));
            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Wraps QRCodeReader.decode so that any not-found, checksum or format exception becomes null.
     */
    private static Result decode(QRCodeReader reader, BinaryBitmap binaryBitmap, Map<DecodeHintType, Object> hints) {
        try {
            return reader.decode(binaryBitmap, hints);
        } catch (Exception e) {
            return null;
        }
    }
}
