/*
 * A plain mutable holder with public fields; the class itself enforces none of the documented
 * state values.
 */
package com.elvalio.itelmobiledialer.model;

/**
 * The presence of an Android contact (id) that has an app user's number: state 1 online, 2 busy,
 * 3 away, else offline, and the user's note.
 */
public final class ContactPresence
{
	public int id;
	public String number;
	public int state;
	public String note;
}
