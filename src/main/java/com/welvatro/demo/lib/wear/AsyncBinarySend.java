/*
 * Background task that serializes a Message.Binary into a Wear Asset and passes both to
 * WearHelper.sendBinaryToWear().
 */
package com.welvatro.demo.lib.wear;

import com.welvatro.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;

import java.io.IOException;

public class AsyncBinarySend extends AsyncComm {

    protected final Message.Binary binary;

    public AsyncBinarySend(Message.Binary binary) {
        this.binary = binary;
    }

    @Override
    protected boolean communicate(GoogleApiClient googleApiClient) {
        try {
            final Asset asset = binary.getObjectAsDataAsset();
            WearHelper.sendBinaryToWear(googleApiClient, binary, asset);
        } catch (IOException e) {
            Log.e(getLogId(), "Couldn't serialize object to byte[].", e);
            // Only a serialization failure is reported as false. The result is true once
            // sendBinaryToWear() returns.
            return false;
        }
        return true;
    }
}
