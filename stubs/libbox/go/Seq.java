// Stand-in for the Go mobile bindings' context holder used by libbox; not the real library.
package go;

public final class Seq {
    private static Object context;

    public static void setContext(Object value) {
        context = value;
    }
}
