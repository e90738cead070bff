/*
 * Parcelable carrying one PKCS#11 mechanism code, such as CKM_RSA_PKCS (0x1), and nothing else, so
 * the parcel holds exactly one long.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_MECHANISM implements Parcelable {
   public long mechanism;

   /**
    * There is no empty constructor; CREATOR builds instances through the private Parcel
    * constructor, which fills mechanism by readFromParcel.
    */
   public CK_MECHANISM(long mechanism) {
      this.mechanism = mechanism;
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel out, int flag) {
      out.writeLong(this.mechanism);
   }

   public static final Parcelable.Creator<CK_MECHANISM> CREATOR = new Parcelable.Creator<CK_MECHANISM>() {
      public CK_MECHANISM createFromParcel(Parcel in) {
         return new CK_MECHANISM(in);
      }

      public CK_MECHANISM[] newArray(int size) {
         return new CK_MECHANISM[size];
      }
   };

   private CK_MECHANISM(Parcel in) {
      this.readFromParcel(in);
   }

   public void readFromParcel(Parcel in) {
      this.mechanism = in.readLong();
   }
}
