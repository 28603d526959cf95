package unnamed;

import android.os.Binder;

import kr.co.bellario.ackon.AckonService;

/**
 * The service argument is not stored, so this binder gives clients no handle on the service.
 */
public final class AckonBinder extends Binder {

    public AckonBinder(AckonService paramService) {
    }
}
