/*
 * Robolectric test runner that starts the backend server each time it is created for a test class.
 * It also keeps two packages out of Robolectric's instrumenting class loader.
 */
package rs.vallerel.orionring2;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Apache HttpClient's org.apache.http classes taken from its own jar rather
 * than the few older ones android-all holds, and the backend stand-in started (its classes shared
 * with the tests, so they see the running server's store).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            // A failure to start is rethrown as InitializationError, so the test class reports an
            // initialization error instead of running its tests.
            backend.Backend.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Packages that are not acquired load through the parent class loader, so the tests and
        // the server share the same classes and static state.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("backend")
                .build();
    }
}
