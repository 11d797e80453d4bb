package lib.printer.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads formatted text: lines split on \n, parts on \t, each part maybe led by a font mark
 * (FONT_MARK + font); a line that starts with BARCODE is a barcode.
 */
public class TextFormatter {
	public static final char FONT_MARK = '\ue000';
	public static final String BARCODE = "<BC>";

	/** One item a line, its parts in the order written; a part without a font mark gets font. */
	public static List<PrintLine> parse(String formatted, int font, int barcodeType, int barcodeHeight) {
		List<PrintLine> items = new ArrayList<PrintLine>();
		for (String line : formatted.split("\n")) {
			if (line.startsWith(BARCODE)) {
				items.add(new PrintLine(line.substring(BARCODE.length()), barcodeType, barcodeHeight));
				continue;
			}
			String[] parts = line.split("\t", 3);
			int[] fonts = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				fonts[i] = font;
				if (!parts[i].isEmpty() && parts[i].charAt(0) >= FONT_MARK && parts[i].charAt(0) <= FONT_MARK + 0xff) {
					fonts[i] = parts[i].charAt(0) - FONT_MARK;
					parts[i] = parts[i].substring(1);
				}
			}
			items.add(new PrintLine(parts, fonts));
		}
		return items;
	}

	/**
	 * Puts each item's parts in the slots: one part left; two left and right; three left, centre,
	 * right. Adds the lines to into, or to a new list where into is null, and returns that list.
	 */
	public static List<PrintLine> layout(List<PrintLine> into, List<PrintLine> items) {
		List<PrintLine> lines = into != null ? into : new ArrayList<PrintLine>();
		for (PrintLine item : items) {
			if (item.parts.length == 2) {
				item = new PrintLine(new String[] {item.parts[0], null, item.parts[1]}, new int[] {item.fonts[0], 0, item.fonts[1]});
			}
			lines.add(item);
		}
		return lines;
	}
}
