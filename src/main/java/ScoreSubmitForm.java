/*
 * Collects the player's name, email and country and records a score locally in a RecordStore; in
 * online mode it also sends the score over HTTP. The five local high scores and the player details
 * live in game's fields. They are serialized as one UTF string into record 1 of the "_Cobra"
 * store. loadScores must run first to create or read that record, because saveScores only
 * overwrites record 1. store and scoreData are static and shared by every instance, and the store
 * is opened per operation rather than kept open.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreSubmitForm extends Form implements CommandListener {

    Cobra_N240_320 game;
    boolean submitOnline;
    int score;
    int responseCode;
    HttpConnection connection;
    static RecordStore store;
    static String scoreData;
    TextField nameField;
    TextField emailField;
    TextField countryField;
    Command cancelCommand;
    Command okCommand;

    public ScoreSubmitForm(boolean submitOnline, int score, Cobra_N240_320 game) {
        super("Submit Your Score");
        this.game = game;
        this.submitOnline = submitOnline;
        this.score = score;
        okCommand = new Command("OK", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        nameField = new TextField("Your name:", "", 15, TextField.ANY);
        emailField = new TextField("Email:", "", 30, TextField.ANY);
        countryField = new TextField("Country:", "", 15, TextField.ANY);

        // Prefilled from the values last kept in game, so a returning player need not retype them.
        nameField.setString(game.playerName);
        emailField.setString(game.playerEmail);
        countryField.setString(game.playerCountry);

        addCommand(okCommand);
        addCommand(cancelCommand);
        append(nameField);
        append(emailField);
        append(countryField);
        setCommandListener(this);
    }

    //-------------------------------------------------------
    public final void commandAction(Command c, Displayable d) {
        // Offline OK is ignored while the name is empty. Otherwise the entries are kept, the score
        // is saved, and control falls through to the return to the canvas below.
        if (c == okCommand && !submitOnline) {
            if (nameField.getString().length() == 0) {
                return;
            }

            game.playerName = nameField.getString();
            game.playerEmail = emailField.getString();
            game.playerCountry = countryField.getString();

            saveScores();
        } else if (c == okCommand && submitOnline) {
            game.playerName = nameField.getString();
            game.playerEmail = emailField.getString();
            game.playerCountry = countryField.getString();


            // In online mode a summary is shown and the method returns early, leaving submitScore
            // to decide whether the form closes.
            append("Name:" + game.playerName + "\nEmail: " + game.playerEmail + "\nContrystr: " + game.playerCountry + "\nScore: " + score + "\n");
            submitScore();
            return;
        } else if (c != cancelCommand) {
            return;
        }

        game.gameState = 1;
        game.menuSelection = 0;
        game.display.setCurrent(game.gameCanvas);
    }
    //-------------------------------------------------------

    private boolean updateHighScores() {
        boolean isNewHighScore = false;
        int tempScore = score;
        String tempName = game.playerName;
        // Carries the new score down the table, swapping wherever the carried score beats a slot.
        // Example: the table 100, 80, 60, 40, 20 with score 70 becomes 100, 80, 70, 60, 40, and 20
        // drops off. A tie never displaces an entry, because the test is strict.
        for (int i = 0; i < 5; i++) {
            if (game.highScores[i] < tempScore) {
                isNewHighScore = true;
                int temp = game.highScores[i];
                game.highScores[i] = tempScore;
                tempScore = temp;
                String s = game.highScoreNames[i];
                game.highScoreNames[i] = tempName;
                tempName = s;
            }
        }
        // Each field is followed by its own separator character, so the name-score pairs and the
        // trailing player details can be told apart when the string is read back.
        scoreData = game.highScoreNames[0] + "@" + game.highScores[0] + "/" +
                game.highScoreNames[1] + "*" + game.highScores[1] + "~" +
                game.highScoreNames[2] + "^" + game.highScores[2] + "(" +
                game.highScoreNames[3] + ")" + game.highScores[3] + "!" +
                game.highScoreNames[4] + "#" + game.highScores[4] + "%" +
                game.playerName + "&" + game.playerEmail + "$" + game.playerCountry + "+";
        return isNewHighScore;
    }
    //-------------------------------------------------------

    private void saveScores() {
        updateHighScores();
        try {
            DataOutputStream dataOut;
            byte bytes[];
            try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
                // writeUTF prefixes the string with its length; loadScores reads it back with
                // readUTF.
                dataOut.writeUTF(scoreData);
                bytes = byteOut.toByteArray();
                dataOut.close();
            } catch (IOException e) {
                // Turning the IOException into a RecordStoreException lets the single outer catch
                // absorb every failure silently.
                throw new RecordStoreException();
            }
            store = RecordStore.openRecordStore("_Cobra", true);
            // Overwrites record 1; if loadScores has not created it, this throws and the exception
            // is swallowed.
            store.setRecord(1, bytes, 0, bytes.length);
            closeStore();
        } catch (RecordStoreException e) {
        }
    }
    //-------------------------------------------------------

    private void submitScore() {
        append("Please wait while retrieving online scores...");
        try {
            // Spaces in the name become underscores; the other fields go into the query unchanged.
            connection = (HttpConnection) Connector.open("http://scores.example/backend/scoresubmission.asp?game=Cobra&name=" +
                    game.playerName.replace(' ', '_') + "&score=" + score + "&series=N60&email=" + game.playerEmail + "&country=" + game.playerCountry);
            System.out.println("yyyyyyyyyy");
            // getResponseCode sends the request and waits for the status line. The body is never
            // read, and any status leads back to the canvas.
            responseCode = connection.getResponseCode();
            System.out.println("xxxxxxxxxxxxx:" + responseCode);
            while (size() > 0) {
                delete(size() - 1);
            }
            removeCommand(okCommand);
            game.gameState = 1;
            game.menuSelection = 0;
            game.display.setCurrent(game.gameCanvas);
        } catch (Exception exception) {
            exception.printStackTrace();
            while (size() >= 1) {
                delete(size() - 1);
            }
            // The form stays open with this message and the OK command, so the player can retry or
            // cancel.
            append("Connection Failed\n");
        }
        // Runs after both success and failure, so the score always goes through the local table
        // update.
        saveScores();
    }
    //-------------------------------------------------------

    private static void createDefaultRecord() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        byte bytes[] = null;
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            try {
                // Same layout that updateHighScores builds, with five placeholder names at score 0
                // and empty player details.
                scoreData = "A@0/B*0~C^0(D)0!E#0%&$+";
                dataOut.writeUTF(scoreData);
                bytes = byteOut.toByteArray();
                dataOut.close();
            } catch (IOException e) {
                System.out.println(e);
                throw new RecordStoreException();
            }
            // Called only from loadScores with the store open and empty, so this record gets ID 1,
            // the first ID a RecordStore assigns.
            store.addRecord(bytes, 0, bytes.length);
        } catch (RecordStoreException e) {
            closeStore();
            System.out.println(e);
        }
    }
    //-------------------------------------------------------

    static void loadScores() {
        try {
            store = RecordStore.openRecordStore("_Cobra", true);
            if (store.getNumRecords() == 0) {
                createDefaultRecord();
            } else {
                byte record[];
                // Only record 1 is read. A read error leaves scoreData unchanged, and an empty
                // stored string is replaced by the default layout.
                if ((record = store.getRecord(1)) != null) {
                    try {
                        ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                        DataInputStream dis = new DataInputStream(byteIn);
                        scoreData = dis.readUTF();
                        dis.close();
                        if (scoreData.equals("")) {
                            scoreData = "A@0/B*0~C^0(D)0!E#0%&$+";
                        }
                    } catch (IOException e) {
                    }
                }
            }
        } catch (RecordStoreException e) {
            System.out.println(e);
        }
        // Runs after both success and failure.
        closeStore();
    }
    //-------------------------------------------------------

    private static void closeStore() {
        // A second call does nothing, because store is nulled after closing and close errors are
        // ignored.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            store = null;
        }
    }
    //-------------------------------------------------------
}
