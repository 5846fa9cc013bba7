// Stand-in for androidx.appcompat (not served by the registries here): the app's screens only need
// a plain Activity under this name.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
