/*
 * Opens a RemoteGrill's encPayload with a key built from its encKey and returns the raw bytes for
 * RemoteManager.parseUePacket; a wrong key or an altered payload throws.
 */
package app.data;

import java.security.GeneralSecurityException;

/**
 * Opens the status the grill writes to its RemoteGrill object (encPayload), sealed by the grill
 * with the object's encKey the way Encryptor seals text.
 */
public class PayloadCipher {
    private final Encryptor encryptor;

    public PayloadCipher(String encKey) throws GeneralSecurityException {
        encryptor = new Encryptor(encKey);
    }

    public byte[] decrypt(String encPayload) throws GeneralSecurityException {
        return encryptor.decryptBytes(encPayload);
    }
}
