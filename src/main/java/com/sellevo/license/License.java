/*
 * Holds the encrypted bytes of a license, a transient decrypted copy that only decrypt fills, and
 * a caller-supplied array of byte arrays used during verification. readFromFile copies a file into
 * a new License, and decrypt passes the data and a key to LicenseDecrypter. serializeToByteArray
 * produces the Java-serialized form, which leaves out the decrypted copy because that field is
 * transient. loadKey reads a Key that was written with Java object serialization.
 */
package com.sellevo.license;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.Key;

/*
 * A license class that stores the raw encrypted data.
 * It can, if you supply a decryption key, extract this data.
 */
public class License implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] data = null;
	/**
	 * Null after deserialization until decrypt runs, and also null after a failed decryption.
	 */
	private transient byte[] decryptedData;

	private byte[][] additionalData = null;

	public License(byte[] data) {
		// The caller's array is stored as is, not copied.
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getDecryptedData() {
		return decryptedData;
	}

	public void setAdditionalData(byte[][] addData) {
		additionalData = addData;
	}
	
	public byte[][] getAdditionalData() {
		return additionalData;
	}
	
	/*
	 * This merely decrypts and stores the raw decrypted data internally.
	 */
	public void decrypt(Key decryptionKey) {
		// Overwritten on every call; if LicenseDecrypter fails this becomes null.
		decryptedData = LicenseDecrypter.decrypt(data, decryptionKey);
	}

	/*
	 * Writes the raw encrypted data out to a file.
	 */
	public void writeToFile(File destination) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destination));
		ByteArrayInputStream bais = new ByteArrayInputStream(data);

		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		// Reads until -1; a read of zero bytes writes nothing.
		while(bytesRead != -1) {
			bytesRead = bais.read(buffer);
			if(bytesRead > 0) {
				bos.write(buffer, 0, bytesRead);
			}
		}

		bais.close();
		bos.close();
	}

	public static byte[] serializeToByteArray(License toSerialize) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream objOut = null;
		try {
			objOut = new ObjectOutputStream(baos);
			objOut.writeObject(toSerialize);
			return baos.toByteArray();
		} catch(IOException e) {
			return null;
		} finally {
			try {
				objOut.close();
			} catch (IOException e) {}
			try {
				baos.close();
			} catch (IOException e) {}
		}
	}
	
	public static License readFromFile(File source) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		long longlength = source.length();
		// The cast narrows the length, and any mismatch means the file is 2 GB or more; for
		// example, 2147483648 casts to -2147483648, so such a file is rejected before reading.
		int length = (int) longlength;
		if(length != longlength) {
			bis.close();
			throw new IOException("File size >= 2 GB");
		}

		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		while(bytesRead != -1) {
			bytesRead = bis.read(buffer);
			if(bytesRead > 0) {
				baos.write(buffer, 0, bytesRead);
			}
		}

		bis.close();
		baos.close();

		return new License(baos.toByteArray());
	}

	public static Key loadKey(URL keyLocation) throws IOException, ClassNotFoundException {
		return loadKey(keyLocation.openStream());
	}

	public static Key loadKey(InputStream keyStream) throws IOException, ClassNotFoundException {
		ObjectInputStream objIn = new ObjectInputStream(keyStream);
		// Closing the object stream also closes the stream passed in.
		Key key = (Key) objIn.readObject();
		objIn.close();

		return key;
	}

	@Override
	public String toString() {
		return new String(data);
	}
}
