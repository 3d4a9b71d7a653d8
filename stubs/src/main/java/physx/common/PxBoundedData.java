// Replaces physx-jni's PxBoundedData: count, stride and data of a point list. The data is the
// Java array handed out by PxArray_PxVec3.begin(), not a native pointer; the stride is only stored.
package physx.common;

import physx.NativeObject;

public class PxBoundedData extends NativeObject {
    public static final int SIZEOF = 16;

    private int count;
    private int stride;
    private PxVec3[] data = new PxVec3[0];

    public static <T> PxBoundedData createAt(T allocator, Allocator<T> alloc) {
        reserve(allocator, alloc, SIZEOF);
        return new PxBoundedData();
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setStride(int stride) {
        this.stride = stride;
    }

    public void setData(PxVec3[] data) {
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public int getStride() {
        return stride;
    }

    public PxVec3[] getData() {
        return data;
    }
}
