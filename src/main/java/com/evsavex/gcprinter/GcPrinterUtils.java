/*
 * Static facade over one shared GCAndroidPrint, built with true, that queues drawn text and
 * barcodes and then prints them. Draw and setter calls go straight to that printer. Print, speed,
 * density and PDF calls first start the print service with a shared callback and then send their
 * command, with both steps inside one static lock. The callback records whether the service is
 * connected. When a send finishes while connected and no wait is needed, it stops the service
 * without forcing.
 */
package com.evsavex.gcprinter;

import lib.printer.common.PdfListener;
import lib.printer.core.PrinterEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

public class GcPrinterUtils {
	public static final int fontDefault = 0;
	public static final int fontSmall = 1;
	public static final int fontMedium = 2;
	public static final int fontBig = 3;
	public static final int fontDoubleHeight = 4;
	public static final int fontDoubleWidth = 5;
	public static final int fontSmallBold = 6;
	public static final int fontMediumBold = 7;
	public static final int fontBigBold = 8;
	public static final int fontDoubleHeightBold = 9;
	public static final int fontDoubleWidthBold = 10;
	
	public static final int alignLeft = 1;
	public static final int alignCenter = 2;
	public static final int alignRight = 3;

	public static final int barcodeUpca = 0;
	public static final int barcodeUpce = 1;
	public static final int barcodeEan8 = 2;
	public static final int barcodeEan13 = 3;
	public static final int barcodeCode128 = 4;
	public static final int barcodeCode39 = 5;
	public static final int barcodeCodeBar = 6;
	public static final int barcodeItf = 7;
	public static final int barcodeCode93 = 8;
	public static final int barcodeQrCode = 128;
	
	/**
	 * Static, so the start-then-command pairs and the callback's stop are serialized across all
	 * threads; the callback's stop waits until a pair in progress has finished.
	 */
	private final static Object lock = new Object();

	/**
	 * Every static method routes through this single printer, so drawn content builds up across
	 * calls until a print call sends it.
	 */
	private final static GcPrinterUtils instance = new GcPrinterUtils(true);
	private final GCAndroidPrint printer;
	/**
	 * Written only by the callback; onSendFinish reads it to decide whether an automatic stop
	 * applies.
	 */
	private boolean serviceConnected = false;// 打印服务连接状态
	
	public GcPrinterUtils(boolean isSimplePrint) {
		printer = new GCAndroidPrint(isSimplePrint);
	}
	
	private final ServiceCallback serviceCallback = new ServiceCallback() {
		@Override
		public void onServiceConnected() {
			serviceConnected = true;
		}
		
		@Override
		public void onServiceDisconnected() {
			serviceConnected = false;
		}

		@Override
		public void onSendFinish(boolean isNeedWait) {
			// Both conditions are required: a disconnected service or a sender that asks to wait
			// keeps the service bound. Passing false here differs from stopService, which passes
			// true.
			if(serviceConnected && !isNeedWait) {
				synchronized (lock) {
					printer.GcStopService(false);
				}
			}
		}
	
		// Status is not forwarded from here; callers read it with getPrintStatus.
		@Override
		public void onPrintStatus(int status) {
		}
		
	};
		
	/**
	 * Only the first non-empty part gets the PrinterEngine.INVERT prefix, because isInvert is
	 * cleared once a part is marked. Example: str1 null, str2 "Total", str3 "5" gives
	 * INVERT+"Total" and leaves "5" plain. If all three parts are empty, nothing is marked.
	 */
	public static void drawText(String str1, int font1, String str2,
			int font2, String str3, int font3, boolean isInvert) {
		// only the first non-empty part gets the invert marker
		if(isInvert) {
			if(!TextUtils.isEmpty(str1)) {
				str1 = PrinterEngine.INVERT + str1;
				isInvert = false;
			}
		}

		if(isInvert) {
			if(!TextUtils.isEmpty(str2)) {
				str2 = PrinterEngine.INVERT + str2;
				isInvert = false;
			}
		}

		if(isInvert) {
			if(!TextUtils.isEmpty(str3)) {
				str3 = PrinterEngine.INVERT + str3;
			}
		}

		drawText(str1, font1, str2, font2, str3, font3);
	}
	
	public static void drawLeftRight(String str1, int font1, String str3, int font3) {
		drawText(str1, font1, null, fontDefault, str3, font3);
	}
	
	/**
	 * alignLeft and any unrecognized value fall to default, so the text goes in the first slot.
	 * Center uses the middle slot and right uses the last.
	 */
	public static void drawCustom(String str, int font, int align) {
		switch(align) {
		default:
			drawText(str, font, null, fontDefault, null, fontDefault);
			break;
		case alignCenter:
			drawText(null, fontDefault, str, font, null, fontDefault);
			break;
		case alignRight:
			drawText(null, fontDefault, null, fontDefault, str, font);
			break;
		}
	}
	
	public static void drawNewLine() {
		// All three fonts are fontSmall. The empty parts are null.
		drawText(" ", fontSmall, null, fontSmall, null, fontSmall);
	}
	
	public static void drawOneLine(int fontSize) {
		drawText("______________________________", fontSize, null, fontDefault, null, fontDefault);
	}
	
	public static void drawOneLine() {
		drawText("______________________________", fontSmall, null, fontDefault, null, fontDefault);
	}
	
	public static void drawText(String str1, int font1, String str2,
			int font2, String str3, int font3) {		
		instance.printer.GcDrawText(str1, font1, str2, font2, str3, font3);
	}

	public static int drawFormatText(String text, String layout_cfg) {
		return instance.printer.GcDrawFormatText(text, layout_cfg);
	}

	/**
	 * The type is stored before the emptiness check, so it stays in force for later barcodes even
	 * when this call draws nothing for a null or empty string.
	 */
	public static void drawBarcode(String barcode, int align, int b_type) {
		instance.printer.GcSetBarcodeType(b_type);
		if(barcode != null && barcode.length() > 0) {
			instance.printer.GcDrawBarcode(barcode.toCharArray(), align);
		}
	}

	/**
	 * Type and height are both stored before the check. A null or empty barcode still changes
	 * these settings.
	 */
	public static void drawBarcode(String barcode, int align, int b_type, int b_height) {
		instance.printer.GcSetBarcodeType(b_type);
		instance.printer.GcSetBarcodeHeight(b_height);
		if(barcode != null && barcode.length() > 0) {
			instance.printer.GcDrawBarcode(barcode.toCharArray(), align);
		}
	}
	
	public static void printText(final Context context) {
		printText(context, true);
	}
	
	/**
	 * The service is started before the print command so the command has a bound service. Holding
	 * the lock keeps a callback stop from running between the two steps.
	 */
	public static void printText(final Context context, boolean isAutoFeed) {
		synchronized (lock) {
			instance.printer.GcStartService(context, instance.serviceCallback);
			instance.printer.GcPrintText(isAutoFeed);
		}
	}

	public static boolean isDeviceSupport() {
		return instance.printer.isDeviceSupportPrint();
	}
	
	public static void printBitmap(final Context context, final Bitmap bitmap, int align, boolean isAutoFeed) {
		synchronized (lock) {
			instance.printer.GcStartService(context, instance.serviceCallback);
			instance.printer.GcPrintBitmap(bitmap, align, isAutoFeed);
		}
	}

	/**
	 * Same as the four-argument overload, but passes 0 for align.
	 */
	public static void printBitmap(final Context context, final Bitmap bitmap, boolean isAutoFeed) {
		synchronized (lock) {
			instance.printer.GcStartService(context, instance.serviceCallback);
			instance.printer.GcPrintBitmap(bitmap, 0, isAutoFeed);
		}
	}
	
	public static void printJson(final Context context, final String json) {
		synchronized (lock) {
			instance.printer.GcStartService(context, instance.serviceCallback);
			instance.printer.GcPrintJson(json);
		}
	}

	public static void setLayoutMode(int type) {
		instance.printer.GcSetLayoutMode(type);
	}

	public static void setPrintSpeed(final Context context, int grade) {
		synchronized (lock) {
			instance.printer.GcStartService(context, instance.serviceCallback);
			instance.printer.GcSetSpeed(grade);
		}
	}

	public static void setPrintDensity(final Context context, int grade) {
		synchronized (lock) {
			instance.printer.GcStartService(context, instance.serviceCallback);
			instance.printer.GcSetDensity(grade);
		}
	}

	public static void setBarcodeType(int type) {
		instance.printer.GcSetBarcodeType(type);
	}
	
	public static void setBarcodeHeight(int height) {
		instance.printer.GcSetBarcodeHeight(height);
	}
	
	public static void setMsgHandler(Handler msgHandler) {
		instance.printer.GcSetMsgHandler(msgHandler);
	}	
	
	public static void setPdfListener(Context context, PdfListener pdfListener, String pdfPath) {
		synchronized (lock) {
			instance.printer.GcStartService(context, instance.serviceCallback);
			instance.printer.GcSetPdfListener(pdfListener, pdfPath);
		}
	}
	

	public static int getPrintStatus() {
		return instance.printer.GcGetPrnStatus();
	}
	
	public static boolean isDeviceOn(){
		return instance.printer.isDeviceConnected();
	}
	
	/**
	 * Passes true, unlike the callback's non-forced stop, and takes the same lock so it cannot
	 * interleave with a start-then-command pair.
	 */
	public static void stopService() {
		synchronized (lock) {
			instance.printer.GcStopService(true);
		}
	}
}
