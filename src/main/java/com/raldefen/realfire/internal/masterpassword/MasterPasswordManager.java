package com.raldefen.realfire.internal.masterpassword;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.settings.LicenseSettings;
import com.raldefen.realfire.internal.ui.Utils;

import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

/*
 * This will be set during first run and application should not run unless master password is set.
 * Master password is not stored anywhere. But the verification secret is stored against which we verify master password.
 * Verification secret is encrypted using a secret key which is derived using master password and salt. Salt is randomly generated during first run or when password is reset.
 */
public class MasterPasswordManager {

	private static String verificationText = "sample password";
	public static MasterPasswordManager INSTANCE = new MasterPasswordManager();
	private LicenseSettings settings = LicenseSettings.instance;
	private PasswordCipher cipher = null;

	private MasterPasswordManager() {

	}
	
	/**
	 * Unlocks the master password for this session
	 */
	public boolean unlock() {
		if(isPasswordConfigured()) {
			String title = "Enter Master Password";
			String message = "Enter master password to decrypt the saved connection passwords/oauth tokens";
			EnterMasterPasswordDialog dlg = new EnterMasterPasswordDialog(Utils.getModalShell(), title, message, null);
			while(Utils.isZero(dlg.open())) {
				if(verifyPassword(dlg.getPassword())) {
					loadPassword(dlg.getPassword());
					return true;
				}
				dlg = new EnterMasterPasswordDialog(Utils.getModalShell(), title, message, "Invalid Password. Please try again.");
			}
			return false;
		} else {
			SetMasterPasswordDialog dialog = new SetMasterPasswordDialog(Utils.getModalShell(), false);
			dialog.open();
			initMasterPassword(dialog.getPassword());			
		}
		return true;
	}


	public void initMasterPassword(String password) {
		String salt = generateSalt();
		settings.setSalt(salt);
		cipher = new PasswordCipher(password, salt);
		String verification = cipher.encrypt(verificationText);
		settings.setVerification(verification);
	}


	public boolean verifyPassword(String password) {
		if(StringUtils.isBlank(password)) { return false; }
		
		try {
			PasswordCipher pc = new PasswordCipher(password, settings.getSalt());
			return pc.decrypt(settings.getVerification()).equals(verificationText);
		}catch(Exception ex) {
			return false;
		}
	}


	public void loadPassword(String password) {
		cipher = new PasswordCipher(password, settings.getSalt());
	}

	private String generateSalt() {
		SecureRandom random = new SecureRandom();
		byte bytes[] = new byte[8];
		random.nextBytes(bytes);
		return Dtils.bytesToHex(bytes);
	}


	public boolean isPasswordConfigured() {
		return (StringUtils.isBlank(settings.getSalt()) || StringUtils.isBlank(settings.getVerification())) ? false : true;
	}


	public String encrypt(String password) {
		return cipher.encrypt(password);
	}
	
	public String decrypt(String encryptedPassword) {
		return cipher.decrypt(encryptedPassword);
	}


	public void resetPassword() {
		if(!Utils.askQuestion("Reset Master Password", "If you reset master password, all currently saved encrypted secrets will be nullified and they will need to be entered again as and when they are required.\n\nAre you sure you want to reset Master password?")) {
			return;
		}
		
		SetMasterPasswordDialog dialog = new SetMasterPasswordDialog(Utils.getModalShell(), true);
		int ok = dialog.open();
		if(!Utils.isZero(ok)) { return; }
		initMasterPassword(dialog.getPassword());			
		ConnectionService.INSTANCE.clearAllSecrets();
	}
}
