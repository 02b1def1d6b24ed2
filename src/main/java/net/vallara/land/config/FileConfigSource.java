/*
 * Reads a JSON file from the app's assets once, in the constructor, and keeps it as a tree of
 * LinkedHashMap, ArrayList, String, Integer, Double and Boolean values. loadConfig opens the
 * stream, readValue picks a branch by the next token, and readObject and readArray call back into
 * readValue for nested values. Any read or parse failure is logged and leaves config null, which
 * getConfigMap turns into an empty map.
 */
package net.vallara.land.config;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.utils.Logger;

public class FileConfigSource extends ConfigSourceBase {

    private String fileName;
    private Map<String, ?> config;
    /**
     * Points at the most recently constructed instance.
     */
    private static FileConfigSource instance;

    public FileConfigSource(String fileName) {
        this.fileName = fileName;
        config = loadConfig();
        instance = this;
    }

    @Override
    public Map<String, ?> getConfigMap() {
        // After a failed load each call returns a new empty map, so writes to it are not kept.
        return config == null ? new HashMap<String, Object>() : config;
    }

    private Map<String, ?> loadConfig() {
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new
                    InputStreamReader(AppContextHolder.getInstance().getContext().getAssets().open(fileName), "UTF-8"));
            //注意: 需要先转化成任意类型(readValue), 再转化成Map类型
            Object object = readValue(jsonReader);
            // Unchecked cast that assumes the file's top level is a JSON object.
            Map value = (Map<String, Object>) object;
            return value;
        } catch (IOException |IllegalStateException e) {
            // A JSON null or another unsupported token anywhere throws IllegalStateException from
            // readValue and lands here, so the whole file is dropped rather than just that entry.
            Logger.error(getClass().getName(), "Read config file failed for " + fileName
                    + "error:" + e.getLocalizedMessage());
        } finally {
            // Closing the reader also closes the asset stream it wraps.
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static Object readValue(JsonReader reader) throws IOException {
        JsonToken jsonToke = reader.peek();
        Object value = null;
        switch (jsonToke) {
            case STRING:
                value = reader.nextString();
                break;
            case NUMBER:
                // nextString returns the number's literal text, which is parsed here: "42" becomes
                // Integer 42, "3.5" becomes Double 3.5, and "3000000000" overflows int and becomes
                // Double 3.0E9. Text that neither can parse leaves null, which the callers drop.
                String number = reader.nextString();
                try {
                    value = Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    try {
                        value = Double.parseDouble(number);
                    } catch (NumberFormatException ex) {
                        //no op
                    }
                }
                break;
            case BOOLEAN:
                value = reader.nextBoolean();
                break;
            default:
                // Reached by NULL and by tokens that cannot start a value; case order doesn't
                // affect matching, so the array and object cases below still apply.
                throw new IllegalStateException("Invalid jsonToke : " + jsonToke);

            case BEGIN_ARRAY:
                value = readArray(reader);
                break;
            case BEGIN_OBJECT:
                value = readObject(reader);
                break;
        }
        return value;
    }

    private static Map readObject(JsonReader reader) throws IOException {
        // LinkedHashMap keeps the file's key order, and a repeated key keeps its last value.
        Map<String, Object> jsonMap = new LinkedHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            Object value = readValue(reader);
            // Skipping null means an unparsable number leaves its key absent instead of mapped to
            // null.
            if (value != null) {
                jsonMap.put(key, value);
            }
        }
        reader.endObject();
        return jsonMap;
    }

    private static List readArray(JsonReader reader) throws IOException {
        List<Object> array = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Object value = readValue(reader);
            // Dropped values shift later elements down, so list indices can differ from positions
            // in the file.
            if (value != null) {
                array.add(value);
            }
        }
        reader.endArray();
        return array;
    }
}
