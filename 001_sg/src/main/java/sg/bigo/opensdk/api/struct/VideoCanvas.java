/*
 * Pairs a user id with an optional renderer canvas, plus render mode and orientation fields that
 * the constructor leaves at 0; ordering is handed to the canvas.
 */
package sg.bigo.opensdk.api.struct;

import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.doc.DocIgnore;

@DataClass
public class VideoCanvas implements Comparable<VideoCanvas> {
  public long uid;

  @DocIgnore
  public int renderMode;

  @DocIgnore
  public int orientation;

  @Nullable
  public final RendererCanvas rendererCanvas;

  public VideoCanvas(long uid, RendererCanvas rCanvas) {
    super();
    this.uid = uid;
    
    this.rendererCanvas = rCanvas;
  }

  
  @Deprecated
  @Override
  public int compareTo(VideoCanvas another) {
    // Returns 0, treated as equal, for null, for itself or when this object has no canvas; the
    // comparison reaches RendererCanvas only when this canvas exists.
    if (another == null || another == this || rendererCanvas == null) return 0;
    return rendererCanvas.compareTo(another.rendererCanvas);
  }

  @Deprecated
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("VideoCanvas{");
    sb.append("uid=").append(uid);
    sb.append(", renderMode=").append(renderMode);
    sb.append(", orientation=").append(orientation);
    sb.append(", rendererCanvas=").append(rendererCanvas);
    sb.append('}');
    return sb.toString();
  }
}
