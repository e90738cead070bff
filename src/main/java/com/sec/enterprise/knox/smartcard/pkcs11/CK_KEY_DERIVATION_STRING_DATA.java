/*
 * Wraps a single byte array and moves it across an Android Parcel. Instances are built through
 * CREATOR, which calls the private Parcel constructor.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_KEY_DERIVATION_STRING_DATA implements Parcelable {
   public byte[] pData;

   public int describeContents() {
      return 0;
   }

   public static final Parcelable.Creator<CK_KEY_DERIVATION_STRING_DATA> CREATOR = new Parcelable.Creator<CK_KEY_DERIVATION_STRING_DATA>() {
      public CK_KEY_DERIVATION_STRING_DATA createFromParcel(Parcel in) {
         return new CK_KEY_DERIVATION_STRING_DATA(in);
      }

      public CK_KEY_DERIVATION_STRING_DATA[] newArray(int size) {
         return new CK_KEY_DERIVATION_STRING_DATA[size];
      }
   };

   private CK_KEY_DERIVATION_STRING_DATA(Parcel in) {
      this.readFromParcel(in);
   }

   /**
    * Parcel writes the array as a length followed by its bytes, and createByteArray in
    * readFromParcel reads it back.
    */
   public void writeToParcel(Parcel out, int flag) {
      out.writeByteArray(this.pData);
   }

   public void readFromParcel(Parcel in) {
      this.pData = in.createByteArray();
   }
}
