/*
 * Puts the Gc* calls onto PrinterEngine and adds format text, barcode defaults, PDF printing,
 * speed and density. GcFormatText turns tab-and-newline text into font-marked text, and
 * GcDrawFormatText parses that text, lays it out and draws it. The barcodeType and barcodeHeight
 * fields feed both the "<BC>" lines and GcDrawBarcode. A PDF job sends its path and keeps the
 * listener, and answered, which runs for each reply, passes the status on to the msg handler and
 * the PDF outcome on to that listener.
 */
package com.evsavex.gcprinter;

import lib.printer.common.PdfListener;
import lib.printer.common.ServiceFlags;
import lib.printer.common.TextFormatter;
import lib.printer.core.PrinterEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

/**
 * The printer behind GcPrinterUtils: the shared engine under the Gc* names, on the simple (true) or
 * system (false) print service, with PDF, speed and density besides. The service's answers go to
 * the msg handler too.
 */
public class GCAndroidPrint extends PrinterEngine {
	/**
	 * Code93 is used until GcSetBarcodeType is called. A height of 0 makes drawBarcode write no GS
	 * h command.
	 */
	private int barcodeType = GcPrinterHelper.barcodeCode93;
	private int barcodeHeight = 0;
	private PdfListener pdfListener;

	public GCAndroidPrint(boolean isSimplePrint) {
		super(isSimplePrint ? ServiceFlags.SIMPLE_ACTION : ServiceFlags.SYSTEM_ACTION);
	}

	/** Marks each part of each line with its font, from layout_cfg, a comma list (missing: fontDefault). */
	public static String GcFormatText(String text, String layout_cfg) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		// A null layout leaves cfg empty, so every part gets fontDefault. A part past the end of
		// cfg also gets fontDefault, and an entry that is not a number makes Integer.parseInt
		// throw.
		String[] cfg = layout_cfg == null ? new String[0] : layout_cfg.split(",");
		String[] lines = text.split("\n");
		for (int l = 0; l < lines.length; l++) {
			// Barcode lines are left unmarked so that parse still finds "<BC>" at their start.
			if (!lines[l].startsWith(TextFormatter.BARCODE)) {
				// The limit of 3 keeps any further tabs inside the third part. For "A\tB" with
				// layout "3,1", the result is (FONT_MARK+3)A, a tab, then (FONT_MARK+1)B.
				String[] parts = lines[l].split("\t", 3);
				for (int i = 0; i < parts.length; i++) {
					int font = i < cfg.length ? Integer.parseInt(cfg[i].trim()) : GcPrinterHelper.fontDefault;
					// parse reads the mark back only for fonts 0 to 0xff.
					parts[i] = (char) (TextFormatter.FONT_MARK + font) + parts[i];
				}
				lines[l] = String.join("\t", parts);
			}
		}
		return String.join("\n", lines);
	}

	public int GcDrawFormatText(String text, String layout_cfg) {
		if (TextUtils.isEmpty(text)) {
			return 0;
		}
		// Every text part already carries a mark, so the default font of 0 passed to parse does
		// not apply to it. layout puts two-part lines at left and right with no centre.
		drawLines(TextFormatter.layout(null, TextFormatter.parse(GcFormatText(text, layout_cfg), 0, barcodeType, barcodeHeight)));
		// The count is the length of the input text, not of the lines. "A\tB\nC\tD\tE" returns 9.
		return text.length();
	}

	public void GcDrawText(String str1, int font1, String str2, int font2, String str3, int font3) {
		drawText(str1, font1, str2, font2, str3, font3);
	}

	public void GcSetBarcodeType(int type) {
		barcodeType = type;
	}

	public void GcSetBarcodeHeight(int height) {
		barcodeHeight = height;
	}

	public void GcDrawBarcode(char[] data, int align) {
		drawBarcode(new String(data), align, barcodeType, barcodeHeight);
	}

	public void GcStartService(Context context, ServiceCallback callback) {
		bindService(context, callback);
	}

	public void GcPrintText(boolean isAutoFeed) {
		printText(isAutoFeed);
	}

	public void GcPrintBitmap(Bitmap bitmap, int align, boolean isAutoFeed) {
		printBitmap(bitmap, align, isAutoFeed);
	}

	public void GcPrintJson(String json) {
		printJson(json);
	}

	public void GcSetPdfListener(PdfListener pdfListener, String pdfPath) {
		this.pdfListener = pdfListener;
		// The listener is stored before the send so that answered can reach it. If no service is
		// bound, send posts STATUS_NO_SERVICE and drops the job, and the listener is never called.
		send(JOB_PDF, pdfPath);
	}

	public void GcSetSpeed(int grade) {
		// The grade travels in arg1 with no bundle.
		send(JOB_SPEED, grade, null);
	}

	public void GcSetDensity(int grade) {
		send(JOB_DENSITY, grade, null);
	}

	public void GcSetLayoutMode(int type) {
		setLayoutMode(type);
	}

	public void GcSetMsgHandler(Handler msgHandler) {
		setMsgHandler(msgHandler);
	}

	public int GcGetPrnStatus() {
		return getPrintStatus();
	}

	public boolean isDeviceSupportPrint() {
		return isDeviceSupport();
	}

	public boolean isDeviceConnected() {
		// service is set only once onServiceConnected has run, so a service that is bound but not
		// yet connected counts as off.
		return service != null;
	}

	public void GcStopService(boolean force) {
		stopService(force);
	}

	@Override
	protected void answered(Message job, Message reply) {
		// super stores the status and tells the callback. post stores the same value again and
		// hands it to the msg handler, so each answer reaches both of them once.
		super.answered(job, reply);
		post(reply.what);
		if (job.what == JOB_PDF && pdfListener != null) {
			// The path comes from the job's own bundle, so it matches the job being answered, and
			// arg1 carries the page count.
			pdfListener.onPdfPrinted(job.getData().getString(KEY_DATA), reply.what, reply.arg1);
		}
	}
}
