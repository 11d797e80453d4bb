package com.evsavex.gcprinter;

/**
 * What a printer hears from its print service: the connection, each answer's status, and the end of
 * each send (isNeedWait is true while jobs are still queued).
 */
public interface ServiceCallback {
	void onServiceConnected();

	void onServiceDisconnected();

	void onSendFinish(boolean isNeedWait);

	void onPrintStatus(int status);
}
