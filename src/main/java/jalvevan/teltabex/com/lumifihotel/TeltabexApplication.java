/*
 * Application subclass that installs MultiDex as the base context is attached. When created, it
 * starts Crashlytics through Fabric and then keeps itself in the static instance field along with
 * its application context.
 */
package jalvevan.teltabex.com.lumifihotel;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;

public class TeltabexApplication extends Application {

	private final String infoPrefName = "LmfAdditionlInfo";
	public final boolean debugEnabled = false;
	public static TeltabexApplication instance;
	public Context appContext;

	static boolean initialized = false;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			// A RuntimeException from the MultiDex install is printed, and startup carries on.
			MultiDex.install(this);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public static TeltabexApplication getInstance() {
		if(instance == null){
			instance = new TeltabexApplication();
		}
		return instance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		instance = this;
			appContext = getApplicationContext();
    }
}
