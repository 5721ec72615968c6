/*
 * Parses an XML file list of playlists and their tracks into Playlist objects using Android's SAX
 * element listeners. parse registers start and end listeners on the playlists, playlist, track
 * path, runs the parser over the stored string and returns the collected playlists.
 */
package dorrarix.android.cs.sync;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import dorrarix.android.cs.data.Playlist;
import dorrarix.android.cs.data.Track;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class FileListParser {
	String fileListXml;
	
	public FileListParser(String fileListXml) {
		this.fileListXml = fileListXml;
	}
	
	public List<Playlist> parse() {		
		// One Playlist and one Track are reused for all elements: each start listener overwrites
		// their fields, and each end listener adds a copy() to the result.
		final Playlist currPlaylist = new Playlist();
		final Track currTrack = new Track();
		final List<Playlist> playlists = new ArrayList<Playlist>();

		RootElement root = new RootElement("playlists");
		Element playlist = root.getChild("playlist");
		Element track = playlist.getChild("track");
		
		playlist.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
		    	currPlaylist.name = attributes.getValue("name");
		    	currPlaylist.persistentId = attributes.getValue("persistentId");
		    	currPlaylist.path = attributes.getValue("path");
		    	currPlaylist.source = "itunes";
		    	currPlaylist.togo = true;
		    	// A fresh track list per playlist keeps tracks out of the next playlist.
		    	currPlaylist.tracks = new ArrayList<Track>();
			}
		});

		playlist.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				playlists.add(currPlaylist.copy());
			}
		});
		
		track.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				currTrack.name = attributes.getValue("name");
				currTrack.persistentId = attributes.getValue("persistentId");
				currTrack.devicePath = attributes.getValue("devicePath");
				currTrack.serverPath = attributes.getValue("serverPath");
				// A missing or non-numeric size attribute throws NumberFormatException, which ends
				// parsing and reaches the catch below.
				currTrack.size = Integer.valueOf(attributes.getValue("size"));
			}
		});

		track.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				currPlaylist.tracks.add(currTrack.copy());
			}
		});

		try {
		    Xml.parse(this.fileListXml, root.getContentHandler());
		} catch (Exception e) {
		    // Any parse failure is rethrown unchecked, so no partial list is returned.
		    throw new RuntimeException(e);
		}
		
		return playlists;
	}
}
