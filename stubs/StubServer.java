// Stand-in for the app's two servers, which can't be had here, on one local port:
// - the app's backend: tenants and their prompts from stubs/tenants.txt; each usage post is checked
//   and printed on one line with its X-Tenant-ID;
// - the speech and chat API under /v1 (no real models): every answer is computed from its request,
//   and a request without a bearer key is refused.
// Run from the project's root: java stubs/StubServer.java 8089
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {
    static final Map<String, String> TENANTS = new LinkedHashMap<>();
    static final Pattern PROMPT_PATH = Pattern.compile("/tenants/([^/]+)/prompt");
    static final Pattern USAGE = Pattern.compile(
            "(?=.*\"op\":\"(st|cc|ts|se)\")(?=.*\"model\":\"\\w+\")(?=.*\"key_hash\":\"[^\"]{8}\")(?=.*\"total_tokens\":\\d+).*");

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/tenants.txt"))) {
            String[] idAndPrompt = line.split("=", 2);
            if (idAndPrompt.length == 2) TENANTS.put(idAndPrompt[0].trim(), idAndPrompt[1].trim());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stub server on http://127.0.0.1:" + args[0] + ", tenants " + TENANTS.keySet());
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            String tenant = exchange.getRequestHeaders().getFirst("X-Tenant-ID");
            Matcher prompt = PROMPT_PATH.matcher(path);
            if (path.startsWith("/v1/") && !String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches("Bearer \\S+")) {
                send(exchange, 401, "{\"error\":\"a bearer key is required\"}");
            } else if (path.equals("/v1/audio/transcriptions")) {
                send(exchange, 200, transcribe(body));
            } else if (path.equals("/v1/chat/completions")) {
                send(exchange, 200, chat(text));
            } else if (path.equals("/v1/audio/speech")) {
                send(exchange, 200, speech(strings(text, "input").get(0)));
            } else if (path.equals("/tenants")) {
                send(exchange, 200, TENANTS.keySet().stream().map(StubServer::quote).collect(Collectors.joining(",", "[", "]")));
            } else if (prompt.matches() && TENANTS.containsKey(prompt.group(1))) {
                send(exchange, 200, "{\"prompt\":" + quote(TENANTS.get(prompt.group(1))) + "}");
            } else if (path.equals("/usage") && tenant != null && !tenant.isBlank() && USAGE.matcher(text).matches()) {
                System.out.println("usage X-Tenant-ID=" + tenant + " " + text);
                send(exchange, 200, "{}");
            } else {
                System.out.println("refused " + exchange.getRequestMethod() + " " + path);
                send(exchange, path.equals("/usage") ? 400 : 404, "{}");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 400, "{}");
        }
    }

    /** Describes the WAV it got: its length and loudness; silence gives an empty transcript. */
    static String transcribe(byte[] body) {
        // The OpenAI transcription endpoint returns the words spoken; this one ignores the model
        // field and reports only the data chunk's length and loudness.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        int data = raw.indexOf("data", raw.indexOf("WAVE"));
        ByteBuffer wav = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int samples = Math.min(wav.getInt(data + 4), body.length - data - 8) / 2;
        double sum = 0;
        for (int i = 0; i < samples; i++) sum += Math.pow(wav.getShort(data + 8 + 2 * i) / 32768.0, 2);
        long loudness = Math.round(100 * Math.sqrt(sum / Math.max(samples, 1)));
        String transcript = loudness == 0 ? "" : String.format("I sent %.1f seconds of sound at %d percent loudness", samples / 16000.0, loudness);
        int input = samples / 1600 + 1, output = words(transcript);
        return "{\"text\":" + quote(transcript) + ",\"usage\":{\"input_tokens\":" + input + ",\"output_tokens\":" + output
                + ",\"total_tokens\":" + (input + output) + "}}";
    }

    /** Answers with the system prompt's first sentence and what the user said last. */
    static String chat(String request) {
        // The OpenAI chat endpoint answers from the named model and counts tokens with its
        // tokenizer. Here the model field is ignored, the answer is built from the request's text,
        // and every count is a word count.
        List<String> contents = strings(request, "content");
        String system = contents.get(0).split("(?<=\\.) ")[0], user = contents.get(contents.size() - 1);
        String answer = system + " You said: " + user;
        int prompt = contents.stream().mapToInt(StubServer::words).sum(), completion = words(answer);
        return "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"" + answer + "\"}}],\"usage\":{\"prompt_tokens\":"
                + prompt + ",\"completion_tokens\":" + completion + ",\"total_tokens\":" + (prompt + completion) + "}}";
    }

    /** A 220 Hz tone, 24 kHz mono 16-bit, 50 ms for each character of the text. */
    static byte[] speech(String input) {
        // The OpenAI speech endpoint speaks the input in the chosen voice. This ignores the model
        // and voice fields and returns only a tone whose length grows with the text.
        ByteBuffer pcm = ByteBuffer.allocate(input.length() * 2400).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) pcm.putShort((short) (3000 * Math.sin(2 * Math.PI * 220 * i / 24000)));
        return pcm.array();
    }

    /** The still JSON-escaped values of every string field with this name. */
    static List<String> strings(String json, String name) {
        List<String> values = new ArrayList<>();
        Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (m.find()) values.add(m.group(1));
        return values;
    }

    static int words(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
