/*
 * Sends the SDK's REST calls with OkHttp and returns their bodies, except file uploads, which go
 * through HttpURLConnection as multipart POSTs. The requestGet/Post/Put/Patch/Delete builders each
 * start from a fresh map of common SDK headers, and body-carrying ones may gzip the JSON. The send
 * methods then run the request through sendRequestCore, which adds the account's auth token,
 * executes the call, ungzips and logs the body, and passes the status to handleError. A status of
 * 300 or more becomes an exception; an auth failure resets the account token and throws
 * AuthException, which each public entry point catches to retry exactly once with token refresh
 * disabled. Shared static state is the lazily built OkHttpClient, a pool of StringBuilders used
 * for logging and reading, and the cached version header values.
 */
package net.belnetec.androidsdk.common;

import android.util.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.exceptions.ApiKeyNotFoundException;
import net.belnetec.androidsdk.common.exceptions.AuthException;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * Result of sendRequestExt: the decoded body text, the HTTP status and the response headers,
     * all fixed at construction.
     */
    public static class Response {
        public final int StatusCode;
        public final String Data;
        public final Headers Headers;

        /**
         * Delegates to OkHttp's Headers.get, which gives the last value for the name or null when
         * the header is absent.
         */
        public String GetHeader(String key) {
            return Headers.get(key);
        }

        public Response(String data, int statusCode, Headers headers) {
            this.StatusCode = statusCode;
            this.Data = data;
            this.Headers = headers;
        }
    }

    /**
     * Filled only by readRequestContent for verbose logging. Length is body.contentLength(), the
     * bytes actually sent and possibly gzipped, while UncompressedLength counts characters after
     * ungzipping.
     */
    private static class RequestContent {
        public String Content;
        public long Length;
        public long UncompressedLength;
    }

    /**
     * Parsed by fetchErrorFromResponse. code starts as the HTTP status but is replaced by the JSON
     * body's own code when the error field is an object.
     */
    private static class Error {

        public String message;
        public int code;
        public String reason;
    }

    /**
     * These three timeouts apply only to the OkHttp client; the upload path takes its timeouts
     * from ClientConfig instead.
     */
    public static final int CONNECT_TIMEOUT_MS = 10000;
    public static final int READ_TIMEOUT_MS = 10000;
    public static final int WRITE_TIMEOUT_MS = 10000;

    /**
     * Newline plus two spaces, so header, length and content parts of a logged request or response
     * appear as indented continuation lines.
     */
    static final String LogIndent = System.getProperty("line.separator") + "  ";

    /**
     * Builds the shared client on the first call and returns the same one afterwards.
     * sendRequestCore and downloadContentToFileCore call this before using _client directly, which
     * is what makes _client non-null there.
     */
    private static OkHttpClient GetInstance() {
        if (_client == null) {
            _client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .writeTimeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();
        }
        return _client;

    }

    static {
        // Sets the JVM-wide http.keepAlive property, which affects HttpURLConnection as used by
        // the upload path.
        enableConnectionReuse();
    }

    /**
     * Logged bodies longer than this many characters are split: 2048 characters are logged inline,
     * while 2049 or more are sent as separate verbose chunks.
     */
    static final int LogContentChunkSize = 2 * 1024;
    /**
     * Validate empties every builder it is given and always accepts it, so code that takes a
     * pooled builder does not have to clear it first.
     */
    private static ObjectPool<StringBuilder> _stringBuilderPool = new ObjectPool<StringBuilder>() {
        @Override
        protected StringBuilder create() {
            return new StringBuilder();
        }

        @Override
        protected boolean validate(StringBuilder object) {
            object.setLength(0);
            return true;
        }
    };
    private static OkHttpClient _client;

    public static String combineUrl(String base, String path) {
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }

    /**
     * Shorthand for request id 0 and the main account, returning only the body text.
     */
    public static String sendRequest(Request.Builder builder) throws IOException, ServerSideException, ClientSideException {
        return sendRequest(0, builder, SdkInternal.getMainAccount());
    }

    public static String sendRequest(int requestId, Request.Builder requestBuilder, AccountImpl account) throws IOException, ServerSideException, ClientSideException {
        return sendRequestExt(requestId, requestBuilder, account).Data;
    }

    /**
     * Checks the network first. The first attempt may reset the token and throw AuthException; the
     * retry passes canUpdateAuthToken false, so a second auth failure comes out as an ordinary
     * ServerSideException instead of looping. The same builder is reused, and sendRequestCore sets
     * the token with header(), which replaces the earlier value.
     */
    public static Response sendRequestExt(int requestId, Request.Builder requestBuilder, AccountImpl account) throws IOException, ServerSideException {
        checkNetworkAvailability();

        requestId = RequestId.obtainId(requestId);
        try {
            return sendRequestCore(requestId, requestBuilder, account, true);
        } catch (AuthException e) {
            return sendRequestCore(requestId, requestBuilder, account, false);
        }
    }

    /**
     * With a null account no token is attached, and handleAuthError returns false, so an error
     * status never triggers the retry.
     */
    public static Response sendRequestNoAuth(int requestId, Request.Builder requestBuilder) throws ServerSideException, IOException {
        return sendRequestExt(requestId, requestBuilder, null);
    }

    /**
     * Every call builds a new header map, so at verbose level each request gets its own
     * X-Request-Id.
     */
    public static Request.Builder requestGet(String url) {
        return new Request.Builder()
                .url(url)
                .headers(Headers.of(getHeaders()));
    }

    public static Request.Builder requestGet(String url, List<? extends NameValuePair> nameValuePairs) {
        HttpUrl mainUrl = HttpUrl.parse(url);
        HttpUrl.Builder builder = mainUrl.newBuilder();
        if (nameValuePairs != null) {
            for (int i = 0; i < nameValuePairs.size(); ++i) {
                NameValuePair nameValuePair = nameValuePairs.get(i);
                if (nameValuePair != null) {
                    builder.addQueryParameter(nameValuePair.getName(), nameValuePair.getValue());
                }
            }
        }
        url = builder.build().toString();

        return new Request.Builder()
                .url(url)
                .headers(Headers.of(getHeaders()));
    }

    public static Request.Builder requestPost(String url, JSONObject data) {
        return requestPost(url, data, false);
    }

    /**
     * force lowers the gzip threshold to a single byte. getRequestJsonData adds Content-Type, and
     * Content-Encoding when compressed, to the headers map, so the map must be filled before
     * Headers.of copies it.
     */
    public static Request.Builder requestPost(String url, JSONObject data, boolean force) {
        HashMap<String, String> headers = getHeaders();
        byte[] requestData = getRequestJsonData(data, force, headers);
        return new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .post(RequestBody.create(requestData));
    }

    /**
     * Same as requestPost without force, so small bodies stay uncompressed.
     */
    public static Request.Builder requestPut(String url, JSONObject data) {
        HashMap<String, String> headers = getHeaders();
        byte[] requestData = getRequestJsonData(data, false, headers);
        return new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .put(RequestBody.create(requestData));
    }

    /**
     * Same body and header handling as requestPut, with the PATCH method.
     */
    public static Request.Builder requestPatch(String url, JSONObject data) {
        HashMap<String, String> headers = getHeaders();
        byte[] requestData = getRequestJsonData(data, false, headers);
        return new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .patch(RequestBody.create(requestData));
    }

    /**
     * Builds a body-less DELETE with the common headers.
     */
    public static Request.Builder requestDelete(String url) {
        return new Request.Builder()
                .url(url)
                .headers(Headers.of(getHeaders()))
                .delete();
    }

    /**
     * Uses the same one-time auth retry as sendRequestExt. The network check happens inside the
     * core, after the temp file has been opened.
     */
    public static void downloadContentToFile(int requestId, String url, File file, AccountImpl account, DownloadController controller) throws IOException, ServerSideException {
        requestId = RequestId.obtainId(requestId);
        try {
            downloadContentToFileCore(requestId, url, file, account, controller, true);
        } catch (AuthException e) {
            downloadContentToFileCore(requestId, url, file, account, controller, false);
        }
    }

    /**
     * Streams the response into a temp file and moves it over the target only after the whole body
     * has been copied, so an error, interruption or exception leaves any existing target
     * unchanged.
     */
    private static void downloadContentToFileCore(int requestId, String url, File file, AccountImpl account, DownloadController controller, boolean canUpdateAuthToken) throws IOException, ServerSideException {
        if (GetInstance() == null) {
            return;
        }

        requestId = RequestId.obtainId(requestId);

        // validates the url before the temp file is created
        new URL(url);
        // The temp file sits beside the target, e.g. /d/a.bin is written as /d/tmp_a.bin. It is
        // opened without append, so leftovers from an earlier attempt are overwritten.
        File tempFile = new File(file.getParent(), "tmp_" + file.getName());
        FileOutputStream output;
        try {
            // The failure is logged with the temp file's path and rethrown unchanged.
            output = new FileOutputStream(tempFile, false);
        } catch (FileNotFoundException e) {
            Log.e("Can't write to file '" + tempFile.getAbsolutePath() + "':", e);
            throw e;
        } catch (SecurityException e) {
            Log.e("Can't write to file '" + tempFile.getAbsolutePath() + "':", e);
            throw e;
        }
        try {
            checkNetworkAvailability();
            // Declared outside the inner try so that the finally block can close the response
            // however the body handling ends.
            okhttp3.Response response = null;
            String authToken = null;
            try {
                Request.Builder builder = requestGet(url);
                if (account != null) {
                    authToken = obtainAuthToken(account);
                    builder.addHeader(ClientConfig.getAuthHeader(), authToken);
                }
                Request request = builder.build();

                // _client is safe to use here because GetInstance built it at the top of this
                // method.
                response = _client.newCall(request).execute();
                printOutResponse(response, requestId);

                String encoding = response.header(ContentEncoding);
                // An error status throws with the server's message; its body is not the file.
                if (response.code() >= 300) {
                    // The error body is read fully into a string just for handleError. For codes
                    // of 300 or more handleError always throws, so the copy loop below runs only
                    // for successful responses.
                    handleError(response.code(), readResponse(getUngzippedContent(response.body().byteStream(), encoding), '\n'), requestId, account, authToken, canUpdateAuthToken);
                }
                // The body is ungzipped when Content-Encoding contains "gzip". The loop stops when
                // read returns -1 at the end of the stream, or 0.
                try (InputStream input = getUngzippedContent(response.body().byteStream(), encoding)) {
                    int chunkSize = ClientConfig.getDownloadBufferSize();
                    byte[] data = new byte[chunkSize];
                    int count;
                    long total = 0;
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                        total += count;
                        // The controller receives the running byte total after each chunk.
                        // Interrupting it throws ClientSideException before the rename, so the
                        // outer finally deletes the partial temp file.
                        if (controller != null) {
                            controller.onBytesDownloaded(total);
                            if (controller.isInterrupted()) {
                                Log.fi("Download #%d from '%s' interrupted", requestId, url);
                                throw new ClientSideException("Download interrupted");
                            }
                        }
                    }
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            // The existing target is deleted first, and the temp file is then renamed onto its
            // name.
            if (file.exists()) {
                file.delete();
            }
            tempFile.renameTo(file);
            Log.fd("Download #%d succeed.", requestId);
        } finally {
            // Always closes the output. The temp file is deleted if it still exists, which happens
            // after any failure. An IOException from close is ignored so that it cannot mask the
            // original exception.
            try {
                output.close();
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * One stream serves both attempts and is closed in finally whichever attempt ends the call.
     */
    public static String uploadFile(int requestId, File file, URL url, AccountImpl account) throws IOException, ServerSideException {
        checkNetworkAvailability();

        requestId = RequestId.obtainId(requestId);
        String fileName = file.getName();
        FileInputStream input = new FileInputStream(file);
        try {
            return uploadStreamAuthorized(requestId, url, input, fileName, account, true);
        } catch (AuthException e) {
            // The first attempt read the stream to its end; the retry sends the file from its start.
            input.getChannel().position(0);
            return uploadStreamAuthorized(requestId, url, input, fileName, account, false);
        } finally {
            input.close();
        }
    }

    /**
     * Returns the response body, or "" when the body is null, with the same single auth retry as
     * the other entry points.
     */
    public static String sendDelete(int requestId, String url, AccountImpl account) throws IOException, ServerSideException {
        checkNetworkAvailability();

        requestId = RequestId.obtainId(requestId);
        String response;
        try {
            response = sendDeleteCore(requestId, url, account, true);
        } catch (AuthException e) {
            response = sendDeleteCore(requestId, url, account, false);
        }
        return response;
    }

    /**
     * Shared by all OkHttp paths. Note that canUpdateAuthToken only decides whether an auth
     * failure becomes AuthException, which callers use to retry, or a plain ServerSideException.
     */
    private static Response sendRequestCore(int requestId, Request.Builder requestBuilder, AccountImpl account, boolean canUpdateAuthToken) throws ServerSideException, IOException {
        if (GetInstance() == null) {
            return null;
        }

        String authToken = null;
        if (account != null) {
            authToken = obtainAuthToken(account);
            // header() replaces any earlier token on this builder, so a retry or a token already
            // added by sendDeleteCore leaves exactly one value.
            requestBuilder.header(ClientConfig.getAuthHeader(), authToken);
        }

        Request request = requestBuilder.build();

        // The request is logged before execution, so it appears in the log even if the call
        // throws.
        printOutRequest(request, requestId);

        // try-with-resources closes the response, and with it the body stream, once the body has
        // been read into a string.
        try (okhttp3.Response response = _client.newCall(request).execute()) {
            if (response == null) {
                throw new ServerSideException("No response", -1);
            }
            int code = response.code();
            // readResponse joins lines with '\n', so any non-empty body ends with '\n'. For
            // example, "a\r\nb" becomes "a\nb\n".
            InputStream inputStream = getUngzippedContent(response.body().byteStream(), response.header(ContentEncoding, null));
            String responseBody = readResponse(inputStream, '\n');

            printOutResponse(response, responseBody, requestId);
            // Throws for codes of 300 or more; otherwise the body and headers are returned as a
            // Response.
            handleError(code, responseBody, requestId, account, authToken, canUpdateAuthToken);
            return new Response(responseBody, code, response.headers());
        }
    }

    /**
     * Builds a multipart/form-data POST by hand on HttpURLConnection. obtainAuthToken throws
     * ClientSideException for a null account, so uploads always require an account.
     */
    private static String uploadStreamAuthorized(int requestId, URL url, FileInputStream fileInputStream, String filename, AccountImpl account, boolean tryUpdateAuthToken) throws IOException, ServerSideException, AuthException {
        String authToken = obtainAuthToken(account);

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Framing written below: "--" + boundary + CRLF, the Content-Disposition line for the part
        // named "content" and a blank line, then the file bytes, CRLF, and the closing "--" +
        // boundary + "--" + CRLF.
        String boundary = "0xKhTmLbOuNdArY";

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(ClientConfig.getConnectionTimeout());
        conn.setReadTimeout(ClientConfig.getSocketTimeout());
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        conn.setRequestMethod("POST");
        // Adds the common SDK headers plus the auth token, before the multipart headers.
        setupHeader(conn, authToken);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("ENCTYPE", "multipart/form-data");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

        try {
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"content\"; filename=\"" + filename + "\"" + lineEnd + lineEnd);

            // The buffer is sized once from available(), capped at 1 MiB. For a 2.5 MiB file the
            // reads are 1, 1 and 0.5 MiB; then available() is 0, read of length 0 returns 0, and
            // the loop ends. An empty file writes no bytes.
            int maxBufferSize = 1024 * 1024;
            int bytesAvailable = Math.min(fileInputStream.available(), maxBufferSize);
            int bufferSize = bytesAvailable;

            byte[] buffer = new byte[bufferSize];

            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesAvailable = Math.min(fileInputStream.available(), maxBufferSize);
                bufferSize = bytesAvailable;
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            dos.flush();
        } finally {
            // Closing the request stream finishes the body; the response can only be read after
            // this.
            dos.close();
        }

        // Sends the request if it has not been sent yet and waits for the status.
        int code = conn.getResponseCode();
        // Reads the error stream for codes of 300 or more, ungzips it when the connection reports
        // gzip, and joins lines with '\r'.
        BufferedInputStream input = new BufferedInputStream(getConnectionInputStream(conn));
        String response = readResponse(input);

        // An auth failure here throws AuthException, which makes uploadFile rewind the file and
        // try once more.
        handleError(code, response, requestId, account, authToken, tryUpdateAuthToken);

        return response;
    }

    /**
     * Repeats the network check and id step of sendDelete. The token is added here with addHeader,
     * but sendRequestCore then sets it again with header(), which replaces it.
     */
    private static String sendDeleteCore(int requestId, String url, AccountImpl account, boolean tryUpdateAuthToken) throws IOException, ServerSideException {
        checkNetworkAvailability();

        requestId = RequestId.obtainId(requestId);
        Request.Builder builder = requestDelete(url);
        if (account != null) {
            String authToken = obtainAuthToken(account);
            builder.addHeader(ClientConfig.getAuthHeader(), authToken);
        }
        String response = sendRequestCore(requestId, builder, account, tryUpdateAuthToken).Data;
        if (response != null) {
            return response;
        }

        return "";
    }

    /**
     * A failure from the account manager is rethrown with its status and reason kept, the fixed
     * message "Authentication exception", and DEFAULT_REASON.
     */
    private static String obtainAuthToken(AccountImpl account) throws ServerSideException, IOException {
        if (account == null) {
            throw new ClientSideException("Account not found");
        }
        try {
            return SdkInternal.getAccountManager().obtainAuthToken(account);
        } catch (ServerSideException e) {
            throw new ServerSideException("Authentication exception", e.getStatusCode(), e.getReason(), DEFAULT_REASON);
        }
    }

    /**
     * Example: a 401 with body {"error":{"message":"expired","code":401}}, a non-null account and
     * canUpdateAuthToken true resets the token and throws AuthException. The same reply on the
     * retry throws ServerSideException.
     */
    private static void handleError(int code, String response, int requestId, AccountImpl account, String authToken, boolean canUpdateAuthToken) throws ServerSideException {
        if (code >= 300) {
            Error restError = fetchErrorFromResponse(response, null, code);

            if (canUpdateAuthToken && handleAuthError(restError, account, authToken)) {
                throw new AuthException(restError.message, restError.code, restError.reason, DEFAULT_REASON);
            } else {
                throw new ServerSideException(restError.message, restError.code, restError.reason, DEFAULT_REASON);
            }
        }
    }

    /**
     * Auth detection uses restError.code, which is the JSON body's code whenever the error field
     * is an object. The message is never null here, because fetchErrorFromResponse always fills in
     * a placeholder.
     */
    private static boolean handleAuthError(Error restError, AccountImpl account, String authToken) {
        if (account == null) {
            Log.v("Handle auth error with null account");
            return false;
        }
        boolean authFailure = restError.code == HttpStatus.SC_UNAUTHORIZED;
        boolean deviceFailure = restError.code == HttpStatus.SC_FORBIDDEN && restError.message.contains("Invalid device id");
        if (authFailure || deviceFailure) {
            Log.fi("Authentication failed: %s", restError.message);
            // The token is cleared only if the account still holds the token this request sent, so
            // a token refreshed meanwhile by another thread is kept. A device failure also
            // invalidates the stored device credentials.
            synchronized (account) {
                if (EqualsHelper.equals(authToken, account.getAuthToken())) {
                    account.resetAuthToken();
                }
                if (deviceFailure) {
                    account.credentials().invalidate();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The default separator '\r' is the one used by the upload path.
     */
    private static String readResponse(InputStream inputStream) throws IOException {
        return readResponse(inputStream, '\r');
    }

    /**
     * readLine strips every line terminator, and each line then gets newLineChar appended. For
     * example, "a\nb" read with '\r' gives "a\rb\r", and an empty stream gives "". Closing the
     * reader also closes the passed stream.
     */
    private static String readResponse(InputStream inputStream, char newLineChar) throws IOException {
        StringBuilder builder = _stringBuilderPool.acquire();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(newLineChar);
            }
            return builder.toString();
        } finally {
            reader.close();
            _stringBuilderPool.release(builder);
        }
    }

    /**
     * Writes the body into an okio Buffer to read it back for logging, ungzipping it when the
     * request's Content-Encoding contains "gzip". Any exception is logged and null is returned,
     * which printOutRequest treats as no content.
     */
    private static RequestContent readRequestContent(Request request) {
        if (request == null) {
            return null;
        }
        RequestBody body = request.body();
        if (body == null) {
            return null;
        }

        StringBuilder stringBuilder = _stringBuilderPool.acquire();
        RequestContent result = null;

        try {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            InputStream input = buffer.inputStream();
            String encoding = request.header(ContentEncoding);
            try (InputStreamReader reader = new InputStreamReader(getUngzippedContent(input, encoding))) {
                char[] chars = new char[4096];
                long uncompressedLength = 0;
                int count;
                while ((count = reader.read(chars)) != -1) {
                    uncompressedLength += count;
                    stringBuilder.append(chars, 0, count);
                }
                result = new RequestContent();
                result.Content = stringBuilder.toString();
                result.Length = body.contentLength();
                result.UncompressedLength = uncompressedLength;
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // The builder goes back to the pool on both the success and the failure path.
        _stringBuilderPool.release(stringBuilder);
        return result;
    }

    private static void enableConnectionReuse() {
        System.setProperty("http.keepAlive", "true");
    }

    private static void setupHeader(HttpURLConnection conn, String authToken) throws ApiKeyNotFoundException {
        setupHeader(conn);
        conn.setRequestProperty(ClientConfig.getAuthHeader(), authToken);
    }

    /**
     * A blank API key is only logged; the header is still set with that value.
     */
    private static void setupHeader(HttpURLConnection conn) {
        String apiToken = ClientConfig.getApiKey();
        if (SdkUtils.stringIsBlank(apiToken)) {
            Log.e("No api key");
        }

        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty(ClientConfig.getAppHeader(), apiToken);
        conn.setRequestProperty(ClientConfig.getAppVersionKey(), getAppVersion());
        conn.setRequestProperty(ClientConfig.getSdkVersionKey(), getSdkVersion());
        if (DeviceCredentials.instance().getDeviceId() != null) {
            conn.setRequestProperty(
                    ClientConfig.getDeviceHeader(),
                    DeviceCredentials.instance().getDeviceId().toString());
        }
    }

    /**
     * Returns a new mutable map each time, because the body builders add Content-Type and
     * Content-Encoding to it. X-Request-Id is a random UUID that is added only at verbose log
     * level.
     */
    private static HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Accept-Encoding", "gzip");
        headers.put(ClientConfig.getAppHeader(), ClientConfig.getApiKey());
        headers.put(ClientConfig.getAppVersionKey(), getAppVersion());
        headers.put(ClientConfig.getSdkVersionKey(), getSdkVersion());
        if (DeviceCredentials.instance().getDeviceId() != null) {
            headers.put(ClientConfig.getDeviceHeader(),
                    DeviceCredentials.instance().getDeviceId().toString());
        }

        if (Log.checkLogLevel(LogLevel.Verbose)) {
            headers.put(
                    "X-Request-Id",
                    UUID.randomUUID().toString());
        }
        return headers;
    }

    /**
     * Threshold handed to SmartDeflatingByteArrayOutputStream when force is false. It is public
     * and mutable, so changing it affects every later non-forced body.
     */
    public static int MinBytesToGZIP = 256;
    private static String ContentEncoding = "Content-Encoding";

    /**
     * A null object, or an IOException while writing, yields an empty body with no Content-Type
     * added. Otherwise Content-Type is always set, and Content-Encoding gzip only when the stream
     * reports that it deflated.
     */
    private static byte[] getRequestJsonData(JSONObject data, boolean force, HashMap<String, String> headers) {
        if (data == null) {
            Log.v("Get request null data");
            return new byte[0];
        } else {
            Log.v("Get request data: " + data.toString());
        }

        SmartDeflatingByteArrayOutputStream output = new SmartDeflatingByteArrayOutputStream(force ? 1 : MinBytesToGZIP);
        // close() flushes the writer into output, which must happen before deflated() and size()
        // are read.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(output));
        try {
            JsonWriterHelper.writeJsonObject(data, writer);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        if (output.deflated()) {
            headers.put(ContentEncoding, "gzip");
        }

        headers.put("Content-Type", "application/json");
        // Only the first size() bytes of the stream's array are copied, since getBytes() may
        // return a longer backing buffer.
        int size = output.size();
        byte[] bytes = new byte[size];
        byte[] buffer = output.getBytes();
        System.arraycopy(buffer, 0, bytes, 0, size);
        return bytes;
    }

    /**
     * Nothing is logged below Debug. The body is re-read only at Verbose; a body longer than
     * LogContentChunkSize is logged after the summary line as numbered verbose chunks such as
     * "content 1/3".
     */
    private static void printOutRequest(Request request, int requestId) {
        if (!Log.checkLogLevel(LogLevel.Debug)) {
            return;
        }

        RequestContent requestContent = null;
        if (Log.checkLogLevel(LogLevel.Verbose)) {
            requestContent = readRequestContent(request);
        }

        StringBuilder builder = _stringBuilderPool.acquire();

        try {
            builder.append("Request #").append(requestId)
                    .append(": ").append(request.method()).append(" ").append(request.url());

            builder.append(LogIndent).append("Headers: ").append(request.headers().toString());
            if (requestContent != null) {
                builder.append(LogIndent)
                        .append("Content length: ").append(requestContent.Length).append(" (uncompressed ").append(requestContent.UncompressedLength).append(")");

                if (requestContent.Content.length() <= LogContentChunkSize) {
                    builder.append(LogIndent).append("Content: ").append(requestContent.Content);
                    Log.d(builder.toString());
                } else {
                    Log.d(builder.toString());
                    String[] chunks = StringHelper.split(requestContent.Content, LogContentChunkSize);
                    for (int i = 0; i < chunks.length; i++) {
                        builder.setLength(0);
                        builder.append("Request #").append(requestId)
                                .append(" content ").append(i + 1).append("/").append(chunks.length)
                                .append(": ").append(chunks[i]);
                        Log.v(builder.toString());
                    }
                }
            } else {
                Log.d(builder.toString());
            }
        } finally {
            _stringBuilderPool.release(builder);
        }
    }

    /**
     * Used when the body is already in memory, so it can be logged together with the status and
     * headers.
     */
    private static void printOutResponse(okhttp3.Response response, String content, int requestId) {
        if (!Log.checkLogLevel(LogLevel.Debug)) {
            return;
        }
        printOutResponse(requestId, response.message(), response.code(), response.headers(), content);
    }

    /**
     * Used by the download, whose body is streamed to a file and never held as a string, so
     * "<stream>" stands in the log.
     */
    private static void printOutResponse(okhttp3.Response response, int requestId) {
        if (!Log.checkLogLevel(LogLevel.Debug)) {
            return;
        }
        printOutResponse(requestId, response.message(), response.code(), response.headers(), "<stream>");
    }

    /**
     * Logs the same layout as printOutRequest. The content length here is the string's character
     * count, not a byte count.
     */
    private static void printOutResponse(int requestId, String message, int code, Headers headers, String content) {
        boolean logContent = Log.checkLogLevel(LogLevel.Verbose);
        StringBuilder builder = _stringBuilderPool.acquire();

        try {
            builder.append("Response #").append(requestId)
                    .append(": ").append(message).append(" (").append(code).append(")");

            builder.append(LogIndent).append("Headers: ").append(headers.toString());
            if (logContent && content != null) {
                builder.append(LogIndent).append("Content length: ").append(content.length());

                if (content.length() <= LogContentChunkSize) {
                    builder.append(LogIndent).append("Content: ").append(content);
                    Log.d(builder.toString());
                } else {
                    Log.d(builder.toString());
                    String[] chunks = StringHelper.split(content, LogContentChunkSize);
                    for (int i = 0; i < chunks.length; i++) {
                        builder.setLength(0);
                        builder.append("Response #").append(requestId)
                                .append(" content ").append(i + 1).append("/").append(chunks.length)
                                .append(": ").append(chunks[i]);
                        Log.v(builder.toString());
                    }
                }
            } else {
                Log.d(builder.toString());
            }
        } finally {
            _stringBuilderPool.release(builder);
        }
    }

    /**
     * Attached as the reason to every exception thrown by handleError and obtainAuthToken.
     */
    static final String DEFAULT_REASON = "RSLBackend";

    /**
     * Accepts {"error":{...}} or {"error":"text"}. A body that is not JSON, or lacks "error" or
     * its "message", makes the whole body the message. An error object without a code sets the
     * code to -1.
     */
    private static Error fetchErrorFromResponse(String response, String defaultMessage, int defaultCode) {
        Error error = new Error();
        error.message = defaultMessage;
        error.code = defaultCode;
        error.reason = "";
        if (response != null) {
            try {
                JSONObject reader = new JSONObject(response);
                Object errorField = reader.get("error");
                Class<?> errorFieldClass = errorField.getClass();
                if (errorFieldClass == JSONObject.class) {
                    error.message = ((JSONObject) errorField).getString("message");
                    error.code = ((JSONObject) errorField).optInt("code", -1);
                    error.reason = ((JSONObject) errorField).optString("reason", "");
                } else {
                    error.message = errorField.toString();
                }
            } catch (JSONException e) {
                error.message = response;
                Log.w("Can't get error from server response: " + response);
            }
        }

        // Example: an empty 500 body fails to parse, so the message becomes "<code 500>".
        // {"error":{"message":""}} sets the code to -1, giving "<no error message>".
        if (error.message == null || error.message.length() == 0) {
            error.message = error.code >= 100
                    ? ("<code " + Integer.toString(error.code) + ">")
                    : "<no error message>";
        }

        return error;
    }

    /**
     * The check is skipped when no app context is stored. Otherwise an unavailable network throws
     * a 503 before any request is built or sent.
     */
    private static void checkNetworkAvailability() throws ServerSideException {
        if (CurrentContextStorage.getAppContext() != null && !SdkUtils.isNetworkAvailable(CurrentContextStorage.getAppContext())) {
            throw new ServerSideException("Network is unavailable", HttpStatus.SC_SERVICE_UNAVAILABLE);
        }
    }

    /**
     * Matches any Content-Encoding containing "gzip", such as "x-gzip", and passes a null stream
     * or encoding through unchanged.
     */
    private static InputStream getUngzippedContent(InputStream input, String encoding) throws IOException {
        if (input == null || encoding == null || !encoding.contains("gzip")) {
            return input;
        }
        return new GZIPInputStream(input);
    }

    private static InputStream getConnectionInputStream(HttpURLConnection conn) throws IOException {
        // An error status has its body in the error stream, for handleError to read.
        InputStream input = conn.getResponseCode() >= 300 ? conn.getErrorStream() : conn.getInputStream();
        // Unlike getUngzippedContent, this requires the whole encoding to equal "gzip", ignoring
        // case.
        String encoding = conn.getContentEncoding();
        if (EqualsHelper.equalsIgnoreCase(encoding, "gzip")) {
            return new GZIPInputStream(input);
        }
        return input;
    }

    /**
     * Counts the entries in /proc/<pid>/fd, one per file descriptor this process currently has
     * open.
     */
    private static long getFilesDescriptorsCount() {
        File f = new File("/proc/" + android.os.Process.myPid() + "/fd/");
        return f.listFiles().length;
    }

    private static String _appVersion;

    /**
     * Cached on the first call with spaces turned into hyphens, so "1.2 beta" is sent as the
     * header value "1.2-beta".
     */
    private static String getAppVersion() {
        if (_appVersion == null) {
            _appVersion = ClientConfig.getAppVersion().replace(' ', '-');
        }
        return _appVersion;
    }

    private static String _sdkVersion;

    /**
     * Same caching and hyphenation as getAppVersion, applied to the toString of the SDK version
     * object.
     */
    private static String getSdkVersion() {
        if (_sdkVersion == null) {
            _sdkVersion = ClientConfig.getSdkVersion().toString().replace(' ', '-');
        }
        return _sdkVersion;
    }
}
