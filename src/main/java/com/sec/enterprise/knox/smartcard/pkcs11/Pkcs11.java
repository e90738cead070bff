/*
 * Wraps a Binder handle to a remote smart-card service and exposes PKCS#11-style calls as Java
 * methods, each of which forwards one call to that service. The constructor turns the handle into
 * an IPkcs11 proxy and immediately asks the service to load, so construction fails with
 * UnsatisfiedLinkError if that remote call fails. Every forwarding method has the same shape. When
 * mService is null it returns null, 0 or nothing without contacting anything; otherwise it
 * delegates and turns a RemoteException into a PKCS11Exception with the same message. Session,
 * object and key handles are plain longs passed through unchanged, and no state besides the proxy
 * is consulted, so call order and handle validity rest with the service.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.IBinder;
import android.os.RemoteException;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;

public class Pkcs11{

    private static String TAG ="Pkcs11";
    /**
     * Set once in the constructor and final afterwards. If the conversion yields null it stays
     * null for the object's whole life, which is why every method below checks it before each
     * call.
     */
    private final IPkcs11 mService;
    private final SmartCardAdapter mAdapter;

    private String mPkcs11ModulePath;
    /**
     * Load runs before the constructor returns, so a failed remote load propagates as
     * UnsatisfiedLinkError and the caller never receives an instance.
     */
    public Pkcs11(IBinder smartcardServiceHandle, String pkcs11ModPath, SmartCardAdapter adapter) {
        mPkcs11ModulePath=pkcs11ModPath;
        mService = IPkcs11.Stub.asInterface(smartcardServiceHandle);
        mAdapter = adapter;
        // Must come after mService is assigned, because Load reads it; called any earlier, it
        // would see null and skip loading silently.
        Load();
    }

    /**
     * Public, so it can be called again after construction. It reports failure as
     * UnsatisfiedLinkError, an unchecked Error rather than PKCS11Exception, so code that catches
     * only PKCS11Exception will not see it. With a null mService it returns quietly and nothing is
     * loaded.
     */
    public void Load() throws UnsatisfiedLinkError{
        if(mService!=null){
            try{
                mService.Load();
            }
            catch(RemoteException re){
                // Only the remote message carries over into the Error built here.
                throw new UnsatisfiedLinkError(re.getMessage());
            }
        }
    }

    @Override
    public void finalize(){
    }

    /**
     * Under PKCS#11 this precedes the other C_ calls, and C_Finalize ends that use; this class
     * enforces neither order. With a null mService it does nothing, so returning normally does not
     * prove a service is bound.
     */
    public void C_Initialize() throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_Initialize();
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }

    }

    public void C_Finalize() throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_Finalize();
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }

    /**
     * Returns null both when no service is bound and when the service itself returns null, so the
     * result alone cannot tell these cases apart.
     */
    public CK_INFO C_GetInfo() throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GetInfo();
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;

    }

    /**
     * tokenPresent is passed straight through; under PKCS#11, true asks only for slots that hold a
     * token. The returned IDs are what C_GetSlotInfo, C_GetTokenInfo, C_GetMechanismList and
     * C_OpenSession expect as slotID.
     */
    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GetSlotList(tokenPresent);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }

    public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GetSlotInfo(slotID);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }

    public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GetTokenInfo(slotID);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }

    /**
     * Each entry is a mechanism type code that can be paired with the same slotID in
     * C_GetMechanismInfo.
     */
    public long[] C_GetMechanismList(long slotID) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GetMechanismList(slotID);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }

    public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception{
        if(mService!=null){
            try{
               return mService.C_GetMechanismInfo(slotID, type);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }

    /**
     * PIN and label go to the service as char arrays, and this method does not clear them, so
     * wiping them after the call is up to the caller. The same holds for the PIN arrays in
     * C_InitPIN, C_SetPIN and C_Login.
     */
    public void C_InitToken(long slotID, char[] pPin, char[] pLabel) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_InitToken(slotID, pPin, pLabel);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }

    }

    public void C_InitPIN(long hSession, char[] pPin) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_InitPIN(hSession, pPin);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }

    }

    public void C_SetPIN(long hSession, char[] pOldPin, char[]pNewPin) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_SetPIN(hSession, pOldPin, pNewPin);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    /**
     * Returns the session handle that every hSession parameter below expects. With no service
     * bound it returns 0, which PKCS#11 uses as the invalid handle, so a 0 result should not be
     * passed on to later calls.
     */
    public long C_OpenSession(long slotID, long flags) throws PKCS11Exception{
        if(mService!=null){
            try{
               return mService.C_OpenSession(slotID, flags);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return 0;
    }
    public void C_CloseSession(long hSession) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_CloseSession(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    /**
     * Takes a slot ID, not a session handle. Under PKCS#11 every hSession opened on that slot is
     * unusable afterwards, including ones held elsewhere in the same process.
     */
    public void C_CloseAllSessions(long slotID) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_CloseAllSessions(slotID);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
     public CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GetSessionInfo(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * The bytes returned here are the pOperationState input of C_SetOperationState; their layout
     * belongs to the service and this class never inspects it.
     */
    public byte[] C_GetOperationState(long hSession) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GetOperationState(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * Both key handles are forwarded unchanged; PKCS#11 uses 0 for either one when the saved
     * operation needs no such key.
     */
    public void C_SetOperationState(long hSession,  byte[] pOperationState, long hEncryptionKey, long hAuthenticationKey) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_SetOperationState(hSession, pOperationState, hEncryptionKey, hAuthenticationKey);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }

    /**
     * userType is a raw PKCS#11 user-type code and is not checked here.
     */
    public void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_Login(hSession,userType,pPin);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    /**
     * Not part of the C_ set. It is keyed by slot rather than session, so it can be queried before
     * any session is open. It also returns 0 when mService is null, so a 0 result does not on its
     * own mean that no attempts remain.
     */
    public long GetRemainingTokenLoginAttempt(long slot) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.GetRemainingTokenLoginAttempt(slot);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return 0;
    }
    public void C_Logout(long hSession) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_Logout(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    /**
     * pTemplate lists the attributes of the new object; the returned long is its object handle, or
     * 0 when no service is bound.
     */
    public long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_CreateObject(hSession,pTemplate);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return 0;
    }
    /**
     * pTemplate holds the attributes to change on the copy; hObject itself is left as it was, and
     * the copy's new handle is returned.
     */
    public long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_CopyObject(hSession,hObject,pTemplate);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return 0;
    }
    public void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_DestroyObject(hSession,hObject);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public long C_GetObjectSize(long hSession, long hObject) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GetObjectSize(hSession,hObject);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return 0;
    }
    /**
     * Unlike the other getters this method returns nothing, so it hands no values back itself;
     * what the caller sees in pTemplate afterwards depends on how the service treats the array.
     */
    public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_GetAttributeValue(hSession,hObject,pTemplate);

            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_SetAttributeValue(hSession,hObject,pTemplate);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }

    /**
     * Starts a search on hSession. The expected sequence is this call, then C_FindObjects one or
     * more times, then C_FindObjectsFinal. No search state is kept here, so the service tracks the
     * whole sequence.
     */
    public void C_FindObjectsInit(long hSession,  CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_FindObjectsInit(hSession,pTemplate);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    /**
     * ulMaxObjectCount caps how many handles one call returns. For example, with 10 matches and a
     * cap of 4, each call yields at most 4 handles, and a call that yields none marks the end of
     * the search.
     */
    public long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_FindObjects(hSession,ulMaxObjectCount);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;

    }

    public void C_FindObjectsFinal(long hSession) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_FindObjectsFinal(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }

    /**
     * Binds a mechanism and a key handle to hSession. After it, either one C_Encrypt call or any
     * number of C_EncryptUpdate calls followed by C_EncryptFinal completes the operation.
     */
    public void C_EncryptInit(long hSession,  CK_MECHANISM pMechanism, long key) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_EncryptInit(hSession,pMechanism, key);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public byte[] C_Encrypt(long hSession, byte[] pData) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_Encrypt(hSession,pData);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * The ciphertext for one part may differ in length from pPart, because a block mechanism holds
     * back partial blocks. For example, with a 16-byte block, 20 input bytes can yield 16 output
     * bytes, with 4 kept for the next update or for C_EncryptFinal.
     */
    public byte[] C_EncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_EncryptUpdate(hSession,pPart);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * Returns whatever the mechanism still held back and ends the encryption on hSession; with no
     * service it returns null rather than an empty array.
     */
    public byte[] C_EncryptFinal(long hSession) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_EncryptFinal(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }

    /**
     * Decryption mirrors encryption: either one C_Decrypt call or any number of C_DecryptUpdate
     * calls followed by C_DecryptFinal, all on the hSession set up here.
     */
    public void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long key) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_DecryptInit(hSession,pMechanism, key);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }

    public byte[] C_Decrypt(long hSession, byte[] pEncryptedData)throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_Decrypt(hSession,pEncryptedData);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * As with C_EncryptUpdate, the returned plaintext length need not match pEncryptedPart while
     * the mechanism buffers partial blocks.
     */
    public byte[] C_DecryptUpdate(long hSession, byte[] pEncryptedPart)throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_DecryptUpdate(hSession,pEncryptedPart);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    public byte[] C_DecryptFinal(long hSession)throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_DecryptFinal(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }

    /**
     * Takes no key, unlike the encrypt, sign and verify inits. C_DigestKey can mix a key's value
     * into the same digest between this call and C_DigestFinal.
     */
    public void C_DigestInit(long hSession, CK_MECHANISM pMechanism) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_DigestInit(hSession,pMechanism);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }

    public byte[] C_Digest(long hSession, byte[] data) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_Digest(hSession,data);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * Returns nothing; the digest value appears only from C_DigestFinal.
     */
    public void C_DigestUpdate(long hSession, byte[] pPart) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_DigestUpdate(hSession,pPart);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public void C_DigestKey(long hSession, long hKey) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_DigestKey(hSession,hKey);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public byte[] C_DigestFinal(long hSession)throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_DigestFinal(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }

    /**
     * Sets up signing on hSession. Either one C_Sign call or any number of C_SignUpdate calls
     * followed by C_SignFinal then produces the signature.
     */
    public void C_SignInit(long hSession, CK_MECHANISM pMechanism, long key) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_SignInit(hSession,pMechanism, key);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_Sign(hSession,pData);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    public void C_SignUpdate(long hSession, byte[] pPart) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_SignUpdate(hSession,pPart);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public byte[] C_SignFinal(long hSession) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_SignFinal(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }

    /**
     * Sets up signing with recovery. The signature from C_SignRecover carries the data itself, so
     * C_VerifyRecover can return that data without a separate data input.
     */
    public void C_SignRecoverInit(long hSession, CK_MECHANISM pMechanism, long key) throws PKCS11Exception{
        if(mService!=null){
            try{
                 mService.C_SignRecoverInit(hSession, pMechanism,key);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public byte[] C_SignRecover(long hSession, byte[] pData) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_SignRecover(hSession,pData);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    public void C_VerifyInit(long hSession, CK_MECHANISM pMechanism, long key) throws PKCS11Exception{
        if(mService!=null){
            try{
                 mService.C_VerifyInit(hSession,pMechanism,key);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    /**
     * Returns no pass or fail value; the caller learns an outcome only if the call throws.
     */
    public void C_Verify(long hSession, byte[] pData, byte[] pSignature) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_Verify(hSession,pData,pSignature);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public void C_VerifyUpdate(long hSession, byte[] pPart) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_VerifyUpdate(hSession,pPart);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    /**
     * Ends a multi-part verification started with C_VerifyInit and fed through C_VerifyUpdate;
     * like C_Verify, it gives no result value.
     */
    public void C_VerifyFinal(long hSession, byte[] pSignature) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_VerifyFinal(hSession,pSignature);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public void C_VerifyRecoverInit(long hSession, CK_MECHANISM pMechanism, long key) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_VerifyRecoverInit(hSession, pMechanism, key);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    /**
     * Returns the data recovered from pSignature rather than a verdict, or null when no service is
     * bound.
     */
    public byte[] C_VerifyRecover(long hSession, byte[] pSignature) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_VerifyRecover(hSession,pSignature);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }

    /**
     * A dual-function step. It needs both a digest and an encryption operation active on hSession,
     * feeds pPart to both, and returns only the ciphertext.
     */
    public byte[] C_DigestEncryptUpdate(long hSession, byte[] pPart)throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_DigestEncryptUpdate(hSession, pPart);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * Returns the plaintext of pEncryptedPart, which also feeds the digest active on the same
     * session.
     */
    public byte[] C_DecryptDigestUpdate(long hSession, byte[] pEncryptedPart)throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_DecryptDigestUpdate(hSession, pEncryptedPart);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * Needs both a signing and an encryption operation active on hSession; pPart feeds both, and
     * only the ciphertext comes back.
     */
    public byte[] C_SignEncryptUpdate(long hSession, byte[] pPart)throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_SignEncryptUpdate(hSession, pPart);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * Returns the plaintext, which also feeds the verification active on hSession; the verdict
     * comes later from C_VerifyFinal.
     */
    public byte[] C_DecryptVerifyUpdate(long hSession, byte[] pEncryptedPart)throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_DecryptVerifyUpdate(hSession, pEncryptedPart);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * Returns the new key's handle, or 0 when no service is bound.
     */
    public long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GenerateKey(hSession,pMechanism, pTemplate);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return 0;
    }

    /**
     * Takes separate templates for the public and private halves; the returned array carries the
     * generated key handles, or is null with no service.
     */
    public long[] C_GenerateKeyPair(long hSession,  CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate, CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GenerateKeyPair(hSession,pMechanism,pPublicKeyTemplate,pPrivateKeyTemplate);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * Returns hKey encrypted under hWrappingKey as bytes, which C_UnwrapKey can later turn back
     * into a key object.
     */
    public byte[] C_WrapKey(long hSession, CK_MECHANISM pMechanism, long hWrappingKey,long hKey) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_WrapKey(hSession,pMechanism,hWrappingKey,hKey);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * The inverse of C_WrapKey. wrappedKey is decrypted with unwrappingKey into a new object
     * described by pTemplate, and that object's handle is returned.
     */
    public long C_UnwrapKey(long hSession, CK_MECHANISM pMechanism, long unwrappingKey, byte[] wrappedKey, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_UnwrapKey(hSession,pMechanism,unwrappingKey,wrappedKey,pTemplate);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return 0;
    }
    /**
     * hBaseKey is kept; a new key is made from it through pMechanism, and its handle is returned,
     * or 0 with no service.
     */
    public long C_DeriveKey(long hSession,  CK_MECHANISM pMechanism, long hBaseKey, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_DeriveKey(hSession,pMechanism,hBaseKey, pTemplate);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return 0;
    }
    /**
     * Mixes pSeed into the token's random generator; nothing comes back.
     */
    public void C_SeedRandom(long hSession,  byte[] pSeed) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_SeedRandom(hSession,  pSeed);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    /**
     * randomDataSize is a byte count, so 32 asks for a 32-byte array. With no service bound the
     * result is null rather than an empty array.
     */
    public byte[] C_GenerateRandom(long hSession, long randomDataSize) throws PKCS11Exception{
        if(mService!=null){
            try{
                return mService.C_GenerateRandom(hSession, randomDataSize);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return null;
    }
    /**
     * Forwarded like the rest, although PKCS#11 keeps this call and C_CancelFunction only as
     * legacy calls.
     */
    public void C_GetFunctionStatus(long hSession) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_GetFunctionStatus(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    public void C_CancelFunction(long hSession) throws PKCS11Exception{
        if(mService!=null){
            try{
                mService.C_CancelFunction(hSession);
            }
            catch(RemoteException re){
                throw new PKCS11Exception(re.getMessage());
            }
        }
    }
    // Not forwarded to the service; always returns 0.
    public long C_WaitForSlotEvent(long flags, Object pReserved) throws PKCS11Exception{
        return 0;
    }
}
