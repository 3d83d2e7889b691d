/*
 * Holds a proxy endpoint as an int address and a short port, plus optional auth credentials, and
 * turns it into socket addresses and a cached "ip:port" string. It can be built from raw values,
 * copied from another ProxyConfig, or rebuilt from a Parcel, and every constructor recomputes the
 * display string. writeToParcel writes the IP, the port widened to an int, then the user name and
 * password. The Parcel constructor reads them back in that same order, so the two must change
 * together.
 */
package sg.bigo.opensdk.rtm.internal.proxy;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import sg.bigo.opensdk.rtm.internal.ProxyConfig;
import sg.bigo.opensdk.utils.NetworkUtils;

public class ProxyInfo implements Parcelable, Serializable, ProxyConfig {
    private int mProxyIp = 0;
    private short mProxyPort = 0;

    private String mAuthUserName;
    private String mAuthPassword;

    private String mProxyIpStr = null;

    public ProxyInfo(int proxyIp, short proxyPort, String name, String passwd) {
        this.mProxyIp = proxyIp;
        this.mProxyPort = proxyPort;
        this.mAuthUserName = name;
        this.mAuthPassword = passwd;

        // The port is stored signed, so & 0xFFFF recovers ports above 32767; for example, a stored
        // (short) -1 prints as 65535.
        this.mProxyIpStr = (NetworkUtils.intToIpString(this.mProxyIp) + ":") + (this.mProxyPort & 0xFFFF);
    }

    public ProxyInfo(ProxyConfig config) {
        this.mProxyIp = config.getProxyIp();
        this.mProxyPort = config.getProxyPort();
        this.mAuthUserName = config.getUserName();
        this.mAuthPassword = config.getPassword();

        this.mProxyIpStr = (NetworkUtils.intToIpString(this.mProxyIp) + ":") + (this.mProxyPort & 0xFFFF);
    }

    @Override
    public int getProxyIp() {
        return this.mProxyIp;
    }

    @Override
    public short getProxyPort() {
        return this.mProxyPort;
    }

    public InetSocketAddress getSocketAddress() {
        return new InetSocketAddress(NetworkUtils.intToIpString(this.mProxyIp), this.mProxyPort & 0xFFFF);
    }

    public InetAddress getInetAddress() {
        try {
            // Any lookup failure returns null instead of throwing.
            return InetAddress.getByName(NetworkUtils.intToIpString(this.mProxyIp));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isAuthEnabled() {
        // Auth counts as enabled only when both name and password are non-empty; either one alone
        // disables it.
        if (TextUtils.isEmpty(this.mAuthUserName) || TextUtils.isEmpty(this.mAuthPassword)) {
            return false;
        }
        return true;
    }

    @Override
    public String getUserName() {
        return this.mAuthUserName;
    }

    @Override
    public String getPassword() {
        return this.mAuthPassword;
    }

    public ProxyInfo(Parcel in) {
        this.mProxyIp = in.readInt();
        // writeInt at writeToParcel keeps the sign-extended value, so narrowing back to short
        // restores the original port bits.
        this.mProxyPort = (short) in.readInt();
        this.mAuthUserName = in.readString();
        this.mAuthPassword = in.readString();

        this.mProxyIpStr = (NetworkUtils.intToIpString(this.mProxyIp) + ":") + (this.mProxyPort & 0xFFFF);
    }

    @Override
    public String toString() {
        return this.mProxyIpStr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mProxyIp);
        dest.writeInt(this.mProxyPort);
        dest.writeString(this.mAuthUserName);
        dest.writeString(this.mAuthPassword);
    }

    public static final Creator<ProxyInfo> CREATOR = new Creator<ProxyInfo>() {
        @Override
        public ProxyInfo createFromParcel(Parcel in) {
            return new ProxyInfo(in);
        }

        @Override
        public ProxyInfo[] newArray(int size) {
            return new ProxyInfo[size];
        }
    };
}
