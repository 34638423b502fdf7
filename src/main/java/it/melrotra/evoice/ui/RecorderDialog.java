/*
 * Runs a modal recorder window for one audio clip, with record, play, stop and pause buttons, a
 * status label, a progress bar, and OK and Cancel. Every press arrives in actionPerformed as an
 * action command. The flags recording, playing and pauseState track the current mode, and each
 * branch sets the Enabled property of the buttons to match. The Recorder and Player are given this
 * object as their listener and report back through updateBar, finished and error. On OK the .spx
 * recording is decoded to a .wav with the same base name and placed as a media shape on the
 * current Impress page.
 */
package it.melrotra.evoice.ui;

import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.XActionListener;
import com.sun.star.awt.XButton;
import com.sun.star.awt.XProgressBar;
import com.sun.star.beans.XPropertySet;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.frame.XModel;
import com.sun.star.lang.EventObject;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import it.melrotra.evoice.audio.Player;
import it.melrotra.evoice.audio.PlayerListener;
import it.melrotra.evoice.audio.Recorder;
import it.melrotra.evoice.audio.RecorderListener;
import it.melrotra.evoice.config.Configuration;
import it.melrotra.evoice.helper.AudioHelper;
import it.melrotra.evoice.helper.ImpressHelper;
import it.melrotra.evoice.helper.OSHelper;

import java.io.File;
import java.util.Date;

import javax.sound.sampled.LineUnavailableException;

public class RecorderDialog implements XActionListener, PlayerListener, RecorderListener {

    private String imageLocation;
    private static final String REC = "rec.gif";
    private static final String PLAY = "play.gif";
    private static final String STOP = "stop.gif";
    private static final String PAUSE = "pause.gif";
    private static final String OK = "button_ok.png";
    private static final String CANCEL = "button_cancel.png";
    private XComponentContext context;
    private DialogBuilder db;
    /**
     * The XButton references carry the listeners. The matching XPropertySet references, taken from
     * each control's model, are what every state change writes Enabled or Label on.
     */
    private XButton rec, play, stop, pause, ok, cancel;
    private XPropertySet recProp, playProp, stopProp, pauseProp, labelProp, okProp, cancelProp;
    private XProgressBar bar;
    private Recorder m_Recorder;
    private Player m_Player;
    private boolean recording = false;
    /**
     * Directory that holds both the .spx recording and the .wav decoded from it.
     */
    private String targetDir = "";
    private String fileName = "";
    /**
     * Absolute path of the current .spx file. Empty means no take exists yet, which keeps Play and
     * OK disabled at start and makes OK and Cancel skip their file work.
     */
    private String targetFile = "";
    /**
     * True only when the second constructor opened an existing clip. It makes REC ask before
     * replacing, makes OK delete the old media shape, and keeps Cancel from deleting any file.
     */
    private boolean notNew = false;
    /**
     * Upper bound of the progress bar during playback. It comes from the second constructor or
     * from the Recorder after a stop, and stays 0 for a new clip until then.
     */
    private int size = 0;
    private boolean playing = false;
    /**
     * Whether the running recording or playback is paused; PAUSE flips it, while REC, PLAY, STOP
     * and error clear it.
     */
    private boolean pauseState = false;

    /**
     * Opens the dialog for a new clip; fileName and targetFile stay empty until the first take.
     */
    public RecorderDialog(XComponentContext context, Configuration config, String targetDir) {

        this.imageLocation = config.getImageLocation();
        this.context = context;
        this.targetDir = targetDir;

    }

    /**
     * Opens the dialog for an existing clip, with fileName as the base name without extension. For
     * example, fileName "123" with targetDir "/tmp" gives targetFile "/tmp/123.spx". size is that
     * clip's progress-bar length.
     */
    public RecorderDialog(XComponentContext context, Configuration config, String targetDir, String fileName, int size) {

        this.imageLocation = config.getImageLocation();
        this.context = context;
        this.targetDir = targetDir;
        this.fileName = fileName;
        this.targetFile = new File(targetDir, fileName + ".spx").getAbsolutePath();
        this.notNew = true;
        this.size = size;

    }

    public void show() {

        try {

            db = new DialogBuilder(context, 100, 100, 150, 130, "Recorder");
            rec = db.addImageButton("Rec", "RecButton", imageLocation + REC, 20, 10, 20, 25);
            rec.setActionCommand("REC");
            rec.addActionListener(this);
            // Each control's model is looked up by the same name passed when adding it, and its
            // XPropertySet is what later enables or disables the button.
            Object model = db.nameContainer.getByName("RecButton");
            recProp = UnoRuntime.queryInterface(XPropertySet.class, model);
            play = db.addImageButton("Play", "PlayButton", imageLocation + PLAY, 50, 10, 20, 25);
            play.setActionCommand("PLAY");
            play.addActionListener(this);
            model = db.nameContainer.getByName("PlayButton");
            playProp = UnoRuntime.queryInterface(XPropertySet.class, model);
            stop = db.addImageButton("Stop", "StopButton", imageLocation + STOP, 80, 10, 20, 25);
            stop.setActionCommand("STOP");
            stop.addActionListener(this);
            model = db.nameContainer.getByName("StopButton");
            stopProp = UnoRuntime.queryInterface(XPropertySet.class, model);
            pause = db.addImageButton("Pause", "PauseButton", imageLocation + PAUSE, 110, 10, 20, 25);
            pause.setActionCommand("PAUSE");
            pause.addActionListener(this);
            model = db.nameContainer.getByName("PauseButton");
            pauseProp = UnoRuntime.queryInterface(XPropertySet.class, model);
            // The text of this label serves as the status line and is rewritten on every mode
            // change.
            db.addLabel("Idle...", "State", 10, 45, 130, 14);
            model = db.nameContainer.getByName("State");
            labelProp = UnoRuntime.queryInterface(XPropertySet.class, model);
            bar = db.addProgressBar("ProgressBar", 10, 60, 130, 14);
            model = db.nameContainer.getByName("ProgressBar");
            ok = db.addImageButton("Ok", "OkButton", imageLocation + OK, 30, 80, 40, 40);
            ok.setActionCommand("OK");
            ok.addActionListener(this);
            model = db.nameContainer.getByName("OkButton");
            okProp = UnoRuntime.queryInterface(XPropertySet.class, model);
            cancel = db.addImageButton("Cancel", "CancelButton", imageLocation + CANCEL, 80, 80, 40, 40);
            cancel.setActionCommand("CANCEL");
            cancel.addActionListener(this);
            model = db.nameContainer.getByName("CancelButton");
            cancelProp = UnoRuntime.queryInterface(XPropertySet.class, model);

            // With no file, only Rec and Cancel are usable. With an existing clip, Play and OK are
            // usable too, while Stop and Pause stay off until something runs.
            if (targetFile.isEmpty()) {
                recProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                playProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                stopProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                pauseProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                okProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                cancelProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
            } else {
                recProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                playProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                stopProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                pauseProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                okProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                cancelProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
            }

            // OK and Cancel end the run by calling endExecute from actionPerformed, and dispose
            // follows once execute returns.
            db.execute();
            db.dispose();

        } catch (Exception ex) {
        }

    }

    /**
     * Dispatches on the action command set in show; each branch ends with return, so at most one
     * runs per press.
     */
    public void actionPerformed(ActionEvent ae) {

        if (ae.ActionCommand.compareTo("REC") == 0) {

            try {

                // A take from this session (m_Recorder already set) or an existing clip would be
                // replaced, so the user must confirm; answering no leaves everything as it was.
                if (m_Recorder != null || notNew) {
                    YesNoDialog yn = new YesNoDialog(context, imageLocation, "Delete previous recording?");
                    yn.show();
                    if (!yn.getResult()) {
                        return;
                    }
                }

                // A new base name comes from the epoch milliseconds, e.g. 1200000000000 gives
                // "1200000000000.spx". An edited clip gets a fresh name for its first take. A
                // second take reuses the file of the first. The names change only once the
                // Recorder has its line.
                String name = fileName;
                String file = targetFile;
                if (targetFile.isEmpty() || (notNew && m_Recorder == null)) {
                    long nowLong = new Date().getTime();
                    name = "" + nowLong;
                    file = new File(targetDir, nowLong + ".spx").getAbsolutePath();
                }


                m_Recorder = new Recorder(file, this);
                this.fileName = name;
                this.targetFile = file;
                // Recording uses a fixed bar range of 1 to 10, unlike playback, whose range comes
                // from size.
                bar.setRange(1, 10);
                m_Recorder.recStart();
                recording = true;
                playing = false;
                pauseState = false;
                // While recording, only Stop, Pause and Cancel are usable, so neither a second
                // take nor playback can start over a running one.
                recProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                playProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                stopProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                pauseProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                labelProp.setPropertyValue("Label", "Recording...");
                okProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                cancelProp.setPropertyValue("Enabled", new java.lang.Boolean(true));


            } catch (LineUnavailableException ex) {
                // A missing audio line gets its own message and any other failure a generic one;
                // either way the dialog stays open.
                ErrorDialog ed = new ErrorDialog(context, imageLocation, "Audio Line not available!");
                ed.show();
            } catch (Exception ex) {
                ErrorDialog ed = new ErrorDialog(context, imageLocation, "Fatal UI Error!");
                ed.show();
            }

            return;

        }

        if (ae.ActionCommand.compareTo("PLAY") == 0) {

            try {

                // A new Player is made on each press and reads targetFile. The bar runs from 0 to
                // size, and updateBar, reached through the listener, sets its value.
                m_Player = new Player(targetFile, this);
                bar.setRange(0, size);
                m_Player.play();
                recording = false;
                playing = true;
                pauseState = false;
                recProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                playProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                stopProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                pauseProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                labelProp.setPropertyValue("Label", "Playing...");
                okProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                cancelProp.setPropertyValue("Enabled", new java.lang.Boolean(true));

            } catch (LineUnavailableException ex) {
                ErrorDialog ed = new ErrorDialog(context, imageLocation, "Audio Line not available!");
                ed.show();
            } catch (Exception ex) {
                ErrorDialog ed = new ErrorDialog(context, imageLocation, "Fatal UI Error!");
                ed.show();
            }
            return;
        }

        if (ae.ActionCommand.compareTo("STOP") == 0) {

            try {
                // REC and PLAY each set one flag and clear the other, and error clears both, so at
                // most one of these two branches does work.
                if (recording) {
                    m_Recorder.recStop();
                    // wait for the last packet and the file's close, so that OK decodes it whole
                    m_Recorder.join();
                    recording = false;
                    playing = false;
                    pauseState = false;
                    // The Recorder reports the length of the finished take, which becomes the bar
                    // bound for the next playback.
                    size = m_Recorder.getSize();
                }
                if (playing) {
                    m_Player.stopPlay();
                    recording = false;
                    playing = false;
                    pauseState = false;
                }
                // After a stop, Rec, Play, OK and Cancel are usable and Stop and Pause are not,
                // whether or not anything was running.
                recProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                playProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                stopProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                pauseProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
                labelProp.setPropertyValue("Label", "Idle...");
                okProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                cancelProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
                pauseState = false;

            } catch (Exception ex) {
                ErrorDialog ed = new ErrorDialog(context, imageLocation, "Fatal!");
                ed.show();
            }

            return;
        }

        if (ae.ActionCommand.compareTo("PAUSE") == 0) {

            try {
                if (recording) {
                    // The same call is made to pause and to resume. pauseState alone decides which
                    // label is shown, so the label is right only while the two stay in step.
                    m_Recorder.recPause();
                    if (pauseState) {
                        labelProp.setPropertyValue("Label", "Recording...");
                        pauseState = false;
                    } else {
                        labelProp.setPropertyValue("Label", "Pause...");
                        pauseState = true;
                    }
                }
                if (playing) {
                    // Playback uses the same toggle, through pausePlay.
                    m_Player.pausePlay();
                    if (pauseState) {
                        labelProp.setPropertyValue("Label", "Playing...");
                        pauseState = false;
                    } else {
                        labelProp.setPropertyValue("Label", "Pause...");
                        pauseState = true;
                    }
                }

            } catch (Exception ex) {
                ErrorDialog ed = new ErrorDialog(context, imageLocation, "Fatal!");
                ed.show();
            }

            return;
        }

        if (ae.ActionCommand.compareTo("OK") == 0) {

            try {

                // With no file there is nothing to insert, and OK just closes the dialog.
                if (!targetFile.isEmpty()) {
                    // The .wav gets the same base name in the same directory; for example,
                    // 1200000000000.spx decodes to 1200000000000.wav.
                    String waveFile = new File(targetDir, fileName + ".wav").getAbsolutePath();
                    AudioHelper.decode(targetFile, waveFile);
                    if (notNew) {
                        // For an edited clip the old media shape is removed first, with the helper
                        // given targetDir.
                        ImpressHelper.deleteMediaShape(context, targetDir);
                    }
                    XModel xmodel = ImpressHelper.getModel(context);
                    XDrawPage current = ImpressHelper.currentDrawPage(xmodel);
                    String mediaURL = "";
                    if (OSHelper.isWindows()) {
                        mediaURL = "file:///" + waveFile.replace('\\', '/');
                    } else if (OSHelper.isLinux()) {
                        mediaURL = "file://" + waveFile;
                    }
                    // The shape name carries the base name after the "eVoice:" prefix, e.g.
                    // "eVoice:1200000000000".
                    ImpressHelper.addMediaShape(xmodel, current, mediaURL, "eVoice:" + fileName);
                }

                // The dialog closes only when every step above succeeded. On failure the
                // exception's message is shown and the dialog stays open.
                db.getDialog().endExecute();

            } catch (Exception ex) {
                ErrorDialog ed = new ErrorDialog(context, imageLocation, ex.getMessage());
                ed.show();
            }
            return;

        }


        if (ae.ActionCommand.compareTo("CANCEL") == 0) {

            // Any running take or playback is stopped before the file is dealt with; unlike STOP,
            // the recorder is not joined here.
            if (recording) {
                m_Recorder.recStop();
            }
            if (playing) {
                m_Player.stopPlay();
            }

            // Only a file recorded for a new clip is offered for deletion, and answering no keeps
            // the dialog open with the file intact. For an edited clip nothing is deleted.
            if (!targetFile.isEmpty() && !notNew) {
                YesNoDialog yn = new YesNoDialog(context, imageLocation, "Discard audio?");
                yn.show();
                if (!yn.getResult()) {
                    return;
                }
                File f = new File(targetFile);
                f.delete();
            }

            db.getDialog().endExecute();
            return;
        }

    }

    /**
     * Drops the references to the Player and Recorder when the listener is disposed.
     */
    public void disposing(EventObject eo) {

        m_Player = null;
        m_Recorder = null;
    }

    /**
     * Listener callback from the Player and Recorder; the value is placed within whatever range
     * the last REC or PLAY set.
     */
    public void updateBar(int value) {

        bar.setValue(value);

    }

    /**
     * Base name of the current clip without extension; it stays empty if no take was made for a
     * new clip.
     */
    public String getFileName() {

        return fileName;
    }

    /**
     * Listener callback that returns the buttons and label to the idle layout and clears the bar;
     * unlike STOP, it does not change size.
     */
    public void finished() {

        try {
            recProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
            playProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
            stopProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
            pauseProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
            labelProp.setPropertyValue("Label", "Idle...");
            okProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
            cancelProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
            bar.setValue(0);
        } catch (Exception ex) {
        }

    }

    /**
     * Listener callback carrying a failure message. It clears the flags and resets the buttons as
     * STOP does, except that Play and OK stay disabled, and then shows the message.
     */
    public void error(String message) {
        try {
            recording = false;
            playing = false;
            pauseState = false;
            recProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
            playProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
            stopProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
            pauseProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
            labelProp.setPropertyValue("Label", "Idle...");
            okProp.setPropertyValue("Enabled", new java.lang.Boolean(false));
            cancelProp.setPropertyValue("Enabled", new java.lang.Boolean(true));
            pauseState = false;
            ErrorDialog ed = new ErrorDialog(context, imageLocation, message);
            ed.show();
        } catch (Exception ex) {
            // If resetting the controls throws, a generic message replaces the one passed in.
            ErrorDialog ed = new ErrorDialog(context, imageLocation, "Fatal!");
            ed.show();
        }
    }
}
