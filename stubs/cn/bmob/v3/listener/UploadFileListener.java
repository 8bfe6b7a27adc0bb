// Stand-in for the Bmob cloud SDK's listener (README).
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class UploadFileListener {

    /** Called with null once uploaded, else the error. */
    public abstract void done(BmobException e);

    public void onProgress(Integer percent) {
    }
}
