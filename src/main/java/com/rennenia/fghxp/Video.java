/*
 * Describes a playable video file with marker values; each instance registers itself in the global
 * videos list under a sequential id starting at 0.
 */
package com.rennenia.fghxp;

import java.util.ArrayList;

public class Video {

	public static ArrayList<Video> videos = new ArrayList<Video>();
	
	private static int nextId = 0;
	
	private ArrayList<Integer> _markers = new ArrayList<Integer>();
	private int _id;
	private String _file;
	
	public Video(String file)
	{
		_id = nextId;
		++nextId;
		_file = file;
		videos.add(this);
	}
	
	public void AddMarker(int ms)
	{
		_markers.add(ms);
	}
	
	public String GetFile()
	{
		return _file;
	}
	
	/**
	 * Copies the markers into an int[] for the player Intent; GetMarkers instead returns the live
	 * list.
	 */
	public int[] GetMarkersArray() 
	{
		int[] tmp = new int[_markers.size()];
		for (int i = 0; i < _markers.size(); ++i)
		{
			tmp[i] = _markers.get(i);
		}
		return tmp;
	}

	public ArrayList<Integer> GetMarkers()
	{
		return _markers;
	}
	
	public int GetId()
	{
		return _id;
	}
}
