/*
 * Carries an IV and a data byte array and moves them across an Android Parcel. Instances come only
 * from the Parcel path, because the sole constructor is private and is called by CREATOR. toString
 * renders both arrays as indented hex lines.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_AES_CBC_ENCRYPT_DATA_PARAMS implements Parcelable {
   public byte[] iv;
   public byte[] pData;

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("  ");
      sb.append("iv: ");
      sb.append(Functions.toHexString(this.iv));
      // Uses the platform line separator between the two entries, with none after pData.
      sb.append(Constants.NEWLINE);
      sb.append("  ");
      sb.append("pData: ");
      sb.append(Functions.toHexString(this.pData));
      return sb.toString();
   }

   public static final Parcelable.Creator<CK_AES_CBC_ENCRYPT_DATA_PARAMS> CREATOR = new Parcelable.Creator<CK_AES_CBC_ENCRYPT_DATA_PARAMS>() {
      public CK_AES_CBC_ENCRYPT_DATA_PARAMS createFromParcel(Parcel in) {
         return new CK_AES_CBC_ENCRYPT_DATA_PARAMS(in);
      }

      public CK_AES_CBC_ENCRYPT_DATA_PARAMS[] newArray(int size) {
         return new CK_AES_CBC_ENCRYPT_DATA_PARAMS[size];
      }
   };

   /**
    * The order must match readFromParcel, iv first and then pData, or the arrays swap on the
    * receiving side.
    */
   public void writeToParcel(Parcel out, int flag) {
      out.writeByteArray(this.iv);
      out.writeByteArray(this.pData);
   }

   public void readFromParcel(Parcel in) {
      this.iv = in.createByteArray();
      this.pData = in.createByteArray();
   }

   public int describeContents() {
      return 0;
   }

   private CK_AES_CBC_ENCRYPT_DATA_PARAMS(Parcel in) {
      this.readFromParcel(in);
   }
}
