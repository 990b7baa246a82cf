/*
 * Holds one gear item parsed from JSON, with every field defaulted to "" or 0 so a cut-short parse
 * still leaves readable values. getGearFromJsonObject reads keys in a fixed order. It guards some
 * of them with isJsonNull, so a null there keeps the default instead of stopping the parse. When
 * the only failure is a JSON null in an unguarded field, the caller still receives an object.
 */
package com.valdetia.raskils.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class Gear implements Serializable
{
	/**
	 * These explicit defaults matter because the parser skips the setter for a JSON null in name,
	 * brand, url, buybutton and athletereview.
	 */
	private int id = 0;
	private String type = "";
	private String name = "";
	private String brand = "";
	private int modelYear = 0;
	private String model = "";
	private String description = "";
	private int sportId = 0;
	private int sponsorId = 0;
	private String url = "";
	private String buyButton = "";
	private String athleteReview = "";
	
	public Gear()
	{
		
	}
	
	/**
	 * Assigns every argument as given; null strings replace the "" defaults.
	 */
	public Gear(int id, String type, String name, String brand,
	                 int modelYear, String model, String description,
	                 int sportId, int sponsorId, String url, String buyButton,
	                 String athleteReview)
	{
		this.id = id;
		this.type = type;
		this.name = name;
		this.brand = brand;
		this.modelYear = modelYear;
		this.model = model;
		this.description = description;
		this.sportId = sportId;
		this.sponsorId = sponsorId;
		this.url = url;
		this.buyButton = buyButton;
		this.athleteReview = athleteReview;
	}
	
	/**
	 * Builds Gear from JSON. Fields before url, except name and brand, must be non-null: a JSON
	 * null there throws UnsupportedOperationException, which is caught and leaves that field and
	 * all later ones at their defaults. A missing key, including url, buybutton or athletereview,
	 * makes get return null and throws an uncaught NullPointerException.
	 */
	public static Gear getGearFromJsonObject(JsonObject jo)
	{
		Gear gear = new Gear();
		
		try
		{
			gear.setId(jo.get("id").getAsInt());
			gear.setType(jo.get("type").getAsString());
			// The first get only checks for JSON null, so a null name keeps "" and parsing moves
			// on to brand.
			if(!jo.get("name").isJsonNull())
			{
				gear.setName(jo.get("name").getAsString());
			}
			if(!jo.get("brand").isJsonNull())
			{
				gear.setBrand(jo.get("brand").getAsString());
			}
			// Example: with "modelyear": null, id, type, name and brand are set. modelYear stays
			// 0, and model through athleteReview keep their defaults even if present in the JSON.
			gear.setModelYear(jo.get("modelyear").getAsInt());
			gear.setModel(jo.get("model").getAsString());
			gear.setDescription(jo.get("description").getAsString());
			gear.setSportId(jo.get("sportid").getAsInt());
			gear.setSponsorId(jo.get("sponsorid").getAsInt());
			// These three guarded reads come last, so a JSON null in any of them never cuts the
			// parse short.
			if(!jo.get("url").isJsonNull())
			{
				gear.setUrl(jo.get("url").getAsString());
			}
			if(!jo.get("buybutton").isJsonNull())
			{
				gear.setBuyButton(jo.get("buybutton").getAsString());
			}
			if(!jo.get("athletereview").isJsonNull())
			{
				gear.setAthleteReview(jo.get("athletereview").getAsString());
			}
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
		}
		// Returned whether or not the parse finished; only the printed stack trace signals a
		// cut-short read.
		return gear;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setBrand(String brand)
	{
		this.brand = brand;
	}
	
	public String getBrand()
	{
		return this.brand;
	}
	
	public void setModelYear(int modelYear)
	{
		this.modelYear = modelYear;
	}
	
	public int getModelYear()
	{
		return this.modelYear;
	}
	
	public void setModel(String model)
	{
		this.model = model;
	}
	
	public String getModel()
	{
		return this.model;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getDescription()
	{
		return this.description;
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
	
	public void setBuyButton(String buyButton)
	{
		this.buyButton = buyButton;
	}
	
	public String getBuyButton()
	{
		return this.buyButton;
	}
	
	public void setAthleteReview(String athleteReview)
	{
		this.athleteReview = athleteReview;
	}
	
	public String getAthleteReview()
	{
		return this.athleteReview;
	}
}
