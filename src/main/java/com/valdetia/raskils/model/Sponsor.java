package com.valdetia.raskils.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * A sponsor of a user, shown in the profile's sponsors grid by its logo.
 */
public class Sponsor implements Serializable
{
	private String logoUrl = "";

	/**
	 * Builds a Sponsor from JSON (key logourl). A JSON null throws the caught
	 * UnsupportedOperationException and leaves the logo URL empty; a missing key throws an
	 * uncaught NullPointerException.
	 */
	public static Sponsor getSponsorFromJsonObject(JsonObject jo)
	{
		Sponsor sponsor = new Sponsor();
		try
		{
			sponsor.logoUrl = jo.get("logourl").getAsString();
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
		}
		return sponsor;
	}

	public String getLogoUrl()
	{
		return this.logoUrl;
	}
}
