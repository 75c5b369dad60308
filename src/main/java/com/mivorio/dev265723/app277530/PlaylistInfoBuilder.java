/*
 * Collects playlist details for an owning list, starting every text field empty and the size at
 * zero.
 */
package com.mivorio.dev265723.app277530;

final class PlaylistInfoBuilder {
	final BlockedHeaderList owner;
	
	String title;
	String author;
	String description;
	String url;
	String imageUrl;
	String genre;
	int size;
	
	private PlaylistInfoBuilder(BlockedHeaderList owner) {
		this.owner = owner;
		title = "";
		author = "";
		description = "";
		url = "";
		imageUrl = "";
		genre = "";
		size = 0;
	}

	/**
	 * The byte argument is ignored; it only delegates to the private constructor.
	 */
	PlaylistInfoBuilder(BlockedHeaderList owner, byte unused) {
		this(owner);
	}
}
