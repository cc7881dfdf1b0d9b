/*
 * Collects text, numeric or day/month/year input through an LCDUI Form shown in place of the game
 * canvas, and leaves the answer in public fields for other code to read once active turns false.
 * Each show method records the owning MainClass, sets active to true and cancelled to false,
 * builds a fresh Form with its own Ok command plus Cancel, and makes it current. commandAction
 * tells the forms apart by comparing command references. It copies the entered value into
 * firstInput, secondInput or dateString, switches back to app.gameView and clears active. A show
 * method must run before any command arrives, since commandAction relies on app and the fields it
 * created.
 */
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Canvas implements CommandListener {

    /**
     * Set only by Ok on the text form and left at its previous value when the user cancels.
     */
    public String firstInput;
    /**
     * Filled by Ok on the numeric form and kept unchanged on cancel.
     */
    public String secondInput;

    /**
     * True from a show call until commandAction handles any command and returns to the game view.
     */
    public boolean active = false;
    public boolean cancelled = false;
    public String title;

    // Resultados
    public Date selectedDate; 
    /**
     * Always eight characters when set by the date form. For example, day "5", month "3" and an
     * empty year give "05" + "03" + "2010" = "05032010".
     */
    public String dateString; // DDMMYYYY

    //Commands
    private Command okCommand, okSecondCommand, okThirdCommand, okAllCommand = new Command("Ok", Command.SCREEN, 0);
    private Command dateOkCommand, dateFormCommand, cancelCommand;

    //Forms
    public Form form;
    private TextField ans1, dateTxf;

    private DateField dateField;
    private TextField ans2, ans3, ans4;
    private TextField dayField, monthField, yearField;


    private MainClass app;

    // Constructor
    public InputForm() {

        // Every Ok is a separate instance with the same label, so the reference comparison in
        // commandAction can tell which form sent it.
        okCommand = new Command("Ok", Command.SCREEN, 0);
        okSecondCommand = new Command("Ok", Command.SCREEN, 0);
        okThirdCommand = new Command("Ok", Command.SCREEN, 0);

        dateOkCommand = new Command("Ok", Command.SCREEN, 0);
        dateFormCommand = new Command("Ok", Command.SCREEN, 0);
        // One Cancel instance is shared by all forms, and BACK lets the platform map it to the
        // device's back key.
        cancelCommand = new Command("Cancel", Command.BACK, 0);

    } // Constructor

    /**
     * The Form is built with the current title, so title must be set before this call. max_size
     * caps the number of characters typed.
     */
    public final void showTextInput(MainClass owner, String msg, String defaultValue, int max_size) {

        app = owner;
        active = true;
        cancelled = false;

        ans1 = new TextField(msg, defaultValue, max_size, TextField.ANY);

        // Display
        Display display = app.getDisplay();

        form = new Form(title);
        form.append(ans1);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        display.setCurrent(form);

    }

    public final void showNumberInput(MainClass owner, String msg, String defaultValue, int max_size) {

        app = owner;
        active = true;
        cancelled = false;

        ans1 = new TextField(msg, defaultValue, max_size, TextField.NUMERIC);

        // Display
        Display display = app.getDisplay();

        form = new Form(title);
        form.append(ans1);
        // Using okSecondCommand instead of okCommand sends the result to secondInput rather than
        // firstInput.
        form.addCommand(okSecondCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        display.setCurrent(form);

    }

    /**
     * defaultValue is read as DDMMYYYY, and a shorter string fills only the leading parts. For
     * example, "1503" gives day "15", month "03" and an empty year field.
     */
    public final void showDateInput(MainClass owner, String msg, String defaultValue,
            String dayLabel, String monthLabel, String yearLabel) {

        app = owner;
        active = true;
        cancelled = false;

        String day = null, month = null, year = null;

        if (defaultValue != null) {
            if (defaultValue.length() >= 2) {
                day = defaultValue.substring(0, 2);
            }
            
            if (defaultValue.length() >= 4) {
                month = defaultValue.substring(2, 4);
            }
            
            if (defaultValue.length() >= 8) {
                year = defaultValue.substring(4, 8);
            }
        }

        // A null label falls back to an English prompt that shows the expected digit format.
        if (null == dayLabel) {
            dayLabel = "Day [DD]:";
        }
        if (null == monthLabel) {
            monthLabel = "Month [MM]:";
        }
        if (null == yearLabel) {
            yearLabel = "Year [YYYY]:";
        }

        // The maximum lengths of 2, 2 and 4 match the DD, MM and YYYY slots of dateString.
        dayField = new TextField(dayLabel, day, 2, TextField.NUMERIC);
        monthField = new TextField(monthLabel, month, 2, TextField.NUMERIC);
        yearField = new TextField(yearLabel, year, 4, TextField.NUMERIC);

        // Display
        Display display = app.getDisplay();

        form = new Form(title);
        form.append(dayField);
        form.append(monthField);
        form.append(yearField);
        
        form.addCommand(dateFormCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        display.setCurrent(form);

    }

    /**
     * The branches are independent ifs, but each command object matches at most one of them.
     */
    public final void commandAction(Command cmd, Displayable s) {

        // TextFields
        if (cmd == okCommand) {
            firstInput = ans1.getString();

            app.display.setCurrent(app.gameView);
            active = false;
        }
        if (cmd == okSecondCommand) {
            secondInput = ans1.getString();

            app.display.setCurrent(app.gameView);
            active = false;
        }
        if (cmd == okThirdCommand) {
            ans1.getString();

            app.display.setCurrent(app.gameView);
            active = false;
        }

        if (cmd == dateOkCommand) {
            selectedDate = dateField.getDate();

            System.out.println("fecha:<" + selectedDate + ">");

            app.display.setCurrent(app.gameView);
            active = false;
        }

        if (cmd == dateFormCommand) {
            String day = dayField.getString(), month = monthField.getString(), year = yearField.getString();

            // Each empty field takes its part of the default date 01/01/2010.
            if (null == day || day.length() == 0) {
                day = "01";
            }

            if (null == month || month.length() == 0) {
                month = "01";
            }

            if (null == year || year.length() == 0) {
                year = "2010";
            }
            
            while( day.length() < 2 ) day = "0"+day;
            while( month.length() < 2 ) month = "0"+month;
            while( year.length() < 3 ) year = "0"+year;
            
            // For example, a year typed as "7" is padded to "007" and becomes "2007". A year of
            // "99" becomes "099" and then "2099".
            if( year.length() == 3 ) year = "2"+year; // Años de tres cifras se completan con un 2 delante

            dateString = day+month+year;

            app.display.setCurrent(app.gameView);
            active = false;
        }

        if (cmd == okAllCommand) {
            if (ans2 != null) {
                ans2.getString();
            }
            if (ans3 != null) {
                ans3.getString();
            }
            if (ans4 != null) {
                ans4.getString();
            }
            if (dateTxf != null) {
                dateTxf.getString();
            }

            app.display.setCurrent(app.gameView);
            active = false;
        }

        // Cancel leaves every result field untouched. The cancelled flag is what lets the caller
        // tell this outcome apart from Ok.
        if (cmd == cancelCommand) {
            app.display.setCurrent(app.gameView);
            active = false;
            cancelled = true;
        }

    }

    /**
     * Canvas requires paint, but nothing is drawn here because input is shown through the Form.
     */
    public final void paint(Graphics g) {
    }
}
