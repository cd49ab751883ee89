/*
 * Drives AuHelper through the calls a Unity script makes: create an instance, set the key, start
 * LicenseCheck, then poll IsEnded and read the results. Before each test a fresh Robolectric
 * activity goes into UnityPlayer.currentActivity. AwaitEnd pumps the main looper between polls so
 * the result can be delivered. Tests without market() use the ALMLClient class on the classpath,
 * which always answers -4, while the others borrow AlmlLicenseTest's mocked market, key pair and
 * licence helpers.
 */
package fendania.lib4unity;

import static com.lanretix.market.alml.sample.licensesample.AlmlLicenseTest.CREATE_TIME;
import static com.lanretix.market.alml.sample.licensesample.AlmlLicenseTest.KEYS;
import static com.lanretix.market.alml.sample.licensesample.AlmlLicenseTest.apass;
import static com.lanretix.market.alml.sample.licensesample.AlmlLicenseTest.licence;
import static com.lanretix.market.alml.sample.licensesample.AlmlLicenseTest.market;
import static com.lanretix.market.alml.sample.licensesample.AlmlLicenseTest.publicKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanretix.market.alml.lib.ALMLClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The plug-in's jobs as a Unity script drives them. */
@RunWith(RobolectricTestRunner.class)
public class AuHelperTest {

	@Before
	public void StartUnityActivity()
	{
		// Set before any AuHelper is created, because each test gets a new activity.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Polls IsEnded as Unity's update loop does, idling the main looper where onPostExecute runs. */
	static void AwaitEnd(AuHelper helper) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, roughly ten seconds, before the assertion fails.
		for (int i = 0; i < 1000 && !helper.IsEnded(); i++) {
			// Robolectric runs nothing posted to the main looper until it is idled, so without
			// this IsEnded would never turn true.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("the licence check did not end", helper.IsEnded());
	}

	@Test
	public void LicenseCheckWithTheStandInMarketEndsUnpaid() throws Exception
	{
		// No market() here, so the classpath ALMLClient answers -4; that gives the (AL-4) tag, the
		// ALML_AUTH_ERROR(-4) log and no success.
		AuHelper helper = AuHelper.CreateInstance();
		helper.SetPublicKey(publicKey());
		helper.LicenseCheck();
		AwaitEnd(helper);
		assertFalse(helper.IsSucceeded());
		assertTrue(helper.GetUserMessage(), helper.GetUserMessage().endsWith("(AL-4)"));
		assertTrue(helper.GetLogMessage(), helper.GetLogMessage().contains("ALML_AUTH_ERROR(-4)"));
	}

	@Test
	public void LicenseCheckOfAPaidMemberSucceeds() throws Exception
	{
		// The activity's package is the one the licence must name, so the licence is built from
		// it.
		String packageName = UnityPlayer.currentActivity.getPackageName();
		try (MockedConstruction<ALMLClient> m = market(0, 0, licence(KEYS.getPrivate(), CREATE_TIME + packageName), apass(1))) {
			AuHelper helper = AuHelper.CreateInstance();
			helper.SetPublicKey(publicKey());
			helper.LicenseCheck();
			AwaitEnd(helper);
			assertTrue(helper.GetLogMessage(), helper.IsSucceeded());
			assertEquals("認証成功。auスマートパス会員です。", helper.GetUserMessage());
		}
	}

	@Test
	public void ClearCacheShowsItsToast() throws Exception
	{
		// The first call uses the unmocked client, whose bind returns 0, and the toast appears
		// only after the main looper is idled.
		AuHelper.CreateInstance().ClearCache();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("キャッシュをクリアしました", ShadowToast.getTextOfLatestToast());

		// With bind returning -1 the toast changes, which shows ClearCache binds before it clears.
		try (MockedConstruction<ALMLClient> m = market(-1, 0, null, null)) {
			AuHelper.CreateInstance().ClearCache();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("bind失敗", ShadowToast.getTextOfLatestToast());
		}
	}
}
