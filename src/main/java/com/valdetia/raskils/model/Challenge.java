/*
 * Holds one challenge record parsed from a JSON object. String fields default to "" and numeric
 * fields to 0, so a partial parse still yields readable values. getChallengeFromJsonObject fills a
 * fresh instance through the setters in a fixed key order. It returns that instance even when a
 * JSON null stopped the parse part-way. Entry.getEntryFromChallenge later copies objType, id,
 * challengeId, postId and colorUrl out of it.
 */
package com.valdetia.raskils.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class Challenge implements Serializable
{
	/**
	 * Defaults to "Challenge". A parsed objtype replaces it, so the default survives only when
	 * objtype is JSON null or the object never goes through the parser.
	 */
	private String objType = "Challenge";
	/**
	 * id, postId, userId and challengeId have no initializer, so they start at 0 like sportId and
	 * sponsorId.
	 */
	private int id;
	private int postId;
	private String dateReceived = "";
	private int userId;
	private int challengeId;
	private String url = "";
	private String name = "";
	private String description = "";
	private String brand = "";
	private int sportId = 0;
	private int sponsorId = 0;
	private String colorUrl = "";
	private String startDate = "";
	private String endDate = "";
	/**
	 * Read last with getAsBoolean, so it keeps false whenever any earlier value stopped the parse.
	 */
	private boolean koth = false;
	
	public Challenge()
	{
		
	}
	
	/**
	 * Assigns every argument as given with no checks. A null string passed here replaces the ""
	 * default, and the matching getter then returns null.
	 */
	public Challenge(String objType, int id, int postId, String dateReceived,
	                      int userId, int challengeId, String url, String name,
	                      String description, String brand, int sportId,
	                      int sponsorId, String colorUrl, String startDate,
	                      String endDate, boolean koth
	)
	{
		this.objType = objType;
		this.id = id;
		this.postId = postId;
		this.dateReceived = dateReceived;
		this.userId = userId;
		this.challengeId= challengeId;
		this.url = url;
		this.name = name;
		this.description = description;
		this.brand = brand;
		this.sportId = sportId;
		this.sponsorId = sponsorId;
		this.colorUrl = colorUrl;
		this.startDate = startDate;
		this.endDate = endDate;
		this.koth = koth;
	}
	
	/**
	 * Builds a Challenge from JSON, reading fields in the order below. JsonObject.get matches keys
	 * exactly and case-sensitively, so "Postid" and "daterecieved" are read as written; changing
	 * them changes which key is read. A JSON null description or brand is read as "". Any other
	 * JSON null value makes getAsString or getAsInt throw UnsupportedOperationException. That is
	 * caught, and the field it hit and every field after it keep their defaults. A missing key
	 * makes get return null, and the NullPointerException that follows is not caught here.
	 */
	public static Challenge getChallengeFromJsonObject(JsonObject jo)
	{
		Challenge c = new Challenge();
		try
		{

			c.setObjType(jo.get("objtype").getAsString());
			// Gson's getAsInt also parses a numeric string such as "42". A non-numeric string
			// throws NumberFormatException, which the catch below does not handle.
			c.setId(jo.get("id").getAsInt());
			c.setPostId(jo.get("Postid").getAsInt());
			// Example: if daterecieved is JSON null, objType, id and postId are already set, but
			// dateReceived stays "" and userId through koth keep their defaults.
			c.setDateReceived(jo.get("daterecieved").getAsString());
			c.setUserId(jo.get("userid").getAsInt());
			c.setChallengeId(jo.get("challengeid").getAsInt());
			c.setUrl(jo.get("url").getAsString());
			c.setName(jo.get("name").getAsString());
			c.setDescription(jo.get("description").isJsonNull() ? "" : jo.get("description").getAsString());
			c.setBrand(jo.get("brand").isJsonNull() ? "" : jo.get("brand").getAsString());
			c.setSportId(jo.get("sportid").getAsInt());
			c.setSponsorId(jo.get("sponsorid").getAsInt());
			c.setColorUrl(jo.get("colorurl").getAsString());
			c.setStartDate(jo.get("startdate").getAsString());
			c.setEndDate(jo.get("enddate").getAsString());
			c.setKoth(jo.get("koth").getAsBoolean());
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
		}
		// The caller gets this instance in every caught case and cannot tell a full parse from one
		// cut short; only the printed stack trace shows it.
		return c;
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
	
	public void setPostId(int postId)
	{
		this.postId = postId;
	}
	
	public int getPostId()
	{
		return this.postId;
	}
	
	public void setDateReceived(String dateReceived)
	{
		this.dateReceived = dateReceived;
	}
	
	public String getDateReceived()
	{
		return dateReceived;
	}
	
	public void setUserId(int userId)
	{
		this.userId = userId;
	}
	
	public int getUserId()
	{
		return this.userId;
	}
	
	public void setChallengeId(int challengeId)
	{
		this.challengeId = challengeId;
	}
	
	public int getChallengeId()
	{
		return this.challengeId;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getUrl()
	{
		return this.url;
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
	
	public void setKoth(boolean koth)
	{
		this.koth = koth;
	}
	
	public boolean getKoth()
	{
		return this.koth;
	}
	
}
