/*
 * Bridges a Unity game to an AlmlLicense check that runs in the background while the caller polls
 * for its outcome. The caller sets the public key, then calls LicenseCheck, which moves to the UI
 * thread to start a StartTask. The task requests a license, waits up to 300 seconds for a
 * response, and passes the result codes and messages to onResult. The caller polls IsEnded until
 * it is true, then reads IsSucceeded and the message getters.
 */
package fendania.lib4unity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanretix.market.alml.sample.licensesample.AlmlLicense;
import com.unity3d.player.UnityPlayer;

public class AuHelper {

	String userMessage;
	String logMessage;
	boolean succeeded;
	boolean ended;
	String publicKey;
	
    public static AuHelper CreateInstance()
    {
    	return new AuHelper();
    }
	public AuHelper()
	{
		ended = false;
		succeeded = false;
		userMessage = "";
		logMessage = "";
		publicKey = "";
		// The activity is captured once here, so create an instance only after Unity has set
		// currentActivity.
		currentActivity = UnityPlayer.currentActivity;
	}

	public boolean IsEnded()
	{
		return ended;
	}

	public boolean IsSucceeded()
	{
		return succeeded;
	}

	public String GetUserMessage()
	{
		return userMessage;
	}

	public String GetLogMessage()
	{
		return logMessage;
	}

	public void SetPublicKey(String s)
	{
		publicKey = s;
	}

	public void ClearCache()
	{
		// Like LicenseCheck, the AlmlLicense work is moved onto the UI thread because callers come
		// from Unity's thread.
		currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ClearCacheImpl();
			}
		});
	}

	Activity currentActivity;
	
	void ClearCacheImpl()
	{
		new AlmlLicense(currentActivity, publicKey).clearCache();
	}
	
	public void LicenseCheck()
	{
		currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				LicenseCheckImpl();
			}
		});
	}
			

	public void LicenseCheckImpl()
	{
		Log.d("AuHelper", "LicenseCheck..");
		// Resetting both flags lets one instance run repeated checks; IsEnded stays false until
		// onResult or the catch block sets it.
		ended = false;
		succeeded = false;

		try {
			StartTask startTask = new StartTask(currentActivity, this, publicKey);
			Log.d("AuHelper", "LicenseCheck...");
			startTask.execute();
			Log.d("AuHelper", "LicenseCheck started");
		} catch(Exception e) {
			ended = true;
			userMessage = "Failed!";
			logMessage = e.toString();
			Log.e("AuHelper", e.toString());
			e.printStackTrace();
		}
	}
		
	protected void onResult(boolean isResponsed, int resultCode, int apassStatus, String userMessage, String logMessage)
	{
		Log.d("AuHelper", "onResult..");
		this.userMessage = userMessage;
		this.logMessage = logMessage;
		this.ended = true;
		// All three conditions are needed: a response arrived, result code 0 and apass status 1.
		// After a timeout isResponsed is false, so the check fails whatever the codes are.
		this.succeeded = isResponsed && resultCode==0 && apassStatus==1;
	}

	
	private class StartTask extends AsyncTask {
		private AlmlLicense mAlmlLicense;
		private Context mContext;
		private boolean mIsResponsed;
		private AuHelper owner;
		/**
		 * With one-second sleeps, 300 iterations allow about five minutes.
		 */
		private final int TIMEOUT_SEC = 300;
		
		public StartTask(Context context, AuHelper _owner, String publicKey) {
			owner = _owner;
			mContext = context;
			mIsResponsed = false;
			mAlmlLicense = new AlmlLicense(context, publicKey);
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			Log.d("AuHelper", "doInBackground..");
			mIsResponsed = false;
			// If requestLicense returns false, the loop is skipped and mIsResponsed stays false,
			// so the check ends as failed.
			if (mAlmlLicense.requestLicense()) {
				// Poll once per second until the license service responds or the timeout elapses
				for (int i = 0; i < TIMEOUT_SEC; i++) {
					mIsResponsed = mAlmlLicense.isResponsed();
					if (mIsResponsed) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Unbinding happens whether or not a response came.
			mAlmlLicense.unbind();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Log.d("AuHelper", "onPostExecute..");
			// AsyncTask runs this on the UI thread after doInBackground, so these getters are read
			// after the service was unbound.
			int resultCode = mAlmlLicense.getResultCode();
			int apassStatus = mAlmlLicense.getApassStatus();
			String userMessage = mAlmlLicense.getUserMessage();
			String log = mAlmlLicense.getLog();
			
			owner.onResult(mIsResponsed, resultCode, apassStatus, userMessage, log);
		}
	}

}
