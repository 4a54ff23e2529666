package app.views

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.descendants
import androidx.customview.poolingcontainer.R

/**
 * Marks this view as a pooling container, i.e. a container whose child views are reused.
 */
internal fun View.setPoolingContainer(isContainer: Boolean) {
    // False is stored as the tag value, not removed.
    setTag(isPoolingContainerTag, isContainer)
}

/**
 * Disposes the listener holder of every view in the view group's subtree.
 * The view group itself is not included.
 */
internal fun ViewGroup.disposeChildren() {
    // descendants excludes this group itself; disposeViewTree uses allViews to include the root.
    descendants.forEach { descendant ->
        getListenerHolder(descendant).dispose()
    }
}

/**
 * Disposes the listener holder of this view and of every view in its subtree.
 */
internal fun View.disposeViewTree() {
    allViews
        .forEach { view ->
            getListenerHolder(view).dispose()
        }
}

private val listenerHolderTag = R.id.pooling_container_listener_holder_tag
private val isPoolingContainerTag = R.id.is_pooling_container_tag

/**
 * Creates and stores a holder on first access, so disposing a view without listeners still
 * attaches an empty holder.
 */
private fun getListenerHolder(view: View): PoolingContainerListenerHolder {
    return view.getTag(listenerHolderTag) as PoolingContainerListenerHolder?
        ?: PoolingContainerListenerHolder().also {
            view.setTag(listenerHolderTag, it)
        }
}
