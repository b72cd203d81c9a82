/*
 * Drives the FTP server screen that Home's FTP tile opens and checks the running server with
 * Apache Commons Net clients over the loopback host. setUp opens the form and waits for its host
 * list. start() fills the form and presses start, then plays the system: it builds FtpService from
 * the intent the fragment started and hands the service's binder to the fragment's connection.
 * stopped() delivers the next started service intent, which is the stop, and checks that the port
 * refuses connections. The service and port fields are set by start() and read by stopped(), so
 * stopped() works only after start().
 */
package com.zensarix.manager;

import static com.zensarix.manager.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensarix.manager.abstraction.NetworkInfo;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.PathSelectActivity;
import com.zensarix.manager.service.FtpService;
import com.zensarix.manager.util.Util;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/** The FTP server job from Home's FTP tile, with a real FTP client on the loopback host (a tall
 * screen, so that every log row is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FtpJobTest {
    private Application app;
    private MainActivity main;
    private View form;
    /**
     * Set in start() and used by stopped() to deliver the stop intent and unbind; it stays null in
     * a test that never calls start().
     */
    private ServiceController<FtpService> service;
    /**
     * The control port that start() picks and that stopped() later expects to be refused.
     */
    private int port;

    @Before
    public void setUp() {
        CheckIpResponder.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
        main = AppStart.start();
        main.findViewById(R.id.layout_ftp).performClick();
        // Idling lets the tile's fragment transaction commit, so the frame layout below holds the
        // FTP form.
        ShadowLooper.idleMainLooper();
        form = main.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getView();
        // start() searches this spinner for the loopback address, so the host list must be filled
        // first.
        waitFor(() -> ((Spinner) form.findViewById(R.id.spinner_hostAddress)).getCount() > 0);
    }

    @Test
    public void servesTheHomeFolderLogsCopiesTheAddressAndStops() throws Exception {
        // The form's default port, checked before start() overwrites it with a free one.
        assertEquals("2221", text(R.id.editText_port));
        File home = new File(Util.rootPath);
        // The server must list this file and serve its bytes, and the assertions further down
        // depend on both.
        Files.write(new File(home, "notes.txt").toPath(), "notes".getBytes());
        form.findViewById(R.id.btn_location).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The picker is built from the intent the form started, because Robolectric records
        // started activities but does not run them.
        Activity picker = Robolectric.buildActivity(PathSelectActivity.class, pick.intent).setup().get();
        Dialog storage = ShadowDialog.getLatestDialog();
        storage.findViewById(R.id.layout_internal_storage).performClick();
        storage.findViewById(R.id.confirm).performClick();
        picker.findViewById(R.id.save_as_fab).performClick();
        // The picker's result is fed back to the form by hand, which sets the home folder the
        // server will serve.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        form.findViewById(R.id.btn_start).performClick();
        // Without a battery-optimisation exemption, the first press only asks for one; start()
        // grants the exemption, so its own press starts the service.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(main).getNextStartedActivity().getAction());
        start();
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", port);
        assertTrue(ftp.login("user", "pass"));
        // Passive mode makes the client open data connections to the server's passive port, which
        // start() set to a second free port.
        ftp.enterLocalPassiveMode();
        assertTrue(Arrays.asList(ftp.listNames()).contains("notes.txt"));
        assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream("uploaded".getBytes())));
        ByteArrayOutputStream down = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("notes.txt", down));
        ftp.logout();
        ftp.disconnect();
        assertEquals("notes", down.toString());
        assertEquals("uploaded", new String(Files.readAllBytes(new File(home, "up.txt").toPath())));

        // The log rows are written asynchronously, so the test waits until the disconnect row and
        // the "Open" port state appear.
        waitFor(() -> AppStart.screen(form).contains("[Disconnect]") && text(R.id.textView_portState).equals("Open"));
        String panel = AppStart.screen(form);
        // Each session event and the served folder's path must appear somewhere on the log panel.
        for (String s : new String[]{"[Connect]", "[Upload End]", "[Download End]", home.getPath()}) {
            assertTrue(s, panel.contains(s));
        }
        assertEquals("127.0.0.1", text(R.id.textView_externalAddress));

        // "Copy address" sends the notification's address as the action. Robolectric keeps the
        // PendingIntent's Intent by reference, so FtpNotification's later setAction("ACTION_CLOSE")
        // shows through it; Android keeps a copy, which this sends.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // actions[0] is the copy action; the stop test paths use actions[1].
        assertEquals(app.getString(R.string.ftpCopyAddress), shown.actions[0].title);
        service.withIntent(new Intent(app, FtpService.class)
                .setAction(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).startCommand(0, 2);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("ftp://127.0.0.1:" + port, clipboard.getPrimaryClip().getItemAt(0).getText());

        form.findViewById(R.id.btn_start).performClick();
        // Pressing start while the server runs asks for confirmation, and confirming sends the
        // stop intent that stopped() then delivers.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        stopped();
        // After the stop, the input fields are shown again for the next start.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_input).getVisibility());
    }

    @Test
    public void ftpsRefusesAWrongPassword() throws Exception {
        ((Spinner) form.findViewById(R.id.spinner_serverType)).setSelection(1);
        start();
        // Implicit mode starts the TLS handshake as soon as the socket connects, before any FTP
        // command.
        FTPSClient ftps = new FTPSClient(true);
        ftps.connect("127.0.0.1", port);
        assertFalse(ftps.login("user", "wrong"));
        // 530 is the FTP "not logged in" reply.
        assertEquals(530, ftps.getReplyCode());
        // A correct login on the same connection still succeeds after the refused one.
        assertTrue(ftps.login("user", "pass"));
        ftps.disconnect();

        // The notification's second action is the stop, and its PendingIntent starts the service
        // with the intent that stopped() picks up.
        shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        stopped();
    }

    @Test
    public void activeModeTakesDataConnectionsTheServerOpens() throws Exception {
        ((CheckBox) form.findViewById(R.id.checkBox_active)).setChecked(true);
        start();
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", port);
        assertTrue(ftp.login("user", "pass"));
        // In active mode, the server opens the data connection back to the client, the direction
        // this test covers.
        ftp.enterLocalActiveMode();
        String[] names = ftp.listNames();
        // The reply string is the failure message, so a refused listing shows the server's answer.
        assertNotNull(ftp.getReplyString(), names);
        ftp.disconnect();

        shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        stopped();
    }

    @Test
    public void anEmptyPortStartsNothing() {
        ((EditText) form.findViewById(R.id.editText_port)).setText("");
        // The exemption is granted so that the battery prompt cannot be why nothing starts; the
        // empty port must be the cause.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        form.findViewById(R.id.btn_start).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_input).getVisibility());
    }

    /** Fills the form for the loopback host and presses start; the test plays the system's part. */
    private void start() throws Exception {
        Spinner hosts = form.findViewById(R.id.spinner_hostAddress);
        for (int i = 0; i < hosts.getCount(); i++) {
            if (((NetworkInfo) hosts.getItemAtPosition(i)).getHostAddress().equals("127.0.0.1")) hosts.setSelection(i);
        }
        // port is kept because the client connects to it and stopped() probes it; the passive port
        // needs no record.
        port = freePort();
        ((EditText) form.findViewById(R.id.editText_port)).setText(Integer.toString(port));
        ((EditText) form.findViewById(R.id.editText_passive)).setText(Integer.toString(freePort()));
        ((EditText) form.findViewById(R.id.editText_userId)).setText("user");
        ((EditText) form.findViewById(R.id.editText_userPwd)).setText("pass");
        // Idling applies the spinner selection and text changes before the start press reads the
        // form.
        ShadowLooper.idleMainLooper();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The test plays the system: it runs the service the fragment starts, then hands its binder
        // to the fragment's connection (Robolectric's own bind would hand over none).
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, FtpService.class));
        form.findViewById(R.id.btn_start).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // This is startId 1; later commands in the tests use 2.
        service = Robolectric.buildService(FtpService.class, started).create().startCommand(0, 1);
        // The binder is handed over only once the server reports that it is running.
        waitFor(FtpService::isRunningFTP);
        // get(0) assumes the fragment's connection is the only bound one at this point.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(started.getComponent(), service.get().onBind(started));
    }

    /** Delivers the stop intent sent through a PendingIntent; the port is closed after it. */
    private void stopped() {
        // The next started service intent is the stop, sent through a notification PendingIntent
        // or by the confirm dialog.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        service.unbind();
        assertFalse(FtpService.isRunningFTP());
        // Connecting must fail. If it succeeds, the AssertionError is not an IOException, so it
        // escapes the catch and fails the test.
        try (Socket s = new Socket("127.0.0.1", port)) {
            throw new AssertionError("port still open");
        } catch (IOException refused) {
            // expected
        }
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for a free ephemeral port, and the socket is closed on return so
        // the server can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
