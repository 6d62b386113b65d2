/*
 * Gives access to an Android Context through a single getter.
 */
package app.gl;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
