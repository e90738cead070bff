/*
 * Parcelable holding a session's report from the token: its slot, state, flag bits and device
 * error code, sent as four longs.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_SESSION_INFO implements Parcelable {
   public long slotID;
   public long state;
   public long flags;
   public long ulDeviceError;

   public CK_SESSION_INFO() {
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel out, int flag) {
      out.writeLong(this.slotID);
      out.writeLong(this.state);
      out.writeLong(this.flags);
      out.writeLong(this.ulDeviceError);
   }

   public static final Parcelable.Creator<CK_SESSION_INFO> CREATOR = new Parcelable.Creator<CK_SESSION_INFO>() {
      public CK_SESSION_INFO createFromParcel(Parcel in) {
         return new CK_SESSION_INFO(in);
      }

      public CK_SESSION_INFO[] newArray(int size) {
         return new CK_SESSION_INFO[size];
      }
   };

   private CK_SESSION_INFO(Parcel in) {
      this.readFromParcel(in);
   }

   /**
    * Mirrors writeToParcel field for field: slotID, state, flags, ulDeviceError; a parcel is read
    * by position only, so both methods must keep this order or values shift into the wrong fields.
    */
   public void readFromParcel(Parcel in) {
      this.slotID = in.readLong();
      this.state = in.readLong();
      this.flags = in.readLong();
      this.ulDeviceError = in.readLong();
   }
}
