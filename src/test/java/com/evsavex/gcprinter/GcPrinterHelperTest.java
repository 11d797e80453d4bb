/*
 * Runs each test twice. On the delegate path the helper prints through a printer object, and on
 * the utils path the helper is built while both service flags read false. The tests compare the
 * exact bytes that reach the device, shown by readable() with printable bytes as they are and
 * others as <xx>. They also compare the statuses collected by the handler. printed() returns
 * everything printed so far in the test, so later assertions include earlier jobs.
 */
package com.evsavex.gcprinter;

import static com.evsavex.gcprinter.GcPrinterHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import lib.printer.common.ServiceFlags;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import printservice.PrintServiceStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One test a job, through GcPrinterHelper on both paths: a delegate, and GcPrinterUtils. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GcPrinterHelperTest {
	/**
	 * Each name picks one of the two paths for the constructor.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> paths() {
		return Arrays.asList(new Object[][] {{"delegate"}, {"utils"}});
	}

	private final boolean delegate;
	private final List<Integer> statuses = new ArrayList<Integer>();
	private PrintServiceStub device;
	private Application app;
	private GcPrinterHelper printer;

	public GcPrinterHelperTest(String path) {
		delegate = path.equals("delegate");
	}

	@Before
	public void setUp() {
		device = PrintServiceStub.install();
		app = RuntimeEnvironment.getApplication();
		printer = GcPrinterHelper.getInstance(); // made with both services installed: a SystemPrinter
		if (!delegate) {
			// The flags are false only while this helper is built, then set back so that the
			// service can still be found and bound.
			ServiceFlags.simpleServiceAvailable = ServiceFlags.systemServiceAvailable = false;
			printer = new GcPrinterHelper();
			ServiceFlags.simpleServiceAvailable = ServiceFlags.systemServiceAvailable = true;
		}
		// Each setting that the expected bytes depend on is set again for every run.
		printer.setPaperSize(paperSize_58mm);
		printer.setLayoutMode(LAYOUT_TYPE_I);
		printer.setBarcodeHeight(0);
		printer.setMsgHandler(new Handler(Looper.getMainLooper(), msg -> statuses.add(msg.what)));
	}

	@After
	public void tearDown() {
		printer.stopService();
	}

	/**
	 * Idling runs the bind, the sends and the replies before the device's output is read.
	 */
	private String printed() {
		shadowOf(Looper.getMainLooper()).idle();
		return device.readable();
	}

	@Test
	public void textLinesPrintWithAndWithoutFeed() {
		// "2x" in the small font is 18 dots wide, so it starts at (384 − 18) / 2 = 183, which is
		// <b7>. "3.00" at ESC ! value 48 is 96 dots wide, so it starts at 288, which is " <01>".
		printer.drawText("Tea", fontDefault, "2x", fontSmall, "3.00", fontBig);
		printer.printText(app, false);
		printer.drawText("A", fontDoubleWidth, null, 0, null, 0);
		// The second job has the default feed, which is why the output ends in ESC d 3.
		printer.printText(app);
		assertEquals("<1b>@<1b>!<00><1b>$<00><00>Tea<1b>!<01><1b>$<b7><00>2x<1b>!0<1b>$ <01>3.00<0a>\n"
				+ "<1b>@<1b>! <1b>$<00><00>A<0a>\n<1b>d<03>", printed());
	}

	@Test
	public void invertMarksOnlyTheFirstNonEmptyPart() {
		// The empty first part is skipped, so "Total" is the part that gets inverted. At 5 × 12 =
		// 60 dots it centres at (384 − 60) / 2 = 162, which is <a2>.
		printer.drawText("", 0, "Total", 0, "9", 0, true);
		printer.printText(app, false);
		assertEquals("<1b>@<1b>!<00><1b>$<a2><00><1d>B<01>Total<1d>B<00><1b>!<00><1b>$t<01>9<0a>\n", printed());
	}

	@Test
	public void lineHelpersFillTheirSlots() {
		// "R" in the right slot starts at 384 − 12 = 372, which is "t<01>", and a centred "C"
		// starts at 186, which is <ba>. The expected bytes show drawNewLine as a small-font space
		// and drawOneLine as 30 small-font underscores.
		printer.drawLeftRight("L", fontDefault, "R", fontDefault);
		printer.drawCustom("C", fontDefault, alignCenter);
		printer.drawCustom("R", fontDefault, alignRight);
		printer.drawNewLine();
		printer.drawOneLine();
		printer.printText(app, false);
		assertEquals("<1b>@<1b>!<00><1b>$<00><00>L<1b>!<00><1b>$t<01>R<0a>\n<1b>!<00><1b>$<ba><00>C<0a>\n"
				+ "<1b>!<00><1b>$t<01>R<0a>\n<1b>!<01><1b>$<00><00> <0a>\n"
				+ "<1b>!<01><1b>$<00><00>______________________________<0a>\n", printed());
	}

	@Test
	public void formattedTextUsesTheLayoutFonts() {
		assertEquals(0, printer.drawFormatText(""));
		// The count 9 is the length of the input text. In the second line, "D" in font 1 is 9 dots
		// wide and centres at 187 (<bb>), and "E" has no layout entry, so it falls back to the
		// default font and sits flush right at 372.
		assertEquals(9, printer.drawFormatText("A\tB\nC\tD\tE", "3,1"));
		printer.drawFormatText("F");
		printer.printText(app, false);
		assertEquals("<1b>@<1b>!0<1b>$<00><00>A<1b>!<01><1b>$w<01>B<0a>\n"
				+ "<1b>!0<1b>$<00><00>C<1b>!<01><1b>$<bb><00>D<1b>!<00><1b>$t<01>E<0a>\n"
				+ "<1b>!<00><1b>$<00><00>F<0a>\n", printed());
	}

	@Test
	public void barcodesTakeTheirTypeAndHeight() {
		// The height 80 prints as 'P' and carries over to the EAN-8 call that follows, whose
		// expected bytes repeat GS h P. After the height is set to 0, the QR code from the "<BC>"
		// line has no GS h and is centred.
		printer.drawBarcode("123", alignRight, barcodeCode128, 80);
		printer.drawBarcode("96385074", alignLeft, barcodeEan8);
		printer.setBarcodeType(barcodeQrCode);
		printer.setBarcodeHeight(0);
		printer.drawFormatText("<BC>hi");
		printer.printText(app, false);
		assertEquals("<1b>@<1b>a<02><1d>hP<1d>kI<05>{B123<0a>\n<1b>a<00><1b>a<00><1d>hP<1d>kD<08>96385074<0a>\n"
				+ "<1b>a<00><1b>a<01><1d>(k<05><00>1P0hi<1d>(k<03><00>1Q0<0a>\n<1b>a<00>", printed());
	}

	@Test
	public void bitmapsPrintNowOrWithTheText() {
		// Alternating dots give one raster byte, 0xAA, in a 1 × 1 byte raster.
		Bitmap bitmap = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 8; x++) {
			bitmap.setPixel(x, 0, x % 2 == 0 ? Color.BLACK : Color.WHITE);
		}
		String raster = "<1d>v0<00><01><00><01><00><aa><1b>a<00>";
		printer.printBitmap(app, bitmap, alignRight, false);
		assertEquals("<1b>@<1b>a<02>" + raster, printed());
		printer.drawBitmap(app, bitmap, alignLeft, false);
		// drawBitmap prints nothing on the delegate path until the next printText. On the utils
		// path it prints at once as a second job aligned left.
		assertEquals("<1b>@<1b>a<02>" + raster + (delegate ? "" : "<1b>@<1b>a<00>" + raster), printed());
	}

	@Test
	public void paperSizeSetsTheDelegateWidth() {
		// On the delegate path, a right-aligned "R" starts at 564 (bytes "4<02>"), which is 576 −
		// 12 dots. On the utils path it stays at 372.
		printer.setPaperSize(paperSize_80mm);
		printer.drawCustom("R", fontDefault, alignRight);
		printer.printText(app, false);
		assertEquals("<1b>@<1b>!<00><1b>$" + (delegate ? "4<02>" : "t<01>") + "R<0a>\n", printed());
	}

	@Test
	public void layoutTypeTwoUsesThreeColumns() {
		// Three equal columns of 384 / 3 start at 0, 128 (<80>) and 256 (<00><01>).
		printer.setLayoutMode(LAYOUT_TYPE_II);
		printer.drawText("A", 0, "B", 0, "C", 0);
		printer.printText(app, false);
		assertEquals("<1b>@<1b>!<00><1b>$<00><00>A<1b>!<00><1b>$<80><00>B<1b>!<00><1b>$<00><01>C<0a>\n", printed());
	}

	@Test
	public void jsonBillReachesTheService() {
		printer.printJson(app, "{\"total\":5}");
		printed();
		assertEquals(Arrays.asList("{\"total\":5}"), device.bills);
		assertEquals(Arrays.asList(0), statuses);
	}

	@Test
	public void pdfPrintsOnTheUtilsPathOnly() throws Exception {
		// Only the utils path hears the outcome: status 0 and 2 pages.
		String path = PrinterRulesTest.pdf(2);
		List<String> heard = new ArrayList<String>();
		printer.setPdfListener(app, (pdfPath, status, pages) -> heard.add(pdfPath + " " + status + " " + pages), path);
		printed();
		assertEquals(delegate ? Arrays.asList() : Arrays.asList(path + " 0 2"), heard);
	}

	@Test
	public void eachStatusReachesTheHandlerOnce() {
		printer.printText(app);
		printed();
		// The second job is answered with status 1, so the handler holds 0 and then 1, each of
		// them once.
		device.setPaperOut(true);
		printer.printText(app);
		printed();
		assertEquals(Arrays.asList(0, 1), statuses);
		assertEquals(1, printer.getPrintStatus());
	}

	@Test
	public void serviceStopsAfterTheSendOrWhenAsked() {
		printer.printText(app);
		// The service is bound while the job waits and unbound once the idle has drained the
		// queue.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		printed();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		printer.printText(app, false);
		printer.stopService();
		// The job sent just before stopService never prints: the paper holds only the first job,
		// ESC @ followed by the feed.
		assertEquals("<1b>@<1b>d<03>", printed());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		if (delegate) { // a helper of its own stops its own service
			new GcPrinterHelper().printText(app);
			printed();
			assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		}
	}

	@Test
	public void withoutTheServiceNothingIsSent() {
		assertTrue(printer.isDeviceSupport());
		// Once the service is removed, the printText job is dropped, nothing is printed, and the
		// handler gets STATUS_NO_SERVICE.
		shadowOf(app.getPackageManager()).removeService(PrintServiceStub.COMPONENT);
		assertFalse(printer.isDeviceSupport());
		printer.printText(app);
		assertEquals("", printed());
		assertEquals(Arrays.asList(3), statuses);
		assertEquals(3, printer.getPrintStatus());
	}
}
