// Replaces physx-jni's PxFilterData: four filter words held in fields. The scene lets two shapes
// collide only when (a.word0 & b.word1) != 0 && (b.word0 & a.word1) != 0.
package physx.physics;

import physx.NativeObject;

public class PxFilterData extends NativeObject {
    public static final int SIZEOF = 16;

    final int word0;
    final int word1;
    final int word2;
    final int word3;

    PxFilterData(int word0, int word1, int word2, int word3) {
        this.word0 = word0;
        this.word1 = word1;
        this.word2 = word2;
        this.word3 = word3;
    }

    public static <T> PxFilterData createAt(T allocator, Allocator<T> alloc,
                                            int word0, int word1, int word2, int word3) {
        reserve(allocator, alloc, SIZEOF);
        return new PxFilterData(word0, word1, word2, word3);
    }
}
