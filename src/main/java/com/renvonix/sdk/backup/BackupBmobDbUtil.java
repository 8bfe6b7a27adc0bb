/*
 * Backs up the app's database file to Bmob and restores it, per WeChat user. backupDB and
 * backupDBAuto follow one flow: skip a missing file or one whose MD5 equals NullFileMD5, and skip
 * when a non-deleted BackupDbFile row for this app and unionid already has the same MD5. Otherwise
 * they upload the file and save a row describing it. backupDB reports through dialogs and calls
 * the listener only on success, while backupDBAuto shows nothing and calls it on every outcome.
 * restoreDB relies on that: it first offers the current local file to backupDBAuto, then downloads
 * the chosen backup to cache.db and copies it over the database file.
 */
package com.renvonix.sdk.backup;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.renvonix.sdk.advip.wxpay.WXConstant;
import com.renvonix.sdk.advip.wxpay.WXUserInfo;
import com.kongzue.dialog.v3.TipDialog;
import com.kongzue.dialog.v3.WaitDialog;
import com.snatik.storage.Storage;

import java.io.File;
import java.util.List;

public class BackupBmobDbUtil{

    //对应的数据库文件
    public static String DBNAME = "Favor";

    /**
     * Digest compared against the local file's MD5; a match means there is nothing to back up.
     */
    private static String NullFileMD5 = "3032e51250886cde7558b8937691b5ee";

    /**
     * Interactive backup: the wait dialog goes up first and each outcome replaces it with a tip;
     * the early returns and the failure paths never call the listener.
     */
    public static void backupDB(AppCompatActivity activity, String dbfile, WXUserInfo wxUserInfo, BackupDbListener listener){
        Storage storage = new Storage(activity);
        //备份db文件
        WaitDialog.show(activity,"请稍候...");
        // getDatabasePath resolves dbfile inside the app's database directory, the same place
        // restoreDB writes to.
        String filePath = activity.getDatabasePath(dbfile).getPath();
        if (!storage.isFileExist(filePath)){
            TipDialog.show(activity,"数据文件不存在", TipDialog.TYPE.ERROR);
            return;
        }
        // The file is hashed here, again for the query and again when the row is saved, and is
        // read from disk each time.
        if (NullFileMD5.equals(MD5Utils.getMD5FromFile(filePath))){
            TipDialog.show(activity,"空数据不需要备份", TipDialog.TYPE.WARNING);
            return;
        }
        BmobQuery<BackupDbFile> backupDb = new BmobQuery<>();
        backupDb.addWhereEqualTo("appid",WXConstant.APP_ID);
        backupDb.addWhereEqualTo("unionid",wxUserInfo.getUnionid());
        backupDb.addWhereEqualTo("isDelete",false);
        // Deduplication by content: a live row with the same MD5 for this app and user means this
        // exact file was already uploaded.
        backupDb.addWhereEqualTo("MD5File",MD5Utils.getMD5FromFile(filePath));
        backupDb.findObjects(new FindListener<BackupDbFile>() {
            @Override
            public void done(List<BackupDbFile> list, BmobException e) {
                // The error argument is not checked, so any result other than a non-empty list,
                // query failure included, goes on to upload.
                if (list!=null && list.size()>0){
                    TipDialog.show(activity,"数据未改变，无需重复备份", TipDialog.TYPE.WARNING);
                }else{
                    WaitDialog.show(activity,"备份中...");
                    BmobFile bmobFile = new BmobFile(new File(filePath));
                    // The file is uploaded before the row is saved, so that getFileUrl returns the
                    // address stored in the row.
                    bmobFile.uploadblock(new UploadFileListener() {
                        @Override
                        public void done(BmobException e) {
                            if (e==null){
                                Log.e("xxxxxxx","db上传文件成功:"+bmobFile.getFileUrl());
                                BackupDbFile backupDbFile = new BackupDbFile();
                                backupDbFile.setDelete(false);
                                backupDbFile.setBmobFile(bmobFile);
                                backupDbFile.setAppid(WXConstant.APP_ID);
                                backupDbFile.setNickname(wxUserInfo.getNickname());
                                backupDbFile.setUnionid(wxUserInfo.getUnionid());
                                // Size in bytes from File.length, read after the upload has
                                // finished.
                                backupDbFile.setBackupFileSize(new File(filePath).length());
                                backupDbFile.setMD5File(MD5Utils.getMD5FromFile(filePath));
                                backupDbFile.setBackupFileUrl(bmobFile.getFileUrl());
                                backupDbFile.save(new SaveListener<Object>() {
                                    @Override
                                    public void done(Object o, BmobException e) {
                                        if (e==null){
                                            Log.e("xxxxxxx","db上传Bmob成功:"+bmobFile.getFileUrl());
                                            TipDialog.show(activity,"备份成功", TipDialog.TYPE.SUCCESS);
                                            // The only path in backupDB that calls the listener.
                                            listener.done();
                                        }else{
                                            TipDialog.show(activity,"备份失败，请重试!", TipDialog.TYPE.ERROR);
                                        }
                                    }
                                });
                            }else{
                                TipDialog.show(activity,"备份失败，请重试!", TipDialog.TYPE.ERROR);
                                Log.e("xxxxxxx","db上传文件失败："+e.getMessage());
                            }
                        }

                        @Override
                        public void onProgress(Integer integer) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Silent variant of backupDB, with the same checks and upload but no dialogs; listener.done is
     * called on every path, success or failure, so callers cannot tell whether a backup was made.
     */
    public static void backupDBAuto(AppCompatActivity activity, String dbfile, WXUserInfo wxUserInfo, BackupDbListener listener){
        Storage storage = new Storage(activity);
        //备份db文件
        String filePath = activity.getDatabasePath(dbfile).getPath();
        if (!storage.isFileExist(filePath)){
            listener.done();
            return;
        }
        if (NullFileMD5.equals(MD5Utils.getMD5FromFile(filePath))){
            listener.done();
            return;
        }
        BmobQuery<BackupDbFile> backupDb = new BmobQuery<>();
        backupDb.addWhereEqualTo("appid",WXConstant.APP_ID);
        backupDb.addWhereEqualTo("unionid",wxUserInfo.getUnionid());
        backupDb.addWhereEqualTo("isDelete",false);
        backupDb.addWhereEqualTo("MD5File",MD5Utils.getMD5FromFile(filePath));
        backupDb.findObjects(new FindListener<BackupDbFile>() {
            @Override
            public void done(List<BackupDbFile> list, BmobException e) {
                if (list!=null && list.size()>0){
                    listener.done();
                }else{
                    BmobFile bmobFile = new BmobFile(new File(filePath));
                    bmobFile.uploadblock(new UploadFileListener() {
                        @Override
                        public void done(BmobException e) {
                            if (e==null){
                                Log.e("xxxxxxx","db上传文件成功:"+bmobFile.getFileUrl());
                                BackupDbFile backupDbFile = new BackupDbFile();
                                backupDbFile.setDelete(false);
                                backupDbFile.setBmobFile(bmobFile);
                                backupDbFile.setAppid(WXConstant.APP_ID);
                                backupDbFile.setNickname(wxUserInfo.getNickname());
                                backupDbFile.setUnionid(wxUserInfo.getUnionid());
                                backupDbFile.setBackupFileSize(new File(filePath).length());
                                backupDbFile.setMD5File(MD5Utils.getMD5FromFile(filePath));
                                backupDbFile.setBackupFileUrl(bmobFile.getFileUrl());
                                backupDbFile.save(new SaveListener<Object>() {
                                    @Override
                                    public void done(Object o, BmobException e) {
                                        if (e==null){
                                            Log.e("xxxxxxx","db上传Bmob成功:"+bmobFile.getFileUrl());
                                            listener.done();
                                        }else{
                                            listener.done();
                                        }
                                    }
                                });
                            }else{
                                // An upload failure still calls done, which lets restoreDB go on
                                // to the download.
                                listener.done();
                                Log.e("xxxxxxx","db上传文件失败："+e.getMessage());
                            }
                        }

                        @Override
                        public void onProgress(Integer integer) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Restore: an existing local file with the same MD5 as the backup ends the call early.
     * Otherwise the current file goes through backupDBAuto, the backup is downloaded to cache.db,
     * and the database file is deleted, recreated empty and overwritten with the download. The
     * listener is called only when the copy succeeds.
     */
    public static void restoreDB(AppCompatActivity activity, BackupDbFile backupDbFile, String restoreFile, WXUserInfo wxUserInfo, BackupDbListener listener) {
        Storage storage = new Storage(activity);
        String filePath = activity.getDatabasePath(restoreFile).getPath();
        // A missing local file skips the comparison and goes straight to the restore.
        if (storage.isFileExist(filePath)){
            if (backupDbFile.getMD5File().equals(MD5Utils.getMD5FromFile(filePath))){
                TipDialog.show(activity,"本地数据一样，无需恢复", TipDialog.TYPE.SUCCESS);
                return;
            }
        }
        WaitDialog.show(activity,"请稍候...");
        // The download starts only inside backupDBAuto's done, so the current local data has been
        // offered for upload before it is replaced.
        backupDBAuto(activity, restoreFile, wxUserInfo, new BackupDbListener() {
            @Override
            public void done() {
                BmobFile bmobFile = backupDbFile.getBmobFile();
                // The download target sits beside the database file under the fixed name cache.db.
                File dbs = new File(activity.getDatabasePath(restoreFile).getParent(), "cache.db");
                if (!storage.isFileExist(dbs.getPath())){
                    storage.createFile(dbs.getPath(),"");
                }
                // On success, s is used as the path of the downloaded file and becomes the copy
                // source.
                bmobFile.download(dbs, new DownloadFileListener() {
                    @Override
                    public void done(String s, BmobException e) {
                        if (e==null){
                            // The old file is deleted first; the existence check after it turns a
                            // failed delete into the restore-failed tip instead of a copy onto the
                            // old file.
                            if (storage.isFileExist(activity.getDatabasePath(restoreFile).getPath())){
                                storage.deleteFile(activity.getDatabasePath(restoreFile).getPath());
                            }
                            if (!storage.isFileExist(activity.getDatabasePath(restoreFile).getPath())){
                                storage.createFile(activity.getDatabasePath(restoreFile).getPath(),"");
                                // copy reports success as a boolean, and only true reaches the
                                // listener.
                                if(storage.copy(s,activity.getDatabasePath(restoreFile).getPath())){
                                    TipDialog.show(activity,"恢复备份成功", TipDialog.TYPE.SUCCESS);
                                    listener.done();
                                }else{
                                    TipDialog.show(activity,"恢复失败", TipDialog.TYPE.ERROR);
                                }
                            }else{
                                TipDialog.show(activity,"恢复失败", TipDialog.TYPE.ERROR);
                            }
                        }else{
                            TipDialog.show(activity,"恢复失败", TipDialog.TYPE.ERROR);
                        }
                    }

                    @Override
                    public void onProgress(Integer integer, long l) {

                    }
                });
            }
        });
    }
}
