/*
 * Keeps one-use P-256 receiver keys, each named by a 16-character id and described by a JSON
 * record in private SharedPreferences. createKey returns the public point. openCapsule loads the
 * private key, passes it to AshCrypto.decrypt and deletes the key after a successful open, while
 * sharedSecret runs ECDH without deleting anything. On Android 12 and later the private key lives
 * in the Android Keystore; otherwise, or when that fails, a software key's PKCS#8 bytes are
 * AES-GCM wrapped under a Keystore master key. Public methods are synchronized on the vault, and
 * construction prunes expired or malformed records.
 */
package com.cyvania.offlinetoolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class AshKeyVault {
  private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

  private static final String DEFAULT_PREFERENCES = "ash-receiver-keys-v1";

  private static final String DEFAULT_MASTER_ALIAS = "ash-key-wrap-v1";

  /**
   * Keystore aliases for receiver keys are this prefix plus the id, while preference keys use the
   * bare id.
   */
  private static final String ENTRY_PREFIX = "ash-receiver-";

  /**
   * Keystore records hold only kind and expiresAt; wrapped records also carry a base64url iv and
   * wrappedKey.
   */
  private static final String KIND_KEYSTORE = "keystore";
  private static final String KIND_WRAPPED = "wrapped";
  /**
   * Exactly 16 characters from the base64url alphabet. This also decides which preference entries
   * count as key records.
   */
  private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z0-9_-]{16}$");

  private final SharedPreferences preferences;
  private final KeyStore keyStore;
  private final String masterAlias;

  AshKeyVault(Context context) throws GeneralSecurityException {
    this(context, DEFAULT_PREFERENCES, DEFAULT_MASTER_ALIAS);
  }

  AshKeyVault(Context context, String preferencesName, String masterAlias)
      throws GeneralSecurityException {
    preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    this.masterAlias = masterAlias;
    keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
    try {
      // load(null) initialises the Android Keystore provider; any failure, checked or unchecked,
      // is rewrapped.
      keyStore.load(null);
    } catch (Exception error) {
      throw new GeneralSecurityException(error);
    }
    // Runs before the vault is used, so records whose expiry passed while the app was not running
    // are removed at startup.
    deleteExpiredKeys();
  }

  synchronized byte[] createKey(String keyId, long expiresAt) throws GeneralSecurityException {
    requireIdentifier(keyId);
    // Replaces any key already stored under this id instead of failing.
    delete(keyId);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        return createKeystoreAgreementKey(keyId, expiresAt);
      } catch (GeneralSecurityException | ProviderException hardwareFailure) {
        // Fall back to a software key wrapped by the Keystore master key.
      }
    }
    // This is also the only path below API 31. On fallback, the keystore helper has already
    // removed the partial entry it created.
    return createWrappedAgreementKey(keyId, expiresAt);
  }

  synchronized String openCapsule(
      String keyId,
      byte[] senderPublicKey,
      byte[] salt,
      byte[] iv,
      byte[] ciphertextAndTag,
      long expiresAt
  ) throws GeneralSecurityException {
    // Throws KeyDestroyedException if the record is gone, for example after an earlier successful
    // open, and InvalidRecordException if expiresAt does not match the stored value.
    PrivateKey privateKey = loadPrivateKey(keyId, expiresAt);
    String plaintext = AshCrypto.decrypt(
        privateKey,
        senderPublicKey,
        salt,
        iv,
        ciphertextAndTag,
        keyId,
        expiresAt
    );
    // Runs only after decrypt returns, so a failed tag check or a rejected message leaves the key
    // in place. A successful open makes the key single-use.
    delete(keyId);
    return plaintext;
  }

  synchronized byte[] sharedSecret(String keyId, byte[] peerPublicKey, long expiresAt)
      throws GeneralSecurityException {
    PrivateKey privateKey = loadPrivateKey(keyId, expiresAt);
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(privateKey);
    agreement.doPhase(AshCrypto.decodePublicKey(peerPublicKey), true);
    // Unlike openCapsule, the key is kept, and the raw secret is returned unwiped; the caller owns
    // the array.
    return agreement.generateSecret();
  }

  synchronized void delete(String keyId) throws GeneralSecurityException {
    requireIdentifier(keyId);
    try {
      keyStore.deleteEntry(entryAlias(keyId));
    } catch (Exception error) {
      throw new GeneralSecurityException(error);
    }
    // The Keystore entry is removed first, then the record. commit writes synchronously, and a
    // false result becomes an exception.
    if (!preferences.edit().remove(keyId).commit()) {
      throw new GeneralSecurityException("Unable to delete receiver key record");
    }
  }

  synchronized void clearForTesting() throws GeneralSecurityException {
    // Removes the Keystore entry for every record-shaped preference before clearing the records
    // that name them, then removes the master key.
    for (String name : preferences.getAll().keySet()) {
      if (!IDENTIFIER.matcher(name).matches()) {
        continue;
      }
      try {
        keyStore.deleteEntry(entryAlias(name));
      } catch (Exception error) {
        throw new GeneralSecurityException(error);
      }
    }
    if (!preferences.edit().clear().commit()) {
      throw new GeneralSecurityException("Unable to clear receiver key records");
    }
    try {
      keyStore.deleteEntry(masterAlias);
    } catch (Exception error) {
      throw new GeneralSecurityException(error);
    }
  }

  private byte[] createKeystoreAgreementKey(String keyId, long expiresAt)
      throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC,
        ANDROID_KEY_STORE
    );
    // The key is generated inside the Keystore and may only be used for key agreement.
    // PURPOSE_AGREE_KEY needs API 31, which is why createKey checks the version.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
        entryAlias(keyId),
        KeyProperties.PURPOSE_AGREE_KEY
    )
        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
        .build();
    generator.initialize(spec);
    KeyPair pair = generator.generateKeyPair();
    try {
      JSONObject record = new JSONObject()
          .put("kind", KIND_KEYSTORE)
          .put("expiresAt", expiresAt);
      // If writing the record fails, the catch below deletes the freshly generated Keystore entry
      // so it does not outlive its record.
      storeRecord(keyId, record);
      return AshCrypto.encodePublicKey((ECPublicKey) pair.getPublic());
    } catch (GeneralSecurityException | JSONException | ProviderException error) {
      try {
        keyStore.deleteEntry(entryAlias(keyId));
      } catch (Exception ignored) {
        // Cleanup must not obscure the original key-generation failure.
      }
      // Rethrows the original type so createKey's catch of GeneralSecurityException or
      // ProviderException can still choose the software fallback; only JSONException is wrapped.
      if (error instanceof GeneralSecurityException) {
        throw (GeneralSecurityException) error;
      }
      if (error instanceof ProviderException) {
        throw (ProviderException) error;
      }
      throw new GeneralSecurityException(error);
    }
  }

  private byte[] createWrappedAgreementKey(String keyId, long expiresAt)
      throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC);
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair pair = generator.generateKeyPair();
    // The software private key in PKCS#8 form exists only in memory and is zeroed in the finally
    // after wrapping.
    byte[] privatePkcs8 = pair.getPrivate().getEncoded();
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the Keystore cipher generates one; it is read back with getIV and
      // stored in the record.
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateMasterKey());
      // Binds the wrapped key to its id and expiry: a record moved to another id, or with an
      // edited expiry, fails to unwrap.
      cipher.updateAAD(associatedData(keyId, expiresAt));
      byte[] wrappedKey = cipher.doFinal(privatePkcs8);
      JSONObject record = new JSONObject()
          .put("kind", KIND_WRAPPED)
          .put("expiresAt", expiresAt)
          .put("iv", encode(cipher.getIV()))
          .put("wrappedKey", encode(wrappedKey));
      storeRecord(keyId, record);
      return AshCrypto.encodePublicKey((ECPublicKey) pair.getPublic());
    } catch (JSONException error) {
      throw new GeneralSecurityException(error);
    } finally {
      Arrays.fill(privatePkcs8, (byte) 0);
    }
  }

  private PrivateKey loadPrivateKey(String keyId, long expiresAt)
      throws GeneralSecurityException {
    requireIdentifier(keyId);
    JSONObject record = loadRecord(keyId);
    // expiresAt is compared for equality only, and a missing field falls back to Long.MIN_VALUE.
    // The clock is consulted only in deleteExpiredKeys.
    if (record.optLong("expiresAt", Long.MIN_VALUE) != expiresAt) {
      throw new InvalidRecordException();
    }
    String kind = record.optString("kind", "");
    if (KIND_KEYSTORE.equals(kind)) {
      try {
        // getKey gives null when the alias is missing, which becomes KeyDestroyedException. The
        // first catch rethrows it unwrapped so callers can tell a deleted key from other failures.
        Key key = keyStore.getKey(entryAlias(keyId), null);
        if (!(key instanceof PrivateKey)) {
          throw new KeyDestroyedException();
        }
        return (PrivateKey) key;
      } catch (KeyDestroyedException error) {
        throw error;
      } catch (Exception error) {
        throw new GeneralSecurityException(error);
      }
    }
    if (!KIND_WRAPPED.equals(kind)) {
      throw new InvalidRecordException();
    }
    byte[] privatePkcs8 = null;
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Unwraps with the IV stored at creation and the same associated data. An altered record, a
      // different id or expiry, or a master key created later all fail the GCM tag check.
      cipher.init(
          Cipher.DECRYPT_MODE,
          getOrCreateMasterKey(),
          new GCMParameterSpec(128, decode(record.getString("iv")))
      );
      cipher.updateAAD(associatedData(keyId, expiresAt));
      privatePkcs8 = cipher.doFinal(decode(record.getString("wrappedKey")));
      KeyFactory factory = KeyFactory.getInstance("EC");
      return factory.generatePrivate(new PKCS8EncodedKeySpec(privatePkcs8));
    } catch (JSONException error) {
      // A missing iv or wrappedKey field counts as a corrupt record.
      throw new InvalidRecordException(error);
    } finally {
      if (privatePkcs8 != null) {
        Arrays.fill(privatePkcs8, (byte) 0);
      }
    }
  }

  /**
   * Reuses the AES-256 GCM master key under masterAlias, creating it on first use. A key created
   * after an earlier one was deleted cannot unwrap records made before.
   */
  private SecretKey getOrCreateMasterKey() throws GeneralSecurityException {
    try {
      Key existing = keyStore.getKey(masterAlias, null);
      if (existing instanceof SecretKey) {
        return (SecretKey) existing;
      }
    } catch (Exception error) {
      throw new GeneralSecurityException(error);
    }

    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        ANDROID_KEY_STORE
    );
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
        masterAlias,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build();
    generator.init(spec);
    return generator.generateKey();
  }

  private JSONObject loadRecord(String keyId) throws GeneralSecurityException {
    String stored = preferences.getString(keyId, null);
    if (stored == null) {
      // A missing record means the key was deleted, opened or expired.
      throw new KeyDestroyedException();
    }
    try {
      return new JSONObject(stored);
    } catch (JSONException error) {
      throw new InvalidRecordException(error);
    }
  }

  private void storeRecord(String keyId, JSONObject record) throws GeneralSecurityException {
    // commit blocks until the write finishes and reports failure, so a public key is never
    // returned without its stored record.
    if (!preferences.edit().putString(keyId, record.toString()).commit()) {
      throw new GeneralSecurityException("Unable to store receiver key record");
    }
  }

  private void deleteExpiredKeys() throws GeneralSecurityException {
    long now = System.currentTimeMillis();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      String keyId = entry.getKey();
      // Only the preference is removed here, because delete would reject an invalid id in
      // requireIdentifier.
      if (!IDENTIFIER.matcher(keyId).matches() || !(entry.getValue() instanceof String)) {
        preferences.edit().remove(keyId).commit();
        continue;
      }
      try {
        JSONObject record = new JSONObject((String) entry.getValue());
        // Records without expiresAt read as Long.MIN_VALUE and are always removed. For example,
        // expiresAt 1000 with now 2000 is deleted, and one equal to now is kept.
        if (record.optLong("expiresAt", Long.MIN_VALUE) < now) {
          delete(keyId);
        }
      } catch (JSONException error) {
        // Unparseable JSON is treated like an expired record.
        delete(keyId);
      }
    }
  }

  private static byte[] associatedData(String keyId, long expiresAt) {
    return (keyId + ":" + expiresAt).getBytes(StandardCharsets.UTF_8);
  }

  private static String entryAlias(String keyId) {
    return ENTRY_PREFIX + keyId;
  }

  private static String encode(byte[] bytes) {
    // URL-safe alphabet with no padding or line breaks; decode must use the same flags.
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private static byte[] decode(String value) {
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private static void requireIdentifier(String keyId) throws InvalidRecordException {
    // The id is used both as the preference key and in the Keystore alias. A null or wrongly
    // formatted id is reported as an invalid record.
    if (keyId == null || !IDENTIFIER.matcher(keyId).matches()) {
      throw new InvalidRecordException();
    }
  }

  static final class InvalidRecordException extends GeneralSecurityException {
    InvalidRecordException() {}

    InvalidRecordException(Throwable cause) {
      super(cause);
    }
  }

  static final class KeyDestroyedException extends GeneralSecurityException {}
}
