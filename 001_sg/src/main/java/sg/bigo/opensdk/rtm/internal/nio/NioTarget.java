/*
 * Callbacks that a registered channel's owner supplies to the selector loop.
 */
package sg.bigo.opensdk.rtm.internal.nio;

import java.nio.channels.SelectableChannel;

interface NioTarget {
    boolean isConnectPending();

    SelectableChannel getChannel();

    void onWritable();

    void onReadable();
}
