package com.evremex.PhotoFixer.host;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calroren.EditImage.ImageSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native library "pf" behind ImageSDK, which can't be had here: a Robolectric
 * shadow that skips loading it and does the four natives' pixel work in Java through
 * Bitmap.getPixels and setPixels. Each returns 0 on success.
 */
@Implements(ImageSDK.class)
public class ShadowImageSDK {
	/** Luminance histogram of the last photo read by calcCurves. */
	private static int[] histogram = null;
	/** Tone curve that calcCurves works out and process applies. */
	private static int[] curve = null;

	@Implementation
	protected static void __staticInitializer__() {
	}

	/**
	 * Reads the histogram afresh when copy is 1 (or none was read yet), stretches it so that
	 * level/10 percent of the pixels clip at each end, and sets the midtone gamma that brings the
	 * mean toward middle grey, in full at sensitivity 100 and half at 50. bm itself is unchanged.
	 */
	@Implementation
	protected static int calcCurves(Bitmap bm, int copy, int level, int sensitivity) {
		if (copy == 1 || histogram == null) {
			int[] pixels = readPixels(bm);
			histogram = new int[256];
			for (int p : pixels)
				histogram[(Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000]++;
		}
		long total = 0;
		for (int count : histogram)
			total += count;
		long clip = total * level / 1000;
		int low = 0, high = 255;
		for (long sum = histogram[0]; low < 254 && sum <= clip; sum += histogram[++low]);
		for (long sum = histogram[255]; high > low + 1 && sum <= clip; sum += histogram[--high]);
		double mean = 0;
		for (int v = 0; v < 256; v++)
			mean += histogram[v] * stretch(v, low, high);
		mean /= Math.max(total, 1);
		double gamma = 1;
		if (mean > 0 && mean < 1)
			gamma = Math.pow(Math.log(0.5) / Math.log(mean), sensitivity / 100.0);
		gamma = Math.max(0.2, Math.min(5, gamma));
		curve = new int[256];
		for (int v = 0; v < 256; v++)
			curve[v] = (int) Math.round(255 * Math.pow(stretch(v, low, high), gamma));
		return 0;
	}

	private static double stretch(int v, int low, int high) {
		return Math.max(0, Math.min(1, (v - low) / (double) (high - low)));
	}

	/**
	 * Applies the kept curve to the rectangle of bm, clipped to it; mode 1 (soft) at half strength.
	 */
	@Implementation
	protected static int process(Bitmap bm, int left, int top, int right, int bottom, int mode) {
		if (curve == null)
			return -1;
		int width = bm.getWidth();
		int[] pixels = readPixels(bm);
		for (int y = Math.max(top, 0); y < Math.min(bottom, bm.getHeight()); y++) {
			for (int x = Math.max(left, 0); x < Math.min(right, width); x++) {
				int p = pixels[y * width + x];
				pixels[y * width + x] = Color.argb(Color.alpha(p), tone(Color.red(p), mode),
						tone(Color.green(p), mode), tone(Color.blue(p), mode));
			}
		}
		writePixels(bm, pixels);
		return 0;
	}

	private static int tone(int v, int mode) {
		return mode == 1 ? (v + curve[v]) / 2 : curve[v];
	}

	/**
	 * A sigma filter: each channel becomes the mean of its neighbours within workScale pixels, along
	 * rows and then columns, that differ from it by at most three times strength, so edges stay.
	 * Only the whole image (null points) is done.
	 */
	@Implementation
	protected static int nativeDenoiseBm(Bitmap bm, int strength, int mode, int workScale, int[] points) {
		if (points != null || workScale < 1)
			return -1;
		int width = bm.getWidth(), height = bm.getHeight();
		int[] pixels = readPixels(bm);
		pixels = smooth(pixels, width, height, 1, 0, workScale, strength * 3);
		pixels = smooth(pixels, width, height, 0, 1, workScale, strength * 3);
		writePixels(bm, pixels);
		return 0;
	}

	private static int[] smooth(int[] src, int width, int height, int dx, int dy, int radius, int threshold) {
		int[] out = new int[src.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = src[y * width + x];
				int result = p & 0xff000000;
				for (int shift = 0; shift < 24; shift += 8) {
					int centre = (p >> shift) & 0xff, sum = 0, count = 0;
					for (int k = -radius; k <= radius; k++) {
						int nx = x + k * dx, ny = y + k * dy;
						if (nx < 0 || ny < 0 || nx >= width || ny >= height)
							continue;
						int v = (src[ny * width + nx] >> shift) & 0xff;
						if (Math.abs(v - centre) <= threshold) {
							sum += v;
							count++;
						}
					}
					result |= ((sum + count / 2) / count) << shift;
				}
				out[y * width + x] = result;
			}
		}
		return out;
	}

	/**
	 * Fills dst with the quadrilateral of src whose corners (top-left, top-right, bottom-right,
	 * bottom-left, in src pixels) points gives, through the projective mapping of dst's rectangle
	 * onto it, sampled bilinearly.
	 */
	@Implementation
	protected static int nativeDocumentCorrectionBm(Bitmap src, Bitmap dst, int[] points) {
		if (points == null || points.length < 8)
			return -1;
		double x0 = points[0], y0 = points[1], x1 = points[2], y1 = points[3];
		double x2 = points[4], y2 = points[5], x3 = points[6], y3 = points[7];
		double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
		double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
		double den = dx1 * dy2 - dx2 * dy1;
		if (den == 0)
			return -1;
		double g = (sx * dy2 - dx2 * sy) / den, h = (dx1 * sy - sx * dy1) / den;
		double a = x1 - x0 + g * x1, b = x3 - x0 + h * x3, d = y1 - y0 + g * y1, e = y3 - y0 + h * y3;
		int srcWidth = src.getWidth(), srcHeight = src.getHeight();
		int[] source = readPixels(src);
		int width = dst.getWidth(), height = dst.getHeight();
		int[] pixels = new int[width * height];
		for (int j = 0; j < height; j++) {
			double v = (j + 0.5) / height;
			for (int i = 0; i < width; i++) {
				double u = (i + 0.5) / width;
				double w = g * u + h * v + 1;
				double x = (a * u + b * v + x0) / w - 0.5, y = (d * u + e * v + y0) / w - 0.5;
				pixels[j * width + i] = sample(source, srcWidth, srcHeight, x, y);
			}
		}
		writePixels(dst, pixels);
		return 0;
	}

	private static int sample(int[] source, int width, int height, double x, double y) {
		x = Math.max(0, Math.min(width - 1, x));
		y = Math.max(0, Math.min(height - 1, y));
		int left = (int) x, top = (int) y;
		int right = Math.min(left + 1, width - 1), bottom = Math.min(top + 1, height - 1);
		double fx = x - left, fy = y - top;
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			double upper = ((source[top * width + left] >>> shift) & 0xff) * (1 - fx)
					+ ((source[top * width + right] >>> shift) & 0xff) * fx;
			double lower = ((source[bottom * width + left] >>> shift) & 0xff) * (1 - fx)
					+ ((source[bottom * width + right] >>> shift) & 0xff) * fx;
			result |= ((int) Math.round(upper * (1 - fy) + lower * fy)) << shift;
		}
		return result;
	}

	private static int[] readPixels(Bitmap bm) {
		int[] pixels = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return pixels;
	}

	/**
	 * The native library writes a bitmap whether or not it is mutable, and the app hands it decoded,
	 * immutable ones; setPixels refuses those, so their ARGB_8888 bytes (R, G, B, A) are copied in.
	 */
	private static void writePixels(Bitmap bm, int[] pixels) {
		int width = bm.getWidth();
		if (bm.isMutable()) {
			bm.setPixels(pixels, 0, width, 0, 0, width, bm.getHeight());
			return;
		}
		ByteBuffer bytes = ByteBuffer.allocate(bm.getRowBytes() * bm.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			bytes.position((i / width) * bm.getRowBytes() + (i % width) * 4);
			bytes.put((byte) Color.red(p)).put((byte) Color.green(p)).put((byte) Color.blue(p)).put((byte) Color.alpha(p));
		}
		bytes.rewind();
		bm.copyPixelsFromBuffer(bytes);
	}
}
