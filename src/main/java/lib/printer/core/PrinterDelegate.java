/*
 * The printer operations that GcPrinterHelper drives, from drawing and sending to the service's
 * life and settings. PrinterEngine implements every one of them.
 */
package lib.printer.core;

import com.evsavex.gcprinter.ServiceCallback;

import lib.printer.common.PrintLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.List;

/**
 * The calls that GcPrinterHelper makes on a printer when the device has a print service for it.
 */
public interface PrinterDelegate {
	void drawText(String str1, int font1, String str2, int font2, String str3, int font3);

	void drawText(String str1, int font1, String str2, int font2, String str3, int font3, boolean isInvert);

	/**
	 * In PrinterEngine, a line with a barcode draws only that barcode, centred.
	 */
	void drawLines(List<PrintLine> lines);

	void drawBarcode(String text, int align, int type, int height);

	void drawBitmap(Bitmap bitmap, int align, boolean isAutoFeed);

	/**
	 * In PrinterEngine, jobs sent before this call are dropped with STATUS_NO_SERVICE.
	 */
	void bindService(Context context, ServiceCallback callback);

	void printText(boolean isAutoFeed);

	void printBitmap(Bitmap bitmap, int align, boolean isAutoFeed);

	void printJson(String json);

	boolean isDeviceSupport();

	void setPaperWidth(int width);

	void setLayoutMode(int type);

	void setMsgHandler(Handler msgHandler);

	int getPrintStatus();

	void stopService(boolean force);
}
