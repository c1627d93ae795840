/*
 * Holds the fields of one transfer as strings that start as empty strings rather than null.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * The transfer being made, as the form filled it in: the confirmation page shows it and sends it.
 */
public final class MoneyTransferData {
	public String countryCode = "";
	public String transactionType = "";
	public String accountType = "";
	/** The recipient's account number. */
	public String transactionNumber = "";
	public String amount = "";
	/** Where the recipient's SMS goes; "" for none. */
	public String notificationNumber = "";

	/**
	 * Puts every field back to its empty starting value, so the same object can take the next
	 * transfer.
	 */
	void clear() {
		countryCode = "";
		transactionType = "";
		accountType = "";
		transactionNumber = "";
		amount = "";
		notificationNumber = "";
	}
}
