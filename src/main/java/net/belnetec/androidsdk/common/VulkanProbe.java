package net.belnetec.androidsdk.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

// Collects Vulkan physical-device identity through the optional native library. The call
// runs on a worker thread with a deadline: on any failure, hang or missing library every
// caller falls back to GLES data, and a hung worker is abandoned.
final class VulkanProbe {
    /**
     * Record layout: apiVersion at 0, vendorId at 4, type at 8, an 8-byte heap size at 16, and a
     * 256-byte name at 24. 24 + 256 = 280.
     */
    static final int RecordSize = 280;
    private static final int DeviceTypeCpu = 4;
    private static final int TimeoutMs = 1000;

    // byte offsets within each fixed 280-byte device record of the native buffer
    private static final int VendorOffset = 4;
    private static final int TypeOffset = 8;
    private static final int HeapOffset = 16;
    private static final int NameOffset = 24;
    private static final int NameSize = 256;

    private static final Charset Utf8 = Charset.forName("UTF-8");

    private VulkanProbe() {
    }

    /**
     * Selected Vulkan device identity.
     */
    static final class Result {
        int apiVersion;
        int vendorId;
        long deviceLocalHeapBytes;
        String deviceName;
    }

    /**
     * Probes the Vulkan loader with a hard timeout.
     *
     * @return selected device identity or null when Vulkan data is unavailable.
     */
    static Result probe() {
        // A one-element array carries the result out of the anonymous runnable.
        final Result[] box = new Result[1];
        boolean done = TimedProbe.run("vulkan probe", "rsl-vulkan-probe", TimeoutMs,
            "gpu fields from GLES", new Runnable() {
                @Override
                public void run() {
                    box[0] = query();
                }
            });
        // After a timeout the worker may still fill box[0] later; that value is discarded.
        return done ? box[0] : null;
    }

    private static Result query() {
        try {
            // Loading happens inside the worker, so a missing library or a stalled load is bounded
            // by the same timeout.
            System.loadLibrary("rsl_vulkan");
            return select(nativeProbe());
        }
        catch (Throwable t) {
            Log.fw("Device spec: vulkan probe unavailable (%s), gpu fields from GLES", t);
        }
        return null;
    }

    /**
     * Selects a representative device: the non-CPU physical device with the highest
     * supported API version, ties broken by the first enumerated. Falls back to the CPU
     * device when no better candidate exists.
     *
     * @param records concatenated fixed-size records from the native probe.
     * @return selected device identity or null when no valid record exists.
     */
    static Result select(byte[] records) {
        // A buffer that is not a whole number of records is rejected entirely.
        if (records == null || records.length == 0 || records.length % RecordSize != 0)
            return null;

        ByteBuffer buf = ByteBuffer.wrap(records).order(ByteOrder.LITTLE_ENDIAN);
        Result gpu = null;
        Result cpu = null;
        for (int off = 0; off < records.length; off += RecordSize) {
            int apiVersion = buf.getInt(off);
            int type = buf.getInt(off + TypeOffset);
            // CPU and non-CPU devices are tracked separately. A later device replaces the current
            // one only with a strictly higher apiVersion, so the first of equal versions stays.
            Result best = type == DeviceTypeCpu ? cpu : gpu;
            if (best != null && apiVersion <= best.apiVersion)
                continue;

            Result candidate = new Result();
            candidate.apiVersion = apiVersion;
            candidate.vendorId = buf.getInt(off + VendorOffset);
            candidate.deviceLocalHeapBytes = buf.getLong(off + HeapOffset);
            candidate.deviceName = name(records, off + NameOffset);
            if (type == DeviceTypeCpu)
                cpu = candidate;
            else
                gpu = candidate;
        }
        return gpu != null ? gpu : cpu;
    }

    /**
     * Converts a byte size to mebibytes when it looks like a plausible value.
     *
     * @param bytes heap size in bytes.
     * @return mebibytes or null for a missing or absurd value.
     */
    static Integer heapMb(long bytes) {
        if (bytes <= 0)
            return null;
        // Shifting by 20 divides by 1 MiB, rounding down: 3221225472 bytes gives 3072. Anything
        // under 1 MiB gives null.
        long mb = bytes >>> 20;
        if (mb <= 0 || mb > Integer.MAX_VALUE)
            return null;
        return (int)mb;
    }

    private static String name(byte[] records, int offset) {
        int len = 0;
        // The name ends at the first NUL, or after 256 bytes if it has none.
        while (len < NameSize && records[offset + len] != 0)
            len++;
        return new String(records, offset, len, Utf8);
    }

    private static native byte[] nativeProbe();
}
