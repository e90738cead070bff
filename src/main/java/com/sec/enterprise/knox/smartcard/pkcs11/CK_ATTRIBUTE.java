package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * This holds one PKCS#11 attribute as a type code with a loosely typed value. The getters must
 * match the kind stored in pValue.
 */
public class CK_ATTRIBUTE implements Parcelable {
   public long type;
   /**
    * Class, key type and lengths are Long, flags Boolean, ids and values byte[], labels char[],
    * big integers unsigned big-endian byte[]; null until the token fills it.
    */
   public Object pValue;

   public CK_ATTRIBUTE() {
   }

   public CK_ATTRIBUTE(long type) {
      this.type = type;
   }

   public CK_ATTRIBUTE(long type, Object pValue) {
      this.type = type;
      this.pValue = pValue;
   }

   /**
    * The sign byte is stripped to give unsigned big-endian bytes. For example, 255 gives {0x00,
    * 0xFF}, which is stored as {0xFF}. 0 gives {0x00}, which is kept because its length is 1.
    */
   public CK_ATTRIBUTE(long type, BigInteger value) {
      this.type = type;
      byte[] bytes = value.toByteArray();
      // toByteArray adds a leading zero byte for the sign when the top bit is set
      this.pValue = (bytes.length > 1 && bytes[0] == 0) ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
   }

   /**
    * This throws ClassCastException if pValue is not a Boolean, and NullPointerException if it is
    * null.
    */
   public boolean getBoolean() {
      return ((Boolean)this.pValue).booleanValue();
   }

   /**
    * This throws ClassCastException if pValue is not a Long, and NullPointerException if it is
    * null.
    */
   public long getLong() {
      return ((Long)this.pValue).longValue();
   }

   public byte[] getByteArray() {
      return (byte[])this.pValue;
   }

   public char[] getCharArray() {
      return (char[])this.pValue;
   }

   /**
    * Signum 1 reads the bytes as unsigned, so {0xFF} gives 255, not -1. A null pValue throws here.
    */
   public BigInteger getBigInteger() {
      return new BigInteger(1, this.getByteArray());
   }

   public int describeContents() {
      return 0;
   }

   /**
    * type then pValue, the value with its kind so that readFromParcel gets the same class back.
    */
   public void writeToParcel(Parcel out, int flag) {
      out.writeLong(this.type);
      out.writeValue(this.pValue);
   }

   public static final Parcelable.Creator<CK_ATTRIBUTE> CREATOR = new Parcelable.Creator<CK_ATTRIBUTE>() {
      public CK_ATTRIBUTE createFromParcel(Parcel in) {
         return new CK_ATTRIBUTE(in);
      }

      public CK_ATTRIBUTE[] newArray(int size) {
         return new CK_ATTRIBUTE[size];
      }
   };

   private CK_ATTRIBUTE(Parcel in) {
      this.readFromParcel(in);
   }

   public void readFromParcel(Parcel in) {
      this.type = in.readLong();
      // This class's loader is used so that values of types from this package can be rebuilt.
      this.pValue = in.readValue(CK_ATTRIBUTE.class.getClassLoader());
   }
}
