// Stand-in for the Bmob cloud SDK's row type (README): save and update write the table's JSON
// file in Bmob.dir(); listeners are called on the calling thread.
package cn.bmob.v3;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobObject {

    private String objectId;
    private String createdAt;
    private String updatedAt;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Adds this row to its table; null on success, else the reason it was refused. */
    BmobException insert() {
        String table = getClass().getSimpleName();
        synchronized (Bmob.class) {
            JsonArray rows = Bmob.read(table);
            // The objectId is ten hex digits cut from a random UUID here, whereas the Bmob service
            // assigns it on the server.
            objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            createdAt = updatedAt = now();
            JsonObject row = Bmob.GSON.toJsonTree(this).getAsJsonObject();
            String clash = Bmob.typeClash(rows, row);
            if (clash != null) {
                objectId = createdAt = updatedAt = null;
                return new BmobException(clash);
            }
            rows.add(row);
            try {
                Bmob.write(table, rows);
                return null;
            } catch (Exception e) {
                return new BmobException(e.getMessage());
            }
        }
    }

    public <T> void save(SaveListener<T> listener) {
        BmobException e = insert();
        listener.done(e == null ? (T) objectId : null, e);
    }

    public void update(UpdateListener listener) {
        update(objectId, listener);
    }

    public void update(String objectId, UpdateListener listener) {
        String table = getClass().getSimpleName();
        synchronized (Bmob.class) {
            JsonArray rows = Bmob.read(table);
            for (int i = 0; i < rows.size(); i++) {
                JsonObject old = rows.get(i).getAsJsonObject();
                if (old.get("objectId").getAsString().equals(objectId)) {
                    this.objectId = objectId;
                    createdAt = old.get("createdAt").getAsString();
                    updatedAt = now();
                    // The stored row is replaced whole by this object's serialized fields, whereas
                    // the Bmob service changes only the fields that the update sends.
                    rows.set(i, Bmob.GSON.toJsonTree(this));
                    try {
                        Bmob.write(table, rows);
                        listener.done(null);
                    } catch (Exception e) {
                        listener.done(new BmobException(e.getMessage()));
                    }
                    return;
                }
            }
        }
        listener.done(new BmobException("no " + table + " with objectId " + objectId));
    }
}
