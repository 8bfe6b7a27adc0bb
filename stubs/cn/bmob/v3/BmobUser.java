// Stand-in for the Bmob cloud SDK's signed-in user (a sign-in service, README): the system
// property bmob.user names the logged-in user's objectId; unset means logged out.
package cn.bmob.v3;

public class BmobUser extends BmobObject {

    public static boolean isLogin() {
        return System.getProperty("bmob.user") != null;
    }

    public static <T extends BmobUser> T getCurrentUser(Class<T> type) {
        if (!isLogin()) return null;
        try {
            T user = type.getDeclaredConstructor().newInstance();
            user.setObjectId(System.getProperty("bmob.user"));
            return user;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
