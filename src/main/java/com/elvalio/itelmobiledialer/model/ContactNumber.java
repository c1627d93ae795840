/*
 * A plain mutable holder with public fields and no logic.
 */
package com.elvalio.itelmobiledialer.model;

/**
 * One phone number of an Android contact, with its Phone.TYPE and the label shown for it.
 */
public final class ContactNumber
{
	public String number;
	public int type;
	public String typeLabel;
	public int flag;
}
