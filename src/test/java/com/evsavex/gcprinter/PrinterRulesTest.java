/*
 * Checks, mostly through GcPrinterUtils, the byte rules that both paths share, and checks the
 * printer that GcPrinterHelper picks from the service flags and the device model. The covered
 * rules are font bits, barcode symbologies, markup, bitmap scaling and the dark threshold, PDF
 * outcomes, speed and density, and malformed JSON. Each test prints to the device that setUp
 * installs, and tearDown stops the service.
 */
package com.evsavex.gcprinter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import lib.printer.common.ServiceFlags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import printservice.PrintServiceStub;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the jobs rest on, through GcPrinterUtils and GcPrinterHelper's choice of path. */
@RunWith(RobolectricTestRunner.class)
public class PrinterRulesTest {
	private PrintServiceStub device;
	private Context app;

	@Before
	public void setUp() {
		device = PrintServiceStub.install();
		app = RuntimeEnvironment.getApplication();
		GcPrinterHelper.getInstance();
		GcPrinterUtils.setLayoutMode(GcPrinterHelper.LAYOUT_TYPE_I);
	}

	@After
	public void tearDown() {
		GcPrinterUtils.stopService();
	}

	/**
	 * Saves a PDF with the given number of blank pages to a temporary file and returns its path.
	 * GcPrinterHelperTest also uses it.
	 */
	static String pdf(int pages) throws Exception {
		File file = File.createTempFile("bill", ".pdf");
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				doc.addPage(new PDPage());
			}
			doc.save(file);
		}
		return file.getPath();
	}

	/** The byte after each ESC/GS first in the printed bytes. */
	private List<Integer> printedAfter(int first, char second) {
		GcPrinterUtils.printText(app, false);
		shadowOf(Looper.getMainLooper()).idle();
		byte[] out = device.bytes();
		List<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i + 2 < out.length; i++) {
			if (out[i] == first && out[i + 1] == second) {
				found.add(out[i + 2] & 0xff);
			}
		}
		return found;
	}

	private static String pathOf(GcPrinterHelper helper) throws Exception {
		// The field is read by reflection. A null value means the helper uses the utils path, and
		// otherwise the printer's class name is returned.
		Field field = GcPrinterHelper.class.getDeclaredField("delegate");
		field.setAccessible(true);
		Object delegate = field.get(helper);
		return delegate == null ? "utils" : delegate.getClass().getSimpleName();
	}

	@Test
	public void servicesAndModelPickThePath() throws Exception {
		assertTrue(ServiceFlags.simpleServiceAvailable && ServiceFlags.systemServiceAvailable);
		try {
			// With both services available, the system printer is chosen. One model switches the
			// choice to the simple printer, and with no services at all the helper falls back to
			// the utils path.
			assertEquals("SystemPrinter", pathOf(new GcPrinterHelper()));
			ShadowBuild.setModel("GT81EZ");
			assertEquals("SimplePrinter", pathOf(new GcPrinterHelper()));
			ShadowBuild.setModel("T2");
			ServiceFlags.systemServiceAvailable = false;
			assertEquals("SimplePrinter", pathOf(new GcPrinterHelper()));
			ServiceFlags.simpleServiceAvailable = false;
			assertEquals("utils", pathOf(new GcPrinterHelper()));
			ServiceFlags.systemServiceAvailable = true;
			assertEquals("SystemPrinter", pathOf(new GcPrinterHelper()));
		} finally {
			// The flags are static, so they are restored even when an assertion fails, to keep
			// later tests from seeing them.
			ServiceFlags.simpleServiceAvailable = ServiceFlags.systemServiceAvailable = true;
		}
	}

	@Test
	public void eachFontHasItsBits() {
		for (int font = GcPrinterUtils.fontDefault; font <= GcPrinterUtils.fontDoubleWidthBold; font++) {
			GcPrinterUtils.drawText("a", font, null, 0, null, 0);
		}
		// Each font constant in order maps to its entry in PrinterEngine's FONTS table.
		assertEquals(Arrays.asList(0, 1, 0, 48, 16, 32, 9, 8, 56, 24, 40), printedAfter(0x1b, '!'));
	}

	@Test
	public void eachBarcodeTypeHasItsSymbology() {
		GcPrinterUtils.drawBarcode("", GcPrinterUtils.alignLeft, GcPrinterUtils.barcodeCode128); // sets the type only
		GcPrinterUtils.drawFormatText("<BC>1", null);
		// Type 9 writes no barcode, so nothing for it appears in the list, which starts with
		// Code128 (73) from the "<BC>" line.
		GcPrinterUtils.drawBarcode("1", GcPrinterUtils.alignLeft, 9);
		for (int type = GcPrinterUtils.barcodeUpca; type <= GcPrinterUtils.barcodeCode93; type++) {
			GcPrinterUtils.drawBarcode("1", GcPrinterUtils.alignLeft, type);
		}
		assertEquals(Arrays.asList(73, 65, 66, 68, 67, 73, 69, 71, 70, 72), printedAfter(0x1d, 'k'));
	}

	@Test
	public void markupKeepsBlankLinesInvertAndExtraTabs() {
		// The leading INVERT character inverts "A", and the empty line prints only a newline. The
		// limit of 3 keeps "Z\tW" as one right part with a raw tab byte (<09>), 3 × 12 = 36 dots
		// wide, so it starts at 348, which is "\\<01>".
		GcPrinterUtils.drawFormatText("\u02f8A\n\nX\tY\tZ\tW", null);
		GcPrinterUtils.printText(app, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("<1b>@<1b>!<00><1b>$<00><00><1d>B<01>A<1d>B<00><0a>\n<0a>\n<1b>!<00><1b>$<00><00>X"
				+ "<1b>!<00><1b>$<ba><00>Y<1b>!<00><1b>$\\<01>Z<09>W<0a>\n", device.readable());
	}

	@Test
	public void bitmapsScaleDownAndDarkenBelowHalfLuminance() {
		Bitmap bitmap = Bitmap.createBitmap(768, 2, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 768; x++) {
			bitmap.setPixel(x, 0, x < 384 ? Color.rgb(127, 127, 127) : Color.rgb(128, 128, 128));
		}
		// Expected length: ESC @ (2) + ESC a n (3) + the GS v 0 header (8) + one 48-byte row + ESC
		// a 0 (3) = 64, with no feed.
		GcPrinterUtils.printBitmap(app, bitmap, false);
		shadowOf(Looper.getMainLooper()).idle();
		byte[] out = device.bytes();
		assertEquals(2 + 3 + 8 + 48 + 3, out.length);
		assertArrayEquals(new byte[] {0x1d, 'v', '0', 0, 48, 0, 1, 0}, Arrays.copyOfRange(out, 5, 13));
		// Raster bytes 22 and 23 cover dots 176 to 191, which sample source columns below 384
		// (grey 127, so dark). Byte 24 samples columns from 384 onwards (grey 128, so light).
		assertArrayEquals(new byte[] {-1, -1, 0}, Arrays.copyOfRange(out, 13 + 22, 13 + 25));
	}

	@Test
	public void pdfOutcomeReachesTheListener() throws Exception {
		File text = File.createTempFile("bill", ".pdf");
		Files.writeString(text.toPath(), "not a pdf");
		List<String> heard = new ArrayList<String>();
		for (String path : new String[] {pdf(3), text.getPath(), text.getPath() + ".missing"}) {
			// A real 3-page PDF answers "0 3". A text file and a missing file each answer status 2
			// with 0 pages.
			GcPrinterUtils.setPdfListener(app, (pdfPath, status, pages) -> heard.add(status + " " + pages), path);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("0 3", "2 0", "2 0"), heard);
	}

	@Test
	public void speedAndDensityReachTheConnectedService() {
		GcPrinterUtils.setPrintSpeed(app, 3);
		GcPrinterUtils.setPrintDensity(app, 5);
		assertFalse(GcPrinterUtils.isDeviceOn());
		// Both settings are queued before the connection. The first looper task connects the
		// service, and after the queue drains the service is stopped again.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(GcPrinterUtils.isDeviceOn());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, device.speed);
		assertEquals(5, device.density);
		assertFalse(GcPrinterUtils.isDeviceOn());
	}

	@Test
	public void invalidJsonAnswersAnError() {
		GcPrinterUtils.printJson(app, "{total");
		shadowOf(Looper.getMainLooper()).idle();
		// A malformed JSON bill is answered with status 2.
		assertEquals(2, GcPrinterUtils.getPrintStatus());
	}
}
