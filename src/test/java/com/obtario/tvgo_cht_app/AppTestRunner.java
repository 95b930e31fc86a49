/*
 * Keeps one backend replacement for the whole run: the backend package loads outside Robolectric's
 * per-test class loaders. After each test the runner waits for the request log to settle before it
 * clears the stubbed replies.
 */
package com.obtario.tvgo_cht_app;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric runner that starts the backend replacement once and shares it (one class loader) with every test. */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        backend.Backend.start();
    }

    /** A test's state is reset only once its late requests can no longer reach the next test. */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        quietRequestCount();
        // Replies are cleared only after the quiet wait, so a late request still gets the stub of
        // the test that sent it.
        backend.Backend.start().replies.clear();
        super.afterTest(method, bootstrappedMethod);
    }

    /** The backend's request count once a late request of an earlier test can no longer arrive (300 ms quiet). */
    public static int quietRequestCount() {
        // Samples the log size, sleeps 300 ms and compares, stopping once two samples agree or 5 s
        // have passed. Example: 10 then 12 loops again, 12 then 12 returns 12; at the deadline the
        // earlier sample is returned.
        int count;
        long end = System.currentTimeMillis() + 5000;
        do {
            count = backend.Backend.start().requests().size();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (count != backend.Backend.start().requests().size() && System.currentTimeMillis() < end);
        return count;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under backend come from the plain loader, so every sandboxed test sees the same
        // static backend state.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend").build();
    }
}
