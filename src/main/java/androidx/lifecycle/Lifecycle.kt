package androidx.lifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

val Lifecycle.coroutineScope: LifecycleCoroutineScope
    get() {
        while (true) {
            val existing = internalScopeRef.get() as LifecycleCoroutineScopeImpl?
            if (existing != null) {
                return existing
            }
            val newScope = LifecycleCoroutineScopeImpl(
                this,
                SupervisorJob() + Dispatchers.Main.immediate
            )
            if (internalScopeRef.compareAndSet(null, newScope)) {
                newScope.register()
                return newScope
            }
        }
    }

val Lifecycle.eventFlow: Flow<Lifecycle.Event>
    get() = callbackFlow<Lifecycle.Event> {
        val observer = LifecycleEventObserver { _, event -> trySend(event) }
        this@eventFlow.addObserver(observer)
        awaitClose { this@eventFlow.removeObserver(observer) }
    }.flowOn(Dispatchers.Main.immediate)
