/*
 * Triple-DES helper and tool for password elements in an XML file. encrypt and decrypt use the
 * same fixed key and the provider's default DESede transformation, so their outputs round-trip.
 * main reads the file named by the first argument and replaces each Password or JndiPassword value
 * it meets with encrypted bytes. It then writes the whole document back over the same file.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    public static final Nug lPassword = Lug.Really("Password");
    public static final Nug lJndiPassword = Lug.Really("JndiPassword");
    private final static String secret = "CHANGE_ME_24_BYTE_KEY___"; // Key for triple des
    /**
     * The plaintext is taken as bytes in the platform default charset. Any listed crypto exception
     * is printed and yields null rather than propagating.
     */
    public static byte[] encrypt(String lxpassword) {
        byte[] secretkey = secret.getBytes();
        byte[] lxpwba = lxpassword.getBytes();

        SecretKey myTripleDesKey;
        try {
            myTripleDesKey = new SecretKeySpec(secretkey, "DESede");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, myTripleDesKey);
            byte[] ciphertext = cipher.doFinal(lxpwba);

            StringBuffer buf = new StringBuffer();
            for(int i = 0; i<ciphertext.length; i++) { // byte array to String for print statement
                buf.append((char)ciphertext[i]);
            }
            System.out.println(buf.toString() );

            return  ciphertext ;
        } catch ( NoSuchPaddingException ex) {

            System.out.println(ex.getMessage() );
        } catch ( InvalidKeyException ex){
            System.out.println(ex.getMessage() );
        } catch ( NoSuchAlgorithmException ex){
            System.out.println(ex.getMessage() );
        }  catch ( BadPaddingException ex){
            System.out.println(ex.getMessage() );
        } catch ( IllegalBlockSizeException ex){
            System.out.println(ex.getMessage() );
        }

        return null ;
    }

    public static String decrypt(byte[] encmessages) {
      byte[] secretkey = secret.getBytes();

      SecretKey myTripleDesKey;
      try {
          myTripleDesKey = new SecretKeySpec(secretkey, "DESede");
          Cipher cipher = Cipher.getInstance("DESede");
          cipher.init(Cipher.DECRYPT_MODE, myTripleDesKey);
          // doFinal throws BadPaddingException on data not produced with this key, which leads to
          // the null return below.
          byte[] decryptedMessage = cipher.doFinal(encmessages);

          // Decoding with the platform default charset mirrors the getBytes call in encrypt, so
          // the two round-trip only under the same default charset.
          return new String(decryptedMessage);

      } catch (NoSuchPaddingException ex) {
          System.out.println(ex.getMessage() );
      } catch (InvalidKeyException ex) {
          System.out.println(ex.getMessage() );
      } catch (NoSuchAlgorithmException ex) {
          System.out.println(ex.getMessage() );
      } catch (BadPaddingException ex) {
          System.out.println(ex.getMessage() );
      } catch (IllegalBlockSizeException ex) {
          System.out.println(ex.getMessage() );
      }
      return null;
    }

     public static void main(String [] args){

    	FormatTranslator ft = new FormatTranslator();

    	try {
    		FileInputStream fis = new FileInputStream(new File(args[0]));
    		
    		Nug root = ft.xRead(fis);
    		fis.close();
    		// open for writing only after reading, as this truncates the file
    		FileOutputStream fos = new FileOutputStream(new File(args[0]));
    		// Each node the cursor returns is checked for a password child.
    		NugCur cursor = new NugCur( root ) ;
    		Nug node;
    		
    		//
    		// cursor through all the Instance elements and find Passwords
    		//
    		while ((node = cursor.getNext()) != null)
    		{
    			// A node with both elements has only Password encrypted. aB stores the raw cipher
    			// bytes, and a null from a failed encrypt is passed on as is.
    			if(node.getL(lPassword)!=null){
    				node.getL(lPassword).aB(encrypt(node.getL(lPassword).eS()));
    			} else if(node.getL(lJndiPassword)!=null) {
    				node.getL(lJndiPassword).aB(encrypt(node.getL(lJndiPassword).eS()));
    			}
    		}
    		
    		BufferedWriter bw = new BufferedWriter ( new OutputStreamWriter(fos));
    		// The whole updated tree is serialised and written in one call. Closing the writer
    		// flushes it to the file.
    		bw.write( ft.toEntireXString( root, true ) );
    		bw.close();
		} catch (IOException e) {
			// A failed read or write is reported only as its message. The program does not retry.
			System.out.println(e.getMessage() );
		}
		

    	
      }
}
