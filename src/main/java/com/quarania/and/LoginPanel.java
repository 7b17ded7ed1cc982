package com.quarania.and;

/**
 * The logon panel the desktop shows while logged off: name and password fields, the logon button
 * and a status line. The remembered user (stored under "mUI", its password under the name) fills
 * the fields; a logon sends the logon request and, once accepted, stores them again.
 */
public class LoginPanel extends FigurePainter {
    /** The one panel; set by the constructor. */
    public static LoginPanel instance;
    /** Build number reported to the server, revision + 1 (set at start-up). */
    public static int buildId;
    public static int revision = 41340;
    public static String version = "1.0";
    /** Labels from the client string table: name field, password field, logon button. */
    public static String[] texts;

    InputField nameField;
    InputField passwordField;
    ChartRow logonButton;
    ChartRow statusLine;
    /** The password the last logon sent, stored under the name when the logon is accepted (loginBrazil). */
    String sentPassword;

    public LoginPanel() {
        instance = this;
        widgetState = 40;
        listening = true;
        nameField = new InputField(text(0), this);
        addChild(nameField);
        passwordField = new InputField(text(1), this);
        passwordField.setMask('\u0001');
        addChild(passwordField);
        logonButton = new ChartRow(4, text(2), this);
        addChild(logonButton);
        statusLine = new ChartRow(0, null, this);
        statusLine.marginLeft = 2;
        addChild(statusLine);
        String name = Config.activity.readText("mUI");
        if (name != null) {
            nameField.setName(name);
            passwordField.setName(Config.activity.readText(name));
        }
    }

    /** Label i of texts, null while the string table has not been read. */
    static String text(int i) {
        return texts != null && i < texts.length ? texts[i] : null;
    }

    /** Captioned fields, button and status line in rows of one line height, centred across the panel. */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        int line = Font.lineHeight, field = Font.gap + line;
        int w = Math.min(width, line * 14);
        int left = width - w >> 1;
        int top = height - field * 2 - line * 3 >> 1;
        // Each field's caption takes a row of Font.gap above it.
        nameField.paddingTop = passwordField.paddingTop = Font.gap;
        nameField.setBounds(left, top, w, field);
        passwordField.setBounds(left, top + field, w, field);
        logonButton.setBounds(left, top + field * 2 + line, w, line);
        statusLine.setBounds(left, top + field * 2 + line * 2, w, line);
    }

    @Override
    public void paint(Graphics g, int mode, int[] clip, int layer, FigurePainter root) {
        g.setColor(Skin.active.tones[0].fillColor);
        g.drawLine(0, 0, bounds[2], bounds[3]);
        super.paint(g, mode, clip, layer, root);
    }

    @Override
    public void onTouch(ActionEvent e) {
        if (e.getSource() == logonButton) {
            logon();
        }
    }

    /**
     * Sends the logon request: the name and password go in the request
     * path the way Engine writes a key and its codes. The panel stays inactive until the logon is
     * accepted (loginBrazil) or refused (setActive).
     */
    void logon() {
        String name = nameField.getName2();
        String password = passwordField.getName2();
        if (name == null || name.length() == 0) {
            return;
        }
        if (password == null) {
            password = "";
        }
        Config.loginName = name;
        sentPassword = password;
        setActive(false);
        setStatus(ListTables.defaultNames[2]);
        Engine engine = Config.engine;
        int type = Engine.internName(ListTables.defaultNames[0]);
        int kind = engine.getKind(type);
        TextBuilder path = new TextBuilder();
        path.append(Config.infixSeparators[kind]).append(Config.encode(name)).append(Config.suffixSeparators[kind])
                .append(Config.encode(password));
        engine.request(type, path.toString());
    }

    /** The logon was accepted: the desktop leaves the logged-off state for its page. */
    public void loginBrazil() {
        Desktop desktop = findRootHost();
        Config.activity.setProperty("mUI", Config.loginName);
        Config.activity.setProperty(Config.loginName, sentPassword);
        for (InputField field : new InputField[] {nameField, passwordField}) {
            if (field.active) {
                field.closeWith(true, null, false);   // the field a tap opened lets go of the keys (Desktop.hasRange)
            }
        }
        setActive(true);
        // The page shown once: a second switch, after the desktop's state had left the logged-off one, closed a menu
        // opened in between (this runs on the network's thread).
        if (desktop != null && !desktop.openSaved(desktop.savedPage)) {
            desktop.switchSlot(desktop.savedPage, true);
        }
    }

    /** Lets the fields and the button take input again, or holds them while a logon runs. */
    public void setActive(boolean active) {
        nameField.setFocusable(active);
        passwordField.setFocusable(active);
        logonButton.setFocusable(active);
        invalidate();
    }

    public void setStatus(String text) {
        statusLine.setName(text);
        invalidate();
    }
}
