/*
 * Parcelable holding only a slot's flag bits, sent as one long.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_SLOT_INFO implements Parcelable {
   /**
    * Bits such as CKF_TOKEN_PRESENT (0x1); a fresh instance has 0, and the provider tests use that
    * to make login fail as if no card were present.
    */
   public long flags;

   public CK_SLOT_INFO() {
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel out, int flag) {
      out.writeLong(this.flags);
   }

   public static final Parcelable.Creator<CK_SLOT_INFO> CREATOR = new Parcelable.Creator<CK_SLOT_INFO>() {
      public CK_SLOT_INFO createFromParcel(Parcel in) {
         return new CK_SLOT_INFO(in);
      }

      public CK_SLOT_INFO[] newArray(int size) {
         return new CK_SLOT_INFO[size];
      }
   };

   private CK_SLOT_INFO(Parcel in) {
      this.readFromParcel(in);
   }

   public void readFromParcel(Parcel in) {
      this.flags = in.readLong();
   }
}
