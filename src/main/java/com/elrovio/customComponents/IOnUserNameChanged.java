package com.elrovio.customComponents;

/**
 * Interface used for communication between game activity and user name change dialog.
 * 
 *
 */
public interface IOnUserNameChanged {
	public void onUserNameChanged(String userName);
	public void onUserNameChangeCancelled();
}
