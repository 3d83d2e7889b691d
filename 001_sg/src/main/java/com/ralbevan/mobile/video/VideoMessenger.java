/*
 * Sends command codes to a receiver through the Android Messenger stored in the public messenger
 * field, which must be set before any send. A command travels in the Message's what field, with an
 * optional long in its Bundle under "info" or a long array under "infos". A null messenger is
 * logged and the command dropped. Send failures are caught and logged, so callers never see an
 * exception.
 */
package com.ralbevan.mobile.video;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.ralbevan.mobile.util.Logger;

public final class VideoMessenger {
  public Messenger messenger;

  public final void sendCmd(int cmd) {
    if (messenger == null) {
      Logger.warn("yy-biz", "sendSimpleCmd: null mMessenger");
      return;
    }
    try {
      messenger.send(Message.obtain(null, cmd));
    } catch (Exception e) {
      Logger.errorWithThrowable("yy-biz", "send message to Video CallBack failed", e);
    }
  }

  public final void sendCmdWithLong(int cmd, long msg) {
    if (messenger == null) {
      Logger.warn("yy-biz", "sendSimpleCmd: null mMessenger");
      return;
    }
    try {
      // Message.obtain reuses a pooled Message; the receiver reads cmd from what and the value
      // from getData().getLong("info").
      Message msgTo = Message.obtain(null, cmd);
      Bundle bundle = new Bundle();
      bundle.putLong("info", msg);
      msgTo.setData(bundle);
      messenger.send(msgTo);
    } catch (Exception e) {
      Logger.errorWithThrowable("yy-biz", "send message to Video CallBack failed", e);
    }
  }

  public final void sendCmdWithLongs(int cmd, long[] msgs) {
    if (messenger == null) {
      Logger.error("yy-biz", "sendSimpleCmd: null mMessenger");
      return;
    }
    try {
      Message msgTo = Message.obtain(null, cmd);
      Bundle bundle = new Bundle();
      bundle.putLongArray("infos", msgs);
      msgTo.setData(bundle);
      messenger.send(msgTo);
    } catch (Exception e) {
      Logger.errorWithThrowable("yy-biz", "send message to Video CallBack failed", e);
    }
  }
}
