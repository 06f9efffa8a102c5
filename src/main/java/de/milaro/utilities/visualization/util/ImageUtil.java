package de.milaro.utilities.visualization.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Utility class for image processing
 *
 */
public final class ImageUtil {
	
	/**
	 * Private constructor to prevent instantiation
	 */
	private ImageUtil() {
	}
	
	/**
	 * Image reader for decoding an image of the given format
	 * 
	 * @param formatName Format name (e.g. "jpeg", "jpg")
	 * @param data Image data
	 * @return Decoded image
	 * @throws IOException IO errors
	 */
	public static BufferedImage getImage(String formatName, byte[] data) throws IOException {
		// get image readers for the format name
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(formatName);
		// if (image reader found) create image input stream (interfaces ImageReader and InputStream)
		if (readers.hasNext()) {
			// Only the first reader registered for the format is used; any further readers are
			// ignored.
			ImageReader reader = readers.next();
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
				// decode the image input stream
				reader.setInput(iis);
				// Index 0 decodes only the first image, so further frames of multi-image data are
				// dropped.
				return reader.read(0);
			} finally {
				reader.dispose();
			}
		} else {
			// This is unchecked, so callers that handle only IOException will not catch a missing
			// reader.
			throw new IllegalArgumentException("No image reader for format " + formatName + " found");
		}
	}
	
	/**
	 * Generate a color cache out of an image. That means an array of colors with n elements (one per column) extracted
	 * from an n x 1 &quot;image&quot;
	 * 
	 * @param gradientImage Gradient image of size n x 1 containing the colors for each column
	 * @return The color cache array
	 */
	public static Color[] generateColorCache(BufferedImage gradientImage) {
		Color[] colorCache = new Color[gradientImage.getWidth()];
		for (int x = 0; x < colorCache.length; x++) {
			// Only row 0 is sampled. Color(int) ignores the alpha byte, so every cached color is
			// opaque.
			colorCache[x] = new Color(gradientImage.getRGB(x, 0));
		}
		return colorCache;
	}
	
}
