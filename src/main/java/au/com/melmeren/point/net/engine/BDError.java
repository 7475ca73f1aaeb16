/*
 * An error carrying only a message, made parcelable so it can travel as an intent extra;
 * ControlEngine.reportError broadcasts it this way.
 */
package au.com.melmeren.point.net.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error of the point service, sent to the status listeners.
 */
public class BDError implements Parcelable {
    private final String message;

    public BDError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, for example "RuleDownloadError: timed out".
        return getClass().getSimpleName() + ": " + message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }

    public static final Creator<BDError> CREATOR = new Creator<BDError>() {
        @Override
        public BDError createFromParcel(Parcel source) {
            // Rebuilds a plain BDError from the message alone; fields of subclasses are not
            // written, so they are lost.
            return new BDError(source.readString());
        }

        @Override
        public BDError[] newArray(int size) {
            return new BDError[size];
        }
    };
}
