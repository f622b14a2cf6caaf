/*
 * Builds one snapshot of device, OS, hardware, screen, install and identifier facts and serializes
 * it as JSON together with an MD5 hash of a fixed canonical text. spec() collects the snapshot
 * lazily. Off the main thread it stores the result in a volatile field under _lock, while
 * main-thread calls get an uncached snapshot that skips the service-identifier reads. The
 * platform, installer and virtual-environment host are resolved once under a separate lock and
 * reused by every collection. Collectors turn blanks, placeholders and non-positive numbers into
 * null, and seal() must run after the last field change so the hash and the landscape screen order
 * match the fields.
 */
package net.belnetec.androidsdk.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSpecCollector {

    // Lazy snapshot, cached once collected off the main thread. Main-thread requests
    // before that get a transient, uncached snapshot without service identifiers.
    private static volatile Spec _spec;
    /**
     * Guards the write of _spec in spec() and the copy-and-replace in updateStoreCountry; the fast
     * path in spec() reads the volatile field without it.
     */
    private static final Object _lock = new Object();

    /**
     * Null means not yet determined; once set it is never reset, so the first call that has a
     * context fixes the platform for the lifetime of the class.
     */
    private static Boolean _hpe;
    /**
     * Guards _hpe and the installer fields; resolveInstallSource relies on its callers already
     * holding this lock.
     */
    private static final Object _envLock = new Object();

    /**
     * Stays false while no context exists, so the installer and host are retried on the next call
     * instead of caching nulls.
     */
    private static boolean _installerResolved;
    private static String _installer;
    /**
     * Null both when no host was detected and before resolution; _installerResolved tells these
     * two cases apart.
     */
    private static String _virtualHost;

    /**
     * Returns null when JSON building fails; a collection triggered here follows the same
     * main-thread rule as spec().
     */
    public static String getJson() {
        try {
            return spec().toJson().toString();
        } catch (JSONException e) {
            Log.fe("Device spec json failed: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Can be null when the MD5 digest failed during seal().
     */
    public static String getHash() {
        return spec().specsHash;
    }

    /*
     * Installers whose Google Advertising ID / App Set ID are not read: for these
     * the device spec carries empty id slots. Other identifiers (android_id, mcc,
     * mnc, oaid) still report normally.
     */
    static final Set<String> GoogleIdUnreliableInstallers =
            new HashSet<String>(Arrays.asList("com.gbox.android",   // GBOX
                    "com.aurora.store", // Aurora Store
                    "com.apkpure.aegon")); // APKPure

    // `standalone` when SdkUtils reports an HPE environment, `android` otherwise.
    public static String getPlatform() {
        return getPlatform(CurrentContextStorage.getAppContext());
    }

    public static String getPlatform(Context ctx) {
        synchronized (_envLock) {
            if (_hpe == null) {
                if (ctx == null)
                    return "android"; // hpe unknown without a context; not cached

                _hpe = SdkUtils.getHpe(ctx);
            }
            return _hpe ? "standalone" : "android";
        }
    }

    // Detected virtual environment host when the probe recognizes one (e.g. GBOX),
    // otherwise the installing package name.
    static String getInstallSource() {
        synchronized (_envLock) {
            if (!resolveInstallSource())
                return null; // no context yet: don't cache the partial answer
            return _virtualHost != null ? _virtualHost : _installer;
        }
    }

    // Detected environment host (E.g. GBOX), independent of the installer package.
    static String getVirtualHost() {
        synchronized (_envLock) {
            return resolveInstallSource() ? _virtualHost : null;
        }
    }

    // Resolves the installer and the environment probe once, only after a context
    // is available.
    private static boolean resolveInstallSource() {
        // Must run under _envLock: it reads and writes the shared installer fields without any
        // locking of its own.
        if (!_installerResolved) {
            Context ctx = CurrentContextStorage.getAppContext();
            if (ctx == null) {
                return false;
            }
            // The installer is stored even when the probe finds a host: getInstallSource prefers
            // the host, and getVirtualHost ignores the installer.
            _installer = collectInstallSource(ctx);
            _virtualHost = VirtualEnvProbe.probe(ctx);
            // Set after both lookups, so later calls return the stored answers without querying
            // the PackageManager or the probe again.
            _installerResolved = true;
            if (_virtualHost != null) {
                Log.fi("Device spec: virtual environment host %s", _virtualHost);
            }
        }
        return true;
    }

    private static Spec spec() {
        // Single volatile read; once a snapshot is published, every call returns here without
        // locking.
        final Spec ready = _spec;
        if (ready != null) {
            return ready;
        }
        // Main-thread callers never take _lock and never read service identifiers, so they do not
        // wait on a background collection that holds the lock.
        if (DeviceIdentifiers.onMainThread()) {
            Log.w("Device spec requested on the main thread before the background collection: snapshot without service identifiers, not cached");
            return collect(false);
        }
        // Second null check under the lock, so that concurrent background callers collect only
        // once.
        synchronized (_lock) {
            if (_spec == null) {
                _spec = collect(true);
            }
            return _spec;
        }
    }

    public static boolean updateStoreCountry(String value) {
        // Blank or "unknown" input is rejected with false, the same result as an unchanged value.
        final String country = clean(value);
        if (country == null) {
            return false;
        }
        synchronized (_lock) {
            // Not collected yet: the collection reads getStoreCountry itself.
            if (_spec == null || country.equals(_spec.storeCountry)) {
                return false;
            }
            // Copy-on-write: the published Spec is never mutated, so readers holding the old
            // reference still see a hash that matches its fields; the copy is resealed before it
            // is published.
            final Spec updated = new Spec(_spec);
            updated.storeCountry = country;
            updated.seal();
            _spec = updated;
            Log.fd("Device spec store country updated (%s)", updated.specsHash);
            return true;
        }
    }

    /**
     * identifiers=false skips the Advertising ID, OAID and App Set ID reads. A null context still
     * yields a sealed spec with the build, CPU, locale and app-config fields.
     */
    private static Spec collect(boolean identifiers) {
        final Context ctx = CurrentContextStorage.getAppContext();
        if (ctx == null) {
            Log.w("Device spec: no context, screen/ram/install_source/identifiers unavailable");
        }

        final Spec spec = new Spec();
        // getPlatform() looks up CurrentContextStorage again itself rather than using ctx.
        spec.platform = getPlatform();
        spec.manufacturer = clean(Build.MANUFACTURER);
        spec.model = clean(Build.MODEL);
        spec.osName = "Android";
        spec.osVersion = clean(Build.VERSION.RELEASE);
        spec.osApiLevel = positiveOrNull(Build.VERSION.SDK_INT);
        spec.soc = collectSoc();
        spec.cpuModel = collectCpuModel();
        spec.cpuCores = positiveOrNull(Runtime.getRuntime().availableProcessors());
        spec.locale = collectLocale();
        // Called even without a context, in which case it reports handheld.
        spec.deviceType = collectDeviceType(ctx);
        if (ctx != null) {
            spec.ramMb = collectRamMb(ctx);
            collectScreen(ctx, spec);
            // Must precede collectIdentifiers, which decides on the Google identifiers from
            // spec.installSource.
            spec.installSource = getInstallSource();

            // The install and update times need the PackageManager, so without a context both stay
            // null.
            collectAppTimes(ctx, spec);
        }

        spec.appVersion = clean(ClientConfig.getAppVersion());
        spec.appBuild = ClientConfig.getAppBuildString();
        // ctx may be null here; ClientConfig receives it as it is.
        spec.storeCountry = clean(ClientConfig.getStoreCountry(ctx));
        collectIdentifiers(ctx, spec, identifiers);

        // Runs even with a null context: the Vulkan probe takes no context, and only the
        // system-feature fallback for the version is skipped.
        collectGpu(ctx, spec);

        // Must be the last step: the hash has to cover every field set above, and seal() also
        // swaps portrait screen sizes.
        spec.seal();
        Log.fd("Device spec collected (%s)", spec.specsHash);

        return spec;
    }

    // Android ID and the SIM operator are read for every request. Advertising ID,
    // OAID and App Set ID are read only when service identifiers are requested;
    // virtual environments and unreliable installers (see GoogleIdUnreliableInstallers)
    // get null Google identifier slots.
    private static void collectIdentifiers(Context ctx, Spec spec, boolean network) {
        // Without a context even the Android ID and the SIM operator are skipped, and only the
        // advertising status is set.
        if (ctx == null) {
            spec.advertisingIdStatus = "unavailable";
            return;
        }

        spec.androidId = DeviceIdentifiers.androidId(ctx);
        final String[] operator = DeviceIdentifiers.simOperator(ctx);
        // The array is read as [mcc, mnc]; a null result leaves both fields null.
        if (operator != null) {
            spec.mcc = operator[0];
            spec.mnc = operator[1];
        }

        if (!network) {
            spec.advertisingIdStatus = "unavailable";
            return;
        }

        // Any detected virtual host blocks the Google identifiers whatever the installer is; the
        // OAID below is read in either case.
        final boolean readGoogleIds = getVirtualHost() == null && readsGoogleIdentifiers(spec.installSource);
        if (readGoogleIds) {
            final DeviceIdentifiers.AdResult adId = DeviceIdentifiers.advertisingId(ctx);
            spec.advertisingId = adId.id;
            spec.advertisingIdStatus = adId.status;
        }
        else {
            spec.advertisingId = null;
            spec.advertisingIdStatus = "unavailable";
        }

        final DeviceIdentifiers.AdResult oaid = DeviceIdentifiers.oaid(ctx);
        // A null result leaves both OAID fields null, so the JSON omits them.
        if (oaid != null) {
            spec.oaid = oaid.id;
            spec.oaidStatus = oaid.status;
        }

        // The App Set ID follows the same installer and host decision as the Advertising ID.
        spec.appSetId = readGoogleIds ? DeviceIdentifiers.appSetId(ctx) : null;
    }

    // True when Google-service identifiers (Advertising ID, App Set ID) may be
    // read and reported for this installer — see GoogleIdUnreliableInstallers.
    static boolean readsGoogleIdentifiers(String installSource) {
        // A null installer (unknown, or no context) is allowed; only exact package-name matches
        // are excluded.
        return installSource == null || !GoogleIdUnreliableInstallers.contains(installSource);
    }

    // `tablet` for sw>=600dp screens, `handheld` otherwise (contract enum).
    static String collectDeviceType(Context ctx) {
        // Any failure while reading the configuration falls through to handheld. Example:
        // smallestScreenWidthDp 600 gives tablet, and 599 gives handheld.
        try {
            final Resources res = ctx == null ? null : ctx.getResources();
            final Configuration cfg = res == null ? null : res.getConfiguration();
            if (cfg != null && cfg.smallestScreenWidthDp >= 600) {
                return "tablet";
            }
        }
        catch (Exception ignored) {
        }
        return "handheld";
    }

    // API 31+ exposes the SoC model directly; otherwise fall back to the hardware
    // name, then the board.
    private static String collectSoc() {
        // SOC_MODEL exists only from API 31, so older releases never read it; the value is
        // lowercased like both fallbacks.
        final String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? clean(Build.SOC_MODEL) : null;
        if (soc != null) {
            return soc.toLowerCase(Locale.US);
        }

        // Example: on API 30 with hardware "QCOM", the case-insensitive check rejects it and the
        // lowercased board is returned instead.
        final String hardware = clean(Build.HARDWARE);
        // "qcom" is a generic platform bucket, useless for fingerprinting.
        if (hardware != null && !hardware.equalsIgnoreCase("qcom")) {
            return hardware.toLowerCase(Locale.US);
        }

        final String board = clean(Build.BOARD);
        return board == null ? null : board.toLowerCase(Locale.US);
    }

    // Primary supported ABI.
    private static String collectCpuModel() {
        // The first entry is the most preferred ABI; an array whose first entry is blank or
        // "unknown" drops to the JVM os.arch property.
        final String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0) {
            final String abi = clean(abis[0]);
            if (abi != null) {
                return abi;
            }
        }
        // No usable ABI entry.
        return clean(System.getProperty("os.arch"));
    }

    // IETF language tag ("ru-RU"): "und" is the missing-value placeholder, so
    // malformed or absent locale data maps to null.
    private static String collectLocale() {
        try {
            final Locale locale = Locale.getDefault();
            if (locale == null) {
                return null;
            }
            final String tag = clean(locale.toLanguageTag());
            // Locale.ROOT and other locales with no language yield "und" from toLanguageTag, so
            // they report null.
            return "und".equals(tag) ? null : tag;
        }
        catch (Exception e) {
            Log.fw("Device spec: locale unavailable: %s", e.getMessage());
            return null;
        }
    }

    // Total RAM in MB from ActivityManager.MemoryInfo.totalMem.
    private static Integer collectRamMb(Context ctx) {
        try {
            final ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // The long is divided first and then narrowed: 8,000,000,000 bytes gives 7629 MB, and
            // a zero total gives null.
            return positiveOrNull((int) (mi.totalMem / (1024 * 1024)));
        }
        catch (Exception e) {
            Log.fw("Device spec: ram unavailable: %s", e.getMessage());
            return null;
        }
    }

    // GPU name, vendor and device-local heap from Vulkan when available;
    // otherwise the OpenGL ES renderer plus the system Vulkan feature version.
    private static void collectGpu(Context ctx, Spec spec) {
        // A non-null Vulkan result supplies every GPU field, including VRAM, and both the OpenGL
        // ES probe and the feature lookup are skipped.
        final VulkanProbe.Result gpu = VulkanProbe.probe();
        if (gpu != null) {
            applyVulkan(spec, gpu);
            return;
        }

        // On this path vramMb stays null, and a null probe result leaves the name and vendor null
        // too.
        applyGles(spec, GpuProbe.probe());

        if (ctx != null) {
            spec.vulkanVersion = collectVulkanVersion(ctx);
        }
    }

    static void applyVulkan(Spec spec, VulkanProbe.Result gpu) {
        spec.gpuName = clean(gpu.deviceName);
        spec.gpuVendor = VulkanVendors.name(gpu.vendorId);
        spec.vramMb = VulkanProbe.heapMb(gpu.deviceLocalHeapBytes);
        spec.vulkanVersion = formatVulkanVersion(gpu.apiVersion);
        Log.fd("Device spec: gpu via vulkan: %s / 0x%04X, device-local heap %s MB, api %s",
                spec.gpuName, gpu.vendorId, spec.vramMb, spec.vulkanVersion);
    }

    static void applyGles(Spec spec, GpuProbe.Result gpu) {
        if (gpu == null) {
            return; // gpu fields stay null, the spec omits them
        }
        spec.gpuName = clean(gpu.renderer);
        spec.gpuVendor = clean(gpu.vendor);
    }

    // getRealMetrics reports the full screen size; seal() orders it landscape.
    private static void collectScreen(Context ctx, Spec spec) {
        // Any exception leaves all three screen fields null.
        try {
            final Display display = defaultDisplay(ctx);
            if (display != null) {
                final DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                // The density is the mean of the x and y values, later rounded to one decimal:
                // 401.5 and 403.5 average to 402.5.
                spec.setScreen(metrics.widthPixels, metrics.heightPixels,
                        (metrics.xdpi + metrics.ydpi) / 2.0);
            }
        }
        catch (Exception e) {
            Log.fw("Device spec: real metrics unavailable: %s", e.getMessage());
        }
    }

    // API 30+ from the DisplayManager, older via WindowManager.
    @SuppressWarnings("deprecation")
    private static Display defaultDisplay(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            return dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
        }
        final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        return wm == null ? null : wm.getDefaultDisplay();
    }

    // Install and update times in seconds; a missing/zero time leaves the field null.
    private static void collectAppTimes(Context ctx, Spec spec) {
        try {
            // Flags 0 requests only the base package info, which carries both timestamps;
            // Throwable is caught, so any PackageManager failure leaves the times null.
            final PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            spec.appInstalledAt = positiveSecondsOrNull(info.firstInstallTime);
            spec.appUpdatedAt = positiveSecondsOrNull(info.lastUpdateTime);
        }
        catch (Throwable e) {
            Log.fw("Device spec: package info unavailable: %s", e.getMessage());
        }
    }

    // Vulkan version from the system feature declared by the OS.
    static String collectVulkanVersion(Context ctx) {
        try {
            return vulkanVersionFromFeatures(ctx.getPackageManager().getSystemAvailableFeatures());
        }
        catch (Throwable e) {
            Log.fw("Device spec: system features unavailable: %s", e.getMessage());
            return null;
        }
    }

    static String vulkanVersionFromFeatures(FeatureInfo[] features) {
        if (features == null) {
            return null;
        }
        for (final FeatureInfo feature : features) {
            // Only the first matching entry counts, and null entries in the array are skipped.
            if (feature != null && "android.hardware.vulkan.version".equals(feature.name)) {
                return formatVulkanVersion(feature.version);
            }
        }
        return null;
    }

    // Vulkan version word: major(10) | minor(10) | patch(12).
    static String formatVulkanVersion(int packed) {
        // Zero and negative words map to null. Example: (1<<22)|(3<<12)|0 = 4206592 formats as
        // "1.3.0", and 4198528 gives "1.1.128".
        if (packed <= 0) {
            return null;
        }
        // Unsigned shifts plus masks extract the 10-bit minor and the 12-bit patch; the major is
        // every bit from 22 upward.
        return (packed >>> 22) + "." + ((packed >>> 12) & 0x3FF) + "." + (packed & 0xFFF);
    }

    private static String collectInstallSource(Context ctx) {
        try {
            final PackageManager pm = ctx.getPackageManager();
            final String packageName = ctx.getPackageName();
            // Both branches pass through clean(), so an empty installer name reports null, the
            // same as a missing one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return clean(pm.getInstallSourceInfo(packageName).getInstallingPackageName());
            }
            return clean(pm.getInstallerPackageName(packageName));
        }
        catch (Exception e) {
            Log.fw("Device spec: installer unavailable: %s", e.getMessage());
            return null;
        }
    }

    // Empties and literal placeholders ("unknown") carry no value: normalize once
    // so the hash and payload agree on them.
    private static String clean(String value) {
        // Example: "  abc " gives "abc", while "", "   " and " Unknown " give null.
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        if (trimmed.length() < 1 || trimmed.equalsIgnoreCase("unknown")) {
            return null;
        }
        return trimmed;
    }

    private static Integer positiveOrNull(int value) {
        // Zero and negative values become null, so they are left out of the JSON and leave empty
        // lines in canon().
        return value > 0 ? value : null;
    }

    private static Long positiveSecondsOrNull(long millisSinceEpoch) {
        // Integer division truncates: 5500 ms gives 5 s, and 0 or a negative value gives null.
        return millisSinceEpoch > 0 ? (millisSinceEpoch / 1000) : null;
    }

    private static Double roundDpiOrNull(double dpi) {
        // Math.rint rounds half to even on the scaled value: 420.37 gives 420.4, 440.25 gives
        // 440.2, and a non-positive dpi gives null.
        return dpi > 0 ? (Math.rint(dpi * 10) / 10) : null;
    }

    private static String md5Hex(String input) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] digest = md.digest(input.getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                // Masking maps each byte to 0..255 and the leading zero keeps two digits per byte,
                // so a successful digest is always 32 lowercase hex characters.
                final int b = digest[i] & 0xFF;
                if (b < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(b));
            }
            return sb.toString();
        }
        catch (Exception e) {
            // On failure specsHash becomes null, which drops specs_hash from the JSON and makes
            // getHash return null.
            Log.fe("Device spec hash failed: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Mutable record of one snapshot. canon() feeds the hash and toJson() the payload, and the two
     * use different key names for many fields.
     */
    static final class Spec {

        String platform;
        String manufacturer;
        String model;
        String osName;
        String osVersion;
        Integer osApiLevel;
        String soc;
        String cpuModel;
        Integer cpuCores;
        Integer ramMb;
        String gpuName;
        String gpuVendor;
        Integer vramMb;
        Integer screenWidth;
        Integer screenHeight;
        Double screenDpi;
        String locale;
        String deviceType;
        String installSource;
        String androidId;
        String advertisingId;
        String advertisingIdStatus;
        String oaid;
        String oaidStatus;
        String appSetId;
        String mcc;
        String mnc;
        Long appInstalledAt;
        Long appUpdatedAt;
        String appVersion;
        String appBuild;
        String storeCountry;
        String vulkanVersion;
        /**
         * Set only by seal(); the copy constructor carries the old value until the copy is
         * resealed.
         */
        String specsHash;

        Spec() {
        }

        /**
         * Field-by-field copy used by updateStoreCountry. A field left out here, in canon() or in
         * toJson() is lost on update or missing from the hash or payload.
         */
        Spec(Spec source) {
            platform = source.platform;
            manufacturer = source.manufacturer;
            model = source.model;
            osName = source.osName;
            osVersion = source.osVersion;
            osApiLevel = source.osApiLevel;
            soc = source.soc;
            cpuModel = source.cpuModel;
            cpuCores = source.cpuCores;
            ramMb = source.ramMb;
            gpuName = source.gpuName;
            gpuVendor = source.gpuVendor;
            vramMb = source.vramMb;
            screenWidth = source.screenWidth;
            screenHeight = source.screenHeight;
            screenDpi = source.screenDpi;
            locale = source.locale;
            deviceType = source.deviceType;
            installSource = source.installSource;
            androidId = source.androidId;
            advertisingId = source.advertisingId;
            advertisingIdStatus = source.advertisingIdStatus;
            oaid = source.oaid;
            oaidStatus = source.oaidStatus;
            appSetId = source.appSetId;
            mcc = source.mcc;
            mnc = source.mnc;
            appInstalledAt = source.appInstalledAt;
            appUpdatedAt = source.appUpdatedAt;
            appVersion = source.appVersion;
            appBuild = source.appBuild;
            storeCountry = source.storeCountry;
            vulkanVersion = source.vulkanVersion;
            specsHash = source.specsHash;
        }

        /**
         * A non-positive width, height or density becomes null on its own, independently of the
         * other two.
         */
        void setScreen(int width, int height, double dpi) {
            screenWidth = positiveOrNull(width);
            screenHeight = positiveOrNull(height);
            screenDpi = roundDpiOrNull(dpi);
        }

        void seal() {
            // Contract: screen dimensions are reported landscape (width >= height).
            if (screenWidth != null && screenHeight != null && screenWidth < screenHeight) {
                final int tmp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = tmp;
            }
            // Hashing after the swap makes the hash see the same landscape order as the JSON; for
            // example, 1080x2400 is stored and hashed as 2400x1080.
            specsHash = md5Hex(canon());
        }

        // Canonical hash string: spec keys in contract order, "key=value" lines.
        // Changing this layout changes every specs_hash.
        String canon() {
            // Every key is written even when its value is null, as an empty "key=" line, including
            // slots this collector never fills, so the text always has the same lines in the same
            // order.
            final StringBuilder sb = new StringBuilder();
            appendField(sb, "platform", platform);
            appendField(sb, "manufacturer", manufacturer);
            appendField(sb, "model", model);
            appendField(sb, "os_name", osName);
            appendField(sb, "os_version", osVersion);
            appendField(sb, "os_api_level", osApiLevel);
            appendField(sb, "soc", soc);
            appendField(sb, "cpu_model", cpuModel);
            appendField(sb, "cpu_cores", cpuCores);
            appendField(sb, "ram_mb", ramMb);
            appendField(sb, "gpu_name", gpuName);
            appendField(sb, "gpu_vendor", gpuVendor);
            appendField(sb, "vram_mb", vramMb);
            appendField(sb, "screen_width", screenWidth);
            appendField(sb, "screen_height", screenHeight);
            appendField(sb, "screen_dpi", screenDpi);
            appendField(sb, "locale", locale);
            appendField(sb, "device_type", deviceType);
            appendField(sb, "install_source", installSource);
            appendField(sb, "android_id", androidId);
            appendField(sb, "vendor_id", null);
            appendField(sb, "desktop_device_id", null);
            appendField(sb, "advertising_id", advertisingId);
            appendField(sb, "advertising_id_status", advertisingIdStatus);
            appendField(sb, "oaid", oaid);
            appendField(sb, "oaid_status", oaidStatus);
            appendField(sb, "app_set_id", appSetId);
            appendField(sb, "mcc", mcc);
            appendField(sb, "mnc", mnc);
            appendField(sb, "app_installed_at", appInstalledAt);
            appendField(sb, "app_updated_at", appUpdatedAt);
            appendField(sb, "app_version", appVersion);
            appendField(sb, "app_build", appBuild);
            appendField(sb, "store_country", storeCountry);
            appendField(sb, "vulkan_version", vulkanVersion);
            appendField(sb, "directx_feature_level", null);
            appendField(sb, "metal_family", null);
            appendField(sb, "browser", null);
            appendField(sb, "user_agent", null);
            return sb.toString();
        }

        JSONObject toJson() throws JSONException {
            // Keys differ from canon(): many carry a last_seen_ prefix, and specs_hash appears
            // only here, so renaming a JSON key leaves the hash unchanged.
            final JSONObject o = new JSONObject();
            put(o, "platform", platform);
            put(o, "manufacturer", manufacturer);
            put(o, "model", model);
            put(o, "os_name", osName);
            put(o, "last_seen_os_version", osVersion);
            put(o, "last_seen_os_api_level", osApiLevel);
            put(o, "soc", soc);
            put(o, "cpu_model", cpuModel);
            put(o, "cpu_cores", cpuCores);
            put(o, "ram_mb", ramMb);
            put(o, "gpu_name", gpuName);
            put(o, "gpu_vendor", gpuVendor);
            put(o, "vram_mb", vramMb);
            put(o, "last_seen_screen_width", screenWidth);
            put(o, "last_seen_screen_height", screenHeight);
            put(o, "last_seen_screen_dpi", screenDpi);
            put(o, "last_seen_locale", locale);
            put(o, "device_type", deviceType);
            put(o, "last_seen_install_source", installSource);
            put(o, "last_seen_android_id", androidId);
            put(o, "last_seen_advertising_id", advertisingId);
            put(o, "last_seen_advertising_id_status", advertisingIdStatus);
            put(o, "last_seen_oaid", oaid);
            put(o, "last_seen_oaid_status", oaidStatus);
            put(o, "last_seen_app_set_id", appSetId);
            put(o, "last_seen_mcc", mcc);
            put(o, "last_seen_mnc", mnc);
            put(o, "last_seen_app_installed_at", appInstalledAt);
            put(o, "last_seen_app_updated_at", appUpdatedAt);
            put(o, "last_seen_app_version", appVersion);
            put(o, "last_seen_app_build", appBuild);
            put(o, "last_seen_store_country", storeCountry);
            put(o, "vulkan_version", vulkanVersion);
            put(o, "specs_hash", specsHash);
            return o;
        }

        private static void put(JSONObject o, String key, Object value) throws JSONException {
            // A null value omits the key instead of writing JSON null.
            if (value != null) {
                o.put(key, value);
            }
        }

        private static void appendField(StringBuilder sb, String key, Object value) {
            sb.append(key).append('=');
            if (value != null) {
                // Only Double values get special formatting; Integer and Long values use toString.
                sb.append(value instanceof Double ? formatDouble((Double) value) : value.toString());
            }
            sb.append('\n');
        }

        // Locale.US keeps the decimal point independent of the device locale.
        private static String formatDouble(double v) {
            // Whole values drop the decimal part: 420.0 gives "420", and 402.5 gives "402.5".
            return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.US, "%.1f", v);
        }
    }
}
