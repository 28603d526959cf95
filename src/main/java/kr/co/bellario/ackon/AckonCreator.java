/*
 * Parcelable creator that rebuilds Ackon objects through Ackon's Parcel constructor and allocates
 * Ackon-typed arrays for the framework.
 */
package kr.co.bellario.ackon;

import android.os.Parcel;
import android.os.Parcelable;


public final class AckonCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new Ackon(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Ackon[size];
    }
}
