import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// runs the plugin as an ImageJ macro does, through the menu command that the built jar's plugins.config installs
public class CEC_full_pluginIT {

	static final int BAND = 60;

	@BeforeClass
	public static void batchMode() {
		// Images the plugin creates stay off screen but remain listed by WindowManager, which
		// images() depends on.
		Interpreter.batchMode = true;
	}

	@After
	public void closeImages() {
		// Every title starts with "", so this closes every open image.
		for (ImagePlus imp : images(""))
			imp.close();
	}

	// an 8-bit image of flat grey levels side by side, each band with a little seeded noise
	static ImagePlus levels(int... levels) {
		ByteProcessor ip = new ByteProcessor(BAND * levels.length, 40);
		// A fixed seed makes the noise the same on every run.
		Random noise = new Random(1);
		for (int x = 0; x < ip.getWidth(); x++)
			for (int y = 0; y < ip.getHeight(); y++)
				ip.set(x, y, levels[x / BAND] + (int) Math.round(2 * noise.nextGaussian()));
		return new ImagePlus("levels", ip);
	}

	// every grey level, 0 to 255 from left to right
	static ImagePlus ramp() {
		ByteProcessor ip = new ByteProcessor(256, 10);
		for (int x = 0; x < 256; x++)
			for (int y = 0; y < 10; y++)
				ip.set(x, y, x);
		return new ImagePlus("ramp", ip);
	}

	/**
	 * This is kept in a field because a run that throws returns nothing, yet its printed text is
	 * still needed.
	 */
	static ByteArrayOutputStream printed;

	// runs a menu command and returns what it printed
	static String run(ImagePlus imp, String command, String options) {
		PrintStream out = System.out;
		printed = new ByteArrayOutputStream();
		// Output is captured by swapping System.out, with autoflush on so nothing is left buffered
		// when the stream is read back.
		System.setOut(new PrintStream(printed, true));
		try {
			IJ.run(imp, command, options);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	// the open images whose titles start so, in the order they were shown
	static List<ImagePlus> images(String title) {
		List<ImagePlus> found = new ArrayList<>();
		int[] ids = WindowManager.getIDList();
		// WindowManager returns null, not an empty array, when no image is open.
		for (int id : ids == null ? new int[0] : ids) {
			ImagePlus imp = WindowManager.getImage(id);
			if (imp.getTitle().startsWith(title))
				found.add(imp);
		}
		return found;
	}

	// one Threshold image per band, each black on its own band and white elsewhere
	static void assertOneThresholdPerBand(int bands) {
		assertThresholds(bands, x -> x / BAND);
	}

	// one Threshold image per class, each black on the columns of its own class and white elsewhere
	static void assertThresholds(int classes, IntUnaryOperator classOfColumn) {
		List<ImagePlus> thresholds = images("Threshold");
		// Thresholds are taken in the order they were shown, so image k must hold class k.
		assertEquals(classes, thresholds.size());
		for (int k = 0; k < classes; k++) {
			ImageProcessor ip = thresholds.get(k).getProcessor();
			for (int x = 0; x < ip.getWidth(); x++)
				for (int y = 0; y < ip.getHeight(); y++)
					assertEquals("Threshold " + k + " at " + x + "," + y, classOfColumn.applyAsInt(x) == k ? 0 : 255, ip.get(x, y));
		}
	}

	// on the ramp, class k holds the levels after the last one of class k-1 up to its own last level
	static void assertRampClasses(double... lastLevels) {
		// A column's class is the count of last levels below it. With 86, 171, 255: x=86 gives 0,
		// x=87 gives 1, x=0 gives 0.
		assertThresholds(lastLevels.length, x -> (int) Arrays.stream(lastLevels).filter(last -> last < x).count());
	}

	static double printedValue(String output, String key) {
		for (String line : output.split("\\R"))
			if (line.startsWith(key + " : "))
				return Double.parseDouble(line.substring(key.length() + 3));
		throw new AssertionError(key + " not printed in: " + output);
	}

	@Test
	public void cecGivesOneThresholdImagePerLevelAndTheHistogram() {
		run(levels(50, 130, 210), "CEC full plugin", "method=CEC no=2");
		assertOneThresholdPerBand(3);
		List<ImagePlus> histograms = images("Histogram");
		assertEquals(1, histograms.size());
		ImagePlus histogram = histograms.get(0);
		assertEquals(ImagePlus.COLOR_RGB, histogram.getType());
		assertEquals(256, histogram.getWidth());
		assertEquals(100, histogram.getHeight());
		int[] pixels = (int[]) histogram.getProcessor().getPixels();
		// The alpha byte is masked off so only the RGB value is compared.
		assertTrue("no fitted density drawn in green", Arrays.stream(pixels).anyMatch(c -> (c & 0xffffff) == 0x00ff00));
		closeImages();

		// more thresholds than levels: the clusters it does not need are dropped
		run(levels(50, 130, 210), "CEC full plugin", "method=CEC no=4");
		assertOneThresholdPerBand(3);
		closeImages();

		// a flat histogram keeps the clusters CEC starts from, 0-86, 87-171 and 172-255: grey 0 and 1,
		// and each cluster's first level, are in their own cluster's image
		run(ramp(), "CEC full plugin", "method=CEC no=2");
		assertRampClasses(86, 171, 255);
	}

	@Test
	public void oneThresholdIsFoundByTheGreedySearchForCecToo() {
		for (String options : new String[] { "method=Greedy no_0=1", "method=CEC no=1" }) {
			double t = printedValue(run(levels(60, 180), "CEC full plugin", options), "Threshold");
			assertTrue(options + " printed " + t, 60 < t && t < 180);
			assertOneThresholdPerBand(2);
			closeImages();

			// grey 0 is in the lower class
			t = printedValue(run(ramp(), "CEC full plugin", options), "Threshold");
			assertRampClasses(t, 255);
			closeImages();
		}
	}

	@Test
	public void greedyFindsTwoThresholdsBetweenTheLevels() {
		String output = run(levels(50, 130, 210), "CEC full plugin", "method=Greedy no_0=2");
		double t1 = printedValue(output, "Threshold1"), t2 = printedValue(output, "Threshold2");
		assertTrue(output, 50 < t1 && t1 < 130 && 130 < t2 && t2 < 210);
		assertOneThresholdPerBand(3);
		closeImages();

		// grey 0 is in the lowest class
		output = run(ramp(), "CEC full plugin", "method=Greedy no_0=2");
		assertRampClasses(printedValue(output, "Threshold1"), printedValue(output, "Threshold2"), 255);
	}

	@Test
	public void aboutCommandPrintsTheAboutText() {
		assertTrue(run(null, "About CEC plugin...", null).contains("This plugin filter binaries 8-bit images."));
	}

	@Test
	public void rgbImageIsRefused() {
		ImagePlus rgb = new ImagePlus("rgb", levels(50, 130, 210).getProcessor().convertToRGB());
		try {
			run(rgb, "CEC full plugin", "method=CEC no=2");
			fail("an RGB image was taken");
		} catch (RuntimeException canceled) {
			assertEquals(Macro.MACRO_CANCELED, canceled.getMessage());
		}
		assertTrue(printed.toString(), printed.toString().contains("requires an image of type:\n \n\t8-bit grayscale\n"));
		assertTrue(images("Threshold").isEmpty());
	}
}
