/*
 * Holds scan options (whether to exclude deleted apps and exception apps, a root-check scope and a
 * timeout) and carries them across processes as a Parcelable. Instances are made either through
 * Builder, which copies every field including the Context, or by CREATOR from a Parcel.
 * writeToParcel and the Parcel constructor handle the two booleans as one byte each, followed by
 * the two ints, so their order must stay identical. The Context is never written, so an unparceled
 * instance has a null context.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class OptionsElement implements Parcelable {
    boolean excludeDeletedApps;
    boolean excludeExceptionApps;
    /**
     * This default of 0 applies only to the no-arg constructor; Builder starts rootCheckScope at
     * 7, so a built instance gets 7 unless setRootCheckScope was called.
     */
    int rootCheckScope = 0;
    int timeout = 0;
    Context context;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are stored as 0x01 or 0x00 bytes, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (excludeDeletedApps ? 0x01 : 0x00));
        dest.writeByte((byte) (excludeExceptionApps ? 0x01 : 0x00));
        dest.writeInt(rootCheckScope);
        dest.writeInt(timeout);
    }

    public static final Parcelable.Creator<OptionsElement> CREATOR = new Parcelable.Creator<OptionsElement>() {
        public OptionsElement createFromParcel(Parcel in) {
            return new OptionsElement(in);
        }

        public OptionsElement[] newArray(int size) {
            return new OptionsElement[size];
        }
    };

    private OptionsElement(Builder builder) {
        context = builder.getContext();
        excludeDeletedApps = builder.getExcludeDeletedApps();
        excludeExceptionApps = builder.getExcludeExceptionApps();
        rootCheckScope = builder.getRootCheckScope();
        timeout = builder.getTimeOut();
    }

    protected OptionsElement(Parcel in) {
        // Reads in the same order as writeToParcel; any mismatch would shift every later field.
        excludeDeletedApps = in.readByte() != 0x00;
        excludeExceptionApps = in.readByte() != 0x00;
        rootCheckScope = in.readInt();
        timeout = in.readInt();
    }

    /**
     * Leaves both booleans false, both ints 0 and the context null.
     */
    protected OptionsElement() {
    }


    public Context getContext() {
        return context;
    }

    public boolean isExcludeDeletedApps() {
        return excludeDeletedApps;
    }

    public boolean isExcludeExceptionsApps() {
        return excludeExceptionApps;
    }

    public int getRootCheckScope() {
        return rootCheckScope;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        // The labels threatDeletedAppsOn and exceptionAppsOn print the values of
        // excludeDeletedApps and excludeExceptionApps.
        return "{" +
                "threatDeletedAppsOn : " + excludeDeletedApps + ", " +
                "exceptionAppsOn : " + excludeExceptionApps + ", " +
                "rootCheckScope : " + rootCheckScope + ", " +
                "timeout : " + timeout + "}";
    }

    /**
     * Fluent builder in which each setter returns the same Builder so calls chain. build copies
     * the current values into a new OptionsElement, so later setter calls do not change elements
     * already built.
     */
    public static class Builder {
        private boolean excludeDeletedApps;
        private boolean excludeExceptionApps;
        private Context context;
        private int rootCheckScope = 7;
        /**
         * Timeout starts at 0 here and in the outer class alike.
         */
        private int timeout = 0;

        public Builder(Context context) {
            this.context = context;
        }

        private Context getContext() {
            return context;
        }

        private boolean getExcludeDeletedApps() {
            return excludeDeletedApps;
        }

        private boolean getExcludeExceptionApps() {
            return excludeExceptionApps;
        }

        private int getRootCheckScope() {
            return rootCheckScope;
        }

        private int getTimeOut() {
            return timeout;
        }

        public Builder setExcludeDeletedApps(boolean excludeDeletedApps) {
            this.excludeDeletedApps = excludeDeletedApps;
            return this;
        }

        public Builder setExcludeExceptionApps(boolean excludeExceptionApps) {
            this.excludeExceptionApps = excludeExceptionApps;
            return this;
        }

        public Builder setRootCheckScope(int rootCheckScope) {
            this.rootCheckScope = rootCheckScope;
            return this;
        }

        public Builder setTimeOut(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public OptionsElement build() {
            return new OptionsElement(this);
        }
    }
}
