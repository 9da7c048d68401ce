/*
 * Encrypts a connection password with one master password and salt. The stored text must differ
 * from the input and decrypt back under an equal cipher. Under another master password with the
 * same salt, decryption must throw SystemException.
 */
package com.raldefen.realfire.internal.masterpassword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldefen.common.core.exception.SystemException;

import org.junit.jupiter.api.Test;

/** Saved connection passwords are kept encrypted under the master password. */
class PasswordCipherTest {

	@Test
	void onlyTheSameMasterPasswordAndSaltDecrypt() {
		String stored = new PasswordCipher("master", "salt-1").encrypt("org-password");

		assertNotEquals("org-password", stored);
		assertEquals("org-password", new PasswordCipher("master", "salt-1").decrypt(stored));
		// Only the master password differs here, so the failure comes from the password alone, not
		// the salt.
		assertThrows(SystemException.class, () -> new PasswordCipher("other", "salt-1").decrypt(stored));
	}
}
