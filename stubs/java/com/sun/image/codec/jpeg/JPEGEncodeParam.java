/*
 * STAND-IN for com.sun.image.codec.jpeg.JPEGEncodeParam (see JPEGCodec): the quality setting.
 */
package com.sun.image.codec.jpeg;

public interface JPEGEncodeParam {
    void setQuality(float quality, boolean forceBaseline);
}
