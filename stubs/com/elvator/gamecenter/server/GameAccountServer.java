/*
 * Stand-in for the game's account server, which is the game's own and is not rebuilt here. It
 * keeps accounts in memory and answers GameCenterSDK's form posts to <ServerUrl><action> with JSON
 * {"code", "msg", "data"}, code 0 meaning success. login answers the account bound to (thirdType,
 * userId), made on first login; bind and unbind change the bindings of the given uid; auth answers
 * the uid that holds (thirdType, userId); friends answers the other accounts bound to Facebook, as
 * a stand-in cannot ask Facebook for the friend list. It listens on this machine's loopback only.
 */
package com.elvator.gamecenter.server;

import com.elvator.gamecenter.domain.ErrorCode;
import com.elvator.gamecenter.thrid.ThirdConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameAccountServer {

    private final HttpServer server;
    /**
     * "thirdType:userId" of each binding, to the uid of the account that holds it.
     */
    private final Map<String, String> bindings = new LinkedHashMap<>();
    /**
     * Each token to the "thirdType:userId" it was last sent with.
     */
    private final Map<String, String> tokens = new HashMap<>();
    private int lastUid;

    public GameAccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new GameAccountServer(Integer.parseInt(args[0])).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try {
            body = answer(path.substring(path.lastIndexOf('/') + 1), form).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String action, Map<String, String> form) throws JSONException {
        String token = form.get("token");
        String userId = form.get("userId");
        String uid = form.get("uid");
        if (isEmpty(token) || (!action.equals("friends") && isEmpty(userId))
                || ((action.equals("bind") || action.equals("unbind")) && isEmpty(uid))) {
            return failed(ErrorCode.Server.PARAMS_NOT_FOUND, "params is not found");
        }
        String key = form.get("thirdType") + ":" + userId;
        String holder = bindings.get(key);
        if (!action.equals("friends")) {
            tokens.put(token, key);
        }
        switch (action) {
            case "login":
                if (holder == null) {
                    holder = "u" + (++lastUid);
                    bindings.put(key, holder);
                }
                return success(account(holder, key));
            case "bind":
                if (holder != null && !holder.equals(uid)) {
                    return failed(ErrorCode.Server.ACCOUNT_ALREADY_BOUND, "bound to another account");
                }
                bindings.put(key, uid);
                return success(account(uid, key));
            case "unbind":
                if (!uid.equals(holder)) {
                    return failed(ErrorCode.Server.ACCOUNT_NOT_BOUND, "not bound to this account");
                }
                bindings.remove(key);
                return success(account(uid, key));
            case "auth":
                if (holder == null) {
                    return failed(ErrorCode.Server.ACCOUNT_NOT_BOUND, "no account is bound");
                }
                return success(account(holder, key));
            case "friends":
                JSONArray friends = new JSONArray();
                for (Map.Entry<String, String> binding : bindings.entrySet()) {
                    if (binding.getKey().startsWith(ThirdConstants.ThirdType.FACEBOOK.type + ":")
                            && !binding.getKey().equals(tokens.get(token))) {
                        friends.put(account(binding.getValue(), binding.getKey()));
                    }
                }
                return success(friends);
            default:
                return failed(ErrorCode.Server.PARAMS_NOT_FOUND, "unknown action " + action);
        }
    }

    private static JSONObject account(String uid, String key) throws JSONException {
        String[] typeAndUser = key.split(":", 2);
        return new JSONObject().put("uid", uid).put("thirdType", typeAndUser[0])
                .put("userId", typeAndUser[1]);
    }

    private static JSONObject success(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "success").put("data", data);
    }

    private static JSONObject failed(ErrorCode.Server error, String msg) throws JSONException {
        return new JSONObject().put("code", error.code).put("msg", msg);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
