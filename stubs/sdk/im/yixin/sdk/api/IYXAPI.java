// Stand-in for the Yixin SDK: the share API of one app id.
package im.yixin.sdk.api;

public interface IYXAPI {

    boolean registerApp();

    /** Sends a share request; false when the app id is not registered. */
    boolean sendRequest(SendMessageToYX.Req req);
}
