/*
 * STAND-IN for com.sun.image.codec.jpeg.JPEGImageEncoder (see JPEGCodec): the two calls that
 * JFreeChart 0.9.21 makes.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
    JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image);

    void encode(BufferedImage image, JPEGEncodeParam param) throws IOException;
}
