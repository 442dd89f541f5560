package com.velvenia.classic;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Pure-Java WebP decoding for ImageLoader.soft, handed on to the WebP reader that ImageIO finds
 * (com.twelvemonkeys.imageio:imageio-webp).
 */
final class Vp8 {
    private Vp8() {}

    /**
     * ARGB pixels of a WebP image with a row stride of wh[0], or null when it cannot be decoded.
     * Like ImageLoader's platform path, a power-of-two step (up to 32) that keeps the width at
     * least maxWidth thins the pixels; ImageLoader scales the rest.
     */
    static int[] argb(byte[] webp, int maxWidth, int[] wh) {
        ImageReader reader = null;
        ImageInputStream in = null;
        try {
            in = ImageIO.createImageInputStream(new ByteArrayInputStream(webp));
            Iterator readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            reader = (ImageReader) readers.next();
            reader.setInput(in, true, true);
            int w = reader.getWidth(0);
            int s = 1;
            while (maxWidth > 0 && w / (s * 2) >= maxWidth && s < 32) s *= 2;
            ImageReadParam param = reader.getDefaultReadParam();
            param.setSourceSubsampling(s, s, 0, 0);
            BufferedImage img = reader.read(0, param);
            wh[0] = img.getWidth();
            wh[1] = img.getHeight();
            return img.getRGB(0, 0, wh[0], wh[1], null, 0, wh[0]);
        } catch (Throwable t) {
            return null;
        } finally {
            if (reader != null) reader.dispose();
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
        }
    }
}
