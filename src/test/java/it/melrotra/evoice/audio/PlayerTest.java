package it.melrotra.evoice.audio;

import static org.junit.Assert.assertTrue;

import it.melrotra.evoice.InsertIT;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Playback on the sound stand-in (stubs/sound/run), of a clip that the Recorder takes. */
public class PlayerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static File clip;

    /** Speech played into the stand-in's microphone while the Recorder records. */
    @BeforeClass
    public static void record() throws Exception {
        File voice = InsertIT.speech();
        clip = new File(folder.getRoot(), "1.spx");
        Recorder recorder = new Recorder(clip.getPath(), message -> { throw new AssertionError(message); });
        Process speaking = new ProcessBuilder("paplay", "-d", "mic", voice.getPath()).start();
        recorder.recStart();
        speaking.waitFor();
        recorder.recStop();
        recorder.join();
    }

    /** A listener that counts down started at the first block and finished at the end. */
    static PlayerListener listener(CountDownLatch started, CountDownLatch finished) {
        return new PlayerListener() {
            public void updateBar(int tot) {
                started.countDown();
            }
            public void finished() {
                finished.countDown();
            }
        };
    }

    @Test
    public void stopWhilePausedEndsThePlayback() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(1);
        Player player = new Player(clip.getPath(), listener(started, finished));
        player.play();
        started.await(10, TimeUnit.SECONDS);
        player.pausePlay();
        // the player reads its next block and waits in the pause
        Thread.sleep(2000);
        player.stopPlay();
        assertTrue("no end after stop in pause", finished.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void muteSilencesThePlayingLine() throws Exception {
        File heard = folder.newFile("heard.raw");
        Process hearing = new ProcessBuilder("parec", "-d", "speaker.monitor", "--format=s16le", "--rate=8000", "--channels=1")
                .redirectOutput(heard).start();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(1);
        Player player = new Player(clip.getPath(), listener(started, finished));
        player.play();
        started.await(10, TimeUnit.SECONDS);
        player.getMuteControl().setValue(true);
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        hearing.destroy();
        hearing.waitFor();
        // what was written before the mute may still sound for a while; after 2 s, nothing
        int loud = InsertIT.loud(Files.readAllBytes(heard.toPath()), 2 * 16000);
        assertTrue(loud + " loud samples after the mute", loud < 100);
    }
}
