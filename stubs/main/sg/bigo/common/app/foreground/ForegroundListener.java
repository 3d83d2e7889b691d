/*
 * Stand-in for the outside common library (sg.bigo.common), which no registry serves: told when
 * the app moves between foreground and background.
 */
package sg.bigo.common.app.foreground;

public interface ForegroundListener {
    void markForeground(boolean isForeground);
}
