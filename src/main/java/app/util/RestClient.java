package app.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;

import com.jalrilin.cordovaplugins.neocore.NeoCorePluginBO;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class RestClient {

    //region Atributos
    // Constantes
    public static final int CONNECT_TIMEOUT_MS = 60000;
    /**
     * Used for both the connect and the read timeout of HEAD requests, so a reachability probe
     * gives up after 5 seconds per phase instead of the 60 seconds that CONNECT_TIMEOUT_MS gives
     * every other request.
     */
    public static final int HEAD_TIMEOUT_MS = 5000;
    public static final boolean VERBOSE = true;

    // Privados
    private static final String CONNECT_ERROR_MESSAGE = "No se puede conectar con el servidor";

    /**
     * Taken from NeoCorePluginBO at construction and sent as TerminalCode, terminalCode or the
     * deviceId multipart field; loginDevice fetches the id again instead of using this copy.
     */
    private String deviceId;
    /**
     * Sent only as app_version_name in the login form; URLEncoder.encode throws
     * NullPointerException if it is null, which makes loginDevice fail.
     */
    private String appVersionName;
    private Context context;
    /**
     * Target of every send method, and the source of the scheme and authority that
     * checkServerConnectivity probes.
     */
    private String endPoint;
    private ConfigurationManager settings;
    /**
     * Read once from the device_login_endpoint setting; loginDevice and refreshDeviceSession post
     * their form bodies here.
     */
    private String loginEndpoint;
    /**
     * Raised by one at the start of every refreshDeviceSession call, successful or not, and zeroed
     * only by the constructor; every send method returns early once it exceeds 2, that is after
     * the third refresh on this instance.
     */
    private int failedAttempts;
    /**
     * Starts true and is set false after the first refresh triggered by a 401; nothing in this
     * class sets it back, so a later 401 on the same instance ends the call without another
     * refresh.
     */
    private boolean retryAllowed = true;
    /**
     * Headers for the login and refresh form posts; the form bodies must be URL-encoded to match
     * the content type set here.
     */
    private Map<String, String> formHeaders;
    /**
     * Shared by every JSON post and by the HEAD probe; the senders overwrite its Authorization
     * entry in place, so a probe carries whatever token the last send put there.
     */
    private Map<String, String> jsonHeaders;

    //endregion

    //region Constructores*
    public RestClient(Context context, String endPoint) throws Exception
    {
        // Obtenemos el identificador del dispositivo
        NeoCorePluginBO neoCorePluginBO = new NeoCorePluginBO(context);
        // If either lookup fails the exception is logged and rethrown, so no instance is created
        // and none of the fields below are set.
        try
        {
            this.deviceId = neoCorePluginBO.getDeviceId();
            this.appVersionName = neoCorePluginBO.getAppVersionName();
        }
        catch (Exception ex)
        {
            AppLogger.logErrorWithStack("RestClient", "RestClient - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            throw ex;
        }

        this.context = context;
        this.endPoint = endPoint;
        this.settings = new ConfigurationManager(context);

        // Obtenemos el endPoint de login del dispositivo
        this.loginEndpoint = this.settings.getParameter("device_login_endpoint");

        // Inicializamos las cabeceras con los tipos de datos a utilizar en las llamadas
        this.formHeaders = new HashMap<>();
        this.formHeaders.put("Content-type", "application/x-www-form-urlencoded");
        this.formHeaders.put("Accept", "*/*");

        // Inicializamos las cabeceras con tipo (content-type y accept) json y una cabecera Authorization vacía
        this.jsonHeaders = new HashMap<>();
        this.jsonHeaders.put("Content-type", "application/json; charset=utf-8");
        this.jsonHeaders.put("Accept", "application/json; charset=utf-8");
        // The Authorization value stays empty until a sender writes a bearer token into it.
        this.jsonHeaders.put("Authorization", "");

        // Reseteamos el numero de intentos fallidos en el constructor
        this.failedAttempts = 0;
    }
    //endregion*

    //region Metodos*
    private String readStream(BufferedInputStream in){
        // Reads the stream to its end in 1024-byte chunks and decodes all bytes at once with the
        // platform default charset; the stream is not closed here.
        try {
            byte[] buffer = new byte[1024];
            // Bytes are decoded once at the end, so a character split between reads stays whole.
            ByteArrayOutputStream bufferBytes = new ByteArrayOutputStream();
            int bytesRead = -1;
            while ((bytesRead = in.read(buffer)) != -1) {
                bufferBytes.write(buffer, 0, bytesRead);
            }
            return bufferBytes.toString();

        } catch (Exception e) {
        }
        // Any read failure yields the literal "[]" instead of an exception and drops the bytes
        // already read, so callers then log or throw "[]" as if it were the server's text.
        return "[]";
    }
    /**
     * Returns null for null input. Example: "client_id=a&client_secret=s3&refresh_token=r" becomes
     * "client_id=a&client_secret=***&refresh_token=***", since each masked value runs up to the
     * next & or the end of the text.
     */
    private static String maskSecrets(String body)
    {
        // Ocultamos el client_secret y el refresh_token antes de escribirlos en el log
        if (body == null)
            return null;
        return body.replaceAll("(client_secret|refresh_token)=[^&]*", "$1=***");
    }
    /**
     * Acts only below API level 8, where it turns off HTTP keep-alive for the whole process
     * through a system property; on newer versions it does nothing. Every request path calls it,
     * directly or through sendRequest.
     */
    private static void configureKeepAlive()
    {
        // Desactivamos Keep Alive para versiones anteriores a Android 2.2
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
        {
            System.setProperty("http.keepAlive", "false");
        }
    }
    /**
     * Opens a connection to endpoint, applies method, timeouts and headers, and for any method but
     * HEAD writes body as UTF-8; the returned connection has not been read yet, so the caller gets
     * the status with getResponseCode and must disconnect it. Any exception along the way is
     * logged, the connection and streams are closed, and a ConnectException with
     * CONNECT_ERROR_MESSAGE is thrown instead, so callers cannot tell a malformed URL from a
     * network failure by exception type.
     */
    private HttpURLConnection sendRequest(String endpoint, String httpMethod, Map<String, String> headers, String body) throws Exception
    {
        HttpURLConnection urlConnection = null;
        DataOutputStream wr = null;
        BufferedWriter writer = null;
        try
        {
            // From API 16 on, the calling thread's StrictMode policy is replaced by one that
            // permits everything, so network and disk calls made on that thread are not reported;
            // the policy stays in place after this method returns.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            UtilManager utilManager = new UtilManager(context);
            // The returned value is not used here; sendAppConfigParams sends the same check's
            // result to the server.
            utilManager.checkIsIgnoringBatteryOptimizations("RestClient", "doHttpRequest");

            configureKeepAlive();

            URL url = new URL(endpoint);

            Log.w("Se ejecuta el timer", System.currentTimeMillis() / 1000 + "s");

            // openConnection only creates the connection object; the network is first reached by
            // getOutputStream below or, for HEAD, by the caller's getResponseCode.
            urlConnection = (HttpURLConnection) url.openConnection();

            // Debugeamos los parametros de la peticion
            AppLogger.logToFile("RestClient", "doHttpRequest - endPoint: " + endpoint + ", httpMethod: " + httpMethod + ", bodyPayload: " + maskSecrets(body), "core_bugsnag_api_key");

            // Debugeamos el urlConnection
            AppLogger.logToFile("RestClient", "doHttpRequest - openConnection: " + urlConnection.hashCode() + " - Tiempo: " + System.currentTimeMillis() / 1000 + "s", "core_bugsnag_api_key");

            // Request del tipo configurado
            urlConnection.setRequestMethod(httpMethod);

            // Example: "HEAD" gets 5000 ms for connect and for read, "POST" gets 60000 ms for
            // each.
            urlConnection.setConnectTimeout(httpMethod.equals("HEAD") ? HEAD_TIMEOUT_MS : CONNECT_TIMEOUT_MS);
            urlConnection.setReadTimeout(httpMethod.equals("HEAD") ? HEAD_TIMEOUT_MS : CONNECT_TIMEOUT_MS);

            // Each header is added rather than set; the connection is new, so no earlier value is
            // present to be duplicated.
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
            }

            // Si el tipo es HEAD (solo estamos comprobando si hay acceso) no rellenamos ni la uri ni el writer
            if (httpMethod.equals("HEAD"))
                return urlConnection;

            // Reached only for non-HEAD methods. A null body makes writer.write throw
            // NullPointerException, which reaches the caller as ConnectException.
            // A body can only be written once output is enabled (URLConnection's contract).
            urlConnection.setDoOutput(true);
            // getOutputStream opens the connection and sends the request line and headers, so all
            // properties must already be set at this point.
            wr = new DataOutputStream(urlConnection.getOutputStream());
            writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            writer.write(body);
            // Closing the writer flushes its buffered text through the OutputStreamWriter into wr
            // and closes the chain below it, which completes the request body.
            writer.close();
            wr.flush();
            wr.close();

            return urlConnection;
        }
        catch(Exception ex)
        {
            NeoCorePluginBO neoCorePluginBO = new NeoCorePluginBO(this.context);

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);

            AppLogger.logErrorWithStack("RestClient", "doHttpRequest - Error de conexión al servidor - Tiempo: " + System.currentTimeMillis() / 1000 + "s" + " :" + ex.getMessage(), ex, "core_bugsnag_api_key");

            // Cleanup on failure: the connection is dropped first, then whichever of the two
            // streams had been opened.
            if (urlConnection != null)
            {
                urlConnection.disconnect();
                AppLogger.logToFile("RestClient", "doHttpRequest - disconnect urlConnection: " + urlConnection.hashCode(), "core_bugsnag_api_key");
            }

            if (wr != null)
            {
                wr.flush();
                wr.close();
                AppLogger.logToFile("RestClient", "doHttpRequest - close wr: " + wr.hashCode(), "core_bugsnag_api_key");
            }

            if (writer != null)
            {
                writer.close();
                AppLogger.logToFile("RestClient", "doHttpRequest - close writer: " + writer.hashCode(), "core_bugsnag_api_key");
            }

            // The original exception is logged above but not chained, so callers only ever see
            // CONNECT_ERROR_MESSAGE from this method.
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }
    }
    /**
     * Sends a HEAD request to the endpoint's scheme, host and port only, with path and query
     * dropped, and reports true solely for status 200; any other status or any exception gives
     * false, never a thrown exception.
     */
    public boolean checkServerConnectivity(URL url)
    {
        // Obtenemos la url del servidor a partir de la URL completa
        String serverUrl = url.getProtocol() + "://" + url.getAuthority();

        AppLogger.logToFile("RestClient", "checkServerConnectivity - url: " + serverUrl, "core_bugsnag_api_key");

        configureKeepAlive();

        HttpURLConnection connection = null;
        int responseCode;
        try
        {
            // The empty body is never written because sendRequest returns early for HEAD;
            // jsonHeaders goes along with its current Authorization value.
            connection = this.sendRequest(serverUrl, "HEAD", this.jsonHeaders, "");
            // getResponseCode is what actually connects and sends the HEAD request, so a refused
            // connection surfaces here as ConnectException and a timeout of HEAD_TIMEOUT_MS lands
            // in the generic catch.
            responseCode = connection.getResponseCode();

            // Si el codigo es 200 no lanzamos ninguna excepción y devolvemos true
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                AppLogger.logToFile("RestClient", "checkServerConnectivity OK.", "core_bugsnag_api_key");
                return true;
            }
            else
            {
                String formatedMess = String.format("Codigo error: %s. %s.", responseCode, connection.getResponseMessage());
                AppLogger.logError("RestClient", "checkServerConnectivity KO" + formatedMess + ". Codigo error: " + responseCode + ". " + connection.getResponseMessage(), "core_bugsnag_api_key");
                return false;
            }
        }
        catch (ConnectException cne)
        {
            AppLogger.logErrorWithStack("RestClient", "checkServerConnectivity KO - ConnectException: " + cne.getMessage(), cne, "core_bugsnag_api_key");
            return false;
        }
        catch (Exception ex)
        {
            AppLogger.logErrorWithStack("RestClient", "checkServerConnectivity KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            return false;
        }
        finally {
            // Runs on every exit, including both returns above and both catch branches.
            if (connection != null)
            {
                connection.disconnect();
                AppLogger.logToFile("RestClient", "checkServerConnectivity - disconnect: " + connection.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    /**
     * Logs the terminal in with the password grant: builds a form from settings, the device id,
     * package, device info and app version, posts it to loginEndpoint, and on 200 stores the
     * access and refresh tokens and the login time, returning the raw response text. A non-200
     * status throws an Exception whose message is the server's error body; connection failures
     * come out as ConnectException.
     */
    public String loginDevice() throws Exception
    {
        AppLogger.logToFile("RestClient", "loginDevice - Acceso al login de terminal", "core_bugsnag_api_key");

        UtilManager utilManager = new UtilManager(context);
        // This path asks for the battery-optimization exemption, whereas sendRequest below only
        // checks it.
        utilManager.requestIgnoreBatteryOptimizations("RestClient", "loginDevice");

        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RestClient:LoginDeviceWakeLock");
        // Keeps the CPU awake for at most 2 * 60 * 1000 = 120000 ms; the timeout releases the lock
        // on its own if the call runs longer, and the finally block releases it earlier when the
        // call ends first.
        mWakeLock.acquire(2 * 60 * 1000L);

        HttpURLConnection urlConnection = null;
        try {
            NeoCorePluginBO neoCorePluginBO = new NeoCorePluginBO(this.context);
            // Fetched again here rather than taken from deviceId; it becomes the username field of
            // the form.
            String terminalId = neoCorePluginBO.getDeviceId();

            // Each value is URL-encoded, as the form content type requires.
            String formBody = "grant_type=password" +
                "&client_id=" + URLEncoder.encode(this.settings.getParameter("device_login_client_id"), "UTF-8") +
                "&client_secret=" + URLEncoder.encode(this.settings.getParameter("device_login_client_secret"), "UTF-8") +
                "&login_type=terminal" +
                "&username=" + URLEncoder.encode(terminalId, "UTF-8") +
                "&application_id=" + URLEncoder.encode((new UtilManager(context)).getMainPackage(), "UTF-8") +
                "&terminal_properties=" + URLEncoder.encode((new UtilManager(context)).getDeviceInfoJson(), "UTF-8") +
                "&app_version_name=" + URLEncoder.encode(this.appVersionName, "UTF-8");

            // Logged through maskSecrets so the client secret never appears in the log text.
            AppLogger.logToFile("RestClient", "loginDevice - Parametros: " + maskSecrets(formBody), "core_bugsnag_api_key");

            String response;
            urlConnection = this.sendRequest(this.loginEndpoint, "POST", this.formHeaders, formBody);
            int responseCode = urlConnection.getResponseCode();

            AppLogger.logToFile("RestClient", "loginDevice - Status: " + responseCode, "core_bugsnag_api_key");
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                // Se obtiene el error del servidor
                BufferedInputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                String serverError = readStream(errorStream);

                AppLogger.logError("RestClient", "loginDevice - El servidor devolvió el código " + responseCode + ": " + serverError, "core_bugsnag_api_key");
                // The message is the raw error body, or "[]" when reading it fails; the generic
                // catch below logs it and rethrows it unchanged.
                throw new Exception(serverError);
            }

            // Se obtiene la respuesta del servidor
            BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            response = readStream(inputStream);

            try {
                // Both access_token and refresh_token keys must be present; if either is absent
                // getString throws, nothing is saved and the call fails through the catch below.
                JSONObject dataResponse = new JSONObject(response);
                String accessToken = dataResponse.getString("access_token");
                String refreshToken = dataResponse.getString("refresh_token");

                AuthTokens authTokens = new AuthTokens(accessToken, refreshToken);
                DatabaseConnection databaseConnection = new DatabaseConnection(this.context);
                databaseConnection.saveTerminalAuthorization(authTokens);

                // Stored as epoch milliseconds converted to text; refreshDeviceSession does not
                // update this value.
                settings.setParameter("device_login_last_login", new Date().getTime() + "");

                AppLogger.logToFile("RestClient", "loginDevice OK - Registro de terminal correcto. Body: " + maskSecrets(formBody), "core_bugsnag_api_key");
            }
            catch (Exception e) {
                AppLogger.logErrorWithStack("RestClient", "loginDevice - Error al guardar info de login: " + e.getMessage() + " - bodyParameters: " + maskSecrets(formBody), e,"core_bugsnag_api_key");
                // Only the message is carried over, so the original exception type and stack
                // survive only in the log line above.
                throw new Exception(e.getMessage());
            }

            // The caller gets the unparsed response body, not the stored tokens.
            return response;
        }
        catch(ConnectException connectionException)
        {
            AppLogger.logErrorWithStack("RestClient", "loginDevice KO - ConnectException: " + connectionException.getMessage(), connectionException, "core_bugsnag_api_key");
            // A fresh ConnectException with the fixed message replaces the caught one, which
            // already carries that same message when it comes from sendRequest.
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }
        catch(Exception ex) {
            AppLogger.logErrorWithStack("RestClient", "loginDevice KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            throw ex;
        }
        finally
        {
            // isHeld is checked because the two-minute timeout may already have released the lock,
            // and releasing a wake lock that is not held throws.
            if(mWakeLock.isHeld())
                mWakeLock.release();

            if (urlConnection != null)
            {
                urlConnection.disconnect();
                AppLogger.logToFile("RestClient", "loginDevice - disconnect: " + urlConnection.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    /**
     * Gets new tokens: counts the attempt, goes straight to loginDevice when UtilManager reports
     * the login expired, and otherwise posts the refresh_token grant with the stored refresh
     * token, falling back to loginDevice on any non-200 status. On 200 the new token pair is saved
     * and the raw response returned.
     */
    public String refreshDeviceSession() throws Exception
    {
        configureKeepAlive();

        HttpURLConnection urlConnection = null;
        try
        {
            // Counted before anything else, so a refresh that succeeds, or one that turns into a
            // login, still counts toward the limit of three that the send methods check.
            this.failedAttempts++;

            // Si el token ha caducado volvemos a ejecutar el login
            if ((new UtilManager(context)).isLoginExpired())
            {
                return this.loginDevice();
            }

            String response;
            // Same client credentials as loginDevice, but with the refresh_token grant and without
            // the terminal, login-type and version fields.
            String formBody = "grant_type=refresh_token" +
                "&client_id=" + URLEncoder.encode(this.settings.getParameter("device_login_client_id"), "UTF-8") +
                "&client_secret=" + URLEncoder.encode(this.settings.getParameter("device_login_client_secret"), "UTF-8") +
                "&application_id=" + URLEncoder.encode((new UtilManager(context)).getMainPackage(), "UTF-8") +
                "&refresh_token=" + URLEncoder.encode((new DatabaseConnection(this.context)).getTerminalAuthorization().getRefreshToken(), "UTF-8");

            urlConnection = this.sendRequest(this.loginEndpoint, "POST", this.formHeaders, formBody);
            int responseCode = urlConnection.getResponseCode();

            // Si el código no es 200, es que el refresh token ha caducado de igual modo y debemos logearnos
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                BufferedInputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                // The error body is only logged; its content does not matter, because every
                // non-200 code, not just an expired token, leads to the loginDevice fallback
                // below.
                AppLogger.logToFile("RestClient", "refreshDeviceSession KO - Ha caducado el token de refresco. Recibimos " + responseCode + ": " + readStream(errorStream) + ". Volvemos a hacer login", "core_bugsnag_api_key");

                // Whatever loginDevice returns or throws becomes this method's result; its
                // ConnectException is rethrown by the catch below with the same message.
                response = this.loginDevice();
                return response;
            }

            // Se obtiene la respuesta del servidor
            BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            response = readStream(inputStream);

            try {
                JSONObject dataResponse = new JSONObject(response);
                String accessToken = dataResponse.getString("access_token");
                String refreshToken = dataResponse.getString("refresh_token");

                AuthTokens authTokens = new AuthTokens(accessToken, refreshToken);
                DatabaseConnection databaseConnection = new DatabaseConnection(this.context);
                // Only the token pair is saved; the last-login setting written by loginDevice
                // keeps its old value.
                databaseConnection.saveTerminalAuthorization(authTokens);

                AppLogger.logToFile("RestClient", "refreshDeviceSession OK - Refresco de terminal correcto. Body: " + maskSecrets(formBody), "core_bugsnag_api_key");
            }
            catch (Exception e) {
                AppLogger.logErrorWithStack("RestClient", "refreshDeviceSession - Error al guardar info de login: " + e.getMessage(), e,"core_bugsnag_api_key");
                throw new Exception(e.getMessage());
            }

            // As in loginDevice, the unparsed response body is returned.
            return response;
        }
        catch(ConnectException connectionException)
        {
            AppLogger.logErrorWithStack("RestClient", "refreshDeviceSession KO - ConnectException: " + connectionException.getMessage(), connectionException, "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }
        catch(Exception ex) {
            AppLogger.logErrorWithStack("RestClient", "refreshDeviceSession KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            throw ex;
        }
        finally
        {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
                AppLogger.logToFile("RestClient", "refreshDeviceSession - disconnect: " + urlConnection.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    /**
     * Posts a receipt or open acknowledgement for one event: returns at once after three
     * refreshes, otherwise probes the server first and throws ConnectException if the probe fails.
     * Status 200 returns normally; 401 refreshes once and resends by calling itself; any other
     * status, or a 401 after the refresh, throws an Exception whose message holds the code, reason
     * and payload.
     */
    public void sendAckAction(String eventUid, Integer actionType) throws Exception
    {
        // Si hemos fallado más 3, a la llamada actual, ni intentamos hacer la nueva llamada
        if(this.failedAttempts > 2)
            return;

        // Comprobamos la accesibilidad al servicio
        if (!this.checkServerConnectivity(new URL(this.endPoint)))
        {
            AppLogger.logError("RestClient", "sendAckAction KO - Fallo al comprobar la conectividad con el servidor.", "core_bugsnag_api_key");
            // Thrown before the try block, so the ConnectException catch below does not log it a
            // second time.
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }

        configureKeepAlive();

        HttpURLConnection urlConnection = null;
        int responseCode;
        try
        {
            // Obtenemos la fecha actual
            Date currentDate = new Date();
            // Timestamps are written in UTC with no zone marker in the text, so the server must
            // read them as UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Formateamos la fecha con el nuevo formato
            String dateString = format.format(currentDate);

            String actionString = "";
            // actionType 0 sends only dateReceived, 1 only dateOpened, 2 both with the same
            // timestamp; any other value adds no date, and a null actionType throws
            // NullPointerException when unboxed for the switch.
            switch (actionType)
            {
                case 0:
                    // Recibido
                    actionString = "'dateReceived': '" + dateString + "'";
                    break;

                case 1:
                    // Abierto
                    actionString = "'dateOpened': '" + dateString + "'";
                    break;

                case 2:
                    // Leido
                    actionString = "'dateReceived': '" + dateString + "','dateOpened': '" + dateString + "'";
                    break;
            }

            // Example: eventUid "e1" with actionType 1 gives {'uid':'e1', 'dateOpened':
            // '<timestamp>'}, with single-quoted keys and values exactly as built here.
            String body = "{'uid':'" + eventUid + "', " + actionString + "}";

            // Authorization
            this.jsonHeaders.put("Authorization", "bearer " + (new DatabaseConnection(this.context)).getTerminalAuthorization().getAccessToken());

            // The bearer token was written into the shared jsonHeaders just above, so it stays
            // there for the next probe or post made on this instance.
            urlConnection = this.sendRequest(this.endPoint, "POST", this.jsonHeaders, body);
            responseCode = urlConnection.getResponseCode();

            // Si el código es 200 no devolvemos nada y acabamos
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                AppLogger.logToFile("RestClient", "sendAckReceived OK. Body: " + body, "core_bugsnag_api_key");
                return;
            }

            // Si el código es 401, se realiza el refresco de la sesión
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // Solo podemos intentar refrescar la session una vez por peticion
                if(!this.retryAllowed)
                {
                    // Reached on a 401 after this instance has already refreshed once.
                    String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                    AppLogger.logError("RestClient", "sendAckReceived KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                    throw new Exception(formatedMess);
                }

                AppLogger.logError("RestClient", "sendAckReceived KO - Refresco de sesion. body: " + body, "core_bugsnag_api_key");
                // Order matters: the refresh must succeed first (if it throws, the resend is
                // skipped), then retryAllowed is cleared so that a 401 on the resend throws
                // instead of refreshing again, and only then does the method call itself. The
                // resend runs the connectivity probe again, and its outcome becomes this call's
                // outcome.
                this.refreshDeviceSession();

                // Indicamos que hemos realizado el refresco para que no se refresque más
                this.retryAllowed = false;

                // Hay que enviar el ACK de nuevo
                this.sendAckAction(eventUid, actionType);
            }
            else
            {
                String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                AppLogger.logError("RestClient", "sendAckReceived KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                // Any status other than 200 and 401 is an error with no retry.
                throw new Exception(formatedMess);
            }
        }
        catch(ConnectException connectionException)
        {
            AppLogger.logErrorWithStack("RestClient", "sendAckReceived KO - ConnectException: " + connectionException.getMessage(), connectionException, "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }
        catch(Exception ex) {
            AppLogger.logErrorWithStack("RestClient", "sendAckReceived KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            throw ex;
        }
        finally {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
                AppLogger.logToFile("RestClient", "sendAckReceived - disconnect: " + urlConnection.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    /**
     * Reports the app's configuration map plus battery-optimization, Gms and GPS status, returning
     * true only on status 200. Unlike the other senders it never throws: every failure, including
     * a 401 after the refresh, a refresh error or the failure-limit early exit, returns false. It
     * does no connectivity probe before posting.
     */
    public boolean sendAppConfigParams(Map<String, String> configParamsMap)
    {
        // Si hemos fallado más 3, a la llamada actual, ni intentamos hacer la nueva llamada
        if(this.failedAttempts > 2)
            return false;

        configureKeepAlive();

        HttpURLConnection urlConnection = null;
        try
        {
            // The inner document is built with \" escapes because it is sent as one JSON string
            // value inside the ConfigParams field of the outer body. Example: the map {a=1} gives
            // {\"configParams\":{\"a\": \"1\"}, \"others\": {...}} once the trailing comma is
            // removed; an empty map leaves configParams as {}.
            String configParamsString = "{\\\"configParams\\\":{";
            for (Map.Entry<String, String> entry : configParamsMap.entrySet()) {
                configParamsString += "\\\"" + entry.getKey() + "\\\": \\\"" + entry.getValue() + "\\\",";
            }

            // Drops the comma left after the final entry, if any, before closing configParams.
            configParamsString = (configParamsString.endsWith(",") ? configParamsString.substring(0, configParamsString.length() - 1) : configParamsString) + "}, " + // configParams
                    "\\\"others\\\": {" +
                        "\\\"checkedIgnoringBatteryOptimizations\\\": \\\"" + (new UtilManager(this.context)).checkIsIgnoringBatteryOptimizations("RestClient", "sendAppConfigParams") + "\\\", " +
                        "\\\"versionGms\\\": " + (new UtilManager(this.context)).getGmsVersionCode() + "," +
                        "\\\"statusGms\\\": \\\"" + (new UtilManager(this.context)).checkPlayServices() + "\\\"," +
                        "\\\"statusGPS\\\": \\\"" + (new UtilManager(this.context)).getGpsStatus() + "\\\"" +
                    "}" +
                "}"; // Fin others, fin json

            (new UtilManager(this.context)).checkInmortalServices();

            // Logged before the post, so it appears even when the request fails.
            AppLogger.logInfo("AppConfigParams", "Configuration parameters: " + configParamsString, "core_bugsnag_api_key");

            // ConfigParams is the escaped text built above wrapped in quotes, so the server
            // receives it as a string field rather than a nested object.
            String body = "{\"TerminalCode\":\"" + this.deviceId + "\", " +
                    "\"AppCode\":\"" + (new UtilManager(this.context)).getMainPackage() + "\", " +
                    "\"ConfigParams\": \"" + configParamsString + "\"" +
                    "}";

            // Authorization
            this.jsonHeaders.put("Authorization", "bearer " + (new DatabaseConnection(this.context)).getTerminalAuthorization().getAccessToken());

            // Same endpoint and shared headers as every other JSON sender.
            urlConnection = this.sendRequest(this.endPoint, "POST", this.jsonHeaders, body);
            int responseCode = urlConnection.getResponseCode();

            // Si el código es 200 no devolvemos nada y acabamos
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                AppLogger.logToFile("RestClient", "sendAppConfigParams OK. Body: " + body, "core_bugsnag_api_key");
                return true;
            }

            // Si el código es 401, se realiza el refresco de la sesión
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // Solo podemos intentar refrescar la session una vez por peticion
                if(!this.retryAllowed)
                {
                    AppLogger.logError("RestClient", "sendAppConfigParams KO - Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                    // A 401 after this instance has already refreshed returns false instead of
                    // refreshing again.
                    return false;
                }

                AppLogger.logError("RestClient", "sendAppConfigParams KO - Refresco de sesion. body: " + body, "core_bugsnag_api_key");
                // If the refresh throws, the catch below returns false and no resend happens;
                // otherwise the flag is cleared and the resend's own result is returned directly.
                this.refreshDeviceSession();

                // Indicamos que hemos realizado el refresco para que no se refresque más
                this.retryAllowed = false;

                // Hay que enviar de nuevo
                return this.sendAppConfigParams(configParamsMap);
            }
            else
            {
                AppLogger.logError("RestClient", "sendAppConfigParams KO - Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage() + ". body: " + body, "core_bugsnag_api_key");
                return false;
            }
        }
        catch(Exception ex) {
            AppLogger.logErrorWithStack("RestClient", "sendAppConfigParams KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            // Catches everything, including exceptions from refreshDeviceSession and from the
            // token lookup, and turns them into false.
            return false;
        }
        finally {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
                AppLogger.logToFile("RestClient", "sendAppConfigParams - disconnect: " + urlConnection.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    /**
     * Posts a numeric app status for this terminal and app, following the same failure limit,
     * connectivity probe, 401-refresh-once and error rules as sendAckAction.
     */
    public void sendAppState(long appStatus) throws Exception
    {
        // Si hemos fallado más 3, a la llamada actual, ni intentamos hacer la nueva llamada
        if(this.failedAttempts > 2)
            return;

        // Comprobamos la accesibilidad al servicio
        if (!this.checkServerConnectivity(new URL(this.endPoint)))
        {
            AppLogger.logError("RestClient", "sendAppState KO - Fallo al comprobar la conectividad con el servidor.", "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }

        configureKeepAlive();

        HttpURLConnection urlConnection = null;
        int responseCode;
        try
        {
            // TerminalAppStatus is written as a bare JSON number; e.g. 3 gives
            // "TerminalAppStatus": 3.
            String body = "{\"TerminalCode\":\"" + this.deviceId + "\", " +
                "\"AppCode\":\"" + (new UtilManager(this.context)).getMainPackage() + "\", " +
                "\"TerminalAppStatus\": " + appStatus +
            "}";

            // Authorization
            this.jsonHeaders.put("Authorization", "bearer " + (new DatabaseConnection(this.context)).getTerminalAuthorization().getAccessToken());

            urlConnection = this.sendRequest(this.endPoint, "POST", this.jsonHeaders, body);
            responseCode = urlConnection.getResponseCode();

            // Si el código es 200 no devolvemos nada y acabamos
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                AppLogger.logToFile("RestClient", "sendAppState OK. Body: " + body, "core_bugsnag_api_key");
                return;
            }

            // Si el código es 401, se realiza el refresco de la sesión
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // Solo podemos intentar refrescar la session una vez por peticion
                if(!this.retryAllowed)
                {
                    String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                    AppLogger.logError("RestClient", "sendAppState KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                    throw new Exception(formatedMess);
                }

                AppLogger.logError("RestClient", "sendAppState KO - Refresco de sesion. body: " + body, "core_bugsnag_api_key");
                // A refresh failure propagates through the catches below and the resend is
                // skipped.
                this.refreshDeviceSession();

                // Indicamos que hemos realizado el refresco para que no se refresque más
                this.retryAllowed = false;

                // Hay que enviar de nuevo
                this.sendAppState(appStatus);
            }
            else
            {
                String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                AppLogger.logError("RestClient", "sendAppState KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                // Statuses other than 200 and 401 throw with code, reason and payload in the
                // message.
                throw new Exception(formatedMess);
            }
        }
        catch(ConnectException connectionException)
        {
            AppLogger.logErrorWithStack("RestClient", "sendAppState KO - ConnectException: " + connectionException.getMessage(), connectionException, "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }
        catch(Exception ex) {
            AppLogger.logErrorWithStack("RestClient", "sendAppState KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            throw ex;
        }
        finally {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
                AppLogger.logToFile("RestClient", "sendAppState - disconnect: " + urlConnection.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    /**
     * Posts a caller-supplied JSON fragment of events for this terminal, with the same failure
     * limit, connectivity probe and 401 handling as sendAppState.
     */
    public void sendEvents(String jsonEvents) throws Exception {
        // Si hemos fallado más 3, a la llamada actual, ni intentamos hacer la nueva llamada
        if(this.failedAttempts > 2)
            return;

        // Comprobamos la accesibilidad al servicio
        if (!this.checkServerConnectivity(new URL(this.endPoint)))
        {
            AppLogger.logError("RestClient", "sendEvents KO - Fallo al comprobar la conectividad con el servidor.", "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }

        configureKeepAlive();

        HttpURLConnection urlConnection = null;
        int responseCode;
        try
        {
            // jsonEvents is embedded as raw JSON, not quoted, so it must already be valid JSON for
            // the body to parse; a null jsonEvents throws NullPointerException at getBytes, which
            // the generic catch logs and rethrows.
            String body = "{\"terminalCode\":\"" + this.deviceId + "\", " +
                "\"events\": " + new String(jsonEvents.getBytes(), "UTF-8") +
            "}";

            // Authorization
            this.jsonHeaders.put("Authorization", "bearer " + (new DatabaseConnection(this.context)).getTerminalAuthorization().getAccessToken());

            // Posted with the bearer token just stored in the shared jsonHeaders.
            urlConnection = this.sendRequest(this.endPoint, "POST", this.jsonHeaders, body);
            responseCode = urlConnection.getResponseCode();

            // Si el código es 200 no devolvemos nada y acabamos
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                AppLogger.logToFile("RestClient", "sendEvents OK. Body: " + body, "core_bugsnag_api_key");
                return;
            }

            // Si el código es 401, se realiza el refresco de la sesión
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // Solo podemos intentar refrescar la session una vez por peticion
                if(!this.retryAllowed)
                {
                    String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                    AppLogger.logError("RestClient", "sendEvents KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                    throw new Exception(formatedMess);
                }

                AppLogger.logError("RestClient", "sendEvents KO - Refresco de sesion. body: " + body, "core_bugsnag_api_key");
                // After a successful refresh the same jsonEvents text is resent unchanged.
                this.refreshDeviceSession();

                // Indicamos que hemos realizado el refresco para que no se refresque más
                this.retryAllowed = false;

                // Hay que enviar de nuevo
                this.sendEvents(jsonEvents);
            }
            else
            {
                String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                AppLogger.logError("RestClient", "sendEvents KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                throw new Exception(formatedMess);
            }
        }
        catch(ConnectException connectionException)
        {
            AppLogger.logErrorWithStack("RestClient", "sendEvents KO - ConnectException: " + connectionException.getMessage(), connectionException, "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }
        catch(Exception ex) {
            AppLogger.logErrorWithStack("RestClient", "sendEvents KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            throw ex;
        }
        finally {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
                AppLogger.logToFile("RestClient", "sendEvents - disconnect: " + urlConnection.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    /**
     * Sends fcmDeviceId for this terminal and app; unlike sendAppState it skips the connectivity
     * probe and goes straight to the post, with the same failure limit, 401 and error handling.
     */
    public void sendFcmDeviceId(String fcmDeviceId) throws Exception {
        // Si hemos fallado más 3, a la llamada actual, ni intentamos hacer la nueva llamada
        if(this.failedAttempts > 2)
            return;

        configureKeepAlive();

        HttpURLConnection urlConnection = null;
        int responseCode;
        try
        {
            // fcmDeviceId is placed between quotes as given; e.g. "abc" gives "FirebaseDeviceId":
            // "abc".
            String body = "{\"TerminalCode\":\"" + this.deviceId + "\", " +
                "\"AppCode\":\"" + (new UtilManager(this.context)).getMainPackage() + "\", " +
                "\"FirebaseDeviceId\": \"" + fcmDeviceId + "\"" +
            "}";

            // Authorization
            this.jsonHeaders.put("Authorization", "bearer " + (new DatabaseConnection(this.context)).getTerminalAuthorization().getAccessToken());

            urlConnection = this.sendRequest(this.endPoint, "POST", this.jsonHeaders, body);
            responseCode = urlConnection.getResponseCode();

            // Si el código es 200 no devolvemos nada y acabamos
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                AppLogger.logToFile("RestClient", "sendFcmDeviceId OK. Body: " + body, "core_bugsnag_api_key");
                return;
            }

            // Si el código es 401, se realiza el refresco de la sesión
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // Solo podemos intentar refrescar la session una vez por peticion
                if(!this.retryAllowed)
                {
                    String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                    AppLogger.logError("RestClient", "sendFcmDeviceId KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                    throw new Exception(formatedMess);
                }

                AppLogger.logError("RestClient", "sendFcmDeviceId KO - Refresco de sesion. body: " + body, "core_bugsnag_api_key");
                // Without a prior probe, a connection failure on the resend reaches the caller as
                // ConnectException from sendRequest.
                this.refreshDeviceSession();

                // Indicamos que hemos realizado el refresco para que no se refresque más
                this.retryAllowed = false;

                // Hay que enviar de nuevo
                this.sendFcmDeviceId(fcmDeviceId);
            }
            else
            {
                String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                AppLogger.logError("RestClient", "sendFcmDeviceId KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                throw new Exception(formatedMess);
            }
        }
        catch(ConnectException connectionException)
        {
            AppLogger.logErrorWithStack("RestClient", "sendFcmDeviceId KO - ConnectException: " + connectionException.getMessage(), connectionException, "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }
        catch(Exception ex) {
            AppLogger.logErrorWithStack("RestClient", "sendFcmDeviceId KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            throw ex;
        }
        finally {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
                AppLogger.logToFile("RestClient", "sendFcmDeviceId - disconnect: " + urlConnection.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    /**
     * Uploads one file as multipart/form-data with deviceId and appId text parts and a binary file
     * part, over its own connection instead of sendRequest. It probes the server first like the
     * JSON senders, but on a 401 after the refresh or on any other non-200 status it only logs and
     * returns, so those outcomes never reach the caller; exceptions, including ConnectException,
     * are still rethrown.
     */
    public void sendLogFile(File fileToSend) throws Exception
    {
        // Si hemos fallado más 3, a la llamada actual, ni intentamos hacer la nueva llamada
        if(this.failedAttempts > 2)
            return;

        // The same URL is probed and then posted to.
        URL url = new URL(this.endPoint);

        // Comprobamos la accesibilidad al servicio
        if (!this.checkServerConnectivity(url))
        {
            AppLogger.logError("RestClient", "sendFile KO - Fallo al comprobar la conectividad con el servidor.", "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }

        configureKeepAlive();

        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part starts with "--*****" plus CRLF and the body ends with "--*****--" plus CRLF;
        // the multipart format requires that this sequence not appear inside the file content.
        String boundary =  "*****";

        try {
            // Same thread-policy change as in sendRequest, repeated here because this path does
            // not go through sendRequest.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            String fileName = fileToSend.getName(); // Target file

            UtilManager utilManager = new UtilManager(context);
            utilManager.checkIsIgnoringBatteryOptimizations("RestClient", "sendLogFile");

            Map<String, String> headers = new HashMap<>();
            // Built per call, so this upload leaves the shared jsonHeaders untouched.
            headers.put("Authorization", "bearer " + (new DatabaseConnection(this.context)).getTerminalAuthorization().getAccessToken());
            headers.put("Content-Type", "multipart/form-data;boundary=" + boundary); //Asigno el valor a la cabecera
            headers.put("Connection", "Keep-Alive");
            headers.put("Transfer-Encoding", "chunked");
            // The file name also travels as a plain request header named file, besides the
            // filename in the part header.
            headers.put("file", fileName);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");

            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);

            //Set headers for each
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }

            //El tipo de transmisión se utiliza para enviar un gran volumen de datos sin la necesidad de cerrar la conexión hasta terminar
            connection.setChunkedStreamingMode(16 * 1024);
            // 16 * 1024 = 16384-byte chunked streaming lets the body go out without a
            // Content-Length, and output must be enabled before connect for getOutputStream to
            // work.
            connection.setDoOutput(true);
            // No request property can be set after connect, which is why all headers were added
            // above.
            connection.connect();
            outputStream = new DataOutputStream(connection.getOutputStream());

            // Start content wrapper:
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"deviceId\"" + lineEnd);
            // The CRLF at the start of this write leaves a blank line after the part headers, then
            // the value and its own CRLF; writeBytes keeps only the low eight bits of each char,
            // so these text parts carry ASCII unchanged.
            outputStream.writeBytes(lineEnd + this.deviceId + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"appId\"" + lineEnd);
            outputStream.writeBytes(lineEnd + (new UtilManager(this.context)).getMainPackage() + lineEnd);

            //Start content wrapper:
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // %1s and %2s are width-1 string specifiers, which pad nothing, so they insert "file"
            // and the file name exactly as given.
            outputStream.writeBytes(String.format("Content-Disposition: form-data; name=\"%1s\";filename=\"%2s\"" + lineEnd, "file", fileName));
            outputStream.writeBytes("Content-Type: binary/octet-stream" + lineEnd);
            outputStream.writeBytes(lineEnd);

            // The whole file is read into one byte array before any of it is written.
            byte[] fileBytes = UtilManager.readFileBytes(fileToSend.getPath());

            // Stream to send
            outputStream.write(fileBytes);

            // End content wrapper:
            outputStream.writeBytes(lineEnd);
            // The closing delimiter adds two hyphens after the boundary, giving "--*****--" plus
            // CRLF.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();
            outputStream.close();
            // Closed: flushing it again below would throw.
            outputStream = null;

            // Reading the status finishes the upload and receives the reply; for a 401 the branch
            // below refreshes and uploads the whole file again from the start.
            int responseCode = connection.getResponseCode();

            // Si el código es 200 no devolvemos nada y acabamos
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                AppLogger.logToFile("RestClient", "sendFile OK.", "core_bugsnag_api_key");
                return;
            }

            // Si el código es 401, se realiza el refresco de la sesión
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // Solo podemos intentar refrescar la session una vez por peticion
                if(!this.retryAllowed)
                {
                    AppLogger.logError("RestClient", "sendFile KO - Codigo error: " + responseCode + ". " + connection.getResponseMessage(), "core_bugsnag_api_key");
                    // No exception here: a 401 after the refresh ends the upload with only this
                    // log line, so the caller sees a normal return.
                    return;
                }

                AppLogger.logError("RestClient", "sendFile KO - Refresco de sesion.", "core_bugsnag_api_key");
                // A refresh failure propagates through the catches below and the upload is not
                // repeated.
                this.refreshDeviceSession();

                // Indicamos que hemos realizado el refresco para que no se refresque más
                this.retryAllowed = false;

                // Hay que enviar de nuevo
                this.sendLogFile(fileToSend);
            }
            else
            {
                // Other statuses are logged only; the method then returns normally.
                AppLogger.logError("RestClient", "sendFile KO - Codigo error: " + responseCode + ". " + connection.getResponseMessage(), "core_bugsnag_api_key");
            }
        } catch (ConnectException ce) {
            AppLogger.logErrorWithStack("RestClient", "sendFile KO - ConnectException: " + ce.getMessage(), ce, "core_bugsnag_api_key");
            // The fixed message replaces whatever the ConnectException said.
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        } catch (Exception e) {
            AppLogger.logErrorWithStack("RestClient", "sendFile KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
            throw e;
        } finally {
            // Only this call's connection is handled here; a resend from the 401 branch
            // disconnects its own in its own finally.
            if (connection != null)
            {
                connection.disconnect();
                AppLogger.logToFile("RestClient", "sendFile - disconnect: " + connection.hashCode(), "core_bugsnag_api_key");
            }

            // Only a stream left open by a failure is still here.
            if (outputStream != null)
            {
                outputStream.flush();
                outputStream.close();
                AppLogger.logToFile("RestClient", "sendFile - close dos: " + outputStream.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    /**
     * Posts caller-supplied JSON positions for this terminal, with the same failure limit,
     * connectivity probe, 401-refresh-once and error rules as sendEvents.
     */
    public void sendLocations(String jsonLocations) throws Exception
    {
        // Si hemos fallado más 3, a la llamada actual, ni intentamos hacer la nueva llamada
        if(this.failedAttempts > 2)
            return;

        // Comprobamos la accesibilidad al servicio
        if (!this.checkServerConnectivity(new URL(this.endPoint)))
        {
            AppLogger.logError("RestClient", "sendLocations KO - Fallo al comprobar la conectividad con el servidor.", "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }

        configureKeepAlive();

        HttpURLConnection urlConnection = null;
        int responseCode;
        try
        {
            // jsonLocations goes in as raw JSON under "positions"; e.g. "[]" gives
            // {"terminalCode":"<id>", "positions": []}.
            String body = "{" +
                "\"terminalCode\":\"" + this.deviceId + "\", " +
                "\"positions\": " + jsonLocations +
            "}";

            // Authorization
            this.jsonHeaders.put("Authorization", "bearer " + (new DatabaseConnection(this.context)).getTerminalAuthorization().getAccessToken());

            // Posted with the bearer token just stored in the shared jsonHeaders.
            urlConnection = this.sendRequest(this.endPoint, "POST", this.jsonHeaders, body);
            responseCode = urlConnection.getResponseCode();

            // Si el código es 200 no devolvemos nada y acabamos
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                AppLogger.logToFile("RestClient", "sendLocations OK. Body: " + body, "core_bugsnag_api_key");
                return;
            }

            // Si el código es 401, se realiza el refresco de la sesión
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // Solo podemos intentar refrescar la session una vez por peticion
                if(!this.retryAllowed)
                {
                    String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                    AppLogger.logError("RestClient", "sendLocations KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                    throw new Exception(formatedMess);
                }

                AppLogger.logError("RestClient", "sendLocations KO - Refresco de sesion. body: " + body, "core_bugsnag_api_key");
                // A refresh failure propagates through the catches below and the resend is
                // skipped.
                this.refreshDeviceSession();

                // Indicamos que hemos realizado el refresco para que no se refresque más
                this.retryAllowed = false;

                // Hay que enviar de nuevo
                this.sendLocations(jsonLocations);
            }
            else
            {
                String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                AppLogger.logError("RestClient", "sendLocations KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                // Statuses other than 200 and 401 throw with code, reason and payload in the
                // message.
                throw new Exception(formatedMess);
            }
        }
        catch(ConnectException connectionException)
        {
            AppLogger.logErrorWithStack("RestClient", "sendLocations KO - ConnectException: " + connectionException.getMessage(), connectionException, "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }
        catch(Exception ex) {
            AppLogger.logErrorWithStack("RestClient", "sendLocations KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            throw ex;
        }
        finally {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
                AppLogger.logToFile("RestClient", "sendLocations - disconnect: " + urlConnection.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    /**
     * Sends pushWooshDeviceId for this terminal and app; like sendFcmDeviceId it skips the
     * connectivity probe, and it shares the failure limit, 401-refresh-once and error rules of the
     * other JSON senders.
     */
    public void sendPushWooshDeviceId(String pushWooshDeviceId) throws Exception
    {
        // Si hemos fallado más 3, a la llamada actual, ni intentamos hacer la nueva llamada
        if (this.failedAttempts > 2)
            return;

        configureKeepAlive();

        HttpURLConnection urlConnection = null;
        int responseCode;
        try
        {
            // pushWooshDeviceId is placed between quotes as given under the PushWooshDeviceId key.
            String body = "{" +
                "\"TerminalCode\":\"" + this.deviceId + "\", " +
                "\"AppCode\":\"" + (new UtilManager(this.context)).getMainPackage() + "\", " +
                "\"PushWooshDeviceId\": \"" + pushWooshDeviceId + "\"" +
            "}";

            // Authorization
            this.jsonHeaders.put("Authorization", "bearer " + (new DatabaseConnection(this.context)).getTerminalAuthorization().getAccessToken());

            urlConnection = this.sendRequest(this.endPoint, "POST", this.jsonHeaders, body);
            responseCode = urlConnection.getResponseCode();

            // Si el código es 200 no devolvemos nada y acabamos
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                AppLogger.logToFile("RestClient", "sendPushWooshDeviceId OK. Body: " + body, "core_bugsnag_api_key");
                return;
            }

            // Si el código es 401, se realiza el refresco de la sesión
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // Solo podemos intentar refrescar la session una vez por peticion
                if(!this.retryAllowed)
                {
                    String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                    AppLogger.logError("RestClient", "sendPushWooshDeviceId KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                    throw new Exception(formatedMess);
                }

                AppLogger.logError("RestClient", "sendPushWooshDeviceId KO - Refresco de sesion. body: " + body, "core_bugsnag_api_key");
                // As in the other senders, a refresh failure propagates through the catches below
                // and the resend is skipped.
                this.refreshDeviceSession();

                // Indicamos que hemos realizado el refresco para que no se refresque más
                this.retryAllowed = false;

                // Hay que enviar de nuevo
                this.sendPushWooshDeviceId(pushWooshDeviceId);
            }
            else
            {
                String formatedMess = String.format("Codigo error: %s. %s. Payload: %s", responseCode, urlConnection.getResponseMessage(), body);
                AppLogger.logError("RestClient", "sendPushWooshDeviceId KO" + formatedMess + ". Codigo error: " + responseCode + ". " + urlConnection.getResponseMessage(), "core_bugsnag_api_key");
                // Any status other than 200 and 401 throws with code, reason and payload in the
                // message.
                throw new Exception(formatedMess);
            }
        }
        catch(ConnectException connectionException)
        {
            AppLogger.logErrorWithStack("RestClient", "sendPushWooshDeviceId KO - ConnectException: " + connectionException.getMessage(), connectionException, "core_bugsnag_api_key");
            throw new ConnectException(CONNECT_ERROR_MESSAGE);
        }
        catch(Exception ex) {
            AppLogger.logErrorWithStack("RestClient", "sendPushWooshDeviceId KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            throw ex;
        }
        finally {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
                AppLogger.logToFile("RestClient", "sendPushWooshDeviceId - disconnect: " + urlConnection.hashCode(), "core_bugsnag_api_key");
            }
        }
    }
    //endregion*
}
