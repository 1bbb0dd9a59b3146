package com.tellalix.cardeasemobile;

/**
 * Settings the SDK holds while it runs, not stored: whether the chosen pin pad still has to be
 * checked, and the gratuity option the merchant enabled. Choosing another pin pad marks the
 * configuration dirty; a successful pin pad check clears it.
 */
enum ConfigurationManager {
	INSTANCE;

	private volatile boolean configurationDirty;
	private volatile CardEaseMobileTippingEnum gratuityOption = CardEaseMobileTippingEnum.None;

	boolean isPinPadCheckRequired() {
		return configurationDirty;
	}

	void setConfigurationDirty(boolean dirty) {
		configurationDirty = dirty;
	}

	/** Amount confirmation for every sale, whatever the TMS set per interface; nothing enables it. */
	boolean isConfirmationEnabled() {
		return false;
	}

	CardEaseMobileTippingEnum getGratuityOption() {
		return gratuityOption;
	}

	void setGratuityOption(CardEaseMobileTippingEnum option) {
		gratuityOption = option;
	}

	/** Nothing enables a contactless reader in this SDK. */
	boolean isContactlessEnabled() {
		return false;
	}

	boolean hasContactlessReader() {
		return false;
	}

	/** Sales are confirmed with an authorisation only when enabled; nothing enables it. */
	boolean isAuthorisationEnabled() {
		return false;
	}

	boolean isExtendedConfirmationEnabled() {
		return false;
	}

	/** Requests ask the gateway to confirm them itself unless confirmation is manual. */
	boolean isManualConfirmation() {
		return false;
	}
}
