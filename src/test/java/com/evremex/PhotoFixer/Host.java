package com.evremex.PhotoFixer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: mounted storage and a fresh editor for each test, photos written as JPEG files, and
 * waiting for the app's worker threads.
 */
final class Host {
	static void reset() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReflectionHelpers.setStaticField(PhotoEditor.class, "instance", null);
		PhotoEditor.tempFiles = new TempFileManager(StartActivity.appName);
		// FileProvider keeps the roots it first saw; each test has its own storage folders.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/**
	 * A dull, noisy photo: grey levels 100 to 150 from left to right, with a red block in its
	 * top-left quarter.
	 */
	static File photo(String folder, String name, int width, int height) throws Exception {
		Random random = new Random(name.hashCode());
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int grey = 100 + 50 * x / width + random.nextInt(13) - 6;
				pixels[y * width + x] = x < width / 4 && y < height / 4 ? Color.rgb(150, 90, 90) : Color.rgb(grey, grey, grey);
			}
		}
		return write(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), folder, name);
	}

	static File write(Bitmap bitmap, String folder, String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** Loads the photo as the start screen does, then opens Croper on it. */
	static Croper openCroper(File photo) {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		PhotoEditor.getInstance().loadFile(photo.getPath(), start);
		return Robolectric.buildActivity(Croper.class).setup().get();
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Mean absolute difference of horizontally neighbouring pixels' red: the photo's noise. */
	static double noise(Bitmap bitmap) {
		long sum = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 1; x < bitmap.getWidth(); x++)
				sum += Math.abs(Color.red(bitmap.getPixel(x, y)) - Color.red(bitmap.getPixel(x - 1, y)));
		return sum / (double) (bitmap.getHeight() * (bitmap.getWidth() - 1));
	}
}
