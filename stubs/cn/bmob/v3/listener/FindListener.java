// Stand-in for the Bmob cloud SDK's listener (README).
package cn.bmob.v3.listener;

import java.util.List;

import cn.bmob.v3.exception.BmobException;

public abstract class FindListener<T> {

    /** Called with the rows found, or with the error. */
    public abstract void done(List<T> list, BmobException e);
}
