/*
 * Binder subclass that adds no fields or behaviour of its own.
 */
package kr.co.bellario.ackon;

import android.os.Binder;


public final class AckonBinder extends Binder {

    public AckonBinder(AckonService service) {
    }
}
