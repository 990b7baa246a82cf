package com.valdetia.raskils.model;

import java.io.Serializable;

/**
 * A contact of the device: a name and a phone number.
 */
public class Contact implements Serializable
{
	private String name;
	private String phone;

	public Contact(String name, String phone)
	{
		this.name = name;
		this.phone = phone;
	}

	public String getName()
	{
		return this.name;
	}

	public String getPhone()
	{
		return this.phone;
	}
}
