/*
 * Shows LCDUI dialogs in place of the game canvas and returns to the canvas when their commands
 * are chosen. It also stores the canvas's save data as a single RMS record and writes byte arrays
 * to files through FileConnection. The textBox, confirmForm and infoForm fields mark which dialog
 * is showing: commandAction checks them in that order and clears the one it handles. okCommand and
 * cancelCommand are shared by all dialogs and replaced each time one is shown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DialogManager implements CommandListener {
    private JumperCanvas canvas;
    
    private Main midlet;

    /**
     * Found by looking up the optional file API class by name; it is false when that class is
     * absent on the device.
     */
    public boolean hasFileConnection;
    
    /**
     * Name of the record store used by loadRecord and saveRecord; changing it points them at a
     * different store.
     */
    public String recordName;

    TextBox textBox;

    Form infoForm;

    Form confirmForm;

    Form progressForm;

    /**
     * Recreated by every show method. commandAction compares by identity, so only the commands of
     * the most recently shown dialog match.
     */
    Command okCommand;

    Command cancelCommand;

    public DialogManager(Main midlet, JumperCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;

        this.recordName = "rms_name";

        this.hasFileConnection = true;
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
        } catch (ClassNotFoundException e) {
            this.hasFileConnection = false;
        }
    }

    /**
     * OK and Cancel both return to the canvas and clear the dialog field, and the text typed into
     * the text box isn't read here. The info form answers only Cancel.
     */
    public final void commandAction(Command c, Displayable displayable) {
        if (textBox != null) {
            if(c == okCommand) {
                Display.getDisplay(midlet).setCurrent(canvas);
                textBox = null;
            }
            if(c == cancelCommand) {
                Display.getDisplay(midlet).setCurrent(canvas);
                textBox = null;
            }
        } else if (confirmForm != null) {
            if(c == okCommand) {
                Display.getDisplay(midlet).setCurrent(canvas);
                confirmForm = null;
            }
            if(c == cancelCommand) {
                Display.getDisplay(midlet).setCurrent(canvas);
                confirmForm = null;
            }
        } else if (infoForm != null) {
            if(c == cancelCommand) {
                Display.getDisplay(midlet).setCurrent(canvas);
                infoForm = null;
            }
        }
    }

    private final void callPhone(String number) {
        try {
            // platformRequest returns true when the midlet must exit before the request can be
            // served, so the game loop is stopped and the app paused.
            if (midlet.platformRequest("tel:"+number)){
                canvas.gameLoop = false;
                midlet.pauseApp();
            }
        } catch (ConnectionNotFoundException e) {}
    }

    private final void openUrl(String url) {
        try {
            if (midlet.platformRequest(url)){
                canvas.gameLoop = false;
                midlet.pauseApp();
            }
            
            // These lines run after any request that doesn't throw, whatever platformRequest
            // returned.
            canvas.gameLoop = false;
            midlet.pauseApp();
            
        } catch (ConnectionNotFoundException e) {} catch (SecurityException e) {}
    }

    public void loadRecord() {
        try {
            // Creates the store if it is missing. The save data always sits in record 1, the id
            // RMS gives the first record added to a new store.
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            // Check if there is any records yet
            if (rs.getNumRecords() > 0) {
                byte[] bytes = rs.getRecord(1);
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
                DataInputStream dataInputStream = new DataInputStream(byteInputStream);
                // canvas.loadSave parses the bytes; an empty store calls resetSave instead. IO and
                // store errors are swallowed, so the canvas keeps whatever state it had.
                canvas.loadSave(dataInputStream);
                dataInputStream.close();
                byteInputStream.close();
            } else {
                // First use, nothing saved yet
                canvas.resetSave();
            }
            rs.closeRecordStore();
        } catch (IOException e) {
        } catch (RecordStoreException rse) {
        }
    }

    public void saveRecord() {
        byte[] bytes;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);

            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            // writeSave returns the stream, and closing it flushes the DataOutputStream into the
            // byte buffer before toByteArray copies it.
            canvas.writeSave(dataOutputStream).close();
            bytes = byteOutputStream.toByteArray();
            byteOutputStream.close();

            // Overwrites record 1 when it exists, otherwise adds it as the first record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, bytes, 0, bytes.length);
            } else {
                rs.addRecord(bytes, 0, bytes.length);
            }
            rs.closeRecordStore();
        } catch (IOException e) {
        } catch (RecordStoreException rse) {
        }
    }

    public void showConfirmForm(String title, String text1, String text2) {
        // The text is appended as two strings separated by a space. This dialog offers OK and
        // Cancel.
        confirmForm = new Form(title);
        confirmForm.append(text1);
        confirmForm.append(" ");
        confirmForm.append(text2);
        
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        confirmForm.addCommand(okCommand);
        confirmForm.addCommand(cancelCommand);
        
        confirmForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(confirmForm);
    }

    public void showInfoForm(String title, String text1, String text2) {
        infoForm = new Form(title);
        infoForm.append(text1);
        infoForm.append(" ");
        infoForm.append(text2);
        
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        infoForm.addCommand(cancelCommand);
        
        infoForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(infoForm);
    }

    private void showProgressForm(String title, String text1, String text2) {
        progressForm = new Form(title);
        progressForm.append(text1);
        progressForm.append(" ");
        progressForm.append(text2);
        
        Display.getDisplay(midlet).setCurrent(progressForm);
    }

    /**
     * Shows a progress form once while the canvas size equals the given size, and returns to the
     * canvas once they differ. For example, with a 240x320 canvas, a call with 240, 320 shows the
     * form, and a later call with 320, 240 dismisses it.
     */
    private final void updateProgress(final String txt, final int width, final int height) {
        if (canvas.screenWidth == width && canvas.screenHeight == height) {
            if (progressForm == null) {
                showProgressForm("", txt, "");
            }
        } else {
            if (progressForm != null) {
                Display.getDisplay(midlet).setCurrent(canvas);
                progressForm = null;
            }
        }
    }

    public void showTextBox(String title, String text, int maxSize, int constraints) {
        textBox = new TextBox(title, text, maxSize, constraints);
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(textBox);
    }

    public final boolean saveFile(String path, byte[] data) {
        Connection conn = null;
        OutputStream os = null;
        try{
            conn = Connector.open("file:///"+ path, Connector.READ_WRITE);
            FileConnection fc = (FileConnection) conn;
            if (!fc.exists()) {
                fc.create();
            } else {
                fc.truncate(0);
            }
            os = fc.openOutputStream();
            os.write(data);
            os.flush();

            showInfoForm("File Saved", "File path: \""+path+"\"", "");

            return true;

        } catch (ConnectionNotFoundException cnfe) {
            return false;
        } catch (IOException ioe) {
            showTextBox("Error", ioe.getMessage(), 1000, 0);
            return false;
        } catch (IllegalArgumentException iae) {
            return false;
        } catch (SecurityException e) {
            return false;
        } finally {
            // Runs after the return value is set: the stream is closed before the connection, and
            // a failure while closing replaces the current screen with an error text box.
            try {
                if (os != null) {
                    os.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                showTextBox("Error", e.getMessage(), 1000, 0);
            }
        }
    }

}
