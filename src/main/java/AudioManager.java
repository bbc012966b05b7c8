/*
 * Manages MMAPI players for MIDI music and WAV sounds in two fixed-size arrays whose slot numbers
 * are chosen by the caller. Loading creates a player from a class resource and realizes it (sounds
 * are also prefetched). Playing starts it, and releasing stops, deallocates and closes it, then
 * empties the slot. The enabled flags are checked only when starting, so turning one off doesn't
 * stop a player that is already running. The mixingSupported flag, read once from a system
 * property, decides whether a sound may start while any other player is running. Vibration is
 * passed on to the midlet's Display.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioManager {
    
    private Main midlet;

    /**
     * Both arrays keep the lengths given to the constructor. Most methods index them directly, so
     * a slot number outside that range throws ArrayIndexOutOfBoundsException; releaseSound rejects
     * only numbers that are too large.
     */
    public Player [] soundPlayers;
    private String [] names = new String [] {};
    public Player [] musicPlayers;

    /**
     * Checked only by playSound, just as musicEnabled is checked only by startMusic.
     */
    public boolean soundEnabled;

    public boolean musicEnabled;

    /**
     * The constructor overwrites this initial false with true.
     */
    public boolean vibrationEnabled = false;

    private boolean mixingSupported;

    public AudioManager(Main midlet, int numberOfMusicPlayers, int numberOfSoundPlayers) {
        this.midlet = midlet;

        soundPlayers = new Player [numberOfSoundPlayers];
        musicPlayers = new Player [numberOfMusicPlayers];
        
        this.musicEnabled = true;
        this.soundEnabled = true;
        this.vibrationEnabled = true;

        this.mixingSupported = false;
        // Mixing counts as supported only when the property is exactly "true". A missing property
        // (null) or any other text leaves it false.
        String mixingProperty = System.getProperty("supports.mixing");
        if (mixingProperty != null) {
            if (mixingProperty.equals("true")) {
                this.mixingSupported = true;
            }
        }
    }

    /**
     * Each slot is stopped, deallocated, closed and then nulled. If MediaException is thrown, that
     * slot keeps its reference and the loop moves on to the next one.
     */
    private void clearMusicPlayers() {
        if (musicPlayers == null) return;
        
        for (int i = 0; i < musicPlayers.length; i++) {
            if (musicPlayers[i] != null) {
                try {
                    musicPlayers[i].stop();
                    musicPlayers[i].deallocate();
                    musicPlayers[i].close();
                    musicPlayers[i] = null;
                } catch (MediaException ex) {
                    System.err.println("MUSIC-"+i+" CLEAR MEDIA-ERROR: "+ex.toString());
                }
            }
        }
    }

    public void releaseMusic(int number) {
        if (musicPlayers == null) return;
        
        if (musicPlayers[number] != null) {
            try {
                musicPlayers[number].stop();
                musicPlayers[number].deallocate();
                musicPlayers[number].close();
                musicPlayers[number] = null;
            } catch (MediaException ex) {
                System.err.println("MUSIC-"+number+" CLEAR MEDIA-ERROR: "+ex.toString());
            }
        }
    }

    /**
     * Empties every music slot, not only the target one, before loading, so at most one music
     * player exists after each load.
     */
    private void loadMusic(int number, String filename) {
        if (musicPlayers == null) return;

        clearMusicPlayers();

        try{
            InputStream is = this.getClass().getResourceAsStream(filename);
            if (is != null) {
                // When the resource isn't found the stream is null, the slot stays empty from the
                // clear above, and startMusic then returns without playing.
                musicPlayers[number] = Manager.createPlayer(is, "audio/midi");
            }
            if (musicPlayers[number] != null) {
                // Only realized here; prefetch happens in startMusic.
                musicPlayers[number].realize();
            }
        } catch (IOException ex){
            System.err.println("MUSIC-"+number+" ("+filename+") CREATE IO-ERROR: "+ex.toString());
        } catch (MediaException ex){
            System.err.println("MUSIC-"+number+" ("+filename+") CREATE MEDIA-ERROR: "+ex.toString());
        }
    }

    public void playMusic(int number, String filename) {
        loadMusic(number, filename);
        startMusic(number);
    }

    /**
     * Returns silently when music is disabled, the slot is empty or the player is still
     * unrealized. Otherwise it loops the track without end from the start, at level 50 on
     * VolumeControl's 0 to 100 scale when that control exists.
     */
    private void startMusic(int number) {
        if (musicPlayers == null) return;
        if (!musicEnabled) return;
        if (musicPlayers[number] == null) {
            return;
        }

        if (musicPlayers[number].getState() == Player.UNREALIZED) return;

        try {
            musicPlayers[number].prefetch();
            // -1 loops forever
            musicPlayers[number].setLoopCount(-1);
            musicPlayers[number].setMediaTime(0);
            VolumeControl volumeControl = (VolumeControl)musicPlayers[number].getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(50);
            }
            
            musicPlayers[number].start();
        } catch (MediaException ex){
            System.err.println("MUSIC-"+number+" START MEDIA-ERROR: "+ex.toString());
        }
    }

    private void stopMusicIfPlaying(int number) {
        if (musicPlayers == null) return;
        if (musicPlayers[number] == null) {
            return;
        }

        // Only a STARTED player is stopped; any other state is left as it is.
        if (musicPlayers[number].getState() != Player.STARTED) return;

        try {
            musicPlayers[number].stop();
        } catch (MediaException ex){
            System.err.println("MUSIC-"+number+" STOP MEDIA-ERROR: "+ex.toString());
        }
    }

    public void releaseSound(int number) {
        if (number >= this.soundPlayers.length) return;

        if (this.soundPlayers[number] != null) {
            try {
                soundPlayers[number].stop();
                soundPlayers[number].deallocate();
                soundPlayers[number].close();
                soundPlayers[number] = null;
            } catch (MediaException ex) {
                System.err.println("SOUND-"+number+" CLEAR MEDIA-ERROR: "+ex.toString());
            }
        }
    }
    
    /**
     * Realizes and prefetches at once, so playSound only needs start(). A resource that isn't
     * found leaves the slot unchanged.
     */
    public void loadSound(int number, String filename) {
        if (soundPlayers == null) return;
        try{
            InputStream is = this.getClass().getResourceAsStream(filename);
            if (is != null) {
                soundPlayers[number] = Manager.createPlayer(is, "audio/x-wav");
                if (soundPlayers[number] != null) {
                    soundPlayers[number].realize();
                    soundPlayers[number].prefetch();
                }
            }
        } catch (IOException ex){
            System.err.println("SOUND-"+number+" ("+filename+") CREATE IO-ERROR: "+ex.toString());
        } catch (MediaException ex){
            System.err.println("SOUND-"+number+" ("+filename+") CREATE MEDIA-ERROR: "+ex.toString());
        }
    }

    /**
     * Without mixing, the sound is skipped whenever any music or sound player is STARTED,
     * including this same slot. For example, with music slot 0 playing, playSound(3) does nothing.
     */
    public void playSound(int number) {
        if (!this.mixingSupported) {
            // Don't play sound, if another sound or music is playing

            for (int i = 0; i < this.musicPlayers.length; i++) {
                if (musicPlayers[i] != null) {
                    if (musicPlayers[i].getState() == Player.STARTED) return;
                }
            }

            for (int i = 0; i < this.soundPlayers.length; i++) {
                if (soundPlayers[i] != null) {
                    if (soundPlayers[i].getState() == Player.STARTED) return;
                }
            }
        }

        // Stop the sound if it is already playing
        if (soundPlayers[number] != null) {
            if (soundPlayers[number].getState() == Player.STARTED) {
                try {
                    soundPlayers[number].stop();
                } catch (MediaException ex){
                    System.err.println("SOUND-"+number+" STOP MEDIA-ERROR: "+ex.toString());
                }
            }
        }

        if (soundPlayers == null) {
            return;
        }
        // The disabled check comes after the stop above, so with sound off a request for a playing
        // slot still stops it.
        if (!this.soundEnabled) return;
        
        if (soundPlayers[number] == null) {
            return;
        }

        try {
            soundPlayers[number].start();
        } catch (MediaException ex){
            System.err.println("SOUND-"+number+" START MEDIA-ERROR: "+ex.toString());
        }
    }

    /**
     * Stops only a STARTED player and keeps it loaded for a later playSound.
     */
    public void stopSound(int number) {
        if (soundPlayers[number] != null) {
            if (soundPlayers[number].getState() == Player.STARTED) {
                try {
                    soundPlayers[number].stop();
                } catch (MediaException ex){
                    System.err.println("SOUND-"+number+" STOP MEDIA-ERROR: "+ex.toString());
                }
            }
        }
    }

    /**
     * Same stop, deallocate, close and null sequence as releaseSound, applied to every sound slot.
     */
    public void releaseAllSounds() {
        for (int i = 0; i < soundPlayers.length; i++) {
            if (soundPlayers[i] != null) {
                try {
                    soundPlayers[i].stop();
                    soundPlayers[i].deallocate();
                    soundPlayers[i].close();
                    soundPlayers[i] = null;
                } catch (MediaException ex) {
                    System.err.println("SOUND-"+i+" CLEAR MEDIA-ERROR: "+ex.toString());
                }
            }
        }
    }

    public void stopAllSounds() {
        for (int i = 0; i < soundPlayers.length; i++) {
            if (soundPlayers[i] != null) {
                if (soundPlayers[i].getState() == Player.STARTED) {
                    try {
                        soundPlayers[i].stop();
                    } catch (MediaException ex){
                        System.err.println("SOUND-"+i+" STOP MEDIA-ERROR: "+ex.toString());
                    }
                }
            }
        }
    }

    /**
     * Does nothing when vibration is disabled; otherwise asks the midlet's Display to vibrate for
     * millis milliseconds.
     */
    public void vibrate(int millis) {
        if (!vibrationEnabled) return;

        Display.getDisplay(midlet).vibrate(millis);
    }

}
