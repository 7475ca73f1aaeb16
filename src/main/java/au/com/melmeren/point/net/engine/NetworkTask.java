/*
 * Base for one request-and-response exchange with the rules server: a subclass builds the request,
 * run posts it and hands the decoded result to onResponse, or else calls onFailure. The HTTP
 * status chooses both the stream that is read and the type that is decoded, so a refusal reaches
 * onResponse as an ErrorResponse rather than onFailure. Only transport errors and undecodable
 * bodies take the failure path, which first schedules the network job. GSON and post are shared
 * with other classes such as LocationUploader.
 */
package au.com.melmeren.point.net.engine;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import au.com.melmeren.application.model.attribute.LocationAttribute;
import au.com.melmeren.application.model.attribute.RuleSet;
import au.com.melmeren.application.model.data.NotificationMessage;
import au.com.melmeren.application.model.data.UrlMessage;
import au.com.melmeren.application.model.node.types.ModelBeaconItem;
import au.com.melmeren.application.model.node.types.ModelBeaconSimple;
import au.com.melmeren.domain.model.attribute.BeaconAttribute;
import au.com.melmeren.domain.model.node.BeaconNode;
import au.com.melmeren.domain.model.node.types.BeaconGroup;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.rules.model.action.Action;
import au.com.melmeren.rules.model.condition.Condition;
import au.com.melmeren.rules.model.condition.types.CompositeCondition;
import au.com.melmeren.rules.model.condition.types.DateRangeCondition;
import au.com.melmeren.rules.model.condition.types.TimeRangeCondition;
import au.com.melmeren.transport.http.response.ApiResponse;
import au.com.melmeren.web.api.model.error.ErrorResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a request as JSON to the rules server (SdkSettings' RULES_URL) and hands on its answer:
 * the type that the request expects, or the ErrorResponse of a refusal. When the server can't be
 * reached, the requestType 2 job is scheduled for when a network is there, and onFailure follows.
 */
abstract class NetworkTask implements Runnable {
    /**
     * Used both as the job id and as the requestType extra; scheduling a job with an id that is
     * already pending replaces it, so repeated failures leave a single job.
     */
    static final int JOB_NETWORK_AVAILABLE = 2;

    /**
     * Reads the rules data's abstract types by their "type" field.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Condition.class, byType("composite", CompositeCondition.class,
                    "dateRange", DateRangeCondition.class, "timeRange", TimeRangeCondition.class))
            .registerTypeAdapter(Action.class, byType("notification", NotificationMessage.class, "url", UrlMessage.class))
            .registerTypeAdapter(Geometry.class, byType("circle", Circle.class))
            .registerTypeAdapter(BeaconNode.class, byType("group", BeaconGroup.class,
                    "item", ModelBeaconItem.class, "simple", ModelBeaconSimple.class))
            .registerTypeAdapter(BeaconAttribute.class, byType("location", LocationAttribute.class, "ruleSet", RuleSet.class))
            .create();

    /**
     * Used as given, not turned into the application context, for the settings, the job's
     * component and the scheduler.
     */
    private final Context context;

    NetworkTask(Context context) {
        this.context = context;
    }

    /**
     * Called on the running thread at the start of each run, so a fresh request is built for every
     * attempt.
     */
    abstract ApiRequest createRequest();

    abstract void onFailure(String errorCode);

    /**
     * requestBody is the exact JSON that was posted, passed back together with the decoded answer.
     */
    abstract void onResponse(String requestBody, ApiResponse response);

    @Override
    public void run() {
        ApiRequest request = createRequest();
        // Serialized once; the same string is both posted and passed to onResponse.
        String body = GSON.toJson(request.getBody());
        try {
            HttpURLConnection connection = post(SdkSettings.get(context).getRulesUrl() + request.getPath(), body);
            // Reading the code waits for the server's answer, so an unreachable server throws
            // either here or inside post.
            int code = connection.getResponseCode();
            // A status of 400 or more reads the error stream, which can be null; read turns null
            // into an empty string.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = read(in);
            connection.disconnect();
            // A 200 decodes as getResponseType and a 404 as ErrorResponse; an empty answer makes
            // Gson return null, so onResponse can receive null.
            onResponse(body, GSON.fromJson(answer, code < 400 ? request.getResponseType() : ErrorResponse.class));
        } catch (IOException | JsonParseException e) {
            SdkLogger.log("NT request failed: " + e, context, true, true);
            // Scheduled before onFailure, so the job exists whatever onFailure then does.
            scheduleNetworkJob();
            // String.valueOf turns a null message into the text "null", so onFailure never
            // receives null.
            onFailure(String.valueOf(e.getMessage()));
        }
    }

    static HttpURLConnection post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting waits up to 15 s and each read up to 30 s before an IOException is thrown.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        // Must be set before getOutputStream, which opens the connection and sends the body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // try-with-resources closes the stream, which finishes the body; the caller still owns the
        // connection and disconnects it.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // A null stream skips the loop, giving an empty string rather than an exception.
        int n;
        while (in != null && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private void scheduleNetworkJob() {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("requestType", JOB_NETWORK_AVAILABLE);
        // The job's only constraint is some network, so it runs once connectivity returns, with no
        // delay set here.
        JobInfo job = new JobInfo.Builder(JOB_NETWORK_AVAILABLE, new ComponentName(context, DataJobScheduler.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    /**
     * pairs: the "type" value, then the class it names, and so on.
     */
    private static <T> JsonDeserializer<T> byType(Object... pairs) {
        // Built once, when GSON is made; pairs must alternate String and Class with an even count,
        // or the casts or the index fail.
        final Map<String, Class<?>> types = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) types.put((String) pairs[i], (Class<?>) pairs[i + 1]);
        return (JsonElement json, Type typeOfT, JsonDeserializationContext ctx) -> {
            // A missing type field, or a value absent from the map, throws JsonParseException,
            // which run catches.
            JsonElement type = json.getAsJsonObject().get("type");
            Class<?> cls = type == null ? null : types.get(type.getAsString());
            if (cls == null) throw new JsonParseException("unknown type " + type + " for " + typeOfT);
            // Decoding as the concrete class rather than typeOfT keeps this adapter from being
            // called again on the same object.
            return ctx.deserialize(json, cls);
        };
    }
}
