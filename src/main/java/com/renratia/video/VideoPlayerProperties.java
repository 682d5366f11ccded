/*
 * Immutable video playback settings, built with Builder and carried between Android components as
 * a Parcelable. Builder starts from defaults: colour 1.0 in all four channels, ASPECT_FIT, start
 * position 0 and every flag false. Its setters chain, and build copies the values into public
 * final fields. writeToParcel and the Parcel constructor write and read the fields in one fixed
 * order, and CREATOR uses that constructor to rebuild an instance.
 */
package com.renratia.video;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoPlayerProperties implements Parcelable{

    /**
     * The int codes 1 to 3, not the ordinals, are what the parcel stores and what
     * Builder.aspectFit accepts.
     */
    public enum AspectRatio {
        ASPECT_FIT(1),
        ASPECT_FILL(2),
        FILL(3);

        private final int value;
        AspectRatio(int value){
            this.value = value;
        }

        private int getValue(){
            return value;
        }

        /**
         * Runs a linear search over the three values. An unmatched code such as 0 or 7 falls back
         * to ASPECT_FIT instead of throwing.
         */
        public static AspectRatio from(int value){
            for (AspectRatio aspectRatio: AspectRatio.values()){
                if (aspectRatio.getValue() == value){
                    return aspectRatio;
                }
            }

            return ASPECT_FIT;
        }
    }

    /**
     * Only movieUri is required, through the constructor, and it is not checked for null. The
     * setters do no range checks, so values such as a negative startPos or a colour above 1.0 pass
     * through unchanged.
     */
    public static class Builder {
        private final String movieUri;
        private boolean isAbsolutePath = false;

        private float red = 1.0f;
        private float green = 1.0f;
        private float blue = 1.0f;
        private float alpha = 1.0f;
        private AspectRatio aspectRatio = AspectRatio.ASPECT_FIT;
        private int startPos = 0;
        private boolean showUi = false;
        private boolean showCloseButton = false;
        private boolean closeOnClick = false;
        private boolean closeOnFinish = false;


        public Builder(String movieURI){
            this.movieUri = movieURI;
        }

        public Builder red(float val)
        { red = val;
            return this;
        }
        public Builder green(float val)
        { green = val;
            return this;
        }
        public Builder blue(float val)
        { blue = val;
            return this;
        }
        public Builder alpha(float val)
        { alpha = val;
            return this;
        }

        public Builder startPos(int val)
        { startPos = val;
            return this;
        }

        public Builder showUi(boolean val)
        { showUi = val;
            return this;
        }

        public Builder showCloseButton(boolean val)
        { showCloseButton = val;
            return this;
        }

        public Builder isAbsolutePath(boolean val)
        { isAbsolutePath = val;
            return this;
        }

        /**
         * Takes the int code rather than the enum and sets aspectRatio, not a yes/no fit flag.
         * aspectFit(2) gives ASPECT_FILL, and aspectFit(5) gives ASPECT_FIT.
         */
        public Builder aspectFit(int aspectRatioValInt)
        { aspectRatio = AspectRatio.from(aspectRatioValInt);
            return this;
        }

        public Builder closeOnClick(boolean val)
        {
            closeOnClick = val;
            return this;
        }
        public Builder closeOnFinish(boolean val)
        {
            closeOnFinish = val;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current state, so one builder can
         * produce several objects.
         */
        public VideoPlayerProperties build() {
            return new VideoPlayerProperties(this);
        }
    }

    public final String movieUri;
    public final boolean isAbsolutePath;
    public final float red;
    public final float green;
    public final float blue;
    public final float alpha;
    public final AspectRatio aspectRatio;
    public final int startPos;
    public final boolean showUi;
    public final boolean showCloseButton;
    public final boolean closeOnClick;
    public final boolean closeOnFinish;

    /**
     * Instances come from Builder.build or from the Parcel constructor below.
     */
    private VideoPlayerProperties(Builder builder) {
        movieUri = builder.movieUri;
        startPos = builder.startPos;
        blue = builder.blue;
        green = builder.green;
        red = builder.red;
        alpha = builder.alpha;
        aspectRatio = builder.aspectRatio;
        isAbsolutePath = builder.isAbsolutePath;
        showCloseButton = builder.showCloseButton;
        showUi = builder.showUi;
        closeOnClick = builder.closeOnClick;
        closeOnFinish = builder.closeOnFinish;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.movieUri);
        dest.writeInt(this.startPos);
        dest.writeFloat(this.red);
        dest.writeFloat(this.green);
        dest.writeFloat(this.blue);
        dest.writeFloat(this.alpha);
        // The enum travels as its int code, so reading it back goes through AspectRatio.from; code
        // 3 becomes FILL.
        dest.writeInt(this.aspectRatio.getValue());
        dest.writeByte(this.isAbsolutePath ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showCloseButton ? (byte) 1 : (byte) 0);
        dest.writeByte(this.closeOnClick ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showUi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.closeOnFinish ? (byte) 1 : (byte) 0);
    }

    protected VideoPlayerProperties(Parcel in) {
        this.movieUri = in.readString();
        this.startPos = in.readInt();
        this.red = in.readFloat();
        this.green = in.readFloat();
        this.blue = in.readFloat();
        this.alpha = in.readFloat();
        this.aspectRatio = AspectRatio.from(in.readInt());
        // Any nonzero byte reads as true, matching the 1 and 0 written in writeToParcel.
        this.isAbsolutePath = in.readByte() != 0;
        this.showCloseButton = in.readByte() != 0;
        this.closeOnClick = in.readByte() != 0;
        this.showUi = in.readByte() != 0;
        this.closeOnFinish = in.readByte() != 0;
    }

    /**
     * Android's Parcelable contract looks up this static CREATOR field to unparcel instances, for
     * example from Intent extras.
     */
    public static final Creator<VideoPlayerProperties> CREATOR = new Creator<VideoPlayerProperties>() {
        @Override
        public VideoPlayerProperties createFromParcel(Parcel source) {
            return new VideoPlayerProperties(source);
        }

        @Override
        public VideoPlayerProperties[] newArray(int size) {
            return new VideoPlayerProperties[size];
        }
    };

    @Override
    public String toString() {
        // The aspectRatio field is printed under the label aspectFit.
        return "VideoPlayerProperties{" +
                "movieUri='" + movieUri + '\'' +
                ", startPos=" + startPos +
                ", red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", alpha=" + alpha +
                ", aspectFit=" + aspectRatio +
                ", isAbsolutePath=" + isAbsolutePath +
                ", showCloseButton=" + showCloseButton +
                ", closeOnClick=" + closeOnClick +
                ", showUi=" + showUi +
                ", closeOnFinish=" + closeOnFinish +
                '}';
    }
}
