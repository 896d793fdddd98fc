package com.chat.base.net.ud;

/** Progress of uploads and downloads: the listener a transfer reports to, on the main thread. */
public class WKProgressManager {

    public interface IProgress {
        void onProgress(Object tag, int progress);

        void onSuccess(Object tag, String path);

        void onFail(Object tag, String path);
    }
}
