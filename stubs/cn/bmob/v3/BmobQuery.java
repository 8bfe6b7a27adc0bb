// Stand-in for the Bmob cloud SDK's query (README): equality filters on stored fields, then skip
// and limit in insertion order, over the table's JSON file.
package cn.bmob.v3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

public class BmobQuery<T> {

    private final Map<String, JsonElement> where = new LinkedHashMap<>();
    private int skip = 0;
    /**
     * No cap by default, unlike the Bmob service, which limits how many rows one query returns.
     */
    private int limit = Integer.MAX_VALUE;

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        where.put(key, Bmob.GSON.toJsonTree(value));
        return this;
    }

    public BmobQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public BmobQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public List<T> findObjectsSync(Class<T> type) {
        List<T> found = new ArrayList<>();
        int matched = 0;
        for (JsonElement row : Bmob.read(type.getSimpleName())) {
            JsonObject object = row.getAsJsonObject();
            boolean match = true;
            for (Map.Entry<String, JsonElement> filter : where.entrySet()) {
                match &= filter.getValue().equals(object.get(filter.getKey()));
            }
            if (match && matched++ >= skip && found.size() < limit) {
                found.add(Bmob.GSON.fromJson(object, type));
            }
        }
        return found;
    }

    /** The row class is the listener's type argument, as in {@code new FindListener<Row>() {...}}. */
    public void findObjects(FindListener<T> listener) {
        Class<T> type = (Class<T>) ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        List<T> found;
        try {
            found = findObjectsSync(type);
        } catch (RuntimeException e) {
            listener.done(null, new BmobException(e.getMessage()));
            return;
        }
        listener.done(found, null);
    }
}
