// Stand-in for the Bmob cloud SDK's file (README): upload copies the file into Bmob.dir()/files,
// whose path is its url; download copies it back.
package cn.bmob.v3.datatype;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;
import cn.bmob.v3.listener.UploadFileListener;

public class BmobFile {

    private String filename;
    private String url;
    private transient File file;

    public BmobFile(File file) {
        this.file = file;
        this.filename = file.getName();
    }

    public String getFilename() {
        return filename;
    }

    public String getFileUrl() {
        return url;
    }

    public void uploadblock(UploadFileListener listener) {
        try {
            File stored = new File(new File(Bmob.dir(), "files"), UUID.randomUUID() + "_" + filename);
            stored.getParentFile().mkdirs();
            Files.copy(file.toPath(), stored.toPath());
            url = stored.getPath();
        } catch (Exception e) {
            listener.done(new BmobException("upload failed: " + e));
            return;
        }
        // Progress is reported only once, at 100, after the copy has finished, instead of climbing
        // as the bytes go up.
        listener.onProgress(100);
        listener.done(null);
    }

    public void download(File dest, DownloadFileListener listener) {
        try {
            Files.copy(new File(url).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            listener.done(null, new BmobException("download failed: " + e));
            return;
        }
        listener.onProgress(100, dest.length());
        listener.done(dest.getPath(), null);
    }
}
