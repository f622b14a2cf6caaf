package net.belnetec.androidsdk.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// Detects a virtual hosting environment the app runs in and reports the host package.
final class VirtualEnvProbe {
    private VirtualEnvProbe() {
    }

    /**
     * Detects the hosting environment.
     *
     * @param context application context.
     * @return host package name or null when no environment is detected.
     */
    static String probe(Context context) {
        // Any throwable below ends in null with a warning, never an exception to the caller.
        try {
            String selfPackage = context.getPackageName();
            if (selfPackage == null || selfPackage.isEmpty())
                return null;

            // Each reader returns null on its own failure, so one missing signal does not stop the
            // rest.
            ApplicationInfo appInfo = readApplicationInfo(context);
            String processName = readProcessName();
            String cmdline = readCmdline();
            String dataDir = readDataDir(context, appInfo);
            String sourceDir = appInfo != null ? appInfo.sourceDir : null;
            String nativeLibraryDir = appInfo != null ? appInfo.nativeLibraryDir : null;
            String[] packages = readUidPackages(context);

            String host = detect(selfPackage, processName, cmdline, dataDir, sourceDir,
                nativeLibraryDir, packages);

            // strictly diagnostic: one debug line with the raw signals whenever nothing was found
            if (host == null && Log.checkLogLevel(LogLevel.Debug))
                Log.fd("Device spec: virtual environment not detected " +
                    "(dataDir %s, apk %s, lib %s, process %s, cmdline %s, uid packages %s) %s",
                    dataDir, sourceDir, nativeLibraryDir, processName, cmdline,
                    Arrays.toString(packages), diagnostics(context, appInfo));

            return host;
        }
        catch (Throwable t) {
            Log.fw("Device spec: virtual environment probe failed: %s", t.getMessage());
            return null;
        }
    }

    /**
     * Applies the hosting heuristics to the raw process and path signals.
     *
     * @param selfPackage      application package name.
     * @param processName      process name, may be null.
     * @param cmdline          trimmed /proc/self/cmdline, may be null.
     * @param dataDir          application data directory, may be null.
     * @param sourceDir        application package file path, may be null.
     * @param nativeLibraryDir native library directory, may be null.
     * @param packages         packages sharing the app uid, may be null.
     * @return host package name or null when no environment is detected.
     */
    static String detect(String selfPackage, String processName, String cmdline, String dataDir,
                         String sourceDir, String nativeLibraryDir, String[] packages) {
        if (selfPackage == null || selfPackage.isEmpty())
            return null;

        // Path signals come first, then process names, then the uid package list. The first
        // non-null host wins, so this order sets precedence.
        String host = hostFromPath(selfPackage, dataDir);
        if (host == null)
            host = hostFromPath(selfPackage, sourceDir);
        if (host == null)
            host = hostFromPath(selfPackage, nativeLibraryDir);
        if (host == null)
            host = hostFromProcessName(selfPackage, processName);
        if (host == null)
            host = hostFromProcessName(selfPackage, cmdline);
        if (host == null)
            host = hostFromUidPackages(selfPackage, packages);
        return host;
    }

    // Extracts a foreign package from each known path shape, requiring at least one segment
    // after it: data/user/<id>/<pkg>, data/data/<pkg>, mnt/expand/<uuid>/user/<id>/<pkg>.
    private static String hostFromPath(String selfPackage, String path) {
        if (path == null)
            return null;

        List<String> segments = new ArrayList<>();
        // Empty segments from leading, doubled or trailing slashes are dropped: "/data//data/x/y"
        // becomes data, data, x, y.
        for (String part : path.split("/")) {
            if (!part.isEmpty())
                segments.add(part);
        }

        int appIndex = firstAppSegment(segments);
        if (appIndex < 0 || appIndex >= segments.size())
            return null;

        String candidate = segments.get(appIndex);
        // The app's own package is never reported, nor is a segment that is not package-shaped.
        if (candidate.equals(selfPackage) || !looksLikePackage(candidate))
            return null;
        // The package must have a segment after it. "/data/data/com.host.app/files" gives
        // com.host.app, while "/data/data/com.host.app" alone gives null. So only a directory
        // nested inside another package's directory counts.
        if (appIndex + 1 >= segments.size())
            return null;

        return candidate;
    }

    // Returns the index of the first per-app directory segment in one of the path shapes.
    private static int firstAppSegment(List<String> segments) {
        // Matches "/data/user/0/..." or "/data/user_de/10/...". The user id must be all digits.
        if (segments.size() >= 3 && segments.get(0).equals("data") && isUserDir(segments.get(1)) && isDigits(segments.get(2)))
            return 3;
        if (segments.size() >= 2 && segments.get(0).equals("data") && segments.get(1).equals("data"))
            return 2;
        // The volume segment at index 2 is not checked.
        if (segments.size() >= 5 && segments.get(0).equals("mnt") && segments.get(1).equals("expand")
            && isUserDir(segments.get(3)) && isDigits(segments.get(4)))
            return 5;
        return -1;
    }

    private static boolean isUserDir(String segment) {
        return segment.equals("user") || segment.equals("user_de");
    }

    // Extracts the host package from a remapped process name, the part before the colon:
    // a name such as <host>:<app>:<id> or <host>:<id>.
    private static String hostFromProcessName(String selfPackage, String processName) {
        if (processName == null)
            return null;

        // Only the first colon counts: "com.host:com.app:p1" gives "com.host". A name without a
        // colon gives null.
        int colon = processName.indexOf(':');
        if (colon < 0)
            return null;

        String prefix = processName.substring(0, colon);
        // A name like "<self>:remote" is one of the app's own processes and is ignored.
        if (prefix.equals(selfPackage) || !looksLikePackage(prefix))
            return null;

        return prefix;
    }

    // Extracts a host package from the packages sharing the app uid: available only when
    // no shared-uid member is the app itself, so regular installs stay untouched.
    private static String hostFromUidPackages(String selfPackage, String[] packages) {
        if (packages == null)
            return null;

        for (String pkg : packages) {
            if (selfPackage.equals(pkg))
                return null;
        }

        // Returns the first package-shaped entry in the order the platform lists them. An empty
        // array gives null.
        for (String pkg : packages) {
            if (looksLikePackage(pkg))
                return pkg;
        }

        return null;
    }

    // True when the string looks like a java package name: at least two dotted segments of
    // letters, digits or underscores, each segment starting with a letter.
    static boolean looksLikePackage(String value) {
        // Examples: "com.example" and "a.b_1" pass; "com", "com..x", "1com.x", "_a.b" and "com.x."
        // fail.
        if (value == null || value.indexOf('.') < 0)
            return false;

        boolean segmentStart = true;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
                segmentStart = false;
                continue;
            }
            // A digit, underscore or dot at a segment start fails, and so does any other character
            // anywhere.
            if (segmentStart || !(c >= '0' && c <= '9' || c == '_' || c == '.'))
                return false;
            if (c == '.')
                segmentStart = true;
        }
        return !segmentStart;
    }

    private static boolean isDigits(String value) {
        // An empty segment is not a user id.
        if (value.isEmpty())
            return false;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9')
                return false;
        }
        return true;
    }

    private static ApplicationInfo readApplicationInfo(Context context) {
        try {
            return context.getApplicationInfo();
        }
        catch (Throwable t) {
            return null;
        }
    }

    private static String readDataDir(Context context, ApplicationInfo appInfo) {
        try {
            // ApplicationInfo.dataDir is preferred. The catch also covers platform versions that
            // lack Context.getDataDir.
            if (appInfo != null && appInfo.dataDir != null && !appInfo.dataDir.isEmpty())
                return appInfo.dataDir;
            return context.getDataDir().getAbsolutePath();
        }
        catch (Throwable t) {
            return null;
        }
    }

    private static String readProcessName() {
        try {
            // On platform versions without this method the error is caught and null is returned.
            return Application.getProcessName();
        }
        catch (Throwable t) {
            return null;
        }
    }

    private static String readCmdline() {
        try {
            InputStream input = new FileInputStream("/proc/self/cmdline");
            try {
                // cmdline holds NUL-separated arguments. Only the first argument within one
                // 4096-byte read is kept. A read of -1 leaves end at 0 and so returns null.
                byte[] buf = new byte[4096];
                int read = input.read(buf);
                int end = 0;
                while (end < read && buf[end] != 0)
                    end++;
                String value = new String(buf, 0, Math.max(end, 0), StandardCharsets.UTF_8).trim();
                return value.isEmpty() ? null : value;
            }
            finally {
                input.close();
            }
        }
        catch (Throwable t) {
            return null;
        }
    }

    private static String[] readUidPackages(Context context) {
        try {
            // This can return null; detect handles that.
            return context.getPackageManager().getPackagesForUid(android.os.Process.myUid());
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Best-effort raw process signals for diagnostics.
     *
     * @param context application context.
     * @param appInfo application info, may be null.
     * @return signal summary.
     */
    static String diagnostics(Context context, ApplicationInfo appInfo) {
        // A throwable cuts the field list short but keeps what was appended so far, followed by
        // the exception class name.
        StringBuilder builder = new StringBuilder("diag{");
        try {
            builder.append("myUid=").append(android.os.Process.myUid())
                .append(" appUid=").append(appInfo != null ? String.valueOf(appInfo.uid) : "-")
                .append(" kernelUid=").append(valueOr(kernelUid(), "-"))
                .append(" de=").append(appInfo != null ? valueOr(appInfo.deviceProtectedDataDir, "-") : "-");

            File filesDir = context.getFilesDir();
            builder.append(" files=").append(filesDir != null ? filesDir.getAbsolutePath() : "-")
                .append(" real=").append(valueOr(realFilesPath(filesDir), "-"))
                .append(" comm=").append(valueOr(readFirstLine("/proc/self/comm"), "-"))
                .append(" apks=").append(foreignApks(context.getPackageName()));
        }
        catch (Throwable t) {
            builder.append(" error=").append(t.getClass().getSimpleName());
        }
        builder.append('}');
        return builder.toString();
    }

    private static String valueOr(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    // Reads the real user id from the Uid: line of /proc/self/status.
    private static String kernelUid() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream("/proc/self/status"), StandardCharsets.US_ASCII));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("Uid:")) {
                        // The line has the form "Uid: real effective saved fs"; the first field is
                        // the real uid.
                        String[] fields = line.substring(4).trim().split("\\s+");
                        return fields[0];
                    }
                }
                return null;
            }
            finally {
                reader.close();
            }
        }
        catch (Throwable t) {
            return null;
        }
    }

    // Creates a throwaway file under the files directory, resolves the real path behind its
    // read-write descriptor through /proc/self/fd, and removes the file again. Remapped
    // per-app storage may report a different path than getFilesDir().
    private static String realFilesPath(File filesDir) {
        if (filesDir == null)
            return null;

        // A fixed name under the files directory. The finally block removes it even when readlink
        // fails.
        File probe = new File(filesDir, ".rsl_env_probe");
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(probe,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
            try {
                String link = Os.readlink("/proc/self/fd/" + descriptor.getFd());
                int slash = link.lastIndexOf('/');
                // Keeps only the directory: "/x/files/.rsl_env_probe" gives "/x/files". A link
                // with no slash after index 0 is returned whole.
                return slash > 0 ? link.substring(0, slash) : link;
            }
            finally {
                descriptor.close();
                probe.delete();
            }
        }
        catch (Throwable t) {
            return null;
        }
    }

    private static String readFirstLine(String path) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(path), StandardCharsets.US_ASCII));
            try {
                return reader.readLine();
            }
            finally {
                reader.close();
            }
        }
        catch (Throwable t) {
            return null;
        }
    }

    // Collects the apk paths mapped into the process whose package is not the app, capped
    // to keep the line bounded.
    private static String foreignApks(String selfPackage) {
        Set<String> apks = new LinkedHashSet<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream("/proc/self/maps"), StandardCharsets.US_ASCII));
            try {
                String line;
                // Stops at 8 distinct paths. LinkedHashSet keeps first-seen order and merges
                // repeated mappings of one file.
                while ((line = reader.readLine()) != null && apks.size() < 8) {
                    // The path is the tail of a maps line, starting at the first slash. Lines with
                    // no slash are skipped.
                    int start = line.indexOf('/');
                    if (start < 0)
                        continue;

                    String path = line.substring(start);
                    if (!path.endsWith(".apk"))
                        continue;
                    // Skips the app's own install paths, such as ".../<pkg>-<suffix>/base.apk" or
                    // ".../<pkg>/...".
                    if (selfPackage != null && (path.contains("/" + selfPackage + "-") || path.contains("/" + selfPackage + "/")))
                        continue;

                    apks.add(path);
                }
            }
            finally {
                reader.close();
            }
        }
        catch (Throwable t) {
            // A read error reports "-" rather than a partial list.
            return "-";
        }
        return apks.toString();
    }
}
