/*
 * Reads one text message from an open Wear channel in the background and, on success, hands it to
 * the WearHelper's broadcastReceivedMessage on the main thread. communicate() reads the whole
 * stream into a string and stores it, with the channel's node id and path, in the message field,
 * which onComplete() reads later.
 */
package com.welvatro.demo.lib.wear;

import com.welvatro.demo.lib.ThreadingUtils;
import com.welvatro.util.IOUtils;
import com.welvatro.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class AsyncMessageRead extends AsyncComm {

    protected final Channel channel;
    protected final WearHelper wearHelper;
    protected Message.ReceivedText message;

    public AsyncMessageRead(Channel channel, WearHelper wearHelper) {
        this.channel = channel;
        this.wearHelper = wearHelper;
    }

    @Override
    protected boolean communicate(GoogleApiClient googleApiClient) {
        String text = readFromChannelToString(googleApiClient);
        if (text != null) {
            message = new Message.ReceivedText(channel.getNodeId(), channel.getPath(), text);
        }
        // message stays null when reading failed, so the task result is false and nothing is
        // broadcast.
        return message != null;
    }

    protected String readFromChannelToString(GoogleApiClient googleApiClient) {
        final String LOG_ID = getLogId();
        InputStream inputStream;
        String stringFromChannel = null;

        // An interrupt task with 10000 ms is armed around each blocking step. A false return from
        // cancel() is logged as the task having already run.
        final ThreadingUtils.InterruptTask openingInterruptTask = ThreadingUtils.interruptIn(Thread.currentThread(), 10000);
        Channel.GetInputStreamResult inputStreamResult = channel.getInputStream(googleApiClient).await(6, TimeUnit.SECONDS);
        if (!openingInterruptTask.cancel()) {
            Log.w(LOG_ID, "Interrupt task ran");
        }
        // Thread.interrupted() also clears the flag, so a late interrupt does not carry into the
        // steps that follow.
        if (Thread.interrupted()) {
            Log.w(LOG_ID, "Danger! Wear does NOT support interrupts!");
        }

        // A failed status ends the read with null before any stream is touched.
        if (!inputStreamResult.getStatus().isSuccess()) {
            Log.w(LOG_ID, "Couldn't read channel input!");
            return null;
        } else {
            Log.i(LOG_ID, "Opened channel input");
        }
        final ThreadingUtils.InterruptTask readingInterruptTask = ThreadingUtils.interruptIn(Thread.currentThread(), 10000);
        inputStream = inputStreamResult.getInputStream();
        try {
            // An IOException is logged and leaves the string null. The stream is closed in every
            // case.
            stringFromChannel = IOUtils.readStreamToString(inputStream);
        } catch (IOException e) {
            Log.e(LOG_ID, "Couldn't read message from " + channel.getNodeId(), e);
        } finally {
            IOUtils.closeSilently(inputStream);
        }
        if (!readingInterruptTask.cancel()) {
            Log.w(LOG_ID, "----------- Reading interrupt task ran for " + Thread.currentThread().getName());
        }
        if (Thread.interrupted()) {
            Log.w(LOG_ID, "----------- Danger! Wear does NOT support interrupts!");
        }
        return stringFromChannel;
    }

    @Override
    protected void onComplete(boolean success) {
        super.onComplete(success);
        if (success) {
            wearHelper.broadcastReceivedMessage(message);
        }
    }
}
