package net.belnetec.androidsdk.common;

// Runs one blocking probe on a disposable daemon thread; a probe that does not finish in time
// is abandoned.
final class TimedProbe {
    private TimedProbe() {
    }

    /**
     * Runs the given runnable on a daemon thread and waits at most the given timeout.
     *
     * @param label      short label used in the failure notice.
     * @param threadName name of the runner thread.
     * @param timeoutMs  timeout in milliseconds.
     * @param outcome    short outcome text used in the failure notice.
     * @param runner     probe runnable.
     * @return true when the runner finished in time, false on a timeout, interruption or start failure.
     */
    static boolean run(String label, String threadName, int timeoutMs, String outcome, Runnable runner) {
        Thread probeThread = new Thread(runner, threadName);
        // A daemon thread, so an abandoned probe that never returns does not keep the process
        // alive.
        probeThread.setDaemon(true);
        try {
            probeThread.start();
            probeThread.join(timeoutMs);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            Log.fw("Device spec: %s interrupted, %s", label, outcome);
            return false;
        }
        catch (Throwable t) {
            Log.fw("Device spec: %s not started (%s), %s", label, t, outcome);
            return false;
        }
        // After a timeout the thread keeps running. Whatever it produces later must not be used.
        if (probeThread.isAlive()) {
            Log.fw("Device spec: %s timed out after %d ms, %s", label, timeoutMs, outcome);
            return false;
        }
        return true;
    }
}
