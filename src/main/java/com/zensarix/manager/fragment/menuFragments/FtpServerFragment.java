/*
 * Lets the user configure, start and stop an FTP or FTPS server that runs in FtpService, then
 * shows the running server's status. When no server is running, initFtpInfo lists the device's
 * network interfaces on a worker thread and posts the spinner and saved-preference setup to the
 * main thread. startServer packs the form into an intent, starts the service and binds to it. Once
 * bound, getInformation fills the running panel and starts the external-address lookup, which
 * chains into a port reachability probe. The service reports log lines, elapsed time and exit
 * through FtpServerListener. pageStack (0 for the input form, 1 for the running panel) decides
 * what drawPathLayout puts in the breadcrumb.
 */
package com.zensarix.manager.fragment.menuFragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.NetworkInfo;
import com.zensarix.manager.abstraction.TabInfo;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.PathSelectActivity;
import com.zensarix.manager.adapter.RecyclerView.ServerLogAdapter;
import com.zensarix.manager.adapter.Spinner.FtpAdapter;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.listener.BackKeyListener;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.OverflowListener;
import com.zensarix.manager.service.FtpService;
import com.zensarix.manager.util.AdsUtil;
import com.zensarix.manager.util.TabUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.OverflowCustomBrowser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Implements BackKeyListener so MainActivity can notify it on back; the fragment registers itself
 * in every onResume and clears the registration in onBack.
 */
public class FtpServerFragment extends Fragment implements BackKeyListener {
    private LinearLayout layout_input;
    private LinearLayout layout_running;
    private CheckBox checkBox_active;
    private EditText editText_port;
    private EditText editText_userId;
    private EditText editText_userPwd;
    private EditText editText_passive;
    private TextView textView_port;
    private TextView textView_externalAddress;
    private TextView textView_passivePort;
    private TextView textView_hostAddress;
    private TextView textView_runningTime;
    private TextView textView_portState;
    private TextView textView_activeState;
    private TextView textView_homeDir;
    private TextView textView_serverType;
    private TextView textView_userId;
    private TextView textView_userPwd;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout layout_path;
    private TextView btn_clear;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ImageView btn_location;
    private FloatingActionButton btn_start;
    private ServerLogAdapter adapter;
    private FtpAdapter hostAdapter;
    private FtpAdapter typeAdater;
    private PopupWindow mPopupWindow;
    private TextView textView_location;
    private Spinner spinner_hostAddress;
    private Spinner spinner_serverType;
    /**
     * Breadcrumb depth read by drawPathLayout: 0 marks the FTP entry as the current page, 1 adds a
     * trailing running entry. startServer and getInformation set it to 1, stopServer sets it to 0.
     */
    private int pageStack=0;
    /**
     * Address of the selected host spinner entry, sent to the service as HOST_ADDRESS_KEY. It
     * stays null until the host spinner reports a selection.
     */
    private String hostAddress;
    /**
     * Starts as "/"; initFtpInfo swaps in the saved directory only while it still equals "/", so a
     * path picked through PathSelectActivity is not overwritten by the saved one.
     */
    private String homeDir="/";
    /**
     * Written by the getExternalAddress worker thread, then read on the main thread and by the
     * getPortState thread.
     */
    private String externalAddress;
    /**
     * True when the server-type spinner sits at index 1 (FTPS); sent as NEED_SECURE_KEY.
     */
    private boolean needSecure=false;
    private boolean isRunning=false;
    /**
     * Mirrors the FTP_SAVE_KEY preference; when true, startServer stores the form values and
     * initFtpInfo restores them.
     */
    private boolean saveOption=true;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every use is
     * either null-checked or reached only after connection.
     */
    private FtpService ftpService;
    /**
     * Host entries in the same order the host spinner shows them, so a spinner position i indexes
     * this list directly.
     */
    private ArrayList<NetworkInfo> data;
    private ArrayList<NetworkInfo> typeData;
    /**
     * Created in onCreate on the main thread, so runnables posted from worker threads run on the
     * UI thread.
     */
    private Handler mHandler;

    /**
     * Implemented inside mConntection. onHistory and getRunningTime re-post to mHandler before
     * touching views; onExit updates views directly.
     */
    public interface FtpServerListener{
        void onHistory(ArrayList<String> data);
        void getRunningTime(String runningTime);
        void onExit();
    }
    public static FtpServerFragment newInstance(){
        return new FtpServerFragment();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and both lists exist before any view is built, so initFtpInfo's null checks
        // on the lists normally find them already allocated.
        mHandler = new Handler();
        data = new ArrayList<>();
        typeData = new ArrayList<>();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_ftpserver,container,false);
        // Without this, onCreateOptionsMenu is never called and the overflow popup cannot be
        // opened.
        setHasOptionsMenu(true);
        layout_input = v.findViewById(R.id.layout_input);
        layout_running = v.findViewById(R.id.layout_running);
        checkBox_active = v.findViewById(R.id.checkBox_active);
        editText_port = v.findViewById(R.id.editText_port);
        editText_userId = v.findViewById(R.id.editText_userId);
        editText_userPwd = v.findViewById(R.id.editText_userPwd);
        editText_passive = v.findViewById(R.id.editText_passive);
        textView_port = v.findViewById(R.id.textView_port);
        textView_externalAddress = v.findViewById(R.id.textView_externalAddress);
        textView_passivePort = v.findViewById(R.id.textView_passivePort);
        textView_hostAddress = v.findViewById(R.id.textView_hostAddress);
        textView_runningTime = v.findViewById(R.id.textView_runningTIme);
        textView_portState = v.findViewById(R.id.textView_portState);
        textView_activeState = v.findViewById(R.id.textView_activeState);
        textView_homeDir = v.findViewById(R.id.textView_homeDir);
        textView_serverType = v.findViewById(R.id.textView_serverType);
        textView_userId = v.findViewById(R.id.textView_userId);
        textView_userPwd = v.findViewById(R.id.textView_userPwd);
        layout_path = v.findViewById(R.id.layout_path);
        horizontalScrollView = v.findViewById(R.id.scrollview_path);
        btn_clear = v.findViewById(R.id.btn_clear);
        mRecyclerView = v.findViewById(R.id.recyclerView_log);
        spinner_hostAddress = v.findViewById(R.id.spinner_hostAddress);
        spinner_serverType = v.findViewById(R.id.spinner_serverType);
        btn_location = v.findViewById(R.id.btn_location);
        btn_start = v.findViewById(R.id.btn_start);

        textView_location = v.findViewById(R.id.textView_location);
        // One listener factory serves both spinners; the spinner passed in is compared by identity
        // to tell them apart.
        spinner_serverType.setOnItemSelectedListener(spinnerListener(spinner_serverType));
        spinner_hostAddress.setOnItemSelectedListener(spinnerListener(spinner_hostAddress));
        // Each button gets its own listener instance, and all of them branch on the clicked view's
        // id.
        btn_location.setOnClickListener(btnListener());
        btn_start.setOnClickListener(btnListener());
        btn_clear.setOnClickListener(btnListener());
        // Starts empty; getInformation loads the service's existing log and onHistory replaces it
        // as new lines arrive.
        adapter = new ServerLogAdapter(new ArrayList<String>());
        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setItemPrefetchEnabled(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // In active mode the passive-port field stops taking touch focus; unchecking the box makes
        // it editable again.
        checkBox_active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    editText_passive.setFocusableInTouchMode(false);

                }else{
                    editText_passive.setFocusableInTouchMode(true);
                }
            }
        });
        // On first launch the save option defaults to on, so the unboxing on the next line always
        // receives a stored value.
        if(Util.getBooleanPreferences(getContext(),"FTP_SAVE_KEY")==null){
            Util.setBooleanPreferences(getContext(),"FTP_SAVE_KEY",true);
        }
        saveOption = Util.getBooleanPreferences(getContext(),"FTP_SAVE_KEY");
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setOnBackListener(this);
        // Redrawn on every resume so the breadcrumb matches the current pageStack.
        drawPathLayout();
        // Both checks must pass: the system must list the service and FtpService must report FTP
        // as running. Example: the service process is alive but the server has stopped, so
        // isRunning ends false and the stale binding is dropped.
        if(isRunning("com.zensarix.manager.service.FtpService")){
            isRunning=true;
            if(!FtpService.isRunningFTP()){
                isRunning=false;
                // Unbinding when no binding exists throws IllegalArgumentException, which
                // unbindService catches, so calling it unconditionally here is harmless.
                unbindService();
            }
        }else{
            isRunning=false;
            unbindService();
        }
        btn_start.setVisibility(View.VISIBLE);
        if(isRunning){
            Drawable drawable = getContext().getDrawable(R.drawable.ic_stop_white_24dp);
            btn_start.setImageDrawable(drawable);
            layout_input.setVisibility(View.GONE);
            layout_running.setVisibility(View.VISIBLE);
            // ftpService is usually still null at this point, so this getInformation call may do
            // nothing; onServiceConnected calls it again once the binder arrives.
            bindService();
            getInformation();

        }else{
            Drawable drawable = getContext().getDrawable(R.drawable.ic_play_arrow_white_24dp);
            btn_start.setImageDrawable(drawable);
            layout_input.setVisibility(View.VISIBLE);
            layout_running.setVisibility(View.GONE);
            // Network interfaces are enumerated off the main thread; initFtpInfo posts its own UI
            // work back through mHandler.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    initFtpInfo();
                }
            });
            thread.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1000 is the one btn_location uses to launch PathSelectActivity.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {
                String result = data.getStringExtra("path");
                if(result!=null){
                    homeDir=result;
                    if(homeDir!=null){
                        String drawString = null;
                        // Builds a readable label for the path. Example: a result of rootPath +
                        // "/Music" shows as the internal-storage label followed by "/Music". When
                        // the path is not under rootPath and an SD path exists, the SD prefix is
                        // replaced instead; a path under neither is shown unchanged.
                        if(homeDir.contains(Util.rootPath)){
                            drawString = homeDir.replace(Util.rootPath,getString(R.string.internal_storage));
                        }else if(Util.getSdPath()!=null){
                            drawString = homeDir.replace(Util.getSdPath(),getString(R.string.external_storage));
                        }
                        if(drawString!=null){
                            if(textView_location!=null){
                                textView_location.setText(drawString);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ftp,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the FTP option item opens the popup; every item still passes through to the
        // superclass.
        if(item.getItemId()==R.id.ftp_optionMenu){
            initiatePopupWindow();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a fresh popup on each tap. The browser receives the current save option and running
     * state before getFtpView builds its view.
     */
    private void initiatePopupWindow() {
        OverflowCustomBrowser browser;
        browser = new OverflowCustomBrowser(getActivity());
        browser.setSaveOption(saveOption);
        browser.setServerStarted(isRunning);
        View popupView = browser.getFtpView();
        mPopupWindow = new PopupWindow(popupView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        );
        browser.setListener(new OverflowListener() {
            @Override
            public void onClick(int title) {
                // 16: start/stop server, 17: toggle saving the configuration
                if(title==16){
                    if (isRunning){
                        ConfirmDialog dialog = new ConfirmDialog(getContext(),
                                R.string.ftpCloseServer,
                                R.string.ftpCloseHelper);
                        dialog.setDialogLisitener(new ConfirmDialogListener() {
                            @Override
                            public void onNegativeClick() {}
                            @Override
                            public void onPositiveClick() {
                                stopServer();
                            }

                        });
                        dialog.show();
                    }else{
                        startServer();
                    }

                }else if(title==17){
                    // Turning saving off also blanks every stored FTP value, so the next
                    // initFtpInfo finds nothing to restore. Turning it back on only sets the flag;
                    // values are stored again on the next startServer.
                    if(saveOption){
                        saveOption=false;
                        Util.setBooleanPreferences(getContext(),"FTP_SAVE_KEY",saveOption);
                        Util.setStringPreferences(getContext(),"FTP_PORT_KEY","");
                        Util.setStringPreferences(getContext(),"HOME_DIR_KEY","");
                        Util.setStringPreferences(getContext(),"PASV_PORT_KEY","");
                        Util.setBooleanPreferences(getContext(),"IS_ACTIVE_KEY",false);
                        Util.setBooleanPreferences(getContext(),"NEED_SECURE_KEY",false);
                        Util.setStringPreferences(getContext(),"HOST_TYPE_KEY","");
                        Util.setStringPreferences(getContext(),"USER_ID_KEY","");
                        Util.setStringPreferences(getContext(),"USER_PWD_KEY","");
                    }else{
                        saveOption=true;
                        Util.setBooleanPreferences(getContext(),"FTP_SAVE_KEY",saveOption);
                    }
                }
                // Any popup click, handled or not, closes the popup.
                if(mPopupWindow !=null){
                    mPopupWindow.dismiss();
                }
            }
        });
        if(mPopupWindow !=null){
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog); //애니메이션 설정
            mPopupWindow.setFocusable(true);
            mPopupWindow.setBackgroundDrawable(getContext().getDrawable(R.drawable.round_corner));
            mPopupWindow.setElevation(10);
            // Placed at the top-end corner of the window, over the toolbar area where the options
            // menu sits.
            mPopupWindow.showAtLocation(popupView, Gravity.TOP|Gravity.END, 0, 0);
        }
    }

    /**
     * Starts the server from the form. On API 23+ the app must first be exempt from battery
     * optimisation: if it is not, the system request screen opens and the method returns without
     * starting, so the user has to press start again afterwards.
     */
    private void startServer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String name = getContext().getPackageName();
            PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
            try {
                if(!pm.isIgnoringBatteryOptimizations(name)){
                    Intent intent = new Intent();

                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.setData(Uri.parse("package:" + name));
                    getContext().startActivity(intent);
                    return;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        int ftpPort;
        // A blank or non-numeric port aborts before any UI change. For example, "21" gives 21,
        // while "" throws NumberFormatException and returns. The range is not checked here.
        try {
            ftpPort = Integer.parseInt(editText_port.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        Drawable drawable = getContext().getDrawable(R.drawable.ic_stop_white_24dp);
        btn_start.setImageDrawable(drawable);
        // The FTP port travels as an int, while the passive port is sent as the raw text of its
        // field.
        Intent intent = new Intent(getContext(),FtpService.class);
        intent.putExtra("USER_PWD_KEY",editText_userPwd.getText().toString());
        intent.putExtra("USER_ID_KEY",editText_userId.getText().toString());
        intent.putExtra("HOST_ADDRESS_KEY",hostAddress);
        intent.putExtra("PASV_PORT_KEY",editText_passive.getText().toString());
        intent.putExtra("FTP_PORT_KEY",ftpPort);
        intent.putExtra("HOME_DIR_KEY",homeDir);
        intent.putExtra("IS_ACTIVE_KEY",checkBox_active.isChecked());
        intent.putExtra("NEED_SECURE_KEY",needSecure);
        // Starting the service before binding means it keeps running after the fragment unbinds.
        // The bind only supplies the ftpService reference.
        getContext().startService(intent);
        bindService();
        isRunning=true;
        layout_input.setVisibility(View.GONE);
        layout_running.setVisibility(View.VISIBLE);
        pageStack=1;
        drawPathLayout();
        // Settings are persisted only after a successful launch request. The host is stored by
        // interface name rather than address, so initFtpInfo can match it even if the address
        // changes. If several entries share the address, the last match is stored.
        if(saveOption){
            Util.setStringPreferences(getContext(),"FTP_PORT_KEY",editText_port.getText().toString());
            Util.setStringPreferences(getContext(),"HOME_DIR_KEY",homeDir);
            Util.setStringPreferences(getContext(),"PASV_PORT_KEY",editText_passive.getText().toString());
            Util.setBooleanPreferences(getContext(),"IS_ACTIVE_KEY",checkBox_active.isChecked());
            Util.setStringPreferences(getContext(),"USER_ID_KEY",editText_userId.getText().toString());
            Util.setStringPreferences(getContext(),"USER_PWD_KEY",editText_userPwd.getText().toString());
            Util.setBooleanPreferences(getContext(),"NEED_SECURE_KEY",needSecure);
            for(int i=0;i<data.size();i++){
                if(data.get(i).getHostAddress().equals(hostAddress)){
                    Util.setStringPreferences(getContext(),"HOST_TYPE_KEY",data.get(i).getInterfaceName());
                }
            }
        }
    }

    /**
     * Only asks the service to close by sending ACTION_CLOSE. The input form comes back when the
     * service calls onExit, not here.
     */
    private void stopServer(){
        pageStack=0;
        drawPathLayout();
        Intent sendIntent = new Intent(getContext(),FtpService.class);
        sendIntent.setAction("ACTION_CLOSE");
        // Android 12 and later require an explicit mutability flag on PendingIntents;
        // FLAG_UPDATE_CURRENT replaces the extras of any existing matching intent.
        PendingIntent pendingIntent = PendingIntent.getService(getContext(),0,sendIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped when FtpService's static bind flag is already set. BIND_ADJUST_WITH_ACTIVITY lets
     * the service's priority follow the activity's visibility.
     */
    private void bindService(){
        try{
            if(!FtpService.bind) {
                Intent intent2 = new Intent(getContext(), FtpService.class);
                getContext().bindService(intent2, mConntection, Context.BIND_ADJUST_WITH_ACTIVITY);
            }
        }catch (IllegalArgumentException iae){
            iae.printStackTrace();
        }
    }
    /**
     * Unbinding a connection that is not bound throws IllegalArgumentException, which is caught so
     * callers can unbind unconditionally.
     */
    private void unbindService(){
        try{
            getContext().unbindService(mConntection);
        }catch (IllegalArgumentException iae){
            iae.printStackTrace();
        }

    }
    private ServiceConnection mConntection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast only works because the service runs in the same process and returns its
            // FtpServiceBinder directly.
            FtpService.FtpServiceBinder ftpServiceBinder = (FtpService.FtpServiceBinder) binder;
            ftpService = ftpServiceBinder.getService();
            // Fills the running panel now that ftpService exists, since earlier calls from
            // onResume found it null.
            getInformation();
            ftpService.setListener(new FtpServerListener() {
                public void onHistory(final ArrayList<String> data) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run(){
                            if(adapter!=null){
                                adapter.setFilter(data);
                            }
                        }
                    });
                }

                public void getRunningTime(String time) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(textView_runningTime!=null){
                                // Shows the service's start time on the first line and the elapsed
                                // time passed in on the second.
                                textView_runningTime.setText(ftpService.getStartTime()+"\n(" + time + ")");
                            }
                        }
                    });
                }

                // Does nothing once the fragment has no context. Otherwise it returns to the input
                // form and reloads the interface list, just as onResume does when no server runs.
                public void onExit(){
                    if(getContext()!=null){
                        unbindService();
                        isRunning=false;
                        Drawable drawable = getContext().getDrawable(R.drawable.ic_play_arrow_white_24dp);
                        btn_start.setImageDrawable(drawable);
                        layout_input.setVisibility(View.VISIBLE);
                        layout_running.setVisibility(View.GONE);
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                initFtpInfo();
                            }
                        });
                        thread.start();
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the clear button and getInformation skip their service
            // calls.
            ftpService = null;
        }
    };
    private View.OnClickListener btnListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the path picker in get-path mode; onActivityResult handles the result
                // under request code 1000.
                if(view.getId()==R.id.btn_location){
                    Intent intent = new Intent(getContext(),PathSelectActivity.class);
                    intent.putExtra("action",PathSelectActivity.SEARCH_GET_PATH);
                    startActivityForResult(intent,1000);
                }else if(view.getId()==R.id.btn_start){
                    if(!isRunning){
                        startServer();
                    }else{
                        ConfirmDialog dialog = new ConfirmDialog(getContext(),
                                R.string.ftpCloseServer,
                                R.string.ftpCloseHelper);
                        dialog.setDialogLisitener(new ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                stopServer();
                            }

                            @Override
                            public void onNegativeClick() {}
                        });
                        dialog.show();
                    }
                }else if(view.getId()==R.id.btn_clear){
                    // The log is cleared only while bound, clearing both the service's copy and
                    // the list on screen.
                    if(ftpService!=null){
                        ftpService.clearLog();
                        adapter.clear();
                    }
                }
            }
        };
    }
    /**
     * Compares fully qualified class names of running services. From API 26 getRunningServices
     * reports only the caller's own services, which is enough here because FtpService belongs to
     * this app.
     */
    public boolean isRunning(String serviceName){
        boolean running = false;
        ActivityManager mActivityManager = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = mActivityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (serviceName.equals(info.service.getClassName())) {
                running = true;
                break;
            }
        }

        return running;
    }
    private AdapterView.OnItemSelectedListener spinnerListener(final View view){
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view2, int i, long l) {
                // A negative position is ignored, so neither needSecure nor hostAddress changes.
                if(i<0)return;
                // Positions follow the order initFtpInfo fills typeData: 0 is FTP, 1 is FTPS.
                if (view == spinner_serverType) {
                    if (i == 0) {
                        needSecure = false;
                    } else if (i == 1) {
                        needSecure = true;
                    }
                } else if (view == spinner_hostAddress) {
                    // Relies on data and the host adapter sharing the same order, as initFtpInfo
                    // sets up.
                    hostAddress = data.get(i).getHostAddress();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }
    /**
     * Fills the running panel from the bound service's current state; it does nothing until
     * ftpService is set.
     */
    private void getInformation(){
        if(ftpService!=null){
            pageStack=1;
            drawPathLayout();
            final boolean active = ftpService.isActiveMode();
            boolean secure = ftpService.getSecureState();
            textView_hostAddress.setText(ftpService.getHostAddress());
            textView_port.setText(Integer.toString(ftpService.getPort()));
            adapter.setFilter(ftpService.getLogData());
            // This local copy shadows the field, so the link shows the service's directory, not
            // the one in the form.
            final String homeDir = ftpService.getHomeDir();
            SpannableString content = new SpannableString(homeDir);
            content.setSpan(new UnderlineSpan(),0,content.length(),0);
            textView_homeDir.setText(content);
            textView_homeDir.setTextColor(Color.BLUE);
            textView_homeDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    File homeDirFile = new File(homeDir);
                    BrowserFragment fragment;
                    // Picks the browser root. It is 1 when the path contains rootPath, otherwise
                    // 0, overridden to 2 when Util treats it as an SD path and it contains the SD
                    // root. Example: a path under the SD root gives 2.
                    int dir = homeDirFile.getPath().contains(Util.rootPath)?1:0;
                    if(Util.isSdPath(homeDirFile.getPath())){
                        if(homeDirFile.getPath().contains(Util.getSdPath())){
                            dir=2;
                        }
                    }
                    // Opens the directory in a new tab appended at the end, makes that tab current
                    // and redraws the tab strip.
                    fragment = BrowserFragment.newInstance(dir,homeDirFile.getPath());
                    TabInfo tabInfo = new TabInfo();
                    tabInfo.setTabFragment(fragment);
                    TabUtil.add(tabInfo);
                    TabUtil.setPosition(TabUtil.size()-1);
                    ((MainActivity)getActivity()).replaceFragment(fragment,false);
                    ((MainActivity)getActivity()).drawTab();
                }
            });
            // In active mode the passive port does not apply, so it is shown as disabled and
            // active mode as enabled.
            if (active) {
                textView_passivePort.setTextColor(Color.RED);
                textView_passivePort.setText(R.string.disabled);
                textView_activeState.setTextColor(Color.BLUE);
                textView_activeState.setText(R.string.enabled);
            } else {
                textView_passivePort.setText(ftpService.getPassivePort());
                textView_activeState.setTextColor(Color.RED);
                textView_activeState.setText(R.string.disabled);
            }
            if (secure) {
                textView_serverType.setText("FTPS");
            } else {
                textView_serverType.setText("FTP");
            }
            textView_userId.setText(ftpService.getFtpUserId());
            textView_userPwd.setText(ftpService.getUserPwd());
            // The external-address lookup runs on its own thread and, on success, starts the port
            // check.
            getExternalAddress();
        }
    }
    /**
     * Looks up the device's public address on a daemon thread and posts the result to the UI.
     */
    private void getExternalAddress(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                URL whatismyip = null;
                try {
                    // The checkip.url system property can override the built-in lookup address.
                    whatismyip = new URL(System.getProperty("checkip.url", "http://checkip.amazonaws.com"));
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(
                            whatismyip.openStream()))) {
                        // Only the first line of the response is used; an empty response leaves
                        // externalAddress null.
                        externalAddress = in.readLine();
                    }
                    // A null result still reaches the UI as empty text, but the port probe is
                    // skipped.
                    mHandler.post(new Runnable() {
                        public void run() {
                            textView_externalAddress.setText(externalAddress);
                            if(externalAddress!=null){
                                getPortState();
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Daemon threads do not keep the process alive while a slow request is still pending.
        thread.setDaemon(true);
        thread.start();
    }
    /**
     * Tests from the device whether the server port answers at the public address, then colours
     * the status label.
     */
    private void getPortState(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses a 1000 ms connect timeout. Any exception is printed and leaves the
                    // label unchanged.
                    final Boolean isOpen = isPortOpen(externalAddress, ftpService.getPort(), 1000);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isOpen) {
                                textView_portState.setTextColor(Color.BLUE);
                                textView_portState.setText(R.string.ftpPortOpen);
                            } else {
                                textView_portState.setTextColor(Color.RED);
                                textView_portState.setText(R.string.ftpPortClose);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        thread.setDaemon(true);
        thread.start();
    }
    /**
     * Returns true only when a TCP connection completes within timeout milliseconds. A null ip, a
     * refused connection, a timeout or any other error gives false.
     */
    public static boolean isPortOpen(final String ip, final int port, final int timeout) {
        if (ip == null) {
            return false;
        }
        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            socket.connect(socketAddress, timeout);
            socket.close();
            return true;
        } catch (ConnectException ce) {
            ce.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs on a worker thread and builds one entry for each interface that has at least one
     * address. Because the inner loop overwrites the address, each entry keeps whichever address
     * the enumeration yields last.
     */
    public void initFtpInfo(){
        try {
            final ArrayList<NetworkInfo> hosts = new ArrayList<>();
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (nets.hasMoreElements()) {
                NetworkInterface netint = nets.nextElement();
                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                if (inetAddresses.hasMoreElements()) {
                    NetworkInfo item = new NetworkInfo();
                    item.setInterfaceName(netint.getDisplayName());
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        item.setHostAddress(inetAddress.getHostAddress());
                    }
                    hosts.add(item);
                }
            }
            hosts.add(new NetworkInfo("0.0.0.0",getString(R.string.ftpHostHelper)));

            // typeData is rebuilt on this worker thread before the post, so the main-thread code
            // below sees the complete list.
            if(typeData ==null){
                typeData = new ArrayList<>();
            }else{
                typeData.clear();
            }
            // The insertion order defines the spinner indices spinnerListener and the restore code
            // rely on: FTP at 0, FTPS at 1.
            typeData.add(new NetworkInfo("FTP",getString(R.string.ftpHelper)));
            typeData.add(new NetworkInfo("FTPS","FTP over SSL/TLS"));

            // Adapter, spinner and preference work must run on the main thread, so it is posted
            // rather than done here.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(data ==null){
                        data = new ArrayList<>();
                    }else{
                        data.clear();
                    }
                    // data is refilled in place because the host adapter and spinnerListener both
                    // work from this list.
                    data.addAll(hosts);
                    if(hostAdapter==null){
                        hostAdapter = new FtpAdapter(getContext(),new ArrayList<NetworkInfo>());
                        hostAdapter.setData(data);
                    }else{
                        hostAdapter.setData(data);
                    }
                    if(typeAdater ==null){
                        typeAdater = new FtpAdapter(getContext(),new ArrayList<NetworkInfo>(),true);
                        typeAdater.setData(typeData);
                    }else{
                        typeAdater.setData(typeData);
                    }
                    // With a non-empty adapter the spinner selects position 0 and reports it, so
                    // hostAddress gets a value even if the user never opens the spinner.
                    spinner_hostAddress.setAdapter(hostAdapter);
                    spinner_serverType.setAdapter(typeAdater);
                    btn_start.setVisibility(View.VISIBLE);
                    // Each saved string is applied only when non-empty, so keys cleared by the
                    // save toggle leave the form as it is.
                    String savePort = Util.getStringPreferences(getContext(),"FTP_PORT_KEY");
                    String saveHomeDir = Util.getStringPreferences(getContext(),"HOME_DIR_KEY");
                    String passivePort = Util.getStringPreferences(getContext(),"PASV_PORT_KEY");
                    Boolean isActive = Util.getBooleanPreferences(getContext(),"IS_ACTIVE_KEY");
                    Boolean needSecure = Util.getBooleanPreferences(getContext(),"NEED_SECURE_KEY");
                    String userId = Util.getStringPreferences(getContext(),"USER_ID_KEY");
                    String userPwd = Util.getStringPreferences(getContext(),"USER_PWD_KEY");
                    String serverType = Util.getStringPreferences(getContext(),"HOST_TYPE_KEY");
                    // Boolean.TRUE.equals treats a missing (null) preference as false.
                    if (Boolean.TRUE.equals(needSecure)) {
                        spinner_serverType.setSelection(1);
                    } else {
                        spinner_serverType.setSelection(0);
                    }
                    if(!savePort.isEmpty()){
                        editText_port.setText(savePort);
                    }
                    if(!saveHomeDir.isEmpty()){
                        // The saved directory wins only while the default "/" is still in place.
                        if(homeDir.equals("/")){
                            homeDir=saveHomeDir;
                            String drawString = null;
                            if(homeDir.contains(Util.rootPath)){
                                drawString = homeDir.replace(Util.rootPath,getString(R.string.internal_storage));
                            }else if(Util.getSdPath()!=null){
                                drawString = homeDir.replace(Util.getSdPath(),getString(R.string.external_storage));
                            }
                            if(drawString!=null){
                                if(textView_location!=null){
                                    textView_location.setText(drawString);
                                }
                            }
                        }
                    }
                    if(!passivePort.isEmpty()){
                        editText_passive.setText(passivePort);
                    }
                    if(!userId.isEmpty()){
                        editText_userId.setText(userId);
                    }
                    if(!userPwd.isEmpty()){
                        editText_userPwd.setText(userPwd);
                    }
                    if(Boolean.TRUE.equals(isActive)){
                        checkBox_active.setChecked(true);
                    }else{
                        checkBox_active.setChecked(false);
                    }
                    // Restores the host spinner by interface name. The return ends the posted
                    // runnable at the first match, and since this is the last step nothing else is
                    // skipped.
                    if(!serverType.isEmpty()){
                        for(int i=0;i<data.size();i++){
                            if(data.get(i).getInterfaceName().equals(serverType)){
                                spinner_hostAddress.setSelection(i);
                                return;
                            }
                        }
                    }
                }
            });


        } catch (SocketException e) {
            e.printStackTrace();
        }catch (NetworkOnMainThreadException ene){
            ene.printStackTrace();
        }

    }
    /**
     * Each teardown while attached shows an ad through AdsUtil and drops the binding. The service was started
     * with startService, so it keeps running after unbinding.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getActivity()!=null){
            AdsUtil.onShowAds(getActivity().getApplicationContext());
            unbindService();
        }
    }

    /**
     * Detaches the back listener from MainActivity, which replaces this fragment.
     */
    @Override
    public void onBack() {
        ((MainActivity)getActivity()).setOnBackListener(null);
    }
    /**
     * Rebuilds the breadcrumb from scratch: home icon, arrow, FTP icon and label, then, when
     * pageStack is 1, another arrow and the running label.
     */
    private void drawPathLayout(){
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // setMarginStart takes pixels, so this is 16 px rather than 16 dp.
        layoutParams.setMarginStart(16);
        if(layout_path !=null){
            layout_path.removeAllViews();
        }
        ImageView homeIcon = new ImageView(getContext());
        ImageView arrowIcon = new ImageView(getContext());
        TextView homeTitle = new TextView(getContext());
        homeIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_home));
        arrowIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));
        homeIcon.setLayoutParams(layoutParams);
        arrowIcon.setLayoutParams(layoutParams);
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping home turns the current tab into a home tab in place rather than opening
                // a new one.
                TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_home));
                TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.homeTitle));
                TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(HomeFragment.newInstance());
                ((MainActivity)getActivity()).replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(),true);
                ((MainActivity)getActivity()).drawTab();
            }
        });
        layout_path.addView(homeIcon);
        layout_path.addView(arrowIcon);
        TextView textView = new TextView(getContext());
        ImageView arrowTitle = new ImageView(getContext());
        arrowTitle.setImageDrawable(getContext().getDrawable(R.drawable.ic_ftp));
        String ftp = getString(R.string.ftpServerButton);
        // The highlight colour marks the current page: the FTP label at depth 0, the running label
        // at depth 1.
        if(pageStack==0){
            SpannableStringBuilder builder = new SpannableStringBuilder(ftp);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor));
            builder.setSpan(foregroundColorSpan,0,ftp.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(builder);
        }else{
            textView.setText(ftp);
        }
        arrowTitle.setLayoutParams(layoutParams);
        textView.setLayoutParams(layoutParams);
        // Tapping the FTP label opens the close-server confirmation whatever pageStack holds.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialog dialog = new ConfirmDialog(getContext(),
                        R.string.ftpCloseServer,
                        R.string.ftpCloseHelper);
                dialog.setDialogLisitener(new ConfirmDialogListener() {
                    @Override
                    public void onNegativeClick() {}
                    @Override
                    public void onPositiveClick() {
                        stopServer();
                    }

                });
                dialog.show();
            }
        });
        layout_path.addView(arrowTitle);
        layout_path.addView(textView);
        if(pageStack==1){
            ImageView arrowRunning = new ImageView(getContext());
            TextView textRunning = new TextView(getContext());
            arrowRunning.setLayoutParams(layoutParams);
            textRunning.setLayoutParams(layoutParams);
            arrowRunning.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));
            String running = getString(R.string.ftpRunning);
            SpannableStringBuilder builder = new SpannableStringBuilder(running);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor));
            builder.setSpan(foregroundColorSpan,0,running.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textRunning.setText(builder);
            layout_path.addView(arrowRunning);
            layout_path.addView(textRunning);
        }
        // Posted so the scroll runs after the new children are laid out, keeping the last crumb in
        // view.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }
}
