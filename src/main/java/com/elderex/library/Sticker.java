package com.elderex.library;

/**
 * A chat sticker: its drawable id and the shortcut text sent in place of the image.
 */
public class Sticker {
	private int id;
	private String shortcut;

	public Sticker(int id, String shortcut) {
		this.id = id;
		this.shortcut = shortcut;
	}

	public int getId() {
		return id;
	}

	public String getShortcut() {
		return shortcut;
	}
}
