/*
 * Opens a sealed message. decrypt derives an ECDH secret from the receiver's private key and the
 * sender's uncompressed P-256 point, then turns it into an AES-256-GCM key with a one-block
 * HKDF-SHA256. It authenticates keyId and expiresAt as associated data, so a ciphertext opens only
 * under the key id and expiry it was sealed with. decodePublicKey and encodePublicKey convert
 * between ECPublicKey and the 65-byte 0x04||X||Y form, padding each coordinate to 32 bytes. The
 * shared secret, derived key and plaintext bytes are zeroed once used.
 */
package com.cyvania.offlinetoolbox;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AshCrypto {
  private static final int COORDINATE_LENGTH = 32;
  /**
   * Limit on the plaintext size in bytes, checked before UTF-8 decoding; an empty plaintext is
   * rejected by the same check.
   */
  private static final int MAX_MESSAGE_BYTES = 900;

  private AshCrypto() {}

  static String decrypt(
      PrivateKey privateKey,
      byte[] senderPublicKey,
      byte[] salt,
      byte[] iv,
      byte[] ciphertextAndTag,
      String keyId,
      long expiresAt
  ) throws GeneralSecurityException {
    ECPublicKey peerKey = decodePublicKey(senderPublicKey);
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(privateKey);
    agreement.doPhase(peerKey, true);
    byte[] sharedSecret = agreement.generateSecret();

    // Declared outside the try so the finally can wipe it; it stays null if HKDF throws before
    // returning.
    byte[] contentKey = null;
    try {
      // The key id goes into the HKDF info, so the same shared secret yields a different AES key
      // for every key id.
      byte[] info = ("ash-qr:" + keyId).getBytes(StandardCharsets.UTF_8);
      contentKey = hkdfSha256(sharedSecret, salt, info, 32);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // With a 128-bit tag, the last 16 bytes of ciphertextAndTag are the GCM tag. doFinal throws
      // AEADBadTagException, a GeneralSecurityException, if the key, iv, data or associated data
      // differ from sealing.
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, iv));
      // Same keyId:expiresAt format as AshKeyVault.associatedData; changing either value on either
      // side makes the tag check fail.
      cipher.updateAAD((keyId + ":" + expiresAt).getBytes(StandardCharsets.UTF_8));
      byte[] plaintext = cipher.doFinal(ciphertextAndTag);
      try {
        if (plaintext.length == 0 || plaintext.length > MAX_MESSAGE_BYTES) {
          throw new InvalidMessageLengthException();
        }
        // REPORT makes invalid UTF-8 throw CharacterCodingException, which is rewrapped below,
        // instead of silently inserting replacement characters.
        CharBuffer decoded = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(plaintext));
        String message = decoded.toString();
        // Whitespace-only text is treated as empty and gets the same exception as the size check,
        // so callers can handle both the same way.
        if (message.trim().isEmpty()) {
          throw new InvalidMessageLengthException();
        }
        return message;
      } catch (CharacterCodingException error) {
        throw new GeneralSecurityException(error);
      } finally {
        Arrays.fill(plaintext, (byte) 0);
      }
    } finally {
      Arrays.fill(sharedSecret, (byte) 0);
      if (contentKey != null) {
        Arrays.fill(contentKey, (byte) 0);
      }
    }
  }

  static ECPublicKey decodePublicKey(byte[] encoded) throws GeneralSecurityException {
    // Only the 65-byte uncompressed form is accepted: the prefix 0x04, then 32-byte X and Y.
    // Compressed points and any other length throw.
    if (encoded.length != 1 + (COORDINATE_LENGTH * 2) || encoded[0] != 0x04) {
      throw new GeneralSecurityException("Invalid P-256 public key");
    }
    byte[] x = Arrays.copyOfRange(encoded, 1, 1 + COORDINATE_LENGTH);
    byte[] y = Arrays.copyOfRange(encoded, 1 + COORDINATE_LENGTH, encoded.length);
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
    parameters.init(new ECGenParameterSpec("secp256r1"));
    ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
    // Signum 1 reads each coordinate as unsigned big-endian, so a leading byte of 0x80 or more
    // stays positive.
    ECPublicKeySpec keySpec = new ECPublicKeySpec(
        new ECPoint(new BigInteger(1, x), new BigInteger(1, y)),
        spec
    );
    return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(keySpec);
  }

  static byte[] encodePublicKey(ECPublicKey publicKey) throws GeneralSecurityException {
    byte[] encoded = new byte[1 + (COORDINATE_LENGTH * 2)];
    encoded[0] = 0x04;
    writeCoordinate(publicKey.getW().getAffineX(), encoded, 1);
    writeCoordinate(publicKey.getW().getAffineY(), encoded, 1 + COORDINATE_LENGTH);
    return encoded;
  }

  private static void writeCoordinate(BigInteger value, byte[] destination, int offset)
      throws GeneralSecurityException {
    byte[] encoded = value.toByteArray();
    // toByteArray is two's complement, so a coordinate with its top bit set comes back as 33 bytes
    // with a leading zero sign byte, which is skipped. Shorter values are right-aligned over the
    // array's zero bytes; for example, the value 0x01 is one byte written at offset + 31.
    int start = encoded.length == COORDINATE_LENGTH + 1 && encoded[0] == 0 ? 1 : 0;
    int length = encoded.length - start;
    if (length > COORDINATE_LENGTH) {
      throw new GeneralSecurityException("Invalid P-256 coordinate");
    }
    System.arraycopy(
        encoded,
        start,
        destination,
        offset + COORDINATE_LENGTH - length,
        length
    );
  }

  /**
   * Extract, then a single Expand block: HMAC keyed by the salt over the input gives the
   * pseudorandom key, and HMAC(prk, info || 0x01) gives 32 bytes. One block therefore serves
   * lengths up to 32, which covers what decrypt requests.
   */
  private static byte[] hkdfSha256(byte[] inputKeyMaterial, byte[] salt, byte[] info, int length)
      throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(salt, "HmacSHA256"));
    byte[] pseudorandomKey = mac.doFinal(inputKeyMaterial);
    try {
      mac.init(new SecretKeySpec(pseudorandomKey, "HmacSHA256"));
      mac.update(info);
      mac.update((byte) 1);
      byte[] expanded = mac.doFinal();
      return Arrays.copyOf(expanded, length);
    } finally {
      Arrays.fill(pseudorandomKey, (byte) 0);
    }
  }

  static final class InvalidMessageLengthException extends GeneralSecurityException {}
}
