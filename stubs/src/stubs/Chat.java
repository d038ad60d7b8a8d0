/*
 * Serves the chat routes from the in-memory State: each handler takes the State lock to
 * authenticate and to read or change data, but the stream route lets go of it while it writes
 * events and waits. A stream builds its reply under the lock and sends the reply's events. For a
 * tool call, it parks a future in TOOL_WAITS under a fresh call id until /api/chat/tool-result
 * completes it or TOOL_WAIT_SECONDS pass, sending a comment line every five seconds meanwhile. The
 * text then goes out four words per chunk, and the assistant message is stored and one credit
 * taken, never below zero, before the done event.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import stubs.StandInServer.HttpError;
import stubs.StandInServer.J;
import stubs.StandInServer.Part;
import stubs.StandInServer.Req;
import stubs.StandInServer.Sse;
import stubs.State.Account;
import stubs.State.Session;

/**
 * Stands in for the backend's chat: the SSE stream (/api/chat/stream, and /api/chat/send, which
 * answers the same way), client tool results, chat uploads, voice transcription and generation
 * jobs. Replies come from Model; a tool call holds the stream open until the app posts the
 * tool's result.
 */
final class Chat {
    private Chat() {}

    static final long TOOL_WAIT_SECONDS = Long.getLong("fentatro.standin.toolTimeoutSeconds", 30);
    static final long VIDEO_SECONDS = 3;
    /** Milliseconds between the reply's chunks; read at each stream, so a test can slow a reply down. */
    static final String CHUNK_MILLIS = "fentatro.standin.chunkMillis";
    private static final Map<String, CompletableFuture<JsonObject>> TOOL_WAITS = new ConcurrentHashMap<>();

    static void register(StandInServer s) {
        State st = s.state;
        s.route("POST", "/api/chat/(stream|send)", (r, m) -> stream(s, r));
        s.route("POST", "/api/chat/tool-result", (r, m) -> {
            synchronized (st) {
                st.auth(r);
            }
            String id = r.str("tool_call_id", "toolCallId");
            CompletableFuture<JsonObject> wait = id == null ? null : TOOL_WAITS.remove(id);
            if (wait == null) throw HttpError.of(404, "tool_call_not_found", "Вызов инструмента не ожидает ответа");
            JsonElement result = r.json().get("result");
            wait.complete(result != null && result.isJsonObject() ? result.getAsJsonObject() : new JsonObject());
            return J.o("ok", true);
        });
        s.route("POST", "/api/chat/upload", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                Part p = r.filePart();
                Map<String, Object> f = Backend.storeFile(st, a, p, "chat");
                if (String.valueOf(p.contentType()).startsWith("image/")) {
                    String path = st.putBlob("/api/media/file/" + f.get("id") + "." + State.extension(p.filename(), "jpg"), p.contentType(), p.data());
                    a.media.put((String) f.get("id"), J.o("id", f.get("id"), "source_type", "uploaded", "kind", "image", "url", path,
                        "caption", p.filename(), "created_at", f.get("created_at"), "status", "ready", "size_bytes", p.data().length));
                }
                return J.o("id", f.get("id"), "text", f.get("text_content"), "text_content", f.get("text_content"), "filename", p.filename());
            }
        });
        s.route("POST", "/api/chat/transcribe", (r, m) -> {
            synchronized (st) {
                st.auth(r);
            }
            Part audio = r.parts().get("audio");
            if (audio == null || audio.data().length == 0) throw new HttpError(400, J.o("reason", "missing_audio"));
            double seconds = Media.wavSeconds(audio.data());
            boolean wav = seconds > 0;
            if (wav && seconds < 0.3) throw new HttpError(422, J.o("reason", "audio_too_short"));
            if (wav && Media.wavPeak(audio.data()) < 300) throw new HttpError(422, J.o("reason", "no_speech"));
            String text = wav ? String.format(java.util.Locale.ROOT, "Голосовое сообщение на %.1f с", seconds)
                : "Голосовое сообщение, " + Math.max(1, audio.data().length / 1024) + " КБ";
            return J.o("text", text, "duration", seconds);
        });
        s.route("GET", "/api/gen/job/([^/]+)", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                settle(a);
                Map<String, Object> job = st.jobs.get(m.group(1));
                if (job == null || !a.id.equals(job.get("owner"))) throw HttpError.of(404, "job_not_found", "Задача не найдена");
                Map<String, Object> out = new java.util.LinkedHashMap<>(job);
                out.remove("owner");
                out.remove("readyAt");
                return out;
            }
        });
    }

    static Session newSession(State st, Account a, String title, boolean privateSession) {
        Session x = new Session();
        x.id = st.id("s");
        x.title = title;
        x.privateSession = privateSession;
        x.createdAt = x.updatedAt = State.now();
        if (!privateSession) a.sessions.put(x.id, x);
        return x;
    }

    /** Marks finished video jobs and their media items as completed. */
    static void settle(Account a) {
        long now = System.currentTimeMillis();
        for (Map<String, Object> item : a.media.values()) {
            if (!"processing".equals(item.get("status")) || (Long) item.get("readyAt") > now) continue;
            item.put("status", "completed");
            item.remove("readyAt");
        }
    }

    /** The side effects the model may ask for while it answers. */
    static final class Effects {
        final StandInServer s;
        final Account a;
        final Session x;
        final String origin;

        Effects(StandInServer s, Account a, Session x, String origin) {
            this.s = s;
            this.a = a;
            this.x = x;
            this.origin = origin;
        }

        /** A generated picture, stored in the media library; returns its URL. */
        String image(String prompt) {
            String id = s.state.id("gen");
            String path = s.state.putBlob("/api/media/file/" + id + ".png", "image/png", Media.png(768, 768, prompt));
            a.media.put(id, J.o("id", id, "source_type", "generated", "kind", "image", "url", path, "prompt", prompt,
                "created_at", State.now(), "session_id", x.id, "status", "completed", "model", "stand-in"));
            s.state.jobs.put(id, J.o("id", id, "jobId", id, "kind", "image", "prompt", prompt, "status", "completed",
                "progressPercent", 100, "result", J.o("url", origin + path, "mediaId", id, "creditsConsumed", 1), "owner", a.id));
            return origin + path;
        }

        /** Starts a video job that completes after a few seconds; returns its started event. */
        Map<String, Object> startVideo(String prompt) {
            String id = s.state.id("gen");
            String path = s.state.putBlob("/api/media/file/" + id + ".mp4", "video/mp4", Media.mp4(prompt));
            long readyAt = System.currentTimeMillis() + VIDEO_SECONDS * 1000;
            a.media.put(id, J.o("id", id, "source_type", "generated", "kind", "video", "url", path, "prompt", prompt,
                "created_at", State.now(), "session_id", x.id, "status", "processing", "readyAt", readyAt, "model", "stand-in"));
            s.state.jobs.put(id, new JobView(id, prompt, origin + path, readyAt, a.id));
            return J.o("type", "generation_started", "jobId", id, "kind", "video", "prompt", prompt, "progressPercent", 0);
        }

        /** A fact for the memory inbox. */
        void note(String fact, String category) {
            s.state.addFact(a, fact, category, "pending", "chat");
        }

        List<PublicHosts.Story> news(List<String> keywords) {
            List<PublicHosts.Story> found = s.publicHosts().search(keywords, 6);
            return found.isEmpty() ? s.publicHosts().news(a.interests, 6) : found;
        }

        List<PublicHosts.Story> search(List<String> keywords) {
            return s.publicHosts().search(keywords, 3);
        }
    }

    /** A video job whose status and progress follow the clock. */
    static final class JobView extends java.util.AbstractMap<String, Object> {
        private final String id;
        private final String prompt;
        private final String url;
        private final long readyAt;
        private final String owner;

        JobView(String id, String prompt, String url, long readyAt, String owner) {
            this.id = id;
            this.prompt = prompt;
            this.url = url;
            this.readyAt = readyAt;
            this.owner = owner;
        }

        @Override
        public java.util.Set<Entry<String, Object>> entrySet() {
            long left = readyAt - System.currentTimeMillis();
            boolean done = left <= 0;
            int percent = done ? 100 : (int) (100 - left * 100 / (VIDEO_SECONDS * 1000));
            return J.o("id", id, "jobId", id, "kind", "video", "prompt", prompt, "status", done ? "completed" : "processing",
                "progressPercent", percent, "result", done ? J.o("url", url, "mediaId", id, "creditsConsumed", 2) : null,
                "owner", owner).entrySet();
        }
    }

    // ---------------------------------------------------------------- the stream

    private static Object stream(StandInServer s, Req r) throws Exception {
        State st = s.state;
        Account a;
        Session x;
        Model.Reply reply;
        synchronized (st) {
            a = st.auth(r);
            String message = Backend.required(r, "message");
            JsonObject body = r.json();
            List<Map<String, Object>> files = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            if (r.str("memoryFileId") != null) ids.add(r.str("memoryFileId"));
            if (body.has("attachments")) {
                for (JsonElement e : body.getAsJsonArray("attachments")) {
                    String id = J.s(e.getAsJsonObject(), "memoryFileId") != null ? J.s(e.getAsJsonObject(), "memoryFileId") : J.s(e.getAsJsonObject(), "fileId");
                    if (id != null && !id.isBlank() && !ids.contains(id)) ids.add(id);
                }
            }
            for (String id : ids) {
                Map<String, Object> f = a.files.get(id);
                if (f == null) throw new HttpError(404, J.o("code", "memory_file_not_found", "message", "Файл не найден", "fileId", id));
                files.add(f);
            }
            String sid = r.str("session_id", "sessionId");
            boolean priv = body.has("private") && !body.get("private").isJsonNull() && body.get("private").getAsBoolean();
            x = sid == null ? null : a.sessions.get(sid);
            String visible = r.str("visible_message", "visibleMessage");
            // Attached pictures come back as image_urls (their file's content address); attachments are documents.
            List<Map<String, Object>> pictures = files.stream().filter(f -> String.valueOf(f.get("mime_type")).startsWith("image/")).toList();
            if (x == null) {
                // A new chat is titled with the user's own words, not the instructions riding in message;
                // a picture sent alone by its file name.
                List<String> words = List.of((visible != null && !visible.isBlank() ? visible
                    : !pictures.isEmpty() ? (String) pictures.get(0).get("filename") : message).trim().split("\\s+"));
                x = newSession(st, a, String.join(" ", words.subList(0, Math.min(6, words.size()))), priv);
                if (sid != null && !sid.isBlank() && !sid.startsWith("local-") && !priv) {
                    a.sessions.remove(x.id);
                    x.id = sid;
                    a.sessions.put(sid, x);
                }
            }
            x.messages.add(J.o("id", st.id("msg"), "role", "user", "content", visible != null ? visible : message,
                "created_at", State.now(), "attachments", files.stream().filter(f -> !pictures.contains(f))
                    .map(f -> J.o("fileId", f.get("id"), "name", f.get("filename"))).toList(),
                "image_urls", pictures.stream().map(f -> r.origin() + "/api/memory/files/" + f.get("id") + "/content").toList()));
            String image = r.str("image");
            byte[] imageBytes = image == null ? null : Base64.getMimeDecoder().decode(image.replaceFirst("^data:[^,]*,", ""));
            String tz = r.str("timezone");
            ZoneId zone = tz == null || !ZoneId.getAvailableZoneIds().contains(tz) ? ZoneId.of("Europe/Moscow") : ZoneId.of(tz);
            // The plain model reads the user's own words; the app's hidden instructions ride along in message.
            Model.Input in = new Model.Input(visible != null ? visible : message, body.has("web_enabled") && body.get("web_enabled").getAsBoolean(),
                body.has("detailed") && body.get("detailed").getAsBoolean(), zone,
                a.displayName == null ? "друг" : a.displayName.split(" ")[0], new ArrayList<>(a.facts.values()), files,
                imageBytes, r.str("image_name"));
            // A persona asking for a feature's envelope (ChatFeatureContract) gets that feature's answer.
            String persona = String.valueOf(r.str("persona"));
            reply = persona.contains("fentatro-study-v1") ? Model.study(Model.featureSource(in.message(), files))
                : persona.contains("fentatro-shield-v1") ? Model.shield(Model.featureSource(in.message(), files))
                // The knowledge trainer asks for the course itself, as one JSON object.
                : message.contains("\"schema\":\"fentatro-study-v1\"") ? Model.studyJson(Model.structuredSource(message, files), Model.structuredInput(message, "title"))
                : Model.plan(in, new Effects(s, a, x, r.origin()));
        }

        Sse sse = new Sse(r.ex);
        for (Map<String, Object> e : reply.events) sse.event((String) e.get("type"), e);
        String text = reply.text;
        if (reply.toolCall != null) {
            String callId = st.secret("call_");
            CompletableFuture<JsonObject> wait = new CompletableFuture<>();
            TOOL_WAITS.put(callId, wait);
            sse.event("tool_call", J.o("type", "tool_call", "tool_call", J.o("tool_call_id", callId,
                "name", reply.toolCall.get("name"), "args", reply.toolCall.get("args"))));
            JsonObject result = null;
            try {
                // A comment line every few seconds keeps the client's read timeout from firing.
                for (long waited = 0; result == null && waited < TOOL_WAIT_SECONDS; waited += 5) {
                    try {
                        result = wait.get(Math.min(5, TOOL_WAIT_SECONDS - waited), TimeUnit.SECONDS);
                    } catch (java.util.concurrent.TimeoutException e) {
                        sse.comment("waiting for " + callId);
                    }
                }
            } finally {
                TOOL_WAITS.remove(callId);
            }
            text = Model.afterTool((String) reply.toolCall.get("name"), result);
        }
        // A client that drops the stream doesn't stop the reply: it is finished and stored below.
        long chunkMillis = Long.getLong(CHUNK_MILLIS, 5);
        String[] words = text.split("(?<=\\s)");
        for (int i = 0; i < words.length; i += 4) {
            sse.event("chunk", J.o("type", "chunk", "content", String.join("", java.util.Arrays.copyOfRange(words, i, Math.min(words.length, i + 4)))));
            Thread.sleep(chunkMillis);
        }
        if (!reply.suggestions.isEmpty()) sse.event("suggestions", J.o("type", "suggestions", "suggestions", reply.suggestions));
        int credits;
        synchronized (st) {
            x.messages.add(J.o("id", st.id("msg"), "role", "assistant", "content", text, "created_at", State.now(),
                "image_url", reply.imageUrl));
            x.updatedAt = State.now();
            credits = a.credits = Math.max(0, a.credits - 1);
        }
        sse.event("done", J.o("type", "done", "sessionId", x.id, "sessionTitle", x.title, "creditsRemaining", credits));
        return StandInServer.SENT;
    }
}
