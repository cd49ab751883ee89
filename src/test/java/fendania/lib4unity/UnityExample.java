/*
 * Runs the same sequence a Unity script would against the ALMLClient on the classpath, with the
 * key taken from the key system property. It prints each result instead of asserting anything. The
 * only failure possible comes from AwaitEnd's polling limit.
 */
package fendania.lib4unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part, no test: Unity's activity sets UnityPlayer.currentActivity, and a script
 * creates AuHelper, runs both jobs and polls IsEnded from its update loop.
 * mvn -B -q test -Dtest=UnityExample -Dkey=(Base64 X.509 public key)
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void Play() throws InterruptedException
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		AuHelper helper = AuHelper.CreateInstance();
		// An absent property gives an empty key.
		helper.SetPublicKey(System.getProperty("key", ""));
		helper.LicenseCheck();
		AuHelperTest.AwaitEnd(helper);
		System.out.println("IsEnded: " + helper.IsEnded());
		System.out.println("IsSucceeded: " + helper.IsSucceeded());
		System.out.println("GetUserMessage: " + helper.GetUserMessage());
		System.out.println("GetLogMessage: " + helper.GetLogMessage());

		helper.ClearCache();
		// The toast is shown only after the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("ClearCache toast: " + ShadowToast.getTextOfLatestToast());
	}
}
