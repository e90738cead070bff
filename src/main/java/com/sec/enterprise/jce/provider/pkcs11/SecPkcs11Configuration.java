/*
 * Holds the provider's settings as public fields with setters and package-private getters. Other
 * classes read fields such as defaultProvider directly through the token, so a setter change is
 * seen by every later lookup that reads the field.
 */
package com.sec.enterprise.jce.provider.pkcs11;

public final class SecPkcs11Configuration{
	
	String getDefaultProvider() {
		return defaultProvider;
	}

	long getSlotId() {
		return slotId;
	}

	String getProviderName() {
		return providerName;
	}

	boolean isDebug() {
		return debug;
	}

	String getDescription() {
		return description;
	}

	public String defaultProvider = null;
	public long slotId;
	public String providerName;
	/**
	 * The debug flag is the only setting given by a field initializer; the constructor leaves it
	 * at true.
	 */
	public boolean debug = true;
	public String description;

	public SecPkcs11Configuration() {
		// The constructor fills the remaining settings, including a slotId of -1, until the
		// setters replace them.
		this.defaultProvider = "BC";
		this.slotId = -1;
		this.providerName = "SECPkcs11";
		this.description = "SEC PKCS11 Crypto Provider";
	}

	public  void setDefaultProvider(String defaultProvider) {
		this.defaultProvider = defaultProvider;
	}
	
	public  void setSlotId(long slotId) {
		this.slotId = slotId;
	}
	
	public  void setProviderName(String providerName) {
		this.providerName = providerName;
	}
	
	public  void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public  void setDescription(String description) {
		this.description = description;
	}
}
