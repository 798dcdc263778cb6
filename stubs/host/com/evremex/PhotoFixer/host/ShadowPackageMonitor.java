package com.evremex.PhotoFixer.host;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a gap of the host, Robolectric: at SDK 34 and later, PackageMonitor.register calls a
 * package-manager method that Robolectric lacks, so the colours screen's ShareActionProvider can't
 * inflate. This shadow only records the context and handler, as unregister expects.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
	@RealObject
	private Object monitor;

	@Implementation(minSdk = 34)
	protected void register(Context context, UserHandle user, Handler handler) {
		ReflectionHelpers.setField(monitor, "mRegisteredContext", context);
		ReflectionHelpers.setField(monitor, "mRegisteredHandler", handler);
	}
}
