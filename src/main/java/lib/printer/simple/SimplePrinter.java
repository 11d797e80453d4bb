package lib.printer.simple;

import lib.printer.common.ServiceFlags;
import lib.printer.core.PrinterEngine;

/**
 * The printer driven by the device's simple print service.
 */
public class SimplePrinter extends PrinterEngine {
	public SimplePrinter() {
		super(ServiceFlags.SIMPLE_ACTION);
	}
}
