// Stand-in for the Bmob cloud SDK's error (README).
package cn.bmob.v3.exception;

public class BmobException extends Exception {

    public BmobException(String message) {
        super(message);
    }
}
