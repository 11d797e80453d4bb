package lib.printer.common;

/**
 * Hears how a PDF print ended: the status (PrinterEngine.STATUS_*) and, when it is ok, the pages printed.
 */
public interface PdfListener {
	void onPdfPrinted(String pdfPath, int status, int pages);
}
