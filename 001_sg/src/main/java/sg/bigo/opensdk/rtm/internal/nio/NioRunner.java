/*
 * Runs one process-wide selector thread that dispatches readiness events to registered NioTarget
 * channels. register starts the thread lazily, then registers a channel while holding a
 * ReentrantLock. Before each select, the loop takes and releases the same lock, so a registration
 * in progress finishes before the thread blocks again. For each ready key the loop calls
 * onReadable; then it switches interest to read and calls onWritable; after a connect event it
 * re-enables both read and write.
 */
package sg.bigo.opensdk.rtm.internal.nio;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import sg.bigo.opensdk.utils.Log;

public final class NioRunner implements Runnable {
    private static final String TAG = "NIORunner";
    private static final NioRunner instance = new NioRunner();
    private volatile Selector selector;
    private volatile Thread thread;
    private volatile boolean running;

    public static NioRunner getInstance() {
        return instance;
    }

    private synchronized void startThread() {
        // The method is synchronized and checks thread, so only the first successful call opens
        // the selector and starts the loop. If Selector.open fails, thread stays null and the next
        // register call tries again.
        if (thread != null) {
            //已启动
            return;
        }
        try {
            selector = Selector.open();
        } catch (Exception e) {
            Log.e(TAG, "NIO selector.open", e);
            running = false;
            return;
        }

        //由于陷入阻塞，进入Selector.select()后可能无法马上注册，注销Channel，改变interest_ops等；
        //因此自旋时，需要wakeup()，或者调用select(long)
        thread = new Thread(this, "yymeet-NetLoop");
        Log.i(TAG, "NIO selector thread starting...");
        running = true;
        thread.start();
    }

    private final ReentrantLock lock = new ReentrantLock();

    public final void register(NioTarget target, int ops) {
        startThread();
        if (target == null) {
            Log.e(TAG, "null NIORunnable");
            return;
        }
        if (selector == null) {
            Log.e(TAG, "mSelector is not started yet");
            return;
        }
        lock.lock();
        try {
            //wakeup的作用是让select()及时返回
            selector.wakeup();
            //因为线程经常阻塞在select()，在select()停放时，register必然得不到锁；
            //唤醒后自旋时，register持锁，后续selector.select()不返回，只能等到下次循环等超时；
            //故为避免register与select竞争，使用可重入锁保护
            SelectableChannel channel = target.getChannel();
            if (channel != null) {
                // Registering an already-registered channel with the same selector replaces its
                // interest set and attachment. The loop relies on this to switch between read-only
                // and read-write interest.
                channel.register(selector, ops, target);
            }
        } catch (ClosedChannelException e) {
            Log.w(TAG, "nio channel closed", e);
        } finally {
            lock.unlock();
        }
    }

    public final void closeChannel(SocketChannel channel) {
        try {
            Selector selector = this.selector;
            if (selector != null) {
                // Closing under the lock after a wakeup keeps the close from interleaving with a
                // register call. Closing a channel also cancels its selection keys.
                lock.lock();
                try {
                    selector.wakeup();
                    selector.keys();
                    channel.close();
                } finally {
                    lock.unlock();
                }
            } else {
                channel.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "close socket channel throws exception", e);
        }
    }

    @Override
    public final void run() {
        Log.i(TAG, "NIO selector thread started");
        while (running) {
            // Taking and releasing the lock at once blocks only while a register call holds it, so
            // that call finishes before select runs.
            lock.lock();
            lock.unlock();
            try {
                try {
                    // select returns after at most one second even when no events arrive, so
                    // running is rechecked regularly.
                    selector.select(1000L);
                } catch (CancelledKeyException cke) {
                    continue;
                }
                Iterator selectedKeys = this.selector.selectedKeys().iterator();
                while (selectedKeys.hasNext()) {
                    SelectionKey key = (SelectionKey) selectedKeys.next();
                    try {
                        NioTarget target = (NioTarget) key.attachment();
                        if (target == null) {
                            continue;
                        }
                        if (!key.isValid()) {
                            continue;
                        }
                        // A target whose channel has become null gets its key cancelled, so the
                        // selector stops reporting it.
                        if (target.getChannel() == null) {
                            key.cancel();
                            continue;
                        }
                        if (key.isReadable()) {
                            target.onReadable();
                        }
                        // onReadable may close the channel, so validity is rechecked before each
                        // further event is handled.
                        if (!key.isValid()) {
                            continue;
                        }
                        if (key.isWritable()) {
                            //写回调前改回只关注读事件
                            register(target, SelectionKey.OP_READ);
                            target.onWritable();
                        }
                        if (!key.isValid()) {
                            continue;
                        }
                        if (key.isConnectable() && target.isConnectPending()) {
                            //恢复读写
                            register(target, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        }
                    } catch (CancelledKeyException cke) {
                        Log.d(TAG, "Key is canceled", cke);
                    } finally {
                        // The key is removed in finally so that every key, handled or failed,
                        // leaves the selected set. Otherwise it would be reported again on the
                        // next pass.
                        selectedKeys.remove();
                    }
                }
            } catch (Exception e) {
                // Any other exception is logged, and the loop keeps going while running is true.
                Log.e(TAG, "NIO selector thread exception", e);
            }
        }
        Log.i(TAG, "NIO selector thread stopped");
    }
}
