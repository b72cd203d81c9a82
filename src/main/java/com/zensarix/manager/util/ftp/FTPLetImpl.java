/*
 * Reports FTP server session events as text lines to a single listener held in mCallback. The
 * server invokes each overridden hook. Each hook builds a line from an event tag, the current time
 * formatted by Util.getDate and the client's address, passes it to the listener, then returns the
 * DefaultFtplet result, so the server's handling is not altered. A listener is attached with
 * setListener and dropped in destroy; while none is attached, the hooks only delegate. Events are
 * reported only for sessions that expose a client address.
 */
package com.zensarix.manager.util.ftp;

import com.zensarix.manager.service.FtpService;
import com.zensarix.manager.util.Util;

import java.io.IOException;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;

public class FTPLetImpl extends DefaultFtplet {

    /**
     * Receives every history line through onHistry. It is null until setListener is called and
     * again after destroy, and while it is null the hooks skip reporting.
     */
    private FtpService.FtpHistoryListener mCallback;

    public FTPLetImpl () { }

    @Override
    public FtpletResult onLogin (FtpSession session, FtpRequest request) throws FtpException, IOException {
        // Sessions without a client address produce no line, and the guard also keeps the address
        // from being read off a null session; the output is shaped like "[Connect] [<formatted
        // time>] \n" followed by the address text.
        if (session != null && session.getClientAddress() != null) {
            // Concatenating with an empty string turns the address object into its text form.
            String address = session.getClientAddress() + "";
            if (mCallback != null) {
                mCallback.onHistry("[Connect] ["+Util.getDate(System.currentTimeMillis())+"] \n" + address);
            }
        }
        // Returning the superclass result keeps the default decision for the login, so reporting
        // never changes how the server proceeds.
        return super.onLogin(session, request);
    }

    @Override
    public FtpletResult onDisconnect (FtpSession session) throws FtpException, IOException {
        if (session != null && session.getClientAddress() != null) {
            String address = session.getClientAddress() + "";
            if (mCallback != null) {
                mCallback.onHistry("[Disconnect] ["+Util.getDate(System.currentTimeMillis())+"] \n" + address);
            }
        }
        // Follows the onLogin pattern with a Disconnect tag; this hook receives no request
        // argument.
        return super.onDisconnect(session);
    }

    /**
     * The download, delete, upload and rename hooks below follow the onLogin pattern and differ
     * only in their tag, so each operation is reported twice, once as Start and once as End.
     */
    @Override
    public FtpletResult onDownloadStart (FtpSession session, FtpRequest request) throws FtpException, IOException {
        if (session != null && session.getClientAddress() != null) {
            String address = session.getClientAddress() + "";
            if (mCallback != null) {
                mCallback.onHistry("[Download Start] ["+Util.getDate(System.currentTimeMillis())+"] \n" + address);
            }
        }
        return super.onDownloadStart(session, request);
    }

    @Override
    public FtpletResult onDownloadEnd (FtpSession session, FtpRequest request) throws FtpException, IOException {
        if (session != null && session.getClientAddress() != null) {
            String address = session.getClientAddress() + "";
            if (mCallback != null) {
                mCallback.onHistry("[Download End] ["+Util.getDate(System.currentTimeMillis())+"] \n" + address);
            }
        }
        return super.onDownloadEnd(session, request);
    }

    @Override
    public FtpletResult onDeleteStart (FtpSession session, FtpRequest request) throws FtpException, IOException {
        if (session != null && session.getClientAddress() != null) {
            String address = session.getClientAddress() + "";
            if (mCallback != null) {
                mCallback.onHistry("[Delete Start] ["+Util.getDate(System.currentTimeMillis())+"] \n" + address);
            }
        }
        return super.onDeleteStart(session, request);
    }

    @Override
    public FtpletResult onDeleteEnd (FtpSession session, FtpRequest request) throws FtpException, IOException {
        if (session != null && session.getClientAddress() != null) {
            String address = session.getClientAddress() + "";
            if (mCallback != null) {
                mCallback.onHistry("[Delete End] ["+Util.getDate(System.currentTimeMillis())+"] \n" + address);
            }
        }
        return super.onDeleteEnd(session, request);
    }

    @Override
    public FtpletResult onUploadStart (FtpSession session, FtpRequest request) throws FtpException, IOException {
        if (session != null && session.getClientAddress() != null) {
            String address = session.getClientAddress() + "";
            if (mCallback != null) {
                mCallback.onHistry("[Upload Start] ["+Util.getDate(System.currentTimeMillis())+"] \n" + address);
            }
        }
        return super.onUploadStart(session, request);
    }

    @Override
    public FtpletResult onUploadEnd (FtpSession session, FtpRequest request) throws FtpException, IOException {
        if (session != null && session.getClientAddress() != null) {
            String address = session.getClientAddress() + "";
            if (mCallback != null) {
                mCallback.onHistry("[Upload End] ["+Util.getDate(System.currentTimeMillis())+"] \n" + address);
            }
        }
        return super.onUploadEnd(session, request);
    }

    @Override
    public FtpletResult onRenameStart (FtpSession session, FtpRequest request) throws FtpException, IOException {
        if (session != null && session.getClientAddress() != null) {
            String address = session.getClientAddress() + "";
            if (mCallback != null) {
                mCallback.onHistry("[Rename Start] ["+Util.getDate(System.currentTimeMillis())+"] \n" + address);
            }
        }
        return super.onRenameStart(session, request);
    }

    @Override
    public FtpletResult onRenameEnd (FtpSession session, FtpRequest request) throws FtpException, IOException {
        if (session != null && session.getClientAddress() != null) {
            String address = session.getClientAddress() + "";
            if (mCallback != null) {
                mCallback.onHistry("[Rename End] ["+Util.getDate(System.currentTimeMillis())+"] \n" + address);
            }
        }
        return super.onRenameEnd(session, request);
    }

    @Override
    public void destroy() {
        // Clearing the listener after the superclass teardown stops further history lines and
        // releases the listener reference.
        super.destroy();
        mCallback = null;
    }

    public void setListener (FtpService.FtpHistoryListener callback) {
        // Replaces any previous listener; passing null silences reporting.
        mCallback = callback;
    }
}
