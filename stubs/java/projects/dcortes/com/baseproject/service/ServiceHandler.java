/*
 * Stand-in for the maker's own base library (ServiceHandler), which no registry serves.
 * It hands the request on to Volley and parses the answer's JSON with Gson.
 */
package projects.dcortes.com.baseproject.service;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ServiceHandler {

    private static RequestQueue queue;
    private static final Gson gson = new Gson();

    private final Map<String, String> headers = new HashMap<>();

    private static synchronized RequestQueue queue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sends the request (GET params as the query string, others as a form body) and parses the
     * answer into type; the listeners are called on the main thread.
     */
    public <T> void objectRequest(String url, int method, final Map<String, Object> params, final Class<T> type,
                                  final Response.Listener<T> listener, Response.ErrorListener errorListener) {
        if (method == Request.Method.GET && params != null && !params.isEmpty()) {
            // The callers encode their values themselves.
            StringBuilder query = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
            for (Map.Entry<String, Object> param : params.entrySet()) {
                query.append(param.getKey()).append('=').append(param.getValue()).append('&');
            }
            url = query.substring(0, query.length() - 1);
        }
        queue().add(new Request<T>(method, url, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> body = new HashMap<>();
                if (params != null) {
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        body.put(param.getKey(), String.valueOf(param.getValue()));
                    }
                }
                return body;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    String json = new String(response.data, StandardCharsets.UTF_8);
                    return Response.success(gson.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(T result) {
                listener.onResponse(result);
            }
        });
    }
}
