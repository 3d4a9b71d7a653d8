// Replaces physx-jni's NativeObject base, reduced to what the createAt factories need: the
// Allocator callback (MemoryStack::nmalloc binds to it). The replacement keeps every value in
// plain Java fields; createAt still takes the struct's bytes from the caller's allocator so stack
// use stays as with the real bindings, but never reads or writes that memory.
package physx;

public abstract class NativeObject {

    /** Hands out memory: for a MemoryStack, MemoryStack::nmalloc(alignment, size). */
    @FunctionalInterface
    public interface Allocator<T> {
        long on(T allocator, int alignment, int size);
    }

    protected static <T> void reserve(T allocator, Allocator<T> alloc, int size) {
        alloc.on(allocator, 8, size);
    }
}
