/*
 * Parcelable holder for the Cryptoki version a token reports, carried between processes as one
 * nested typed CK_VERSION.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_INFO implements Parcelable {
   public CK_VERSION cryptokiVersion;

   public CK_INFO() {
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel out, int flag) {
      // writeTypedObject writes a presence marker before the version, so a null cryptokiVersion
      // survives the trip and readTypedObject gives null back.
      out.writeTypedObject(this.cryptokiVersion, flag);
   }

   public static final Parcelable.Creator<CK_INFO> CREATOR = new Parcelable.Creator<CK_INFO>() {
      public CK_INFO createFromParcel(Parcel in) {
         return new CK_INFO(in);
      }

      public CK_INFO[] newArray(int size) {
         return new CK_INFO[size];
      }
   };

   private CK_INFO(Parcel in) {
      this.readFromParcel(in);
   }

   public void readFromParcel(Parcel in) {
      this.cryptokiVersion = in.readTypedObject(CK_VERSION.CREATOR);
   }
}
