package lib.printer.common;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Which print services the device has, found once when this class loads.
 */
public class ServiceFlags {
	public static final String SIMPLE_ACTION = "lib.printer.action.SIMPLE_PRINT";
	public static final String SYSTEM_ACTION = "lib.printer.action.SYSTEM_PRINT";

	public static boolean simpleServiceAvailable = find(SIMPLE_ACTION) != null;
	public static boolean systemServiceAvailable = find(SYSTEM_ACTION) != null;

	/** The service that the package manager resolves for the action, or null where none is installed. */
	public static ComponentName find(String action) {
		Application app = ActivityThread.currentApplication();
		ResolveInfo info = app == null ? null : app.getPackageManager().resolveService(new Intent(action), 0);
		return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}
}
