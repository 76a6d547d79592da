package t5;

public abstract class a_2 implements Comparable {
    public static final int c;
    public static final long a;
    public static final long b;

    static {
        c = 0;
        // reading b_2 runs its static initializer first
        int preload = b_2.a;
        a = Long.MAX_VALUE;
        // This is Long.MIN_VALUE + 3, while a is Long.MAX_VALUE.
        b = -9223372036854775805L;
    }
}
