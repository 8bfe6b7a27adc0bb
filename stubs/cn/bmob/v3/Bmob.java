// Stand-in for the Bmob cloud SDK (cn.bmob.v3), whose server can't be had here: each table is a
// JSON file (Gson) in the folder that the system property bmob.dir names (README).
package cn.bmob.v3;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Bmob {

    static final Gson GSON = new Gson();

    public static void initialize(Context context, String appKey) {
        dir().mkdirs();
    }

    public static File dir() {
        return new File(System.getProperty("bmob.dir", new File(System.getProperty("java.io.tmpdir"), "bmob").getPath()));
    }

    static File table(String name) {
        return new File(dir(), name + ".json");
    }

    static synchronized JsonArray read(String name) {
        try {
            File file = table(name);
            return file.exists() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray() : new JsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void write(String name, JsonArray rows) throws IOException {
        dir().mkdirs();
        Files.write(table(name).toPath(), GSON.toJson(rows).getBytes(StandardCharsets.UTF_8));
    }

    /** Like the cloud, a column keeps the JSON type of its first value: another type is refused. */
    static String typeClash(JsonArray rows, JsonObject row) {
        for (String key : row.keySet()) {
            for (JsonElement old : rows) {
                JsonElement value = old.getAsJsonObject().get(key);
                if (value != null && !kind(value).equals(kind(row.get(key)))) {
                    return "column " + key + " holds " + kind(value) + ", not " + kind(row.get(key));
                }
            }
        }
        return null;
    }

    private static String kind(JsonElement e) {
        if (!e.isJsonPrimitive()) return e.isJsonObject() ? "object" : "array";
        return e.getAsJsonPrimitive().isNumber() ? "number" : e.getAsJsonPrimitive().isBoolean() ? "boolean" : "string";
    }
}
