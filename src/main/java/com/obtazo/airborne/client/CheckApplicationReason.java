/*
 * Maps the integer codes 0 and 1 to Installed and Running; every other value, -1 included, falls
 * back to Invalid, and index() gives the code back.
 */
package com.obtazo.airborne.client;

public enum CheckApplicationReason  
{ 
	Invalid(-1),	
	Installed(0),
	Running(1);
	
	
    private final int index;
    private CheckApplicationReason(int index) 
    { 
    	this.index = index; 
    }
    
    static public CheckApplicationReason fromInt(int value)
    {
    	switch(value)
    	{
    	case 0:
    		return Installed;
    	case 1:
    		return Running;
    	}
    	return Invalid;
    }
    
    public int index() 
    { 
    	return index; 
    }    
};
