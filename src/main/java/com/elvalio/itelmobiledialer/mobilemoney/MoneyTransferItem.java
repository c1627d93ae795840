/*
 * An immutable pair of a numeric code and a display name, set once by the package-private
 * constructor.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * A country that the operator serves: its code is the id that the requests send.
 */
public final class MoneyTransferItem {
	private final int code;
	private final String name;

	MoneyTransferItem(int code, String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
