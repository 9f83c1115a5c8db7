// Stands for the signature service's database and document store: the working copy of the data
// folder (stubs/data), which holds users, viewers with their profiles, signing patterns and each
// profile's documents, plus what the service records while it runs (download marks in memory,
// signed outputs under firmados/, discarded documents under descartados/).
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

final class DataStore {
    final Path root;
    private final Map<Integer, Set<Integer>> downloaded = new HashMap<>();

    DataStore(Path root) {
        this.root = root;
    }

    JsonObject readObject(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    void writeObject(Path file, JsonObject o) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, Soap.GSON.toJson(o), StandardCharsets.UTF_8);
    }

    JsonObject serviceSettings(String name) {
        JsonObject all = readObject(root.resolve("servicios.json"));
        if (all == null || !all.has(name)) throw new IllegalStateException("servicios.json has no \"" + name + "\"");
        return all.getAsJsonObject(name);
    }

    List<JsonObject> users() {
        List<JsonObject> l = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(root.resolve("usuarios.json"), StandardCharsets.UTF_8)).getAsJsonArray())
                l.add(e.getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return l;
    }

    JsonObject user(String id) {
        for (JsonObject u : users()) if (u.get("Id").getAsString().equals(id == null ? "" : id.trim())) return u;
        return null;
    }

    List<Integer> viewerIds(JsonObject user) {
        List<Integer> l = new ArrayList<>();
        for (JsonElement e : user.getAsJsonArray("Visores")) l.add(e.getAsInt());
        return l;
    }

    JsonObject viewer(int id) {
        return readObject(root.resolve("visores").resolve(id + ".json"));
    }

    JsonObject pattern(int id) {
        return readObject(root.resolve("patrones").resolve(id + ".json"));
    }

    /** The viewer of the user that holds this profile, or null. */
    JsonObject viewerWithProfile(JsonObject user, int profile) {
        for (int v : viewerIds(user)) {
            JsonObject viewer = viewer(v);
            if (viewer == null || !viewer.has("Perfiles")) continue;
            for (JsonElement p : viewer.getAsJsonArray("Perfiles"))
                if (p.getAsJsonObject().get("Id").getAsInt() == profile) return viewer;
        }
        return null;
    }

    Path documentDir(int profile, int document) {
        return root.resolve("documentos").resolve(String.valueOf(profile)).resolve(String.valueOf(document));
    }

    boolean holds(int profile, int document) {
        return Files.isRegularFile(documentDir(profile, document).resolve("documento.json"));
    }

    List<Integer> documents(int profile) {
        List<Integer> l = new ArrayList<>();
        Path dir = root.resolve("documentos").resolve(String.valueOf(profile));
        if (!Files.isDirectory(dir)) return l;
        try (Stream<Path> s = Files.list(dir)) {
            s.forEach(p -> {
                String n = p.getFileName().toString();
                if (n.matches("\\d+") && Files.isRegularFile(p.resolve("documento.json"))) l.add(Integer.parseInt(n));
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        l.sort(Comparator.naturalOrder());
        return l;
    }

    /** One more than the highest document id anywhere in the store (at least 5101). */
    int nextDocumentId() {
        int max = 5100;
        for (String area : new String[]{"documentos", "firmados", "descartados"}) {
            Path a = root.resolve(area);
            if (!Files.isDirectory(a)) continue;
            try (Stream<Path> s = Files.walk(a, 2)) {
                for (Path p : (Iterable<Path>) s::iterator)
                    if (p.getNameCount() - a.getNameCount() == 2 && p.getFileName().toString().matches("\\d+"))
                        max = Math.max(max, Integer.parseInt(p.getFileName().toString()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return max + 1;
    }

    /** Moves a document out of its profile into area/profile/document (firmados or descartados). */
    Path move(int profile, int document, String area) throws IOException {
        Path target = root.resolve(area).resolve(String.valueOf(profile)).resolve(String.valueOf(document));
        Files.createDirectories(target.getParent());
        if (Files.exists(target)) deleteTree(target);
        Files.move(documentDir(profile, document), target);
        return target;
    }

    boolean isDownloaded(int user, int document) {
        return downloaded.getOrDefault(user, Set.of()).contains(document);
    }

    void markDownloaded(int user, int document, boolean mark) {
        Set<Integer> s = downloaded.computeIfAbsent(user, k -> new HashSet<>());
        if (mark) s.add(document);
        else s.remove(document);
    }

    void clearDownloaded(int user) {
        downloaded.remove(user);
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            List<Path> all = new ArrayList<>();
            s.forEach(all::add);
            for (int i = all.size() - 1; i >= 0; i--) Files.deleteIfExists(all.get(i));
        }
    }

    static JsonArray array(List<Integer> ids) {
        JsonArray a = new JsonArray();
        ids.forEach(a::add);
        return a;
    }
}
