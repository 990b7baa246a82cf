package com.valdetia.raskils.model;

import java.io.Serializable;

/**
 * One row of The Scene. type: 1 a comment on my post, 2 a reply (the comment names me),
 * 3 a stoke of my post, 4 a new follower. image and post stay null for type 4.
 */
public class Scene implements Serializable
{
	private int type;
	private String text = "";
	private String date = "";
	private int postId;
	private int userId;
	private String username = "";
	private String firstName = "";
	private String lastName = "";
	private Image image;
	private Post post;

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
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

	public void setImage(Image image)
	{
		this.image = image;
	}

	public Image getImage()
	{
		return this.image;
	}

	public void setPost(Post post)
	{
		this.post = post;
	}

	public Post getPost()
	{
		return this.post;
	}
}
