/*
 * Holds one image record parsed from JSON, with string fields defaulting to "" and numbers to 0.
 * getImageFromJsonObject reads keys in a fixed order. A JSON null in one of the optional text
 * fields skips the setter, so that field keeps "". A null in an unguarded field stops the parse at
 * that point. The object is returned either way, so to callers a partial record looks like a
 * complete one.
 */
package com.valdetia.raskils.model;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class Image implements Serializable
{
	/**
	 * Only id has no initializer; it is 0 until set, like the other ints.
	 */
	private int id;
	private String name = "";
	private String path = "";
	private int sponsor = 0;
	private int height = 0;
	private int width = 0;
	private int uploadedBy = 0;
	private String city = "";
	private String state = "";
	private String zip = "";
	private String latLng = "";
	private String location = "";
	private int type = 0;
	private String code = "";
	private String date = "";
	
	public Image()
	{
		
	}
	
	/**
	 * Assigns every argument as given; null strings replace the "" defaults.
	 */
	public Image(int id, String name, String path, int sponsor,
	                  int height, int width, int uploadedBy, String city,
	                  String state, String zip, String latLng, String location,
	                  int type, String code, String date)
	{
		this.id = id;
		this.name = name;
		this.path = path;
		this.sponsor = sponsor;
		this.height = height;
		this.width = width;
		this.uploadedBy = uploadedBy;
		this.city = city;
		this.state = state;
		this.zip = zip;
		this.latLng = latLng;
		this.location = location;
		this.type = type;
		this.code = code;
		this.date = date;
	}
	
	/**
	 * Builds an Image from JSON. name, path, city, state, zip, latlng, location and code may be
	 * JSON null and then keep "". date and every int must be non-null. A JSON null there throws
	 * UnsupportedOperationException, which is caught and leaves that field and all later ones at
	 * their defaults.
	 */
	public static Image getImageFromJsonObject(JsonObject jo)
	{
		Image image = new Image();
		try
		{
			image.setId(jo.get("id").getAsInt());
			// A missing key makes get return null, and null instanceof JsonNull is false. The
			// branch is then taken, and the getAsString call inside it throws an uncaught
			// NullPointerException.
			if(!(jo.get("name") instanceof JsonNull))
			{
				image.setName(jo.get("name").getAsString());
			}
			if(!(jo.get("path") instanceof JsonNull))
			{
				image.setPath(jo.get("path").getAsString());
			}
			// Example: with "sponsor": null, id, name and path are set. The caught exception then
			// leaves sponsor, height, width and every later field at 0 or "".
			image.setSponsor(jo.get("sponsor").getAsInt());
			image.setHeight(jo.get("height").getAsInt());
			image.setWidth(jo.get("width").getAsInt());
			image.setUploadedBy(jo.get("uploadedby").getAsInt());
			if(!(jo.get("city") instanceof JsonNull))
			{
				image.setCity(jo.get("city").getAsString());
			}
			if(!(jo.get("state") instanceof JsonNull))
			{
				image.setState(jo.get("state").getAsString());
			}
			if(!(jo.get("zip") instanceof JsonNull))
			{
				image.setZip(jo.get("zip").getAsString());
			}
			if(!(jo.get("latlng") instanceof JsonNull))
			{
				image.setLatLng(jo.get("latlng").getAsString());
			}
			if(!(jo.get("location") instanceof JsonNull))
			{
				image.setLocation(jo.get("location").getAsString());
			}
			// type sits between guarded string fields, so a JSON null here also drops code and
			// date.
			image.setType(jo.get("type").getAsInt());
			if(!(jo.get("code") instanceof JsonNull))
			{
				image.setCode(jo.get("code").getAsString());
			}
			// Read last, so a JSON null date loses only date itself, which keeps "".
			image.setDate(jo.get("date").getAsString());
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
		}
		// Returned in both the full and the cut-short case; only the printed stack trace tells
		// them apart.
		return image;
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
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public String getPath()
	{
		return this.path;
	}
	
	public void setSponsor(int sponsor)
	{
		this.sponsor = sponsor;
	}
	
	public int getSponsor()
	{
		return this.sponsor;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public int getHeight()
	{
		return this.height;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getWidth()
	{
		return this.width;
	}
	
	public void setUploadedBy(int uploadedBy)
	{
		this.uploadedBy = uploadedBy;
	}
	
	public int getUploadedBy()
	{
		return this.uploadedBy;
	}
	
	public void setCity(String city)
	{
		this.city = city;
	}
	
	public String getCity()
	{
		return this.city;
	}
	
	public void setState(String state)
	{
		this.state = state;
	}
	
	public String getState()
	{
		return this.state;
	}
	
	public void setZip(String zip)
	{
		this.zip = zip;
	}
	
	public String getZip()
	{
		return this.zip;
	}
	
	public void setLatLng(String latLng)
	{
		this.latLng = latLng;
	}
	
	public String getLatLng()
	{
		return this.latLng;
	}
	
	public void setLocation(String location)
	{
		this.location = location;
	}
	
	public String getLocation()
	{
		return this.location;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public void setCode(String code)
	{
		this.code = code;
	}
	
	public String getCode()
	{
		return this.code;
	}
	
	public void setDate(String date)
	{
		this.date = date;
	}
	
	public String getDate()
	{
		return this.date;
	}
}
