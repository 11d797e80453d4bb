/*
 * Prints a short receipt and then a two-row logo through a GcPrinterHelper to the print service
 * that PrintServiceStub.install puts on the device, and shows both the bytes that reached the
 * paper and the statuses that came back. The draw calls build up the receipt, and printText sends
 * it as one job. printBitmap then sends the logo as a second job. Nothing is bound, sent or
 * answered until the main looper is idled.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import com.evsavex.gcprinter.GcPrinterHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printservice.PrintServiceStub;

import java.util.ArrayList;
import java.util.List;

/**
 * An app that prints a small receipt through GcPrinterHelper, on a device whose print service is the
 * stand-in in stubs/. It asserts nothing: it shows the paper and the statuses. See the README to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {
	@Test
	public void printReceipt() {
		PrintServiceStub device = PrintServiceStub.install(); // the device's part

		Context app = RuntimeEnvironment.getApplication();
		List<Integer> statuses = new ArrayList<Integer>();
		GcPrinterHelper printer = GcPrinterHelper.getInstance();
		// The handler keeps the what of each message it is given, in order of arrival; in the
		// printers shown here, that value is a STATUS_* code.
		printer.setMsgHandler(new Handler(Looper.getMainLooper(), msg -> statuses.add(msg.what)));
		printer.setPaperSize(GcPrinterHelper.paperSize_58mm);

		printer.drawCustom("CORNER SHOP", GcPrinterHelper.fontDoubleWidthBold, GcPrinterHelper.alignCenter);
		printer.drawText("Tea", GcPrinterHelper.fontDefault, "2 x 1.50", GcPrinterHelper.fontSmall, "3.00", GcPrinterHelper.fontDefault);
		printer.drawText("Cake", GcPrinterHelper.fontDefault, "1 x 2.25", GcPrinterHelper.fontSmall, "2.25", GcPrinterHelper.fontDefault);
		printer.drawOneLine();
		printer.drawLeftRight("TOTAL", GcPrinterHelper.fontBigBold, "5.25", GcPrinterHelper.fontBigBold);
		// With isInvert true, the empty first part is skipped, so the invert mark goes on "Thank
		// you", the first part that has text, and that part prints white on black.
		printer.drawText("", 0, "Thank you", GcPrinterHelper.fontDefault, "", 0, true);
		// Under layout "1,7", the first tab part of each line gets font 1 and the second gets font
		// 7. The "<BC>" line gets no font mark and prints as a barcode of the current barcode
		// type.
		printer.drawFormatText("Paid\tcash\nChange\t0.75\n<BC>0012345", "1,7");
		printer.drawBarcode("4006381333931", GcPrinterHelper.alignCenter, GcPrinterHelper.barcodeEan13);
		printer.printText(app);

		// Row 0 has eight black dots and then eight white ones, and row 1 alternates. The raster
		// should come out as 0xFF 0x00 for row 0 and 0xAA 0xAA for row 1, two bytes a row.
		Bitmap logo = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 16; x++) {
			logo.setPixel(x, 0, x < 8 ? Color.BLACK : Color.WHITE);
			logo.setPixel(x, 1, x % 2 == 0 ? Color.BLACK : Color.WHITE);
		}
		printer.printBitmap(app, logo, GcPrinterHelper.alignCenter, true);

		// Idling runs the pending binding, the sends and the service's replies on the main looper,
		// so the paper and the statuses are complete before they are printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== paper (readable: printable bytes as they are, others as <xx>)");
		System.out.println(device.readable());
		System.out.println("== statuses the handler got: " + statuses + ", getPrintStatus: " + printer.getPrintStatus());
	}
}
