/*
 * Stores byte values encrypted on the device: one RSA key pair kept in the Android keystore under
 * a fixed alias encrypts every value, and the Base64 ciphertext is saved in a private
 * SharedPreferences file under the caller's key. The constructor runs init, which creates the key
 * pair only when none is found, so values written by earlier runs stay decryptable. The helper's
 * public methods delegate directly to the single implementation.
 */
package com.zaldetra.selfservice.mobile.plugins.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyChain;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Utility to store password on the device, encrypted with a key held in the Android keystore.
 */
public class PasswordStorageHelper {

    private static final String LOG_TAG = "PasswordStorageHelper";


    private PasswordStorageImpl passwordStorage = null;

    public PasswordStorageHelper(Context context) {
        passwordStorage = new PasswordStorageHelper_SDK18();

        try {
            // Init failures are only logged and its boolean result is ignored, so construction
            // does not fail on them; later writes then throw if no key pair exists.
            passwordStorage.init(context);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "PasswordStorage initialisation error:" + ex.getMessage(), ex);
        }
    }

    public void setData(String key, byte[] password) {
        passwordStorage.setData(key, password);
    }

    public byte[] getData(String key) {
        return passwordStorage.getData(key);
    }

    public void remove(String key) {
        passwordStorage.remove(key);
    }

    /**
     * Contract for a storage backend; init must run before the other methods.
     */
    private interface PasswordStorageImpl {
        boolean init(Context context);

        void setData(String key, byte[] password);

        byte[] getData(String key);

        void remove(String key);
    }


    /**
     * Keeps no key objects between calls: each read or write reopens the Android keystore and
     * fetches the pair by alias.
     */
    private static class PasswordStorageHelper_SDK18 implements PasswordStorageImpl {
        private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
        private static final String KEY_ALGORITHM_RSA = "RSA";
        private static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
        private static final String PREFERENCE_FILE_KEY = "com.zaldetra.selfservice.mobile.PREFERENCE_FILE_KEY";

        /**
         * Both are set by init and stay null until then.
         */
        private SharedPreferences preferences = null;
        private String alias = null;

        @Override
        public boolean init(Context context) {
          preferences = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
          alias = "com.zaldetra.selfservice.mobile.bmcproperties";
          // Create new key if needed
          KeyStore keyStore;
          try {
            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            // The Android keystore provider is loaded with a null parameter rather than from a
            // stream.
            keyStore.load(null);
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
            // An existing entry with private key, certificate and public key is reused, so values
            // encrypted earlier still decrypt.
            if (key != null && keyStore.getCertificate(alias) != null
                && keyStore.getCertificate(alias).getPublicKey() != null) {
              return true;
            }
          } catch (Exception e) {
              // If the keystore cannot be opened or read, no key is generated and init reports
              // false.
              return false;
          }
  
          Calendar start = new GregorianCalendar();
          Calendar end = new GregorianCalendar();
          end.add(Calendar.YEAR, 10);
          // The private key is limited to decryption with PKCS#1 padding; encryption uses the
          // public key, which setData reads from the certificate.
          KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                  .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                  .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build();
          try {
              KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
              kpGenerator.initialize(spec);
              // Generation stores the new pair in the keystore under alias; the returned pair is
              // not kept because later calls fetch it by alias.
              kpGenerator.generateKeyPair();

          } catch (Exception ple) {
          // Removes any partial entry so the next init finds no key and tries generation again.
          try {
            if (keyStore!=null)
              keyStore.deleteEntry(alias);
          } catch (Exception e) {
          }
          }

          // Only logs whether the private key lives in secure hardware; failures here are ignored.
          try {
                    PrivateKey priv = (PrivateKey) keyStore.getKey(alias,
                            null);
                    KeyChain.isBoundKeyAlgorithm(KEY_ALGORITHM_RSA);
                    KeyFactory factory = KeyFactory.getInstance(
                            priv.getAlgorithm(), KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                    KeyInfo info = factory.getKeySpec(priv,
                            KeyInfo.class);
                    boolean hardwareBacked = info.isInsideSecureHardware();
  
                Log.d(LOG_TAG, "Hardware-Backed Keystore Supported: "
                          + hardwareBacked);

          } catch (Exception e) {
          }
          // Reached also when generation failed, so true does not prove a key pair exists.
          return true;
        }

        /**
         * Throws when the value could not be stored: the alias has no certificate or public key, or
         * encryption failed. The key pair stays, so values stored earlier stay readable.
         */
        @Override
        public void setData(String key, byte[] password) {
          try {
              KeyStore keystore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
              keystore.load(null);
              if (keystore.getCertificate(alias) != null) {
                  PublicKey publicKey = keystore.getCertificate(alias).getPublicKey();
      
                  if (publicKey == null) {
                        Log.d(LOG_TAG, "Error: Public key was not found in Keystore");
                      throw new IllegalStateException("Public key was not found in Keystore");
                  }
      
                  // RSA with PKCS#1 padding encrypts one block, so the value must be at most the
                  // key size in bytes minus 11; longer input throws and is reported as not stored.
                  String passwordEncoded = encrypt(publicKey, password);
      
                  final SharedPreferences.Editor editor = preferences.edit();
                  // Storing under an existing key replaces the old ciphertext.
                  editor.putString(key, passwordEncoded);
                  // commit writes synchronously, so the value is persisted before setData returns.
                  editor.commit();
              } else {
                  throw new IllegalStateException("No key pair in Keystore under " + alias);
              }
          } catch (Exception e) {
              throw new IllegalStateException("Value was not stored", e);
          }

        }

        /**
         * Returns null when the key has no stored value or it fails to decrypt; the key pair stays.
         */
        @Override
        public byte[] getData(String key) {
          try {
                KeyStore keystore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keystore.load(null);            
                PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, null);
                // A key never stored gives null here, and decrypt passes it back as null.
                String value = preferences.getString(key, null);
                return decrypt(privateKey, value); 
          } catch (Exception e) {
            return null;
          }
          
        }

        @Override
        public void remove(String key) {
            // Deletes only this key's ciphertext; the key pair and other entries stay.
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.commit();
        }


        private static String encrypt(PublicKey publicKey, byte[] plain) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, InvalidKeySpecException {
            // PKCS#1 padding adds random bytes, so the same value encrypts to different ciphertext
            // each time.
            Cipher input = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);

            input.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] cipherText = input.doFinal(plain);
            // Base64.DEFAULT wraps long output with line breaks, which decode with the same flag
            // accepts.
            return Base64.encodeToString(cipherText, Base64.DEFAULT);
        }

        private static byte[] decrypt(PrivateKey privateKey, String encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException {
            if (encrypted == null) {
                return null;
            }

            byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);

            Cipher output = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            output.init(Cipher.DECRYPT_MODE, privateKey);

            // A wrong key or corrupted text makes doFinal throw, which getData turns into null.
            return output.doFinal(encryptedBytes);
        }
    }

}
