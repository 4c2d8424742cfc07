/*
 * Builds and runs a Swing window that collects Hub server, credential, scan and project options
 * for the scan client. The constructor creates one input field per display label and stores it in
 * fieldMap, while fieldNames translates each option name to its label; saved values and then any
 * preset values are copied into those fields before the panels are laid out. The radio buttons
 * switch between scanning to the Hub and scanning to a file, which changes the visible panels and
 * which fields are required. Clicking Scan saves the starred, non-password values, checks the
 * required fields, sends root log4j output to the status area and sets exitFlag, which outside
 * code reads through isExitFlagSet and getFieldContents.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.PropertyFileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.lf5.viewer.LF5SwingUtils;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a simple UI for the Scan client
 *
 */
public final class ScanClientUI extends JFrame {
    /**
     * Placed after every path chosen in a multi-select file dialog, so the joined text always ends
     * with this delimiter, e.g. "/a, /b, ".
     */
    public static final String FILE_PATH_DELIMITER = ", ";

    public static final String CLI_PROPS_FILE_NAME = "com/garnorio/scan/cli/impl/ScanClientMessages.properties";

    /**
     * Computed once when the class is initialised; without a manifest implementation version the
     * suffix is empty and the title is the bare product text.
     */
    public static final String GUI_TITLE = "Black Duck Hub Scanner" + getVersion();

    public static final int GUI_WIDTH = 640, GUI_HEIGHT = 580;

    protected static final String SUBMIT_BUTTON_NAME = "Scan", CANCEL_BUTTON_NAME = "Cancel";

    protected static final String WARNING_MESSAGE = "Warning: Required field(s) left empty!\n" + "(required fields indicated by: *)";

    protected static final String FILE_PATH_TOOL_TIP = "file(s) or directory to be scanned";

    private static final String SELECT_FILES_TO_SCAN_TITLE = "Please choose a file(s) or directory(s) to scan";

    private static final String SELECT_FOLDERS_TO_EXCLUDE = "Please choose directory(s) to be excluded from scan";

    private static final String SELECT_EXCLUDE_FROM_FILES = "Please choose files to load exclude patterns from";

    private static final String SAVE_SCAN_TO_DIR_TITLE = "Please choose a directory where scan file will be saved";

    private static final String SCAN_NAME_WARNING = "Scan name only supports one scan path.";

    private static final Logger logger = LoggerFactory.getLogger(ScanClientUI.class);

    /**
     * Every input panel is a grid of label, field and a third item (button, notice area or empty
     * placeholder).
     */
    private static final int NUM_COLUMNS_INPUT_PANELS = 3;

    private static final int HORIZONTAL_SPACE = 25;

    /**
     * Set to true after a successful Scan click or any Reset click; only reset through
     * setExitFlag.
     */
    private boolean exitFlag = false;

    private JPanel topPanel;

    private JPanel serverInfoPanel, statusPanel;

    private JPanel hubLoginPanel;

    private JPanel scanDetailsPanel;

    /**
     * Scan-detail rows keyed by label, so a row can be hidden as a whole and the Scan Name row's
     * third item can be reached by index.
     */
    private Map<String, JPanel> scanDetailsPanelMap = new HashMap<>();

    private JPanel projectDetailPanel;

    private JPanel middlePanel;

    private JPanel advancedPanel;

    private JPanel bottomPanel;

    /**
     * Tracks the selected radio button; it starts false because the initial selection of the Hub
     * button fires no action event.
     */
    private boolean isScanToFile = false;

    private JTextArea statusTextArea;

    private JScrollPane statusScrollPane;

    /**
     * Option name to display label; the labels must match the ScanClientSettings label arrays
     * exactly, since they are the keys of fieldMap.
     */
    private Map<String, String> fieldNames;

    /**
     * Display label to its input component, filled by initializeComponents before any value is
     * loaded.
     */
    private Map<String, JComponent> fieldMap;

    private JButton submitButton = new JButton(SUBMIT_BUTTON_NAME);

    private JButton cancelButton = new JButton(CANCEL_BUTTON_NAME);

    /**
     * Stays null when the preset-options constructor is used, which makes the property file helper
     * get an absent base directory.
     */
    private String baseDirName;

    /**
     * One chooser per label, created once per handler and reused, so each dialog reopens where it
     * was last left.
     */
    private Map<String, JFileChooser> fileChooserMap = new HashMap<>();

    /**
     * Constructs a GUI for the scan client
     */
    public ScanClientUI(final String baseDirName) {
        // add current version into title bar
        super(GUI_TITLE);
        // Must be set before configureClass, because loadLastEnteredData reads it to locate the
        // saved properties.
        this.baseDirName = baseDirName;
        configureClass(null);
    }

    public ScanClientUI(Map<String, String> presetOptions) {
        super(GUI_TITLE);
        // No saved-property directory is given here, so baseDirName stays null.
        configureClass(presetOptions);
    }

    private void configureClass(Map<String, String> presetOptions) {
        // Closing the window, including the close event sent by the Cancel button, ends the
        // application.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(500, 150, GUI_WIDTH + 5, GUI_HEIGHT);
        // Centering on the screen replaces the 500,150 position given by setBounds; only the size
        // from that call is kept.
        setLocationRelativeTo(null);
        setMinimumSize(new Dimension(GUI_WIDTH - 100, GUI_HEIGHT));
        // The height is pinned to GUI_HEIGHT while the width is left at the frame's own maximum.
        setMaximumSize(new Dimension(getMaximumSize().width, GUI_HEIGHT));
        setIconsList();

        // fieldNames must exist before initializeComponents, because addToolTips iterates it to
        // find the fields.
        fieldNames = fetchFieldNames();
        initializeComponents();

        // Saved values are applied first and presets second, so a preset overrides a saved value
        // for the same option.
        loadLastEnteredData();
        if (presetOptions != null) {
            preLoadOptions(presetOptions);
        }

        /* Add panels */
        configureServerInfoPanel();
        configureHubLoginPanel();
        configureAdvancedPanel();
        configureBottomPanel();
        // The scan details panel must be built before the project panel, which copies its maximum
        // width.
        configureScanDetailsPanel();
        configureProjectDetailsPanel();

        // Needs scanDetailsPanelMap to be filled by configureScanDetailsPanel, since it looks up
        // the save-to row by label.
        updateScanDetailPanel();
        // statusPanel only exists after configureServerInfoPanel, so the top panel must be
        // assembled after it.
        topPanel = configurePanel(Arrays.asList(advancedPanel, serverInfoPanel, statusPanel));
        statusPanel.setVisible(false);
        middlePanel = configurePanel(Arrays.asList(hubLoginPanel, scanDetailsPanel, projectDetailPanel));
        add(topPanel, BorderLayout.NORTH);
        add(middlePanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);

    }

    /**
     * Arrange the given panels into a single panel with dynamic spacing
     */
    private JPanel configurePanel(List<JPanel> components) {
        // Each panel goes into its own row of a single column, stretched to the full width and
        // anchored at the top of its cell.
        final JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraint = new GridBagConstraints();
        constraint.weightx = .5d;
        constraint.weighty = .5d;
        constraint.anchor = GridBagConstraints.PAGE_START;
        // gridy grows by one per panel, so list order is the top-to-bottom order on screen.
        int index = 0;
        for (final JPanel component : components) {
            constraint.fill = GridBagConstraints.HORIZONTAL;
            constraint.gridx = 0;
            constraint.gridy = index++;
            panel.add(component, constraint);
        }
        return panel;
    }

    /**
     * Set the icon for the JFrame.
     */
    private void setIconsList() {
        List<Image> icons = new ArrayList<>();

        // All four sizes are read before setIconImages runs, so an IOException on any one leaves
        // the frame with no icons at all.
        try {
            URL iconUrl = getClass().getResource("/images/bds-16.png");
            icons.add(ImageIO.read(iconUrl));
            iconUrl = getClass().getResource("/images/bds-20.png");
            icons.add(ImageIO.read(iconUrl));
            iconUrl = getClass().getResource("/images/bds-32.png");
            icons.add(ImageIO.read(iconUrl));
            iconUrl = getClass().getResource("/images/bds-40.png");
            icons.add(ImageIO.read(iconUrl));

            setIconImages(icons);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the version to put into the JFrame name, taken from the package's
     * implementation version
     */
    private static String getVersion() {
        String version = "";

        try {
            // Reads the Implementation-Version of the package's manifest, which is null when the
            // classes are not run from a jar that declares it.
            String implVersion = ScanClientUI.class.getPackage().getImplementationVersion();
            if (implVersion != null) {
                version = " - v. " + implVersion;
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Prepopulate the values in the UI fields the last time the Scan Client was
     * run
     */
    private void loadLastEnteredData() {
        Map<String, String> lastEnteredProps;
        // Load properties
        OptionalConfig baseDirConfig = baseDirName == null ? OptionalConfig.absent() : OptionalConfig.defaultValue(baseDirName);
        PropertyFileUtils propertyFileUtils = new PropertyFileUtils(baseDirConfig);
        lastEnteredProps = propertyFileUtils.getSavedProperties();

        // Populate the properties in the UI (and prevent populating with an
        // empty Map)
        if (!lastEnteredProps.isEmpty()) {
            preLoadOptions(lastEnteredProps);
        }
    }

    /**
     * Map of option names to the field labels used in the UI.
     */
    private Map<String, String> fetchFieldNames() {
        Map<String, String> result = new HashMap<>();
        // A trailing asterisk marks a field as required on screen, and ButtonHandler also uses it
        // to decide which values to save between runs.
        result.put("scheme", "Scheme*");
        result.put("host", "Host*");
        result.put("port", "Port*");
        result.put("context", "Context");
        result.put("username", "Username*");
        result.put("password", "Password*");
        result.put("dryRunReadFile", "Read scan from file");
        result.put("dryRunWriteDir", "Save scan file to*");
        result.put("release", "Version");
        result.put("project", "Project");
        result.put("path", "Scan Path*");
        result.put("name", "Scan Name");
        result.put("exclude", "Excluded Directories");
        result.put("exclude-from", "Ignore file");
        return result;
    }

    /**
     * Call helper methods to initialize JComponents
     */
    private void initializeComponents() {
        fieldMap = new HashMap<>();

        // add components
        for (final String label : ScanClientSettings.SERVER_INFO_LABELS) {
            JComponent tempField = createField(label);
            fieldMap.put(label, tempField);
        }
        for (final String label : ScanClientSettings.HUB_LOGIN_LABELS) {
            JComponent tempField = createField(label);
            fieldMap.put(label, tempField);
        }
        for (final String label : ScanClientSettings.SCAN_INFO_LABELS) {
            JComponent tempField = createField(label);
            fieldMap.put(label, tempField);
        }
        for (final String label : ScanClientSettings.PROJECT_INFO_LABELS) {
            JComponent tempField = createField(label);
            fieldMap.put(label, tempField);
        }
        for (final String label : ScanClientSettings.ADVANCED_LABELS) {
            JComponent tempField = createField(label);
            fieldMap.put(label, tempField);
        }
        addToolTips();
    }

    private JComponent createField(String label) {
        JComponent tempField;
        // Matching is on the lowercased label, so "Scheme*" becomes a drop-down of http and https
        // and "Password*" a masked field.
        String name = label.toLowerCase();
        if (name.contains("scheme")) {
            tempField = new JComboBox<>();
            ((JComboBox<String>) tempField).addItem("http");
            ((JComboBox<String>) tempField).addItem("https");
        } else if (name.contains("password")) {
            tempField = new JPasswordField();
        } else {
            // Every other label, including the file path labels, becomes a plain text field;
            // getFileChooserButton relies on this when it casts.
            tempField = new JTextField();
        }
        return tempField;
    }

    /**
     * Attach tooltips to each text field that is understood to be text fields
     */
    private void addToolTips() {
        Properties props = new Properties();
        // A missing properties resource only logs a warning, after which every tooltip lookup
        // returns null.
        loadProps(props, CLI_PROPS_FILE_NAME);

        for (Map.Entry<String, String> fieldEntry : fieldNames.entrySet()) {
            JComponent field = fieldMap.get(fieldEntry.getValue());
            // JPasswordField extends JTextField, so the password field gets a tooltip too; only
            // the scheme drop-down is skipped.
            if (field instanceof JTextField) {
                // The tooltip key is the option name plus ".description", e.g. "host.description"
                // for the Host* field.
                String key = fieldEntry.getKey() + ".description";
                ((JTextField) field).setToolTipText(props.getProperty(key));
            }
        }
    }

    private void loadProps(Properties props, String propFileName) {
        InputStream in = null;
        try {
            in = getClass().getClassLoader().getResourceAsStream(propFileName);
            // When the resource is missing, getResourceAsStream returns null and load throws,
            // which the catch below turns into the warning.
            props.load(in);
        } catch (final Exception e) {
            logger.warn("GUI: Unable to open " + propFileName);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final Exception e) {
                    logger.warn("GUI: Unable to close " + propFileName);
                }
            }
        }
    }

    /**
     * Update the data fields of the UI with saved data.
     */
    private void preLoadOptions(Map<String, String> presets) {
        // Options with no known label map to a null key, find no component and are ignored.
        for (Map.Entry<String, String> entry : presets.entrySet()) {
            String fieldMapKey = fieldNames.get(entry.getKey());
            JComponent field = fieldMap.get(fieldMapKey);
            if (field instanceof JTextField) {
                ((JTextField) field).setText(entry.getValue());
            } else if (field instanceof JComboBox) {
                JComboBox<String> comboBox = (JComboBox<String>) field;
                // If the value is not one of the drop-down items, the non-editable box keeps its
                // current selection.
                comboBox.setSelectedItem(entry.getValue());
            }
        }
    }

    /**
     * * Display text fields for:
     * <p>
     * - scheme (dropdown for http vs https) - hostname - port -
     * context(optional)
     */
    private void configureServerInfoPanel() {
        // One grid row per server label with three columns; the string passed to add is ignored by
        // GridLayout, so the cell is set by the order of adds.
        serverInfoPanel = new JPanel(new GridLayout(ScanClientSettings.SERVER_INFO_LABELS.length, NUM_COLUMNS_INPUT_PANELS));
        statusPanel = new JPanel(new GridLayout(1, 1));
        for (final String label : ScanClientSettings.SERVER_INFO_LABELS) {
            JPanel centeredPanel = new JPanel();
            centeredPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, HORIZONTAL_SPACE, 5));
            centeredPanel.add(new JLabel(label));
            serverInfoPanel.add(label, centeredPanel);
            serverInfoPanel.add(label + "_field", fieldMap.get(label));
            // An empty label fills the third column so each field stays in the middle column.
            JComponent thirdColumnItem = new JLabel("");
            serverInfoPanel.add(label + "_button", thirdColumnItem);
        }
        // Five visible rows; line wrap keeps long log lines inside the fixed width.
        statusTextArea = new JTextArea(5, 1);
        statusTextArea.setLineWrap(true);
        statusScrollPane = new JScrollPane(statusTextArea);
        statusScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        statusScrollPane.setBorder(BorderFactory.createTitledBorder("Scanning"));
        statusPanel.add(statusScrollPane);
        // Keeps the vertical scroll bar following the end as log lines are appended.
        LF5SwingUtils.makeVerticalScrollBarTrack(statusScrollPane);
        serverInfoPanel.setBorder(BorderFactory.createTitledBorder("Hub Server Details"));
        statusPanel.setBorder(BorderFactory.createTitledBorder("Scan Status"));
        // The scroll pane stays hidden until toggleStatusArea shows it when a scan starts.
        statusScrollPane.setVisible(false);
    }

    /**
     * Display text fields for:
     * <p>
     * - username - password
     */
    private void configureHubLoginPanel() {
        // Zero rows lets GridLayout add as many rows as needed for the login labels, three cells
        // per row.
        hubLoginPanel = new JPanel(new GridLayout(0, NUM_COLUMNS_INPUT_PANELS));
        for (final String label : ScanClientSettings.HUB_LOGIN_LABELS) {
            JPanel labelPanel = new JPanel();
            labelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, HORIZONTAL_SPACE, 5));
            labelPanel.add(new JLabel(label));
            hubLoginPanel.add(labelPanel);
            hubLoginPanel.add(fieldMap.get(label));
            // An invisible label takes the third cell so the three-column grid stays aligned.
            JLabel hiddenLabel = new JLabel(label);
            hiddenLabel.setVisible(false);
            hubLoginPanel.add(hiddenLabel);
        }
        // Caps the height at the preferred height so the panel does not grow vertically when the
        // window has spare room.
        hubLoginPanel.setMaximumSize(new Dimension(hubLoginPanel.getMaximumSize().width, hubLoginPanel.getPreferredSize().height));
        hubLoginPanel.setBorder(BorderFactory.createTitledBorder("Hub Credentials"));
    }

    /**
     * Display text fields for the scan details
     */
    private JPanel configureScanDetailsPanel() {
        scanDetailsPanel = new JPanel(new GridLayout(ScanClientSettings.SCAN_INFO_LABELS.length, NUM_COLUMNS_INPUT_PANELS));

        for (final String label : ScanClientSettings.SCAN_INFO_LABELS) {
            // Each label gets its own one-row panel, unlike the server and login panels, so whole
            // rows can be shown or hidden.
            JPanel panelToAdd = createDetailsPanelRow(label);
            scanDetailsPanel.add(panelToAdd);
            scanDetailsPanelMap.put(label, panelToAdd);
        }

        scanDetailsPanel.setMaximumSize(new Dimension(scanDetailsPanel.getMaximumSize().width, scanDetailsPanel.getPreferredSize().height));

        return scanDetailsPanel;
    }

    private void updateScanDetailPanel() {
        // In file mode the save-to row is shown and the border title changes; in Hub mode that row
        // is hidden.
        if (isScanToFile) {
            scanDetailsPanel.setBorder(BorderFactory.createTitledBorder("Scan To File"));
            scanDetailsPanelMap.get("Save scan file to*").setVisible(true);
        } else {
            scanDetailsPanel.setBorder(BorderFactory.createTitledBorder("Scan Details"));
            scanDetailsPanelMap.get("Save scan file to*").setVisible(false);
        }
    }

    /**
     * Display text fields for project details
     */
    private JPanel configureProjectDetailsPanel() {
        projectDetailPanel = new JPanel(new GridLayout(ScanClientSettings.PROJECT_INFO_LABELS.length, NUM_COLUMNS_INPUT_PANELS));

        for (final String label : ScanClientSettings.PROJECT_INFO_LABELS) {
            projectDetailPanel.add(createDetailsPanelRow(label));
        }

        projectDetailPanel.setBorder(BorderFactory.createTitledBorder("Map Scan to Project"));
        // Uses the scan details panel's maximum width so both panels line up, which requires that
        // panel to exist first.
        projectDetailPanel.setMaximumSize(new Dimension(scanDetailsPanel.getMaximumSize().width, projectDetailPanel.getPreferredSize().height));

        return projectDetailPanel;
    }

    private JPanel createDetailsPanelRow(final String label) {
        // Child order matters: index 0 is the label, 1 the field and 2 the third item, which
        // postButtonAction reads by index for the Scan Name row.
        JPanel panelToAdd = new JPanel(new GridLayout(1, NUM_COLUMNS_INPUT_PANELS));
        JPanel centeredPanel = new JPanel();
        centeredPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, HORIZONTAL_SPACE, 5));
        centeredPanel.add(new JLabel(label));
        panelToAdd.add(label, centeredPanel);
        panelToAdd.add(label + "_field", fieldMap.get(label));
        JComponent thirdColumnItem;
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        thirdColumnItem = new JLabel("");
        // Labels are compared exactly, including the asterisk, so a renamed label silently loses
        // its Browse button.
        if (label.equals("Scan Path*")) {
            // Scan paths accept files and directories with multi-select, so the chosen paths are
            // appended to the field.
            buttonPanel.add(getFileChooserButton("Scan Path*", SELECT_FILES_TO_SCAN_TITLE, JFileChooser.FILES_AND_DIRECTORIES, true));
            thirdColumnItem = buttonPanel;
        }
        if (label.equals("Save scan file to*")) {
            // The save-to directory is single-select, so a choice replaces the field text.
            buttonPanel.add(getFileChooserButton("Save scan file to*", SAVE_SCAN_TO_DIR_TITLE, JFileChooser.DIRECTORIES_ONLY, false));
            thirdColumnItem = buttonPanel;
        }
        if (label.equals("Excluded Directories")) {
            buttonPanel.add(getFileChooserButton("Excluded Directories", SELECT_FOLDERS_TO_EXCLUDE, JFileChooser.DIRECTORIES_ONLY, true));
            thirdColumnItem = buttonPanel;
        }
        if (label.equals("Ignore file")) {
            buttonPanel.add(getFileChooserButton("Ignore file", SELECT_EXCLUDE_FROM_FILES, JFileChooser.FILES_ONLY, true));
            thirdColumnItem = buttonPanel;
        }
        if (label.equals("Scan Name")) {
            // A read-only text area painted in the frame's background colour, empty until more
            // than one scan path is chosen.
            thirdColumnItem = new JTextArea();
            thirdColumnItem.setBackground(getBackground());
            ((JTextArea) thirdColumnItem).setEditable(false);

        }
        panelToAdd.add(label + "_button", thirdColumnItem);
        return panelToAdd;
    }

    private void configureAdvancedPanel() {
        advancedPanel = new JPanel(new BorderLayout());
        final ButtonGroup btnGroup = new ButtonGroup();
        // The button text is also its action command, which RadioButtonAction compares to tell the
        // two choices apart.
        JRadioButton scanToHubButton = new JRadioButton(new RadioButtonAction("Scan directly to Hub", true));
        btnGroup.add(scanToHubButton);
        JRadioButton scanToFileButton = new JRadioButton(new RadioButtonAction("Scan to local file", false));
        Insets marginInsets = scanToFileButton.getMargin();
        // Extra bottom margin on the lower button only.
        marginInsets.bottom = 10;
        scanToFileButton.setMargin(marginInsets);
        btnGroup.add(scanToFileButton);
        // Selecting programmatically fires no action event, so the initial Hub-mode layout comes
        // from the default isScanToFile of false.
        scanToHubButton.setSelected(true);
        advancedPanel.add(scanToHubButton, BorderLayout.NORTH);
        advancedPanel.add(scanToFileButton, BorderLayout.SOUTH);
    }

    /**
     * Display buttons for submit and cancel
     */
    private void configureBottomPanel() {
        bottomPanel = new JPanel(new FlowLayout());
        // Each button gets its own handler instance, which tells the buttons apart by the event
        // source.
        cancelButton.addActionListener(new ButtonHandler());
        bottomPanel.add(cancelButton);
        submitButton.addActionListener(new ButtonHandler());
        bottomPanel.add(submitButton);
    }

    private JComponent getFileChooserButton(String fieldLabel, String title, int fileSelectionMode, boolean allowMultiSelect) {
        JButton fileButton = new JButton("Browse...");
        // The field for the label must be a JTextField, since the chooser handler writes the
        // chosen paths into it.
        JTextField scanPathField = (JTextField) fieldMap.get(fieldLabel);
        GenericFileChooserHandler browseHandler = new GenericFileChooserHandler(fieldLabel, title, fileSelectionMode, allowMultiSelect, scanPathField);
        fileButton.addActionListener(browseHandler);
        return fileButton;
    }

    /**
     * Get user entered data that should be used within scan.
     *
     * @return the entered values by option name, or null if a required field
     *         is empty
     */
    public Map<String, String> getFieldContents() {
        // Returns null rather than partial data when a required field for the current mode is
        // empty.
        if (!areRequiredTextFieldsMet()) {
            return null;
        }
        Map<String, String> optionToInput = new HashMap<>();
        // Every option is returned, including the password and empty optional fields as empty
        // strings.
        for (Map.Entry<String, String> fieldEntry : fieldNames.entrySet()) {
            String optionName = fieldEntry.getKey();
            JComponent component = fieldMap.get(fieldEntry.getValue());
            String input;
            if (component instanceof JComboBox) {
                // The scheme drop-down always holds an item, so the selected item is http or
                // https.
                input = ((JComboBox<String>) component).getSelectedItem().toString();
            } else {
                // Password fields are read here too, through the JTextField getText method.
                input = ((JTextField) component).getText();
            }
            optionToInput.put(optionName, input);
        }
        return optionToInput;
    }

    /**
     * Make sure a value has been entered in all the required text fields
     *
     * @return true if all required fields have a value
     */
    public boolean areRequiredTextFieldsMet() {
        // The required labels depend on the mode: the Hub list by default, the file list when
        // scanning to a file.
        List<String> requiredField = Arrays.asList(ScanClientSettings.REQUIRE_IN_SCAN_TO_HUB);
        if (isScanToFile) {
            requiredField = Arrays.asList(ScanClientSettings.REQUIRE_IN_SCAN_TO_FILE);
        }
        for (final String label : requiredField) {
            JComponent field = fieldMap.get(label);
            // Only text fields are checked, so the scheme drop-down never fails the check.
            if (field instanceof JTextField) {
                // Only an empty string fails; a value of just spaces counts as entered.
                if (((JTextField) field).getText().isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Get a reference to this instance (for use in the inner classes)
     */
    private JFrame getClassReference() {
        // Lets the inner listener classes reach the frame, since this inside them is the listener
        // object.
        return this;
    }

    public void enableResetButton() {
        // Changing the text sends the next submit click to the Reset branch of ButtonHandler,
        // which only sets exitFlag.
        submitButton.setText("Reset");
        submitButton.setEnabled(true);
    }

    public boolean isExitFlagSet() {
        return exitFlag;
    }

    public void setExitFlag(boolean value) {
        exitFlag = value;
    }

    /**
     * Display/hide status text area
     */
    private void toggleStatusArea(boolean visible) {
        // The status area takes the place of the server details panel, and the reverse when
        // hidden.
        serverInfoPanel.setVisible(!visible);
        statusPanel.setVisible(visible);
        statusScrollPane.setVisible(visible);
    }

    /*
     * **************************************************************************
     * ** Custom listener implementations*
     * **************************************************************************
     **/

    // Appends log messages to the status text area
    private class StatusAppender extends AppenderSkeleton {
        private final JTextArea textArea;

        public StatusAppender(JTextArea textArea) {
            this.textArea = textArea;
        }

        @Override
        protected void append(LoggingEvent event) {
            // Only the event message is written, followed by a line break, with no level or
            // timestamp because no layout is used.
            textArea.append(event.getMessage().toString());
            textArea.append(System.lineSeparator());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            // The appender formats messages itself, so log4j need not give it a layout.
            return false;
        }
    }

    private class RadioButtonAction extends AbstractAction {
        public RadioButtonAction(final String text, final boolean selected) {
            super(text);
            // Stores the selected flag under the button text as key.
            super.putValue(text, selected);
        }

        // See what was selected
        @Override
        public void actionPerformed(ActionEvent e) {
            JTextField dryRunWriteField = (JTextField) fieldMap.get("Save scan file to*");
            // The action command defaults to the button text, so only the "Scan to local file"
            // button turns on file mode.
            boolean visible = e.getActionCommand().equals("Scan to local file");
            isScanToFile = visible;
            // Credentials are hidden in file mode and shown again in Hub mode.
            hubLoginPanel.setVisible(!isScanToFile);
            if (!visible) {
                // Leaving file mode clears the save-to directory, so a hidden value is not
                // returned or saved.
                dryRunWriteField.setText("");
                updateScanDetailPanel();
                projectDetailPanel.setVisible(true);
                serverInfoPanel.setVisible(true);
                statusPanel.setVisible(false);
            } else {
                updateScanDetailPanel();
                projectDetailPanel.setVisible(false);
                serverInfoPanel.setVisible(false);
                // In file mode the server details are hidden and the status panel takes their
                // place.
                statusPanel.setVisible(true);
            }
        }
    }

    // Used by the buttons
    private class ButtonHandler implements ActionListener {
        // Handler for all buttons actions: cancel and submit
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == cancelButton) {
                // Sends a window-closing event so the frame's exit-on-close handling runs, as if
                // the close box were clicked.
                dispatchEvent(new WindowEvent(getClassReference(), WindowEvent.WINDOW_CLOSING));
            } else if (e.getSource() == submitButton) {
                // The text tells the two phases apart: "Scan" starts a scan, and "Reset" after
                // enableResetButton only sets exitFlag.
                if (submitButton.getText().equals("Scan")) {
                    Properties enteredProps = new Properties();
                    for (Map.Entry<String, String> fieldEntry : fieldNames.entrySet()) {
                        String fieldKey = fieldEntry.getValue();
                        // Only starred labels are saved, e.g. host and port but not context or
                        // project.
                        if (fieldKey.contains("*")) {
                            String optionName = fieldEntry.getKey();
                            // The password is never written to the saved properties.
                            if (!optionName.startsWith("password")) {
                                JComponent field = fieldMap.get(fieldKey);
                                if (field instanceof JTextField) {
                                    enteredProps.setProperty(optionName, ((JTextField) field).getText());
                                } else if (field instanceof JComboBox) {
                                    enteredProps.setProperty(optionName, ((JComboBox<String>) field).getSelectedItem().toString());
                                }
                            }
                        }
                    }
                    OptionalConfig baseDirConfig = baseDirName == null ? OptionalConfig.absent() : OptionalConfig.defaultValue(baseDirName);
                    PropertyFileUtils propertyFileUtils = new PropertyFileUtils(baseDirConfig);
                    // Values are saved before validation, so even an incomplete form is remembered
                    // for the next run.
                    propertyFileUtils.savePropertyMap(enteredProps);

                    if (areRequiredTextFieldsMet()) {
                        StatusAppender appender = new StatusAppender(statusTextArea);
                        // From here on, root logger output at INFO and above also appears in the
                        // status text area.
                        LogManager.getRootLogger().addAppender(appender);
                        LogManager.getRootLogger().setLevel(Level.INFO);
                        toggleStatusArea(true);
                        exitFlag = true;
                        // Disabled so the scan cannot be started twice; enableResetButton is the
                        // only call that enables it again.
                        submitButton.setEnabled(false);
                    } else {
                        // Nothing else changes on failure, so the form stays editable and exitFlag
                        // keeps its value.
                        JOptionPane.showMessageDialog(getClassReference(), WARNING_MESSAGE, "Warning", JOptionPane.WARNING_MESSAGE);
                    }
                } else {
                    exitFlag = true;
                }

            }
        }
    }

    private class GenericFileChooserHandler implements ActionListener {
        private String label;

        private String title;

        private int fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;

        private boolean multiSelectEnabled;

        private JTextField resultField;

        /**
         * Counts only the files chosen in the latest approved dialog, not all paths already in the
         * field.
         */
        private int numberOfScanPath = 0;

        public GenericFileChooserHandler(final String label, final String title, final int fileSelectionMode, final boolean multiSelectEnabled, final JTextField resultPath) {
            this.label = label;
            this.title = title;
            this.fileSelectionMode = fileSelectionMode;
            this.multiSelectEnabled = multiSelectEnabled;
            resultField = resultPath;
            // Builds the chooser at construction, so fileChooserMap holds an entry for each Browse
            // button as soon as its row exists.
            initFileChooser();
        }

        private void initFileChooser() {
            final JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(title);
            fileChooser.setFileSelectionMode(fileSelectionMode);
            fileChooser.setMultiSelectionEnabled(multiSelectEnabled);
            fileChooserMap.put(label, fileChooser);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final JFileChooser fileChooser = fileChooserMap.get(label);
            if (label.equals("Excluded Directories")) {
                // Opens the exclude dialog at the selection of the Scan Path chooser; with nothing
                // selected there, the chooser falls back to its default directory.
                fileChooser.setCurrentDirectory((fileChooserMap.get("Scan Path*")).getSelectedFile());
            }
            int returnValue = fileChooser.showOpenDialog(getClassReference());
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                if (multiSelectEnabled) {
                    final File[] selectedFiles = fileChooser.getSelectedFiles();
                    StringBuilder chosenFilesStringBuilder = new StringBuilder();
                    for (final File file : selectedFiles) {
                        String absolutePath = file.getAbsolutePath();
                        // Each path is followed by the delimiter, so choosing /a and /b in an
                        // empty field gives "/a, /b, ".
                        chosenFilesStringBuilder = chosenFilesStringBuilder.append(absolutePath).append(FILE_PATH_DELIMITER);
                    }
                    numberOfScanPath = selectedFiles.length;
                    // New selections are appended to whatever the field already holds rather than
                    // replacing it.
                    resultField.setText(resultField.getText().concat(chosenFilesStringBuilder.toString()));
                } else {
                    final File selectedFile = fileChooser.getSelectedFile();
                    // Single-select choosers replace the field text with the one chosen path.
                    resultField.setText(selectedFile.getAbsolutePath().toString());
                }
            }
            // Runs even when the dialog was cancelled, so the Scan Name state follows the previous
            // count.
            if (label.equals("Scan Path*")) {
                postButtonAction();
            }
        }

        protected void postButtonAction() {
            JTextField scanName = (JTextField) fieldMap.get("Scan Name");
            // Index 2 is the read-only notice area created for the Scan Name row by
            // createDetailsPanelRow.
            JTextArea warning = (JTextArea) scanDetailsPanelMap.get("Scan Name").getComponent(2);

            // With more than one path chosen, e.g. two, the scan name is cleared, locked and
            // greyed, and the notice explains why.
            if (numberOfScanPath > 1) {
                scanName.setText("");
                scanName.setEditable(false);
                scanName.setBackground(Color.LIGHT_GRAY);
                warning.setText(SCAN_NAME_WARNING);
                warning.setLineWrap(true);
                warning.setWrapStyleWord(true);
            } else {
                // With zero or one path, editing is restored and the notice cleared, but a name
                // cleared earlier is not brought back.
                scanName.setEditable(true);
                scanName.setBackground(Color.WHITE);
                warning.setText("");
            }
        }
    }

}
