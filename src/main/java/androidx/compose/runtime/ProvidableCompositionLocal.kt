package androidx.compose.runtime

@Stable
abstract class ProvidableCompositionLocal<T>(defaultFactory: () -> T) : CompositionLocal<T>(defaultFactory) {
    
    /**
     * Associates a [CompositionLocal] key to a value in a call to [CompositionLocalProvider].
     */
    infix fun provides(value: T): ProvidedValue<T> = defaultProvidedValue(value)

    /**
     * Associates a [CompositionLocal] key to a computed value in a call to [CompositionLocalProvider].
     */
    infix fun providesComputed(compute: (CompositionLocalAccessorScope) -> T): ProvidedValue<T> =
        ProvidedValue(this, null, false, null, null, compute, false)

    /**
     * Associates a [CompositionLocal] key to a default value in a call to [CompositionLocalProvider].
     * The value is only used if the [CompositionLocal] is not already provided.
     */
    infix fun providesDefault(value: T): ProvidedValue<T> =
        defaultProvidedValue(value).ifNotAlreadyProvided()

    /**
     * Returns a [ValueHolder] for [value], reusing [previous] when it can hold the new value.
     */
    override fun updatedStateOf(value: ProvidedValue<T>, previous: ValueHolder<T>?): ValueHolder<T> {
        return if (
            (previous is DynamicValueHolder<*> && value.isDynamic) ||
                    (previous is StaticValueHolder<*> &&
                            value.isStatic &&
                            value.effectiveValue == previous.value) ||
                    (previous is ComputedValueHolder<*> && value.compute === previous.compute)
        ) {
            @Suppress("UNCHECKED_CAST")
            val result = previous as ValueHolder<T>
            if (result is DynamicValueHolder<*>) {
                @Suppress("UNCHECKED_CAST")
                (result as DynamicValueHolder<T>).state.value = value.effectiveValue
            }
            result
        } else valueHolderOf(value)
    }

    /**
     * Create a [ValueHolder] for the current [compositionLocal] and [value] provided.
     */
    private fun valueHolderOf(value: ProvidedValue<T>): ValueHolder<T> {
        return when {
            value.isDynamic -> {
                val state = value.state
                    ?: mutableStateOf(
                        value.value,
                        value.mutationPolicy
                            ?: structuralEqualityPolicy()
                    )
                DynamicValueHolder(state)
            }
            value.compute != null -> ComputedValueHolder(value.compute)
            value.state != null -> DynamicValueHolder(value.state)
            else -> StaticValueHolder(value.effectiveValue)
        }
    }

    internal abstract fun defaultProvidedValue(value: T): ProvidedValue<T>
}
