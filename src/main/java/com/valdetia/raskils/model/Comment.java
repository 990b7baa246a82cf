/*
 * Holds one comment on a post together with the commenting user, parsed from a JSON object whose
 * keys are mostly capitalised. getCommentFromJsonObject reads the comment fields first. It then
 * builds a User from the nested "User" object through that class's setters and attaches it. The
 * nested try means a JSON null inside the user object cuts short only the user, not the comment.
 */
package com.valdetia.raskils.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class Comment implements Serializable
{
	private int id;
	private int userId;
	private String text;			//null
	private String date = "";
	private int upVotes = 0;
	private int downVotes = 0;
	private int postId;
	private int flagged = 0;
	/**
	 * Starts as an empty User, so getUser is non-null after the no-argument constructor or a parse
	 * that stops before the nested user is read.
	 */
	private User user = new User();
	
	public Comment()
	{
		
	}
	
	/**
	 * Assigns every argument as given; a null user or text here replaces the defaults.
	 */
	public Comment(int id, int userId, String text, String date, int upVotes, int downVotes, int postId, int flagged, User user)
	{
		this.id = id;
		this.userId = userId;
		this.text = text;
		this.date = date;
		this.upVotes = upVotes;
		this.downVotes = downVotes;
		this.postId = postId;
		this.flagged = flagged;
		this.user = user;
	}
	
	/**
	 * Builds a Comment from JSON. Keys here are capitalised ("Id", "UserId", "PostID") except
	 * "date", and matching is case-sensitive. A JSON null Text is read as "". Any other JSON null
	 * value throws the caught UnsupportedOperationException, and the rest of the outer block is
	 * skipped. A missing key throws a NullPointerException that is not caught.
	 */
	public static Comment getCommentFromJsonObject(JsonObject jo)
	{
		
		Comment c = new Comment();
		try
		{
			c.setId(jo.get("Id").getAsInt());
			c.setUserId(jo.get("UserId").getAsInt());
			c.setText(jo.get("Text").isJsonNull() ? "" : jo.get("Text").getAsString());
			c.setDate(jo.get("date").getAsString());
			c.setUserId(jo.get("UserId").getAsInt());
			c.setUpVotes(jo.get("Upvotes").getAsInt());
			c.setDownVotes(jo.get("Downvotes").getAsInt());
			c.setPostId(jo.get("PostID").getAsInt());
			c.setFlagged(jo.get("Flagged").getAsInt());
			// getAsJsonObject throws IllegalStateException if "User" is JSON null or not an
			// object, and neither catch handles that.
			JsonObject userObject = jo.get("User").getAsJsonObject();
			
			User u = new User();
			// A JSON null among id, username, firstname or lastname is caught here. The partly
			// filled User is still attached below, and the outer block finishes normally.
			try
			{
				u.setUserId(userObject.get("id").getAsInt());
				u.setUsername(userObject.get("username").getAsString());
				u.setFirstName(userObject.get("firstname").getAsString());
				u.setLastName(userObject.get("lastname").getAsString());
			}
			catch (UnsupportedOperationException e)
			{
				e.printStackTrace();
			}
			// Reached only when every comment field above parsed; otherwise the default empty User
			// stays.
			c.setUser(u);
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
		}
		return c;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public void setUserId(int userId)
	{
		this.userId = userId;
	}
	
	public int getUserId()
	{
		return this.userId;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public String getText()
	{
		return this.text;
	}
	
	public void setDate(String date)
	{
		this.date = date;
	}
	
	public String getDate()
	{
		return this.date;
	}
	
	public void setUpVotes(int upVotes)
	{
		this.upVotes = upVotes;
	}
	
	public int getUpVotes()
	{
		return this.upVotes;
	}
	
	public void setDownVotes(int downVotes)
	{
		this.downVotes = downVotes;
	}
	
	public int getDownVotes()
	{
		return this.downVotes;
	}
	
	public void setPostId(int postId)
	{
		this.postId = postId;
	}
	
	public int getPostId()
	{
		return this.postId;
	}
	
	public void setFlagged(int flagged)
	{
		this.flagged = flagged;
	}
	
	public int getFlagged()
	{
		return this.flagged;
	}
	
	public void setUser(User user)
	{
		this.user = user;
	}
	
	public User getUser()
	{
		return this.user;
	}
	
	
}
