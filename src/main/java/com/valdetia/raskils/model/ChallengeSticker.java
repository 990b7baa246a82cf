/*
 * A plain serializable bean. Every field has a setter and a getter. Strings start as "" and ints
 * start at 0, so a row filled through only some of the setters still returns non-null strings from
 * every getter.
 */
package com.valdetia.raskils.model;

import java.io.Serializable;

/**
 * One row of The Drop: a challenge or sticker (objType "Challenge" or "Sticker"), or a section
 * header, which carries only a title ("NewSchwag" or "ExpiringSoon"). Regular rows keep title "".
 */
public class ChallengeSticker implements Serializable
{
	/**
	 * Only a section header sets this. Code that draws The Drop can tell a header from a challenge
	 * or sticker by whether title is empty.
	 */
	private String title = "";
	/**
	 * Compared as a string, so it must match the spelling used for the two row kinds exactly,
	 * including case.
	 */
	private String objType = "";
	/**
	 * The id of the challenge or sticker this row shows. Header rows leave it at 0.
	 */
	private int id;
	private String name = "";
	private String description = "";
	private String brand = "";
	private int sportId;
	/**
	 * Set explicitly to 0, the same value an unset int field gets.
	 */
	private int sponsorId = 0;
	private String url = "";
	private String colorUrl = "";
	/**
	 * Kept as the raw string it was given. Nothing in this class parses or checks the two dates.
	 */
	private String startDate = "";
	private String endDate = "";

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setObjType(String objType)
	{
		this.objType = objType;
	}

	public String getObjType()
	{
		return this.objType;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return this.id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setBrand(String brand)
	{
		this.brand = brand;
	}

	public String getBrand()
	{
		return this.brand;
	}

	public void setSportId(int sportId)
	{
		this.sportId = sportId;
	}

	public int getSportId()
	{
		return this.sportId;
	}

	public void setSponsorId(int sponsorId)
	{
		this.sponsorId = sponsorId;
	}

	public int getSponsorId()
	{
		return this.sponsorId;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setColorUrl(String colorUrl)
	{
		this.colorUrl = colorUrl;
	}

	public String getColorUrl()
	{
		return this.colorUrl;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	public String getStartDate()
	{
		return this.startDate;
	}

	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
	}

	public String getEndDate()
	{
		return this.endDate;
	}
}
