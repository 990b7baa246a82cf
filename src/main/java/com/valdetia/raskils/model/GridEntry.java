/*
 * Groups up to three Entry objects as one grid row. Each slot is null until its setter is called,
 * so readers must handle empty slots.
 */
package com.valdetia.raskils.model;

import java.io.Serializable;

public class GridEntry implements Serializable
{
	private Entry entry1;
	private Entry entry2;
	private Entry entry3;
	
	public GridEntry()
	{
		
	}
	
	public void setEntry1(Entry entry1)
	{
		this.entry1 = entry1;
	}
	
	public Entry getEntry1()
	{
		return this.entry1;
	}
	
	public void setEntry2(Entry entry2)
	{
		this.entry2 = entry2;
	}
	
	public Entry getEntry2()
	{
		return this.entry2;
	}
	
	public void setEntry3(Entry entry3)
	{
		this.entry3 = entry3;
	}
	
	public Entry getEntry3()
	{
		return this.entry3;
	}
}
