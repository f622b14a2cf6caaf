package net.belnetec.androidsdk.common;

// Single-flight gate for device spec syncs: a request made while an attempt is
// running only raises a pending flag, and the attempt is run once more when the
// current one reports done().
public final class DeviceSpecSync {

    private final Runnable _work;
    private boolean _running;
    private boolean _pending;

    public DeviceSpecSync(Runnable work) {
        _work = work;
    }

    /**
     * Runs the work on the caller's thread; the work must call done() when it ends, even
     * asynchronously, or every later request only sets the pending flag.
     */
    public void request() {
        if (!tryBegin()) {
            return;
        }
        try {
            _work.run();
        }
        catch (Throwable t) {
            // Never leave the gate latched after a failed start.
            finish();
            throw t;
        }
    }

    public void done() {
        if (finish()) {
            request();
        }
    }

    synchronized boolean tryBegin() {
        if (_running) {
            _pending = true;
            return false;
        }
        _running = true;
        _pending = false;
        return true;
    }

    synchronized boolean finish() {
        _running = false;
        final boolean rerun = _pending;
        _pending = false;
        return rerun;
    }

    public synchronized boolean running() {
        return _running;
    }
}
