/*
 * Reports whether the instrumentation test runner class can be loaded, checking once and caching
 * the answer.
 */
package bme.utils.android;

import java.util.concurrent.atomic.AtomicBoolean;

public class BZEnvironment {
    private static AtomicBoolean isRunningTest;

    /**
     * Synchronized so the first check runs only once under concurrent callers; every later call
     * reads the cached flag.
     */
    public static synchronized boolean isRunningTest() {
        if (isRunningTest == null) {
            boolean istest;
            try {
                Class.forName("androidx.test.runner.AndroidJUnitRunner");
                istest = true;
            }
            catch (ClassNotFoundException e) {
                istest = false;
            }

            isRunningTest = new AtomicBoolean(istest);
        }

        return isRunningTest.get();
    }
}
