/*
 * Parcelable holding just the token's maximum session count, sent as one long, the only field
 * written and read.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_TOKEN_INFO implements Parcelable {
   /**
    * Stays 0 on a fresh instance; readFromParcel overwrites it with the single long the parcel
    * carries, and any field added must be written and read in the same order.
    */
   public long ulMaxSessionCount;

   public CK_TOKEN_INFO() {
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel out, int flag) {
      out.writeLong(this.ulMaxSessionCount);
   }

   public static final Parcelable.Creator<CK_TOKEN_INFO> CREATOR = new Parcelable.Creator<CK_TOKEN_INFO>() {
      public CK_TOKEN_INFO createFromParcel(Parcel in) {
         return new CK_TOKEN_INFO(in);
      }

      public CK_TOKEN_INFO[] newArray(int size) {
         return new CK_TOKEN_INFO[size];
      }
   };

   private CK_TOKEN_INFO(Parcel in) {
      this.readFromParcel(in);
   }

   public void readFromParcel(Parcel in) {
      this.ulMaxSessionCount = in.readLong();
   }
}
