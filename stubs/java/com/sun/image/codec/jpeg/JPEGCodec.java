/*
 * STAND-IN for the JDK 1.4-era com.sun.image.codec.jpeg API, which Java 17 no longer has.
 * JFreeChart 0.9.21 (SunJPEGEncoderAdapter) encodes JPEG through it; only what that adapter calls
 * is here, and the work is handed to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGCodec {

    static class Param implements JPEGEncodeParam {
        float quality = 0.75f;

        /**
         * The forceBaseline argument is ignored here, whereas the com.sun encoder used it to force
         * baseline quantization tables. Only the quality is kept and passed on to ImageIO.
         */
        public void setQuality(float quality, boolean forceBaseline) {
            this.quality = quality;
        }
    }

    public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
        return new JPEGImageEncoder() {
            public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
                return new Param();
            }

            public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException {
                BufferedImage rgb = image;
                if (image.getColorModel().hasAlpha()) {
                    rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                    rgb.createGraphics().drawImage(image, 0, 0, null);
                }
                ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
                ImageWriteParam p = writer.getDefaultWriteParam();
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                p.setCompressionQuality(Math.max(0f, Math.min(1f, ((Param) param).quality)));
                ImageOutputStream ios = ImageIO.createImageOutputStream(out);
                writer.setOutput(ios);
                writer.write(null, new IIOImage(rgb, null, null), p);
                ios.flush();
                writer.dispose();
            }
        };
    }
}
