package com.brisanor.android.cmn.network;

public interface INetworkRequest {

    void runWithCompletionHandler(CompletionHandler handler);

    interface CompletionHandler {
        void onSuccess(Object result);

        void onError(Exception e);
    }

    interface ProgressHandler {
        void onProgress(int loadedBytes, int totalBytes);
    }
}
