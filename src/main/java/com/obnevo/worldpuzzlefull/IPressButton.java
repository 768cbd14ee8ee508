package com.obnevo.worldpuzzlefull;

/**
 * Receives a button's press with the id the button was made with.
 */
public interface IPressButton {
	void itemPressed(int id, SButton button);
}
