/*
 * Holds the settings for one web view display, built through a fluent Builder and passed across
 * Parcel boundaries. The Builder constructor takes the URL and sets the defaults: empty callbacks,
 * no link forwarding, precheck on, home-button parameter on and no native close button. Parcel
 * reads are positional, so writeToParcel and the Parcel constructor must list the fields in the
 * same order.
 */
package com.renratia.sdkwebview;

import android.os.Parcel;
import android.os.Parcelable;

public class TocaWebViewProperties implements Parcelable {
  public final String callbackDidAppear;
  public final String callbackDidDisappear;
  public final String url;
  /**
   * These are boxed, and TocaWebView unboxes the flags in if conditions, so a null given to a
   * setter fails when show() runs.
   */
  public final Boolean forwardNonHttpLinks;
  public final Boolean precheckServer;
  public final Boolean appendHomeButtonParam;
  public final Boolean nativeCloseButton;

  public static class Builder {
    private String callbackDidAppear;
    private String callbackDidDisappear;
    private final String url;
    private Boolean forwardNonHttpLinks;
    private Boolean precheckServer;
    private Boolean shouldAppendHomeButtonParam;
    private Boolean nativeCloseButton;

    public Builder(String url) {
      this.callbackDidAppear = "";
      this.callbackDidDisappear = "";
      this.forwardNonHttpLinks = false;
      this.precheckServer = true;
      this.shouldAppendHomeButtonParam = true;
      this.url = url;
      this.nativeCloseButton = false;
    }

    public Builder callbackDidAppear(String val) {
      callbackDidAppear = val;
      return this;
    }

    public Builder callbackDidDisappear(String val) {
      callbackDidDisappear = val;
      return this;
    }

    public Builder forwardNonHttpLinks(Boolean val) {
      forwardNonHttpLinks = val;
      return this;
    }

    public Builder precheckServer(Boolean val) {
      precheckServer = val;
      return this;
    }

    public Builder appendHomeButtonParameter(Boolean val) {
      shouldAppendHomeButtonParam = val;
      return this;
    }

    /**
     * Writes the same field as appendHomeButtonParameter, so whichever of the two is called last
     * decides whether the parameter is appended.
     */
    public Builder startPos(Boolean val) {
      shouldAppendHomeButtonParam = val;
      return this;
    }

    public Builder nativeCloseButton(Boolean val) {
      nativeCloseButton = val;
      return this;
    }

    public TocaWebViewProperties build() {
      return new TocaWebViewProperties(this);
    }
  }

  /**
   * Copies the builder's current values, so a builder can be changed and built again without
   * affecting earlier instances.
   */
  private TocaWebViewProperties(Builder builder) {
    callbackDidAppear = builder.callbackDidAppear;
    callbackDidDisappear = builder.callbackDidDisappear;
    forwardNonHttpLinks = builder.forwardNonHttpLinks;
    precheckServer = builder.precheckServer;
    appendHomeButtonParam = builder.shouldAppendHomeButtonParam;
    nativeCloseButton = builder.nativeCloseButton;
    url = builder.url;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Parcelable types need this static CREATOR field to be rebuilt from a Parcel.
   */
  public static final Creator<TocaWebViewProperties> CREATOR = new Creator<TocaWebViewProperties>() {
    @Override
    public TocaWebViewProperties createFromParcel(Parcel source) {
      return new TocaWebViewProperties(source);
    }

    @Override
    public TocaWebViewProperties[] newArray(int size) {
      return new TocaWebViewProperties[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(callbackDidAppear);
    dest.writeString(callbackDidDisappear);
    // writeValue records a type tag and allows null, so a null Boolean survives the round trip;
    // readValue below needs a matching call.
    dest.writeValue(forwardNonHttpLinks);
    dest.writeValue(precheckServer);
    dest.writeValue(appendHomeButtonParam);
    dest.writeValue(nativeCloseButton);
    dest.writeString(url);
  }

  /**
   * Reads must follow the order used in writeToParcel: two callback strings, four Booleans, then
   * the URL.
   */
  protected TocaWebViewProperties(Parcel in) {
    callbackDidAppear = in.readString();
    callbackDidDisappear = in.readString();
    forwardNonHttpLinks = (Boolean) in.readValue(Boolean.class.getClassLoader());
    precheckServer = (Boolean) in.readValue(Boolean.class.getClassLoader());
    appendHomeButtonParam = (Boolean) in.readValue(Boolean.class.getClassLoader());
    nativeCloseButton = (Boolean) in.readValue(Boolean.class.getClassLoader());
    url = in.readString();
  }

  @Override
  public String toString() {
    return "TocaWebViewProperties{" +
      "callbackDidAppear='" + callbackDidAppear + '\'' +
      ", callbackDidDisappear='" + callbackDidDisappear + '\'' +
      ", forwardNonHttpLinks=" + forwardNonHttpLinks +
      ", precheckServer=" + precheckServer +
      ", appendHomeButtonParam=" + appendHomeButtonParam +
      ", nativeCloseButton=" + nativeCloseButton +
      ", url='" + url + '\'' +
      '}';
  }
}
