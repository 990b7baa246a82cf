/*
 * Flattens a Challenge or a Sticker into one shape: object type, id, a shared challengeStickerId
 * slot, post id and image url. This lets both kinds be handled alike.
 */
package com.valdetia.raskils.model;

import java.io.Serializable;

public class Entry implements Serializable
{
	private String objType = "";
	private int id;
	private int challengeStickerId;
	private int postId;
	/**
	 * Has no initializer, so it stays null until a factory or setUrl fills it, unlike objType,
	 * which starts as "".
	 */
	private String url;
	
	public Entry()
	{
		
	}
	
	/**
	 * Copies the challenge's challengeId into challengeStickerId and its colorUrl, not its url,
	 * into url.
	 */
	public static Entry getEntryFromChallenge(Challenge challenge)
	{
		Entry entry = new Entry();
		entry.setObjType(challenge.getObjType());
		entry.setId(challenge.getId());
		entry.setChallengeStickerId(challenge.getChallengeId());
		entry.setPostId(challenge.getPostId());
		entry.setUrl(challenge.getColorUrl());
		
		return entry;
	}
	
	/**
	 * Same mapping as for a challenge, taking the sticker's stickerId and colorUrl from its
	 * getters.
	 */
	public static Entry getEntryFromSticker(Sticker sticker)
	{
		Entry entry = new Entry();
		entry.setObjType(sticker.getObjType());
		entry.setId(sticker.getId());
		entry.setChallengeStickerId(sticker.getStickerId());
		entry.setPostId(sticker.getPostId());
		entry.setUrl(sticker.getColorUrl());
		
		return entry;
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
	
	
	public void setChallengeStickerId(int challengeStickerId)
	{
		this.challengeStickerId = challengeStickerId;
	}
	
	public int getChallengeStickerId()
	{
		return this.challengeStickerId;
	}
	
	public void setPostId(int postId)
	{
		this.postId = postId;
	}
	
	public int getPostId()
	{
		return this.postId;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getUrl()
	{
		return this.url;
	}

}
