/*
 * Shows a dialog saying that the chosen renderer is already playing, and lets the user either
 * attach to what it plays or start the current media anyway. PlayStateChecker posts it as a
 * Runnable to its handler, so the dialog is built on that handler's thread. Both buttons cancel
 * the dialog and pass the same device identifier, name and seek support to the checker's callback.
 * They differ only in the metadata passed: null to attach, or the checker's metadata to start.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import uk.org.dradafen.cast.castLocal.ptc.R;

public final class AlreadyPlayingDialog implements Runnable {

        /**
         * Supplies the host activity, the callback, the device udn and the metadata to start.
         */
        public final PlayStateChecker checker;

        public final String deviceName;

        /**
         * True when the renderer lists REL_TIME among its seek modes, as PlayStateChecker works
         * out; it is passed on unchanged.
         */
        public final Boolean seekable;

        public AlreadyPlayingDialog(PlayStateChecker checker,
                                    String deviceName, Boolean seekable
        ) {
            this.checker = checker;
            this.deviceName = deviceName;
            this.seekable = seekable;
        } // AlreadyPlayingDialog

        @Override
        public void run() {
            final AlertDialog.Builder builder = new AlertDialog.Builder
            (
                    (Activity) checker.host
            );
            builder.setMessage(R.string.already_playing);
            builder.setCancelable(true);
            final DialogInterface.OnClickListener attachListener = new DialogInterface
                    .OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int which)
                {
                    di.cancel();
                    checker.callback.playOnRemote
                            (
                                    checker.udn,
                                    deviceName,
                                    seekable,
                                    null
                            );
                } // onClick
            };
            builder.setPositiveButton(R.string.attach, attachListener);
            final DialogInterface.OnClickListener startListener = new DialogInterface
                    .OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.cancel();
                    checker.callback.playOnRemote
                            (
                                    checker.udn,
                                    deviceName,
                                    seekable,
                                    checker.metadata
                            );
                } // onClick
            };
            builder.setNegativeButton(R.string.start_anyway, startListener);
            final AlertDialog alert = builder.create();
            alert.show();
        } // run

    } // AlreadyPlayingDialog
