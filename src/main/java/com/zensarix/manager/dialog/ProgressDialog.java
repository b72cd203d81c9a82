/*
 * Runs one long file, backup, restore, extract, package or Drive job in an app service, and shows
 * its progress in a bottom sheet. onCreate reads the action code and its inputs from the launching
 * intent, then startServiceBind starts and binds the service class that matches the action. If a
 * service of that class is already running, it shows the already-running message instead. When the
 * binding connects, the callback registers this activity as the service's listener, takes the
 * service's Handler and starts the job. The listener methods refreshProgress, refreshProgressFile
 * and onExit post their UI work to that Handler, and the buttons send messages to it. Completion
 * or close stops and unbinds the service, then finishes the activity.
 */
package com.zensarix.manager.dialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.BackupListInfo;
import com.zensarix.manager.abstraction.ExtractInfo;
import com.zensarix.manager.abstraction.GoogleDriveFileHolder;
import com.zensarix.manager.abstraction.ListInfo;
import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.service.BackupService;
import com.zensarix.manager.service.CopyService;
import com.zensarix.manager.service.EtcService;
import com.zensarix.manager.service.ExtractService;
import com.zensarix.manager.service.RemoveService;
import com.zensarix.manager.service.RestoreService;
import com.zensarix.manager.util.ClipboardUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.TextProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProgressDialog extends BottomActivity implements ProgressListener, View.OnClickListener{
	private TextView textView_title;
	private LinearLayout layout_prepare, layout_progress_one;
	private LinearLayout layout_progress;
	private TextView textView_eta, textView_speed;
	private TextView textView_progressTitle;
	private TextView btn_background, btn_cancel;
	private TextView textView_completeMsg;
	private TextView textView_progressCount;
	private TextView textView_progressName;
	private ArrayList<ListInfo> packageList;
	private CopyService copyService;
	private BackupService backupService;
	private RestoreService restoreService;
	private EtcService etcService;
	private ExtractService extractService;
	private RemoveService removeService;
	/**
	 * Created only for the Drive actions 8 to 14, just before their task starts. The cancel button
	 * uses it only when it is non-null and the action is one of those.
	 */
	private CancellationTokenSource cancellationTokenSource;
	/**
	 * The single connection passed to bindService and later to both unbind paths, so the same
	 * object must be used for all of them.
	 */
	private ServiceConnection mConntection;
	private TextProgressBar progressBar, progressBar_one;
	/**
	 * Taken from the service when it connects and null until then. onExit falls back to a new
	 * Handler when no service was bound.
	 */
	private Handler mHandler;
	// action codes: 0 backup, 1 copy, 2 remove, 3 restore, 4 disable, 5 clear data, 6 cut, 7 extract,
	// 8 drive->local copy, 9 local->drive copy, 10 drive->drive copy,
	// 11 drive->local cut, 12 local->drive cut, 13 drive->drive cut, 14 remove on drive
	private int action, titleId;
	private String targetPath;
	/**
	 * Passed unchanged to multiServiceDisabler for action 4.
	 */
	private boolean nextState;
	/**
	 * Written by getNeedDialog with an existing file found at the destination. Its name seeds the
	 * before and after names in the conflict dialog.
	 */
	private File saveFile;
	private ArrayList<String> multiSelected;
	private ArrayList<BackupListInfo> selectedBackup;
	private ArrayList<GoogleDriveFileHolder> selectedGdrive;
	/**
	 * For action 2 it chooses removeRootFile with packageList over removeFile with multiSelected.
	 */
	private boolean root = false;
	private ArrayList<ExtractInfo> extractList;
	private String pkgName;
	/**
	 * Time of the last speed and ETA text update. It is reset when the service connects, so the
	 * first text update waits more than a second after the job starts.
	 */
	private long refreshTime = 0;
	/**
	 * Reads every extra through getExtras, so the launching intent must carry a bundle. A missing
	 * int extra reads as 0, which makes action 0 (backup) and leaves the layout's own title when
	 * titleId is 0. Binding starts last, because onExit(5) may be posted straight from
	 * startServiceBind and its runnable needs the views already looked up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progress);
		onBottomDraw();
		Intent intent = getIntent();
		action = intent.getExtras().getInt("action");
		titleId	= intent.getExtras().getInt("titleId");
		targetPath = intent.getExtras().getString("targetPath");
		multiSelected = intent.getExtras().getStringArrayList("multiSelected");
		nextState = intent.getBooleanExtra("nextState", false);
		selectedBackup = intent.getParcelableArrayListExtra("selectedBackup");
		root = intent.getExtras().getBoolean("root");
		extractList = intent.getExtras().getParcelableArrayList("extractList");
		packageList = intent.getExtras().getParcelableArrayList("packageList");
		pkgName = intent.getExtras().getString("pkgName");
		selectedGdrive = intent.getParcelableArrayListExtra("selectedGdrive");
        textView_title = (TextView)findViewById(R.id.progress_title);
        layout_prepare = (LinearLayout)findViewById(R.id.layout_prepare);
        layout_progress_one	= (LinearLayout)findViewById(R.id.layout_progress_one);
        textView_progressTitle = (TextView)findViewById(R.id.prepare_content);
        textView_eta = (TextView)findViewById(R.id.textView_eta);
        textView_speed = (TextView)findViewById(R.id.textView_speed);
        btn_background = (TextView)findViewById(R.id.btn_background);
        textView_completeMsg = (TextView)findViewById(R.id.complete_msg);
        textView_progressCount = (TextView)findViewById(R.id.textView_progressCount);
        textView_progressName = (TextView)findViewById(R.id.textView_progressName);
        layout_progress	= (LinearLayout)findViewById(R.id.layout_progress);
        progressBar	= (TextProgressBar)findViewById(R.id.progressBar);
        progressBar_one = (TextProgressBar)findViewById(R.id.progressBar_one);
        btn_cancel = (TextView)findViewById(R.id.btn_cancel);
     	btn_background.setOnClickListener(this);
     	btn_cancel.setOnClickListener(this);
     	if(titleId != 0){
        	textView_title.setText(getString(titleId).toUpperCase());
        }
     	startServiceBind();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onBottomDraw() {
		super.onBottomDraw();
	}
	
	/**
	 * Unbinds on any way out of the activity. A second unbind after stopServiceBind is absorbed by
	 * the catch in unbindService.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService();
	}

	/**
	 * Maps the action to its service class and unbinds only while that class's static bind flag is
	 * true. Actions 8 to 13 go to CopyService and 14 to RemoveService, and any other code unbinds
	 * nothing.
	 */
	private void unbindService(){
		try{
			if(action == 0){
				if(BackupService.bind){unbindService(mConntection);}
			}else if(action == 1 || action == 6){
				if(CopyService.bind){unbindService(mConntection);}
			}else if(action == 2){
				if(RemoveService.bind){unbindService(mConntection);}
			}else if(action == 14){
				if(RemoveService.bind){unbindService(mConntection);}
			}else if(action == 3){
				if(RestoreService.bind){unbindService(mConntection);}
			}else if(action == 4 || action == 5){
				if(EtcService.bind){unbindService(mConntection);}
			}else if(action == 7){
				if(ExtractService.bind){unbindService(mConntection);}
			}else if(action == 9 || action == 8 || action == 10){
				if(CopyService.bind){unbindService(mConntection);}
			}else if(action == 11 || action == 12 || action == 13){
				if(CopyService.bind){unbindService(mConntection);}
			}
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches the fully qualified class name against every service that ActivityManager reports as
	 * running. On newer Android releases getRunningServices lists only the caller's own services,
	 * which covers every name checked here because each one is a service of this app.
	 */
	public boolean isRunning(String serviceName){
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		for(ActivityManager.RunningServiceInfo runningServiceInfo : list){
			if(serviceName.equals(runningServiceInfo.service.getClassName())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the connection first, then starts and binds the service chosen by action. Each
	 * connection branch casts the binder to that same service's binder type, so the two action
	 * mappings must stay in step.
	 */
	private void startServiceBind(){
		mConntection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {}
			// Each branch follows one order: get the service, take its Handler, register this
			// activity, then start the job. Registering before the job starts lets the first
			// progress report reach this activity.
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				refreshTime = System.currentTimeMillis();
				if(action == 0){
					BackupService.CopyDirServiceBinder copyDirServiceBinder = (BackupService.CopyDirServiceBinder)binder;
					backupService = copyDirServiceBinder.getService();
					mHandler 		= backupService.getHander();
					backupService.registerCallback(ProgressDialog.this);
					backupService.backupData(selectedBackup);
				}else if(action == 1 || action == 6){
					CopyService.CopyServiceBinder copyServiceBinder = (CopyService.CopyServiceBinder)binder;
					copyService = copyServiceBinder.getService();
					mHandler = copyService.getHander();
					copyService.registerCallback(ProgressDialog.this);
			        // path is the parent folder of the first selected item. Each selection is then
			        // checked for an existing counterpart under targetPath. For example, with
			        // /a/b/x.txt and /a/b/dir copied to /c, the checks look at /c/x.txt and
			        // /c/dir.
			        String path = null;
			        boolean flag = false;
					// When multiSelected is null, nothing is started here, although the service
					// was still started and bound.
					if(multiSelected != null){
						for(int i = 0 ; i < multiSelected.size(); i++){
							if(i == 0){
								path = new File(multiSelected.get(i)).getParent();
							}
							// A plain | evaluates getNeedDialog for every item, so saveFile ends
							// up holding the file found by the last item that had one.
							flag = flag | getNeedDialog(path, multiSelected.get(i), targetPath);
						}
						// On any clash the job starts only from onConfirm. The mode the user
						// picked is set on the service before the copy or cut begins.
						if(flag){
							ChooseDialog chooseDialog = new ChooseDialog(ProgressDialog.this);
							chooseDialog.setMode(action == 6 ? ClipboardUtil.CUT_MODE : ClipboardUtil.COPY_MODE);
					        if(saveFile != null){
					        	chooseDialog.setBeforeName(saveFile.getName());
					        	// Asks Util.getValidateFileName for a replacement name in
					        	// targetPath, starting from 1. A null result leaves the dialog's
					        	// after-name unset.
					        	String afterName = Util.getValidateFileName(saveFile.getName(), Util.getFileNmae(saveFile.getName()), Util.getFileExtension(saveFile), new File(targetPath), 1);
					        	if(afterName != null){
					        		chooseDialog.setAfterName(afterName);
					        	}
					        }
							chooseDialog.setListener(new ChooseDialog.ChooseListener() {
								@Override
								public void onConfirm(int chooseMode) {
									copyService.setMode(chooseMode);
									if(action == 6){
										copyService.cut(multiSelected, targetPath);
									}else if(action == 1){					
										copyService.copy(multiSelected, targetPath);
									}
								}
				        	});
					        chooseDialog.show();
						}else{
							if(action == 6){
								copyService.cut(multiSelected, targetPath);
							}else if(action == 1){					
								copyService.copy(multiSelected, targetPath);
							}
						}
					}
				}else if(action == 2){
					RemoveService.RemoveServiceBinder removeServiceBinder = (RemoveService.RemoveServiceBinder)binder;
					removeService = removeServiceBinder.getService();
					mHandler = removeService.getHander();
					removeService.registerCallback(ProgressDialog.this);
					// Root removal works on the parcelled package list rather than on file paths.
					if(root){
						removeService.removeRootFile(packageList);
					}else{
						removeService.removeFile(multiSelected);
					}
				}else if(action == 4 || action == 5){
					EtcService.EtcServiceBinder etcServiceBinder = (EtcService.EtcServiceBinder)binder;
					etcService = etcServiceBinder.getService();
					mHandler = etcService.getHander();
					etcService.registerCallback(ProgressDialog.this);
					if(action == 5){
						etcService.clearData(pkgName);
					}else if(action == 4){
						etcService.multiServiceDisabler(multiSelected, nextState);
					}
				}else if(action == 3){
					RestoreService.RestoreServiceBinder restoreServiceBinder = (RestoreService.RestoreServiceBinder)binder;
					restoreService = restoreServiceBinder.getService();
					mHandler = restoreService.getHander();
					restoreService.registerCallback(ProgressDialog.this);
					restoreService.multiRestoreData(selectedBackup);
				}else if(action == 7){
					ExtractService.ExtractServiceBinder extractServiceBinder = (ExtractService.ExtractServiceBinder)binder;
					extractService = extractServiceBinder.getService();
					mHandler = extractService.getHander();
					extractService.registerCallback(ProgressDialog.this);
					extractService.extractApp(extractList, targetPath);
				}else if(action == 14){
					RemoveService.RemoveServiceBinder removeServiceBinder = (RemoveService.RemoveServiceBinder)binder;
					removeService = removeServiceBinder.getService();
					mHandler = removeService.getHander();
					removeService.registerCallback(ProgressDialog.this);
					// The token source is kept in a field so the cancel button can cancel this
					// task. The task's canceled listener then finishes the activity.
					cancellationTokenSource = new CancellationTokenSource();
					removeService.removeGdriveFile(selectedGdrive,cancellationTokenSource.getToken())
					.addOnCanceledListener(new OnCanceledListener() {
						@Override
						public void onCanceled() {
							finish();
						}
					});
				}else if(action == 8 || action == 9 || action == 10){
					CopyService.CopyServiceBinder copyServiceBinder = (CopyService.CopyServiceBinder)binder;
					copyService = copyServiceBinder.getService();
					mHandler = copyService.getHander();
					copyService.registerCallback(ProgressDialog.this);
					// Shares one token source for whichever of the three copy directions runs.
					// Each returned task closes the activity when it is canceled.
					cancellationTokenSource = new CancellationTokenSource();
					if(action == 8){
						copyService.copyDriveToLocal(selectedGdrive, targetPath, cancellationTokenSource.getToken())
						.addOnCanceledListener(new OnCanceledListener() {
							@Override
							public void onCanceled() {
								finish();
							}
						});
					}else if(action == 9){
						copyService.copyLocalToDrive(multiSelected, targetPath, cancellationTokenSource.getToken())
						.addOnCanceledListener(new OnCanceledListener() {
							@Override
							public void onCanceled() {
								finish();
							}
						});
					}else if(action == 10){
						copyService.copyDriveToDrive(selectedGdrive, targetPath, cancellationTokenSource.getToken())
						.addOnCanceledListener(new OnCanceledListener() {
							@Override
							public void onCanceled() {
								finish();
							}
						});
					}
				}else if(action == 13 || action == 12 || action == 11){
					CopyService.CopyServiceBinder copyServiceBinder = (CopyService.CopyServiceBinder)binder;
					copyService = copyServiceBinder.getService();
					mHandler = copyService.getHander();
					copyService.registerCallback(ProgressDialog.this);
					// Same pattern as the Drive copies, applied to the three cut directions.
					cancellationTokenSource = new CancellationTokenSource();
					if(action == 13){
						copyService.cutDriveToDrive(selectedGdrive, targetPath, cancellationTokenSource.getToken())
						.addOnCanceledListener(new OnCanceledListener() {
							@Override
							public void onCanceled() {
								finish();
							}
						});
					}else if(action == 12){
						copyService.cutLocalToDrive(multiSelected, targetPath, cancellationTokenSource.getToken())
						.addOnCanceledListener(new OnCanceledListener() {
							@Override
							public void onCanceled() {
								finish();
							}
						});
					}else if(action == 11){
						copyService.cutDriveToLocal(selectedGdrive, targetPath, cancellationTokenSource.getToken())
						.addOnCanceledListener(new OnCanceledListener() {
							@Override
							public void onCanceled() {
								finish();
							}
						});
					}
				}
			}
		};
		
		// Each action starts the service before binding it. A started service stays alive after
		// unbind until stopService is called. An already running instance gets onExit(5) instead,
		// so no binding is made and mHandler stays null.
		if(action == 0){
			Intent intent = new Intent(this, BackupService.class);
			if(!isRunning("com.zensarix.manager.service.BackupService")){
				startService(intent);
				bindService(intent, mConntection, Context.BIND_AUTO_CREATE);
			}else{
				onExit(5);
			}
		}else if(action == 1 || action == 6){
			Intent intent = new Intent(this, CopyService.class);
			if(!isRunning("com.zensarix.manager.service.CopyService")){
				startService(intent);
				bindService(intent, mConntection, Context.BIND_AUTO_CREATE);
			}else{
				onExit(5);
			}
		}else if(action == 2){
			Intent intent = new Intent(this, RemoveService.class);
			if(!isRunning("com.zensarix.manager.service.RemoveService")){
				startService(intent);
				bindService(intent, mConntection, Context.BIND_AUTO_CREATE);	
			}else{
				onExit(5);
			}
		}else if(action == 14){
			Intent intent = new Intent(this, RemoveService.class);
			if(!isRunning("com.zensarix.manager.service.RemoveService")){
				startService(intent);
				bindService(intent, mConntection, Context.BIND_AUTO_CREATE);	
			}else{
				onExit(5);
			}
		}else if(action == 3){
			Intent intent = new Intent(this, RestoreService.class);
			if(!isRunning("com.zensarix.manager.service.RestoreService")){
				startService(intent);
				bindService(intent, mConntection, Context.BIND_AUTO_CREATE);
			}else{
				onExit(5);
			}
		}else if(action == 4 || action == 5){
			Intent intent = new Intent(this, EtcService.class);
			if(!isRunning("com.zensarix.manager.service.EtcService")){
				startService(intent);
				bindService(intent, mConntection, Context.BIND_AUTO_CREATE);
			}else{
				onExit(5);
			}
		}else if(action == 7){
			Intent intent = new Intent(this, ExtractService.class);
			if(!isRunning("com.zensarix.manager.service.ExtractService")){
				startService(intent);
				bindService(intent, mConntection, Context.BIND_AUTO_CREATE);
			}else{
				onExit(5);
			}
		}else if(action == 9 || action == 8 || action == 10){
			Intent intent = new Intent(this, CopyService.class);
			if(!isRunning("com.zensarix.manager.service.CopyService")){
				startService(intent);
				bindService(intent, mConntection, Context.BIND_AUTO_CREATE);
			}else{
				onExit(5);
			}
		}else if(action == 11 || action == 12 || action == 13){
			Intent intent = new Intent(this, CopyService.class);
			if(!isRunning("com.zensarix.manager.service.CopyService")){
				startService(intent);
				bindService(intent, mConntection, Context.BIND_AUTO_CREATE);
			}else{
				onExit(5);
			}
		}
	}
	
	/**
	 * Mirrors the action mapping of startServiceBind. It unbinds first and then stops, and only
	 * while isRunning reports the service, so it does nothing once the service has already gone.
	 */
	private void stopServiceBind(){
		if(action == 0){
			Intent intent = new Intent(this, BackupService.class);
			if(isRunning("com.zensarix.manager.service.BackupService")){
				unbindService();
				stopService(intent);
			}
		}else if(action == 1 || action == 6){
			Intent intent = new Intent(this, CopyService.class);
			if(isRunning("com.zensarix.manager.service.CopyService")){
				unbindService();
				stopService(intent);
			}
		}else if(action == 2){
			Intent intent = new Intent(this, RemoveService.class);
			if(isRunning("com.zensarix.manager.service.RemoveService")){
				unbindService();
				stopService(intent);
			}
		}else if(action == 14){
			Intent intent = new Intent(this, RemoveService.class);
			if(isRunning("com.zensarix.manager.service.RemoveService")){
				unbindService();
				stopService(intent);
			}
		}else if(action == 3){
			Intent intent = new Intent(this, RestoreService.class);
			if(isRunning("com.zensarix.manager.service.RestoreService")){
				unbindService();
				stopService(intent);
			}
		}else if(action == 4 || action == 5){
			Intent intent = new Intent(this, EtcService.class);
			if(isRunning("com.zensarix.manager.service.EtcService")){
				unbindService();
				stopService(intent);
			}
		}else if(action == 7){
			Intent intent = new Intent(this, ExtractService.class);
			if(isRunning("com.zensarix.manager.service.ExtractService")){
				unbindService();
				stopService(intent);
			}
		}else if(action == 9 || action == 8 || action == 10){
			Intent intent = new Intent(this, CopyService.class);
			if(isRunning("com.zensarix.manager.service.CopyService")){
				unbindService();
				stopService(intent);
			}
		}else if(action == 11 || action == 12 || action == 13){
			Intent intent = new Intent(this, CopyService.class);
			if(isRunning("com.zensarix.manager.service.CopyService")){
				unbindService();
				stopService(intent);
			}
		}
	}
	
	/**
	 * Shows item-count progress. For example, progress 3 of total 12 gives pro 25.0, a bar with
	 * max 12 at 3, "25%" and "3 / 12". With total 0 the float division yields NaN or infinity,
	 * which the int cast turns into 0 or the largest int.
	 */
	@Override
	public void refreshProgress(final String file,final int progress, final int total) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {						
				float pro = (((float)progress/(float)total)*100);
				progressBar.setMax(total);
			    progressBar.setProgress(progress);
			    progressBar.setText((int)pro+"%");
			    textView_progressName.setText(file);
			    textView_progressCount.setText(progress+" / "+total);
			}
		});
	}

	/**
	 * Shows byte progress for the current file on a 0 to 100 bar. It posts through the service's
	 * Handler like refreshProgress.
	 */
	@Override
	public void refreshProgressFile(final long progressSize,final long totalSIze,final float MBps,final String eta) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				// Share of bytes done, e.g. 1 MB of 4 MB gives "25%". The bar is set in percent.
				float pro = (((float)progressSize/(float)totalSIze)*100);
			    // The single-file bar stays hidden until the first byte report arrives.
			    layout_progress_one.setVisibility(View.VISIBLE);
				progressBar_one.setMax(100);
				progressBar_one.setProgress((int)pro);
				progressBar_one.setText((int)pro+"%");
			    // Limits speed and ETA text to one update per more than 1000 ms. For example, with
			    // refreshTime at t, a report at t+800 changes only the bar, while one at t+1200
			    // updates the text and moves refreshTime on.
			    if(currentTime - refreshTime > 1000){
			    	textView_speed.setText(String.format("%.1fMB/s", MBps));
					textView_eta.setText(eta);
			    	refreshTime = System.currentTimeMillis();
			    }
			}
		});
	}
	
	/**
	 * Sets the dialog's final or intermediate state from the code in what, always on the Handler's
	 * thread. Each view is null-checked before use.
	 */
	@Override
	public void onExit(final int what) {
		// Needed for the already-running case, where onExit(5) is called from startServiceBind
		// before any service hands over its Handler. The new Handler uses the calling thread's
		// looper.
		if(mHandler == null){mHandler = new Handler();}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// what: 0 completed, 1 canceled, 2 progress shown, 3 canceling, 5 already running, 4 closed
				if(what == 0){
					if(textView_completeMsg != null){
						textView_completeMsg.setVisibility(View.VISIBLE);
						textView_completeMsg.setText(R.string.operation_completed);
					}
					if(layout_prepare != null){
						layout_prepare.setVisibility(View.GONE);
					}
					if(layout_progress != null){
						layout_progress.setVisibility(View.GONE);
					}
					if(btn_background != null){
						btn_background.setText(getText(R.string.confirm));
					}
					if(btn_cancel != null){
						btn_cancel.setVisibility(View.GONE);
					}
					
					// On completion the service is stopped and unbound, and the activity closes
					// right after the completion text is set.
					stopServiceBind();
					finish();
				}else if(what == 1){
					if(textView_completeMsg != null){
						textView_completeMsg.setVisibility(View.VISIBLE);
					}
					if(textView_title != null){
						textView_title.setText(R.string.fail_title);
					}
					if(textView_completeMsg != null){
						textView_completeMsg.setText(R.string.operation_caceled);
					}
					if(btn_background != null){
						btn_background.setText(getText(R.string.confirm));
					}
					if(layout_prepare != null){
						layout_prepare.setVisibility(View.GONE);
					}
					if(btn_cancel != null){
						btn_cancel.setVisibility(View.GONE);
					}
				}else if(what == 2){
					if(layout_prepare != null){
						layout_prepare.setVisibility(View.GONE);
					}
					if(layout_progress != null){
						layout_progress.setVisibility(View.VISIBLE);
					}
				}else if(what == 3){
					if(layout_prepare != null){
						layout_prepare.setVisibility(View.VISIBLE);
					}
					if(layout_progress != null){
						layout_progress.setVisibility(View.GONE);
					}
					if(textView_progressTitle != null){
						textView_progressTitle.setText(R.string.canceling);
					}
				}else if(what == 5){
					if(textView_completeMsg != null){
						textView_completeMsg.setVisibility(View.VISIBLE);
						textView_completeMsg.setText(R.string.operation_isrunning);
					}
					if(textView_title != null){
						textView_title.setText(R.string.fail_title);
					}
					if(btn_background != null){
						btn_background.setText(getText(R.string.confirm));
					}
					if(layout_prepare != null){
						layout_prepare.setVisibility(View.GONE);
					}
				}else if(what == 4){
					stopServiceBind();
					finish();
				}
			}
		});
	}
	
	/**
	 * Left empty so back does not dismiss the dialog. It closes only through the buttons, onExit
	 * or a canceled Drive task.
	 */
	@Override
	public void onBackPressed() {}
	
	/**
	 * Routes both buttons. Every path of the background button finishes the activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_background :
			// The label tells the states apart: it still reads the background string while the job
			// runs, and onExit changes it to confirm in the completed, canceled and
			// already-running states. The comparison ignores case.
			if(btn_background.getText().toString().toLowerCase().equals(getString(R.string.background).toLowerCase())){
				// Sends message 2 to the service's Handler, then stops and unbinds the service
				// before finishing.
				if(mHandler != null){mHandler.sendEmptyMessage(2);}
				stopServiceBind();
			}else{
				// In a finished state it returns RESULT_OK with result false to the caller.
				Intent intent = new Intent();
				intent.putExtra("result", false);
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
			break;
		case R.id.btn_cancel :
			// Drive jobs run as tasks with a cancellation token. Cancelling also sends message 1,
			// and the dialog stays open until the task's canceled listener finishes it. Other jobs
			// send message 1 and close at once.
			if(cancellationTokenSource != null && (action == 8 || action == 9 || action == 10 ||
				action == 11 || action == 12 || action == 13 ||
				action == 14)){
				cancellationTokenSource.cancel();
				if(mHandler != null){mHandler.sendEmptyMessage(1);}
			}else{
				if(mHandler != null){mHandler.sendEmptyMessage(1);}
				finish();
			}
			break;
		}
	}

	/**
	 * Reports whether copying pastPath into savePath would meet something that already exists, and
	 * records one such file in saveFile. With a path, the destination is savePath joined to the
	 * part of pastPath after path and its separator. For example, path /a/b and pastPath
	 * /a/b/x.txt give realPath x.txt. With a null path, pastPath itself is examined, which is how
	 * the recursion walks a destination folder.
	 */
	private Boolean getNeedDialog(String path, String pastPath, String savePath){
		Boolean flag = false;
		String fileName = new File(pastPath).getName();
		String realPath = null;
		File f = null;
		if(path != null){
			// Takes the shorter of the two lengths. realPath is set only when pastPath is at least
			// as long as path.
			int natchIndex = pastPath.length() >= path.length() ? path.length() : pastPath.length();
			if(pastPath.length() >= path.length()){
				realPath = pastPath.substring(natchIndex + File.separator.length());
			}
			f = new File(savePath + File.separator + realPath);
		}else{
			f = new File(pastPath);
		}
		
		
		// A clash needs an existing destination that is not the string savePath + fileName.
		// listFiles returns null for a plain file or when the folder cannot be read.
		if(f.exists() && !pastPath.equals(savePath+fileName)){
			File[] fileLists = f.listFiles();
			// A destination that is a file is an immediate clash.
			if(f.isFile()){
				saveFile = f;
				return true;
			}else if(fileLists != null){
				for(int j = 0; j < fileLists.length ; j++){
					if(fileLists[j].isFile()){
						flag = true;
						this.saveFile = fileLists[j];
					}else if(f.isDirectory()){
						flag = flag | getNeedDialog(null, fileLists[j].getPath(), savePath);
					}
				}
			}
		}else{
			if(pastPath.equals(savePath+fileName)){
				
			}
		}
		// false when the destination does not exist, is an empty folder, or cannot be listed.
		return flag;
	}
}
