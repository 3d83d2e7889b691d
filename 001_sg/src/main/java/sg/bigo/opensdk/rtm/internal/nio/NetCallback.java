package sg.bigo.opensdk.rtm.internal.nio;

import java.nio.ByteBuffer;

/**
 * Events for one connection. onLinkConnected is handed the BaseConnection itself.
 */
public interface NetCallback {
    /**
     * 连接失败
     */
    void onError();

    void onBytes(ByteBuffer response);

    /**
     * link连接成功时回调
     **/
    void onConnected();

    /**
     * 连接关闭时
     **/
    void onClosed();

    void onLinkConnected(BaseConnection connection);
}
