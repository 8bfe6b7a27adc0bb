/*
 * Holds the metadata of one backed-up database file as a Bmob cloud object. It records who owns
 * the file (app id, nickname, union id), the uploaded file and its URL, an MD5 checksum, a size in
 * bytes and a delete flag. Values are only stored and returned through plain getters and setters,
 * and nothing here checks or links the fields.
 */
package com.renvonix.sdk.backup;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

public class BackupDbFile extends BmobObject {

    private String appid;
    private String nickname;
    private String unionid;
    private BmobFile bmobFile;
    private String MD5File;
    private String backupFileUrl;
    /**
     * Exposed as isDelete()/setDelete(), so JavaBeans-style tools see a boolean property named
     * delete, not isDelete.
     */
    private boolean isDelete;
    /**
     * Raw byte count, the kind of value FileMemoryUtil.prettyByteSize turns into text such as
     * 1.5MB.
     */
    private long backupFileSize;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public BmobFile getBmobFile() {
        return bmobFile;
    }

    public void setBmobFile(BmobFile bmobFile) {
        this.bmobFile = bmobFile;
    }

    public String getMD5File() {
        return MD5File;
    }

    public void setMD5File(String MD5File) {
        this.MD5File = MD5File;
    }

    public String getBackupFileUrl() {
        return backupFileUrl;
    }

    public void setBackupFileUrl(String backupFileUrl) {
        this.backupFileUrl = backupFileUrl;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public long getBackupFileSize() {
        return backupFileSize;
    }

    public void setBackupFileSize(long backupFileSize) {
        this.backupFileSize = backupFileSize;
    }
}
