/*
 * Holds one billing request as PurchaseDatabase stores it: the id it concerns, the request id as
 * text, its state and when it was added.
 */
package com.rennenia.licensing;

public class PendingRequest 
{
	public enum RequestStateEnum
	{
		PENDING (0),
		SUCCESS (1),
		FAILED (2),
		CANCELED (3);
		
		private final int index;   

		RequestStateEnum(int index) 
		{
			this.index = index;
		}
		
		public int index() 
		{ 
			return index; 
		}
	}
	
	public String ProductId;
	public String RequestId;
	public RequestStateEnum State;
	public long TimeStamp;
}
