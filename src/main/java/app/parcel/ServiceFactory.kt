/*
 * The companion's create returns an HttpServiceImpl built from the given Context.
 */
package app.parcel

import android.content.Context
import impl.HttpServiceImpl

abstract class ServiceFactory {
    companion object {
        fun create(context: Context): HttpService {
            return HttpServiceImpl(context)
        }
    }
}
