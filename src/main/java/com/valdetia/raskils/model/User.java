/*
 * A serializable bean for one user's account and profile data. The eight-argument constructor
 * fills every field except facebookToken, which stays "" until setFacebookToken is called.
 * FragmentSettings sets facebookId and facebookToken after a link or unlink and saves the user
 * through MyDBHandler.updateSavedUser. Logging out replaces the shared user with new User().
 */
package com.valdetia.raskils.model;

import java.io.Serializable;

/**
 * A user of the app: the signed-in user (saved by MyDBHandler) or the author of a post, comment
 * or stoke. Strings default to "" and userId to 0.
 */
public class User implements Serializable
{
	private String username = "";
	private String password = "";
	private String email = "";
	private String firstName = "";
	private String lastName = "";
	/**
	 * Empty when no Facebook account is linked. Unlinking in FragmentSettings stores "" here and
	 * in facebookToken.
	 */
	private String facebookId = "";
	private String facebookToken = "";
	/**
	 * Placed in the path of the upload and SaveFBToken requests. A new User() carries 0.
	 */
	private int userId = 0;
	private boolean newAccount = false;

	/**
	 * Used by the logout reset and wherever a user is filled field by field through the setters.
	 */
	public User()
	{

	}

	/**
	 * Takes no token, so facebookToken keeps its "" default.
	 */
	public User(String username, String password, String email, String firstName, String lastName,
	            String facebookId, int userId, boolean newAccount)
	{
		this.username = username;
		this.password = password;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.facebookId = facebookId;
		this.userId = userId;
		this.newAccount = newAccount;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getUsername()
	{
		return this.username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getEmail()
	{
		return this.email;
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

	public void setFacebookId(String facebookId)
	{
		this.facebookId = facebookId;
	}

	public String getFacebookId()
	{
		return this.facebookId;
	}

	public void setFacebookToken(String facebookToken)
	{
		this.facebookToken = facebookToken;
	}

	public String getFacebookToken()
	{
		return this.facebookToken;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public int getUserId()
	{
		return this.userId;
	}

	public void setNewAccount(boolean newAccount)
	{
		this.newAccount = newAccount;
	}

	public boolean isNewAccount()
	{
		return this.newAccount;
	}
}
