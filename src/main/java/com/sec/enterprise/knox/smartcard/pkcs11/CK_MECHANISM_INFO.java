/*
 * Parcelable holding what a token reports for one mechanism: its minimum and maximum key sizes and
 * its flag bits, sent as three longs.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_MECHANISM_INFO implements Parcelable {
   public long ulMinKeySize;
   public long ulMaxKeySize;
   public long flags;

   public CK_MECHANISM_INFO() {
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel out, int flag) {
      out.writeLong(this.ulMinKeySize);
      out.writeLong(this.ulMaxKeySize);
      out.writeLong(this.flags);
   }

   public static final Parcelable.Creator<CK_MECHANISM_INFO> CREATOR = new Parcelable.Creator<CK_MECHANISM_INFO>() {
      public CK_MECHANISM_INFO createFromParcel(Parcel in) {
         return new CK_MECHANISM_INFO(in);
      }

      public CK_MECHANISM_INFO[] newArray(int size) {
         return new CK_MECHANISM_INFO[size];
      }
   };

   private CK_MECHANISM_INFO(Parcel in) {
      this.readFromParcel(in);
   }

   /**
    * Reads in the order writeToParcel wrote them, min, max, flags; reordering either side silently
    * moves values between fields, e.g. the flags word would land in ulMinKeySize.
    */
   public void readFromParcel(Parcel in) {
      this.ulMinKeySize = in.readLong();
      this.ulMaxKeySize = in.readLong();
      this.flags = in.readLong();
   }
}
