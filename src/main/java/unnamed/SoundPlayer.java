/*
 * Reads a sound resource into memory and wraps it in an MMAPI Player whose MIME type comes from
 * the resource's first byte. The caller constructs it, calls prepare, and then calls playLooped or
 * playOnce. applyVolume pushes GameCanvas.soundLevel to the player and stops it at level 0, and
 * release frees the player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
    public Player player;
    private VolumeControl volumeControl;
    private byte[] soundData;

    public SoundPlayer(final String fileName)
    {
        try
        {
            // The leading slash makes the name absolute from the resource root. A missing resource
            // gives null, so the read below throws NullPointerException and the catch rethrows it.
            final InputStream inputStream = "".getClass().getResourceAsStream("/" + fileName + ".b");
            // The first byte picks the MIME type: 0 for WAV, 1 for MIDI, 2 for AMR and 3 for MPEG.
            // Any other value, including -1 from an empty resource, leaves player null.
            final int contentType = inputStream.read();
            this.soundData = new byte[inputStream.available()];
            inputStream.read(this.soundData);
            inputStream.close();
            final ByteArrayInputStream stream = new ByteArrayInputStream(this.soundData);
            switch (contentType)
            {
                case 0:
                    this.player = Manager.createPlayer(stream, "audio/x-wav");
                    break;
                case 1:
                    this.player = Manager.createPlayer(stream, "audio/midi");
                    break;
                case 2:
                    this.player = Manager.createPlayer(stream, "audio/amr");
                    break;
                case 3:
                    this.player = Manager.createPlayer(stream, "audio/mpeg");
                    break;
            }
        }
        catch (Throwable thrown)
        {
            // Lets a checked IOException or MediaException leave the constructor without being
            // declared; the call never returns.
            throw sneakyThrow(thrown);
        }
    }

    public boolean prepare() throws MediaException
    {
        if (this.player == null)
        {
            return false;
        }
        // getControl needs a realized player, so realize and prefetch must run before applyVolume
        // looks up the VolumeControl.
        this.player.realize();
        this.player.prefetch();
        this.applyVolume();
        return true;
    }

    public void stop() throws MediaException
    {
        if (this.player == null)
        {
            return;
        }
        this.player.stop();
    }

    public boolean playLooped() throws MediaException
    {
        // There is no null check here, so call this only after prepare has returned true. The
        // value 10000 is a repeat count, not endless looping.
        this.player.setLoopCount(10000);
        this.player.start();
        return true;
    }

    public boolean playOnce() throws MediaException
    {
        this.player.setLoopCount(1);
        this.player.start();
        return true;
    }

    public void applyVolume()
    {
        try
        {
            if (this.volumeControl == null)
            {
                this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            }
            if (this.volumeControl != null)
            {
                this.volumeControl.setLevel(GameCanvas.soundLevel);
            }
            // Stops the player at level 0, but a later playLooped or playOnce starts it again.
            if (GameCanvas.soundLevel == 0)
            {
                this.stop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void release()
    {
        try
        {
            this.soundData = null;
            this.volumeControl = null;
            if (this.player != null)
            {
                // If stop throws, deallocate and close are skipped and player stays set. Once
                // player is null, prepare returns false and stop does nothing.
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Rethrows checked exceptions without declaring them on the constructor
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
