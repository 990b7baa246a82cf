/*
 * Groups up to three Post objects as one grid row. Slots are null until set, and unlike GridEntry
 * this class does not implement Serializable.
 */
package com.valdetia.raskils.model;

public class GridRow
{
	private Post post1;
	private Post post2;
	private Post post3;
	
	public void setPost1(Post post1)
	{
		this.post1 = post1;
	}
	
	public Post getPost1()
	{
		return this.post1;
	}
	
	public void setPost2(Post post2)
	{
		this.post2 = post2;
	}
	
	public Post getPost2()
	{
		return this.post2;
	}
	
	public void setPost3(Post post3)
	{
		this.post3 = post3;
	}
	
	public Post getPost3()
	{
		return this.post3;
	}
	
}
