package it.melrotra.evoice.audio;

import static org.junit.Assert.assertTrue;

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

    /** About 5 s of speech, played into the stand-in's microphone while the Recorder records. */
    @BeforeClass
    public static void record() throws Exception {
        File voice = folder.newFile("voice.wav");
        new ProcessBuilder("espeak-ng", "-w", voice.getPath(), "This is a test of the voice player, one two three four five six seven eight").start().waitFor();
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
        byte[] samples = Files.readAllBytes(heard.toPath());
        int loud = 0;
        // what was written before the mute may still sound for a while; after 2 s, nothing
        for (int i = 2 * 16000; i + 1 < samples.length; i += 2)
            if (Math.abs((short) ((samples[i] & 0xff) | samples[i + 1] << 8)) > 3000)
                loud++;
        assertTrue(loud + " loud samples after the mute", loud < 100);
    }
}
