/*
 * A mutable holder for one quote's four string fields, filled either field by field or through the
 * four-argument constructor.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * The server's quote for the transfer in the form: status "0" when it may go (message then says
 * what the recipient gets), else the refusal code.
 */
public final class MoneyTransferStore {
	public String status = "";
	public String message = "";
	public String totalCost = "";
	public String smsCost = "";

	MoneyTransferStore() {
	}

	MoneyTransferStore(String status, String message, String totalCost, String smsCost) {
		this.status = status;
		this.message = message;
		this.totalCost = totalCost;
		this.smsCost = smsCost;
	}

	/** Nothing is kept between quotes: the next answer replaces this store. */
	void save() {
	}

	/**
	 * Resets every field to empty, so an old refusal code cannot be read as the next quote's
	 * status.
	 */
	void clear() {
		status = "";
		message = "";
		totalCost = "";
		smsCost = "";
	}
}
