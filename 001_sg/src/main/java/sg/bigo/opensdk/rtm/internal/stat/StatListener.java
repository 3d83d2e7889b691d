/*
 * Callback interface with an entry, exit and error hook, each per group id.
 */
package sg.bigo.opensdk.rtm.internal.stat;

/**
 * 统计回调接口
 */
public interface StatListener {

  void onEnter(int groupId);

  void onExit(int groupId);

  void onError(int groupId);
}
