/*
 * Each pad gets one controller, which registers itself in a static map by position and, if its Pad
 * has a positive group, in a static per-group set. These shared maps let tap() reach the other
 * pads. On tap(), every other registered pad for which this Pad's performSidechainFor returns true
 * is sidechained, the other members of the group are stopped, and then this pad's own SoundPlayer
 * is started or toggled. untap() stops the player according to playFully. The static maps stay
 * filled across instances until clearGroups or clearPads is called.
 */
package com.calrozo.controller;

import android.content.Context;

import com.calrozo.data.dto.Pad;
import com.calrozo.sound.SoundPlayer;
import com.calrozo.util.AudioUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PadController {
	
	/**
	 * Maps a group number to its controllers; because these are sets, adding a pad twice to the
	 * same group keeps it only once.
	 */
	private static HashMap<Integer, Set<PadController>> groupsSet = new HashMap<>();
	/**
	 * Maps a position to its controller; a later controller at the same position replaces the
	 * earlier entry.
	 */
	private static HashMap<Integer, PadController> allPads = new HashMap<>();
	public static boolean wasAnyPadPressed = false;
	
	public static final void clearGroups() {
		groupsSet.clear();
	}
	
	public static final void clearPads() {
		allPads.clear();
	}
	
	private int padPosition;
	private Pad sound;
	private SoundPlayer soundPlayer;
	/**
	 * Used only when playFully is 2, to alternate between playing and stopping on successive taps.
	 */
	private boolean tappedOnce = false;
	public boolean playing = false;
	
	public PadController(Context context, String padsConfigFolder, Pad sound, int padPosition) {		
		this.sound = sound;
		this.padPosition = padPosition;
		PadController.allPads.put(padPosition, this);
		if(sound.group > 0) {
			if(!PadController.groupsSet.containsKey(sound.group)) {
				PadController.groupsSet.put(sound.group, new HashSet<PadController>());
			}
			PadController.groupsSet.get(sound.group).add(this);
		}			
		// The file path is the folder, "/" and the Pad's filename; looping is on when loop is
		// positive.
		soundPlayer = SoundPlayer.get(padsConfigFolder + "/" + sound.getFilename(context), padPosition, sound.loop > 0, AudioUtils.AUDIO_SAMPLE_RATE, AudioUtils.AUDIO_BUFFER_SIZE);
	}
	
	/**
	 * The pad is added to the new group but stays in any group it was in before, and is registered
	 * in allPads under padPosition again.
	 */
	public void setSound(Context context, String padsConfigFolder, Pad sound, int padPosition) {		
		this.sound = sound;
		PadController.allPads.put(padPosition, this);
		if(sound.group > 0) {
			if(!PadController.groupsSet.containsKey(sound.group)) {
				PadController.groupsSet.put(sound.group, new HashSet<PadController>());
			}
			PadController.groupsSet.get(sound.group).add(this);
		}
		// The old player's sound is removed before the new player takes its place.
		soundPlayer.removeSound();
		soundPlayer = SoundPlayer.get(padsConfigFolder + "/" + sound.getFilename(context), padPosition, sound.loop > 0, AudioUtils.AUDIO_SAMPLE_RATE, AudioUtils.AUDIO_BUFFER_SIZE);
	}
	
	public void tap() {
		PadController.wasAnyPadPressed = true;
		playing = true;
		for(PadController padController : PadController.allPads.values()) {
			if(padController != this && sound.performSidechainFor(padController.sound.id)) {
				padController.soundPlayer.sideChain();
			}
		}
		
		// Other members are stopped only when the group holds more than this pad.
		if (sound.group > 0 && PadController.groupsSet.get(sound.group).size() > 1) {			
			for (PadController padController : PadController.groupsSet.get(sound.group)) {
				if (padController != this) {
					padController.soundPlayer.stop();
				}
			}
		}
		
		// With playFully 2, taps alternate: the first plays, the second stops, the third plays
		// again.
		if(sound.playFully == 2) {
			tappedOnce = !tappedOnce;
			if(tappedOnce) {
				soundPlayer.play();
			} else {
				soundPlayer.stop();				
			}
		} else {
			soundPlayer.play();
		}
	}
	
	/**
	 * playFully 1 lets the sound finish through stopEnd and 0 stops at once; any other value, such
	 * as 2, keeps playing, so the toggle in tap() is the only way to stop it.
	 */
	public void untap() {
		playing = false;
		if (sound.playFully == 1) {
			soundPlayer.stopEnd();
		} else if (sound.playFully == 0) {
			soundPlayer.stop();
		}
	}
}
