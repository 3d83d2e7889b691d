/*
 * Gives each protocol callback instances of its response message type E, found by reflection from
 * the first generic argument of the subclass's direct superclass. getNewInstance hands out an
 * instance prepared earlier only once and then creates fresh ones. getResUri and getResClzName
 * read from the pending or last instance, or prepare one that the next getNewInstance returns. The
 * class is cached in mResClass after it is first resolved.
 */
package sg.bigo.opensdk.rtm.internal;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.utils.Log;

public abstract class ProtocolCallback<E extends ProtoMessage> {
    private static final String TAG = "ProtocolBaseCallback";
    private Class mResClass;
    private E mNewInstance;
    private E mOldInstance;

    /**
     * A prepared instance is cleared here so it is never handed out twice, and whichever instance
     * is returned becomes mOldInstance. The result is null if creation fails.
     */
    public final E getNewInstance() {
        if (mNewInstance != null) {
            mOldInstance = mNewInstance;
            mNewInstance = null;
        } else {
            mOldInstance = createNewInstance();
        }
        return mOldInstance;
    }

    @SuppressWarnings("unchecked")
    protected E createNewInstance() {
        // Because a failed lookup leaves the field null, the reflection is repeated on every later
        // call.
        if (mResClass == null) {
            mResClass = getTargetActualTypeArgument(getClass());
        }
        if (mResClass != null) {
            try {
                return (E) mResClass.newInstance();
            } catch (IllegalAccessException ie) {
                Log.e(TAG, "IProtocol.newInstance illegal access "
                        + getClass().getSimpleName());
            } catch (InstantiationException ine) {
                Log.e(TAG, "IProtocol.newInstance instantiation fail "
                        + getClass().getSimpleName());
            }
        }
        return null;
    }

    public final int getResUri() {
        if (mNewInstance != null) {
            return mNewInstance.uri();
        } else if (mOldInstance != null) {
            return mOldInstance.uri();
        } else {
            // The instance created here is kept in mNewInstance, so the next getNewInstance
            // returns it instead of creating another.
            mNewInstance = createNewInstance();
            if (mNewInstance != null) {
                return mNewInstance.uri();
            }
        }
        Log.e(TAG, "ProtocolBaseCallback getResUri failed");
        // Returns -1 only when no instance exists and none can be created.
        return -1;
    }

    public final String getResClzName() {
        if (mNewInstance != null) {
            return mNewInstance.getClass().getCanonicalName();
        }
        if (mOldInstance != null) {
            return mOldInstance.getClass().getCanonicalName();
        }
        mNewInstance = createNewInstance();
        if (mNewInstance != null) {
            return mNewInstance.getClass().getCanonicalName();
        }
        Log.e(TAG, "ProtocolBaseCallback getResClzName failed");
        return null;
    }

    public static Class getTargetActualTypeArgument(Class clazz) {
        Type superClzType = clazz.getGenericSuperclass();
        if (superClzType == null) {
            return null;
        }
        if (superClzType instanceof ParameterizedType) {
            // The toString of a class type argument has the form "class pkg.Res", so the second
            // space-separated token is the class name; for example "class sg.X" yields "sg.X".
            final String word = ((ParameterizedType) superClzType).getActualTypeArguments()[0].toString();
            final String tgtClzName = word.split(" ")[1];
            try {
                return Class.forName(tgtClzName);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "getTargetActualTypeArgument failed ", e);
            }
        }
        return null;
    }
}
