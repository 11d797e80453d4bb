package printservice;

import static org.robolectric.Shadows.shadowOf;

import lib.printer.common.ServiceFlags;
import lib.printer.core.PrinterEngine;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the device's print service and its thermal printer, which are not rebuilt here.
 * install() registers it with Robolectric as the device would have it, for both print actions. It takes
 * one job a Messenger message, keeps what it printed and answers each job with a status (arg1: the pages
 * of a PDF) once the main looper runs.
 */
public class PrintServiceStub {
	public static final ComponentName COMPONENT = new ComponentName("device.printservice", "device.printservice.PrintService");

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	/** The JSON bills and PDF files printed, and the last speed and density grades set. */
	public final List<String> bills = new ArrayList<String>();
	public final List<String> pdfs = new ArrayList<String>();
	public int speed = -1;
	public int density = -1;
	private boolean paperOut;

	public static PrintServiceStub install() {
		PrintServiceStub stub = new PrintServiceStub();
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addServiceIfNotPresent(COMPONENT);
		IntentFilter filter = new IntentFilter(ServiceFlags.SIMPLE_ACTION);
		filter.addAction(ServiceFlags.SYSTEM_ACTION);
		pm.addIntentFilterForService(COMPONENT, filter);
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), stub::handle));
		shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, messenger.getBinder());
		return stub;
	}

	/** Out of paper, every job answers STATUS_NO_PAPER and prints nothing. */
	public void setPaperOut(boolean paperOut) {
		this.paperOut = paperOut;
	}

	public byte[] bytes() {
		return bytes.toByteArray();
	}

	/** The printed bytes: printable ones as they are, the others as <xx> (and a line break after <0a>). */
	public String readable() {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes()) {
			if (b >= 0x20 && b < 0x7f) {
				out.append((char) b);
			} else {
				out.append(String.format("<%02x>", b & 0xff)).append(b == '\n' ? "\n" : "");
			}
		}
		return out.toString();
	}

	private boolean handle(Message job) {
		int status = PrinterEngine.STATUS_OK;
		int pages = 0;
		String text = job.getData().getString(PrinterEngine.KEY_DATA);
		try {
			if (paperOut) {
				status = PrinterEngine.STATUS_NO_PAPER;
			} else if (job.what == PrinterEngine.JOB_BYTES) {
				bytes.writeBytes(job.getData().getByteArray(PrinterEngine.KEY_DATA));
			} else if (job.what == PrinterEngine.JOB_JSON) {
				bills.add(new JSONObject(text).toString());
			} else if (job.what == PrinterEngine.JOB_PDF) {
				try (PDDocument pdf = Loader.loadPDF(new File(text))) {
					pages = pdf.getNumberOfPages();
					pdfs.add(text);
				}
			} else if (job.what == PrinterEngine.JOB_SPEED) {
				speed = job.arg1;
			} else if (job.what == PrinterEngine.JOB_DENSITY) {
				density = job.arg1;
			} else {
				status = PrinterEngine.STATUS_ERROR;
			}
		} catch (Exception e) {
			status = PrinterEngine.STATUS_ERROR;
		}
		try {
			job.replyTo.send(Message.obtain(null, status, pages, 0));
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}
}
