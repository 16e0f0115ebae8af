package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's web services, which can't be reached from here: one small HTTP server
 * answering /webservice/NAME.php for the eight services the app calls, keeping diaries, reports
 * and feedback in memory and writing uploaded images to a folder. The app's URLs stay as written;
 * the JVM's http.proxyHost/http.proxyPort point them at this server.
 */
public class DiaryServer {
    public final List<Map<String, String>> reports = new ArrayList<>();
    public final List<Map<String, String>> feedback = new ArrayList<>();
    public final List<Map<String, String>> uploads = new ArrayList<>();

    // every name a request carried
    private final Set<String> users = new LinkedHashSet<>();
    private final Map<String, List<Map<String, String>>> own = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Random random = new Random();
    private final File folder;
    private final HttpServer http;

    public DiaryServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/webservice/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject answer;
        try {
            if (path.endsWith("/fileupload.php")) {
                answer = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), form(new String(body, UTF_8)));
            }
        } catch (IllegalArgumentException e) {
            answer = result(0, e.getMessage());
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject answer(String service, Map<String, String> params) {
        for (String key : new String[]{"ownerName", "userName", "username"}) {
            if (params.get(key) != null) users.add(params.get(key));
        }
        switch (service) {
            case "myDiary.php":
                return posts(own.get(need(params, "ownerName")));
            case "otherDiary.php":
                return posts(received.get(need(params, "userName")));
            case "postDiaryNew.php":
                diaries(own, need(params, "ownerName")).add(diary(params));
                return result(1, "日记已保存");
            case "addRandomDiaryNew.php": {
                List<String> others = new ArrayList<>(users);
                others.remove(need(params, "ownerName"));
                if (others.isEmpty()) return result(0, "还没有人可以收到这篇日记");
                String viewer = others.get(random.nextInt(others.size()));
                diaries(received, viewer).add(diary(params));
                return result(1, "日记已寄给一位陌生人");
            }
            case "remove.php":
                remove(params);
                return result(1, "日记已移除");
            case "removeAndReport.php":
                remove(params);
                reports.add(params);
                return result(1, "日记已移除并举报");
            case "addFeedback.php":
                need(params, "username");
                need(params, "content");
                feedback.add(params);
                return result(1, "谢谢你的反馈");
            default:
                return null;
        }
    }

    private void remove(Map<String, String> params) {
        Map<String, String> diary = diary(params);
        if (!diaries(received, need(params, "username")).remove(diary)) {
            throw new IllegalArgumentException("没有这篇日记");
        }
    }

    private JSONObject upload(String contentType, byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        byte[] image = null;
        String boundary = "--" + contentType.replaceAll(".*boundary=([^;]+).*", "$1");
        // ISO-8859-1 keeps every byte as one char, so the image comes back unchanged
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1);
            if (part.substring(0, split).contains("filename=")) image = value;
            else fields.put(name.group(1), new String(value, UTF_8));
        }
        if (image == null || fields.get("imagename") == null || fields.get("username") == null) {
            return new JSONObject(Map.of("file_success", 0, "file_message", "没有收到图片",
                    "db_success", 0, "db_message", "没有记录"));
        }
        users.add(fields.get("username"));
        File file = new File(folder, new File(fields.get("imagename")).getName() + ".jpg");
        Files.write(file.toPath(), image);
        fields.put("file", file.getPath());
        uploads.add(fields);
        return new JSONObject(Map.of("file_success", 1, "file_message", "图片已上传",
                "db_success", 1, "db_message", "图片已记录"));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    private static String need(Map<String, String> params, String key) {
        if (params.get(key) == null || params.get(key).isEmpty()) {
            throw new IllegalArgumentException("缺少 " + key);
        }
        return params.get(key);
    }

    private static Map<String, String> diary(Map<String, String> params) {
        Map<String, String> diary = new HashMap<>();
        diary.put("content", need(params, "content"));
        diary.put("creationTime", need(params, "creationTime"));
        return diary;
    }

    private static List<Map<String, String>> diaries(Map<String, List<Map<String, String>>> all, String user) {
        return all.computeIfAbsent(user, u -> new ArrayList<>());
    }

    private static JSONObject posts(List<Map<String, String>> diaries) {
        return new JSONObject(Map.of("posts", diaries == null ? List.of() : diaries));
    }

    private static JSONObject result(int success, String message) {
        return new JSONObject(Map.of("success", success, "message", message));
    }
}
