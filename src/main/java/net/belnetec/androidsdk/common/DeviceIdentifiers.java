package net.belnetec.androidsdk.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

// Собирает устройственные идентификаторы. Каждый сборщик не-фатален: недоступность
// service/SDK/permission-а возвращает null/unavailable, а не исключение. Всё что может
// тормозить (binding рекламного service, gms AppSet task) имеет жёсткий timeout.
final class DeviceIdentifiers {

    static final long TimeoutMs = 3000;

    static final String GmsClient = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    static final String HmsClient = "com.huawei.hms.ads.identifier.AdvertisingIdClient";
    static final String AppSetClient = "com.google.android.gms.appset.AppSet";
    static final String AppSetIdClientClass = "com.google.android.gms.appset.AppSetIdClient";
    static final String AppSetIdInfoClass = "com.google.android.gms.appset.AppSetIdInfo";
    static final String AdIdPermission = "com.google.android.gms.permission.AD_ID";

    static final String StatusOk = "ok";
    static final String StatusLimited = "limited";
    static final String StatusUnavailable = "unavailable";
    static final String StatusNoPermission = "no_permission";

    // Устройственные zero-id-заглушки приравниваются к null.
    private static final String ZeroUuid = "00000000-0000-0000-0000-000000000000";
    private static final String SsaidStub = "9774d56d682e549c";

    private DeviceIdentifiers() { }

    // trim + lowercase; пустое, unknown, или известная заглушка -> null.
    static String normalize(String raw)
    {
        if (raw == null) return null;
        // Locale.ROOT keeps lowercasing independent of the device locale, so the stub comparisons
        // below always match.
        String value = raw.trim().toLowerCase(Locale.ROOT);
        // Runs after trim and lowercase, so "  UNKNOWN " and "N/A" are dropped as well.
        if (value.isEmpty()
                || value.equals("unknown")
                || value.equals("n/a")
                || value.equals(ZeroUuid)
                || value.equals(SsaidStub))
            return null;
        return value;
    }

    // ── android_id ────────────────────────────────────────────────────────

    // lowercased; null если заглушка или недоступен.
    static String androidId(Context context)
    {
        try {
            String aid = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return normalize(aid);
        } catch (Throwable t) {
            Log.fw("Device spec: android id unavailable (%s)", t);
            return null;
        }
    }

    // ── GAID (Google Play Services) ─────────────────────────

    // Результат чтения рекламного идентификатора.
    // id - ненулевой только при status "ok" (нормализованный lowercase id);
    // иначе null. status - один из StatusOk / StatusLimited / StatusUnavailable / StatusNoPermission.
    static final class AdResult
    {
        final String id;
        final String status;

        private AdResult(String id, String status)
        {
            this.id = id;
            this.status = status;
        }

        static AdResult of(String status)
        {
            return new AdResult(null, status);
        }
    }

    // Рекламный id Google Play Services с timeout-ом по умолчанию.
    static AdResult advertisingId(Context context)
    {
        return advertisingId(context, TimeoutMs, GmsClient);
    }

    // Сначала прямой binding к service; если не удался - рефлексивный клиент gmsClient.
    static AdResult advertisingId(Context context, long timeoutMs, String gmsClient)
    {
        // binding / blocking advertising-id call на main thread нельзя - ANR.
        if (onMainThread())
        {
            Log.w("Device spec: advertising id not read on main thread");
            return AdResult.of(StatusUnavailable);
        }
        AdInfoSource source;
        try {
            AdInfoSource inProcess = GmsServiceSource.bind(context, timeoutMs);
            // Falls back to the reflective client only when binding did not start; if that
            // client's class is also absent, source is null and the result is unavailable.
            source = (inProcess != null) ? inProcess : reflectiveSource(gmsClient, context);
        } catch (Throwable t) {
            Log.fw("Device spec: advertising id client unusable (%s)", t);
            return AdResult.of(StatusUnavailable);
        }
        return advertisingId(source, timeoutMs, () -> adIdDeclared(context));
    }

    // AdResult из source с timeout-ом; adIdAllowed проверяет объявление AD_ID permission-а.
    static AdResult advertisingId(AdInfoSource source, long timeoutMs, BooleanSupplier adIdAllowed)
    {
        if (source == null) return AdResult.of(StatusUnavailable);
        AdResult result = read(source, timeoutMs);
        // limited без объявленного AD_ID permission-а -> no_permission.
        if (StatusLimited.equals(result.status) && !adIdAllowed.getAsBoolean())
            return AdResult.of(StatusNoPermission);
        return result;
    }

    // Источник (id, limited); release освобождает ресурсы, если read не был запущен.
    interface AdInfoSource
    {
        AdInfo read() throws Exception;
        default void release() { }
    }

    static final class AdInfo
    {
        final String id;
        final boolean limited;

        AdInfo(String id, boolean limited)
        {
            this.id = id;
            this.limited = limited;
        }
    }

    // Прямой binding к advertising id service Play Services (action
    // "com.google.android.gms.ads.identifier.service.START") через
    // ServiceConnection + IBinder, без клиентской библиотеки.
    static final class GmsServiceSource implements AdInfoSource
    {
        static final String ServicePackage = "com.google.android.gms";
        static final String ServiceAction = "com.google.android.gms.ads.identifier.service.START";
        static final String ServiceDescriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

        private static final int TransactionId = IBinder.FIRST_CALL_TRANSACTION;
        private static final int TransactionLimited = IBinder.FIRST_CALL_TRANSACTION + 1;

        // Сентинел "binding дало no (null) binder" в очереди.
        private static final IBinder NoBinding = new Binder();

        private final Context context;
        private final long timeoutMs;
        private final long boundAt;
        /**
         * Capacity 1 with non-blocking offer: the first callback wins, later ones are dropped, and
         * the main-thread callbacks never block.
         */
        private final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        private final ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // LinkedBlockingQueue rejects null, so a null binder is queued as the NoBinding
                // sentinel.
                binders.offer(service != null ? service : NoBinding);
            }

            @Override
            public void onNullBinding(ComponentName name)
            {
                binders.offer(NoBinding);
            }

            @Override
            public void onBindingDied(ComponentName name)
            {
                binders.offer(NoBinding);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { }
        };

        private GmsServiceSource(Context context, long timeoutMs)
        {
            this.context = context;
            this.timeoutMs = timeoutMs;
            this.boundAt = System.nanoTime();
        }

        // null когда bindService не удался. Timeout отсчитывается от создания source
        // и расходуется в read.
        static GmsServiceSource bind(Context context, long timeoutMs)
        {
            GmsServiceSource source = new GmsServiceSource(context, timeoutMs);
            Intent intent = new Intent(ServiceAction).setPackage(ServicePackage);
            boolean bound;
            try {
                bound = context.bindService(intent, source.connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException t) {
                Log.fw("Device spec: advertising id service refused (%s)", t);
                bound = false;
            }
            if (!bound) {
                // A failed bindService can still leave the connection registered, so it is unbound
                // here as well.
                source.unbind(); // освободить connection после неудачного bindService
                return null;
            }
            return source;
        }

        @Override
        public AdInfo read() throws Exception
        {
            try {
                // The budget runs from construction, so bind time counts against it. With
                // timeoutMs 3000 and 1200 ms spent before read, poll waits 1800 ms; once the
                // budget is spent, poll returns at once.
                long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - boundAt);
                long remainingMs = Math.max(timeoutMs - elapsedMs, 0);
                IBinder binder = binders.poll(remainingMs, TimeUnit.MILLISECONDS);
                if (binder == null) {
                    throw new TimeoutException(
                            "advertising id service did not connect within " + timeoutMs + " ms");
                }
                if (binder == NoBinding) {
                    throw new IOException("advertising id service gave no binding");
                }
                return new AdInfo(readId(binder), readLimited(binder));
            } finally {
                // Unbinds after every read, whether it succeeds, fails or times out, so each bound
                // source is released exactly once by read or by release.
                unbind();
            }
        }

        @Override
        public void release()
        {
            unbind();
        }

        private void unbind()
        {
            try {
                // Unbinding an unregistered connection throws IllegalArgumentException, so a
                // second unbind is harmless.
                context.unbindService(connection);
            } catch (IllegalArgumentException t) {
                // уже отсоединено - не шумим
            }
        }

        // Транзакция 1: getId().
        static String readId(IBinder binder) throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(ServiceDescriptor);
                binder.transact(TransactionId, data, reply, 0);
                // readException must come before reading the result; it rethrows a remote failure
                // instead of letting it be read as the id.
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        // Транзакция 2: isLimitAdTrackingEnabled(boolean).
        static boolean readLimited(IBinder binder) throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(ServiceDescriptor);
                // The Parcel carries the boolean argument as an int.
                data.writeInt(1); // аргумент true
                binder.transact(TransactionLimited, data, reply, 0);
                reply.readException();
                // Any nonzero int means limited.
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    // Рефлексивный bridge к AdvertisingIdClient.getAdvertisingIdInfo(Context) в clientClass
    // (GMS или HMS). Возвращает AdInfo поставщик, чтобы caller мог обернуть read в timeout.
    // null если SDK нет на classpath-е.
    static AdInfoSource reflectiveSource(String clientClass, Context appContext) throws Exception
    {
        Class<?> client;
        try {
            client = Class.forName(clientClass);
        } catch (ClassNotFoundException skipped) {
            return null; // SDK не подключен - сборщик корректно деградирует
        }
        Method getInfo = client.getMethod("getAdvertisingIdInfo", Context.class);
        return new AdInfoSource() {
            @Override
            public AdInfo read() throws Exception
            {
                Object info = getInfo.invoke(null, appContext);
                if (info == null) return null;
                // Both getters are looked up on the runtime class of info; getMethod failures
                // reach the worker's catch and end as unavailable.
                Object id = info.getClass().getMethod("getId").invoke(info);
                Object limited = info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
                // A null or non-Boolean limited value counts as not limited.
                return new AdInfo(id != null ? id.toString() : null, Boolean.TRUE.equals(limited));
            }
        };
    }

    // Читает source на daemon thread с deadline. По timeout-у thread остаётся работать,
    // а результат - unavailable.
    static AdResult read(AdInfoSource source, long timeoutMs)
    {
        // One-element arrays let the worker lambda hand results back; join makes its writes
        // visible once the thread has finished.
        final AdInfo[] info = new AdInfo[1];
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                info[0] = source.read();
            } catch (Throwable t) {
                failure[0] = cause(t);
            }
        }, "rsl-ad-id");
        // A worker left running after a timeout must not keep the process alive on exit.
        worker.setDaemon(true); // не блокнуть exit процесса
        try {
            worker.start();
            // join(0) waits without a deadline, so timeoutMs must be positive to bound this call.
            worker.join(timeoutMs);
        } catch (InterruptedException t) {
            // Restores the interrupt flag; the worker keeps running and releases its own source in
            // read.
            Thread.currentThread().interrupt();
            Log.w("Device spec: advertising id read interrupted");
            return AdResult.of(StatusUnavailable);
        } catch (Throwable t) {
            // thread не запущен - read не вызовется, освобождаем source здесь
            Log.fw("Device spec: advertising id read not started (%s)", t);
            source.release();
            return AdResult.of(StatusUnavailable);
        }
        // On timeout the worker is left running and its result is discarded; a service source
        // still unbinds when its read ends.
        if (worker.isAlive()) {
            Log.fw("Device spec: advertising id read timed out after %d ms", timeoutMs);
            return AdResult.of(StatusUnavailable);
        }
        Throwable error = failure[0];
        if (error != null)
        {
            Log.fw("Device spec: advertising id read failed (%s)", error);
            return AdResult.of(StatusUnavailable);
        }
        return map(info[0]);
    }

    // Разворачивает InvocationTargetException / ExecutionException до их причины.
    private static Throwable cause(Throwable e)
    {
        if ((e instanceof InvocationTargetException || e instanceof ExecutionException)
                && e.getCause() != null)
            return e.getCause();
        return e;
    }

    // AdInfo -> AdResult. limited или zero-UUID id -> limited; valid
    // нормализованный id - "ok"; иначе unavailable.
    static AdResult map(AdInfo info)
    {
        if (info == null) return AdResult.of(StatusUnavailable);
        String id = info.id;
        // The zero UUID must be checked before normalize, which would turn it into null and report
        // unavailable instead of limited.
        if (info.limited || (id != null && ZeroUuid.equals(id.trim())))
            return AdResult.of(StatusLimited);
        String normalized = normalize(id);
        return (normalized != null) ? new AdResult(normalized, StatusOk) : AdResult.of(StatusUnavailable);
    }

    // ── OAID (Huawei SDK) ──────────────────────────────────────────

    // OAID через рефлексивный HMS клиент; null если HMS SDK нет на classpath-е,
    // ошибки клиента -> unavailable.
    static AdResult oaid(Context context)
    {
        AdInfoSource source;
        try {
            source = reflectiveSource(HmsClient, context);
        } catch (Throwable t) {
            Log.fw("Device spec: oaid client unusable (%s)", t);
            return AdResult.of(StatusUnavailable);
        }
        // A missing HMS SDK returns null rather than an AdResult, so callers can tell an absent
        // SDK from a failed read.
        if (source == null) return null; // HMS SDK не установлен - тихо деградировали
        return read(source, TimeoutMs);
    }

    // ── AppSet id (gms AppSet) ─────────────────

    // lowercased AppSet id через Google Play Services AppSet.getAppSetIdInfo с timeout-ом;
    // null если AppSet нет на classpath-е или id недоступен.
    static String appSetId(Context context)
    {
        Class<?> clientFactory;
        try {
            clientFactory = Class.forName(AppSetClient);
        } catch (ClassNotFoundException skipped) {
            return null; // SDK не подключен
        } catch (Throwable t) {
            Log.fw("Device spec: app set id client unusable (%s)", t);
            return null;
        }
        try {
            // AppSet.getClient(context)
            Method getClient = clientFactory.getMethod("getClient", Context.class);
            Object client = getClient.invoke(null, context);

            // client.getAppSetIdInfo()
            Class<?> clientIface = Class.forName(AppSetIdClientClass);
            Method getInfo = clientIface.getMethod("getAppSetIdInfo");
            Task<?> task = (Task<?>) getInfo.invoke(client);
            @SuppressWarnings("unchecked")
            Object info = Tasks.await(task, TimeoutMs, TimeUnit.MILLISECONDS);
            if (info == null) return null;

            // info.getId()
            Class<?> infoIface = Class.forName(AppSetIdInfoClass);
            Object id = infoIface.getMethod("getId").invoke(info);
            return normalize(id != null ? id.toString() : null);
        } catch (InterruptedException t) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Throwable t) {
            // Tasks.await also throws when called on the main thread; that ends here as null.
            Log.fw("Device spec: app set id unavailable (%s)", cause(t));
            return null;
        }
    }

    // ── SIM оператор ────────────────────────────────────────────────────────────────────

    // {MCC, MNC} из SIM оператора или null, если оператора нет или он недоступен.
    @SuppressWarnings("deprecation")
    static String[] simOperator(Context context)
    {
        try {
            TelephonyManager tm = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            return (tm != null) ? splitOperator(tm.getSimOperator()) : null;
        } catch (Throwable t) {
            Log.fw("Device spec: sim operator unavailable (%s)", t);
            return null;
        }
    }

    // Делит строку из 5-6 цифр на {MCC, MNC}; иначе null.
    static String[] splitOperator(String operator)
    {
        if (operator == null) return null;
        String value = operator.trim();
        int length = value.length();
        // MCC is 3 digits and MNC 2 or 3, e.g. "25001" -> {"250", "01"}, "310260" -> {"310",
        // "260"}. Empty or non-digit strings give null.
        if (length != 5 && length != 6) return null;
        for (int i = 0; i < length; i++)
        {
            char character = value.charAt(i);
            if (character < '0' || character > '9') return null;
        }
        return new String[]{ value.substring(0, 3), value.substring(3) };
    }

    // true, когда app объявляет `com.google.android.gms.permission.AD_ID`.
    static boolean adIdDeclared(Context context)
    {
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest requests no permissions.
            if (requested == null) return false;
            for (String permission : requested)
                if (AdIdPermission.equals(permission)) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    // true на main thread; при любой ошибке (например, вне Android рантайма) false.
    static boolean onMainThread()
    {
        try {
            Looper main = android.os.Looper.getMainLooper();
            // myLooper is null on threads without a looper, so such threads are treated as off the
            // main thread.
            return (main != null) && (main == android.os.Looper.myLooper());
        } catch (Throwable t) {
            return false;
        }
    }
}
