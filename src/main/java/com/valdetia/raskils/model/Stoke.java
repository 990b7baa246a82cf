package com.valdetia.raskils.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * One user's stoke ("so I am") on a post: an element of a post's "stoked" array. date is
 * yyyy-MM-ddTHH:mm:ss.
 */
public class Stoke implements Serializable
{
	private int postId;
	private int userId;
	private String username = "";
	private String firstName = "";
	private String lastName = "";
	private String date = "";

	/**
	 * Builds a Stoke from JSON (keys postid, userid, username, firstname, lastname, date). A JSON
	 * null throws the caught UnsupportedOperationException and leaves that field and the later
	 * ones at their defaults; a missing key throws an uncaught NullPointerException.
	 */
	public static Stoke getStokeFromJsonObject(JsonObject jo)
	{
		Stoke stoke = new Stoke();
		try
		{
			stoke.setPostId(jo.get("postid").getAsInt());
			stoke.setUserId(jo.get("userid").getAsInt());
			stoke.setUsername(jo.get("username").getAsString());
			stoke.setFirstName(jo.get("firstname").getAsString());
			stoke.setLastName(jo.get("lastname").getAsString());
			stoke.setDate(jo.get("date").getAsString());
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
		}
		return stoke;
	}

	public void setPostId(int postId)
	{
		this.postId = postId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public int getUserId()
	{
		return this.userId;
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

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getDate()
	{
		return this.date;
	}
}
