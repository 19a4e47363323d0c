// Stand-in for the JPEG codec that older JDKs shipped: writes a BufferedImage as JPEG through
// javax.imageio with the quality set in its JPEGEncodeParam.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder {
	OutputStream os;
	JPEGEncodeParam param = new JPEGEncodeParam();

	JPEGImageEncoder(OutputStream os) {
		this.os = os;
	}

	/**
	 * The image is ignored in this stub, unlike the JDK codec, whose default parameters depend on
	 * the image's colour type.
	 */
	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
		return new JPEGEncodeParam();
	}

	public void setJPEGEncodeParam(JPEGEncodeParam param) {
		this.param = param;
	}

	public void encode(BufferedImage bi) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam iwp = writer.getDefaultWriteParam();
		iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		iwp.setCompressionQuality(param.quality);
		ImageOutputStream ios = ImageIO.createImageOutputStream(os);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(bi, null, null), iwp);
		ios.flush();
		writer.dispose();
	}
}
