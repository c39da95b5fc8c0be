/*
 * Robolectric host adapters, registered in src/test/resources/robolectric.properties. They stand in
 * for the parts of a device that let a TabActivity run its tabs: Robolectric's own shadows of
 * TabActivity, TabHost and TabSpec replace the real classes with detached fakes, so these plain
 * shadows let the real ones run; the SDK sandbox check that LocalActivityManager makes has no
 * service behind it here; and a child started by LocalActivityManager gets its TabActivity as
 * parent, as on a device.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class HostAdapters {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(LocalActivityManager.class)
	public static class TabChildParent {
		@RealObject
		LocalActivityManager realManager;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			Window window = reflector(ManagerReflector.class, realManager).startActivity(id, intent);
			Activity parent = ReflectionHelpers.getField(realManager, "mParent");
			((ShadowActivity) Shadow.extract(realManager.getActivity(id))).setParent(parent);
			return window;
		}
	}

	@ForType(LocalActivityManager.class)
	interface ManagerReflector {
		@Direct
		Window startActivity(String id, Intent intent);
	}
}
