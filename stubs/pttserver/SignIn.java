/*
 * Stands in for the OAuth sign-in service of the accounts set for it (PttServer.Account.oauth), for
 * tests and local runs; PttServer serves it on its HTTP port. The config service answers such an
 * account's device with the OAuth section (section) instead of its config:
 *   GET  /oauth/authorize?login=<user>&response_type=code&client_id=<id>&redirect_uri=<uri>
 *        the sign-in page: redirects (302) to <uri>?code=<c>, or to <uri>?error=..&error_description=..
 *        for an account whose sign-in is refused (signInRefused) or another response type
 *   POST /oauth/token   grant_type=authorization_code, code=<c>: {"access_token":..} for a code the
 *        page issued, once; otherwise 400 {"error":"invalid_grant"}
 *   POST /oauth/config  access_token=<t>, deviceToken: the config JSON of the account the token was
 *        issued to; failure 43 without a token, 44 for a token it did not issue
 * A browser runs the page; under Robolectric the WebView loads nothing, so the host follows the
 * redirect itself and hands its Location to the page's WebViewClient.
 */
package pttserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class SignIn {
    static final int FAILURE_ACCESS_TOKEN_REQUIRED = 43;
    static final int FAILURE_ACCESS_TOKEN_INVALID = 44;

    private final PttServer server;
    /** Codes the page issued and tokens traded for them, with the account they sign in. */
    private final Map<String, PttServer.Account> codes = new HashMap<>();
    private final Map<String, PttServer.Account> tokens = new HashMap<>();

    SignIn(PttServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
        http.createContext("/oauth/authorize", this::authorize);
        http.createContext("/oauth/token", this::token);
        http.createContext("/oauth/config", this::config);
    }

    /** The config service's answer for an account that signs in: its sign-in page, token and config URLs. */
    String section(PttServer.Account a) {
        String base = server.baseUrl() + "/oauth/";
        Map<String, Object> oauth = new LinkedHashMap<>();
        oauth.put("oauthUrl", base + "authorize?login=" + URLEncoder.encode(a.username, StandardCharsets.UTF_8));
        oauth.put("accessUrl", base + "token");
        oauth.put("configUrl", base + "config");
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("ENCODING", "iso-latin-1");
        config.put("oauthConfig", oauth);
        return new Gson().toJson(config);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = PttServer.form(exchange.getRequestURI().getRawQuery());
        PttServer.Account a = server.findAccount(query.getOrDefault("login", ""), 0);
        String result;
        if (a == null || !a.oauth || a.signInRefused) {
            result = "error=access_denied&error_description=" + URLEncoder.encode("The sign-in was refused.", StandardCharsets.UTF_8);
        } else if (!"code".equals(query.get("response_type"))) {
            result = "error=unsupported_response_type";
        } else {
            String code = PttServer.hex(ServerCrypto.random(16));
            synchronized (server) {
                codes.put(code, a);
            }
            result = "code=" + code;
        }
        String uri = query.getOrDefault("redirect_uri", "");
        exchange.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + result);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> body = body(exchange);
        String token = null;
        synchronized (server) {
            PttServer.Account a = "authorization_code".equals(body.get("grant_type")) ? codes.remove(body.getOrDefault("code", "")) : null;
            if (a != null) {
                token = PttServer.hex(ServerCrypto.random(16));
                tokens.put(token, a);
            }
        }
        if (token != null) {
            PttServer.reply(exchange, 200, new Gson().toJson(Map.of("access_token", token, "token_type", "Bearer")));
        } else {
            PttServer.reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
        }
    }

    private void config(HttpExchange exchange) throws IOException {
        String token = body(exchange).get("access_token");
        PttServer.Account a;
        synchronized (server) {
            a = token == null ? null : tokens.get(token);
        }
        PttServer.reply(exchange, 200, a != null ? server.configJson(a)
                : PttServer.failure(token == null ? FAILURE_ACCESS_TOKEN_REQUIRED : FAILURE_ACCESS_TOKEN_INVALID, "access_token"));
    }

    private static Map<String, String> body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return PttServer.form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
