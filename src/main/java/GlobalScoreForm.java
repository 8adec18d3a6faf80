/*
 * Downloads a ranked list of names and scores over HTTP and shows it as form text. fetchScores
 * reads the whole response into responseData, then parseScores splits it into the scores table and
 * replaces the waiting message with one line per rank. A failed fetch and the Back command both
 * send the game back to its canvas with gameState 1 and menuSelection 0. Both also empty the form,
 * so the next fetch starts from a blank form.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class GlobalScoreForm extends Form implements CommandListener {

    /**
     *  2D Array to hold Set of Top 10 Scores
     *  the row represents a rank and has 2 columns
     *  0 => Player Name
     *  1 => Player Score
     */
    private String scores[][];

    /**
     *  To hold the server response data String
     */
    private String responseData;

    /**
     *  Back Command
     */
    private Command backCommand;

    /**
     *  Message to be displayed in case of any error connecting
     */
    private Alert errorAlert;

    /**
     *  Connection with the Server
     */
    HttpConnection connection;
    Cobra_N240_320 game;

    //-------------------------------------------------------

    GlobalScoreForm(Cobra_N240_320 game) {
        super("Global Scorecard");
        this.game = game;
        backCommand = new Command("Back", Command.BACK, 1);
        errorAlert = new Alert("Connection Error");
        errorAlert.setString("Couldn't retrieve data from the server.");
        errorAlert.setType(AlertType.ERROR);
        errorAlert.setTimeout(3000);
        setCommandListener(this);
    }
    //-------------------------------------------------------

    /**
     *  Prints the retrived Top 10 Scores onto itself
     */
    public final void fetchScores() {
        // Appended first so it becomes item 0; parseScores removes it with delete(0) once data has
        // arrived.
        append("Please wait while retrieving online scores...");

        try {
            // A fresh table and buffer on each call keep a second fetch from appending to the
            // previous response.
            scores = new String[11][2];
            responseData = "";
            connection = (HttpConnection) Connector.open("http://scores.example/backend/globalhighscore.asp?game=Cobra&series=N60&top=10");
            InputStream input = connection.openInputStream();
            // getLength returns -1 when the server sends no length; the else branch then reads
            // byte by byte until end of stream.
            int length = (int) connection.getLength();
            connection.getResponseCode();
            if (length > 0) {
                // Reads in chunks of at most 512 bytes and never asks for more than the remaining
                // declared length. Each byte becomes one char, so only single-byte text arrives
                // unchanged.
                byte data[] = new byte[Math.min(length, 512)];
                int remaining = length;
                int count;
                while (remaining > 0 && (count = input.read(data, 0, Math.min(remaining, data.length))) != -1) {
                    for (int i = 0; i < count; i++) {
                        responseData += (char) data[i];
                    }
                    remaining -= count;
                }
            } else {
                int ch;
                while ((ch = input.read()) != -1) {
                    responseData += (char) ch;
                }
            }
            parseScores();
        } catch (Exception e) {
            // Any failure while opening, reading or parsing lands here: the alert is shown over
            // the game canvas and the form's items are cleared.
            game.gameState = 1;
            game.menuSelection = 0;
            game.display.setCurrent(errorAlert, game.gameCanvas);
            while (size() > 0) {
                delete(size() - 1);
            }
            e.printStackTrace();
            return;
        } finally {
            try {
                // If Connector.open threw, connection is still null here; the resulting exception
                // is caught and printed by the inner catch.
                connection.close();
                connection = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //-------------------------------------------------------

    private void parseScores() {
        try {
            int i = 0;
            int k = 0;
            // Removes the waiting message appended by fetchScores.
            delete(0);
            scores[i][k] = "";
            // entries are separated by "~~", alternating name and score
            for (int j = 0; j < responseData.length(); j++) {
                if (responseData.charAt(j) == '~' && j + 1 < responseData.length() && responseData.charAt(j + 1) == '~') {
                    if (k == 1) {
                        // Filling stops once row 10, the last of the 11, is reached, so a longer
                        // response cannot run past the table.
                        if (i + 1 >= scores.length) {
                            break;
                        }
                        i++;
                        k = 0;
                    } else {
                        k++;
                    }
                    scores[i][k] = "";
                    j++;
                } else {
                    scores[i][k] += responseData.charAt(j);
                }
            }
            while (size() > 0) {
                delete(size() - 1);
            }
            append("Top 10 scores\n");
            for (int j = 0; j < 10; j++) {
                // Rows the response never reached are still null, so length() throws here. The
                // catch below then ends the listing at that rank, and the Back command is still
                // added. A name spelled "null" counts as an empty rank.
                if (scores[j][0].length() != 0 && !scores[j][0].equals("null")) {
                    append(String.valueOf(j + 1) + ". " + scores[j][0] + " - " + scores[j][1] + "\n");
                } else {
                    append("No player played");
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Kept outside the try so the user can leave the form even when the listing was cut short.
        addCommand(backCommand);
    }
    //-------------------------------------------------------

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            try {
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
            game.gameState = 1;
            game.menuSelection = 0;
            game.display.setCurrent(game.gameCanvas);


            while (size() > 0) {
                delete(size() - 1);
            }
            // Leaves the form with no items and no commands until the next fetch fills it again.
            removeCommand(backCommand);
        }
    }
}
//-------------------------------------------------------
