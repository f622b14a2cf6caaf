package net.belnetec.androidsdk;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.ClientConfig;

/**
 * Helpers for the account and user tests: a second install of the game on the same server, and a
 * listener that records what the SDK reports.
 */
public abstract class AccountsTestBase extends SdkTestBase {

    protected void authenticateAndWait() {
        authenticate();
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
    }

    protected static UUID mainId() {
        return SdkMain.getAccountManager().getMainAccount().getId();
    }

    /** Starts the SDK as a fresh install would: no stored account or device credentials. */
    protected void newInstall() throws Exception {
        ClientConfig.getSharedPrefs(activity).edit().clear().commit();
        restartSdk();
    }

    /** Records the value or the error ("failed: ...") that the SDK reports. */
    protected static final class Heard<T> implements AsyncTaskWithResultListener<T> {
        final List<Object> results = new ArrayList<>();

        @Override
        public void onTaskSucceeded(T value) {
            results.add(value);
        }

        @Override
        public void onTaskFailed(String error) {
            results.add("failed: " + error);
        }

        @SuppressWarnings("unchecked")
        T value() {
            waitFor(() -> !results.isEmpty());
            Object result = results.get(0);
            if (result instanceof String && ((String) result).startsWith("failed: "))
                fail((String) result);
            return (T) result;
        }

        String error() {
            waitFor(() -> !results.isEmpty());
            Object result = results.get(0);
            if (!(result instanceof String) || !((String) result).startsWith("failed: "))
                fail("succeeded with " + result);
            return ((String) result).substring("failed: ".length());
        }
    }
}
