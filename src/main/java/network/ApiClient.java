package network;

import com.spayee.applicationlevel.ApplicationLevel;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking calls to the reader API v3 (the offline-download records). They go through the client
 * of app.network.ApiClient, which adds the signed-in account to each request.
 */
public class ApiClient {

    public static String baseUrl() {
        return ApplicationLevel.getInstance().getReaderServer() + "readerapi/v3";
    }

    /** A form POST; an unreachable server throws IOException. */
    public static ApiResponse post(String path, Map<String, String> params) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        return execute(new Request.Builder().url(baseUrl() + path).post(form.build()).build());
    }

    public static ApiResponse get(String path, Map<String, String> params) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(baseUrl() + path).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        return execute(new Request.Builder().url(url.build()).build());
    }

    private static ApiResponse execute(Request request) throws IOException {
        okhttp3.Call call = app.network.ApiClient.Companion.createRetrofit(baseUrl() + "/").callFactory().newCall(request);
        try (Response response = call.execute()) {
            return new ApiResponse(response.body().string(), response.code());
        }
    }
}
