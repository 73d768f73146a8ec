/*
 * Holds process-wide state that the app's activities share: a lock-screen login flag with a
 * time-based grace period, a count of started activities, an optional HTTP server running on its
 * own thread, and slots for handing objects between components. Activities are expected to call
 * onStartActivity and onStopActivity in pairs, because getIsLogged treats any positive count as a
 * live session and otherwise falls back to the login and stop timestamps. Crash reporting is
 * initialised in attachBaseContext, before onCreate runs.
 */
package biz.velrilix.budgetlib;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import bme.database.sqlobjects.Event;
import bme.database.virtualobjects.EventTypes;
import bme.service.http.HTTPServerRunnable;
import bme.ui.changes.ChangesPopupWindow;
import bme.ui.preferences.AppPreferences;
import bme.utils.android.BZConfiguration;
import bme.utils.android.BZNotifications;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

@AcraCore(
        buildConfigClass = BuildConfig.class,
        excludeMatchingSharedPreferencesKeys = ".*password",
        reportFormat = StringFormat.JSON)
@AcraHttpSender(
        uri = "https://reports.example/crash-report",
        httpMethod = HttpSender.Method.POST)
public class BZApplication extends MultiDexApplication {
    private String mPackageName;
    private int mActivitiesCount;
    private boolean mIsSessionLogged;
    private boolean mIsLogged;
    private long mLoginTimeMillis;
    private long mStopTimeMillis;
    private HashMap<String, Object> mRetainObjects;
    private Object mRetainData;
    private Object mShortTimeData;
    private HTTPServerRunnable mHTTPServerRunnable;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
        // The application-start event is written only when getLastVersion returns a non-empty
        // string.
        if (!ChangesPopupWindow.getLastVersion(base).isEmpty()) {
            Event.write(base, R.string.events_application_started, EventTypes.EVENTTYPE_APPLICATION);
        }
    }

    @Override
    public void onCreate() {
        mPackageName =  getPackageName();
        // The map is created here, so the tagged retain methods must not be called before
        // onCreate.
        mRetainObjects = new HashMap<>();
        super.onCreate();
        BZConfiguration.setFontScale(this);
    }

    public boolean getIsSessionLogged() {
        return mIsSessionLogged;
    }

    public boolean getIsLogged() {
        long mCurrentTime = System.currentTimeMillis();
        long deltaTimeLogin = mCurrentTime - mLoginTimeMillis;
        long deltaStopTime = mCurrentTime - mStopTimeMillis;
        int stayLoggedSec = AppPreferences.getInt(this, "settings_lock_pattern_stay_logged_time", R.integer.default_lock_pattern_stay_logged_time); // секунды
        // A zero or negative setting is clamped to one second, so the grace window never
        // disappears or goes negative.
        if (stayLoggedSec <= 0) {
            stayLoggedSec = 1;
        }
        int stayLoggedMillis = stayLoggedSec * 1000; // миллисекунды

        // A session stays open while any activity is started, or within the grace window after the
        // last updateLastTime or the last stop. For example, 60 s becomes 60000 ms, so a stop 30 s
        // ago keeps it open. The result is cached for getIsSessionLogged and onStopActivity.
        mIsSessionLogged = this.mIsLogged && (mActivitiesCount>0 || (deltaTimeLogin < stayLoggedMillis) || (deltaStopTime < stayLoggedMillis));

        return mIsSessionLogged;
    }

    public void setIsLogged(boolean isLogged) {
        mIsLogged = isLogged;
        mIsSessionLogged = isLogged;
    }

    public void updateLastTime() {
        mLoginTimeMillis = System.currentTimeMillis();
    }

    public void addActivitiesCount(int delta){
        mActivitiesCount += delta;
    }

    public int getActivitiesCount(){
        return mActivitiesCount;
    }

    public void onStartActivity() {
        addActivitiesCount(1);
    }

    public void onStopActivity() {
        addActivitiesCount(-1);
        // The stop time is stamped only while the session is open, so the grace window in
        // getIsLogged counts from the last stop seen while unlocked.
        if (mIsSessionLogged) {
            mStopTimeMillis = System.currentTimeMillis();
        }
    }

    public void trackEvent(String category, String action, String label, Long value) {
    }

    public int getHTTPServerPort(){
        // Returns 0 when no server is running.
        return (mHTTPServerRunnable == null) ? 0 : mHTTPServerRunnable.getHTTPServer().getPort();
    }
    public void startStopHTTPServer(Context context){
        // Acts as a toggle: the first call starts the server on a new thread, and the next call
        // stops it and clears the reference.
        if (mHTTPServerRunnable == null) {
            mHTTPServerRunnable = new HTTPServerRunnable(context);
            new Thread(mHTTPServerRunnable).start();
        } else {
            mHTTPServerRunnable.stopServer();
            mHTTPServerRunnable = null;
        }
    }
    public void stopHTTPServer(Context context){
        if (mHTTPServerRunnable != null) {
            mHTTPServerRunnable.stopServer();
            mHTTPServerRunnable = null;
        } else {
            // When no server is running, the server notification is still hidden.
            BZNotifications.hide(context, BZNotifications.NOTIFY_HTTPSERVER);
        }
    }
    public Object getRetainData(){
        return mRetainData;
    }
    public void setRetainData(Object retainData){
        mRetainData = retainData;
    }
    public Object getRetainData(String tag) {
        return mRetainObjects.get(tag);
    }
    public void setRetainData(String tag, Object retainData) {
        // A null value removes the tag instead of storing null.
        if (retainData == null) {
            mRetainObjects.remove(tag);
        } else {
            mRetainObjects.put(tag, retainData);
        }
    }
    public Object getShortTimeData(){
        // This is a one-shot read: the value is cleared, so a later call returns null until it is
        // set again.
        Object ret = mShortTimeData;
        mShortTimeData = null;
        return ret;
    }
    public void setShortTimeData(Object shortTimeData){
        mShortTimeData = shortTimeData;
    }
}
