package com.sec.enterprise.knox.smartcard.pcsc;

import com.sec.enterprise.knox.smartcard.pcsc.IPcscStatusCallback;
import com.sec.enterprise.knox.smartcard.pcsc.MutableByteArray;
import com.sec.enterprise.knox.smartcard.pcsc.MutableLong;
import com.sec.enterprise.knox.smartcard.pcsc.SCardIORequest;
import com.sec.enterprise.knox.smartcard.pcsc.SCardReaderState;

interface IPcsc {
    void registerCallback(IPcscStatusCallback callback);
    void unregisterCallback(IPcscStatusCallback callback);
    void bind();
    void unbind();
    long SCardEstablishContext(long dwScope, inout MutableLong phContext);
    long SCardReleaseContext(long context);
    long SCardIsValidContext(long context);
    long SCardConnect(long context, String readerName, long dwShareMode, long dwPreferredProtocols, inout MutableLong hCard, inout MutableLong dwActiveProtocol);
    long SCardReconnect(long cardHandle, long shareMode, long preferredProtocols, long initialization, inout MutableLong protocol);
    long SCardDisconnect(long cardHandle, long dwDisposition);
    long SCardBeginTransaction(long cardHandle);
    long SCardEndTransaction(long cardHandle, long dwDisposition);
    long SCardStatus(long cardHandle, inout MutableByteArray mszReaderName, inout MutableLong dwState, inout MutableLong dwActiveProtocol, inout MutableByteArray mbAtr);
    long SCardGetStatusChange(long context, long timeout, inout SCardReaderState[] readerStates);
    long SCardControl(long cardHandle, long dwControlCode, in byte[] sendBuffer, inout MutableByteArray recvBuffer);
    long SCardTransmit(long cardHandle, in SCardIORequest ioSendPci, in byte[] sendBuffer, inout SCardIORequest ioRecvPci, inout MutableByteArray recvBuffer);
    long SCardListReaderGroups(long context, inout MutableByteArray reserved);
    long SCardListReaders(long context, in byte[] reserved, inout MutableByteArray readers);
    long SCardCancel(long context);
    long SCardGetAttrib(long cardHandle, long dwAttrId, inout MutableByteArray pbAttr);
    long SCardSetAttrib(long cardHandle, long dwAttrId, in byte[] pbAttr);
}
