package retrofit2;

public final class ExecutorCallbackRunnable implements Runnable {
    // 0 delivers a response, any other value a failure
    public final int kind;
    public final DefaultCallAdapterFactory$ExecutorCallbackCall$1 call;
    public final Callback callback;
    public final Object payload;

    /**
     * The payload must match kind: a Response when kind is 0, otherwise a Throwable.
     */
    public ExecutorCallbackRunnable(DefaultCallAdapterFactory$ExecutorCallbackCall$1 defaultCallAdapterFactory$ExecutorCallbackCall$1, Callback callback, Object obj, int i) {
        this.kind = i;
        this.call = defaultCallAdapterFactory$ExecutorCallbackCall$1;
        this.callback = callback;
        this.payload = obj;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Casting the payload throws ClassCastException if its type does not match kind.
                DefaultCallAdapterFactory$ExecutorCallbackCall$1.deliverResponse(call, callback, (Response) payload);
                return;
            default:
                DefaultCallAdapterFactory$ExecutorCallbackCall$1.deliverFailure(call, callback, (Throwable) payload);
                return;
        }
    }
}
