// The registry's constructor and perform methods are internal to the library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Connects the [Lifecycle] of a [SavedStateRegistryOwner] with a [SavedStateRegistry].
 */
internal class SavedStateRegistryController private constructor(private val owner: SavedStateRegistryOwner) {

    /**
     * Returns [SavedStateRegistry] of the given [SavedStateRegistryOwner].
     */
    val savedStateRegistry: SavedStateRegistry = SavedStateRegistry()
    /**
     * Set once performAttach has run, so performRestore attaches only if nobody attached first.
     */
    private var restored = false

    /**
     * Construction goes only through create, as the constructor is private.
     */
    companion object {
        /**
         * Instantiates a controller for the given [SavedStateRegistryOwner].
         */
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRegistryController =
            SavedStateRegistryController(owner)
    }

    /**
     * Must run while the owner's lifecycle is still INITIALIZED, otherwise it throws; it registers
     * a Recreator observer and hands the lifecycle to the registry.
     */
    fun performAttach() {
        val lifecycle: Lifecycle = owner.lifecycle
        if (lifecycle.currentState !== Lifecycle.State.INITIALIZED) {
            throw IllegalStateException("Restarter must be created only during " +
                "owner's initialization stage")
        }
        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        restored = true
    }

    /**
     * Attaches first if needed, then restores only while the owner is below STARTED; a null bundle
     * is passed straight to the registry.
     */
    fun performRestore(savedState: Bundle?) {
        if (!restored) {
            performAttach()
        }
        val lifecycle: Lifecycle = owner.lifecycle
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            error(
                "performRestore cannot be called when owner is ${lifecycle.currentState}"
            )
        }
        savedStateRegistry.performRestore(savedState)
    }

    /**
     * Writes the registry's state into outBundle, with no lifecycle check.
     */
    fun performSave(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }
}
