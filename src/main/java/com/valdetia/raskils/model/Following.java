package com.valdetia.raskils.model;

import java.io.Serializable;

/**
 * User that is following person
 */

public class Following implements Serializable
{
	
}
