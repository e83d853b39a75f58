package app.session;

import android.annotation.TargetApi;

import java.util.HashSet;

import framework.RemoteClient;
import logging.Logger2;
import model.CastSessionState;

@TargetApi(30)
public final class TransferController {
    public static final Logger2 LOGGER = new Logger2("TransferController");
    public RemoteClient remoteMediaClient;
    public CastSessionState castSession;
    public int retryCount = 0;
    public ResultCompleter<Void> pendingResult;
    public final HashSet listeners = new HashSet();
}
