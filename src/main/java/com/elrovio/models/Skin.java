/*
 * Plain data holder for a skin: index, eight zero-filled image ints, starting locked.
 */
package com.elrovio.models;

public class Skin {
	public int index;
	public int[] images;
	public boolean unlocked;
	public Skin(){
		unlocked =false;
		images = new int[8];
	}

	public Skin(int index){
		this.index = index;
		unlocked =false;
		images = new int[8];
		
	}
}
