// Stand-in for ShareSDK: one share platform (QQ, QZone, Wechat ...). The share service is not rebuilt:
// the platform keeps the last ShareParams it was handed and reports the outcome a test set (complete by default).
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

    public static final int ACTION_SHARE = 9;
    public static final int RESULT_COMPLETE = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_CANCEL = 3;

    private final String name;
    private PlatformActionListener listener;
    private ShareParams lastShare;
    private boolean valid;
    private int result = RESULT_COMPLETE;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** True once a share went through, which authorizes the platform. */
    public boolean isValid() {
        return valid;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** For a test: the outcome of the next shares (RESULT_COMPLETE, RESULT_ERROR or RESULT_CANCEL). */
    public void setResult(int result) {
        this.result = result;
    }

    public ShareParams getLastShare() {
        return lastShare;
    }

    /**
     * Keeps the params and reports: a cancel comes from the user, on the main thread; complete and
     * error come from the sending thread.
     */
    public void share(ShareParams params) {
        lastShare = params;
        final PlatformActionListener l = listener;
        final int outcome = result;
        if (l == null) {
            return;
        }
        if (outcome == RESULT_CANCEL) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    l.onCancel(Platform.this, ACTION_SHARE);
                }
            });
            return;
        }
        Thread sender = new Thread(new Runnable() {
            public void run() {
                if (outcome == RESULT_ERROR) {
                    l.onError(Platform.this, ACTION_SHARE, new Throwable(name + " share failed"));
                } else {
                    valid = true;
                    l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        });
        sender.setDaemon(true);
        sender.start();
    }

    /** What is shared: title, text, links and image. */
    public static class ShareParams {
        public String title;
        public String titleUrl;
        public String text;
        public String imagePath;
        public String imageUrl;
        public String url;
        public String comment;
        public String site;
        public String siteUrl;
    }
}
