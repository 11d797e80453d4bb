package lib.printer.system;

import lib.printer.common.ServiceFlags;
import lib.printer.core.PrinterEngine;

/**
 * The printer driven by the device's system print service.
 */
public class SystemPrinter extends PrinterEngine {
	public SystemPrinter() {
		super(ServiceFlags.SYSTEM_ACTION);
	}
}
