/*
 * Holds one transfer's values in final fields that only the constructor sets, so a record never
 * changes once built. The status and date keep the meanings given in the class comment.
 */
package com.elvalio.itelmobiledialer.data;

/**
 * One mobile money transfer as the report lists it: status 1 done, 0 failed, anything else
 * pending; the date in ms.
 */
public final class TransactionRecord
{
	public final int transactionId;
	public final String number;
	public final String amount;
	public final int status;
	public final long date;

	public TransactionRecord(int transactionId, String number, String amount, int status, long date)
	{
		this.transactionId = transactionId;
		this.number = number;
		this.amount = amount;
		this.status = status;
		this.date = date;
	}
}
