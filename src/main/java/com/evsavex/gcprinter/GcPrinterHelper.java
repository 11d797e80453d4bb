package com.evsavex.gcprinter;

import lib.printer.core.PrinterDelegate;
import lib.printer.common.ServiceFlags;
import lib.printer.common.PdfListener;
import lib.printer.common.PrintLine;
import lib.printer.common.TextFormatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Print facade that sends every call either to a PrinterDelegate picked at construction or, when
 * none was picked, to the static GcPrinterUtils path. Each public method checks delegate for null,
 * so the backend never changes after construction.
 */
public class GcPrinterHelper {
	public static final  int LAYOUT_TYPE_I = 0;
	public static final  int LAYOUT_TYPE_II = 1;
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

	/* 纸张宽度参数 */
	public static final int paperSize_58mm = 0;
	public static final int paperSize_80mm = 1;
	
	/**
	 * Created eagerly when the class loads, so the device checks in the constructor run once, on
	 * first use of the class.
	 */
	private final static GcPrinterHelper instance = new GcPrinterHelper();
	private PrinterDelegate delegate = null;
	private Handler msgHandler;

	/**
	 * Does nothing until setMsgHandler has stored a handler, and it only stores one when a
	 * delegate exists.
	 */
	private void postStatus(int status) {
		if (msgHandler != null) {
			Message msg = msgHandler.obtainMessage();
			msg.what = status;
			msgHandler.sendMessage(msg);
		}
	}
	private boolean serviceConnected = false;// 打印服务连接状态
	private final Object lock = new Object();

	private boolean isVendorDevice() {
		// check the manufacturer name, ignoring case
		boolean isVendor = false;
		String manufacturer = Build.MANUFACTURER;
		if(manufacturer != null) {
			// The length check keeps arr[0..6] in bounds and makes the match exact rather than a
			// prefix match.
			if(manufacturer.length() == 7) {	
				char[] arr = manufacturer.toCharArray();
				if ((arr[0] == 'G' || arr[0] == 'g') && (arr[1] == 'O' || arr[1] == 'o') 
						&& (arr[2] == 'O' || arr[2] == 'o') 
						&& (arr[3] == 'D' || arr[3] == 'd') 
						&& (arr[4] == 'C' || arr[4] == 'c') 
						&& (arr[5] == 'O' || arr[5] == 'o') 
						&& (arr[6] == 'M' || arr[6] == 'm')) {
					isVendor = true;
				}
			}
		}
		
		// these models report the same manufacturer but are handled like other devices
		if(isVendor) {
			String model = Build.MODEL;
			// These are substring tests, so any model name containing one of these fragments is
			// excluded, not only exact names.
			if(model.toLowerCase().contains("gt81ez") || model.toLowerCase().contains("h10")
					 || model.toLowerCase().contains("h5") || model.toLowerCase().contains("gt90ez")) {
				isVendor = false;
			}
		}
		return isVendor;	
	}
	
	/**
	 * Model gt81ez always counts as simple. Any other model counts as simple only when the system
	 * service is unavailable.
	 */
	private boolean isSimplePrintDevice() {
		String model = Build.MODEL;
		if(model.toLowerCase().contains("gt81ez")) {
			return  true;
		}else if(ServiceFlags.systemServiceAvailable) {
			return false;
		}
		return true;
	}
	
	/**
	 * Vendor devices keep delegate null, so all calls go through GcPrinterUtils. The call below
	 * ignores its result, but it loads GcPrinterUtils and builds its shared printer up front.
	 */
	public GcPrinterHelper() {
		if(isVendorDevice()) {
			GcPrinterUtils.isDeviceSupport();
		} else {
			// If neither service flag is set, delegate also stays null and the fallback path is
			// used.
			if(ServiceFlags.simpleServiceAvailable && isSimplePrintDevice()) {
				delegate = new lib.printer.simple.SimplePrinter();
			} else if(ServiceFlags.systemServiceAvailable) {
				delegate = new lib.printer.system.SystemPrinter();
				// Must follow the assignment above, because setPaperSize does nothing while
				// delegate is null. This gives the system printer a width of 576 dots.
				setPaperSize(paperSize_80mm);
			}
		}
	}
	
	/**
	 * Connection state is tracked here. When a send finishes and no wait is needed, the service is
	 * stopped without waiting.
	 */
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
			if(serviceConnected && !isNeedWait) {
				// Takes the same lock as bind-then-print, so a stop cannot land between a bind and
				// its print call.
				synchronized (lock) {
					if(delegate != null) {
						delegate.stopService(false);
					}
				}
			}
		}
	
		@Override
		public void onPrintStatus(int status) {
			postStatus(status);
		}
		
	};
	
	public static GcPrinterHelper getInstance() {
		return instance;
	}
	
	/**
	 * draw text with three parts
	 * 
	 * @param str1	printed first string
	 * @param font1 config
	 * @param str2  printed second string
	 * @param font2 config
	 * @param str3  printed third string
	 * @param font3 config
	 */
	public void drawText(String str1, int font1, String str2, int font2, String str3, int font3) {
		if(delegate != null) {
				delegate.drawText(str1, font1, str2, font2, str3, font3);
		} else {
			GcPrinterUtils.drawText(str1, font1, str2, font2, str3, font3);
		}
	}
	
	/**
	 * draw text with three parts
	 * 
	 * @param str1	printed first string
	 * @param font1 config
	 * @param str2  printed second string
	 * @param font2 config
	 * @param str3  printed third string
	 * @param font3 config
	 * @param isInvert true:invert font, false:normal font
	 */
	public void drawText(String str1, int font1, String str2, int font2, String str3, int font3, boolean isInvert) {
		if(delegate != null) {
			delegate.drawText(str1, font1, str2, font2, str3, font3, isInvert);
		} else {
			GcPrinterUtils.drawText(str1, font1, str2, font2, str3, font3, isInvert);
		}
	}
	
	/**
	 * draw left-l string and right-r string
	 * 
	 * @param str1
	 * @param font1
	 * @param str3
	 * @param font3
	 */
	public void drawLeftRight(String str1, int font1, String str3, int font3) {
		// The middle part is left null with fontDefault, so only the left and right parts print.
		drawText(str1, font1, null, fontDefault, str3, font3);
	}
	
	/**
	 * draw format text
	 *
	 * @param text printed content
	 * @param layout_cfg config print layout
	 * @return print content length
	 *
	 */
	public int drawFormatText(String text, String layout_cfg) {
		if(delegate != null) {
			// On the delegate path, null or empty text prints nothing and returns 0. The fallback
			// passes it through unchanged.
			if(TextUtils.isEmpty(text)) {
				return 0;
			}
			
			delegate.drawLines(toPrintLines(text, layout_cfg));
			// Returns the character count of the input, not a count of printed lines.
			return text.length();
		} else {
			return GcPrinterUtils.drawFormatText(text, layout_cfg);
		}
	}
	
	/**
	 * draw format text
	 *
	 * @param text printed content
	 * @return print content length
	 *
	 */
	public int drawFormatText(String text) {
		return drawFormatText(text, null);
	}

	/**
	 * draw barcode
	 * 
	 * @param text printed content(printable characters corresponding to the different data type)
	 * @param align barcode align
	 * @param type barcode type
	 */
	public void drawBarcode(String text, int align, int type) {
		if(delegate != null) {
			// This path uses a fixed height of 80. The fallback keeps whatever height was set
			// last.
			delegate.drawBarcode(text, align, type, 80);
		} else {
			GcPrinterUtils.drawBarcode(text, align, type);
		}
	}
	
	/**
	 * draw barcode
	 * 
	 * @param text printed content(printable characters corresponding to the different data type)
	 * @param align barcode align
	 * @param type barcode type
	 * @param height barcode height
	 */
	public void drawBarcode(String text, int align, int type, int height) {
		if(delegate != null) {
			delegate.drawBarcode(text, align, type, height);
		}else{
			GcPrinterUtils.drawBarcode(text, align, type, height);
		}
	}
	
	/**
	 * start to print draw content
	 *
	 * @param context printed context
	 * 
	 */
	public void printText(final Context context) {
		printText(context, true);
	}

	/**
	 * start to print draw content
	 *
	 * @param context printed context
	 * @param isAutoFeed true: feed paper automatically after printing
	 * 
	 */	
	public void printText(final Context context, boolean isAutoFeed) {
		if(delegate != null) {
			// Bind and print share one lock with onSendFinish, so an automatic stop cannot split
			// them.
			synchronized (lock) {
				delegate.bindService(context, serviceCallback);
				delegate.printText(isAutoFeed);
			}
		} else {
			GcPrinterUtils.printText(context, isAutoFeed);
		}
	}

	/**
	 * check device is support print
	 * @return true: support print, false: not support print
	 */
	public boolean isDeviceSupport() {
		if(delegate != null) {
			return delegate.isDeviceSupport();
		} else {
			return GcPrinterUtils.isDeviceSupport();
		}
	}

	/**
	 * print bitmap
	 * 
	 * @param context printed context
	 * @param bitmap  printed bitmap
	 * @param align bitmap align 
	 * @param isAutoFeed true: feed paper automatically after printing
	 */
	public void printBitmap(final Context context, final Bitmap bitmap, int align, boolean isAutoFeed) {
		if(delegate != null) {
			synchronized (lock) {
				delegate.bindService(context, serviceCallback);
				delegate.printBitmap(bitmap, align, isAutoFeed);
			}
		} else {
			GcPrinterUtils.printBitmap(context, bitmap, align, isAutoFeed);
		}
	}
	
	/**
	 * draw bitmap
	 * 
	 * @param context printed context
	 * @param bitmap printed bitmap
	 * @param align bitmap align
	 * @param isAutoFeed true: feed paper automatically after printing
	 */
	public void drawBitmap(final Context context, final Bitmap bitmap, int align, boolean isAutoFeed) {
		if(delegate != null) {
			synchronized (lock) {
				delegate.bindService(context, serviceCallback);
				delegate.drawBitmap(bitmap, align, isAutoFeed);
			}
		} else {
			// The fallback has no separate draw step, so this prints at once, like printBitmap.
			GcPrinterUtils.printBitmap(context, bitmap, align, isAutoFeed);
		}
	}
	
	/**
	 * config bitmap paper_width
	 * 
	 * @param paperSize paperSize_58mm or paperSize_80mm
	 */
	public void setPaperSize(int paperSize) {
		// A 58mm roll is 384 dots wide and an 80mm roll is 576. Any value other than
		// paperSize_80mm gives 384. This has no effect on the fallback path.
		int width = 384;
		if(paperSize == paperSize_80mm) {
			width = 576;
		}
		if(delegate != null) {
			delegate.setPaperWidth(width);
		}
	}
	
	/**
	 * print json bill format
	 * 		
	 * @param context printed context
	 * @param json input json string
	 */
	public void printJson(final Context context, final String json) {
		if(delegate != null) {
			synchronized (lock) {
				delegate.bindService(context, serviceCallback);
				delegate.printJson(json);
			}
		} else {
			GcPrinterUtils.printJson(context, json);
		}
	}
	
	/**
	 * config the layout mode
	 * 
	 * @param type LAYOUT_TYPE_I or LAYOUT_TYPE_II
	 */
	public void setLayoutMode(int type) {
		if(delegate != null) {
			delegate.setLayoutMode(type);
		}else{
			GcPrinterUtils.setLayoutMode(type);
		}
	}
	
	/**
	 * enable PDF print
	 * 
	 * @param context context
	 * @param pdfListener pdf callback listener
	 * @param pdfPath pdf data provide path
	 */
	public void setPdfListener(Context context, PdfListener pdfListener, String pdfPath) {
		// PDF printing applies only to the fallback path. With a delegate the call is ignored.
		if(delegate == null) {
			GcPrinterUtils.setPdfListener(context, pdfListener, pdfPath);
		}
	}
	
	/**
	 * config barcode type. 
	 * 
	 * @param type Barcode type{@code barcodeUpca, barcodeUpce, barcodeEan8, barcodeEan13, 
	 *             barcodeCode128, barcodeCode39, barcodeCodeBar, barcodeItf, barcodeCode93, barcodeQrCode }
	 */
	public void setBarcodeType(int type) {
		// Stored value is read by toPrintLines when formatted text is parsed on the delegate path.
		barcodeType = type;
		if(delegate == null) {
			GcPrinterUtils.setBarcodeType(type);
		}
	}
	
	/**
	 * config barcode height 
	 * 
	 * @param height barcode height
	 */
	public void setBarcodeHeight(int height) {
		barcodeHeight = height;
		if(delegate == null) {
			GcPrinterUtils.setBarcodeHeight(height);
		}
	}

	/**
	 * Register message handler 
	 * 
	 * @param msgHandler Message handler 
	 * 
	 */
	public void setMsgHandler(Handler msgHandler) {
		if(delegate != null) {
			// Kept so that status reports from the service callback reach the same handler through
			// postStatus.
			this.msgHandler = msgHandler;
			delegate.setMsgHandler(msgHandler);
			return;
		}
		
		GcPrinterUtils.setMsgHandler(msgHandler);
	}
	
	/**
	 * get current print status
	 * 
	 * @return print status
	 */
	public int getPrintStatus() {
		if(delegate != null) 
			return delegate.getPrintStatus();
		return GcPrinterUtils.getPrintStatus();
	}
	
	/**
	 * unbind print service
	 */
	public void stopService() {
		if(delegate != null) {
			synchronized (lock) {
				delegate.stopService(true);
			}
		} else {
			GcPrinterUtils.stopService();
		}
	}
	
	public void drawCustom(String str, int font, int align) {
		// Alignment only chooses which of the three slots holds the text. Any value other than
		// center or right, including alignLeft, uses the left slot.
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
	
	public void drawNewLine() {
		// A single space makes a blank line printed in fontSmall.
		drawText(" ", fontSmall, null, fontSmall, null, fontSmall);
	}
	
	public void drawOneLine(int fontSize) {
		drawText("______________________________", fontSize, null, fontDefault, null, fontDefault);
	}
	
	public void drawOneLine() {
		drawText("______________________________", fontSmall, null, fontDefault, null, fontDefault);
	}
	
	/**
	 * Defaults are barcodeCode93 and height 0, used until the setters are called.
	 */
	private int barcodeType = barcodeCode93;
	private int barcodeHeight = 0;
	
	/**
	 * Formats the text through GCAndroidPrint, parses it with the current barcode type and height,
	 * then lays it out. The result is copied into a new ArrayList.
	 */
	private List<PrintLine> toPrintLines(String input, String cfg) {
		List<PrintLine> inputs = TextFormatter.parse(GCAndroidPrint.GcFormatText(input, cfg), fontDefault, barcodeType, barcodeHeight);
		return new ArrayList<PrintLine>(TextFormatter.layout(null, inputs));
	}
}
