package sg.bigo.opensdk.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.lbs.proto.CheckToken;
import sg.bigo.opensdk.lbs.proto.CheckTokenRes;
import sg.bigo.opensdk.lbs.proto.GetMediaServerRes;
import sg.bigo.opensdk.lbs.proto.GetSidByChannelNameReq;
import sg.bigo.opensdk.lbs.proto.GetSidByChannelNameRes;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUid;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUidRes;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUserAccount;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUserAccountRes;
import sg.bigo.opensdk.lbs.proto.GetUserListInfoReq;
import sg.bigo.opensdk.lbs.proto.GetUserListInfoRes;
import sg.bigo.opensdk.lbs.proto.JoinChannelRes;
import sg.bigo.opensdk.lbs.proto.ReGetMediaServer;
import sg.bigo.opensdk.lbs.proto.RegisterLocalUserAccount;
import sg.bigo.opensdk.lbs.proto.RegisterLocalUserAccountRes;
import sg.bigo.opensdk.lbs.proto.SDKJoinChannel;
import sg.bigo.opensdk.lbs.proto.SetRoomPriUserListReq;
import sg.bigo.opensdk.lbs.proto.SetRoomPriUserListRes;
import sg.bigo.opensdk.lbs.proto.Token;
import sg.bigo.opensdk.lbs.proto.TokenRes;
import sg.bigo.opensdk.lbs.proto.UpdateLbsInfo;
import sg.bigo.opensdk.lbs.proto.UpdateLbsInfoRes;
import sg.bigo.opensdk.lbs.proto.room.KickUser;
import sg.bigo.opensdk.lbs.proto.room.KickUserRes;
import sg.bigo.opensdk.lbs.proto.room.SetPrivateRoomReq;
import sg.bigo.opensdk.lbs.proto.room.SetPrivateRoomRes;
import sg.bigo.opensdk.lbs.proto.room.SetPublicRoomReq;
import sg.bigo.opensdk.lbs.proto.room.SetPublicRoomRes;
import sg.bigo.opensdk.lbs.proto.room.UpdateRoomBlackListReq;
import sg.bigo.opensdk.lbs.proto.room.UpdateRoomBlackListRes;
import sg.bigo.opensdk.lbs.proto.z.SetPublishStreamUrl;
import sg.bigo.opensdk.lbs.proto.z.SetPublishStreamUrlRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.rtm.TestEnv;

/**
 * Stand-in for the LBS server: a TCP server on 127.0.0.1, on a port chosen at start, that speaks
 * the client's framing ([u32 length][u32 uri][u16][body], little-endian) and its side of the key
 * exchange (SessionCrypto), decodes each request with the project's proto classes and answers it
 * from the state it keeps: accounts and uids, channels with their sids, members, owners,
 * priority lists, kicks, black and white lists and publish URLs, and the tokens it issued.
 * Codes: 200 success, 404 unknown, 400 bad request, 10 token error, 3 user banned, 409 URL
 * already published, 408 media group (channel or member) gone.
 */
public final class LbsServer implements Closeable {
    public static final String HOST = "127.0.0.1";
    /** Lifetime of the tokens this server issues, and of a join without a token. */
    public static final int TOKEN_SECONDS = 3600;

    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    // test controls: how the next responses go on the wire
    private volatile boolean silent;
    private int splitNext;
    private int coalesceNext;
    private final ByteArrayOutputStream held = new ByteArrayOutputStream();

    // state
    private final Map<String, Integer> appIds = new HashMap<>();
    private final Map<String, Long> uidByAccount = new HashMap<>();
    private final Map<Long, String> accountByUid = new HashMap<>();
    private final Map<Long, String> appByUid = new HashMap<>();
    private long nextUid = 10000;
    private final Map<String, Channel> channelsByName = new HashMap<>();
    private final Map<Long, Channel> channelsBySid = new HashMap<>();
    private long nextSid = 5000000;
    private final Map<String, IssuedToken> tokens = new HashMap<>();
    private SDKJoinChannel lastJoin;

    static final class Channel {
        final String appId;
        final String name;
        final long sid;
        final long createdMs;
        long owner;
        long micVersion;
        final Map<Long, Long> members = new LinkedHashMap<>();
        final List<Long> priorityUids = new ArrayList<>();
        final Map<Long, Long> blockedUntilMs = new HashMap<>();
        final Set<Long> blackList = new LinkedHashSet<>();
        boolean privateRoom;
        final Set<Long> whiteList = new LinkedHashSet<>();
        final Set<String> publishUrls = new LinkedHashSet<>();

        Channel(String appId, String name, long sid, long createdMs) {
            this.appId = appId;
            this.name = name;
            this.sid = sid;
            this.createdMs = createdMs;
        }
    }

    static final class IssuedToken {
        final String appId;
        final String channelName;
        final long uid;
        final long expiresMs;

        IssuedToken(String appId, String channelName, long uid, long expiresMs) {
            this.appId = appId;
            this.channelName = channelName;
            this.uid = uid;
            this.expiresMs = expiresMs;
        }

        int remainingSeconds(long nowMs) {
            return (int) Math.max(0, (expiresMs - nowMs) / 1000);
        }
    }

    private LbsServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName(HOST));
        Thread acceptThread = new Thread(this::acceptLoop, "lbs-standin-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static LbsServer start() throws IOException {
        return new LbsServer();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The setting that points the client here: test mode on, 127.0.0.1 and this port. */
    public TestEnv testEnv() {
        final int port = getPort();
        return new TestEnv() {
            @Override
            public boolean isTestEnv() {
                return false;
            }

            @Override
            public boolean isTestMode() {
                return true;
            }

            @Override
            public String getTestLbsIp() {
                return HOST;
            }

            @Override
            public int getTestLbsPort() {
                return port;
            }
        };
    }

    /** How many client connections are open now. */
    public int connections() {
        return clients.size();
    }

    /** The last join request as it was received. */
    public synchronized SDKJoinChannel lastJoinRequest() {
        return lastJoin;
    }

    /** While silent, requests are read and left unanswered. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The next response goes out in two writes, apart in time. */
    public synchronized void splitNextResponse() {
        splitNext++;
    }

    /** The next count responses are held and go out together in one write. */
    public synchronized void coalesceNextResponses(int count) {
        coalesceNext = count;
    }

    /** A new token for the uid in the channel, valid for TOKEN_SECONDS, as the Token request issues it. */
    public synchronized String issueToken(String appId, String channelName, long uid) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        String token = sb.toString();
        tokens.put(token, new IssuedToken(appId, channelName, uid, System.currentTimeMillis() + TOKEN_SECONDS * 1000L));
        return token;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket), "lbs-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /*------------------------------ connection ------------------------------*/

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            SessionCrypto crypto = new SessionCrypto();
            byte[] clientKey = new byte[SessionCrypto.KEY_LENGTH];
            in.readFully(clientKey);
            if (!crypto.accept(clientKey, 0, clientKey.length, false)) {
                return;
            }
            out.write(crypto.publicKey());
            out.flush();
            readPackets(in, out, crypto);
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(socket);
        }
    }

    private void readPackets(InputStream in, OutputStream out, SessionCrypto crypto) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        while (true) {
            int n = in.read(chunk);
            if (n < 0) {
                return;
            }
            crypto.decrypt(chunk, 0, n);
            pending.write(chunk, 0, n);
            byte[] data = pending.toByteArray();
            int offset = 0;
            while (data.length - offset >= 4) {
                int length = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (length < 10) {
                    return;
                }
                if (data.length - offset < length) {
                    break;
                }
                ByteBuffer packet = ByteBuffer.wrap(Arrays.copyOfRange(data, offset, offset + length)).order(ByteOrder.LITTLE_ENDIAN);
                offset += length;
                if (silent) {
                    continue;
                }
                ProtoMessage res;
                try {
                    res = handle(packet.getInt(4), (ByteBuffer) packet.position(10));
                } catch (InvalidProtocolData e) {
                    continue;
                }
                if (res != null) {
                    send(out, crypto, res);
                }
            }
            pending.reset();
            pending.write(data, offset, data.length - offset);
        }
    }

    private void send(OutputStream out, SessionCrypto crypto, ProtoMessage res) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
        bb.position(10);
        res.marshall(bb);
        int length = bb.position();
        bb.putInt(0, length);
        bb.putInt(4, res.uri());
        bb.putShort(8, (short) 200);
        byte[] frame = Arrays.copyOf(bb.array(), length);
        boolean split;
        synchronized (this) {
            if (coalesceNext > 0) {
                held.write(frame, 0, frame.length);
                if (--coalesceNext > 0) {
                    return;
                }
                frame = held.toByteArray();
                held.reset();
            }
            split = splitNext > 0;
            if (split) {
                splitNext--;
            }
        }
        synchronized (out) {
            crypto.encrypt(frame, 0, frame.length);
            if (!split) {
                out.write(frame);
                out.flush();
                return;
            }
            int half = frame.length / 2;
            out.write(frame, 0, half);
            out.flush();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(frame, half, frame.length - half);
            out.flush();
        }
    }

    /*------------------------------ requests ------------------------------*/

    private synchronized ProtoMessage handle(int uri, ByteBuffer body) throws InvalidProtocolData {
        long now = System.currentTimeMillis();
        switch (uri) {
            case 768399: {
                UpdateLbsInfo req = new UpdateLbsInfo();
                req.unmarshall(body);
                UpdateLbsInfoRes res = new UpdateLbsInfoRes();
                res.seqId = req.seqId;
                res.hardcode.add(HOST);
                res.ports.add(getPort());
                return res;
            }
            case 25743: {
                RegisterLocalUserAccount req = new RegisterLocalUserAccount();
                req.unmarshall(body);
                RegisterLocalUserAccountRes res = new RegisterLocalUserAccountRes();
                res.seqId = req.seqId;
                res.userAccount = req.userAccount;
                if (isEmpty(req.userAccount)) {
                    res.code = 400;
                    return res;
                }
                String key = accountKey(req.appId, req.userAccount);
                Long uid = uidByAccount.get(key);
                if (uid == null) {
                    uid = nextUid++;
                    uidByAccount.put(key, uid);
                    accountByUid.put(uid, req.userAccount);
                    appByUid.put(uid, req.appId);
                }
                res.code = 200;
                res.uid = uid;
                return res;
            }
            case 28303: {
                GetUserInfoByUserAccount req = new GetUserInfoByUserAccount();
                req.unmarshall(body);
                GetUserInfoByUserAccountRes res = new GetUserInfoByUserAccountRes();
                res.seqId = req.seqId;
                res.appId = req.appId;
                res.userAccount = req.userAccount;
                Long uid = uidByAccount.get(accountKey(req.appId, req.userAccount));
                res.code = uid == null ? 404 : 200;
                res.uid = uid == null ? 0 : uid;
                return res;
            }
            case 28815: {
                GetUserInfoByUid req = new GetUserInfoByUid();
                req.unmarshall(body);
                GetUserInfoByUidRes res = new GetUserInfoByUidRes();
                res.seqId = req.seqId;
                res.uid = req.uid;
                res.appIdStr = req.appId;
                res.appId = appNumber(req.appId);
                String account = accountByUid.get(req.uid);
                boolean found = account != null && req.appId != null && req.appId.equals(appByUid.get(req.uid));
                res.code = found ? 200 : 404;
                res.userAccount = found ? account : "";
                return res;
            }
            case 56463: {
                GetUserListInfoReq req = new GetUserListInfoReq();
                req.unmarshall(body);
                GetUserListInfoRes res = new GetUserListInfoRes();
                res.seqId = req.seqId;
                res.uid = req.uid;
                for (Long uid : req.uidList) {
                    String account = accountByUid.get(uid);
                    if (account != null && account.length() > 0 && req.appId != null && req.appId.equals(appByUid.get(uid))) {
                        res.userList.add(new UserInfo(uid, account));
                    }
                }
                res.code = 200;
                return res;
            }
            case 26767:
                return join(body, now);
            case 29839: {
                ReGetMediaServer req = new ReGetMediaServer();
                req.unmarshall(body);
                GetMediaServerRes res = new GetMediaServerRes();
                res.reqId = req.seqId;
                res.sid = req.sid;
                res.uid = req.uid;
                Channel ch = channelsBySid.get(req.sid);
                if (ch == null || !ch.members.containsKey(req.uid)) {
                    res.resCode = 408;
                } else {
                    res.resCode = 200;
                    res.mediaProxyInfo.add(mediaServer());
                    res.videoProxyInfo.add(mediaServer());
                }
                return res;
            }
            case 56975: {
                GetSidByChannelNameReq req = new GetSidByChannelNameReq();
                req.unmarshall(body);
                GetSidByChannelNameRes res = new GetSidByChannelNameRes();
                res.seqId = req.seqId;
                res.channelName = req.channelName;
                Channel ch = channelsByName.get(accountKey(req.appId, req.channelName));
                res.code = ch == null ? 404 : 200;
                res.sid = ch == null ? 0 : ch.sid;
                return res;
            }
            case 513423: {
                SetRoomPriUserListReq req = new SetRoomPriUserListReq();
                req.unmarshall(body);
                SetRoomPriUserListRes res = new SetRoomPriUserListRes();
                res.seqId = req.seqId;
                res.sid = req.sid;
                res.channelName = req.channelName;
                res.uid = req.uid;
                Channel ch = channelsBySid.get(req.sid);
                if (ch == null || !ch.name.equals(req.channelName)) {
                    res.code = 404;
                } else {
                    ch.priorityUids.clear();
                    ch.priorityUids.addAll(req.uidList);
                    res.code = 200;
                }
                return res;
            }
            case 29327: {
                Token req = new Token();
                req.unmarshall(body);
                TokenRes res = new TokenRes();
                res.seqId = req.seqId;
                res.version = 1;
                res.appid = req.appid;
                res.channelName = req.channelName;
                res.token = isEmpty(req.appid) ? "" : issueToken(req.appid, req.channelName, req.uid);
                return res;
            }
            case 30351: {
                CheckToken req = new CheckToken();
                req.unmarshall(body);
                CheckTokenRes res = new CheckTokenRes();
                res.seqId = req.seqId;
                IssuedToken token = validToken(req.token, req.appId, req.channelName, now);
                res.code = token == null ? 10 : 200;
                res.tokenRemainTime = token == null ? 0 : token.remainingSeconds(now);
                return res;
            }
            case 60047: {
                KickUser req = new KickUser();
                req.unmarshall(body);
                KickUserRes res = new KickUserRes();
                res.seqId = req.seqId;
                res.owner = req.owner;
                res.sid = req.sid;
                Channel ch = channelsBySid.get(req.sid);
                if (ch == null) {
                    res.code = 404;
                    return res;
                }
                Collection<Long> kicked = req.kickAll != 0 ? new ArrayList<>(ch.members.keySet()) : req.kickUids;
                for (Long uid : kicked) {
                    if (uid == req.owner) {
                        continue;
                    }
                    ch.members.remove(uid);
                    if (req.blockTime > 0) {
                        ch.blockedUntilMs.put(uid, now + req.blockTime * 1000L);
                    }
                }
                res.code = 200;
                return res;
            }
            case 59023: {
                SetPrivateRoomReq req = new SetPrivateRoomReq();
                req.unmarshall(body);
                SetPrivateRoomRes res = new SetPrivateRoomRes();
                res.seqId = req.seqId;
                res.sid = req.sid;
                res.uid = req.uid;
                Channel ch = channelsBySid.get(req.sid);
                if (ch == null) {
                    res.code = 404;
                    return res;
                }
                ch.privateRoom = true;
                if (req.isAppendFlag == 0) {
                    ch.whiteList.clear();
                }
                ch.whiteList.addAll(req.addWhiteUidList);
                ch.whiteList.removeAll(req.delWhiteUidList);
                res.code = 200;
                return res;
            }
            case 59535: {
                SetPublicRoomReq req = new SetPublicRoomReq();
                req.unmarshall(body);
                SetPublicRoomRes res = new SetPublicRoomRes();
                res.seqId = req.seqId;
                res.sid = req.sid;
                res.uid = req.uid;
                Channel ch = channelsBySid.get(req.sid);
                if (ch == null) {
                    res.code = 404;
                    return res;
                }
                ch.privateRoom = false;
                ch.whiteList.clear();
                for (Long uid : req.blockUidList) {
                    ch.members.remove(uid);
                    ch.blockedUntilMs.put(uid, now + req.blockTime * 1000L);
                }
                for (Long uid : req.blackUidList) {
                    ch.members.remove(uid);
                    ch.blackList.add(uid);
                }
                res.code = 200;
                return res;
            }
            case 60559: {
                UpdateRoomBlackListReq req = new UpdateRoomBlackListReq();
                req.unmarshall(body);
                UpdateRoomBlackListRes res = new UpdateRoomBlackListRes();
                res.seqId = req.seqId;
                res.owner = req.owner;
                res.sid = req.sid;
                Channel ch = channelsBySid.get(req.sid);
                if (ch == null) {
                    res.code = 404;
                    return res;
                }
                for (Long uid : req.addBlackList) {
                    ch.members.remove(uid);
                    ch.blackList.add(uid);
                }
                ch.blackList.removeAll(req.delBlackList);
                res.code = 200;
                return res;
            }
            case 18434: {
                SetPublishStreamUrl req = new SetPublishStreamUrl();
                req.unmarshall(body);
                SetPublishStreamUrlRes res = new SetPublishStreamUrlRes();
                res.seqId = req.seqId;
                res.appId = req.appId;
                res.uid = req.uid;
                res.sid = req.sid;
                Channel ch = channelsBySid.get(req.sid);
                if (ch == null || !ch.members.containsKey(req.uid) || isEmpty(req.url)) {
                    res.code = 404;
                } else if (req.type == 1) {
                    res.code = ch.publishUrls.add(req.url) ? 200 : 409;
                } else if (req.type == 2) {
                    res.code = ch.publishUrls.remove(req.url) ? 200 : 404;
                } else {
                    res.code = 400;
                }
                return res;
            }
            default:
                return null;
        }
    }

    private JoinChannelRes join(ByteBuffer body, long now) throws InvalidProtocolData {
        SDKJoinChannel req = new SDKJoinChannel();
        req.unmarshall(body);
        lastJoin = req;
        JoinChannelRes res = new JoinChannelRes();
        res.seqId = req.seqId;
        res.channelName = req.channelName;
        res.uid = req.uid;
        res.flag = req.flag;
        res.appidStr = req.appId;
        res.appId = appNumber(req.appId);
        res.sidInfo = "";
        res.cookie = new byte[0];
        res.timestamp = (int) (now / 1000);
        if (isEmpty(req.channelName) || req.uid == 0) {
            res.code = 400;
            return res;
        }
        // a join without a token stays as long as an issued token would
        int tokenRemain = TOKEN_SECONDS;
        if (!isEmpty(req.token)) {
            IssuedToken token = validToken(req.token, req.appId, req.channelName, now);
            if (token == null) {
                res.code = 10;
                return res;
            }
            tokenRemain = token.remainingSeconds(now);
        }
        String key = accountKey(req.appId, req.channelName);
        Channel ch = channelsByName.get(key);
        if (ch == null) {
            ch = new Channel(req.appId, req.channelName, nextSid++, now);
            ch.owner = req.uid;
            channelsByName.put(key, ch);
            channelsBySid.put(ch.sid, ch);
        }
        res.sid = ch.sid;
        Long blockedUntil = ch.blockedUntilMs.get(req.uid);
        boolean notWhite = ch.privateRoom && req.uid != ch.owner && !ch.whiteList.contains(req.uid);
        if (ch.blackList.contains(req.uid) || (blockedUntil != null && blockedUntil > now) || notWhite) {
            res.code = 3;
            return res;
        }
        if (!ch.members.containsKey(req.uid)) {
            ch.members.put(req.uid, now);
            ch.micVersion++;
        }
        res.code = 200;
        res.cookie = ByteBuffer.allocate(16).putLong(ch.sid).putLong(req.uid).array();
        res.sidTimestamp = (int) (ch.createdMs / 1000);
        res.tokenRemainSeconds = tokenRemain;
        res.mediaProxyInfo.add(mediaServer());
        res.videoProxyInfo.add(mediaServer());
        res.micVersion = ch.micVersion;
        for (Long uid : ch.members.keySet()) {
            String account = accountByUid.get(uid);
            if (account != null) {
                res.mapUscUid2Mic.put(uid, account);
            }
        }
        res.extraLong1 = ch.createdMs;
        res.extraLong2 = ch.members.get(req.uid);
        return res;
    }

    private IssuedToken validToken(String token, String appId, String channelName, long now) {
        IssuedToken issued = token == null ? null : tokens.get(token);
        if (issued == null || issued.remainingSeconds(now) <= 0
                || !issued.appId.equals(appId) || !issued.channelName.equals(channelName)) {
            return null;
        }
        return issued;
    }

    /** This host as the media server address: 127.0.0.1 with the first octet in the low byte. */
    private IpInfo mediaServer() {
        // In this stub the media and video proxy entries both name this loopback host and the LBS
        // port, where the real LBS answers with the addresses of separate media servers.
        IpInfo info = new IpInfo();
        info.ip = 0x0100007F;
        info.tcpPorts.add((short) getPort());
        info.udpPorts.add((short) getPort());
        return info;
    }

    private int appNumber(String appId) {
        String key = appId == null ? "" : appId;
        Integer n = appIds.get(key);
        if (n == null) {
            n = appIds.size() + 1;
            appIds.put(key, n);
        }
        return n;
    }

    private static String accountKey(String appId, String name) {
        return appId + "\n" + name;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Members of a channel, in join order; empty for an unknown channel. */
    public synchronized Set<Long> members(String appId, String channelName) {
        Channel ch = channelsByName.get(accountKey(appId, channelName));
        return ch == null ? new HashSet<>() : new LinkedHashSet<>(ch.members.keySet());
    }
}
