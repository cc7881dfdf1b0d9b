/*
 * Checks the player through the engine's MMAPI calls: play, pause and resume at the same media
 * time, track changes, held fast-forward, the move to the next track at a track's end, and the
 * stop and resume around pauseApp and startApp. Media times are in microseconds, as MMAPI gives
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The music player on MMAPI; needs the sound stand-in (stubs/sound.sh). */
public class PlayerTest {

    private static Phone playing() throws Exception {
        Phone p = Phone.adult();
        // FIRE on the splash opens the player. The helper waits for playback to start rather than
        // assume it.
        p.key(Phone.FIRE);
        assertTrue(p.screen.mediaTimeAvailable);
        p.waitFor(() -> p.screen.engine.isPlaying());
        return p;
    }

    @Test
    public void playRunsOnAndSelectPausesAndResumesAtTheSamePlace() throws Exception {
        Phone p = playing();
        GameDisplay engine = p.screen.engine;
        long start = engine.getMediaTime();
        p.frames(10);
        // Ten frames must move the time by more than 300000 µs, that is 0.3 s.
        assertTrue(engine.getMediaTime() > start + 300000);
        p.key(Phone.FIRE);
        assertFalse(engine.isPlaying());
        long paused = engine.getMediaTime();
        p.frames(10);
        assertEquals(paused, engine.getMediaTime());
        p.key(Phone.FIRE);
        assertTrue(engine.isPlaying());
        // Resuming continues from the paused time, within one second of it.
        assertTrue(engine.getMediaTime() >= paused && engine.getMediaTime() < paused + 1000000);
        p.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.MENU, p.screen.mode);
        assertFalse(engine.isPlaying());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() throws Exception {
        Phone p = playing();
        p.key(Phone.RIGHT);
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        p.waitFor(() -> p.screen.trackId == 1 && p.screen.engine.isPlaying());
        p.key(Phone.LEFT);
        p.key(Phone.LEFT);
        p.key(Phone.LEFT);
        p.key(Phone.LEFT);
        p.key(Phone.FIRE);
        p.waitFor(() -> p.screen.trackId == 0);
    }

    @Test
    public void holdingFastForwardSeeksAndCrossesToTheNextTrack() throws Exception {
        Phone p = playing();
        p.key(Phone.RIGHT);
        // FIRE is held down rather than tapped. After one RIGHT it works fast-forward: within ten
        // frames the time passes 10 s, and then it crosses into track 1.
        p.display().keyPressed(Phone.FIRE);
        p.frames(10);
        assertTrue(p.screen.seeking);
        assertTrue(p.screen.engine.getMediaTime() > 10000000);
        p.waitFor(() -> p.screen.trackId == 1);
        p.display().keyReleased(Phone.FIRE);
        p.frames(3);
        assertFalse(p.screen.seeking);
        assertTrue(p.screen.engine.isPlaying());
    }

    @Test
    public void theEndOfATrackLoadsTheNext() throws Exception {
        Phone p = playing();
        // Track lengths are in seconds, so multiplying by one million gives microseconds. This
        // seeks to one second before the end of track 0.
        p.screen.engine.setMediaTime((p.screen.trackLengths[0] - 1) * 1000000L);
        p.waitFor(() -> p.screen.trackId == 1 && p.screen.engine.isPlaying());
        assertTrue(p.screen.engine.getMediaTime() < 2000000);
    }

    @Test
    public void pauseAppStopsTheSoundAndTheLoopUntilStartApp() throws Exception {
        Phone p = playing();
        MIDletAccess access = MIDletBridge.getMIDletAccess(p.midlet);
        access.pauseApp();
        long paused = p.screen.engine.getMediaTime();
        int frame = p.screen.frameCount;
        Thread.sleep(600);
        // At most one more frame is allowed, for a frame already under way when pauseApp came.
        assertTrue(p.screen.frameCount <= frame + 1);
        assertFalse(p.screen.engine.isPlaying());
        assertEquals(paused, p.screen.engine.getMediaTime());
        assertEquals(0, p.screen.trackId);
        access.startApp();
        p.frames(5);
        assertTrue(p.screen.engine.isPlaying());
        assertEquals(0, p.screen.trackId);
        // After startApp the same track plays on and its time moves past the paused one.
        assertTrue(p.screen.engine.getMediaTime() > paused);
    }
}
