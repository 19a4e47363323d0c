/*
 * Reads and writes raw file bytes and turns an image into a JPEG thumbnail that fits within a
 * maximum size, 320 by 240 unless set otherwise. The createPVFile overloads all load the image
 * into an ImageIcon and share one scaling and encoding path. They return a single byte of -1 when
 * the image has no size or encoding fails.
 */
package kd;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * 画像ファイルの読み書きとサムネイル作成を行います。
 */
public class ImageFile {
	int maxWidth = 320;
	int maxHeight = 240;

	/**
	 * コンストラクタです。
	 */
	public ImageFile() {}
	
	/**
	 * コンストラクタです。<br>
	 * 最大イメージサイズは引数で指定されたものになります。
	 */
	public ImageFile(int maxWidth, int maxHeight) {
		setMaxSize(maxWidth, maxHeight);
	}

	/**
	 * 保存するイメージの最大サイズを指定します。
	 */
	public void setMaxSize(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * 指定されたファイル名のファイルが画像ファイルかどうかを判定します。
	 */
	public static boolean isImageFile(String fileName) {
		String ext = getExtension(fileName);
		if (ext == null) return false;
		if (ext.equals("jpeg") || ext.equals("jpg") || ext.equals("gif") || ext.equals("png"))
			return true;
		return false;
	}
	
	/**
	 * 指定されたファイル名の拡張子を取得します。
	 */
	public static String getExtension(String fileName) {
		// Without a dot, lastIndexOf gives -1 and the whole lowercased name is returned, so
		// "README" yields "readme"; a name ending in a dot yields null.
		int li = fileName.lastIndexOf(".");
		return (li < fileName.length() - 1)? fileName.substring(li + 1).toLowerCase() : null;
	}

	/**
	 * バイト配列の画像ファイルイメージのサムネイルを作成します。
	 */
	public byte[] createPVFile(byte[] imgData) {
		ImageIcon icon = new ImageIcon(imgData);
		return createPVFile(icon);
	}

	/**
	 * 指定されたファイル名に存在する画像ファイルのサムネイルを作成します。
	 */
	public byte[] createPVFile(String fileName) {
		return createPVFile(new ImageIcon(fileName));
	}

	public byte[] createPVFile(ImageIcon icon) {
		Image image = icon.getImage();

		ImageObserver observer = new JLabel();

		float iw = image.getWidth(observer);
		float ih = image.getHeight(observer);
		// Data that is not a loadable image has no size; it gets the failure marker below.
		if (iw <= 0 || ih <= 0) return new byte[] { -1 };
		
		// Width is fitted first and then height, keeping the aspect ratio: 640 by 480 becomes 320
		// by 240, while 300 by 600 skips the width step and becomes 120 by 240.
		if (iw > maxWidth) {
			ih = ih/iw * maxWidth;
			iw = maxWidth;
		}
		if (ih > maxHeight) {
			iw = iw/ih * maxHeight;
			ih = maxHeight;
		}

		BufferedImage bi = new BufferedImage(
				(int)iw, (int)ih,
				BufferedImage.TYPE_INT_RGB
		);

		Graphics big = bi.getGraphics();
		big.setColor(Color.white);
		// Filling the whole maximum area covers the image, which is never larger, so transparent
		// source pixels come out white.
		big.fillRect(0,0,maxWidth, maxHeight);
		big.drawImage(image, 0, 0, (int)iw, (int)ih, observer);
		byte[] outData;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
			JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);
			param.setQuality(0.6f, false);
			encoder.setJPEGEncodeParam(param);
			encoder.encode(bi);
			outData = os.toByteArray();
		}
		catch (Exception ex) {
			outData = new byte[] { -1 };
			ex.printStackTrace();
		}
		big.dispose();
		return outData;
	}

	/**
	 * 指定したファイル名でバイト配列を出力します。
	 */
	public static void writeBytes(String fileName, byte[] bytes) {
		// Write failures are only printed and are not reported to the caller.
		try (FileOutputStream os = new FileOutputStream(fileName)) {
			os.write(bytes);
		}
		catch (Exception ioe) {ioe.printStackTrace(); }
	}

	/**
	 * 指定したファイルを読み込みます。
	 */
	public static byte[] readBytes(String imageFileName) {
		File inFile = new File(imageFileName);
		if (inFile.exists()) {
			// For an existing file, waits up to a second for content before reading it; an empty
			// file stays empty.
			for (int i = 0; i < 100 && inFile.length() == 0; i++)
				try { Thread.sleep(10); } catch (InterruptedException e) {}
		}
		// A missing file has length 0, so the result is an empty array once the failed open has
		// printed its stack trace.
		byte[] bytes = new byte[(int)inFile.length()];
		try (FileInputStream is = new FileInputStream(imageFileName)) {
			is.read(bytes);
		}
		catch (Exception ioe) {ioe.printStackTrace(); }
		return bytes;
	}
}
