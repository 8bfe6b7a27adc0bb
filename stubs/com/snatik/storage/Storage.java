// Stand-in for the snatik Android storage library (README), over java.io.
package com.snatik.storage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Storage {

    /**
     * The context is ignored, so each path is used just as given, unlike the library, which uses
     * the context to find the app's directories.
     */
    public Storage(Context context) {
    }

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public boolean createFile(String path, String content) {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public boolean copy(String from, String to) {
        try {
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
