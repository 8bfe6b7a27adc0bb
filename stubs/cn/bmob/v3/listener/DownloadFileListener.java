// Stand-in for the Bmob cloud SDK's listener (README).
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class DownloadFileListener {

    /** Called with the downloaded file's path, or with the error. */
    public abstract void done(String path, BmobException e);

    public void onProgress(Integer percent, long total) {
    }
}
