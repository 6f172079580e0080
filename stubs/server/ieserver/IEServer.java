// A stand-in for the IE Speaking app's own web server (which cannot be had), written for this project.
// It keeps shared answers and shared tests in memory and works out its replies from what it holds
// and from the data folder (questions.txt, samples/, articles/, settings.properties).
package ieserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IEServer {
    /** One stored answer file: a shared answer (test == null) or one answer of a shared test. */
    static class Answer {
        int n, part, qid; String user, fileName; byte[] data; SharedTest test;
    }
    static class SharedTest {
        int id, doneSeq = -1; String user, testId; List<Answer> answers = new ArrayList<>();
        boolean complete() { return doneSeq >= 0; }
    }

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<int[]> questions = new ArrayList<>();      // {part, topic, question}
    private final List<Answer> files = new ArrayList<>();          // every stored file, index = n
    private final List<SharedTest> tests = new ArrayList<>();      // index = Id - 1
    private int doneCount = 0;

    private IEServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        File q = new File(dataDir, "questions.txt");
        if (q.isFile()) for (String line : Files.readAllLines(q.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(",");
            try { questions.add(new int[]{toInt(f[0]), toInt(f[1]), toInt(f[2])}); } catch (RuntimeException ignored) {}
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) {
                send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
            } finally { ex.close(); }
        });
        server.start();
    }

    public static IEServer start(int port, File dataDir) throws IOException { return new IEServer(port, dataDir); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public int getPort() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("iespeaking.port", "8765"));
        File data = new File(System.getProperty("iespeaking.data", "stubs/server/data"));
        IEServer s = start(port, data);
        System.out.println("IEServer serving http://localhost:" + s.getPort() + "/ from " + data.getAbsolutePath());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        Map<String, Answer> upFiles = new HashMap<>();
        parseParams(ex.getRequestURI().getRawQuery(), false, p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ctype.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, ctype, p, upFiles);
        else if (body.length > 0) parseParams(new String(body, StandardCharsets.UTF_8), true, p);
        String user = p.getOrDefault("username", "").trim();
        String r;
        synchronized (this) {
            switch (path) {
                case "/UploadAnswer": r = uploadAnswer(user, p, upFiles.get("answer")); break;
                case "/GetNumAnswers": { int q = toIntOr(p.get("questionid"), -1);
                    r = json("qid", q, "NumAnswers", q < 0 ? 0 : shared(q, null).size()); break; }
                case "/GetInfoForTopics": r = infoForTopics(toIntOr(p.get("partno"), -1)); break;
                case "/GetQuestionsWithSamples": r = json("QuestionList", join(questionsWithSamples(toIntOr(p.get("partno"), -1)))); break;
                case "/GetTestsWithSamples": r = json("TestList", join(testsWithSamples())); break;
                case "/InitUploadTest": r = initUploadTest(user, p.getOrDefault("testid", "").trim()); break;
                case "/UploadTest": r = uploadTest(user, p, upFiles.get("answer")); break;
                case "/UploadTestDone": r = uploadTestDone(p.get("testid")); break;
                case "/GetNumFeedback": r = numFeedback(user, ex); break;
                case "/SampleAnswer": page(ex, sampleAnswerPage(p.getOrDefault("questionid", "").trim())); return;
                case "/QuestionReview": page(ex, questionReviewPage(user, toIntOr(p.get("questionid"), -1))); return;
                case "/feedback/Feedback101": page(ex, feedbackPage(user, toIntOr(p.get("viewed"), 0))); return;
                case "/feedback/TestFeedback101": page(ex, testFeedbackPage(user, toIntOr(p.get("viewed"), 0))); return;
                case "/ListTest": page(ex, listTestPage(user, p.getOrDefault("testcode", ""))); return;
                default: r = null;
            }
            if (r == null && path.startsWith("/answer/")) {
                int n = toIntOr(path.substring(8), -1);
                if (n >= 0 && n < files.size()) { Answer a = files.get(n); send(ex, 200, mime(a.fileName), a.data); return; }
            }
        }
        if (r != null) { send(ex, 200, "application/json", r.getBytes(StandardCharsets.UTF_8)); return; }
        File f = null;
        if (path.startsWith("/samples/")) f = safeFile("samples", path.substring(9), "");
        else if (path.startsWith("/articles/")) {
            String name = path.substring(10);
            f = safeFile("articles", name, name.endsWith(".html") ? "" : ".html");
        }
        if (f != null && f.isFile()) send(ex, 200, mime(f.getName()), Files.readAllBytes(f.toPath()));
        else send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- shared answers

    private String uploadAnswer(String user, Map<String, String> p, Answer file) {
        int qid = toIntOr(p.get("questionid"), -1);
        if (user.isEmpty()) return status(-3, "Please set a user name before sharing.");
        if (file == null || file.data.length == 0 || qid < 0) return status(-1, "No answer file or missing fields.");
        if (!shared(qid, user).isEmpty()) return status(-2, "You have already shared an answer to this question.");
        if (shared(qid, null).size() >= limit()) return status(-4, "This question already has the most shared answers it can take.");
        int part = toIntOr(p.get("partNo"), partOf(qid));
        file.user = user; file.qid = qid; file.part = part;
        store(file);
        return status(0, "OK");
    }

    /** Shared answers (not test answers) to a question, in upload order; only by user if user != null. */
    private List<Answer> shared(int qid, String user) {
        List<Answer> out = new ArrayList<>();
        for (Answer a : files) if (a.test == null && a.qid == qid && (user == null || a.user.equals(user))) out.add(a);
        return out;
    }

    private String infoForTopics(int part) {
        Set<Integer> withSample = new LinkedHashSet<>(questionsWithSamples(part));
        Set<Integer> topics = new LinkedHashSet<>();
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (int[] q : questions) {
            if (q[0] != part) continue;
            if (withSample.contains(q[2])) topics.add(q[1]);
            int n = shared(q[2], null).size();
            if (n > 0) counts.merge(q[1], n, Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : counts.entrySet())
            sb.append(sb.length() > 0 ? ";" : "").append(e.getKey()).append(',').append(e.getValue());
        return json("TopicList", join(topics), "TopicListNumAnswers", sb.toString());
    }

    private List<Integer> questionsWithSamples(int part) {
        List<Integer> out = new ArrayList<>();
        for (int[] q : questions) if (q[0] == part && hasSample(String.valueOf(q[2])) && !out.contains(q[2])) out.add(q[2]);
        return out;
    }

    private Set<String> testsWithSamples() {
        Set<String> out = new TreeSet<>();
        File[] fs = new File(dataDir, "samples").listFiles();
        if (fs != null) for (File f : fs) {
            String n = f.getName(), base = n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
            int u = base.lastIndexOf('_');
            if (u > 0 && base.substring(u + 1).matches("\\d+")) out.add(base.substring(0, u));
        }
        return out;
    }

    private boolean hasSample(String base) {
        File d = new File(dataDir, "samples");
        return new File(d, base + ".txt").isFile() || new File(d, base + ".mp3").isFile();
    }

    // ---------------------------------------------------------------- shared tests

    private String initUploadTest(String user, String testId) {
        if (user.isEmpty()) return withId(status(-3, "Please set a user name before sharing."), -1);
        if (testId.isEmpty()) return withId(status(-1, "Missing test id."), -1);
        int done = 0;
        for (SharedTest t : tests) if (t.complete() && same(t.testId, testId)) {
            if (t.user.equals(user)) return withId(status(-2, "You have already shared this test."), -1);
            done++;
        }
        if (done >= limit()) return withId(status(-4, "This test already has the most shared tests it can take."), -1);
        SharedTest t = new SharedTest();
        t.user = user; t.testId = testId; t.id = tests.size() + 1;
        tests.add(t);
        return withId(status(0, "OK"), t.id);
    }

    private String uploadTest(String user, Map<String, String> p, Answer file) {
        int id = toIntOr(p.get("id"), -1), qid = toIntOr(p.get("QuestionID"), -1);
        SharedTest t = id >= 1 && id <= tests.size() ? tests.get(id - 1) : null;
        if (t == null || t.complete() || (!user.isEmpty() && !user.equals(t.user)))
            return status(-1, "Unknown or finished test upload id.");
        if (file == null || file.data.length == 0 || qid < 0) return status(-1, "No answer file or missing fields.");
        file.user = t.user; file.qid = qid; file.part = partOf(qid); file.test = t;
        store(file);
        t.answers.add(file);
        return status(0, "OK");
    }

    private String uploadTestDone(String idText) {
        int id = toIntOr(idText, -1);
        if (id < 1 || id > tests.size()) return status(-1, "Unknown test upload id.");
        SharedTest t = tests.get(id - 1);
        if (!t.complete()) t.doneSeq = doneCount++;
        return status(0, "OK");
    }

    /** Complete shared tests in the order they were completed, filtered by test id (null = any) and owner. */
    private List<SharedTest> complete(String testId, String user, boolean others) {
        List<SharedTest> out = new ArrayList<>();
        for (SharedTest t : tests)
            if (t.complete() && (testId == null || same(t.testId, testId))
                    && (user == null || t.user.equals(user) != others)) out.add(t);
        out.sort(Comparator.comparingInt(t -> t.doneSeq));
        return out;
    }

    // ---------------------------------------------------------------- feedback

    /** Other users' answers to the questions user shared, in upload order. */
    private List<Answer> feedbackQ(String user) {
        Set<Integer> mine = new HashSet<>();
        for (Answer a : files) if (a.test == null && a.user.equals(user)) mine.add(a.qid);
        List<Answer> out = new ArrayList<>();
        for (Answer a : files) if (a.test == null && !a.user.equals(user) && mine.contains(a.qid)) out.add(a);
        return out;
    }

    /** Other users' complete shared tests of the tests user shared, in completion order. */
    private List<SharedTest> feedbackT(String user) {
        List<SharedTest> out = new ArrayList<>();
        for (SharedTest t : complete(null, user, true))
            if (!complete(t.testId, user, false).isEmpty()) out.add(t);
        return out;
    }

    private String numFeedback(String user, HttpExchange ex) {
        Properties s = settings();
        String article = s.getProperty("article", "").trim();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) host = "localhost:" + getPort();
        String extra = article.isEmpty() ? "" : "http://" + host + "/articles/" + article;
        int q = user.isEmpty() ? 0 : feedbackQ(user).size(), t = user.isEmpty() ? 0 : feedbackT(user).size();
        return json("NumFeedbackQ", q, "NumFeedbackT", t, "IEMessage", s.getProperty("message", "").trim(),
                "ExtraInfo", extra, "Action", toIntOr(s.getProperty("action"), 0));
    }

    // ---------------------------------------------------------------- pages

    private String sampleAnswerPage(String qid) {
        StringBuilder b = new StringBuilder();
        File txt = safeFile("samples", qid, ".txt"), mp3 = safeFile("samples", qid, ".mp3");
        if (txt == null || !(txt.isFile() || mp3.isFile())) return b.append("<p>There is no model answer for this question yet.</p>").toString();
        if (txt.isFile()) {
            try {
                List<String> lines = Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8);
                b.append("<h3>").append(esc(lines.isEmpty() ? "Model answer" : lines.get(0))).append("</h3>");
                for (String l : lines.subList(Math.min(1, lines.size()), lines.size())) b.append("<p>").append(esc(l)).append("</p>");
            } catch (IOException e) { b.append("<p>The model answer could not be read.</p>"); }
        }
        if (mp3.isFile()) b.append(audio("/samples/" + mp3.getName(), "Listen to the model answer"));
        return b.toString();
    }

    private String questionReviewPage(String user, int qid) {
        StringBuilder b = new StringBuilder("<h3>Answers shared by other users</h3>");
        int n = 0;
        for (Answer a : shared(qid, null)) if (!a.user.equals(user)) { b.append(answerItem(a, false)); n++; }
        if (n == 0) b.append("<p>No other user has shared an answer to this question yet.</p>");
        return b.toString();
    }

    private String feedbackPage(String user, int viewed) {
        StringBuilder b = new StringBuilder("<h3>Answers to the questions you shared</h3>");
        List<Answer> all = feedbackQ(user);
        Set<Integer> qids = new LinkedHashSet<>();
        for (Answer a : files) if (a.test == null && a.user.equals(user)) qids.add(a.qid);
        for (int q : qids) {
            b.append("<h4>Question ").append(q).append("</h4>");
            int n = 0;
            for (Answer a : all) if (a.qid == q) { b.append(answerItem(a, all.indexOf(a) >= viewed)); n++; }
            if (n == 0) b.append("<p>No answers from other users yet.</p>");
        }
        if (qids.isEmpty()) b.append("<p>You have not shared any answers yet.</p>");
        return b.toString();
    }

    private String testFeedbackPage(String user, int viewed) {
        StringBuilder b = new StringBuilder("<h3>Tests shared by others for the tests you shared</h3>");
        List<SharedTest> all = feedbackT(user);
        Set<String> mine = new LinkedHashSet<>();
        for (SharedTest t : complete(null, user, false)) mine.add(t.testId);
        for (String id : mine) {
            b.append("<h4>Test ").append(esc(id)).append("</h4>");
            int n = 0;
            for (SharedTest t : all) if (same(t.testId, id)) { b.append(testItem(t, all.indexOf(t) >= viewed, false)); n++; }
            if (n == 0) b.append("<p>No other user has shared this test yet.</p>");
        }
        if (mine.isEmpty()) b.append("<p>You have not shared any tests yet.</p>");
        return b.toString();
    }

    private String listTestPage(String user, String testId) {
        StringBuilder b = new StringBuilder("<h3>Shared tests for ").append(esc(testId.trim())).append("</h3>");
        List<SharedTest> list = complete(testId, null, false);
        for (SharedTest t : list) b.append(testItem(t, false, t.user.equals(user)));
        if (list.isEmpty()) b.append("<p>No one has shared this test yet.</p>");
        return b.toString();
    }

    private String answerItem(Answer a, boolean isNew) {
        return "<div class='item'><b>" + esc(displayName(a.user)) + "</b>" + (isNew ? " <span class='new'>NEW</span>" : "")
                + audio("/answer/" + a.n, "Answer file") + "</div>";
    }

    private String testItem(SharedTest t, boolean isNew, boolean yours) {
        StringBuilder b = new StringBuilder("<div class='item'><b>").append(esc(displayName(t.user))).append("</b>")
                .append(yours ? " (you)" : "").append(isNew ? " <span class='new'>NEW</span>" : "").append("<ol>");
        for (Answer a : t.answers)
            b.append("<li>Question ").append(a.qid).append(": <a href='/answer/").append(a.n).append("'>answer</a></li>");
        return b.append("</ol></div>").toString();
    }

    private static String audio(String url, String label) {
        return "<p><audio controls src='" + url + "'></audio><br><a href='" + url + "'>" + esc(label) + "</a></p>";
    }

    private static void page(HttpExchange ex, String content) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                + "<style>body{font-family:sans-serif}.item{margin:8px 0}.new{color:#2E7D32;font-weight:bold}</style>"
                + "</head><body>" + content + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    private void store(Answer a) { a.n = files.size(); files.add(a); }

    private int partOf(int qid) {
        for (int[] q : questions) if (q[2] == qid) return q[0];
        return 0;
    }

    private Properties settings() {
        Properties s = new Properties();
        File f = new File(dataDir, "settings.properties");
        if (f.isFile()) try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) { s.load(r); }
        catch (IOException ignored) {}
        return s;
    }

    private int limit() { return toIntOr(settings().getProperty("answerLimit"), 50); }

    /** A file directly inside dataDir/sub, or null when the name could leave that folder. */
    private File safeFile(String sub, String name, String ext) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        return new File(new File(dataDir, sub), name + ext);
    }

    private static boolean same(String a, String b) {
        return a.replaceAll("\\s", "").equalsIgnoreCase(b.replaceAll("\\s", ""));
    }

    private static String displayName(String user) {
        int u = user.lastIndexOf('_');
        return u > 0 ? user.substring(0, u) : user;
    }

    private static String status(int code, String text) { return json("Status", code, "StatusText", text); }

    private static String withId(String statusJson, int id) {
        return statusJson.substring(0, statusJson.length() - 1) + ",\"Id\":" + id + "}";
    }

    private static String json(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i > 0 ? "," : "").append(quote(kv[i].toString())).append(':');
            b.append(kv[i + 1] instanceof Integer ? kv[i + 1].toString() : quote(String.valueOf(kv[i + 1])));
        }
        return b.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String join(Collection<?> c) {
        StringJoiner j = new StringJoiner(",");
        for (Object o : c) j.add(String.valueOf(o));
        return j.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static int toInt(String s) { return Integer.parseInt(s.trim()); }

    private static int toIntOr(String s, int def) {
        try { return s == null ? def : toInt(s); } catch (NumberFormatException e) { return def; }
    }

    private static String mime(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a") || n.endsWith(".mp4")) return "audio/mp4";
        if (n.endsWith(".3gp")) return "audio/3gpp";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** name=value&... ; values are decoded leniently (a bad % escape is kept as it is). */
    private static void parseParams(String raw, boolean plusIsSpace, Map<String, String> out) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            String k = e < 0 ? pair : pair.substring(0, e), v = e < 0 ? "" : pair.substring(e + 1);
            out.put(decode(k, plusIsSpace), decode(v, plusIsSpace));
        }
    }

    private static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int h = i + 2 < b.length && b[i] == '%' ? Character.digit(b[i + 1], 16) : -1;
            int l = h >= 0 ? Character.digit(b[i + 2], 16) : -1;
            if (l >= 0) { o.write(h * 16 + l); i += 2; }
            else o.write(plusIsSpace && b[i] == '+' ? ' ' : b[i]);
        }
        return new String(o.toByteArray(), StandardCharsets.UTF_8);
    }

    /** multipart/form-data: text parts go to params, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String ctype, Map<String, String> params, Map<String, Answer> files) {
        int bi = ctype.toLowerCase().indexOf("boundary=");
        if (bi < 0) return;
        String boundary = ctype.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // closing delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), Math.max(start, headEnd));
            if (headEnd < 0 || next < 0) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = null, fileName = null;
            for (String h : headers.split("\r\n")) {
                if (!h.toLowerCase().startsWith("content-disposition:")) continue;
                name = attr(h, "name");
                fileName = attr(h, "filename");
            }
            if (name != null) {
                if (fileName == null) params.put(name, new String(data, StandardCharsets.UTF_8));
                else { Answer a = new Answer(); a.fileName = fileName; a.data = data; files.put(name, a); }
            }
            pos = next + 2;
        }
    }

    private static String attr(String header, String key) {
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
