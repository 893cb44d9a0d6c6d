package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * LXCRequester class to validate the incoming messages
 * The Compare method performs this.
 */
public final class LXCRequester {

	private static Nug externalDateLabel = Lug.Really("ExternalDate");

	private static Nug genericMessageLabel = Lug
			.Really("GenericMessage");

	private static Nug connectionLabel = Lug.Really("Connection");

	// We want only one of these :-)
	private static LXCRequester instance = null;

	private String key = "JXHqfo0YemdTAGHv7jmkW1xdZtBCXaJ/BXmtMt/siZA=";

	private String algorithm = "AES";

	/**
	 * getInstance method to access this object. Ensures only one exists.
	 * 
	 * @return LXCRequester the one and only
	 */
	public synchronized static LXCRequester getInstance() {
		if (instance == null) {
			instance = new LXCRequester();
		}
		return instance;
	}

	/**
	 * Constructor is private to guard against multiple instances being created
	 */
	private LXCRequester() {

	}

	/**
	 * encrypts the clear text passed to the algorithm set up with a key
	 * 
	 * @param String
	 *            to be encrypted
	 * @return String encrypted text.
	 */
	private String encrypt(String cleartext) {
		if (// bad data passed in!
		cleartext == null)
			return null;
		try {
			Key k = buildKey();
			byte[] rawtext = cleartext.getBytes("UTF8");
			Cipher c = Cipher.getInstance(algorithm);
			c.init(Cipher.ENCRYPT_MODE, k);
			byte[] encrypted = c.doFinal(rawtext);
			// Need this conversion to ensure data is String safe
			return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(encrypted);

		} catch (NoSuchPaddingException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (InvalidKeyException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (NoSuchAlgorithmException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (BadPaddingException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (IllegalBlockSizeException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (UnsupportedEncodingException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		}
		return cleartext;
	}

	/**
	 * decrypts the encrypted text passed to the algorithm set up with a key
	 * 
	 * @param String
	 *            to be decrypted
	 * @return String cleartext.
	 */
	private String decrypt(String encrypted) {
		try {
			// create our secret key
			Key k = buildKey();
			Cipher c = Cipher.getInstance(algorithm);
			c.init(Cipher.DECRYPT_MODE, k);
			byte[] decodedValue = Base64.getMimeDecoder().decode(encrypted);
			byte[] decrypted = c.doFinal(decodedValue);
			return new String(decrypted, "UTF8");
		} catch (NoSuchPaddingException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (InvalidKeyException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (NoSuchAlgorithmException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (BadPaddingException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (IllegalBlockSizeException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (UnsupportedEncodingException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		} catch (IllegalArgumentException e) {
			Log.addLog(11, e.getMessage(), "Requestor");
		}
		return encrypted;
	}

	/**
	 * Decodes the technical key that is used to validate messages within the
	 * system
	 * 
	 * @return String The secret key for message validation
	 */
	private String getDecodedKey() {
		return decrypt(key);
	}

	/**
	 * Encodes the technical key that is used to validate messages within the
	 * system
	 * 
	 * @return String The encrypted key for message validation
	 */
	private String getEncryptedKey() {
		return encrypt(getDecodedKey());
	}

	/**
	 * Converts a byte array to a UTF8 encoded string
	 * 
	 * @param byte []
	 *            byte to convert to string
	 * @return String
	 */
	private String toUtf8String(byte[] s) {
		String rawTextString = null;
		try {
			rawTextString = new String(s, "UTF8");
		} catch (UnsupportedEncodingException e) {

			rawTextString = new String(s);
		}
		return rawTextString;
	}

	/**
	 * Converts a string to a byte array
	 * 
	 * @param String
	 *            s to convert to byte array
	 * @return byte[]
	 */
	private byte[] toBytes(String s) {
		byte[] messageBytes;
		try {

			// Encode the data as UTF-8
			messageBytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			messageBytes = s.getBytes();
		}
		return messageBytes;
	}

	/**
	 * Compares the Envelope and determines if the GenericMessage data matches
	 * assumed datastring. Returns a true or false based on outcome
	 * 
	 * @param message
	 *            the envelope to validate
	 * @return boolean
	 */
	public boolean compare(Nug message) {
		Nug generic = null;
		boolean isOK = false;

		if (isOK)
			return true;

		NugCur cursor = NugCur.getInst(message);
		Nug current;

		while ((current = cursor.getNext()) != null) {

			if (current.eLabel() != connectionLabel
					&& current.getL(genericMessageLabel) != null) {
				generic = current.getL(genericMessageLabel);
				current.delL(genericMessageLabel);// delete Generic element for
													// calculating actual data
			}
		}
		cursor.clear();
		if (generic == null)
			return isOK;

		// Get the string form of the incoming XML

		FormatXML formatter = FormatXML.getInst(true);

		String result = formatter.toEntireXString(message, true).trim();
		result = digestSha(result);
		String timestamp = null;

		while ((current = cursor.getNext()) != null) {

			if (current.eLabel() != connectionLabel
					&& current.getHead() != null
					&& current.getL(externalDateLabel) != null) {

				// found our date
				timestamp = current.getL(externalDateLabel).eS().trim();
			} else if (current.eLabel() == externalDateLabel) {
				timestamp = current.eS().trim();
			}
		}

		cursor.release();

		if (timestamp != null) {
			// This is the key used to encrypt data values
			String passToEncrypt = getDecodedKey() + timestamp + result;
			String clearKey = encrypt(passToEncrypt);

			String checkSum = generic.eS();
			// Finally the encrypted checksum is compared to what was sent
			if (clearKey.equals(checkSum))
				isOK = true;
		}
		// this cleans up after myself
		formatter.release();

		return isOK;
	}

	/**
	 * Converts dataString to use for comparisons
	 * 
	 * @param String
	 *            dataString
	 * @return String
	 */
	private String digestSha(String currentMessage) {
		MessageDigest messageDigest = null;
		String stringToReturn = null;
		byte[] digest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA");
			byte[] buffer = currentMessage.getBytes();
			messageDigest.reset();
			messageDigest.update(buffer);
			digest = messageDigest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				String tempString = Integer.toHexString(0xFF & digest[i]);
				if (tempString.length() == 1)
					hexString.append('0');
				hexString.append(tempString);
			}

			stringToReturn = hexString.toString();
		} catch (NoSuchAlgorithmException nsae) {

			Log.addLog(11, "Bad Message", "Requestor");
			return null;
		}
		return stringToReturn;
	}

	// create our secret key
	private Key buildKey() {
		byte[] keyValue = new String("KEY_PLACEHOLDER!").getBytes();
		Key key = new SecretKeySpec(keyValue, algorithm);
		return key;
	}

}
