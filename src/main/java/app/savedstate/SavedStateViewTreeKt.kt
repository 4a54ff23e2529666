package app.savedstate

import android.view.View
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Sets the [registryOwner][SavedStateRegistryOwner] responsible for handling state restoration for a [View].
 *
 * @param owner The SavedStateRegistryOwner responsible for handling state restoration for the View.
 */
fun View.setRegistryOwner(owner: SavedStateRegistryOwner?) {
    // A null owner clears the tag; otherwise the view keeps a reference to the owner.
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
