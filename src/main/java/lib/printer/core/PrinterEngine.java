/*
 * The draw methods append ESC/POS bytes to drawn. printText adds ESC @ in front, empties drawn and
 * sends the result, while printBitmap sends a bitmap on its own. send queues Messages, and only
 * the head of the queue goes to the service. onReply takes the head off the queue, records the
 * answer and sends the next job. bindService must run before any send: it stores the callback used
 * for every answer and sets the connection that send checks.
 */
package lib.printer.core;

import com.evsavex.gcprinter.GcPrinterHelper;
import com.evsavex.gcprinter.ServiceCallback;

import lib.printer.common.PrintLine;
import lib.printer.common.ServiceFlags;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The engine behind every printer: keeps what is drawn as ESC/POS bytes, binds the print service for
 * its action, queues jobs until it is connected, sends them one at a time and takes the answers.
 */
public abstract class PrinterEngine implements PrinterDelegate {
	/**
	 * These values are what the service answers with and what post hands to the msg handler.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_NO_PAPER = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_NO_SERVICE = 3;

	/** The jobs, as Message.what to the service: bytes, a JSON bill or a PDF path under KEY_DATA, or a grade in arg1. */
	public static final int JOB_BYTES = 1;
	public static final int JOB_JSON = 2;
	public static final int JOB_PDF = 3;
	public static final int JOB_SPEED = 4;
	public static final int JOB_DENSITY = 5;
	public static final String KEY_DATA = "data";

	private static final int ESC = 0x1b;
	private static final int GS = 0x1d;
	/**
	 * The number of lines fed by ESC d after a job when auto-feed is on.
	 */
	private static final int FEED_LINES = 3;
	/** Leads a text part that prints white on black. */
	public static final char INVERT = '\u02f8';
	private static final Charset CHARSET = Charset.forName("GBK");
	/** ESC ! bits for fontDefault .. fontDoubleWidthBold. */
	private static final int[] FONTS = {0, 1, 0, 48, 16, 32, 9, 8, 56, 24, 40};
	/** GS k m for barcodeUpca .. barcodeCode93. */
	private static final int[] SYMBOLOGIES = {65, 66, 68, 67, 73, 69, 71, 70, 72};

	private final String action;
	/**
	 * Holds the bytes drawn so far until printText takes them. printBitmap leaves them in place,
	 * while drawBitmap adds to them.
	 */
	private final ByteArrayOutputStream drawn = new ByteArrayOutputStream();
	/**
	 * The head is the job sent and awaiting its reply, and the jobs behind it wait their turn.
	 */
	private final Deque<Message> queue = new ArrayDeque<Message>();
	/**
	 * The service replies to this Messenger, and onReply handles each reply on the main looper.
	 */
	private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), this::onReply));
	/**
	 * Width in dots. It sets the text positions and the widest a bitmap prints.
	 */
	private int paperWidth = 384;
	private int layoutMode = GcPrinterHelper.LAYOUT_TYPE_I;
	private int printStatus = STATUS_OK;
	private Handler msgHandler;
	private Context context;
	private ServiceCallback callback;
	private ServiceConnection connection;
	protected Messenger service;

	protected PrinterEngine(String action) {
		this.action = action;
	}

	@Override
	public void drawText(String str1, int font1, String str2, int font2, String str3, int font3) {
		// Null or empty parts are skipped when drawn.
		drawLines(Collections.singletonList(new PrintLine(new String[] {str1, str2, str3}, new int[] {font1, font2, font3})));
	}

	@Override
	public void drawText(String str1, int font1, String str2, int font2, String str3, int font3, boolean isInvert) {
		String[] parts = {str1, str2, str3};
		// Only the first part with text gets the mark, because clearing isInvert ends the loop.
		// For ("", "Total", "9"), the mark goes on "Total".
		for (int i = 0; isInvert && i < parts.length; i++) {
			if (!TextUtils.isEmpty(parts[i])) {
				parts[i] = INVERT + parts[i];
				isInvert = false;
			}
		}
		drawText(parts[0], font1, parts[1], font2, parts[2], font3);
	}

	@Override
	public void drawLines(List<PrintLine> lines) {
		for (PrintLine line : lines) {
			if (line.barcode != null) {
				drawBarcode(line.barcode, GcPrinterHelper.alignCenter, line.barcodeType, line.barcodeHeight);
				continue;
			}
			for (int i = 0; i < line.parts.length; i++) {
				String text = line.parts[i];
				if (TextUtils.isEmpty(text)) {
					continue;
				}
				boolean invert = text.charAt(0) == INVERT;
				text = invert ? text.substring(1) : text;
				int font = line.fonts[i] >= 0 && line.fonts[i] < FONTS.length ? FONTS[line.fonts[i]] : 0;
				// The width is estimated at 12 dots a character, or 9 when bit 0 (the small font)
				// is set, and doubled when bit 5 (double width) is set. "3.00" with ESC ! value 48
				// is 4 × 12 × 2 = 96 dots.
				int width = text.length() * ((font & 1) != 0 ? 9 : 12) * ((font & 32) != 0 ? 2 : 1);
				// type I: left at 0, centre centred, right flush right; type II: three equal columns
				int x = Math.max(0, layoutMode == GcPrinterHelper.LAYOUT_TYPE_II ? i * paperWidth / 3 : i * (paperWidth - width) / 2);
				// ESC $ sets the absolute position as a low byte and then a high byte. 288 is
				// written as 0x20 0x01.
				put(drawn, ESC, '!', font, ESC, '$', x, x >> 8);
				if (invert) {
					// GS B 1 turns inverse printing on and GS B 0 turns it off, around this part
					// only.
					put(drawn, GS, 'B', 1);
				}
				drawn.writeBytes(text.getBytes(CHARSET));
				if (invert) {
					put(drawn, GS, 'B', 0);
				}
			}
			// Every text line ends with a newline, so a line with only empty parts prints as a
			// blank line.
			put(drawn, '\n');
		}
	}

	@Override
	public void drawBarcode(String text, int align, int type, int height) {
		boolean qr = type == GcPrinterHelper.barcodeQrCode;
		// A QR code is allowed even though it is outside SYMBOLOGIES. Other types must index into
		// SYMBOLOGIES, and empty text writes nothing at all.
		if (TextUtils.isEmpty(text) || !qr && (type < 0 || type >= SYMBOLOGIES.length)) {
			return;
		}
		put(drawn, ESC, 'a', alignment(align));
		if (height > 0) {
			put(drawn, GS, 'h', height);
		}
		// Code128 data is led by "{B", which selects code set B, and the length byte counts those
		// two characters. "123" is sent as 5 bytes.
		byte[] data = (type == GcPrinterHelper.barcodeCode128 ? "{B" + text : text).getBytes(CHARSET);
		if (qr) {
			// The GS ( k length counts the 3 bytes after it (49 80 48) plus the data, so "hi"
			// gives 5, 0. The second command (49 81 48) prints the stored symbol.
			put(drawn, GS, '(', 'k', data.length + 3, (data.length + 3) >> 8, 49, 80, 48);
			drawn.writeBytes(data);
			put(drawn, GS, '(', 'k', 3, 0, 49, 81, 48);
		} else {
			put(drawn, GS, 'k', SYMBOLOGIES[type], data.length);
			drawn.writeBytes(data);
		}
		// Alignment returns to left so that the lines that follow are not affected.
		put(drawn, '\n', ESC, 'a', 0);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, int align, boolean isAutoFeed) {
		writeBitmap(drawn, bitmap, align, isAutoFeed);
	}

	/** GS v 0 raster, one bit a dot, dark where luminance < 128, scaled down to the paper width. */
	private void writeBitmap(ByteArrayOutputStream out, Bitmap bitmap, int align, boolean isAutoFeed) {
		int w = Math.min(bitmap.getWidth(), paperWidth);
		// The height is scaled by the same ratio as the width. A 768 × 2 bitmap on 384 dots
		// becomes 384 × 1, at 48 bytes a row.
		int h = bitmap.getHeight() * w / bitmap.getWidth();
		int rowBytes = (w + 7) / 8;
		byte[] raster = new byte[rowBytes * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Each dot samples the source pixel that its position maps to. When the width is
				// halved, every other column is sampled.
				int c = bitmap.getPixel(x * bitmap.getWidth() / w, y * bitmap.getHeight() / h);
				// The weights 299/587/114 give luminance in thousandths. Grey 127 gives 127000,
				// which is below 128000 and prints dark, while grey 128 prints light.
				if (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128 * 1000) {
					// Bit 7 of each byte is the leftmost of its eight dots.
					raster[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
				}
			}
		}
		// GS v 0 with mode 0 is followed by the bytes per row and then the number of rows, each as
		// a low byte and a high byte.
		put(out, ESC, 'a', alignment(align), GS, 'v', '0', 0, rowBytes, rowBytes >> 8, h, h >> 8);
		out.writeBytes(raster);
		put(out, ESC, 'a', 0);
		if (isAutoFeed) {
			put(out, ESC, 'd', FEED_LINES);
		}
	}

	@Override
	public void printText(boolean isAutoFeed) {
		ByteArrayOutputStream job = new ByteArrayOutputStream();
		// ESC @ resets the printer before the drawn bytes. With nothing drawn, the job is just ESC
		// @ plus the optional feed.
		put(job, ESC, '@');
		job.writeBytes(drawn.toByteArray());
		// Emptying drawn means the next printText sends only what is drawn after this call.
		drawn.reset();
		if (isAutoFeed) {
			put(job, ESC, 'd', FEED_LINES);
		}
		sendBytes(job);
	}

	@Override
	public void printBitmap(Bitmap bitmap, int align, boolean isAutoFeed) {
		ByteArrayOutputStream job = new ByteArrayOutputStream();
		put(job, ESC, '@');
		writeBitmap(job, bitmap, align, isAutoFeed);
		sendBytes(job);
	}

	private void sendBytes(ByteArrayOutputStream job) {
		Bundle data = new Bundle();
		data.putByteArray(KEY_DATA, job.toByteArray());
		send(JOB_BYTES, 0, data);
	}

	@Override
	public void printJson(String json) {
		send(JOB_JSON, json);
	}

	protected void send(int job, String text) {
		Bundle data = new Bundle();
		data.putString(KEY_DATA, text);
		send(job, 0, data);
	}

	/** Queues the job, or posts STATUS_NO_SERVICE and drops it where no service is bound. */
	protected void send(int job, int arg, Bundle data) {
		// No connection means bindService has not succeeded or stopService has run. A bound
		// service that has not yet connected still queues the job, and onServiceConnected sends
		// it.
		if (connection == null) {
			post(STATUS_NO_SERVICE);
			return;
		}
		Message msg = Message.obtain(null, job, arg, 0);
		msg.setData(data);
		msg.replyTo = replies;
		queue.add(msg);
		// A job is transmitted right away only when the queue was empty. Otherwise the head's
		// reply sends it later.
		if (queue.size() == 1) {
			transmit();
		}
	}

	private void transmit() {
		if (service != null && !queue.isEmpty()) {
			try {
				// A copy is sent so that the original stays at the head, where answered reads its
				// what and its data.
				service.send(Message.obtain(queue.peek()));
			} catch (RemoteException e) {
				// A failed send drops every queued job and reports STATUS_ERROR.
				queue.clear();
				post(STATUS_ERROR);
			}
		}
	}

	/** An answer to the job at the head of the queue: what is its status, arg1 the pages of a PDF. */
	private boolean onReply(Message reply) {
		// A reply that arrives after stopService has emptied the queue is ignored.
		Message job = queue.poll();
		if (job != null) {
			answered(job, reply);
			// isNeedWait is true while more jobs are still queued.
			callback.onSendFinish(!queue.isEmpty());
			transmit();
		}
		return true;
	}

	protected void answered(Message job, Message reply) {
		printStatus = reply.what;
		callback.onPrintStatus(reply.what);
	}

	/** A status that the engine finds itself, posted to the msg handler. */
	protected void post(int status) {
		printStatus = status;
		if (msgHandler != null) {
			msgHandler.obtainMessage(status).sendToTarget();
		}
	}

	@Override
	public void bindService(Context context, ServiceCallback callback) {
		this.callback = callback;
		ComponentName component = ServiceFlags.find(action);
		// The callback is replaced even when the printer is already bound or no service exists,
		// and an existing connection is kept.
		if (connection != null || component == null) {
			return;
		}
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = new Messenger(binder);
				PrinterEngine.this.callback.onServiceConnected();
				transmit();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
				PrinterEngine.this.callback.onServiceDisconnected();
			}
		};
		// The connection and context are kept only when the system accepts the bind. Otherwise
		// every later send posts STATUS_NO_SERVICE.
		if (context.bindService(new Intent(action).setComponent(component), conn, Context.BIND_AUTO_CREATE)) {
			this.context = context;
			connection = conn;
		}
	}

	/** Unbinds; without force, only when no job is queued. */
	@Override
	public void stopService(boolean force) {
		// Without force, the service stays bound while any job is queued, including the one
		// awaiting its reply.
		if (connection == null || !force && !queue.isEmpty()) {
			return;
		}
		// Clearing the queue drops jobs that have not yet been sent.
		queue.clear();
		context.unbindService(connection);
		connection = null;
		service = null;
	}

	@Override
	public boolean isDeviceSupport() {
		return ServiceFlags.find(action) != null;
	}

	@Override
	public void setPaperWidth(int width) {
		paperWidth = width;
	}

	@Override
	public void setLayoutMode(int type) {
		layoutMode = type;
	}

	@Override
	public void setMsgHandler(Handler msgHandler) {
		this.msgHandler = msgHandler;
	}

	@Override
	public int getPrintStatus() {
		return printStatus;
	}

	private static int alignment(int align) {
		// Values from alignLeft to alignRight become align − 1 for ESC a. The tests show these as
		// 0 for left and 2 for right, and any other value becomes 0.
		return align >= GcPrinterHelper.alignLeft && align <= GcPrinterHelper.alignRight ? align - 1 : 0;
	}

	private static void put(ByteArrayOutputStream out, int... bytes) {
		for (int b : bytes) {
			// write keeps only the low 8 bits, so a value such as x >> 8 needs no mask.
			out.write(b);
		}
	}
}
