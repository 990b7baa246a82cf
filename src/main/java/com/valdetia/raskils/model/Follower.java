package com.valdetia.raskils.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class Follower implements Serializable
{
	/**
	 * Values run from 0 to 3. FOLLOW_FOLLOWING (3) is FOLLOW_NOT_FOLLOWING (1) plus
	 * NOT_FOLLOW_FOLLOWING (2).
	 */
	public static final int NOT_FOLLOW_NOT_FOLLOWING = 0;
	public static final int FOLLOW_NOT_FOLLOWING = 1;
	public static final int NOT_FOLLOW_FOLLOWING = 2;
	public static final int FOLLOW_FOLLOWING = 3;
	
	private int id;
	private String username;
	private String firstName;
	private String lastName;
	private int type;
	
	public Follower()
	{
		
	}
	
	/**
	 * This parser catches NullPointerException, so a missing key is logged and the remaining
	 * fields stay null or 0. A JSON null throws an uncaught UnsupportedOperationException. type is
	 * assigned first, so it keeps the value passed in after a missing key.
	 */
	public static Follower getFollowerFromJsonObject(JsonObject jo, int type)
	{
		
		Follower f = new Follower();
		f.type = type;
		try
		{
			f.id = jo.get("id").getAsInt();
			f.firstName = jo.get("firstname").getAsString();
			f.lastName = jo.get("lastname").getAsString();
			f.username = jo.get("username").getAsString();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

		return f;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public String getUsername()
	{
		return this.username;
	}
	
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
	
	public String getFirstName()
	{
		return this.firstName;
	}
	
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	public String getLastName()
	{
		return this.lastName;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return this.type;
	}
	
}
