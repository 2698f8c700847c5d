package com.obnonor.mydlinkaccess.util;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/** Glide cache signature made of an int version (e.g. a file's modification time). */
public class IntegerVersionSignature implements Key {

    private final int mVersion;

    public IntegerVersionSignature(int version) {
        mVersion = version;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ByteBuffer.allocate(4).putInt(mVersion).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntegerVersionSignature && ((IntegerVersionSignature) o).mVersion == mVersion;
    }

    @Override
    public int hashCode() {
        return mVersion;
    }
}
