/*
 * Stand-in for the outside common library (sg.bigo.common), which no registry serves: the
 * network listener that LbsImpl implements; z(online) is called on every connectivity change.
 */
package sg.bigo.common.y;

public interface x {
    void z(boolean online);
}
