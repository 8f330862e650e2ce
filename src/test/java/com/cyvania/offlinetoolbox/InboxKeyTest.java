/*
 * Checks the inbox key flow. createInboxKey returns a public P-256 point, and a sender outside the
 * app seals a message to it with ECDH, HKDF over HMAC-SHA256, and AES-GCM. openCapsule then opens
 * the message once. The inbox id enters the key derivation, and the id plus expiry form the GCM
 * associated data. Other tests cover deletion, failure codes that keep the key, the wrapped
 * software key below Android 12, and clean-up of stored records when the vault opens.
 */
package com.cyvania.offlinetoolbox;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class InboxKeyTest extends ConsoleTestBase {
  /**
   * Sixteen characters. The plugin refuses 'short', and the clean-up test keeps a 16-character
   * record id but drops a 15-character one.
   */
  private static final String INBOX = "inbox_0123456789";
  /**
   * URL-safe alphabet with no padding or line breaks, used for every key, salt, IV and ciphertext
   * in both directions.
   */
  private static final int URL_SAFE = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
  /**
   * One hour (3,600,000 ms) ahead. past is one hour behind, and both are fixed for each test
   * instance.
   */
  private final long expiresAt = System.currentTimeMillis() + 3_600_000L;
  private final long past = System.currentTimeMillis() - 3_600_000L;

  private String createInbox() throws Exception {
    return resolves("createInboxKey {'id':'" + INBOX + "','expiresAt':" + expiresAt + "}")
        .getString("publicKey");
  }

  /** Seals a message to the inbox's public key as the sender outside the app does. */
  private JSONObject capsule(String publicKey, String message) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair sender = generator.generateKeyPair();
    ECPublicKey senderKey = (ECPublicKey) sender.getPublic();
    // The inbox key is 65 bytes, a leading 4 followed by 32-byte X and Y. Bytes 1–32 and 33–64
    // become positive coordinates on the sender key's curve.
    byte[] point = Base64.decode(publicKey, URL_SAFE);
    ECPublicKeySpec inboxKey = new ECPublicKeySpec(new ECPoint(
        new BigInteger(1, Arrays.copyOfRange(point, 1, 33)),
        new BigInteger(1, Arrays.copyOfRange(point, 33, 65))), senderKey.getParams());
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(sender.getPrivate());
    agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(inboxKey), true);
    byte[] salt = new byte[16];
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(salt);
    new SecureRandom().nextBytes(iv);
    Mac hmac = Mac.getInstance("HmacSHA256");
    hmac.init(new SecretKeySpec(salt, "HmacSHA256"));
    // HKDF with SHA-256. Extract gives PRK = HMAC(salt, shared secret), and the first expand
    // block, HMAC(PRK, "ash-qr:" + id + 0x01), yields 32 bytes used as the AES-256 key.
    hmac.init(new SecretKeySpec(hmac.doFinal(agreement.generateSecret()), "HmacSHA256"));
    hmac.update(("ash-qr:" + INBOX).getBytes(StandardCharsets.UTF_8));
    hmac.update((byte) 1);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hmac.doFinal(), "AES"), new GCMParameterSpec(128, iv));
    // The associated data is "<inboxId>:<expiresAt>", which binds the ciphertext to that id and
    // expiry.
    cipher.updateAAD((INBOX + ":" + expiresAt).getBytes(StandardCharsets.UTF_8));
    // toByteArray can add a leading sign byte (33 bytes) or return fewer than 32. Keeping the last
    // min(length, 32) bytes and right-aligning them in each 32-byte slot handles both cases. For
    // example, a 31-byte X lands at offsets 2–32 and leaves offset 1 zero.
    byte[] senderPoint = new byte[65];
    senderPoint[0] = 4;
    for (int index = 0; index < 2; index += 1) {
      BigInteger coordinate = index == 0 ? senderKey.getW().getAffineX() : senderKey.getW().getAffineY();
      byte[] bytes = coordinate.toByteArray();
      int length = Math.min(bytes.length, 32);
      System.arraycopy(bytes, bytes.length - length, senderPoint, 33 + 32 * index - length, length);
    }
    // Cipher doFinal appends the 128-bit GCM tag to the ciphertext.
    return new JSONObject()
        .put("inboxId", INBOX)
        .put("expiresAt", expiresAt)
        .put("senderPublicKey", Base64.encodeToString(senderPoint, URL_SAFE))
        .put("salt", Base64.encodeToString(salt, URL_SAFE))
        .put("iv", Base64.encodeToString(iv, URL_SAFE))
        .put("ciphertext", Base64.encodeToString(cipher.doFinal(message.getBytes(StandardCharsets.UTF_8)), URL_SAFE));
  }

  @Test
  public void statusResolvesOnceTheVaultOpens() throws Exception {
    JSONObject status = resolves("getStatus {}");
    // Both status flags read false when run under Robolectric.
    assertEquals(false, status.getBoolean("secureEnclaveAvailable"));
    assertEquals(false, status.getBoolean("isCaptured"));
  }

  @Test
  public void createInboxKeyReturnsAnUncompressedP256Point() throws Exception {
    byte[] point = Base64.decode(createInbox(), URL_SAFE);
    assertEquals(65, point.length);
    assertEquals(4, point[0]);
    rejects("INVALID_INBOX", "createInboxKey {'id':'short','expiresAt':" + expiresAt + "}");
    // An expiry that has already passed is refused as well.
    rejects("INVALID_INBOX", "createInboxKey {'id':'" + INBOX + "','expiresAt':" + past + "}");
  }

  @Test
  public void aCapsuleOpensOnceWithItsKey() throws Exception {
    JSONObject capsule = capsule(createInbox(), "meet at noon");
    assertEquals("meet at noon", resolves("openCapsule " + capsule).getString("message"));
    // A successful open removes the key, so the same capsule is then refused as KEY_DESTROYED.
    rejects("KEY_DESTROYED", "openCapsule " + capsule);
  }

  @Test
  public void aDeletedKeyOpensNothing() throws Exception {
    JSONObject capsule = capsule(createInbox(), "hello");
    resolves("deleteInboxKey {'id':'" + INBOX + "'}");
    rejects("KEY_DESTROYED", "openCapsule " + capsule);
  }

  @Test
  public void failedOpensReportTheirCauseAndKeepTheKey() throws Exception {
    String publicKey = createInbox();
    // None of these refusals removes the key, so the last, valid capsule still opens. The codes
    // are INVALID_CAPSULE for a changed expiry, DECRYPTION_FAILED for a flipped bit,
    // INVALID_MESSAGE_LENGTH for a message of spaces and a newline, and CAPSULE_EXPIRED for a past
    // expiry.
    rejects("INVALID_CAPSULE", "openCapsule " + capsule(publicKey, "hi").put("expiresAt", expiresAt + 1));
    JSONObject tampered = capsule(publicKey, "hi");
    byte[] ciphertext = Base64.decode(tampered.getString("ciphertext"), URL_SAFE);
    // XOR with 1 flips the lowest bit of the first ciphertext byte, so the GCM tag no longer
    // matches.
    ciphertext[0] ^= 1;
    rejects("DECRYPTION_FAILED", "openCapsule " + tampered.put("ciphertext", Base64.encodeToString(ciphertext, URL_SAFE)));
    rejects("INVALID_MESSAGE_LENGTH", "openCapsule " + capsule(publicKey, " \n "));
    rejects("CAPSULE_EXPIRED", "openCapsule " + capsule(publicKey, "hi").put("expiresAt", past));
    assertEquals("still here", resolves("openCapsule " + capsule(publicKey, "still here")).getString("message"));
  }

  @Test
  public void belowAndroid12TheWrappedSoftwareKeyOpensOnce() throws Exception {
    // Android R (API 30) sends the plugin down its below-12 path, where the record stored under
    // the inbox id has kind 'wrapped'. The finally block resets SDK_INT to VANILLA_ICE_CREAM for
    // the tests that follow.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
    try {
      JSONObject capsule = capsule(createInbox(), "wrapped");
      String record = console.activity.getSharedPreferences("ash-receiver-keys-v1", Context.MODE_PRIVATE)
          .getString(INBOX, null);
      assertEquals("wrapped", new JSONObject(record).getString("kind"));
      assertEquals("wrapped", resolves("openCapsule " + capsule).getString("message"));
      rejects("KEY_DESTROYED", "openCapsule " + capsule);
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }
  }

  @Test
  public void expiredAndMalformedRecordsGoWhenTheVaultOpens() throws Exception {
    android.content.SharedPreferences records =
        console.activity.getSharedPreferences("ash-receiver-keys-v1", Context.MODE_PRIVATE);
    // These records cover several cases: one expired (expiresAt 1 ms), one not JSON, one id with a
    // space, a 15-character id, and a valid 16-character id. commit writes them synchronously
    // before getStatus opens the vault.
    records.edit()
        .putString("expired_00000000", "{\"kind\":\"keystore\",\"expiresAt\":1}")
        .putString("garbled_00000000", "{not json")
        .putString("bad id", "{\"kind\":\"keystore\",\"expiresAt\":" + expiresAt + "}")
        .putString("current_0000000", "{\"kind\":\"keystore\",\"expiresAt\":" + expiresAt + "}")
        .putString("current_00000000", "{\"kind\":\"keystore\",\"expiresAt\":" + expiresAt + "}")
        .commit();
    resolves("getStatus {}");
    // Only the parseable, unexpired record with a 16-character id survives.
    assertEquals(Set.of("current_00000000"), records.getAll().keySet());
  }
}
