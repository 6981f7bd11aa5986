package dispatch;

import android.view.Choreographer;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.android.HandlerDispatcherKt;
import kotlinx.coroutines.internal.MainDispatcherLoader;
import kotlinx.coroutines.scheduling.DefaultScheduler;

public final class FrameCallbackHandler implements Choreographer.FrameCallback {
    @Override
    public final void doFrame(long j) {
        // Touches the dispatcher state, then always fails with a NullPointerException
        int i = HandlerDispatcherKt.state;
        // Reading these static fields initializes their classes before the throw.
        DefaultScheduler defaultScheduler = Dispatchers.Default;
        MainCoroutineDispatcher mainDispatcher = MainDispatcherLoader.dispatcher;
        throw null;
    }
}
