/*
 * Shows the progress of copying an APK into /system with root commands on a background thread,
 * then offers an optional reboot. The worker picks an action from the installed package named
 * pkgName: 1 for a system package, 2 for any other installed package, 3 when none is found. Each
 * step is reported through postUI, which turns a numeric code into view changes on the main
 * thread. After each copy the worker checks that the target file exists before going on to delete,
 * chmod and chown.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.root.RootUtil;

import java.io.File;

public class RootProgressDialog extends BottomDialog{
    private Thread thread;
    private LinearLayout layout_prepare,layout_completeMsg;
    private TextView titleMsg,progressMsg,showMsg;
    private CheckBox check_reboot;
    private Button btn;
    /**
     * orgPath is the APK to copy. dstPath is filled by the worker from the installed package and
     * stays null for action 3.
     */
    private String orgPath, pkgName, dstPath;
    private Handler mHandler;
    /**
     * Set once by the worker before branching; 1, 2 and 3 as described where it is chosen.
     */
    private int action;

    public RootProgressDialog(Context context, String orgPath, String pkgName){
        super(context);
        this.orgPath=orgPath;
        this.pkgName=pkgName;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rootprogress);
        onBottomDraw();

        titleMsg = findViewById(R.id.progress_title);
        layout_completeMsg = findViewById(R.id.layout_completeMsg);
        progressMsg = findViewById(R.id.prepare_content);
        layout_prepare = findViewById(R.id.layout_preapre);
        showMsg = findViewById(R.id.showMsg);
        btn = findViewById(R.id.rootprogress_cancel);
        check_reboot = findViewById(R.id.check_reboot);

        mHandler = new Handler();

        titleMsg.setText(R.string.installing_title);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the reboot box ticked, the reboot command is issued before dismissing;
                // otherwise the dialog is only dismissed.
                if(check_reboot.isChecked()){
                    RootUtil.runCommand("reboot");
                    dismiss();
                }else
                    dismiss();
            }
        });

        // action: 1 = installed system app, 2 = installed user app, 3 = not installed
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                postUI(0,"Re-Mount Partition...");
                // /system is remounted before any check or copy, since every action writes under
                // it.
                RootUtil.mount(true,"/system");

                AppInfo info = Util.getPackage(getContext(),pkgName,false); //getData는 여기서는 false
                if( info!=null) {
                    dstPath = info.getInstallPath();
                    // The package type is compared with the localized systempkg string, so that
                    // exact text selects action 1.
                    if (info.getPackageType().equals(getContext().getString(R.string.systempkg)))
                        action = 1;
                    else
                        action = 2;
                }else
                    action = 3;

                if( action == 1) {
                    {
                        // A system package whose recorded path no longer exists is reported with
                        // code 2, and nothing is copied.
                        if( !new File(dstPath).exists()) { //예외 케이스처리.
                            postUI(2,"");
                            return;
                        }
                        // For dstPath "/system/app/Foo/Foo.apk", dir is "/system/app/Foo" and name
                        // is "Foo".
                        String dir = dstPath.substring(0, dstPath.lastIndexOf("/"));
                        String name = dir.substring(dir.lastIndexOf("/") + 1);

                        // The directory name is the key for the ini helpers, which supply the APK
                        // file name written inside that directory.
                        Util.initInstallIni(getContext(), name);
                        String appName = Util.getAppNameFromIni(getContext(), name);

                        //복사 시작
                        postUI(0,getContext().getString(R.string.copying));
                        RootUtil.cp(orgPath, dir + File.separator + appName);

                        //기존 복사본 삭제
                        postUI(0,getContext().getString(R.string.deleteorgapk));
                        if (!new File(dir + File.separator + appName).exists()) { //복사를 실패한 경우. 체크 해줌.
                            postUI(3,"");
                            return;
                        }
                        // The old APK is removed only after the copy is confirmed, so a failed
                        // copy leaves the original in place.
                        RootUtil.rm(dstPath);
                        postUI(0,getContext().getString(R.string.accuiringpermission));


                        // Mode 644 gives the owner read and write and everyone else read, set on
                        // the new copy together with root ownership.
                        RootUtil.chmod(dir + File.separator + appName, "644");
                        RootUtil.chown("root", "root", dir + File.separator + appName);
                        postUI(1,"");

                    }
                }else if( action == 2 ){ //for user application
                    //복사할 곳.

                    String appInstallPath = "/system/app/"+pkgName;
                    // If /system/app/<pkgName>/<pkgName>.apk already exists, code 2 is posted and
                    // nothing is copied again.
                    if( !new File(appInstallPath+File.separator+pkgName+".apk").exists()) {
                        postUI(0, getContext().getString(R.string.copying));
                        RootUtil.mkdirs(appInstallPath);

                        RootUtil.cp(orgPath, appInstallPath + File.separator + pkgName + ".apk");

                        postUI(0,getContext().getString(R.string.deleteorgapk));
                        if( !new File(appInstallPath + File.separator + pkgName + ".apk").exists()) {//복사를 실패한 경우.
                            postUI(3,"");
                            return;
                        }
                        // dstPath here is the user app's installed APK, removed only after the new
                        // copy was found.
                        RootUtil.rm(dstPath);
                        postUI(0,getContext().getString(R.string.accuiringpermission));
                        RootUtil.chmod(appInstallPath + File.separator + pkgName + ".apk", "644");
                        RootUtil.chown("root", "root", appInstallPath + File.separator + pkgName + ".apk");
                        postUI(1,"");
                    }else //복사된 apk가 다시 존재할때.
                        postUI(2,"");
                }else if( action == 3){
                    // Same steps as for a user app, but with no installed APK to remove.
                    String appInstallPath = "/system/app/"+pkgName;
                    if( !new File(appInstallPath+File.separator+pkgName+".apk").exists()) {
                        postUI(0, getContext().getString(R.string.copying));
                        RootUtil.mkdirs(appInstallPath);

                        RootUtil.cp(orgPath, appInstallPath + File.separator + pkgName + ".apk");

                        if( !new File(appInstallPath + File.separator + pkgName + ".apk").exists()) {//복사를 실패한 경우.
                            postUI(3,"");
                            return;
                        }
                        postUI(0,getContext().getString(R.string.accuiringpermission));
                        RootUtil.chmod(appInstallPath + "/" + pkgName + ".apk", "644");
                        RootUtil.chown("root", "root", appInstallPath + "/" + pkgName + ".apk");
                        postUI(1,"");
                    }else //복사된 apk가 다시 존재할때.
                        postUI(2,"");
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
    @Override
    public void onBottomDraw(){ super.onBottomDraw();}
    /**
     * Back does nothing here; the button's handler dismisses the dialog.
     */
    @Override
    public void onBackPressed() {}

    /**
     * Code 0 replaces the step text with content. Code 1 switches to the completion layout. Code 2
     * does the same with install_reboot_error. Code 3 uses install_error and also hides the reboot
     * checkbox, so a failed install offers no reboot. content is used only for code 0.
     */
    private void postUI( final int what, final String content){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            if( what == 0) //change content message.
                progressMsg.setText(content);
            else if( what == 1 ){ //complete
                layout_prepare.setVisibility(View.GONE);
                layout_completeMsg.setVisibility(View.VISIBLE);
                btn.setVisibility(View.VISIBLE);
                btn.setText(R.string.confirm);
            }else if(what == 2){
                layout_prepare.setVisibility(View.GONE);
                layout_completeMsg.setVisibility(View.VISIBLE);
                showMsg.setText(R.string.install_reboot_error);
                btn.setVisibility(View.VISIBLE);
                btn.setText(R.string.confirm);

            }else if( what == 3){
                layout_prepare.setVisibility(View.GONE);
                layout_completeMsg.setVisibility(View.VISIBLE);
                showMsg.setText(R.string.install_error);
                check_reboot.setVisibility(View.GONE);
                btn.setVisibility(View.VISIBLE);
                btn.setText(R.string.confirm);
            }
            }
        });
    }
}
