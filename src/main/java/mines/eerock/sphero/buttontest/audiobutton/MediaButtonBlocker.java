package mines.eerock.sphero.buttontest.audiobutton;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Class for disallowing certain buttons (such as headphone jack button) from
 * being actively bound to the media player. Needed so that we can use the jack button
 * as our button.
 */
public class MediaButtonBlocker extends BroadcastReceiver {
	
	/**
	 * A dummy media button pressed intent receiver that intercepts media
	 * button presses so that they don't get sent to another app, but which does nothing.
	 */
	private static final ComponentName BLOCKER = new ComponentName(
			"mines.eerock.sphero.buttontest",
			"mines.eerock.sphero.buttontest.audiobutton.MediaButtonBlocker");

	// Swallows the received broadcast so it is not passed on to other receivers
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Aborting only affects ordered broadcasts. For those, receivers after this one never get
		// the intent.
		abortBroadcast();
	}

	/**
	 * Checks whether media button presses are being blocked
	 */
	public static boolean isBlocking(Context context, ComponentName blocker) {
		PackageManager pm = context.getPackageManager();
		// This reads BLOCKER's state. A component that was never set explicitly reports the
		// default state, which counts here as not blocking.
		int status = pm.getComponentEnabledSetting(BLOCKER);
		return (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}
	
	/**
	 * Sets whether the app should block media button presses or not
	 * 
	 * @param block
	 *            If true, this app will grab all media button presses, otherwise
	 *            the app will not receive anything
	 */
	public static void setBlocking(final Context context, boolean block) {
		PackageManager pm = context.getPackageManager();
		int status = (block ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		// The enabled state persists beyond this process, so blocking stays on until it is set
		// back to false. DONT_KILL_APP stops the change from killing the running app.
		pm.setComponentEnabledSetting(BLOCKER, status,
				PackageManager.DONT_KILL_APP);
	}
}
