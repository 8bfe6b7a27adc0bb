// Stand-in for the Bmob cloud SDK's listener (README).
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class SaveListener<T> {

    /** Called with the new row's objectId, or with the error. */
    public abstract void done(T objectId, BmobException e);
}
