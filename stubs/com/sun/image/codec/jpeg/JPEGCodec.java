// Stand-in for the JPEG codec that older JDKs shipped: only the members this project calls,
// encoding through javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {
	public static JPEGImageEncoder createJPEGEncoder(OutputStream os) {
		return new JPEGImageEncoder(os);
	}
}
