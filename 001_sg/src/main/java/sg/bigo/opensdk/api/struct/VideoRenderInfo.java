/*
 * Holds per-user render settings and a clip rectangle, with value equality over uid, renderMode,
 * orientation and clipBounds, so instances can be compared or used as hash keys.
 */
package sg.bigo.opensdk.api.struct;

import android.graphics.Rect;

import sg.bigo.common.annotation.NonNull;

public class VideoRenderInfo {
  
  public long uid;

  
  public int renderMode;

  
  public int orientation;

  
  @NonNull
  public Rect clipBounds = new Rect();

  /**
   * Writes into the existing Rect rather than replacing it, so any holder of clipBounds sees the
   * change; since clipBounds feeds equals and hashCode, don't call this while the object is a hash
   * key.
   */
  public void setClipBounds(int left, int top, int right, int bottom) {
    clipBounds.left = left;
    clipBounds.top = top;
    clipBounds.right = right;
    clipBounds.bottom = bottom;
  }

  public VideoRenderInfo(long uid) {
    this(uid, 0, 0);
  }

  public VideoRenderInfo(long uid, int renderMode, int orientation) {
    this.uid = uid;
    this.renderMode = renderMode;
    this.orientation = orientation;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof VideoRenderInfo)) return false;
    VideoRenderInfo other = (VideoRenderInfo) o;
    return uid == other.uid &&
        renderMode == other.renderMode &&
        orientation == other.orientation &&
        clipBounds.equals(other.clipBounds);
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit uid into 32 bits as Long.hashCode does; for example, uid 0x100000002 gives
    // 2 ^ 1 = 3.
    int result = (int) (uid ^ (uid >>> 32));
    result = 31 * result + renderMode;
    result = 31 * result + orientation;
    result = 31 * result + clipBounds.hashCode();
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("VideoRenderInfo{");
    sb.append("uid=").append(uid);
    sb.append(", renderMode=").append(renderMode);
    sb.append(", orientation=").append(orientation);
    sb.append(", clipBounds=").append(clipBounds);
    sb.append('}');
    return sb.toString();
  }
}
