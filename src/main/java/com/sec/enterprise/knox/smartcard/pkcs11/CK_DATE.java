/*
 * Holds a date as three char arrays and copies it deeply through clone. It moves across an Android
 * Parcel in year, month, day order. toString prints the day first, in dotted form.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_DATE implements Cloneable, Parcelable {
   public char[] year;
   public char[] month;
   public char[] day;

   /**
    * Each array is cloned separately, so the copy and the original never share a buffer.
    */
   public Object clone() {
      CK_DATE clone = new CK_DATE();
      clone.year = (char[])this.year.clone();
      clone.month = (char[])this.month.clone();
      clone.day = (char[])this.day.clone();
      return clone;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      // The arrays print as given, with no padding or length check, so their contents set the
      // output width.
      sb.append((new String(this.day)));
      sb.append('.');
      sb.append((new String(this.month)));
      sb.append('.');
      sb.append((new String(this.year)));
      sb.append(" (DD.MM.YYYY)");
      return sb.toString();
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel out, int flag) {
      out.writeCharArray(this.year);
      out.writeCharArray(this.month);
      out.writeCharArray(this.day);
   }

   public static final Parcelable.Creator<CK_DATE> CREATOR = new Parcelable.Creator<CK_DATE>() {
      public CK_DATE createFromParcel(Parcel in) {
         return new CK_DATE(in);
      }

      public CK_DATE[] newArray(int size) {
         return new CK_DATE[size];
      }
   };

   /**
    * Used only by CREATOR; the public no-argument constructor leaves all three arrays unset.
    */
   private CK_DATE(Parcel in) {
      this.readFromParcel(in);
   }

   public CK_DATE() {
   }

   /**
    * Must read in the same order that writeToParcel writes.
    */
   public void readFromParcel(Parcel in) {
      this.year = in.createCharArray();
      this.month = in.createCharArray();
      this.day = in.createCharArray();
   }
}
