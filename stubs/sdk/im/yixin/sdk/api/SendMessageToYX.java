// Stand-in for the Yixin SDK: the send-message request.
package im.yixin.sdk.api;

public class SendMessageToYX {

    public static class Req {
        public String transaction;
        public YXMessage message;
        /** 0 a friend chat, 1 the timeline. */
        public int scene;
    }
}
