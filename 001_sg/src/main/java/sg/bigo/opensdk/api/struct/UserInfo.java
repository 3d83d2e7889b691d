/*
 * A uid and account pair that can be written to and read from a ByteBuffer through Marshallable,
 * as a long followed by a string encoded by ProtoUtils. size reports the number of bytes marshall
 * writes, so a buffer of that size can be allocated first. Equality requires a nonzero uid on both
 * sides, together with matching uid and account.
 */
package sg.bigo.opensdk.api.struct;

import android.text.TextUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.proto.Marshallable;

public class UserInfo implements Marshallable {
    public long uid = 0;
    public String userAccount = "";

    public UserInfo() {

    }

    public UserInfo(long uid, String userAccount) {
        this.uid = uid;
        this.userAccount = userAccount;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserInfo)) {
            return false;
        }
        UserInfo other = (UserInfo) obj;
        // A zero uid on either side makes the result false, so a default-constructed UserInfo
        // never equals another instance.
        if (this.uid == 0 || other.uid == 0) {
            return false;
        }
        if (TextUtils.equals(other.userAccount, this.userAccount) && other.uid == this.uid) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit uid into 32 bits the same way Long.hashCode does, then mixes in the
        // account hash; a null account counts as 0.
        int result = (int) (uid ^ (uid >>> 32));
        result = 31 * result + (userAccount == null ? 0 : userAccount.hashCode());
        return result;
    }

    @Override
    public int size() {
        // 8 bytes for the long uid, plus whatever ProtoUtils counts for the account string.
        return 8 + ProtoUtils.calcMarshallSize(this.userAccount);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // The write order must match unmarshall: uid first, then the account.
        out.putLong(uid);
        ProtoUtils.marshall(out, userAccount);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // A buffer that ends too early is reported as InvalidProtocolData rather than
        // BufferUnderflowException. By that point uid may already have been overwritten, leaving
        // the object partly updated.
        try {
            uid = in.getLong();
            userAccount = ProtoUtils.unmarshallString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "uid=" + uid +
                ",userAccount=" + userAccount +
                "}";
    }
}
