package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.FormatTranslator;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * LXCOutboundRequester adds a timestamp and an encrypted checksum to outbound
 * messages so that the incoming side can validate them.
 */

public final class LXCOutboundRequester {

	private static Nug externalDateLabel = Lug.Really("ExternalDate");

	private static Nug genericMessageLabel = Lug
			.Really("GenericMessage");

	private static Nug envelopeLabel = Lug.Really("Envelope");

	private static Nug connectionLabel = Lug.Really("Connection");

	private static LXCOutboundRequester instance = null;

	private String key = "JXHqfo0YemdTAGHv7jmkW1xdZtBCXaJ/BXmtMt/siZA=";

	private String algorithm = "AES";

	/**
	 * getInstance method to access this object. Ensures only one exists.
	 * 
	 * @return LXCOutboundRequester the one and only
	 */
	public synchronized static LXCOutboundRequester getInstance() {
		if (instance == null) {
			instance = new LXCOutboundRequester();
		}
		return instance;
	}

	/**
	 * method to return the encrypted key used to validate requests.
	 * 
	 * @return String the request key.
	 */
	public String getRequestInfo() {
		return key;
	}

	/**
	 * Constructor is private to guard against multiple instances being created
	 */
	private LXCOutboundRequester() {

	}

	/**
	 * Takes the x document passed in and adds an externalDate and a
	 * GenericMessage Info nugget
	 * 
	 * @param message
	 *            Nug
	 * @return String
	 */

	public synchronized String getMsg(Nug message) {
		FormatXML formatter = FormatTranslator.getInst();

		Nug wrapper = null;
		if (message.eLabel() != envelopeLabel) {
			// need to place this inside an envelope and do the same
			wrapper = new Nug("", envelopeLabel);
			wrapper.insTail(message);
			message = wrapper;
		}

		NugCur cursor = NugCur.getInst(message);
		Nug current = null;
		String timestamp = getTimestamp();
		String result = "";
		while ((current = cursor.getNext()) != null) {

			if (current.eLabel() != connectionLabel) {
				current.insHead(new Nug(timestamp, externalDateLabel));
				result = formatter.toEntireXString(message, true);
				String data = getDataString(result);
				String hash = encrypt(getDecodedKey() + timestamp + data);
				current.insHead(new Nug(hash, genericMessageLabel));
				result = formatter.toEntireXString(message, true);
			}
		}
		// this cleans up after myself
		cursor.release();

		formatter.release();
		return result;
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
	 * Converts a string to a byte array
	 * 
	 * @param String
	 *            s to convert to byte array
	 * @return byte[]
	 */
	private byte[] toBytes(String s) {
		byte[] rawtext = null;
		try {
			rawtext = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {

			rawtext = s.getBytes();
		}
		return rawtext;
	}

	/**
	 * Get datastring from the string passed in
	 * 
	 * @param String
	 *            to use to create digest
	 * @return String
	 */
	public static String getDataString(String currentMessage) {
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

			Log.addLog(11, nsae.getMessage(), "Requestor");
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

	/**
	 * creates Timestamp to use to validate incoming messages
	 */
	private String getTimestamp() {
		Date d = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyyMMddHHmmss");
		return sdf.format(d);

	}

}
