// Stand-in for the JPEG codec that older JDKs shipped: the encoding quality (0.0 to 1.0).
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
	float quality = 0.75f;

	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
