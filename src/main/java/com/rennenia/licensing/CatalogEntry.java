package com.rennenia.licensing;

/**
 * One product the game sells, kept in PurchaseDatabase.
 */
public class CatalogEntry
{
	public enum ManagedEnum
	{
		MANAGED,
		UNMANAGED
	}

	public enum StateEnum
	{
		VERIFYING
	}

	public String Name;
	public String ProductId;
	/**
	 * Null until a purchase request is sent; once the store takes one, the request sets it to
	 * VERIFYING.
	 */
	public StateEnum State;
	public long RequestID;

	public CatalogEntry(String name, String productId, ManagedEnum managed)
	{
		Name = name;
		ProductId = productId;
	}
}
