/*
 * Declares an Application subclass that adds no behaviour of its own.
 */
package plus.nadezhda

import android.app.Application

class NadezhdaApp : Application()
