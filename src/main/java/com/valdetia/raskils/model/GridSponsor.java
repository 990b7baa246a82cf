/*
 * Pairs up to two Sponsor objects as one grid row. Either slot is null until its setter is called,
 * so readers must check both.
 */
package com.valdetia.raskils.model;

import java.io.Serializable;

public class GridSponsor implements Serializable
{
	private Sponsor sponsor1;
	private Sponsor sponsor2;
	
	public GridSponsor()
	{
		
	}
	
	public void setSponsor1(Sponsor sponsor1)
	{
		this.sponsor1 = sponsor1;
	}
	
	public Sponsor getSponsor1()
	{
		return this.sponsor1;
	}
	
	public void setSponsor2(Sponsor sponsor2)
	{
		this.sponsor2 = sponsor2;
	}
	
	public Sponsor getSponsor2()
	{
		return this.sponsor2;
	}
}
