package lib.printer.common;

/**
 * One line to print: text parts with their fonts (left, centre, right once laid out), or one barcode.
 */
public class PrintLine {
	public final String[] parts;
	public final int[] fonts;
	public final String barcode;
	public final int barcodeType;
	public final int barcodeHeight;

	public PrintLine(String[] parts, int[] fonts) {
		this.parts = parts;
		this.fonts = fonts;
		this.barcode = null;
		this.barcodeType = 0;
		this.barcodeHeight = 0;
	}

	public PrintLine(String barcode, int barcodeType, int barcodeHeight) {
		this.parts = new String[0];
		this.fonts = new int[0];
		this.barcode = barcode;
		this.barcodeType = barcodeType;
		this.barcodeHeight = barcodeHeight;
	}
}
