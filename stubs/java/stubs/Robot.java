/*
 * A stand-in for the person's robot, the server the phone connects to, on this machine only. It
 * is a plain stand-in, not the robot: it speaks the phone's side of the connection over HTTPS with
 * a certificate from its own CA (stubs/robot), checks each device's Ed25519 signature, and lets a
 * person approve, remove and expire devices, forget their keys, and send them tool calls, then
 * read the answers. It answers searches from the few pages in stubs/robot/pages, and serves an
 * update that its person names. Its console takes lines on standard input, or posted to /console
 * from this machine; "help" lists them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dev.torvitia.hand.link.Json;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The stand-in robot. */
public final class Robot {

    /** How long a device's wait for a call is held open. */
    private static final long HOLD_MS = 25_000;
    /** How long a person's call waits for the phone's answer. */
    private static final long ANSWER_MS = 120_000;
    /** The DER head that makes a raw Ed25519 public key an X.509 one. */
    private static final byte[] ED25519_HEAD = HexFormat.of().parseHex("302a300506032b6570032100");

    /** What wakes a device's wait for a call without a call. */
    private static final Map<String, Object> WAKE = Map.of();

    /** One device that said hello. */
    private static final class Device {
        final String key;
        final String name;
        final String match;
        volatile String status = "pending";
        volatile boolean paused;
        final LinkedBlockingQueue<Map<String, Object>> calls = new LinkedBlockingQueue<>();
        final Map<String, CompletableFuture<Map<String, Object>>> answers = new LinkedHashMap<>();

        Device(String key, String name, String match) {
            this.key = key;
            this.name = name;
            this.match = match;
        }
    }

    private final Path home;
    private final HttpsServer server;
    private final List<Device> devices = new ArrayList<>();
    private int calls;
    /** The update on offer: its file, and the details /release/android gives. */
    private volatile Path release;
    private volatile Map<String, Object> details;

    /** A robot on this port (0 for any free one), its files in {@code home} (stubs/robot). */
    public Robot(Path home, int port) throws IOException, GeneralSecurityException {
        this.home = home;
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(home)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/hand/", this::hand);
        server.createContext("/release/android", this::release);
        server.createContext("/download/", this::download);
        server.createContext("/console", this::console);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** Its own certificate, signed by its own CA. */
    private static SSLContext tls(Path home) throws IOException, GeneralSecurityException {
        String pem = Files.readString(home.resolve("robot.key"));
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        Certificate[] chain = CertificateFactory.getInstance("X.509").generateCertificates(
                new ByteArrayInputStream(Files.readAllBytes(home.resolve("robot.pem")))).toArray(new Certificate[0]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("robot", key, new char[0], chain);
        KeyManagerFactory keying = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keying.init(keys, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keying.getKeyManagers(), null, null);
        return tls;
    }

    /** The devices, numbered from 1 as the console shows them. */
    private synchronized Device device(int number) {
        if (number < 1 || number > devices.size()) throw new IllegalArgumentException("there is no device " + number);
        return devices.get(number - 1);
    }

    public void approve(int number) {
        device(number).status = "approved";
    }

    public void remove(int number) {
        turned(device(number), "removed");
    }

    public void expire(int number) {
        turned(device(number), "expired");
    }

    /** The robot no longer knows the device's key. */
    public void unknow(int number) {
        Device device = device(number);
        synchronized (this) {
            devices.remove(device);
        }
        turned(device, device.status);
    }

    /** A device's new status, told at once to its wait for a call. */
    private static void turned(Device device, String status) {
        device.status = status;
        device.calls.add(WAKE);
    }

    /** Has the device run a tool, and gives what it answered: its text, or why it refused. */
    public Map<String, Object> call(int number, String tool, Map<String, Object> args) throws IOException {
        Device device = device(number);
        String id;
        CompletableFuture<Map<String, Object>> answered = new CompletableFuture<>();
        synchronized (this) {
            id = "call-" + ++calls;
        }
        synchronized (device.answers) {
            device.answers.put(id, answered);
        }
        device.calls.add(Json.of("id", id, "name", tool, "args", args));
        try {
            return answered.get(ANSWER_MS, TimeUnit.MILLISECONDS);
        } catch (Exception none) {
            throw new IOException("the phone did not answer", none);
        }
    }

    /** Offers this file as the update: its version and build code, its size and digest. */
    public void release(Path file, String version, long code) throws IOException, GeneralSecurityException {
        byte[] bytes = Files.readAllBytes(file);
        details = Json.of("file", file.getFileName().toString(),
                "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                "version", version, "code", code, "size", (long) bytes.length);
        release = file;
    }

    private void hand(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, Object> message;
            try {
                message = Json.object(Json.parse(new String(body, StandardCharsets.UTF_8)));
                if (!signed(message, body, exchange.getRequestHeaders().getFirst("Signature"))) {
                    answer(exchange, 401, Json.of("refused", "that is not the device's signature"));
                    return;
                }
            } catch (Json.Malformed | GeneralSecurityException | RuntimeException bad) {
                answer(exchange, 400, Json.of("refused", "that is not a message"));
                return;
            }
            String key = Json.string(message.get("device"));
            String path = exchange.getRequestURI().getPath();
            Device device = known(key);
            if (path.equals("/hand/hello") && device == null && Boolean.TRUE.equals(message.get("fresh"))) {
                device = met(key, Json.string(message.get("name")));
            }
            if (device == null) {
                answer(exchange, 200, Json.of("status", "not_recognised"));
                return;
            }
            if (message.containsKey("paused")) device.paused = Boolean.TRUE.equals(message.get("paused"));
            if (path.equals("/hand/forget")) {
                synchronized (this) {
                    devices.remove(device);
                }
                answer(exchange, 200, Json.of("status", "forgotten"));
                return;
            }
            if (!device.status.equals("approved")) {
                answer(exchange, 200, Json.of("status", device.status,
                        "match_code", device.status.equals("pending") ? device.match : null));
                return;
            }
            switch (path) {
                case "/hand/hello" -> answer(exchange, 200, Json.of("status", "approved", "robot", "Robot",
                        "names", List.of(Json.of("name", "localhost:" + port(), "trust", "robot-ca")),
                        "tailnet", List.of(), "ca", Files.readString(home.resolve("ca.pem")),
                        "profile", Json.of("name", "Robot", "about", "a stand-in robot on this machine")));
                case "/hand/next" -> {
                    Map<String, Object> call = device.calls.poll(HOLD_MS, TimeUnit.MILLISECONDS);
                    answer(exchange, 200, Json.of("status", known(key) == null ? "not_recognised" : device.status,
                            "call", call == WAKE ? null : call));
                }
                case "/hand/answer" -> {
                    CompletableFuture<Map<String, Object>> waiting;
                    synchronized (device.answers) {
                        waiting = device.answers.remove(Json.string(message.get("id")));
                    }
                    if (waiting != null) waiting.complete(message);
                    answer(exchange, 200, Json.of("status", device.status));
                }
                case "/hand/search" -> answer(exchange, 200, Json.of("status", device.status,
                        "results", search(Json.string(message.get("words")))));
                default -> answer(exchange, 404, Json.of("refused", "no such message"));
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether the body was signed by the device it names, within five minutes of now. */
    private static boolean signed(Map<String, Object> message, byte[] body, String signature)
            throws GeneralSecurityException {
        if (signature == null || !(message.get("time") instanceof Long time)
                || Math.abs(System.currentTimeMillis() - time) > 300_000) {
            return false;
        }
        byte[] raw = Base64.getDecoder().decode(Json.string(message.get("device")));
        byte[] der = new byte[ED25519_HEAD.length + raw.length];
        System.arraycopy(ED25519_HEAD, 0, der, 0, ED25519_HEAD.length);
        System.arraycopy(raw, 0, der, ED25519_HEAD.length, raw.length);
        Signature checking = Signature.getInstance("Ed25519");
        checking.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der)));
        checking.update(body);
        return checking.verify(Base64.getDecoder().decode(signature));
    }

    private synchronized Device known(String key) {
        for (Device device : devices) if (device.key.equals(key)) return device;
        return null;
    }

    private synchronized Device met(String key, String name) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.US_ASCII));
            int code = (int) (Integer.toUnsignedLong(java.nio.ByteBuffer.wrap(hash).getInt()) % 1_000_000);
            Device device = new Device(key, name.isEmpty() ? "a phone" : name,
                    String.format("%03d %03d", code / 1000, code % 1000));
            devices.add(device);
            System.out.println("robot: device " + devices.size() + " (" + device.name
                    + ") asks to be approved, match code " + device.match);
            return device;
        } catch (GeneralSecurityException none) {
            throw new IllegalStateException(none);
        }
    }

    /** The pages whose text holds every word asked for. */
    private List<Object> search(String words) throws IOException {
        List<Object> found = new ArrayList<>();
        try (var pages = Files.list(home.resolve("pages"))) {
            for (Path page : pages.sorted().toList()) {
                List<String> lines = Files.readAllLines(page);
                String all = String.join(" ", lines).toLowerCase(Locale.ROOT);
                boolean every = !words.isBlank();
                for (String word : words.toLowerCase(Locale.ROOT).split("\\W+")) {
                    if (!word.isEmpty() && !all.contains(word)) every = false;
                }
                if (every) found.add(Json.of("title", lines.get(0), "url", lines.get(1),
                        "text", String.join(" ", lines.subList(2, lines.size()))));
            }
        }
        return found;
    }

    private void release(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (details == null) answer(exchange, 404, Json.of("refused", "no update is offered"));
            else answer(exchange, 200, details);
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = release;
            if (file == null || !exchange.getRequestURI().getPath().equals("/download/" + file.getFileName())) {
                answer(exchange, 404, Json.of("refused", "no such file"));
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private void console(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
                answer(exchange, 403, Json.of("refused", "only from this machine"));
                return;
            }
            byte[] said = command(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8).trim()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, said.length);
            exchange.getResponseBody().write(said);
        }
    }

    /** Answers an exchange with JSON; the model stand-in answers with it too. */
    static void answer(HttpExchange exchange, int status, Map<String, Object> answer) throws IOException {
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One console line, and what it gives. */
    public String command(String line) {
        String[] words = line.split("\\s+", 4);
        try {
            switch (words[0]) {
                case "devices" -> {
                    StringBuilder list = new StringBuilder();
                    synchronized (this) {
                        for (int i = 0; i < devices.size(); i++) {
                            Device device = devices.get(i);
                            list.append(i + 1).append(". ").append(device.name).append(": ").append(device.status)
                                    .append(device.paused ? ", paused" : "").append(", match code ")
                                    .append(device.match).append('\n');
                        }
                    }
                    return list.length() == 0 ? "no device has said hello\n" : list.toString();
                }
                case "approve", "remove", "expire", "unknow" -> {
                    int number = Integer.parseInt(words[1]);
                    switch (words[0]) {
                        case "approve" -> approve(number);
                        case "remove" -> remove(number);
                        case "expire" -> expire(number);
                        default -> unknow(number);
                    }
                    return "done\n";
                }
                case "call" -> {
                    Map<String, Object> answer = call(Integer.parseInt(words[1]), words[2],
                            words.length > 3 ? Json.object(Json.parse(words[3])) : Json.of());
                    return answer.containsKey("refused") ? "refused: " + Json.string(answer.get("refused")) + "\n"
                            : Json.string(answer.get("text")) + "\n";
                }
                case "release" -> {
                    release(Path.of(words[1]), words[2], Long.parseLong(words[3]));
                    return Json.write(details) + "\n";
                }
                default -> {
                    return "devices | approve N | remove N | expire N | unknow N | call N TOOL {JSON args}"
                            + " | release FILE VERSION CODE\n";
                }
            }
        } catch (IOException | GeneralSecurityException | Json.Malformed | RuntimeException failed) {
            return "that did not work: " + failed.getMessage() + "\n";
        }
    }

    /** Runs the robot: stubs/robot's files, port 8443 unless another is given. */
    public static void main(String[] args) throws Exception {
        Robot robot = new Robot(Path.of(args.length > 0 ? args[0] : "stubs/robot"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("robot: listening on https://localhost:" + robot.port() + "; type help");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.isBlank()) System.out.print(robot.command(line.trim()));
        }
        // With no console (started in the background) it serves until it is stopped.
        Thread.currentThread().join();
    }
}
