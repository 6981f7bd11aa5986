// Stand-in for go.Seq of the gomobile aar (AndroidLibV2rayLite), which no registry serves.
package go;

/** Keeps the context the app hands to the Go runtime. */
public final class Seq {
    public static volatile Object context;

    private Seq() {
    }

    public static void setContext(Object ctx) {
        context = ctx;
    }
}
