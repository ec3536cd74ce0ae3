/*
 * Runs each outgoing call of a Spring HTTP client, then stores the name and value of every
 * Set-Cookie in the response in a map that lasts across calls. A later cookie with the same name
 * replaces the earlier one. buildCookieHeader works apart from that map and writes the refresh
 * call's Cookie header from the request and user name.
 */
package obvatia.rest.interceptors;

import obvatia.rest.apigateway.entities.RefreshRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Collects the cookies that the server sets on its responses, by name, and builds the Cookie
 * header of a refresh call.
 */
public class CookieInterceptor implements ClientHttpRequestInterceptor {

    /**
     * Shared by every call made through this instance; it holds the latest value seen for each
     * name.
     */
    private final Map<String, String> cookies = new HashMap<>();

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        ClientHttpResponse response = execution.execute(request, body);
        // getOrEmpty gives an empty list when there is no Set-Cookie, so such responses leave the
        // map as it was.
        List<String> setCookies = response.getHeaders().getOrEmpty(HttpHeaders.SET_COOKIE);
        for (String setCookie : setCookies) {
            // "name=value; Path=/; HttpOnly" keeps name and value only.
            String pair = setCookie.split(";", 2)[0];
            int pos = pair.indexOf('=');
            // pos > 0 skips a pair without '=' or with an empty name, e.g. "=x"; "a=" stores name
            // a with an empty value.
            if (pos > 0) {
                cookies.put(pair.substring(0, pos).trim(), pair.substring(pos + 1).trim());
            }
        }
        return response;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public String buildCookieHeader(RefreshRequest refreshRequest, String userName) {
        // Concatenates without escaping, e.g. token abc and user demo give "refreshTokenValue=abc;
        // userName=demo"; a null token becomes the text null.
        return "refreshTokenValue=" + refreshRequest.getRefreshToken() + "; userName=" + userName;
    }
}
