/*
 * Encrypts and decrypts whole 8-byte blocks with triple DES in ECB mode, each block on its own.
 */
package com.brisara.client;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES(DESede/ECB/NoPadding)加解密，密钥24字节，数据须为8字节整数倍
 */
public class DesEncrypted {
	
	public static byte[] encryptMode(byte[] key, byte[] src) {
		return run(Cipher.ENCRYPT_MODE, key, src);
	}
	
	public static byte[] decryptMode(byte[] key, byte[] src) {
		return run(Cipher.DECRYPT_MODE, key, src);
	}
	
	private static byte[] run(int mode, byte[] key, byte[] src) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DESede"));
			return cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
