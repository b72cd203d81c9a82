/*
 * Runs an embedded Apache FtpServer inside an Android foreground service, set up from the extras
 * of the start intent. onStartCommand copies host, port, data-connection mode, home directory,
 * credentials and the TLS flag into fields, shows the notification, then starts a worker thread
 * whose run builds the listener, the single user and the logging ftplet before starting the
 * server. After a successful start a second thread counts elapsed time; that count and the
 * ftplet's log lines reach a bound client through a static callback set with setListener. The
 * server reference is static, so isRunningFTP can be asked without a bound instance.
 */
package com.zensarix.manager.service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zensarix.manager.fragment.menuFragments.FtpServerFragment;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.ftp.FTPLetImpl;
import com.zensarix.manager.util.notification.FtpNotification;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpService extends Service implements Runnable {

    /**
     * Static and flipped by onBind/onUnbind; the ftplet listener forwards history to the callback
     * only while this is true.
     */
    public static Boolean bind = false;
    private final IBinder mBinder = new FtpServiceBinder();
    private FtpServerFactory mFtpServerFactory;
    private ListenerFactory mListenerFactor;
    private ArrayList<Authority> ADMIN_AUTHORITIE;
    /**
     * Static so isRunningFTP works without an instance; assigned in startFTP and set to null by
     * the close action.
     */
    private static FtpServer mFTPServer;
    /**
     * These defaults are replaced by onStartCommand from the intent extras before the server
     * thread reads them.
     */
    private String HOST_ADDRESS = "0.0.0.0";
    private int FTP_PORT = 2221;
    private String PASV_PORT = "65500-65510";
    private String HOME_DIR = "/";
    private boolean isActive = false;
    private boolean needSecure = false;
    private String USER_ID;
    private String USER_PWD;
    private long startTime;
    /**
     * Elapsed-time counter advanced by TimerThread and reset to zero in onDestroy.
     */
    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;
    private Thread serverThread;
    /**
     * Loop condition for TimerThread; stopFTP and onDestroy set it false so the timer ends on its
     * next tick.
     */
    private boolean isRunning = true;
    private Thread timerThread;
    /**
     * Shared between the server thread's ftplet listener and client calls, so every access locks
     * on the service instance.
     */
    private ArrayList<String> logData;
    /**
     * Static, so it outlives a single binding; cleared on unbind and in onDestroy.
     */
    private static FtpServerFragment.FtpServerListener mCallback;


    @Override
    public IBinder onBind(Intent intent) {
        bind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bind = false;
        // Dropping the callback here stops the timer and log threads from reporting to a client
        // that is gone.
        mCallback = null;
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Stops the server, asks the system to stop the service, drops the factories, and
                // calls onDestroy directly so the threads are joined and the client gets onExit.
                if (action.equals("ACTION_CLOSE")) {
                    try {
                        stopFTP();
                    } catch (FtpException e) {
                        e.printStackTrace();
                    }
                    stopSelf();
                    mFTPServer = null;
                    mFtpServerFactory = null;
                    mListenerFactor = null;
                    onDestroy();
                } else {
                    // any other action carries the server address to copy
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("ftpAddress", action);
                    clipboard.setPrimaryClip(clip);
                }
                // Any intent with an action returns here before the extras are read, so it never
                // starts a server.
                return START_NOT_STICKY;
            }

            // These fields are read by run on the server thread, so they must be set before that
            // thread is started below.
            HOME_DIR = intent.getStringExtra("HOME_DIR_KEY");
            FTP_PORT = intent.getIntExtra("FTP_PORT_KEY", 2221);
            isActive = intent.getBooleanExtra("IS_ACTIVE_KEY", false);
            PASV_PORT = intent.getStringExtra("PASV_PORT_KEY");
            HOST_ADDRESS = intent.getStringExtra("HOST_ADDRESS_KEY");
            USER_ID = intent.getStringExtra("USER_ID_KEY");
            USER_PWD = intent.getStringExtra("USER_PWD_KEY");
            needSecure = intent.getBooleanExtra("NEED_SECURE_KEY", false);
            String ftpUrl;
            if (HOST_ADDRESS.contains(":")) {
                if (needSecure) {
                    ftpUrl = "ftps://[" + HOST_ADDRESS + "]:" + FTP_PORT;
                } else {
                    ftpUrl = "ftp://[" + HOST_ADDRESS + "]:" + FTP_PORT;
                }
            } else {
                if (needSecure) {
                    ftpUrl = "ftps://" + HOST_ADDRESS + ":" + FTP_PORT;
                } else {
                    ftpUrl = "ftp://" + HOST_ADDRESS + ":" + FTP_PORT;
                }
            }

            FtpNotification.openChannel(this, ftpUrl);
            // Promotes the service to the foreground with notification id 1, using the channel
            // opened just above.
            startForeground(1, FtpNotification.getBuilder().build());
        }
        // With a null intent, as on a sticky restart, no extras are available, so the service
        // stops instead of starting a server.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The server thread executes this service's run; startTime is taken afterwards and is what
        // getStartTime formats.
        serverThread = new Thread(this);
        serverThread.start();
        startTime = System.currentTimeMillis();

        // START_STICKY lets the system restart the service, which then arrives with a null intent
        // and stops itself above.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A new instance starts with an empty log and the timer flag set.
        isRunning = true;
        logData = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        if (serverThread != null) {
            serverThread.interrupt();
            try {
                // Each join waits at most 10 seconds; the reference is cleared only if the thread
                // has actually ended.
                serverThread.join(10000);
            } catch (InterruptedException ignored) {
            }
            if (serverThread != null && !serverThread.isAlive()) {
                serverThread = null;
            }
        }
        if (timerThread != null) {
            timerThread.interrupt();
            try {
                timerThread.join(10000);
            } catch (InterruptedException ignored) {
            }
            if (timerThread != null && !timerThread.isAlive()) {
                timerThread = null;
            }
        }

        // After the close action this is already null, so the server is stopped only once.
        if (mFTPServer != null) {
            mFTPServer.stop();
        }
        // The client hears onExit before the callback reference is dropped below.
        if (mCallback != null) {
            mCallback.onExit();
        }
        seconds = 0;
        minutes = 0;
        hours = 0;
        mCallback = null;
        stopForeground(true);
    }

    @Override
    public void run() {
        // Fresh factories on every run, so settings from a previous start do not carry over.
        mFtpServerFactory = new FtpServerFactory();
        mListenerFactor = new ListenerFactory();
        // Implicit SSL starts TLS as soon as a client connects, matching the ftps URL; if the
        // keystore cannot be loaded the service stops without a server.
        if (needSecure) {
            try {
                mListenerFactor.setSslConfiguration(createSslConfiguration());
                mListenerFactor.setImplicitSsl(true);
            } catch (IOException | FtpServerConfigurationException e) {
                e.printStackTrace();
                stopSelf();
                return;
            }
        }

        DataConnectionConfigurationFactory dataConnectionFactory = new DataConnectionConfigurationFactory();
        // Active mode has the server open data connections to the client; passive mode listens on
        // the PASV_PORT range, for example 65500-65510.
        if (isActive) {
            dataConnectionFactory.setActiveEnabled(true);
        } else {
            dataConnectionFactory.setPassivePorts(PASV_PORT);
            dataConnectionFactory.setActiveEnabled(false);
        }
        DataConnectionConfiguration dataConnectionConfiguration = dataConnectionFactory.createDataConnectionConfiguration();
        mListenerFactor.setDataConnectionConfiguration(dataConnectionConfiguration);
        // Write access, at most 10 concurrent logins overall and per address, and no transfer
        // throttling (Integer.MAX_VALUE for both directions); addUser reads this list, so it must
        // exist first.
        ADMIN_AUTHORITIE = new ArrayList<>();
        ADMIN_AUTHORITIE.add(new WritePermission());
        ADMIN_AUTHORITIE.add(new ConcurrentLoginPermission(10, 10));
        ADMIN_AUTHORITIE.add(new TransferRatePermission(Integer.MAX_VALUE, Integer.MAX_VALUE));
        mListenerFactor.setPort(FTP_PORT);
        mListenerFactor.setServerAddress(HOST_ADDRESS);
        // Registered under the name default, which takes the place of the factory's built-in
        // listener.
        mFtpServerFactory.addListener("default", mListenerFactor.createListener());

        FTPLetImpl impl = new FTPLetImpl();
        // Every message is appended to logData, and a copy of the whole list is handed to the
        // callback. The list grows until clearLog.
        impl.setListener(new FtpHistoryListener() {
            @Override
            public void onHistry(String msg) {
                // The copy is made under the lock so the callback iterates a list that later
                // messages cannot change.
                ArrayList<String> snapshot;
                synchronized (FtpService.this) {
                    if (logData == null) {
                        logData = new ArrayList<>();
                    }
                    logData.add(msg);
                    snapshot = new ArrayList<String>(logData);
                }
                if (bind) {
                    if (mCallback != null) {
                        mCallback.onHistory(snapshot);
                    }
                }
            }
        });
        Map<String, Ftplet> map = mFtpServerFactory.getFtplets();
        // The ftplet is keyed by its class name in the factory's ftplet map.
        map.put(FTPLetImpl.class.getName(), impl);

        try {
            // The user must be saved before startFTP creates the server; any failure stops the
            // service.
            addUser(USER_ID, USER_PWD, HOME_DIR);
            startFTP();
        } catch (FtpException e) {
            e.printStackTrace();
            stopSelf();
        } catch (FtpServerConfigurationException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * Uses the file whose path Util.initTLScert returns as the keystore, opened with a fixed
     * password; an IOException propagates to run, which stops the service.
     */
    protected SslConfiguration createSslConfiguration() throws IOException {
        SslConfigurationFactory sslFactory = new SslConfigurationFactory();
        String pemPath = Util.initTLScert(FtpService.this);
        File keyStorePath = new File(pemPath);
        sslFactory.setKeystoreFile(keyStorePath);
        sslFactory.setKeystorePassword("neuronkey");
        return sslFactory.createSslConfiguration();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Builds the one account with the given home directory as its root and the authorities from
     * run, then saves it in the factory's user manager.
     */
    public void addUser(String userId, String userPw, String homeDir) throws FtpException {
        BaseUser baseUser = new BaseUser();
        baseUser.setName(userId);
        baseUser.setPassword(userPw);
        baseUser.setHomeDirectory(homeDir);
        baseUser.setEnabled(true);
        baseUser.setAuthorities(ADMIN_AUTHORITIE);
        baseUser.setMaxIdleTime(0);
        mFtpServerFactory.getUserManager().save(baseUser);
    }

    /**
     * createServer uses whatever the factory holds, so listener, user and ftplet must be added
     * first; the timer starts only if start does not throw.
     */
    public void startFTP() throws FtpException, FtpServerConfigurationException {
        mFTPServer = mFtpServerFactory.createServer();
        mFTPServer.start();
        isRunning = true;
        timerThread = new Thread(new TimerThread());
        timerThread.start();
    }

    /**
     * Clearing isRunning also ends the TimerThread loop after its current sleep.
     */
    public void stopFTP() throws FtpException {
        if (mFTPServer != null) {
            mFTPServer.stop();
            isRunning = false;
        }
    }

    public String getHostAddress() {
        return HOST_ADDRESS;
    }

    public int getPort() {
        return FTP_PORT;
    }

    public boolean isActiveMode() {
        return isActive;
    }

    public String getPassivePort() {
        return PASV_PORT;
    }

    public String getHomeDir() {
        return HOME_DIR;
    }

    /**
     * True only while the static server exists and has not been stopped.
     */
    public static boolean isRunningFTP() {
        if (mFTPServer != null) {
            return !mFTPServer.isStopped();
        } else {
            return false;
        }
    }

    public void clearLog() {
        synchronized (this) {
            if (logData != null) {
                logData.clear();
            }
        }
    }

    /**
     * Returns a copy, as the server thread keeps adding to the list; later messages come through
     * onHistory.
     */
    public ArrayList<String> getLogData() {
        synchronized (this) {
            return logData == null ? null : new ArrayList<String>(logData);
        }
    }

    public void setListener(FtpServerFragment.FtpServerListener callback) {
        mCallback = callback;
    }

    /**
     * kk is hour-of-day 1 to 24, so a start at 00:05 shows as 24:05:00; the default time zone
     * applies.
     */
    public String getStartTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("kk:mm:ss");
        return simpleDateFormat.format(startTime);
    }

    public boolean getSecureState() {
        return needSecure;
    }

    public String getFtpUserId() {
        return USER_ID;
    }

    public String getUserPwd() {
        return USER_PWD;
    }

    // counts up the running time once a second and reports it as hh:mm:ss
    class TimerThread implements Runnable {
        /**
         * Carries like a clock: 00:00:59 becomes 00:01:00 and 00:59:59 becomes 01:00:00; hours
         * keep growing and show at least two digits.
         */
        public void run() {
            try {
                while (isRunning) {
                    // An interrupt during sleep, as sent by onDestroy, ends the loop through the
                    // catch below.
                    Thread.sleep(1000);
                    if (seconds < 59) {
                        seconds++;
                    } else {
                        seconds = 0;
                        if (minutes < 59) {
                            minutes++;
                        } else {
                            minutes = 0;
                            hours++;
                        }
                    }

                    String sec = seconds < 10 ? "0" + seconds : Integer.toString(seconds);
                    String min = minutes < 10 ? "0" + minutes : Integer.toString(minutes);
                    String hour = hours < 10 ? "0" + hours : Integer.toString(hours);

                    String runningTime = hour + ":" + min + ":" + sec;
                    if (mCallback != null) {
                        mCallback.getRunningTime(runningTime);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound clients call getService to use the service's public methods directly.
     */
    public class FtpServiceBinder extends Binder {
        public FtpService getService() {
            return FtpService.this;
        }
    }

    /**
     * Implemented inline in run; the method name is used as it stands.
     */
    public interface FtpHistoryListener {
        void onHistry(String msg);
    }

}
