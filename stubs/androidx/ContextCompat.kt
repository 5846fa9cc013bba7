// Stand-in for androidx.core's ContextCompat (not served by the registries here): only the member
// that the app calls, answered by the platform.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)
}
