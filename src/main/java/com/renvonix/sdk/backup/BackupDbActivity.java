/*
 * Shows the signed-in user's cloud backup records for the app's local database, and lets the user
 * create a backup, restore a record or delete one. The login result is stored as JSON in
 * SharedPreferences under WXConstant.LoginUserInfo. onResume rebuilds wxUserInfo from that JSON,
 * and wxUserInfo being non-null is what allows backup and refresh to run. onRefresh asks Bmob for
 * this user's records that are not deleted and refills mList, which the adapter reads directly.
 * Each of backup, restore and delete goes through a confirm dialog and then calls onRefresh or
 * notifyDataSetChanged so the list shows the result.
 */
package com.renvonix.sdk.backup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.renvonix.sdk.R;
import com.renvonix.sdk.advip.wxpay.UserInfoActivity;
import com.renvonix.sdk.advip.wxpay.WXConstant;
import com.renvonix.sdk.advip.wxpay.WXUserInfo;
import com.google.gson.Gson;
import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;
import com.kongzue.dialog.util.TextInfo;
import com.kongzue.dialog.v3.MessageDialog;
import com.kongzue.dialog.v3.TipDialog;
import com.kongzue.dialog.v3.WaitDialog;
import com.kongzue.wechatsdkhelper.WeChatLoginUtil;
import com.kongzue.wechatsdkhelper.interfaces.OnWXLoginListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/*备份恢复主页面*/
public class BackupDbActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Row that starts a new backup. Its click is handled in onClick, which asks for login first if
     * nobody is signed in.
     */
    private LinearLayout no_ad_reward;
    private SwipeRefreshLayout refresh_db;
    private RecyclerView recyclerview_db;
    private BackupDbAdapter mAdapter;


    /**
     * The adapter holds this same list object. It is emptied and refilled in place and never
     * reassigned, and each change is followed by mAdapter.notifyDataSetChanged().
     */
    private List<BackupDbFile> mList = new ArrayList<>();


    private ImageView mine_user_head;
    /**
     * Null means nobody is signed in. It is set in onResume from the stored JSON and in the login
     * success callback. onClick, the avatar click and onRefresh check it before any cloud work.
     */
    private WXUserInfo wxUserInfo;//当前用户

    /**
     * Private preferences file named after the package. It holds the login JSON that survives
     * restarts.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView, which is the order Android
        // requires for requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // On API 21 and above, content is laid out behind transparent status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_backup_db);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The toolbar's home button is shown as an up arrow. onOptionsItemSelected finishes the
        // activity when it is pressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        no_ad_reward = findViewById(R.id.no_ad_reward);
        no_ad_reward.setOnClickListener(this);

        refresh_db = findViewById(R.id.refresh_db);
        refresh_db.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        refresh_db.setOnRefreshListener(this);

        recyclerview_db = findViewById(R.id.recyclerview_db);
        recyclerview_db.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new BackupDbAdapter(this, mList);
        mAdapter.setOnItemClick(new BackupDbAdapter.OnItemClick() {
            @Override
            public void onCommonClick(View view, int pos) {
                // DialogSettings style and theme are static and shared by all dialogs, so each
                // dialog here sets them again just before showing. Otherwise it would inherit the
                // style of the last dialog shown, such as MIUI from the backup prompt.
                DialogSettings.init();
                DialogSettings.style = DialogSettings.STYLE.STYLE_IOS;
                DialogSettings.theme = DialogSettings.THEME.LIGHT; //设置主题
                DialogSettings.tipTheme = DialogSettings.THEME.DARK;


                MessageDialog.show(BackupDbActivity.this, "温馨提示", "是否确认恢复该备份记录？！", "确认")
                        .setCancelable(false)
                        .setOkButton("确认", new OnDialogButtonClickListener() {
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                // Restores the tapped record into the database named
                                // BackupBmobDbUtil.DBNAME. When it finishes, the list is redrawn
                                // so the adapter hashes the local file again and moves the match
                                // tag to the restored record.
                                BackupBmobDbUtil.restoreDB(BackupDbActivity.this, mList.get(pos), BackupBmobDbUtil.DBNAME, wxUserInfo, new BackupDbListener() {
                                    @Override
                                    public void done() {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                                return false;
                            }
                        })
                        .setCancelButton("取消")
                        .setOnCancelButtonClickListener(new OnDialogButtonClickListener() {
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                return false;
                            }
                        });

            }
        });
        // A long press asks to delete the record instead of restoring it.
        mAdapter.setOnItemLongClick(new BackupDbAdapter.OnItemLongClick() {
            @Override
            public boolean onCommonLongClick(View view, int pos) {
                DialogSettings.init();
                DialogSettings.style = DialogSettings.STYLE.STYLE_MATERIAL;
                DialogSettings.theme = DialogSettings.THEME.LIGHT; //设置主题
                DialogSettings.tipTheme = DialogSettings.THEME.DARK;


                MessageDialog.show(BackupDbActivity.this, "温馨提示", "是否确认删除该备份记录？！", "确认")
                        .setCancelable(false)
                        .setMessageTextInfo(new TextInfo().setFontColor(getResources().getColor(R.color.color_red)))
                        .setOkButton("确认", new OnDialogButtonClickListener() {
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                WaitDialog.show(BackupDbActivity.this, "删除中...");
                                //更新数据库
                                mList.get(pos).setDelete(true);
                                mList.get(pos).update(new UpdateListener() {
                                    @Override
                                    public void done(BmobException e) {
                                        if (e == null) {
                                            //删除成功
                                            TipDialog.show(BackupDbActivity.this, "删除成功", TipDialog.TYPE.SUCCESS);
                                        } else {
                                            TipDialog.show(BackupDbActivity.this, "删除失败，请重试", TipDialog.TYPE.ERROR);
                                        }
                                        // The list is refreshed after both success and failure, so
                                        // it always shows what the server now holds.
                                        onRefresh();
                                    }
                                });
                                return false;
                            }
                        })
                        .setCancelButton("取消")
                        .setOnCancelButtonClickListener(new OnDialogButtonClickListener() {
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                return false;
                            }
                        });


                return false;
            }
        });
        recyclerview_db.setAdapter(mAdapter);


        // The editor is created once here and reused by the login success callback to store the
        // user JSON.
        sharedPreferences = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
        editor = sharedPreferences.edit();


        mine_user_head = findViewById(R.id.mine_user_head);
        mine_user_head.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // When signed in, the avatar opens the profile screen. Otherwise it starts the
                // login flow.
                if (wxUserInfo != null) {
                    startActivity(new Intent(BackupDbActivity.this, UserInfoActivity.class));
                } else {
                    startLogin();
                }
            }
        });


        findViewById(R.id.mine_user_hlep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogSettings.init();
                DialogSettings.style = DialogSettings.STYLE.STYLE_IOS;
                DialogSettings.theme = DialogSettings.THEME.LIGHT; //设置主题
                DialogSettings.tipTheme = DialogSettings.THEME.DARK;


                MessageDialog.show(BackupDbActivity.this, "温馨提示", "\n1、查看历史备份必须先进行登录，点击右上角按钮登录。\n" +
                        "2、如果您已经是登陆成功状态且无法查看历史备份数据，可能是您重来没有过备份或者删除全部数据。\n" +
                        "3、如果上述两种办法都没有解答，请联系我们。QQ：100000000/13800000000；邮箱：support@mail.example", "知道了")
                        .setCancelable(false)
                        .setMessageTextInfo(new TextInfo().setGravity(Gravity.LEFT))
                        .setOkButton("知道了", new OnDialogButtonClickListener() {
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                return false;
                            }
                        });

            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, not only in onCreate, so a change to the stored login made on
        // another screen, such as UserInfoActivity, takes effect on return.
        String LoginUserInfo = sharedPreferences.getString(WXConstant.LoginUserInfo, "");
        if (!TextUtils.isEmpty(LoginUserInfo)) {
            this.wxUserInfo = new Gson().fromJson(LoginUserInfo, WXUserInfo.class);
            mine_user_head.setImageResource(R.drawable.icon_idcard);
            //刷新备份列表

            refresh_db.setRefreshing(true);
            // The spinner is started by hand because this refresh is not triggered by a swipe.
            // onRefresh stops it when the query returns.
            onRefresh();
        } else {
            Toast.makeText(BackupDbActivity.this, "点击右上角登录，查看历史备份", Toast.LENGTH_LONG).show();
            wxUserInfo = null;
            mine_user_head.setImageResource(R.drawable.icon_no_idcard);

            // When signed out, the list is emptied so records fetched for an earlier user stay
            // hidden.
            mList.clear();
            mAdapter.notifyDataSetChanged();
        }

    }

    //菜单项的点击事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //左上角
        if (item.getItemId() == android.R.id.home) {
            // Closes the screen on the up arrow. The item is still passed to the superclass
            // afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Only no_ad_reward registers this activity as its click listener. Its click starts login
        // or asks to confirm a backup.
        if (view.getId() == R.id.no_ad_reward) {
            if (wxUserInfo == null) {
                startLogin();
            } else {
                DialogSettings.init();
                DialogSettings.style = DialogSettings.STYLE.STYLE_MIUI;
                DialogSettings.theme = DialogSettings.THEME.LIGHT; //设置主题
                DialogSettings.tipTheme = DialogSettings.THEME.DARK;


                MessageDialog.show(BackupDbActivity.this, "温馨提示", "是否确认备份本地数据记录？！", "确认")
                        .setCancelable(false)
                        .setOkButton("确认", new OnDialogButtonClickListener() {
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                // Uploads the database named BackupBmobDbUtil.DBNAME for this
                                // user. On completion onRefresh queries the list again so the new
                                // record appears.
                                BackupBmobDbUtil.backupDB(BackupDbActivity.this, BackupBmobDbUtil.DBNAME, wxUserInfo, new BackupDbListener() {
                                    @Override
                                    public void done() {
                                        onRefresh();
                                    }
                                });
                                return false;
                            }
                        })
                        .setCancelButton("取消")
                        .setOnCancelButtonClickListener(new OnDialogButtonClickListener() {
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                return false;
                            }
                        });

            }
        }

    }


    /**
     * 微信登陆
     */
    public void startLogin() {
        DialogSettings.init();
        DialogSettings.style = DialogSettings.STYLE.STYLE_MIUI;
        DialogSettings.theme = DialogSettings.THEME.LIGHT; //设置主题
        DialogSettings.tipTheme = DialogSettings.THEME.DARK;
        // The dialog is created with an empty message, and the title and explanation text are then
        // set through the setters.
        MessageDialog.show(BackupDbActivity.this, "温馨提示", "", "同意").setTitle("温馨提示").setMessage("根据相关规定，使用“数据云备份“功能，需要先进行身份登录校验，才能正常使用！\n暂定：微信登录校验身份！")
                .setCancelable(false)
                .setOkButton("确定", new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        // The wait dialog stays up while the WeChat login is in progress.
                        WaitDialog.show(BackupDbActivity.this, "微信登陆中，请稍后...");
                        WeChatLoginUtil.doLogin(BackupDbActivity.this, new OnWXLoginListener() {
                            @Override
                            public void onSuccess(Map<String, String> Context, final String UserInfo) {
                                // The wait dialog opened before doLogin is closed on every
                                // outcome: success, cancel and error.
                                WaitDialog.reset();
                                // The raw JSON is stored, not the parsed object, so onResume can
                                // rebuild wxUserInfo from it the next time the screen is shown.
                                editor.putString(WXConstant.LoginUserInfo, UserInfo);
                                editor.commit();

                                Gson gson = new Gson();
                                wxUserInfo = gson.fromJson(UserInfo, WXUserInfo.class);
                                mine_user_head.setImageResource(R.drawable.icon_idcard);
                                Toast.makeText(BackupDbActivity.this, "身份登陆校验成功", Toast.LENGTH_SHORT).show();

                                //添加历史登陆记录
                                BmobQuery<WXUserInfo> eq = new BmobQuery<>();
                                // The server keeps one WXUserInfo row per unionid. If a row
                                // exists, the fresh profile fields are copied onto it and saved by
                                // objectId. If none exists, the new object is saved. Failures are
                                // only logged, and the local login stays valid either way.
                                eq.addWhereEqualTo("unionid", wxUserInfo.getUnionid());

                                eq.findObjects(new FindListener<WXUserInfo>() {
                                    @Override
                                    public void done(List<WXUserInfo> object, BmobException e) {
                                        if (e == null && object != null && object.size() > 0) {
                                            //更新用户信息
                                            final WXUserInfo userInfo = object.get(0); //已存在的用户信息
                                            Log.e("xxxxxxxx", "用户数量" + object.size());
                                            userInfo.setOpenid(wxUserInfo.getOpenid());
                                            userInfo.setNickname(wxUserInfo.getNickname());
                                            userInfo.setSex(wxUserInfo.getSex());
                                            userInfo.setProvince(wxUserInfo.getProvince());
                                            userInfo.setCity(wxUserInfo.getCity());
                                            userInfo.setCountry(wxUserInfo.getCountry());
                                            userInfo.setHeadimgurl(wxUserInfo.getHeadimgurl());
                                            userInfo.setUnionid(wxUserInfo.getUnionid());
                                            userInfo.update(userInfo.getObjectId(), new UpdateListener() {

                                                @Override
                                                public void done(BmobException e) {
                                                    if (e == null) {
                                                        Log.e("xxxx", "xxxx用户信息更新成功:" + userInfo.getUpdatedAt());
                                                    } else {
                                                        Log.e("xxxx", "xxxx用户信息失败" + e.getMessage());

                                                    }
                                                }
                                            });
                                        } else {
                                            //添加用户信息
                                            wxUserInfo.save(new SaveListener<String>() {
                                                @Override
                                                public void done(String objectId, BmobException e) {
                                                    if (e == null) {
                                                        Log.e("xxxx", "xxx添加数据成功，返回objectId为：" + objectId);
                                                    } else {
                                                        Log.e("xxxx", "xxx创建数据失败：" + e.getMessage());
                                                    }
                                                }
                                            });

                                        }
                                    }
                                });


                            }

                            @Override
                            public void onCancel() {
                                WaitDialog.reset();
                                Toast.makeText(BackupDbActivity.this, "身份登录校验被取消", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onError(int errCode) {
                                WaitDialog.reset();
                                // Only -7, -8 and -9999 show a message. Any other code just closes
                                // the wait dialog with nothing shown to the user.
                                if (errCode == -7) {
                                    Toast.makeText(BackupDbActivity.this, "身份登录错误", Toast.LENGTH_LONG).show();
                                } else if (errCode == -8) {
                                    Toast.makeText(BackupDbActivity.this, "无法获取用户信息", Toast.LENGTH_LONG).show();
                                } else if (errCode == -9999) {
                                    Toast.makeText(BackupDbActivity.this, "未安装微信,请先安装微信", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public boolean returnCode(String code) {
                                return false;
                            }
                        });

                        return false;
                    }
                })
                .setCancelButton("取消")
                .setOnCancelButtonClickListener(new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        return false;
                    }
                });

    }


    @Override
    public void onRefresh() {
        //未登录时无备份记录可查
        if (wxUserInfo == null) {
            // Reached from a swipe while signed out. The spinner started by the gesture is stopped
            // and no query is sent.
            refresh_db.setRefreshing(false);
            return;
        }
        //查询备份记录清单
        final BmobQuery<BackupDbFile> eq1 = new BmobQuery<BackupDbFile>();
        // Three filters are applied: this app's id, records not flagged deleted, and the signed-in
        // user's unionid.
        eq1.addWhereEqualTo("appid", WXConstant.APP_ID);
        eq1.addWhereEqualTo("isDelete", false);
        eq1.addWhereEqualTo("unionid", wxUserInfo.getUnionid());
        eq1.findObjects(new FindListener<BackupDbFile>() {
                            @Override
                            public void done(List<BackupDbFile> list, BmobException e) {
                                // The spinner is stopped whether the query succeeds or fails.
                                refresh_db.setRefreshing(false);
                                if (e == null) {
                                    // The list is cleared only on success. On failure the records
                                    // shown so far stay in place.
                                    mList.clear();
                                    List<BackupDbFile> temp = new ArrayList<>();
                                    for (BackupDbFile backupDbFile : list) {
                                        temp.add(backupDbFile);
                                    }
                                    // The server's order is reversed before display. For example,
                                    // results A, B, C are shown as C, B, A.
                                    Collections.reverse(temp); //晒成倒序
                                    mList.addAll(temp);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    TipDialog.show(BackupDbActivity.this, "数据获取失败，请重试", TipDialog.TYPE.WARNING);
                                }
                            }
                        }
        );
    }




}
