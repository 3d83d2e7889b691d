/*
 * Handles the HTTP reply to an LBS query and applies the server's IP list, URL list and proxy list
 * to the manager. pendingAddresses holds a fallback set of addresses. A non-empty ip_list clears
 * it. Any other path, such as a bad status, an empty body, unparsable JSON or an unusable ip_list,
 * leaves it in place, and it is applied after parsing. The labeled block lets each failed check
 * jump straight to that final step.
 */
package sg.bigo.opensdk.rtm.internal.lbs;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.bigo.opensdk.rtm.internal.http.HttpFetcher;

final class LbsResponseHandler implements HttpFetcher.ResponseCallback {
    final List pendingAddresses;
    final LbsManager manager;

    LbsResponseHandler(final LbsManager manager, final List pendingAddresses) {
        this.manager = manager;
        this.pendingAddresses = pendingAddresses;
    }

    @Override
    public final void onResponse(final int statusCode, final byte[] body) {
        parse: {
            // Only status 200 with a non-empty body that parses as JSON gets past these checks.
            if (statusCode != 200) {
                break parse;
            }
            if (body == null || body.length <= 0) {
                break parse;
            }
            final JSONObject json = LbsManager.parseJson(new String(body, Charset.forName("UTF-8")).trim());
            if (json == null) {
                break parse;
            }
            final JSONArray ipList = json.optJSONArray("ip_list");
            if (ipList != null) {
                final ArrayList<InetSocketAddress> ips = toAddresses(ipList);
                // A usable server list replaces the fallback, and clearing the list stops the
                // final step from applying it as well.
                if (!ips.isEmpty()) {
                    LbsManager.applyIpList(this.manager, ips);
                    this.pendingAddresses.clear();
                }
            }
            // A missing version reads as 0, and the short cast wraps large values, so 70000
            // becomes 4464.
            final short urlVersion = (short)json.optInt("url_version");
            final JSONArray urlList = json.optJSONArray("url_list");
            if (urlList != null) {
                final ArrayList<String> urls = new ArrayList<String>();
                String url;
                for (int j = 0; j < urlList.length(); ++j) {
                    url = urlList.optString(j);
                    // Blank entries are skipped rather than passed on.
                    if (!TextUtils.isEmpty(url)) {
                        urls.add(url);
                    }
                }
                // The list is applied only with 1 to 30 entries; a longer list is ignored as a
                // whole, not trimmed.
                if (!urls.isEmpty() && urls.size() <= 30) {
                    LbsManager.applyUrlList(this.manager, urlVersion, urls);
                }
            }
            final short proxyVersion = (short)json.optInt("proxy_version");
            final JSONArray proxyList = json.optJSONArray("proxy_list");
            if (proxyList != null) {
                final ArrayList<InetSocketAddress> proxies = toAddresses(proxyList);
                // A proxy list needs a positive version, so a missing version of 0 drops the list
                // even when it has entries.
                if (proxyVersion > 0 && !proxies.isEmpty()) {
                    LbsManager.applyProxyList(this.manager, proxyVersion, proxies);
                }
            }
        }
        // Reached from every path, so the fallback addresses are still used after a failed or
        // partial reply.
        if (!this.pendingAddresses.isEmpty()) {
            LbsManager.applyPendingAddresses(this.manager, this.pendingAddresses);
        }
    }

    /**
     * Reads the ip and port of each entry. The port arrives as an unsigned 16-bit value. An entry
     * whose ip fails to resolve, or whose port the socket address rejects, is logged and skipped.
     * The other entries still count.
     */
    private static ArrayList<InetSocketAddress> toAddresses(final JSONArray entries) {
        final ArrayList<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>();
        for (int i = 0; i < entries.length(); ++i) {
            final JSONObject entry = entries.optJSONObject(i);
            final String ip = entry.optString("ip");
            // Masking to 16 bits turns -1 into 65535 and 70000 into 4464 before the address is
            // built.
            final int port = entry.optInt("port") & 0xFFFF;
            try {
                addresses.add(new InetSocketAddress(InetAddress.getByName(ip), port));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return addresses;
    }
}
