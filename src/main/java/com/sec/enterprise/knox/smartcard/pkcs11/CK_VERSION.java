/*
 * Holds a major and a minor byte, moves them across an Android Parcel in that order, and formats
 * them as major.minor.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_VERSION implements Parcelable {
   public byte major;
   public byte minor;

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(this.major);
      sb.append('.');
      // Pads single-digit minors, so major 2 with minor 5 prints as 2.05, while minor 10 prints as
      // 2.10.
      if (this.minor < 10) {
         sb.append('0');
      }

      sb.append(this.minor);
      return sb.toString();
   }

   public int describeContents() {
      return 0;
   }

   /**
    * Must match the field order used in readFromParcel.
    */
   public void writeToParcel(Parcel out, int flag) {
      out.writeByte(this.major);
      out.writeByte(this.minor);
   }

   public static final Parcelable.Creator<CK_VERSION> CREATOR = new Parcelable.Creator<CK_VERSION>() {
      public CK_VERSION createFromParcel(Parcel in) {
         return new CK_VERSION(in);
      }

      public CK_VERSION[] newArray(int size) {
         return new CK_VERSION[size];
      }
   };

   private CK_VERSION(Parcel in) {
      this.readFromParcel(in);
   }

   public void readFromParcel(Parcel in) {
      this.major = in.readByte();
      this.minor = in.readByte();
   }
}
