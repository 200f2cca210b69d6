/*
 * Stand-in for the game's server, which is not part of this SDK: a small HTTP server (the JDK's
 * own) on 127.0.0.1 that answers the SDK's validate, real-name check and report calls (see Hosts).
 */
package com.obravan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class GameServer {

    /**
     * The report bodies received, in order.
     */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private final HttpServer mServer;

    public GameServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/account/validate", exchange -> answer(exchange, this::validate));
        mServer.createContext("/account/realname", exchange -> answer(exchange, this::checkRealName));
        mServer.createContext("/report", exchange -> answer(exchange, this::report));
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * A login is valid when it carries a uid and a session.
     */
    private JSONObject validate(JSONObject request) throws Exception {
        if (request.optString("uid").isEmpty() || request.optString("session").isEmpty()) {
            return new JSONObject().put("errcode", 1001).put("errmsg", "invalid login");
        }
        return new JSONObject().put("errcode", 0).put("data", new JSONObject().put("uid", request.getString("uid")));
    }

    /**
     * Verified (status 0), with the age from the ID number's birth date and a pi derived from it.
     */
    private JSONObject checkRealName(JSONObject request) throws Exception {
        String idNo = request.getString("idNum");
        LocalDate birth = LocalDate.parse(idNo.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        JSONObject result = new JSONObject()
                .put("status", 0)
                .put("age", Period.between(birth, LocalDate.now()).getYears())
                .put("pi", UUID.nameUUIDFromBytes(idNo.toUpperCase().getBytes(StandardCharsets.UTF_8)).toString());
        return new JSONObject().put("errcode", 0).put("data", new JSONObject().put("result", result));
    }

    private JSONObject report(JSONObject request) throws Exception {
        reports.add(request);
        return new JSONObject().put("errcode", 0);
    }

    private interface Handler {
        JSONObject handle(JSONObject request) throws Exception;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        String body;
        try {
            body = handler.handle(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
        } catch (Exception e) {
            body = "{\"errcode\":400,\"errmsg\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
